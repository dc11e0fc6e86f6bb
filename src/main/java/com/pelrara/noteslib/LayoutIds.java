/*
 * Maps each layout resource that the code inflates to a field, copied from R.layout when the class
 * first initializes. Because the fields are assigned in a static block, they are final but not
 * constants, so they must be read at run time and cannot appear in switch labels or annotations.
 */
package com.pelrara.noteslib;

public final class LayoutIds {
    public static final int mainActivity;
    public static final int eula;
    public static final int activity_settings;
    public static final int actionButton;
    public static final int horizontalMenu;
    public static final int menuOption;
    public static final int COMBO_BOX;
    public static final int nemListBox;
    public static final int LIST_ITEM;
    public static final int LIST_ITEM_READ_ONLY;
    public static final int timeRangeDialog;

    static {
        mainActivity = R.layout.main_activity;
        eula = R.layout.eula;
        activity_settings = R.layout.activity_settings;
        actionButton = R.layout.action_button;
        horizontalMenu = R.layout.horizontal_menu;
        menuOption = R.layout.menu_option;
        COMBO_BOX = R.layout.combo_box;
        nemListBox = R.layout.nem_list_box;
        // The two row layouts, list_item and list_item_read_only, are distinct resources with
        // distinct ids.
        LIST_ITEM = R.layout.list_item;
        LIST_ITEM_READ_ONLY = R.layout.list_item_read_only;
        timeRangeDialog = R.layout.time_range_dialog;
    }
}
