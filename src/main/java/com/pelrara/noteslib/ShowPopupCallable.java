package com.pelrara.noteslib;

import android.widget.PopupMenu;

import java.util.concurrent.Callable;

/**
 * Passes the stored menu to showPopupMenuCallable when called. The result is always null.
 */
public final class ShowPopupCallable implements Callable {
    public final NotesUI ui;
    public final PopupMenu menu;

    public ShowPopupCallable(NotesUI ui, PopupMenu menu) {
        this.ui = ui;
        this.menu = menu;
    }

    @Override
    public final Object call() {
        this.ui.showPopupMenuCallable(this.menu);
        return null;
    }
}
