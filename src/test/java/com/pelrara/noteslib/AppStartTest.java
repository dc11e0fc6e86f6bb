/*
 * Checks the app's start paths in Robolectric: the EULA and its two buttons, the engine start,
 * recovery after a setup that never finished, deep links, and crash reports. Each test begins from
 * TestApp.device in setUp and builds the state it needs through TestApp's helpers, usually
 * eulaAccepted, engine and launch in that order. nextStarted and follow check that one activity
 * hands over to the expected next one and then start that one, so a test walks the same chain a
 * user would. crashReports searches the engine's data folder recursively for files whose names
 * begin with Crash_, which the crash tests count and open.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The app's default preferences, where the EULA and setup state are read and written.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestApp.device();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Fails if the handed-over intent names another class than expected, then starts that activity
     * with the intent itself so its extras are seen.
     */
    private static <T extends Activity> T follow(Intent intent, Class<T> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return TestApp.start(type, intent).get();
    }

    @Test
    public void aFirstStartShowsTheEulaWhoseAcceptOpensTheMainWindow() {
        // On a first start, the launcher activity hands straight over to the EULA, whose text must
        // not be empty.
        Eula eula = follow(nextStarted(TestApp.launch().get()), Eula.class);
        assertTrue(((android.widget.TextView) eula.findViewById(ResourceIds.eulaText)).getText().length() > 0);

        eula.findViewById(ResourceIds.acceptButton).performClick();

        assertTrue(Eula.isEulaAccepted(eula));
        // Accepting marks the setup as in progress, stored as the ordinal of IN_PROGRESS under
        // SetupStateKey; -1 is the default that reveals a missing key.
        assertEquals(NomadApplication.SetupState.IN_PROGRESS.ordinal(), prefs.getInt("SetupStateKey", -1));
        assertTrue(eula.isFinishing());
        assertNotNull(follow(nextStarted(eula), MainActivity.class).getMainWindow());
    }

    @Test
    public void declineLeavesTheApp() {
        // The EULA is started directly, with an empty intent, to test Decline on its own.
        Eula eula = TestApp.start(Eula.class, new Intent()).get();
        eula.findViewById(ResourceIds.declineButton).performClick();
        assertTrue(eula.isFinishing());
        assertTrue(!Eula.isEulaAccepted(eula));
    }

    @Test
    public void pastTheEulaTheEngineStartsAndItsThreadRuns() throws Exception {
        TestApp.eulaAccepted();
        TestApp console = TestApp.engine();
        MainActivity activity = TestApp.launch().get();

        assertNotNull(activity.getMainWindow());
        // Once launched, the engine's notes folder holds a notes.ini file.
        assertTrue(new File(NotesLib.getInstance().notesdir, "notes.ini").isFile());
        // The engine's console must show that its thread reached runCathaya.
        assertNotNull(console.await("runCathaya("));
    }

    @Test
    public void aSetupThatNeverCompletedShowsTheRecoveryScreenOnce() {
        TestApp.eulaAccepted();
        NomadApplication app = (NomadApplication) RuntimeEnvironment.getApplication();
        // Writes the in-progress state, then reads it back as a new process would, so the launch
        // below finds a setup that never completed.
        app.writeSetupInProgress(prefs);
        app.readSetupState(prefs); // as the next process start reads it

        FailedSetupRecoveryActivity recovery =
                follow(nextStarted(TestApp.launch().get()), FailedSetupRecoveryActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the recovery dialog goes on to the main window once its posted
        // work has run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        assertNotNull(follow(nextStarted(recovery), MainActivity.class).getMainWindow());
    }

    @Test
    public void deepLinksOpenTheLicencesAndTheReadOnlyEula() {
        TestApp.eulaAccepted();
        MainActivity main = TestApp.launch().get();

        // Each link reaches MainActivity through onNewIntent, as it does when the app already
        // runs, and each must start its own activity.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("notes://license")));
        follow(nextStarted(main), OssLicensesMenuActivity.class);
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("notes://eula")));
        Eula eula = follow(nextStarted(main), Eula.class);

        // The EULA opened from a link is read-only: both of its buttons are GONE.
        assertEquals(View.GONE, eula.findViewById(ResourceIds.acceptButton).getVisibility());
        assertEquals(View.GONE, eula.findViewById(ResourceIds.declineButton).getVisibility());
    }

    @Test
    public void anOtherUrlWaitsForTheReadyUiAndANewerOneCancelsIt() throws Exception {
        TestApp.eulaAccepted();
        TestApp console = TestApp.engine();
        MainActivity main = TestApp.launch().get();

        // Two links come in before the UI is ready; only the later one may reach the engine.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("notes://first/db.nsf")));
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("notes://second/db.nsf")));
        // Gives the app's waiting time to pass before checking that nothing was opened while the
        // UI was not ready.
        Thread.sleep(600);
        TestApp.idle();
        assertNull(console.await("jniDeskOpenUrl(\"notes://second"));

        MainActivity.markUiReady();
        Thread.sleep(600);
        TestApp.idle();
        // After markUiReady the second URL is opened in full, and the first one, which it
        // replaced, never is.
        assertNotNull(console.await("jniDeskOpenUrl(\"notes://second/db.nsf\")"));
        assertNull(console.await("jniDeskOpenUrl(\"notes://first"));
    }

    @Test
    public void crashesBecomeReportsAndTheExitHistoryIsLogged() throws Exception {
        TestApp.eulaAccepted();
        TestApp.engine();
        // a native crash that the engine left behind becomes a report at the next start
        File marker = new File(NotesLib.getInstance().datadir, "native_crash.txt");
        try (FileWriter w = new FileWriter(marker)) {
            w.write("signal 11");
        }
        // Clearing the instance makes the next engine() start afresh and read the marker, which
        // then becomes the first report and is deleted.
        NotesLib.setInstance(null);
        TestApp.engine();
        assertTrue(!marker.exists());
        assertEquals(1, crashReports().size());

        List<Throwable> handedOn = new ArrayList<>();
        // Stands in for the handler that was set before the app installed its own; the crash must
        // reach it after the report is written.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        TestApp.launch();
        Thread.sleep(1000); // reports are named by the second: a second one in the same second overwrites the first
        RuntimeException crash = new RuntimeException("crash");
        // Calls whatever handler the app left as default, which must write a second report and
        // then pass the same Throwable on.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get(0));
        assertEquals(2, crashReports().size());

        ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(1000).build());
        FileImportHelper.logExitHistoryAsync(RuntimeEnvironment.getApplication());
        Thread.sleep(500);
        // the history is kept in its own preferences file
        File prefsDir = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        boolean logged = false;
        // Any preferences file in the folder will do, as long as one contains exit_history.
        for (File f : prefsDir.listFiles()) {
            logged |= new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("exit_history");
        }
        assertTrue(logged);
    }

    @Test
    public void aCrashWhoseCauseHasAFrameWithoutAFileNameGetsAWholeReport() throws Exception {
        TestApp.eulaAccepted();
        TestApp.engine();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        TestApp.launch();
        IllegalStateException cause = new IllegalStateException("state");
        // One frame with a null file name and line number -1, inside the cause rather than the top
        // exception, must not cut the report short.
        cause.setStackTrace(new StackTraceElement[] {new StackTraceElement("a.b", "c", null, -1)});
        RuntimeException crash = new RuntimeException("crash", cause);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get(0));
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(crashReports().get(0)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // The report is a zip whose entries must include fileList.txt; the list of entries is the
        // failure message.
        assertTrue(entries.toString(), entries.contains("fileList.txt"));
    }

    private static List<File> crashReports() {
        List<File> found = new ArrayList<>();
        collect(new File(NotesLib.getInstance().datadir), found);
        return found;
    }

    private static void collect(File dir, List<File> found) {
        File[] files = dir.listFiles();
        // listFiles gives null for a folder that does not exist, which counts as no reports.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) collect(f, found);
            else if (f.getName().startsWith("Crash_")) found.add(f);
        }
    }
}
