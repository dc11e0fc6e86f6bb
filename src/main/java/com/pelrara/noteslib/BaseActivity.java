/*
 * Runs WindowUtils.initScreenWrap on the activity once it is attached to a window, after the
 * superclass has handled the attachment.
 */
package com.pelrara.noteslib;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowUtils.initScreenWrap(this);
    }
}
