/*
 * Drives the location requests of NotesUI from the engine's side through TestApp.fromEngine, then
 * answers them on the Android side through Robolectric shadows. The answers are the permission
 * prompt, the location switch, the providers and a simulated fix. The engine console then has to
 * receive a jniEndDialog line carrying the request id and its result code. Each step runs in the
 * same order: engine call, TestApp.idle so the UI thread acts, shadow change, then a wait on the
 * console.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Fine before coarse: answerPermission compares the requested array to this one element by
     * element, so the order must match what the app asks for.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    private TestApp console;
    private MainActivity activity;
    private NotesUI ui;
    private LocationManager location;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        // The listener is held in a static field, so it is cleared before launch to keep a
        // listener from an earlier test out of this one.
        NotesGpsListener.instance = null;
        TestApp.eulaAccepted();
        console = TestApp.engine();
        activity = TestApp.launch().get();
        ui = NotesLib.getInstance().getUi();
        location = activity.getSystemService(LocationManager.class);
    }

    /** The user's answer to the app's request for location permission. */
    private void answerPermission(int answer) {
        // The UI thread has to run its queued work before the last requested permission can be
        // read and compared.
        TestApp.idle();
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The shadow application is granted the permissions only on a grant, so the app's own
        // permission checks agree with the result it is handed. The result array repeats the
        // answer once for each of the two permissions.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(1, LOCATION, new int[] {answer, answer});
    }

    /** Waits for the engine's answer while the UI thread runs. */
    private void assertAnswer(String line) throws Exception {
        // The awaited line doubles as the assertion message, so a failed wait names the line that
        // never came.
        assertNotNull(line, TestApp.fromEngine(() -> console.await(line)));
    }

    @Test
    public void onceAllowedAGpsFixAnswersTheRequestAndIsGiven() throws Exception {
        // The request returns 0 at once, and its real outcome only arrives after the prompt is
        // answered, as jniEndDialog(4, 0).
        assertEquals(0, (int) TestApp.fromEngine(() -> ui.requestGPSPermission(4, true)));
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertAnswer("jniEndDialog(4, 0)");

        assertEquals(0, (int) TestApp.fromEngine(() -> ui.getGPSInfo(5, 4, true)));
        // Idling lets the location request register with the manager before the fix is simulated,
        // so the fix has a listener to reach.
        TestApp.idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 52.5 and 13.25 are exact binary fractions, so the zero-delta comparisons below can only
        // pass if the values come back unchanged.
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf(location).simulateLocation(fix);
        assertAnswer("jniEndDialog(5, 0)");

        // The no-argument overload returns the result kept from the last fix, not a new request.
        NotesUI.GPSResultWrapper info = TestApp.fromEngine(() -> ui.getGPSInfo());
        assertEquals(52.5, info.latitude, 0);
        assertEquals(13.25, info.longitude, 0);
    }

    @Test
    public void aDenialOrLocationLeftOffAnswers5122() throws Exception {
        // Without permission and with false as the last argument, no prompt is made (checked as
        // null), and request 6 still ends with 5122.
        TestApp.fromEngine(() -> ui.getGPSInfo(6, 4, false));
        TestApp.idle();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        assertAnswer("jniEndDialog(6, 5122)");

        TestApp.fromEngine(() -> ui.requestGPSPermission(7, false));
        answerPermission(PackageManager.PERMISSION_DENIED);
        assertAnswer("jniEndDialog(7, 5122)");

        // Permission is granted but location is switched off. The app then shows the
        // location_low_accuracy dialog, and its negative button ends request 8 with 5122.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        shadowOf(location).setLocationEnabled(false);
        TestApp.fromEngine(() -> ui.getGPSInfo(8, 4, true));
        TestApp.idle();
        AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.location_low_accuracy), ((TextView) off.findViewById(android.R.id.message)).getText().toString());
        off.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertAnswer("jniEndDialog(8, 5122)");
    }

    @Test
    public void noGpsForHighAccuracyOrNoFixInTimeAnswerTheirCodes() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        // With the GPS provider removed, request 9 ends with 5123 without any dialog or idle step.
        shadowOf(location).removeProvider(LocationManager.GPS_PROVIDER);
        TestApp.fromEngine(() -> ui.getGPSInfo(9, 4, true));
        assertAnswer("jniEndDialog(9, 5123)");
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // Request 10 starts and returns 0. Request 11, made while 10 is still open, is refused at
        // once with 5120. With no fix simulated, request 10 then ends with 5121 and no result is
        // kept.
        assertEquals(0, (int) TestApp.fromEngine(() -> ui.getGPSInfo(10, 0, false)));
        assertEquals(5120, (int) TestApp.fromEngine(() -> ui.getGPSInfo(11, 0, false)));
        assertAnswer("jniEndDialog(10, 5121)");
        assertEquals(null, TestApp.fromEngine(() -> ui.getGPSInfo()));
    }
}
