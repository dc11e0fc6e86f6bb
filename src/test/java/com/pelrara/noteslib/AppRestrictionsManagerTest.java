/*
 * Robolectric tests of AppRestrictionsManager, the singleton that reads the device's managed
 * configuration. The first test sets restrictions through the RestrictionsManager shadow, starts a
 * test engine and MainActivity, and checks the results. It checks the values copied into the
 * appRestrictions preferences, the debug flags set in the default preferences and in Trace, a
 * disabled debug setting and a hidden share-logs item, and then a reload after the change
 * broadcast. The second test calls computeChanges directly with old and new bundles and compares
 * the reported states as strings.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppRestrictionsManagerTest {
    private Application app;
    /**
     * The singleton itself, so the tests query the same manager the launched app loads.
     */
    private final AppRestrictionsManager restrictions = AppRestrictionsManager.getInstance();

    @Before
    public void setUp() {
        // Runs before each test, giving a fresh device and an accepted EULA before any activity
        // starts.
        app = TestApp.device();
        TestApp.eulaAccepted();
    }

    /** The device's managed configuration, as the management agent sets it. */
    private void manage(Object... keysAndValues) {
        // Replaces the whole managed bundle, so a later call drops each key it leaves out, which
        // the second manage call relies on.
        shadowOf(app.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(bundle(keysAndValues));
    }

    @Test
    public void managedRestrictionsAreSavedLockTheDebugSettingsAndReloadWhenTheyChange() throws Exception {
        // Set before the engine and the launch, so the first load already sees these values.
        manage("alwaysConnected", false, "alwaysOnline", false, "appcfg.version", "7");
        TestApp console = TestApp.engine();
        MainActivity main = TestApp.launch().get();

        assertFalse(app.getSharedPreferences("appRestrictions", 0).getBoolean("alwaysConnected", true));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The two listed flags 0x1 and 0x2 combine by OR into 0x3, and Trace.flags holds the same
        // 3.
        assertEquals(new HashSet<>(Arrays.asList("0x1", "0x2")), prefs.getStringSet("glDebugFlagsList", null));
        assertEquals("0x3", prefs.getString("glDebugFlags", null));
        assertEquals(3, Trace.flags);
        assertEquals("7", restrictions.getStringRestriction("appcfg.version"));
        // enableCutCopyPaste is absent from the bundle, so its default of true is returned; the
        // dump shows it as null with default true.
        assertTrue(restrictions.getBooleanRestriction("enableCutCopyPaste"));
        assertFalse(restrictions.getBooleanRestriction("alwaysOnline"));
        // The expected dump has one line per known key in the form name=value; default=default,
        // with strings quoted and a missing value written as null.
        assertEquals("alwaysConnected=false; default=true\nalwaysOnline=false; default=true\n"
                + "appcfg.version=\"7\"; default=\"\"\nenableCutCopyPaste=null; default=true\n"
                + "enableShareLogs=null; default=true\n", restrictions.dumpRestrictions(app));
        SettingsActivity settings = TestApp.start(SettingsActivity.class, new Intent(main, SettingsActivity.class)).get();
        DebugPreferencesFragment page = (DebugPreferencesFragment) settings.getSupportFragmentManager().getFragments().get(0);
        // The first preference of the debug page's first category must be disabled under this
        // configuration.
        assertFalse(((PreferenceCategory) page.getPreferenceScreen().getPreference(0)).getPreference(0).isEnabled());
        assertFalse(((Toolbar) settings.findViewById(IdRes.toolbar)).getMenu().findItem(IdRes.action_share_logs).isVisible());

        manage("alwaysConnected", true);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Robolectric delivers the broadcast only when the main looper runs, hence idle() before
        // awaiting the engine's jniRefreshSettings call.
        TestApp.idle();
        assertNotNull(console.await("jniRefreshSettings()"));
        // With alwaysConnected now true, isRestricted answers false for it. The dropped keys are
        // gone: alwaysOnline has no restriction and appcfg.version falls back to its empty
        // default.
        assertFalse(restrictions.isRestricted("alwaysConnected"));
        assertFalse(restrictions.hasRestriction("alwaysOnline"));
        assertEquals("", restrictions.getStringRestriction("appcfg.version"));
    }

    private static Bundle bundle(Object... keysAndValues) {
        Bundle bundle = new Bundle();
        // Keys and values alternate. Each value's type picks the put call, Boolean or Integer or
        // else String, and an odd count fails when the last value is read.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) bundle.putBoolean((String) keysAndValues[i], (Boolean) value);
            else if (value instanceof Integer) bundle.putInt((String) keysAndValues[i], (Integer) value);
            else bundle.putString((String) keysAndValues[i], (String) value);
        }
        return bundle;
    }

    /**
     * Builds the toString text expected of each entry that computeChanges returns, so the entries
     * are compared as strings.
     */
    private static String state(String key, int severity, String message, String data) {
        return "KeyedAppState{key=" + key + ", severity=" + severity + ", message=" + message + ", data=" + data + "}";
    }

    @Test
    public void eachChangeIsReportedAndAWronglyTypedValueFallsBackToItsDefault() throws Exception {
        TestApp.engine();
        Set<String> reported = new HashSet<>();
        // The old bundle comes first and the new one second. alwaysConnected goes from true to
        // false, foo is added and bar is removed, while the unchanged alwaysOnline yields no
        // entry.
        for (Object change : restrictions.computeChanges(
                bundle("alwaysConnected", true, "alwaysOnline", false, "bar", true),
                bundle("alwaysConnected", false, "alwaysOnline", false, "foo", 5))) {
            reported.add(change.toString());
        }
        // Severity 1 marks the update and the removal, and 2 the added unknown key; a set is
        // compared so the order of entries does not matter.
        assertEquals(new HashSet<>(Arrays.asList(
                state("alwaysConnected", 1, "The setting was updated.", "false"),
                state("foo", 2, "An unknown setting was added.", "5"),
                state("bar", 1, "An unknown setting was removed.", "null"))), reported);

        // enableShareLogs expects a Boolean, so an int value of 1 has the wrong type.
        Bundle wrong = bundle("enableShareLogs", 1);
        reported.clear();
        for (Object change : restrictions.computeChanges(bundle("enableShareLogs", true), wrong)) {
            reported.add(change.toString());
        }
        // A wrong type yields two entries: the type error carrying the bad value 1, and a removal
        // carrying the old value true.
        assertEquals(new HashSet<>(Arrays.asList(
                state("enableShareLogs", 2, "The setting has the wrong type.", "1"),
                state("enableShareLogs", 1, "The setting was removed.", "true"))), reported);
        // computeChanges also removes the wrongly typed key from the new bundle, which leaves it
        // empty.
        assertTrue(wrong.isEmpty());
    }
}
