/*
 * Checks the biometric calls that the engine makes: encrypting after a prompt, decrypting, asking
 * for the status, removing a key, and the error codes that come back when the prompt fails. setUp
 * makes a device that can authenticate and has a secure lock screen, and starts the app past the
 * EULA. prompted runs a blocking engine call on a thread of its own, waits until Robolectric shows
 * its prompt, and then answers it with success or an error. tearDown ends the activity's lifecycle
 * so that each test starts the next one fresh.
 */
package com.pelrara.noteslib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    /**
     * The engine's key handle; the keystore alias is derived from it.
     */
    private static final byte[] KEY = {1, 2, 3};
    /**
     * Kept so that tearDown can pause, stop and destroy the same activity that setUp launched.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void setUp() throws Exception {
        TestApp.device();
        // A static flag outlives each test in the same JVM, so it is reset here.
        BiometricJni.promptedAfterRestart = false;
        // A device starts the manifest's providers with the app; Robolectric starts them when used.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        TestApp.eulaAccepted();
        TestApp.engine();
        app = TestApp.launch();
        MainActivity activity = app.get();
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    /** The user leaves the app: the process's lifecycle ends paused and stopped, as a new one starts. */
    @After
    public void tearDown() {
        // Idling a second of main-looper time lets the process lifecycle react to the stop before
        // the next test.
        app.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** An engine call that brings up the prompt, which the user then answers. */
    private static BiometricJni.CryptoObject prompted(Callable<BiometricJni.CryptoObject> call, Runnable answer)
            throws Exception {
        FutureTask<BiometricJni.CryptoObject> task = new FutureTask<>(call);
        new Thread(task, "engine").start();
        long end = System.currentTimeMillis() + 5000;
        // Runs the main looper while waiting, because the prompt is shown from work posted to the
        // UI thread; after five seconds answer runs anyway and the test fails on its result.
        while (ShadowBiometricPrompt.getCurrentPrompt() == null && System.currentTimeMillis() < end) {
            TestApp.idle();
            Thread.sleep(2);
        }
        answer.run();
        // The answer lets the engine thread finish, and its result or exception is read through
        // task.get.
        return TestApp.fromEngine(task::get);
    }

    @Test
    public void afterThePromptTheEngineEncryptsAndDecryptsAndRemovesTheKey() throws Exception {
        BiometricJni.CryptoObject sealed = prompted(() -> BiometricJni.authenticateAndEncrypt(true, KEY,
                "secret".getBytes()), ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertEquals(0, sealed.error);
        // The sealed data must differ from the plain text.
        assertFalse(new String(sealed.data).contains("secret"));

        // With the first argument false and a successful prompt behind it, decrypting needs no new
        // prompt and gives back the plain bytes.
        BiometricJni.CryptoObject opened = TestApp.fromEngine(() -> BiometricJni.encrypt(false, KEY, sealed.data));
        assertArrayEquals("secret".getBytes(), opened.data);
        assertEquals(0, (int) TestApp.fromEngine(() -> BiometricJni.getAuthenticateStatus(true)));

        assertEquals(0, (int) TestApp.fromEngine(() -> BiometricJni.removeKey(KEY)));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Removing the key takes its alias out of the Android keystore as well.
        assertFalse(store.containsAlias("com.hcl.nomad.AQID"));
    }

    @Test
    public void withoutASuccessfulPromptTheEngineGetsTheCodeOfWhatHappened() throws Exception {
        // Encrypting before any prompt gives -1 and brings up no prompt.
        assertEquals(-1, TestApp.fromEngine(() -> BiometricJni.encrypt(true, KEY, new byte[] {1})).error);
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt());

        // A cancel gives 1, a lockout -1, and no enrolled biometrics -3 when the first argument is
        // false.
        assertEquals(1, prompted(() -> BiometricJni.authenticateAndEncrypt(true, KEY, new byte[] {1}),
                () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")).error);
        assertEquals(-1, prompted(() -> BiometricJni.authenticateAndEncrypt(true, KEY, new byte[] {1}),
                () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "too many attempts")).error);
        assertEquals(-3, prompted(() -> BiometricJni.authenticateAndEncrypt(false, KEY, new byte[] {1}),
                () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                        BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "none enrolled")).error);
    }
}
