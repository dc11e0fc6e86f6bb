/*
 * Shows a checkbox whose checked flag and label live in a view-holder factory, so a cached view
 * can be rebuilt from that state. A user click copies isChecked() into the factory, then posts a
 * task to MessageQueue that sends message 241 with 1 or 0 for the factory's hwnd and then a
 * notification command. Incoming message 241 changes the factory's flag and invalidates the
 * holder, and applyState() then rebinds the label and check state.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

@SuppressLint("ViewConstructor")
public class CheckBoxControl extends AppCompatCheckBox implements TextInputHost {
    private final CheckBoxControlFactory factory;

    public static class CheckBoxControlFactory extends ViewHolder.TypedViewHolder<CheckBoxControl> {
        boolean checked;

        CheckBoxControlFactory(ViewHolder.ViewHolderParams params) {
            super(params);
        }

        @Override
        public int handleMessage(int msg, Object arg) {
            // The argument of message 241 is an Integer, and any nonzero value means checked. An
            // unchanged value, or any other message, falls through to the superclass.
            if (msg==241) {
                boolean newChecked = ((Integer)arg)!=0;
                if (checked!=newChecked) {
                    checked = newChecked;
                    invalidate(true, false);
                    return 1;
                }
            }
            return super.handleMessage(msg, arg);
        }

        @Override
        public CheckBoxControl createView() {
            return new CheckBoxControl(this);
        }

        @Override
        public void applyState(CheckBoxControl control) {
            super.applyState(control);
            control.bindLabel(text, checked);
        }

        @Override
        public boolean useCachedView() {
            // Returning true lets this holder reuse its view instead of creating a new one.
            return true;
        }
    }

    public CheckBoxControl(CheckBoxControlFactory factory) {
        this(factory.getMainActivity(), factory);
    }

    private void onToggle(CheckBoxControlFactory factory, View view) {
        factory.checked = isChecked();
        MessageQueue.getInstance().post(() -> postCheckState(factory), true);
    }

    private void postCheckState(CheckBoxControlFactory factory) {
        // The factory parameter and this.factory are the same object, because the click listener
        // passes the constructor's factory.
        this.factory.getUi().jniPostMessage(
                factory.getHwnd(),
                241,
                factory.checked ? 1 : 0,
                0,
                common.base.app.ProcessInfo.isDebugEnabled()
        );
        this.factory.getUi().jniPostNotificationCommand(-1, factory.getHwnd(), -1, 0);
    }

    public static ViewHolder<CheckBoxControl> createFactory(ViewHolder.ViewHolderParams params) {
        return new CheckBoxControlFactory(params);
    }

    private void bindLabel(String text, boolean checked) {
        WindowUtils.setTextIfChanged(this, text);
        setChecked(checked);
    }

    @Override
    public boolean acceptsText(String text) {
        // Setting the label keeps the checked state already held in the factory.
        bindLabel(text, factory.checked);
        return true;
    }

    @Override
    public void setTextLimit(int limit) {

    }

    @Override
    public void setAttribute(int item, Object data) {
        // Any attribute id is passed on as a message, so 241 is the only id this class handles
        // itself.
        factory.handleMessage(item, data);
    }

    @Override
    public int getHwnd() {
        return factory.getHwnd();
    }

    public CheckBoxControl(Context context, CheckBoxControlFactory factory) {
        super(context);
        this.factory = factory;
        setChecked(factory.checked);
        setText(factory.text);
        // The listener captures the constructor's factory, which onToggle() updates before
        // anything is posted.
        setOnClickListener(view -> onToggle(factory, view));
    }
}
