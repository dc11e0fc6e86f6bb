/*
 * Static text view built from the same handle, style, flag and text values as the edit box. Its
 * gravity is forced to start after the superclass constructor runs, overriding any alignment set
 * there. Its Factory creates it from the holder's fields using the shared UI instance.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.view.Gravity;

@SuppressLint("ViewConstructor")
public class NotesLeftEditText extends StaticText {
    public NotesLeftEditText(final NotesUI notesUi, int hwnd, int style, int extraFlags, String text) {
        super(notesUi, hwnd, style, extraFlags, text);
        setGravity(Gravity.START);
    }

    public static ViewHolder<NotesLeftEditText> create(final ViewHolder.ViewHolderParams params) {
        return new Factory(params);
    }

    private static class Factory extends ViewHolder.TypedViewHolder<NotesLeftEditText> {
        Factory(final ViewHolder.ViewHolderParams params) {
            super(params);
        }

        @Override
        public NotesLeftEditText createView() {
            return new NotesLeftEditText(NotesLib.getInstance().getUi(), hwnd, style, extraFlags, text);
        }
    }
}
