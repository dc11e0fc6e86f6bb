/*
 * Exposes static @Keep entry points that encrypt or decrypt data with keystore keys gated by
 * biometric authentication, and report results as CryptoObject error codes. Calls go through
 * encryptImpl, which first probes an enrollment-watcher key. Until promptedAfterRestart is set it
 * then prompts once through promptForBiometric, then runs cryptoOperation, which converts keystore
 * exceptions into codes. promptForBiometric blocks the calling thread while the prompt runs on the
 * UI thread. promptLock lets callers on other threads share one prompt's outcome rather than
 * opening several. All state is static, so the flags apply to the whole process.
 */
package com.pelrara.noteslib;

import android.content.Context;
import android.os.ConditionVariable;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import androidx.annotation.Keep;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.Objects;

public final class BiometricJni {

	/**
	 * Both fields are read and written only under promptLock. lastPromptResult holds the outcome
	 * handed to threads that waited on another thread's prompt.
	 */
	private static BiometricController.Outcome lastPromptResult;
	private static boolean promptInProgress;

	private BiometricJni() {
	}

	@Keep
	static final class CryptoObject {
		/**
		 * Error 0 means data holds the result; otherwise data is null and error uses the codes in
		 * errorName, for example -1 when authentication is needed and 1 when the user cancelled.
		 */
		final int error;
		final byte[] data;

		CryptoObject(final int error) {
			this.error = error;
			data = null;
		}

		CryptoObject(final byte[] data) {
			this.error = 0;
			this.data = data;
		}

		@Override
		public String toString() {
			return (error == 0) ? "CryptoObject has data: " + (data != null) : "CryptoObject error: " + error + '/' + errorName(error);
		}

		private String errorName(final int error) {
			final String s;
			switch (error) {
				case 0: s = "KEY VALID"; break;
				case -1: s = "USER NOT AUTHORIZED"; break;
				case -2: s = "KEY PERMANENTLY INVALIDATED"; break;
				case -3: s = "KEY INVALID"; break;
				case 1: s = "USER CANCELLED"; break;
				default:
					s = "UNKNOWN";
			}
			return s;
		}
	}

	/**
	 * authKeyStore does the data encryption. The enrollment-watcher cipher is used only by
	 * checkKeyValid to probe one fixed alias.
	 */
	static KeyStoreCipher authKeyStore = new KeyStoreCipher(true, 300, true, false);
	private static final KeyStoreCipher enrollmentWatcherKeyStore = new KeyStoreCipher(true, 0, false, true);
	private static final Object promptLock = new Object();
	/**
	 * Set to true in encryptImpl only after a successful prompt. A new process starts with it
	 * false, so encrypt returns -1 until authenticateAndEncrypt has prompted.
	 */
	static boolean promptedAfterRestart;

	private static String operationName(boolean encrypt) {
		return encrypt ? "encrypt" : "decrypt";
	}

	/**
	 * encrypt true encrypts and false decrypts. forceAuthorization is true, so a -1 from the
	 * keystore leads to one more prompt and retry.
	 */
	@Keep
	public static CryptoObject authenticateAndEncrypt(final boolean encrypt, final byte[] keyId, final byte[] data) {
		final CryptoObject result = encryptImpl(encrypt, true, keyId, data);
		Trace.fineIfEnabled("BiometricJni::authenticateAndEncrypt", operationName(encrypt) + " result: " + result);
		return result;
	}

	/**
	 * Never prompts: while promptedAfterRestart is false it returns -1 at once. Otherwise it runs
	 * without forced authorization, so a keystore -1 is returned as is.
	 */
	@Keep
	public static CryptoObject encrypt(final boolean encrypt, final byte[] keyId, final byte[] data) {
		final CryptoObject result;
		if (promptedAfterRestart) {
			result = encryptImpl(encrypt, false, keyId, data);
			Trace.fineIfEnabled("BiometricJni::encrypt", operationName(encrypt) + " result: " + result);
		} else {
			Trace.fineIfEnabled("BiometricJni::encrypt", operationName(encrypt) + ", not promptedAfterRestart, returning -1/USER NOT AUTHORIZED");
			result = new CryptoObject(-1);
		}
		return result;
	}

