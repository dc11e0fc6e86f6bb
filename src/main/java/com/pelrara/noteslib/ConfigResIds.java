/*
 * Holds two int constants, assigned in a static initializer so they are not compile-time constants
 * and are not inlined into other classes.
 */
package com.pelrara.noteslib;

public final class ConfigResIds {
    public static final int obfuscateLogsDefault;
    public static final int isPhone;

    static {
        obfuscateLogsDefault = 2131034115;
        isPhone = 2131034117;
    }
}
