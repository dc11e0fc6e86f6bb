/*
 * Launches the app with its engine and checks the facts it reports: product name, version and
 * phone flag read on the engine's thread, OS names, locale and date strings, and the logical
 * screen size. A stored preference can force the phone flag. Refreshing the metrics after new
 * scaling preferences recomputes the size and tells the engine through an updateScreenMetrics()
 * line on the console.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FactsTest {
    private TestApp console;
    private NotesLib lib;
    private NotesUI ui;

    @Before
    public void setUp() throws Exception {
        // The preparation runs in the same order as the other setUp methods here: device, accepted
        // agreement, engine console, then launch.
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        TestApp.launch();
        lib = NotesLib.getInstance();
        ui = lib.getUi();
    }

    @Test
    public void theEngineReadsTheProductAndTheDevice() throws Exception {
        assertEquals(Arrays.asList("Notes", "1.0", true),
                TestApp.fromEngine(() -> Arrays.asList(ui.getProductName(), ui.getProductVersion(), ui.isPhone())));
        assertEquals(Arrays.asList("Android", "phone", "en-US", "%m%d%y", "January", "Dec", "Sunday", "Sat", "AM"),
                Arrays.asList(lib.primaryOSName, lib.secondaryOSName, lib.locale, lib.langinfo_D_FMT,
                        lib.langinfo_MON_1, lib.langinfo_ABMON_12, lib.langinfo_DAY_1, lib.langinfo_ABDAY_7,
                        lib.langinfo_AM_STR));
        DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // The logical size is pixels scaled to 134 units per inch with integer division, so 320 px
        // at 160 dpi would give 320 * 134 / 160 = 268.
        assertEquals(screen.widthPixels * 134 / Math.round(screen.xdpi), lib.horzRes);
        assertEquals(screen.heightPixels * 134 / Math.round(screen.ydpi), lib.vertRes);
        // secondaryOSVersion carries the two sizes joined by a comma, horizontal first.
        assertEquals(lib.horzRes + "," + lib.vertRes, lib.secondaryOSVersion);
    }

    @Test
    public void theStoredPhoneAnswerOverridesTheDevice() {
        // commit() writes synchronously, so isPhone sees each stored answer at once: "2" makes it
        // false and "1" makes it true whatever the device is.
        PreferenceManager.getDefaultSharedPreferences(ui.activity).edit().putString("isphone_answer", "2").commit();
        assertFalse(ui.isPhone());
        PreferenceManager.getDefaultSharedPreferences(ui.activity).edit().putString("isphone_answer", "1").commit();
        assertTrue(ui.isPhone());
    }

    @Test
    public void refreshedScreenMetricsFollowTheScaleAndReachTheEngine() throws Exception {
        int horzRes = lib.horzRes;
        PreferenceManager.getDefaultSharedPreferences(ui.activity).edit()
                .putInt("device_scaled_dpi", 268).putString("user_scaling", "-1").commit();
        lib.refreshScreenMetrics();
        // After the refresh the width must follow the new scale through toLogicalX, the scaled DPI
        // must read 318, and the engine must get an updateScreenMetrics() line.
        assertEquals(lib.toLogicalX(lib.screenWidth), lib.horzRes);
        assertEquals(318, lib.scaledDpi);
        assertNotNull(console.await("updateScreenMetrics()"));
    }
}
