/*
 * Keeps ids of two resource types in one class: R.id for the EULA screen's buttons and text, and
 * R.drawable for text backgrounds and list icons. Every field is set once in the static block.
 */
package com.pelrara.noteslib;

public final class ResourceIds {
    public static final int acceptButton;
    public static final int declineButton;
    public static final int eulaText;
    public static final int backgroundDefault;
    public static final int backgroundAlternate;
    public static final int richTextImage;
    public static final int ICON_1;
    public static final int ICON_16;
    public static final int ICON_19;
    public static final int ICON_21;

    static {
        acceptButton = R.id.accept_button;
        declineButton = R.id.decline_button;
        eulaText = R.id.eula_text;
        backgroundDefault = R.drawable.edit_text_background;
        backgroundAlternate = R.drawable.edit_text_border;
        richTextImage = R.drawable.rich_text_border;
        // The icon fields keep the numbers of their drawable names, and only these four icons are
        // mapped.
        ICON_1 = R.drawable.list_icon_1;
        ICON_16 = R.drawable.list_icon_16;
        ICON_19 = R.drawable.list_icon_19;
        ICON_21 = R.drawable.list_icon_21;
    }
}
