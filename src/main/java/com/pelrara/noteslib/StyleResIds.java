package com.pelrara.noteslib;

public final class StyleResIds {
    public static final int RES_ID_STYLE;

    static {
        // Used by CaretView as the color resource for the caret background.
        RES_ID_STYLE = 2131099695;
    }
}
