/*
 * Holds R.id values for the main window, touch blocker, dialog form and list rows, set once when
 * the class initializes.
 */
package com.pelrara.noteslib;

public final class ViewIds {
    public static final int mainWindow;
    public static final int touchBlocker;
    public static final int dialogForm;
    public static final int TEXT;
    public static final int ICON;
    public static final int titlePanel;
    public static final int buttonPanel;

    static {
        mainWindow = R.id.main_window;
        touchBlocker = R.id.touch_blocker;
        dialogForm = R.id.dialog_form;
        // The text and icon views inside one list row.
        TEXT = R.id.list_item_text;
        ICON = R.id.list_item_icon;
        // The AlertDialog's own title and button panels.
        titlePanel = R.id.topPanel;
        buttonPanel = R.id.buttonPanel;
    }
}
