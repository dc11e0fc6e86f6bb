/*
 * Gives the view and menu item ids of R.id under the names the code uses. Each field is assigned
 * in the static block, so it is final but not a compile-time constant and cannot serve as a switch
 * case label.
 */
package com.pelrara.noteslib;

public final class IdRes {
    public static final int settings_container;
    public static final int toolbar;
    /**
     * The settings test finds the toolbar and its share-logs item by these two ids.
     */
    public static final int action_share_logs;
    public static final int action_open_document;
    public static final int actionButtonFab;
    public static final int menuRecycler;
    public static final int COMBO_TEXT;
    public static final int listView;
    public static final int TAB_LAYOUT;
    public static final int VIEW_PAGER;

    static {
        settings_container = R.id.settings_container;
        toolbar = R.id.toolbar;
        action_share_logs = R.id.action_share_logs;
        action_open_document = R.id.action_open_document;
        // Field and resource names can differ in case, as actionButtonFab reads action_button_fab.
        actionButtonFab = R.id.action_button_fab;
        menuRecycler = R.id.menu_recycler;
        COMBO_TEXT = R.id.combo_text;
        listView = R.id.list_view;
        TAB_LAYOUT = R.id.tab_layout;
        VIEW_PAGER = R.id.view_pager;
    }
}
