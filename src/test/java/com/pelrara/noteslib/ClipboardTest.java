/*
 * Checks the clipboard calls of the engine: setting, testing, reading and emptying data in several
 * MIME types, including text from another app and the header that HTML carries. setUp starts the
 * app with its engine, makes AsyncTask run what it is given at once, and empties the clipboard so
 * that one test's types do not leak into the next. The offset helper reads the header's numeric
 * fields, which the tests use to check that each field points at the right place in the HTML.
 */
package com.pelrara.noteslib;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    private NotesUI ui;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        TestApp.engine();
        TestApp.launch();
        ui = NotesLib.getInstance().getUi();
        // A device's pipe holds its reader until the provider has written; Robolectric's pipe is
        // a file, so the provider's writer runs at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestApp.fromEngine(() -> ui.EmptyClipboard()); // the provider's types of an earlier test go
    }

    @Test
    public void theEngineSetsReadsAndEmptiesTheClipboardInEachFormat() throws Exception {
        byte[] doc = {1, 2, 3, 0, 4};
        assertTrue(TestApp.fromEngine(() -> ui.SetClipboardData("text/plain", "plain".getBytes())));
        assertTrue(TestApp.fromEngine(() -> ui.SetClipboardData("text/html", "<b>bold</b>".getBytes())));
        // Binary data with a zero byte must come back unchanged.
        assertTrue(TestApp.fromEngine(() -> ui.SetClipboardData("application/x-notes", doc)));

        assertTrue(TestApp.fromEngine(() -> ui.IsClipboardFormatAvailable("application/x-notes")));
        assertArrayEquals("plain".getBytes(), TestApp.fromEngine(() -> ui.GetClipboardData("text/plain")));
        String html = new String(TestApp.fromEngine(() -> ui.GetClipboardData("text/html")));
        // HTML read back carries fragment markers around the markup that was set.
        assertTrue(html, html.contains("<!--StartFragment-->\n<b>bold</b>\n<!--EndFragment-->"));
        assertArrayEquals(doc, TestApp.fromEngine(() -> ui.GetClipboardData("application/x-notes")));

        assertTrue(TestApp.fromEngine(() -> ui.EmptyClipboard()));
        assertFalse(TestApp.fromEngine(() -> ui.IsClipboardFormatAvailable("text/plain")));
        // After emptying, the types are gone and their data reads as null.
        assertNull(TestApp.fromEngine(() -> ui.GetClipboardData("application/x-notes")));
    }

    @Test
    public void anotherAppsTextCountsAsHtmlWhoseHeaderPointsAtItsParts() throws Exception {
        // The clip is set through the activity's clipboard service, as another app's copy would
        // arrive.
        Context app = NotesLib.getInstance().getUi().getActivity();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("other", "a < b"));

        assertTrue(TestApp.fromEngine(() -> ui.IsClipboardFormatAvailable("text/html")));
        assertFalse(TestApp.fromEngine(() -> ui.IsClipboardFormatAvailable("application/x-notes")));
        String html = new String(TestApp.fromEngine(() -> ui.GetClipboardData("text/html")));
        // StartHTML points at "<html><body>", and EndHTML is the length of the whole text.
        assertEquals("<html><body>", html.substring(offset(html, "StartHTML:"), offset(html, "StartHTML:") + 12));
        assertEquals(html.length(), offset(html, "EndHTML:"));
        // Plain text becomes the fragment, with "<" escaped to "&lt;".
        assertTrue(html.startsWith("<!--StartFragment-->\na &lt; b", offset(html, "StartFragment:")));
        assertTrue(html.startsWith("<!--EndFragment-->", offset(html, "EndFragment:")));
    }

    @Test
    public void htmlAloneGoesOnTheClipboardWithAHeaderCountingItsBytes() throws Exception {
        assertTrue(TestApp.fromEngine(() -> ui.SetClipboardData("text/html", "<p>Grüße €</p>".getBytes(UTF_8))));
        byte[] html = TestApp.fromEngine(() -> ui.GetClipboardData("text/html"));
        String bytes = new String(html, ISO_8859_1); // one char for each byte
        // The offsets count bytes, not characters: the umlauts, the ß and the euro sign take more
        // than one byte each in UTF-8, so a character count would not reach the end.
        assertEquals(html.length, offset(bytes, "EndHTML:"));
        assertTrue(bytes.startsWith("<!--EndFragment-->", offset(bytes, "EndFragment:")));
    }

    @Test
    public void eachOfTwoOtherTypesReadsBackItsOwnBytes() throws Exception {
        byte[] doc = {1, 2, 3, 0, 4}, png = {9, 8};
        // Two types set one after the other must both be kept, each reading back its own bytes.
        assertTrue(TestApp.fromEngine(() -> ui.SetClipboardData("application/x-notes", doc)));
        assertTrue(TestApp.fromEngine(() -> ui.SetClipboardData("image/png", png)));
        assertArrayEquals(doc, TestApp.fromEngine(() -> ui.GetClipboardData("application/x-notes")));
        assertArrayEquals(png, TestApp.fromEngine(() -> ui.GetClipboardData("image/png")));
    }

    /**
     * Reads the five characters that follow the field's name as a number, so "StartHTML:00097"
     * gives 97; the header must write each offset with five digits.
     */
    private static int offset(String html, String field) {
        int at = html.indexOf(field) + field.length();
        return Integer.parseInt(html.substring(at, at + 5));
    }
}
