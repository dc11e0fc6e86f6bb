/*
 * Checks NotesLib's string lookups after a normal start. These are getStringResourceByName with
 * and without a table prefix, getString, and getStringResource. It also checks the umlaut mode,
 * which marks returned text with a leading ü. The last test stores the preference before a new
 * engine starts, to show the mode is read at start.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StringsTest {
    private NotesLib lib;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        TestApp.engine();
        TestApp.launch();
        lib = NotesLib.getInstance();
    }

    @Test
    public void theEngineReadsItsTableUnderEachPrefixTheUiTableAndThePlainOne() throws Exception {
        // The "notes.res" prefix finds the numbered entries but not alert.ok, which the second
        // prefix finds. A null prefix reads the plain table, and an unknown name gives null.
        assertEquals(Arrays.asList("Default Serif", "Default Sans Serif", "Default Monospace", null, "OK",
                        "Copied to the clipboard", null),
                TestApp.fromEngine(() -> Arrays.asList(lib.getStringResourceByName("35091", "notes.res"),
                        lib.getStringResourceByName("35092", "notes.res"),
                        lib.getStringResourceByName("35095", "notes.res"),
                        lib.getStringResourceByName("alert.ok", "notes.res"),
                        lib.getStringResourceByName("alert.ok", "Cathaya.UI"),
                        lib.getStringResourceByName("copied.to.clipboard", null),
                        lib.getStringResourceByName("no.such.string", null))));
        assertEquals("Confirm that it is you", lib.getString("nba.use.title"));
    }

    @Test
    public void umlautModeMarksTextsButAddressesAndTheCachedTextsFollowTheSwitch() {
        assertEquals("OK", lib.getString("alert.ok"));
        lib.setUmlautEnabled(true);
        assertEquals("\u00fcOK", lib.getString("alert.ok"));
        assertEquals("\u00fcDefault Serif", lib.getStringResource("35091"));
        // The support address is returned unmarked.
        assertEquals("support@example.com", lib.getString("support_email"));
        lib.setUmlautEnabled(false);
        // Turning the mode off gives plain text again, so cached texts follow the switch rather
        // than keeping the mark.
        assertEquals("OK", lib.getString("alert.ok"));
    }

    @Test
    public void theUmlautSettingIsReadWhenTheEngineStarts() throws Exception {
        // A fresh device clears the NotesLib instance, so engine() builds a new engine that reads
        // "umlauting" as it starts.
        TestApp.device();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("umlauting", true).commit();
        TestApp.engine();
        assertEquals("\u00fcOK", NotesLib.getInstance().getString("alert.ok"));
    }
}
