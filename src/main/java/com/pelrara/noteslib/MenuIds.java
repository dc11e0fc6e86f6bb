/*
 * Exposes the main menu resource id as a constant set once when the class loads.
 */
package com.pelrara.noteslib;

public final class MenuIds {
    public static final int menu;

    static {
        menu = R.menu.main;
    }
}
