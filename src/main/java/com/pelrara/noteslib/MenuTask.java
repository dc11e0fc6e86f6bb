/*
 * Wraps a request to show a horizontal menu as a Callable. call passes the stored NotesUI and menu
 * to showHorizontalMenuCallable and returns null.
 */
package com.pelrara.noteslib;

import com.pelrara.horizontalMenu.HorizontalMenu;

import java.util.concurrent.Callable;

public final class MenuTask implements Callable
{
    public final NotesUI notes;
    public final HorizontalMenu menu;

    public MenuTask(NotesUI notes, HorizontalMenu menu)
    {
        this.notes = notes;
        this.menu = menu;
    }

    @Override
    public final Object call()
    {
        this.notes.showHorizontalMenuCallable(this.menu);
        return null;
    }
}