	private static CryptoObject encryptImpl(final boolean encrypt, boolean forceAuthorization, final byte[] keyId, final byte[] data) {
		Trace.fineIfEnabled("BiometricJni::encrypt", operationName(encrypt) + ", authenticate=" + forceAuthorization + ", promptedAfterRestart=" + promptedAfterRestart);
		// A nonzero probe result, for example -2 after a new biometric is enrolled, fails the call
		// with -2 only when the device also has no PIN, pattern or password.
		if (checkKeyValid("com.hcl.nomad.biometric.enrollment.watcher") != 0) {
			if (BiometricController.getInstance().isDeviceSecure(getAppContext()) == false) {
				return new CryptoObject(-2);
			}
		}

		// The first prompt of the process maps its outcome to a code: CANCELLED to 1, FAILED_RETRY
		// to -1, FAILED to -3. OK clears forceAuthorization so the retry below cannot prompt again
		// in the same call.
		if (promptedAfterRestart == false) {
			final BiometricController.Outcome result = promptForBiometric();
			switch (result) {
				case CANCELLED:
					return new CryptoObject(1);

				case FAILED_RETRY:
					return new CryptoObject(-1);

				case FAILED:
					return new CryptoObject(-3);

				case OK:
					promptedAfterRestart = true;
					forceAuthorization = false; // we don't want to authorize again.
					break;
			}
		}

		final String keyAlias = keyAlias(keyId);
		final CryptoObject result = cryptoOperation(encrypt, keyAlias, data);

		// Only a -1 (UserNotAuthenticatedException) with forceAuthorization still set prompts
		// again. If that prompt is not OK, the first -1 result is returned.
		if (result.error == -1 && forceAuthorization == true) {
			final var outcome = promptForBiometric();
			if (outcome == BiometricController.Outcome.OK) {
				return cryptoOperation(encrypt, keyAlias, data);
			}
		}

		return result;
	}

	private static CryptoObject cryptoOperation(final boolean encrypt, final String keyAlias, final byte[] data) {
		try {
			final byte[] resultData = encrypt ? authKeyStore.encrypt(keyAlias, data) : authKeyStore.decrypt(keyAlias, data);
			return new CryptoObject(resultData);
		} catch (UserNotAuthenticatedException e) {
			return errorResult(encrypt, e, -1);
		} catch (KeyPermanentlyInvalidatedException e) {
			return errorResult(encrypt, e, -2);
		} catch (IllegalArgumentException e) {
			// A decrypt IllegalArgumentException with exactly this message becomes 1, the
			// user-cancel code. Any other IllegalArgumentException, or any other exception, gives
			// -3.
			int error = -3;
			if (!encrypt && "Invalid user authentication validity duration".equals(e.getMessage())) {
				error = 1;
			}
			return errorResult(encrypt, e, error);
		} catch (Exception e) {
			return errorResult(encrypt, e, -3);
		}
	}

	private static CryptoObject errorResult(final boolean encrypt, final Exception e, final int errorCode) {
		final CryptoObject result = new CryptoObject(errorCode);
		Trace.fineIfEnabled("BiometricJni::encryptImpl", operationName(encrypt) + " failed, returning " + result);
		Trace.logThrowable(e);
		return result;
	}

	@Keep
	public static int getAuthenticateStatus(final boolean deviceStatus) {
		final BiometricController biometricController = BiometricController.getInstance();
		final int result = biometricController.getAuthenticatorStatus(getAppContext(), !deviceStatus);
		Trace.fineIfEnabled("BiometricJni::getAuthenticateStatus", "isSetup: " + deviceStatus + ", result: " + result + " " + biometricController.getStatusMessage(result));
		return result;
	}

	private static Context getAppContext() {
		return NotesLib.getInstance().context;
	}

	/**
	 * Probes a key by setting up an encrypt cipher and then a decrypt cipher with its IV,
	 * processing no data. Returns 0, -1, -2 or -3 with the same meanings as CryptoObject.
	 */
	static int checkKeyValid(final String keyAlias) {
		int result = 0;
		try {
			enrollmentWatcherKeyStore.initDecryptCipher(keyAlias, enrollmentWatcherKeyStore.initEncryptCipher(keyAlias).getIV());
		} catch (UserNotAuthenticatedException e) {
			result = -1;
			Trace.fineIfEnabled("BiometricJni::isKeyValid", "user not authenticated");
		} catch (KeyPermanentlyInvalidatedException e) {
			result = -2;
			Trace.fineIfEnabled("BiometricJni::isKeyValid", "New biometric was enrolled");
		} catch (Exception e) {
			result = -3;
			Trace.logThrowable(e);
		}
		return result;
	}

