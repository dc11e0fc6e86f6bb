/*
 * Image button whose icon is picked by a resource name. It draws the icon normally when enabled
 * and as a gray-tinted copy when disabled. The nested Factory creates the button, reapplies the
 * name from its text on each applyState, and keeps the size from the last layout params so
 * onMeasure can use it. A click, when the factory has a parent view, posts a notification command
 * through the UI to the window in the parent's tag, naming this button's handle. The text-input
 * methods accept any text and ignore limits and attributes.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

@SuppressLint("ViewConstructor")
public class IconButton extends AppCompatImageButton implements TextInputHost {
    private final Factory factory;
    /**
     * Icon for the enabled state; null when the name is empty or doesn't resolve to a drawable.
     */
    private Drawable drawable;
    /**
     * Gray copy built lazily by setEnabled(false) and dropped whenever the icon changes.
     */
    private Drawable disabledDrawable;
    /**
     * Name last applied, compared by setIconByName to skip reloading the same icon.
     */
    private String drawableResourceName;

    public IconButton(Factory factory) {
        super(factory.getMainActivity());
        this.factory = factory;
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setPadding(0, 0, 0, 0);
        setOnClickListener(v -> handleClick(factory, v));
        setBackgroundDrawable(null);
        // A null factory text becomes the empty name, so the button starts with no image.
        setIconByName(factory.text);
    }

    /**
     * Returns null when there is no drawable or it has no constant state. SRC_IN keeps the
     * original's alpha and paints every visible pixel gray.
     */
    public static Drawable createDisabledDrawable(Drawable original) {
        if (original == null) {
            return null;
        }
        Drawable.ConstantState constantState = original.mutate().getConstantState();
        if (constantState == null) {
            return null;
        }
        // The second mutate keeps the color filter from reaching other drawables that share this
        // constant state.
        Drawable disabledOne = constantState.newDrawable().mutate();
        disabledOne.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return disabledOne;
    }

    private void handleClick(Factory factory, View v) {
        final View parent = factory.getParentView();
        if (parent != null) {
            // Clicks are debounced unless the factory accepts double clicks.
            if (!factory.acceptsDoubleClicks()) {
                WindowUtils.debounceClick(v);
            }
            // The parent's tag must be a WindowTag; its hwnd is the window the notification goes
            // to.
            final NotesUI.WindowTag tag = (NotesUI.WindowTag)parent.getTag();
            factory.getUi().postNotificationCommand(tag.hwnd, factory.getHwnd(), -1, 0);
        }
    }

    public static ViewHolder<IconButton> create(final ViewHolder.ViewHolderParams params) {
        return new Factory(params);
    }

    /**
     * Returns false only when a non-empty name has no drawable; then the icon is cleared and the
     * description is just the prefix. Example: "arrow-left" is looked up as ic_arrow_left.
     */
    private boolean updateButtonIcon(String resourceName) {
        boolean error = false;
        Drawable tempDrawable = null;
        String description = resourceName;
        if (!resourceName.isEmpty()) {
            int id = resourceIdFor(resourceName.replace('-', '_'));
            if (id == 0) {
                Trace.finerIfEnabled("IconButton::updateButtonIcon", "unable to load resource by name: " + resourceName);
                error = true;
                description = "";
            } else {
                tempDrawable = loadDrawable(id);
            }
        }
        this.drawable = tempDrawable;
        this.disabledDrawable = null;
        // The name is stored even when loading fails, so a later call with the same failing name
        // is skipped and returns true.
        setDrawableResourceName(resourceName);
        setContentDescription("IconButton::" + description);
        // The normal or gray image of the new icon, as the button is enabled or not.
        setEnabled(isEnabled());
        return !error;
    }

    Drawable loadDrawable(int resId) {
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(factory.getMainActivity(), resId);
    }

    /**
     * Returns 0 when no drawable with the "ic_" prefixed name exists in the activity's package.
     */
    int resourceIdFor(String resourceName) {
        Activity owner = factory.getMainActivity();
        Resources res = owner.getResources();
        resourceName = "ic_" + resourceName;
        return res.getIdentifier(resourceName, "drawable", owner.getPackageName());
    }

    String getDrawableResourceName() {
        return this.drawableResourceName;
    }

    @Override
    public int getHwnd() {
        return factory.getHwnd();
    }

    boolean setIconByName(final String resourceName) {
        String newResName = (resourceName != null) ? resourceName : "";
        if (!newResName.equals(getDrawableResourceName())) {
            return updateButtonIcon(newResName);
        }
        return true;
    }

    @Override
    public void setTextLimit(final int limit) {
        // do nothing
    }

    @Override
    public void setAttribute(int attributeId, Object value) {
        // do nothing
    }

    @Override
    public boolean acceptsText(String text) {
        return true;
    }

    /**
     * size stays null until setLayoutParams runs on a button this factory created.
     */
    static class Factory extends ViewHolder.TypedViewHolder<IconButton> {
        Point size;
        Factory(final ViewHolder.ViewHolderParams params) {
            super(params);
        }

        @Override
        public IconButton createView() {
            return new IconButton(this);
        }

        @Override
        public void applyState(IconButton view) {
            super.applyState(view);
            view.setIconByName(text);
        }

        @Override
        public boolean useCachedView() {
            return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only sizes above zero are used. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall back to
        // normal measuring.
        if (factory.size != null && factory.size.x > 0 && factory.size.y > 0) {
            setMeasuredDimension(factory.size.x, factory.size.y);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int rawWidth, int rawHeight, int oldRawWidth, int oldRawHeight) {
        super.onSizeChanged(rawWidth, rawHeight, oldRawWidth, oldRawHeight);
    }

    void setDrawableResourceName(String drawableResourceName) {
        this.drawableResourceName = drawableResourceName;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The gray copy is made once per icon, while an enabled call shows the stored normal
        // drawable.
        if (!enabled && disabledDrawable == null) {
            disabledDrawable = createDisabledDrawable(drawable);
        }
        setImageDrawable(enabled ? drawable : disabledDrawable);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Stored on the factory rather than the view, so any button the factory creates later
        // measures to the same size.
        factory.size = new Point(params.width, params.height);
    }
}
