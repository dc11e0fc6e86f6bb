/*
 * Drives SettingsActivity inside a running app. Settings are opened from another thread through
 * NotesUI.openSettings; the intent this starts is then taken through the lifecycle. The first page
 * shown is DebugPreferencesFragment. Five taps on the container swap in OptionsFragment and show
 * the open-document menu item. Other tests cover the log archive from the share-logs menu item,
 * copying a picked document, and what happens when the screen stops. On stop, changed preferences
 * reach the engine as console lines, and a change that needs a restart exits the process.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SharedPreferences prefs;
    private TestApp console;
    private MainActivity main;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(TestApp.device());
        TestApp.eulaAccepted();
    }

    /**
     * Runs after setUp has stored the EULA; openSettings and the tests that build intents need
     * main to be set.
     */
    private void startEngine() throws Exception {
        console = TestApp.engine();
        main = TestApp.launch().get();
    }

    /** The engine's openSettings, made from the engine's thread, and the screen it starts. */
    private SettingsActivity openSettings() throws Exception {
        // A separate thread, joined before reading, makes the call off the main thread, as the
        // engine does. The start it makes is recorded on main's shadow.
        Thread engine = new Thread(() -> NotesLib.getInstance().getUi().openSettings());
        engine.start();
        engine.join();
        // Robolectric only records the intent, so the activity is built from it here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return TestApp.start(SettingsActivity.class, intent).get();
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at (5, 5) with the same time and no movement counts as one tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, 5, 5, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void theEngineOpensSettingsMigratedOnTheSafePageAndFiveTapsShowTheFullPage() throws Exception {
        // Values from before any settings_version exist; opening settings migrates them, as the
        // checks below show: dpi 120 becomes 134, font delta 7 becomes 10, and "5" becomes the
        // flags 0x1 and 0x4.
        prefs.edit().putInt("device_scaled_dpi", 120).putInt("fontSizeDelta", 7)
                .putString("glDebugFlags", "5").commit();
        startEngine();
        SettingsActivity settings = openSettings();

        assertEquals(4, prefs.getInt("settings_version", 0));
        assertEquals(134, prefs.getInt("device_scaled_dpi", 0));
        assertEquals(10, prefs.getInt("fontSizeDelta", 0));
        assertEquals(new HashSet<>(Arrays.asList("0x1", "0x4")), prefs.getStringSet("glDebugFlagsList", null));
        // Fragment 0 is the page on screen; its first category's first preference is the debug
        // switch.
        Object page = settings.getSupportFragmentManager().getFragments().get(0);
        assertTrue(page instanceof DebugPreferencesFragment);
        SwitchPreference debug = (SwitchPreference) ((PreferenceCategory) ((DebugPreferencesFragment) page)
                .getPreferenceScreen().getPreference(0)).getPreference(0);
        // With the migrated flags stored, the switch shows as on.
        assertTrue(debug.isChecked());

        fiveTaps(settings);
        // After five taps the options page has replaced the safe page, and the open-document item
        // becomes visible.
        assertTrue(settings.getSupportFragmentManager().getFragments().get(0) instanceof OptionsFragment);
        assertTrue(menu(settings).findItem(IdRes.action_open_document).isVisible());
    }

    @Test
    public void aRecreatedScreenShowsOnePageAgain() throws Exception {
        startEngine();
        ActivityController<SettingsActivity> screen = TestApp.start(SettingsActivity.class,
                new Intent(main, SettingsActivity.class));
        // Recreating restores the fragment manager's state, so exactly one fragment means the
        // restored page was not joined by a second, newly added one.
        screen.recreate();
        TestApp.idle();
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void theSafePagesSwitchTurnsFinestLoggingOnAtOnce() throws Exception {
        startEngine();
        DebugPreferencesFragment page = (DebugPreferencesFragment) openSettings()
                .getSupportFragmentManager().getFragments().get(0);
        ((PreferenceCategory) page.getPreferenceScreen().getPreference(0)).getPreference(0).performClick();

        // One click stores exactly 0x4 and sends it to the engine at once, while the screen is
        // still open.
        assertEquals(Collections.singleton("0x4"), prefs.getStringSet("glDebugFlagsList", null));
        assertNotNull(console.await("jniUpdateDebugLevel(1, 4)"));
    }

    private static void fiveTaps(SettingsActivity settings) {
        View container = settings.findViewById(IdRes.settings_container);
        // The taps come in a row with no idle between them; the idle afterwards runs posted work
        // before the page is checked.
        for (int i = 0; i < 5; i++) tap(container);
        TestApp.idle();
    }

    private static Menu menu(SettingsActivity settings) {
        return ((Toolbar) settings.findViewById(IdRes.toolbar)).getMenu();
    }

    @Test
    public void shareLogsOffersTheLogArchiveThroughTheFileProvider() throws Exception {
        startEngine();
        SettingsActivity settings = openSettings();
        assertTrue(menu(settings).findItem(IdRes.action_share_logs).isVisible());
        // The chooser is started from another of the app's threads, so awaitStarted polls for it
        // for up to five seconds.
        menu(settings).performIdentifierAction(IdRes.action_share_logs, 0);

        Intent chooser = TestApp.awaitStarted(main);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelrara.noteslib.fileprovider", uri.getAuthority());
        List<String> entries = new ArrayList<>();
        // The archive is read through the content resolver, in stream order, so the expected list
        // fixes both the names and the order of the six entries.
        try (ZipInputStream zip = new ZipInputStream(main.getContentResolver().openInputStream(uri))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        assertEquals(Arrays.asList("logcat.txt", "android_appInfo.html", "preferences.txt",
                "appRestrictions.txt", "exitHistory.txt", "fileList.txt"), entries);
    }

    @Test
    public void openDocumentCopiesThePickedFileIntoTheDataFolder() throws Exception {
        startEngine();
        SettingsActivity settings = openSettings();
        fiveTaps(settings);
        menu(settings).performIdentifierAction(IdRes.action_open_document, 0);

        // The picker is started for a result. The test plays the picker's part by writing a file
        // under shared_files, where getUriForFile can map it to a provider uri, and returning that
        // uri as OK.
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File picked = new File(settings.getFilesDir(), "shared_files/picked.txt");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), "text".getBytes());
        Uri uri = FileProvider.getUriForFile(settings, "com.pelrara.noteslib.fileprovider", picked);
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy keeps the picked file's name and lands in NotesLib's datadir.
        assertEquals("text", new String(Files.readAllBytes(
                new File(NotesLib.getInstance().datadir, "picked.txt").toPath())));
    }

    @Test
    public void leavingAppliesEachChangedSetting() throws Exception {
        startEngine();
        ActivityController<SettingsActivity> screen = TestApp.start(SettingsActivity.class,
                new Intent(main, SettingsActivity.class));
        // Writes the changes straight to the preferences; stopping the screen is what applies
        // them.
        prefs.edit().putStringSet("glDebugFlagsList", new HashSet<>(Arrays.asList("0x1", "0x10000")))
                .putString("glSwapbufferFlags", "2").putString("debug_event", "3")
                .putStringSet("glOptionFlagsList", new HashSet<>(Arrays.asList("0x4")))
                .putString("user_scaling", "1").putBoolean("clear_session_cookies", true).commit();
        // Pause then stop is how the screen is left; idle runs the work the stop posts.
        screen.pause().stop();
        TestApp.idle();

        // 65537 is 0x10000 + 0x1, the stored debug list as one number, and Trace.flags must hold
        // the same value.
        assertNotNull(console.await("jniUpdateDebugLevel(1, 65537)"));
        assertEquals(0x10001, Trace.flags);
        assertNotNull(console.await("jniUpdateDebugLevel(2, 2)"));
        assertNotNull(console.await("jniSendDebugEvent(3)"));
        assertNotNull(console.await("jniUpdateDebugLevel(3, 5)"));
        List<String> lines = console.lines();
        int reset = lines.indexOf("jniUpdateDebugLevel(3, -2)");
        // A -2 on level 3 must come before the new level-3 value.
        assertTrue(reset >= 0 && reset < lines.indexOf("jniUpdateDebugLevel(3, 5)"));
        // The option list is also stored as a single hex string.
        assertEquals("0x4", prefs.getString("glOptionFlags", null));
        assertNotNull(console.await("updateScreenMetrics("));
        assertNotNull(console.await("jniUpdateDebugLevel(4, 0)"));
    }

    @Test
    public void leavingAfterASettingThatNeedsARestartEndsTheApp() throws Exception {
        startEngine();
        ActivityController<SettingsActivity> screen = TestApp.start(SettingsActivity.class,
                new Intent(main, SettingsActivity.class));
        // fontSizeDelta is a setting that needs a restart, so stopping the screen calls
        // System.exit(0).
        prefs.edit().putInt("fontSizeDelta", 12).commit();
        screen.pause();
        // System.exit ends the test's JVM: its exit is caught instead
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission allows everything else, including removing this manager in
            // finally; only exit throws.
            @Override public void checkPermission(java.security.Permission permission) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            screen.stop();
            fail("the app stays");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally, so later tests run without the manager whether or not the exit
            // came.
            System.setSecurityManager(null);
        }
    }
}
