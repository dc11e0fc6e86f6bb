/*
 * Groups static window helpers for an Activity. One helper decides whether the display has
 * curved-edge (waterfall) insets and, if so, lets content draw into the cutout. Others check
 * active state, orientation and phone layout, debounce clicks briefly, and focus an EditText with
 * the soft keyboard. hasWaterfall holds the result of the last initScreenWrap call and is true
 * before any call.
 */
package com.pelrara.noteslib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Objects;

public final class WindowUtils {

    public static boolean hasWaterfall = true;

    /**
     * The decor view must already be attached to a window. Before that its root insets are null
     * and no waterfall is reported.
     */
    public static void initScreenWrap(Activity activity) {
        hasWaterfall = hasWaterfallInsets(activity);
        if (hasWaterfall) {
            enableScreenWrap(activity);
        }
    }

    private static void enableScreenWrap(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The mode is applied only on API 30 and later, and only while the allow_screen_wrap
        // preference, true by default, is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                 prefs.getBoolean("allow_screen_wrap", true))
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
    }

    public static boolean isActive(Activity activity) {
        return (activity != null && !activity.isFinishing() && !activity.isDestroyed());
    }

    public static boolean isPortrait(Activity activity) {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isPhoneLayout(Context context) {
        return NotesUI.isPhoneDevice(context);
    }

    // detect whether the display has waterfall areas (areas of curved edges)
    // on the sides that matter for the current orientation
    private static boolean hasWaterfallInsets(Activity activity) {

        // Waterfall insets exist only from API 30, so earlier versions report none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        try {
            // A missing set of insets or a missing cutout throws NullPointerException, which is
            // caught below and treated as no waterfall.
            DisplayCutout cutout = Objects.requireNonNull(activity.getWindow().getDecorView().getRootWindowInsets()).getDisplayCutout();
            Objects.requireNonNull(cutout);
            Insets waterfallInsets = cutout.getWaterfallInsets();
            boolean portrait = isPortrait(activity);
            // Portrait checks the left and right edges, landscape the top and bottom. For example,
            // left=0 and right=24 give true in portrait, but the same insets give false in
            // landscape.
            return portrait ?
                    (waterfallInsets.left != 0 || waterfallInsets.right != 0) :
                    (waterfallInsets.top != 0 || waterfallInsets.bottom != 0);
        } catch (NullPointerException | IllegalStateException e) {
            return false;
        }
    }

    public static void debounceClick(View view) {
        view.setEnabled(false);
        // A second tap within the double-tap timeout lands on a disabled view and is ignored. Then
        // the view is enabled again, unless the engine has disabled its window meanwhile.
        view.postDelayed(() -> {
            // The view's tag must be a NotesUI.WindowTag, or the cast fails when the delayed task
            // runs.
            ViewHolder<? extends View> holder = NotesLib.getInstance().getUi().getHolder(((NotesUI.WindowTag) view.getTag()).hwnd);
            // A missing holder counts as enabled.
            view.setEnabled(holder == null || !holder.isDisabled());
        }, ViewConfiguration.getDoubleTapTimeout());
    }

    public static void setTextIfChanged(TextView view, String text) {
        // TextUtils.equals compares content, so an identical string leaves the view untouched.
        if (!TextUtils.equals(text, view.getText()))
            view.setText(text);
    }

    public static void focusAndShowKeyboard(Activity activity, EditText editText) {
        // A finishing or destroyed activity gets neither focus nor keyboard.
        if (!isActive(activity)) return;
        // The keyboard is requested 30 ms after focus is granted. If requestFocus fails, no
        // keyboard is shown.
        if (editText.requestFocus())
            editText.postDelayed(() -> showKeyboard(activity, editText), 30L);
    }

    private static void showKeyboard(Activity activity, EditText editText) {
        // From API 30 the insets controller is used, which is null while the view is detached.
        // Older versions go through InputMethodManager with SHOW_IMPLICIT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = editText.getWindowInsetsController();
            if (controller != null)
                controller.show(WindowInsets.Type.ime());
        } else {
            InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null)
                im.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showKeyboardIfNeeded(Activity activity, EditText editText) {
        // Phones always get the keyboard, and any device gets it in portrait. Only non-phone
        // layouts in landscape skip it.
        if (isPhoneLayout(activity) || isPortrait(activity)) {
            focusAndShowKeyboard(activity, editText);
        }
    }
}
