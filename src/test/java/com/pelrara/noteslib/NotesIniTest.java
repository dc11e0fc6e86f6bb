/*
 * Checks the startup sync between the default SharedPreferences and notes.ini in the app's "notes"
 * directory, which TestApp.engine() triggers. When flags are stored, they overwrite those in
 * notes.ini. With dark_wss_enabled false, the WSS keys are removed from notes.ini. When no flags
 * are stored, they are read from notes.ini into the preferences and the WSS keys are added. In
 * both cases Trace.flags ends up at the debug flag value.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesIniTest {
    private Application app;
    private SharedPreferences prefs;
    private File ini;

    @Before
    public void setUp() {
        app = TestApp.device();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ini = new File(app.getDir("notes", 0), "notes.ini");
    }

    private String ini() throws Exception {
        return new String(Files.readAllBytes(ini.toPath()));
    }

    @Test
    public void atStartTheSettingsGoIntoNotesIniAndTheWssKeysLeaveIt() throws Exception {
        Files.write(ini.toPath(), ("[Notes]\nDEBUGGINGNEMGLENABLED=0x0\nOPTIONSNEMGLENABLED=0x0\n"
                + "WSS=TCP,0,15,0,,45088,\nWSS_TcpConnectTimeout=0,5\nNotesNet1=Android|1|WSS|TCP, 0, 15, 0|TCP/IP\n"
                + "Ports=WSS,TCPIP\nTCPIP=TCP,0,15,0,,45088,\n").getBytes());
        // commit writes the values before the engine starts, so startup reads them.
        prefs.edit().putInt("settings_version", 4).putString("glDebugFlags", "0x3")
                .putString("glOptionFlags", "0x1").putBoolean("dark_wss_enabled", false).commit();
        TestApp.engine();

        // Expected: both flag lines take the stored values, the four WSS keys go, WSS leaves
        // Ports, and a Directory line with datadir is added last. The flag "0x3" then sets
        // Trace.flags to 3.
        assertEquals("[Notes]\nDEBUGGINGNEMGLENABLED=0x3\nOPTIONSNEMGLENABLED=0x1\nPorts=TCPIP\n"
                + "TCPIP=TCP,0,15,0,,45088,\nDirectory=" + NotesLib.getInstance().datadir + "\n", ini());
        assertEquals(3, Trace.flags);
    }

    @Test
    public void withoutStoredFlagsTheSettingsTakeThemFromNotesIniAndWssKeysAreAdded() throws Exception {
        // notes.ini has no section header here, and no flags are stored.
        Files.write(ini.toPath(), "DEBUGGINGNEMGLENABLED=0x5\nOPTIONSNEMGLENABLED=0x4\nPorts=TCPIP\n".getBytes());
        TestApp.engine();

        assertEquals("0x5", prefs.getString("glDebugFlags", null));
        assertEquals(5, Trace.flags);
        assertEquals("0x4", prefs.getString("glOptionFlags", null));
        // The option flag is stored twice: as a string and as a one-element set.
        assertEquals(Collections.singleton("0x4"), prefs.getStringSet("glOptionFlagsList", null));
        List<String> lines = Files.readAllLines(ini.toPath());
        // Ports is the third line and gains WSS in front of the existing TCPIP.
        assertEquals("Ports=WSS,TCPIP", lines.get(2));
        assertTrue(lines.contains("WSS=TCP,0,15,0,,45088,"));
        assertTrue(lines.contains("NotesNet1=Android|1|WSS|TCP, 0, 15, 0|TCP/IP"));
        assertFalse(lines.toString().contains("WSS_SCAFFOLD_SETUP"));
    }
}
