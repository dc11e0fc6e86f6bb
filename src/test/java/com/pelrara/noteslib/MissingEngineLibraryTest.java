/*
 * Runs on a device whose ABI has no engine library. The launch has to show a dialog naming the
 * device's ABIs, and that dialog's positive button has to finish the activity and exit with status
 * 0. Exit is caught by a temporary SecurityManager whose checkExit throws ExitCalled, so the JVM
 * keeps running. A second test checks that NotesLib.getOrCreate throws UnsatisfiedLinkError again
 * after the failed start, rather than returning a half-started instance.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs in its own test JVM (pom.xml) on a device whose ABI has no engine library. */
@RunWith(RobolectricTestRunner.class)
public class MissingEngineLibraryTest {

    /**
     * Subclassing SecurityException lets it leave System.exit's permission check and the button
     * click while carrying the exit status.
     */
    static class ExitCalled extends SecurityException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void theUnsupportedAbiDialogNamesTheDeviceAbisAndItsButtonLeaves() {
        TestApp.device();
        TestApp.eulaAccepted();
        MainActivity activity = TestApp.launch().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The ABIs are expected joined by commas with no spaces.
        assertTrue(message, message.contains(String.join(",", Build.SUPPORTED_ABIS)));

        // The previous manager is put back in finally, so normal exit handling returns whatever
        // the outcome.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission check keeps the rest of the code, including restoring the
            // manager, from being refused.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestApp.idle();
            fail("the app did not leave");
        } catch (ExitCalled exit) {
            assertEquals(0, exit.status);
            assertTrue(activity.isFinishing());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void aFailedEngineStartIsNotHandedOutAndTheNextCallStartsAgain() throws Exception {
        TestApp.device();
        TestApp.eulaAccepted();
        TestApp.launch();
        try {
            // The engine has already failed once during launch, so this call starts it again and
            // must fail the same way, with "noteslib" in the message.
            NotesLib.getOrCreate();
            fail("a half-started engine was handed out");
        } catch (UnsatisfiedLinkError again) {
            assertTrue(again.getMessage().contains("noteslib"));
        }
    }
}
