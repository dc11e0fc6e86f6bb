/*
 * Holds caretColor, which CaretView passes to getResources().getColor() as a color resource id.
 */
package com.pelrara.noteslib;

public final class StyleResIds {
    public static final int caretColor;

    static {
        caretColor = 2131099695;
    }
}
