/*
 * Checks what the engine gets when it asks the UI for assets: raw files, icon pixels, the About
 * page's extra HTML and the list of add-ins. setUp takes the app past the EULA, starts the engine
 * and the main window, then keeps the NotesUI that the engine talks to. Each call goes through
 * TestApp.fromEngine so that it runs as the engine runs it.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    private NotesUI ui;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        TestApp.engine();
        TestApp.launch();
        ui = NotesLib.getInstance().getUi();
    }

    @Test
    public void theEngineLoadsAnAssetWholeAndNullForNone() throws Exception {
        byte[] ini = TestApp.fromEngine(() -> ui.loadAssetResource("notes/notes.ini"));
        // A file found under the assets comes back whole, here starting with the [Notes] section;
        // a file that is not found gives null.
        assertTrue(new String(ini).startsWith("[Notes]\nDEBUGGINGNEMGLENABLED=0x0\n"));
        assertNull(TestApp.fromEngine(() -> ui.loadAssetResource("notes/none.ini")));
    }

    @Test
    public void anIconNameGivesTheDrawablesPixelsWithItsSizes() throws Exception {
        int[] sizes = new int[4];
        // The size array is filled by the call, so a fresh one is passed and read afterwards.
        int[] pixels = TestApp.fromEngine(() -> ui.loadAssetResourceBitmap("arrow-left", sizes));
        assertTrue(sizes[0] > 0 && sizes[1] > 0);
        assertEquals(sizes[0] * sizes[1], pixels.length);
        // The third slot holds the width in logical units, converted by the same toLogicalX the
        // rest of the app uses.
        assertEquals(NotesLib.getInstance().toLogicalX(sizes[0]), sizes[2]);
        assertNull(TestApp.fromEngine(() -> ui.loadAssetResourceBitmap("no-such-icon", new int[2])));
    }

    @Test
    public void theAboutPageHasItsSpansTranslatedAndTheNoticesEscaped() throws Exception {
        String html = new String(Files.readAllBytes(new File(TestApp.fromEngine(ui::getAboutExtraHtml)).toPath()));
        assertTrue(html.startsWith("<h3>Notices</h3>\n<pre>This app uses the AndroidX libraries"));
        assertTrue(html.contains("https://www.apache.org/licenses/LICENSE-2.0"));
        // The page is returned as a file path; the @notices@ placeholder must be replaced by the
        // escaped notices.
        assertFalse(html.contains("@notices@"));
    }

    @Test
    public void addInsAreTheLibrariesOfTheNativeFolderButTheAppsOwn() throws Exception {
        File dir = new File(NotesLib.getInstance().tempDir, "addins");
        dir.mkdirs();
        // Of these five files only libchart.so passes: the app's own library and the C++ runtime
        // are left out, chart2.so lacks the lib prefix and libnotes.txt is not a .so. The passing
        // name loses its lib prefix and .so ending, which leaves chart.
        for (String name : new String[] {"libnoteslib.so", "libC++_shared.so", "libchart.so", "chart2.so", "libnotes.txt"})
            new File(dir, name).createNewFile();
        NotesLib.getInstance().nativeLibraryDir = dir.getPath();
        assertArrayEquals(new String[] {"chart"}, TestApp.fromEngine(ui::getAddInNames));

        // commit writes at once, so the next call already sees add-ins switched off and gets an
        // empty array.
        PreferenceManager.getDefaultSharedPreferences(ui.activity).edit().putBoolean("enable_addins", false).commit();
        assertArrayEquals(new String[0], TestApp.fromEngine(ui::getAddInNames));
    }
}
