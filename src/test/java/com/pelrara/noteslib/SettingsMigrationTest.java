/*
 * Checks SettingsMigration's versioned rules and SettingsActivity's debug-flag migration against
 * the default shared preferences. runMigrations receives the class's private MIGRATIONS table
 * through reflection, so the test runs the same rules as the app. Each test writes old values,
 * migrates, and reads back what changed.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsMigrationTest {
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.device());
    }

    private void migrate() {
        SettingsMigration.runMigrations(prefs, ReflectionHelpers.getStaticField(SettingsMigration.class, "MIGRATIONS"));
    }

    @Test
    public void eachVersionsRulesRunOnceAndTouchOnlyStoredValuesThatMatch() {
        // No settings_version is stored, so every rule runs and the version ends at 4.
        prefs.edit().putInt("device_scaled_dpi", 150).putInt("fontSizeDelta", 7)
                .putStringSet("glOptionFlagsList", Collections.singleton("0x1")).commit();
        migrate();
        assertEquals(4, prefs.getInt("settings_version", 0));
        // dpi 150 becomes 134, and fontSizeDelta 7 becomes 10.
        assertEquals(134, prefs.getInt("device_scaled_dpi", 0));
        assertEquals(10, prefs.getInt("fontSizeDelta", 0));
        // Flag 0x8 is added to the stored list, and the list is also written as one hex string:
        // 0x1 | 0x8 = 0x9.
        assertEquals(new HashSet<>(Arrays.asList("0x1", "0x8")), prefs.getStringSet("glOptionFlagsList", null));
        assertEquals("0x9", prefs.getString("glOptionFlags", null));

        // Starting from version 2, only the later rules run. A dpi of 120 stays 120 here, while
        // SettingsTest shows it becoming 134 when no version is stored. No glOptionFlagsList is
        // created when none was stored.
        prefs.edit().clear().putInt("settings_version", 2).putInt("device_scaled_dpi", 120).commit();
        migrate();
        assertEquals(120, prefs.getInt("device_scaled_dpi", 0));
        assertFalse(prefs.contains("glOptionFlagsList"));
    }

    @Test
    public void debugFlagsBecomeAListFromHexOrDecimalAndTheOneShotActionsAreReset() {
        // "0x4001" is split into its set bits, 0x1 and 0x4000, and the two one-shot actions go
        // back to "0" and false.
        prefs.edit().putString("glDebugFlags", "0x4001").putString("debug_event", "2")
                .putBoolean("clear_session_cookies", true).commit();
        SettingsActivity.migrateDebugFlags(prefs);
        assertEquals(new HashSet<>(Arrays.asList("0x1", "0x4000")), prefs.getStringSet("glDebugFlagsList", null));
        assertEquals("0", prefs.getString("debug_event", null));
        assertFalse(prefs.getBoolean("clear_session_cookies", true));

        // The value is trimmed and read as decimal: 6 = 0x2 + 0x4.
        prefs.edit().putString("glDebugFlags", " 6 ").commit();
        SettingsActivity.migrateDebugFlags(prefs);
        assertEquals(new HashSet<>(Arrays.asList("0x2", "0x4")), prefs.getStringSet("glDebugFlagsList", null));

        // An empty string leaves the list from the earlier run as it was.
        prefs.edit().putString("glDebugFlags", "").commit();
        SettingsActivity.migrateDebugFlags(prefs);
        assertEquals(new HashSet<>(Arrays.asList("0x2", "0x4")), prefs.getStringSet("glDebugFlagsList", null));
    }
}
