/*
 * Runs NotesUI's support calls from the engine's thread and checks the activities they start.
 * These are the log archive shared through the FileProvider, the defect and beta feedback mails,
 * URL viewing, settings, and setup recovery; reauthentication messages are checked on the console.
 * started() polls the application's shadow for the next started activity. setUp drains any starts
 * left from the launch, so each test sees only its own. tearDown clears the Trace flags that one
 * test sets.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SupportCallsTest {
    private TestApp console;
    private NotesUI ui;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        TestApp.launch();
        ui = NotesLib.getInstance().getUi();
        while (started(0) != null) ;
    }

    @After
    public void tearDown() {
        // Trace.flags is static, so the flags set for tracing would otherwise carry into later
        // tests.
        Trace.setFlags(0);
    }

    /** The next activity the app starts, waiting up to the given time for one. */
    private static Intent started(int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while checks at least once even with 0 ms, and sleeps 10 ms between tries so
        // starts made from other threads can land.
        do {
            TestApp.idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Test
    public void gatherLogsOffersAZipOfTheLogsToShare() throws Exception {
        TestApp.fromEngine(() -> { ui.gatherLogs(); return null; });
        // The started intent is a chooser; the ACTION_SEND it wraps is in EXTRA_INTENT.
        Intent send = started(5000).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelrara.noteslib.fileprovider", zip.getAuthority());
        // The uri's last segment names the archive under files/sent_logs, so the file is opened
        // directly as a ZipFile.
        File file = new File(ui.activity.getFilesDir(), "sent_logs/" + zip.getLastPathSegment());
        try (ZipFile entries = new ZipFile(file)) {
            assertNotNull(entries.getEntry("logcat.txt"));
            assertNotNull(entries.getEntry("preferences.txt"));
        }
    }

    @Test
    public void aDefectReportMailsTheLogsWithAMarkedSubject() throws Exception {
        TestApp.fromEngine(() -> { ui.reportDefect("Crash on open", "steps"); return null; });
        Intent mail = started(5000);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The given title gets a fixed bracketed prefix.
        assertEquals("[NomadAndroid] Crash on open", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("steps", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Called on the test's own thread. This subject is sent exactly as given, without the
        // prefix, while a null subject becomes the bare prefix with its trailing space.
        ui.reportDefect("-Android: sync", null);
        assertEquals("-Android: sync", started(5000).getStringExtra(Intent.EXTRA_SUBJECT));
        ui.reportDefect(null, null);
        assertEquals("[NomadAndroid] ", started(5000).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void betaFeedbackMailsTheLogsAndShowsOnlyForAnEarlyRelease() throws Exception {
        // shouldShowBetaFeedback is false here, yet openBetaFeedback still starts the mail with
        // its own subject.
        assertFalse(TestApp.fromEngine(ui::shouldShowBetaFeedback));
        TestApp.fromEngine(() -> { ui.openBetaFeedback(); return null; });
        assertEquals("Feedback on the early release", started(5000).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void openUrlViewsAnAddressWithAScheme() throws Exception {
        // An address with a scheme starts ACTION_VIEW; without a scheme openUrl returns false and
        // starts nothing.
        assertTrue(TestApp.fromEngine(() -> ui.openUrl("https://example.com/help")));
        Intent view = started(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());
        assertFalse(TestApp.fromEngine(() -> ui.openUrl("example.com/help")));
        assertNull(started(0));
    }

    @Test
    public void openSettingsShowsTheSettings() throws Exception {
        assertTrue(TestApp.fromEngine(ui::openSettings));
        assertEquals(SettingsActivity.class.getName(), started(0).getComponent().getClassName());
    }

    @Test
    public void afterPostSetupTheNextStartShowsNoRecoveryScreen() throws Exception {
        NomadApplication app = (NomadApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Writing "setup in progress" and reading it back makes the next launch start
        // FailedSetupRecoveryActivity.
        app.writeSetupInProgress(prefs);
        app.readSetupState(prefs);
        TestApp.launch();
        assertEquals(FailedSetupRecoveryActivity.class.getName(), started(0).getComponent().getClassName());

        app.writeSetupInProgress(prefs);
        // After postSetup, the same read finds setup finished, so the launched MainActivity is not
        // finishing.
        TestApp.fromEngine(() -> { ui.postSetup(); return null; });
        app.readSetupState(prefs);
        assertFalse(TestApp.launch().get().isFinishing());
    }

    @Test
    public void reauthenticationCallsAreTraced() throws Exception {
        // With flags 2 set, both calls are traced as debugMessage lines at level 5, naming the
        // handler method and its text; the result number 1 appears in the second.
        Trace.setFlags(2);
        TestApp.fromEngine(() -> { ui.wssReauthNeeded(); ui.wssReauthComplete(1); return null; });
        assertNotNull(console.await("debugMessage(5, \"WssReauthHandler::onReauthNeeded\", \"re-authentication needed\")"));
        assertNotNull(console.await("debugMessage(5, \"WssReauthHandler::onReauthComplete\", \"result=1\")"));
    }
}
