/*
 * Checks the keep-alive foreground service tied to option flag 8. Leaving the settings screen with
 * that flag starts it, and its notification uses its own channel with an immutable PendingIntent.
 * Tapping the notification runs an activity that brings MainActivity forward and finishes. The
 * flags are read as hex or decimal, a start waits until the main screen is in front, and a value
 * without the 8 bit stops the service.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    /** The option flags chosen on the settings screen, applied as the user leaves it. */
    private static void leaveSettingsWithOptionFlag(Activity main, String flag) {
        // The order matters: the flag set is written after the screen starts and before pause and
        // stop run.
        ActivityController<SettingsActivity> screen = TestApp.start(SettingsActivity.class,
                new Intent(main, SettingsActivity.class));
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putStringSet("glOptionFlagsList", Collections.singleton(flag)).commit();
        screen.pause().stop();
    }

    @Test
    public void optionFlag8KeepsTheAppAliveWithANotificationThatBringsItToTheFront() throws Exception {
        Application app = TestApp.device();
        TestApp.eulaAccepted();
        TestApp.engine();
        MainActivity main = TestApp.launch().get();
        MainActivity.markUiReady(); // as the engine's first web view does
        leaveSettingsWithOptionFlag(main, "0x8");

        // Robolectric records a service start instead of running it, so the test builds the
        // service from that intent and runs create and onStartCommand itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), start.getComponent().getClassName());
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("KeepAliveService", notification.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("KeepAliveService"));
        // from Android 12 on, a PendingIntent must say whether it is mutable
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Launching the saved intent by hand stands for the notification tap. The opener must
        // start MainActivity as a launcher intent and finish itself.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        Activity opener = TestApp.start(ForegroundAppFromNotificationActivity.class, open).get();
        Intent front = shadowOf(opener).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue(front.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(opener.isFinishing());

        leaveSettingsWithOptionFlag(main, "0x1");
        // Flag 1 alone lacks the 8 bit, so leaving settings again stops the same service
        // component.
        assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void theServiceWaitsForTheAppInFrontAndReadsTheFlagsAsHexOrDecimal() throws Exception {
        Application app = TestApp.device();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainActivity.markUiReady();
        // With the UI ready but the main screen stopped, the start is held back: after idling, no
        // service has started.
        MainActivity.foreground = false; // the main screen is stopped
        // 12 read as decimal is binary 1100, which includes the 8 bit.
        prefs.edit().putString("glOptionFlags", "12").commit();
        KeepAliveService.startKeepAliveService(app);
        TestApp.idle();
        assertNull(shadowOf(app).getNextStartedService());

        MainActivity.foreground = true;
        Intent start = null;
        // The start arrives later, off the main looper, so the test polls up to 50 times at 50 ms,
        // about 2.5 seconds, idling each round.
        for (int i = 0; i < 50 && start == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
            start = shadowOf(app).getNextStartedService();
        }
        assertNotNull(start);

        // "0X4", with an upper-case X, is read as hex 4, which lacks the 8 bit, so the same call
        // now stops the service.
        prefs.edit().putString("glOptionFlags", "0X4").commit();
        KeepAliveService.startKeepAliveService(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
    }
}
