/*
 * Drives the engine's ChooseFile call through each way of getting a file: the popup menu, a
 * document picker filtered by MIME type, and the camera after a permission prompt. Each route is
 * answered with Robolectric's recorded activity results. The test then waits on the engine console
 * for one of three answers: jniFileChooserResult with the path of a copy in the documents folder,
 * null for a cancelled picker, or jniEndDialog for a dismissed menu. In these tests the fourth
 * ChooseFile argument picks the route: 0 and -1 show the menu, 1 opens the picker and 5 the
 * camera.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private TestApp console;
    private MainActivity activity;
    private NotesUI ui;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        console = TestApp.engine();
        activity = TestApp.launch().get();
        ui = NotesLib.getInstance().getUi();
    }

    /** A file that another app offers through a content URI. */
    private Uri offered(String name, byte[] bytes) throws Exception {
        // The file sits under files/shared_files and is handed out through the app's own
        // FileProvider authority, so the chooser gets a content URI rather than a plain path.
        File file = new File(activity.getFilesDir(), "shared_files/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    @Test
    public void fromTheMenuThePhotosPickerGivesAJpegCopy() throws Exception {
        TestApp.fromEngine(() -> ui.ChooseFile(7, null, "Pick", 0, new Rect(10, 10, 30, 30)));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 is the second menu entry, and its title pins the order in which the menu is
        // built.
        MenuItem photos = menu.getMenu().getItem(1);
        assertEquals("Choose from Photos", photos.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(photos);
        menu.dismiss();

        // The started activity is a chooser whose EXTRA_INTENT carries the ACTION_PICK, and
        // request code 4 is the one the result must come back with.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(4, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(offered("photo.png", new byte[] {1})));

        String line = console.await("jniFileChooserResult(7, ");
        assertNotNull(line);
        // The console line has the form jniFileChooserResult(7, "path"), so everything after the
        // first quote is the path plus the closing quote and parenthesis. The PNG is expected to
        // arrive as photo.JPEG in the documents folder.
        assertEquals(new File(ui.notesLib.documentsdir, "photo.JPEG") + "\")", line.substring(line.indexOf('"') + 1));
    }

    @Test
    public void theCameraAsksLeaveThenItsPictureIsCopied() throws Exception {
        // Registers an activity answering ACTION_IMAGE_CAPTURE in the default category, so the
        // capture intent resolves to a camera on the shadow package manager.
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);

        TestApp.fromEngine(() -> ui.ChooseFile(8, null, "Camera", 5, null));
        // The CAMERA permission must be requested before any camera starts. The test grants it and
        // calls onRequestPermissionsResult itself with request code 2.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult taking = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, taking.requestCode);
        // The test plays the camera: it writes three bytes into the URI passed as EXTRA_OUTPUT,
        // then returns RESULT_OK with no data intent.
        Uri output = taking.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(new byte[] {9, 8, 7});
        }
        shadowOf(activity).receiveResult(taking.intent, Activity.RESULT_OK, null);

        String line = console.await("jniFileChooserResult(8, ");
        // Cutting from after the first quote to two characters before the end drops the closing
        // quote and parenthesis, leaving the copy's path.
        File copy = new File(line.substring(line.indexOf('"') + 1, line.length() - 2));
        assertEquals(new File(ui.notesLib.documentsdir), copy.getParentFile());
        // The copy must sit directly in the documents folder and hold exactly the bytes the camera
        // wrote.
        assertArrayEquals(new byte[] {9, 8, 7}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void aCancelledPickerOrMenuAnswersTheEngine() throws Exception {
        // With argument 1 the document picker opens at once. The filter's label|pattern pairs
        // become MIME types: *.txt gives text/plain and *.png gives image/png.
        TestApp.fromEngine(() -> ui.ChooseFile(9, "Text|*.txt|Pictures|*.png", "Pick", 1, null));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent open = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertArrayEquals(new String[] {"text/plain", "image/png"}, open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker answers the request with null in place of a path.
        assertNotNull(console.await("jniFileChooserResult(9, null)"));

        TestApp.fromEngine(() -> ui.ChooseFile(10, null, "Pick", -1, null));
        // Dismissing the menu without a pick is answered with jniEndDialog(10, 2) rather than a
        // file result.
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        assertNotNull(console.await("jniEndDialog(10, 2)"));
    }
}
