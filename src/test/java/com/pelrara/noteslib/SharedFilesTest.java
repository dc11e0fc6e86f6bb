/*
 * Registers a viewer activity for text/plain ACTION_VIEW and turns on activity checks, so a start
 * only resolves when a matching activity is registered. filePreview of a file in documentsdir must
 * start that viewer with a FileProvider copy that grants read access. fileOpen of the same file
 * has no editor registered, so it returns false and shows the edit_no_app toast.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SharedFilesTest {

    @Test
    public void aFileGoesToAViewerAsACopyWithAReadGrantAndWithoutAnEditorTheUserIsTold() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        TestApp.engine();
        MainActivity activity = TestApp.launch().get();
        NotesUI ui = NotesLib.getInstance().getUi();
        ComponentName viewer = new ComponentName("com.example.viewer", "Viewer");
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
        view.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, view);
        // Without this check Robolectric accepts any start, and fileOpen's no-app branch would
        // never be reached.
        shadowOf(activity.getApplication()).checkActivities(true);
        File note = new File(ui.notesLib.documentsdir, "note.txt");
        Files.write(note.toPath(), "text".getBytes());

        // filePreview is called from the engine's thread while the main looper keeps running.
        assertTrue(TestApp.fromEngine(() -> ui.filePreview(1, new Rect(), note.getPath(), "note.txt")));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The data uri points to the copy, not the original path. Its authority is the package
        // name plus ".fileprovider", and reading it through the content resolver gives the same
        // four bytes.
        Uri copy = started.getData();
        assertEquals(activity.getPackageName() + ".fileprovider", copy.getAuthority());
        assertEquals("text/plain", started.getType());
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(copy)) {
            assertArrayEquals("text".getBytes(), in.readAllBytes());
        }

        assertFalse(TestApp.fromEngine(() -> ui.fileOpen(1, new Rect(), note.getPath())));
        // Runs anything still posted to the main thread, so the toast exists before its text is
        // read.
        TestApp.idle();
        assertEquals(activity.getString(R.string.edit_no_app), ShadowToast.getTextOfLatestToast());
    }
}
