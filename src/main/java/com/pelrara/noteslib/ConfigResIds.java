package com.pelrara.noteslib;

public final class ConfigResIds {
    /**
     * Values are assigned in a static block, so these are not compile-time constants.
     */
    public static final int RES_ID_FIRST;
    public static final int RES_ID_SECOND;

    static {
        RES_ID_FIRST = 2131034115;
        RES_ID_SECOND = 2131034117;
    }
}
