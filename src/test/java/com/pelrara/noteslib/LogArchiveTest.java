/*
 * Covers the defect report, which zips the files found in the support folder under datadir into
 * one archive and offers it by mail. A second test covers a device with no mail app, which shows a
 * toast instead. A third checks that the app-info table written into a zip stays closed when
 * building a row fails. The first two start the engine and launch MainActivity; the third calls
 * FileImportHelper's private static addAppInfo by reflection with no engine.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LogArchiveTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestApp.device();
        TestApp.eulaAccepted();
    }

    /** The engine's reportDefect, made from the engine's thread. */
    private static void reportDefect(String subject) throws InterruptedException {
        // The call is made on a fresh thread and joined, so it has returned before the test goes
        // on. The mail intent is still awaited with TestApp.awaitStarted rather than read at once.
        Thread engine = new Thread(() -> NotesLib.getInstance().getUi().reportDefect(subject, "steps"));
        engine.start();
        engine.join();
    }

    /**
     * Returns the entry names in archive order. Closing the ZipInputStream also closes the stream
     * it wraps.
     */
    private static List<String> entries(InputStream in) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        return names;
    }

    @Test
    public void aDefectReportMailsTheLogArchiveWithTheSupportFilesToSupport() throws Exception {
        TestApp.engine();
        MainActivity main = TestApp.launch().get();
        File support = new File(NotesLib.getInstance().datadir, "IBM_TECHNICAL_SUPPORT");
        support.mkdirs();
        // An empty crash file placed in the support folder must become the first archive entry and
        // be gone from disk after the report.
        File crash = new File(support, "Crash_2026-01-01_120000.zip");
        crash.createNewFile();
        reportDefect("Crash on save");

        Intent mail = TestApp.awaitStarted(main);
        assertEquals("message/rfc822", mail.getType());
        // EXTRA_EMAIL holds exactly one address, taken from StringRes.supportEmail, and the
        // subject is the given one behind a bracketed prefix.
        assertArrayEquals(new String[] {app.getString(StringRes.supportEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[NomadAndroid] Crash on save", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The archive is passed as a content Uri, so it is read back through the activity's
        // content resolver.
        Uri archive = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(crash.getName(), entries(main.getContentResolver().openInputStream(archive)).get(0));
        assertFalse(crash.exists());
    }

    @Test
    public void withNoMailAppTheNoMailMessageShows() throws Exception {
        TestApp.engine();
        MainActivity main = TestApp.launch().get();
        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // when no activity matches the intent, as on a device with no mail app.
        shadowOf(app).checkActivities(true);
        reportDefect(null);
        // Polls at most 100 times, 50 ms apart, about 5 seconds. Each pass idles the main looper
        // so a toast posted there gets shown.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        assertEquals(app.getString(StringRes.noMailApp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAppInfoErrorStillClosesItsTableRow() throws Exception {
        // no engine yet: the displays' row, which asks it for logical sizes, fails
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream is closed before the bytes are read, so the entry is complete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ReflectionHelpers.callStaticMethod(FileImportHelper.class, "addAppInfo",
                    ClassParameter.from(Context.class, app), ClassParameter.from(ZipOutputStream.class, zip));
        }
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        zip.getNextEntry();
        String html = new String(zip.readAllBytes());
        // Both strings must be present: the error text is written into the table, and the row and
        // table are still closed after it.
        assertTrue(html.contains("Exception saving appInfo"));
        assertTrue(html.contains("</td></tr></table>"));
    }
}