	/**
	 * Blocks the calling thread, with no timeout, until the prompt's callback opens resultReady.
	 * The callback must therefore be able to run while this thread waits.
	 */
	static BiometricController.Outcome promptForBiometric() {
		// With the app not resumed, no prompt is shown and CANCELLED comes back, which encryptImpl
		// turns into 1.
		if (NomadApplication.getResumeState() != NomadApplication.ResumeState.RESUMED) {
			Trace.fineIfEnabled("BiometricJni::promptForBiometricAuthentication", "App not in the foreground, return CANCELLED");
			return BiometricController.Outcome.CANCELLED;
		}

		// Non-null means another thread's prompt just finished, and its outcome is reused. Null
		// means this thread claimed promptInProgress and must show the prompt, then release the
		// claim in onPromptResult.
		var result = waitForPromptResult();
		if (result != null) {
			return result;
		}

		// A one-element array lets the callback lambda store the result for this thread to read
		// after block returns.
		final BiometricController.AuthResult[] authResult = new BiometricController.AuthResult[1];

		ConditionVariable resultReady = new ConditionVariable(false);

		var ui = NotesLib.getInstance().getUi();
		ui.runOnUiThread(() -> {
			launchBiometricPrompt((requestId, promptResult) -> {
				authResult[0] = promptResult;
				resultReady.open();
			});
		});

		resultReady.block();
		return onPromptResult(authResult[0]);
	}

	/**
	 * Requests biometrics only (allowDeviceSecurity false), with a title looked up by key and no
	 * subtitle. requireNonNull throws if the lookup returns null.
	 */
	private static void launchBiometricPrompt(final BiometricController.ResultCallback cb) {
		final var notesLib = NotesLib.getInstance();
		String title = Objects.requireNonNull(notesLib.getString("nba.use.title"));
		String subtitle = null;
		MainActivity activity = notesLib.getUi().getActivity();
		BiometricController.getInstance().authenticate(activity, false, title, subtitle, cb);
	}

	private static BiometricController.Outcome
	onPromptResult(final BiometricController.AuthResult result) {
		Trace.fineIfEnabled("BiometricJni::promptForBiometricAuthentication", "result: " + result);
		// A null result counts as CANCELLED. Clearing promptInProgress and calling notifyAll under
		// the lock wakes waitForPromptResult callers, which then read lastPromptResult.
		final var returnValue = ((result == null) ? BiometricController.Outcome.CANCELLED : result.status);

		synchronized (promptLock) {
			promptInProgress = false;
			lastPromptResult = returnValue;
			promptLock.notifyAll();
		}

		return returnValue;
	}

	private static BiometricController.Outcome waitForPromptResult() {
		BiometricController.Outcome result = null;
		synchronized (promptLock) {
			if (!promptInProgress) {
				promptInProgress = true;
			} else {
				Trace.fineIfEnabled("BiometricJni::getBiometricPromptResult", "waiting for biometric prompt result");
				// The loop checks promptInProgress again after every wakeup, so spurious wakeups
				// and interrupts just resume waiting. wait(0) has no timeout.
				while (promptInProgress) {
					try {
						promptLock.wait(0);
					} catch (InterruptedException ignore) {
					}
				}
				Trace.fineIfEnabled("BiometricJni::getBiometricPromptResult", "biometric prompt finished with " + lastPromptResult);
				result = lastPromptResult;
			}
		}
		return result;
	}

	@Keep
	public static int removeKey(final byte[] keyId) {
		final String keyAlias = keyAlias(keyId);
		int result = 0;

		try {
			KeyStoreCipher.deleteKey(keyAlias);
		} catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
			Trace.fineIfEnabled("BiometricJni::removeKey", "failed with : " + e);
			result = -1;
		}
		return result;
	}

	private static String keyAlias(final byte[] keyId) {
		// The alias is a fixed prefix plus the standard Base64 of the key id. For example, bytes
		// {1, 2, 3} give the suffix "AQID".
		String encodedKey = Base64.getEncoder().encodeToString(keyId);
		return "com.hcl.nomad." + encodedKey;
	}
}
