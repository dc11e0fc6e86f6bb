/*
 * Writes a notes.ini into the app's "notes" folder and sends the package-replaced broadcast that
 * follows an app update. It then reads the file back once the main looper has run. The cases check
 * that an update changes only the TCPIP line's port and turns CRLF line ends into LF, and that a
 * file without the old port keeps its exact bytes.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OnUpgradeReceiverTest {
    private Application app;
    private File ini;

    @Before
    public void setUp() {
        app = TestApp.device();
        ini = new File(app.getDir("notes", 0), "notes.ini");
    }

    private String upgrade(String notesIni) throws Exception {
        Files.write(ini.toPath(), notesIni.getBytes());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The broadcast is only delivered when the main looper runs, so reading before idle would
        // return the unchanged file.
        TestApp.idle();
        return new String(Files.readAllBytes(ini.toPath()));
    }

    @Test
    public void anUpgradeMovesTheTcpipPortFrom12320To45088() throws Exception {
        // The X line also holds 12320 and is kept, so only the TCPIP value is rewritten.
        assertEquals("[Notes]\nTCPIP=TCP,0,15,0,,45088,\nX=12320\n",
                upgrade("[Notes]\r\nTCPIP=TCP,0,15,0,,12320,\r\nX=12320\r\n"));
    }

    @Test
    public void withoutTheOldPortNotesIniKeepsItsBytes() throws Exception {
        assertEquals("TCPIP=TCP,0,15,0,,45088,\r\nX=12320", upgrade("TCPIP=TCP,0,15,0,,45088,\r\nX=12320"));
    }
}
