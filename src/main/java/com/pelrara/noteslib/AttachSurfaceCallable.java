/*
 * Packages a NotesUI and a SurfaceWindow as a Callable whose call hands the surface to
 * showSurfaceCallable and returns null.
 */
package com.pelrara.noteslib;

import java.util.concurrent.Callable;

public final class AttachSurfaceCallable implements Callable {
    public final NotesUI ui;
    public final SurfaceWindow surface;

    public AttachSurfaceCallable(NotesUI ui, SurfaceWindow surface) {
        this.ui = ui;
        this.surface = surface;
    }

    @Override
    public final Object call() {
        this.ui.showSurfaceCallable(this.surface);
        return null;
    }
}
