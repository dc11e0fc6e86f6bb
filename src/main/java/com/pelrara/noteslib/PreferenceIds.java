package com.pelrara.noteslib;

public final class PreferenceIds {
    public static final int PREFERENCES;

    static {
        // The full settings page, the same resource as Styles.preferences.
        PREFERENCES = R.xml.preferences;
    }
}
