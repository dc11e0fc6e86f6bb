package com.google.android.material.theme.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * Utility class which finds the theme overlay for a view and wraps the context with that overlay.
 */
public class a {

  /**
   * Index 0 is android:theme and index 1 is R.attr.theme; the getResourceId indices in a(Context,
   * AttributeSet) depend on this order.
   */
  private static final int[] a = new int[] {
      android.R.attr.theme,
      R.attr.theme
  };
  
  private static final int[] b = new int[] {
      R.attr.materialThemeOverlay
  };

  private static int a(Context context, AttributeSet attrs) {
    TypedArray attributes = context.obtainStyledAttributes(attrs, a);

    int themeId = attributes.getResourceId(0, 0);
    int overlayId = attributes.getResourceId(1, 0);

    attributes.recycle();

    // android:theme wins when both are set. 0 means neither attribute is present.
    return themeId == 0 ? overlayId : themeId;
  }

  private static int b(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray attributes = context.obtainStyledAttributes(attrs, b, defStyleAttr, defStyleRes);

    int materialThemeOverlayId = attributes.getResourceId(0, 0);
    attributes.recycle();

    return materialThemeOverlayId;
  }

  /**
   * Wraps the context with the material theme overlay style and then applies the theme overlay
   * provided in the {@code android:theme} attribute in the supplied attributes.
   */
  public static Context c(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    int materialThemeOverlayId = b(context, attrs, defStyleAttr, defStyleRes);

    // A ContextThemeWrapper whose getThemeResId() already returns this overlay id is returned as
    // is, so no second wrapper is built on top of it.
    boolean useHostContext =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlayId;

    if (materialThemeOverlayId != 0 && !useHostContext) {
      ContextThemeWrapper contextThemeWrapper =
          new ContextThemeWrapper(context, materialThemeOverlayId);

      // Apply the android:theme overlay on top, if set.
      int themeId = a(context, attrs);
      // force=true lets values from android:theme override the ones the overlay style set.
      if (themeId != 0) {
        contextThemeWrapper.getTheme().applyStyle(themeId, true);
      }

      return contextThemeWrapper;
    }

    return context;
  }
}
