package com.pelrara.noteslib;

import java.util.concurrent.Callable;

/**
 * Lays out the window of a view holder as a Callable.
 */
public final class ShowHolderCallable implements Callable {

    public final NotesUI ui;
    public final ViewHolder holder;

    public ShowHolderCallable(NotesUI ui, ViewHolder holder) {

        this.ui = ui;
        this.holder = holder;
    }

    /**
     * Always returns null. Waiting on it signals only that layout has finished.
     */
    @Override
    public final Object call() {
        ui.layoutWindowCallable(holder);
        return null;
    }
}
