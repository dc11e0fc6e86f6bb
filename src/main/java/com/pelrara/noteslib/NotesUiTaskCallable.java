/*
 * Wraps a MainWindowHolder as a Callable whose call runs applyMainWindowTagVoid on it and returns
 * null.
 */
package com.pelrara.noteslib;

import java.util.concurrent.Callable;

public final class NotesUiTaskCallable implements Callable {
    public final NotesUI.MainWindowHolder target;

    public NotesUiTaskCallable(NotesUI.MainWindowHolder target) {
        this.target = target;
    }

    @Override
    public final Object call() {
        this.target.applyMainWindowTagVoid();
        return null;
    }
}
