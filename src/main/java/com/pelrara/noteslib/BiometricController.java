/*
 * Wraps the androidx BiometricPrompt in one shared object. Status queries turn the requested
 * authenticator classes into BiometricManager codes and readable messages. authenticate checks the
 * request, builds the PromptInfo and shows the prompt through showPrompt, which stores the
 * caller's ResultCallback in a single AtomicReference slot. AuthCallback turns the prompt's errors
 * into Outcome values via toOutcome and passes every result through notifyCallback, which clears
 * the slot as it reads it, so a stored callback runs at most once. Starting a second prompt before
 * the first reports replaces the pending callback, so only the latest caller hears a result.
 */
package com.pelrara.noteslib;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.atomic.AtomicReference;

public class BiometricController {
    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way in and every
     * caller shares the same pendingCallback slot.
     */
    private static final BiometricController instance = new BiometricController();

    /** Callback waiting for the result of the prompt currently shown. */
    private final AtomicReference<ResultCallback> pendingCallback = new AtomicReference<>();

    /**
     * toOutcome sets FAILED_RETRY for hardware-unavailable, unable-to-process and lockout errors,
     * and CANCELLED for timeout and for dismissal by the user or system. Any other error code
     * becomes FAILED.
     */
    public enum Outcome {
        OK,
        CANCELLED,
        FAILED,
        FAILED_RETRY,
    }

    /**
     * Immutable result handed to ResultCallback. A null message becomes an empty string, so
     * toString and callers never see null. Success is reported with errorCode 0.
     */
    public static class AuthResult {
        public final Outcome status;
        public final int errorCode;
        public final CharSequence message;

        AuthResult(Outcome status, int errorCode, CharSequence message) {
            this.status = status;
            this.errorCode = errorCode;
            this.message = (message == null) ? "" : message;
        }

        @Override
        public String toString() {
            // Example: a cancelled result with code 10 and message "Cancel" prints as "CANCELLED
            // (10) Cancel", while a success prints just "OK".
            final var sb = new StringBuilder(100);
            sb.append(status);
            if (status != Outcome.OK) {
                sb.append(" (").append(errorCode).append(") ").append(message);
            }
            return sb.toString();
        }
    }

    @FunctionalInterface
    public interface ResultCallback {
        void onResult(int requestId, BiometricController.AuthResult result);
    }

    /**
     * Ties one request id to the prompt's callbacks. onAuthenticationFailed, a single rejected
     * attempt, reports nothing; only an error or a success ends the request and reaches
     * notifyCallback.
     */
    private class AuthCallback extends BiometricPrompt.AuthenticationCallback {
        private final int requestId;

        AuthCallback(final int requestId) {
            this.requestId = requestId;
        }

        @Override
        public void onAuthenticationError(final int errorCode, final CharSequence message) {
            super.onAuthenticationError(errorCode, message);
            final var status = toOutcome(errorCode);
            notifyCallback(requestId, status, errorCode, message);
        }

        @Override
        public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            notifyCallback(requestId, Outcome.OK, 0, null);
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
        }
    }

    private BiometricController() {
    }

    @Keep
    public static BiometricController getInstance() {
        return instance;
    }

    /**
     * Only BIOMETRIC_SUCCESS counts as usable, so every error status, including
     * BIOMETRIC_STATUS_UNKNOWN, gives false.
     */
    public boolean canAuthenticate(final Context context, final boolean allowDeviceSecurity) {
        return getAuthenticatorStatus(context, allowDeviceSecurity) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Returns the raw BiometricManager code, which callers can pass to getStatusMessage. Example:
     * with allowDeviceSecurity on Android 10 the query is BIOMETRIC_WEAK | DEVICE_CREDENTIAL, on
     * Android 11 or later BIOMETRIC_STRONG | DEVICE_CREDENTIAL, and without it BIOMETRIC_STRONG
     * alone.
     */
    public int getAuthenticatorStatus(final Context context, final boolean allowDeviceSecurity) {
        int authenticator = BiometricManager.Authenticators.BIOMETRIC_STRONG;

        // With the device credential allowed, Android before 11 checks the weak biometric class
        // together with the device credential.
        if (allowDeviceSecurity) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                authenticator = BiometricManager.Authenticators.BIOMETRIC_WEAK;
            }
            authenticator |= BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }

        final BiometricManager biometricManager = BiometricManager.from(context);
        return biometricManager.canAuthenticate(authenticator);
    }

    /**
     * KeyguardManager.isDeviceSecure is true when a PIN, pattern or password locks the device,
     * whether or not any biometric is enrolled.
     */
    public boolean isDeviceSecure(final Context context) {
        final KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }

    /**
     * Turns canAuthenticate status codes into English text for logs. An unrecognised code is
     * echoed back, so 99 gives "Unknown biometrics result code: 99".
     */
    public String getStatusMessage(final int statusCode) {
        final String message;
        switch (statusCode) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                message = "App can authenticate using biometrics.";
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                message = "No biometric features available on this device.";
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                message = "Biometric features are currently unavailable. Try again later";
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                message = "No biometric or device credential is enrolled.";
                break;
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                message = "Security vulnerability with one or more hardware sensors.";
                break;
            case BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                message = "The specified options are incompatible with the current Android version.";
                break;
            case BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                message = "Android version has partial incompatibility with new API.";
                break;
            default:
                message = "Unknown biometrics result code: " + statusCode;
        }
        return message;
    }

    /**
     * Any code not listed falls to FAILED, including permanent lockout and no enrolled biometrics.
     */
    Outcome toOutcome(final int errorCode) {
        final Outcome status;
        switch (errorCode) {
            case BiometricPrompt.ERROR_HW_UNAVAILABLE: // 1
            case BiometricPrompt.ERROR_UNABLE_TO_PROCESS: // 2
            case BiometricPrompt.ERROR_LOCKOUT: // 7
                status = Outcome.FAILED_RETRY;
                break;

            case BiometricPrompt.ERROR_TIMEOUT: // 3
            case BiometricPrompt.ERROR_CANCELED: // 5
            case BiometricPrompt.ERROR_USER_CANCELED: // 10
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON: // 13
                status = Outcome.CANCELLED;
                break;

            default:
                status = Outcome.FAILED;
        }
        return status;
    }

    /**
     * Safely invoke the pending callback if there is any.
     */
    void notifyCallback(final int requestId, final Outcome status, final int errorCode, final CharSequence message) {
        // The result is built and logged before the slot is read, so it still shows in the trace
        // when no callback is pending.
        final AuthResult result = new AuthResult(status, errorCode, message);
        Trace.finerIfEnabled("BiometricController::notifyCallback", requestId + ": " + result);
        // getAndSet(null) takes the callback and clears the slot in one atomic step. A later or
        // repeated prompt event for an already answered request then finds null and is dropped.
        final ResultCallback callback = pendingCallback.getAndSet(null);
        if (callback != null) {
            callback.onResult(requestId, result);
        }
    }

    /**
     * Throws instead of calling the callback when the checks fail. It throws
     * UnsupportedOperationException when allowDeviceSecurity is set and canUseDeviceCredential is
     * false. Otherwise it throws IllegalArgumentException when canAuthenticate, with device
     * security allowed, finds no usable authenticator. On success the result arrives later through
     * notifyCallback with request id 3.
     */
    public void authenticate(final FragmentActivity activity, final boolean allowDeviceSecurity, final String title, final String subtitle, final ResultCallback callback) {
        if (allowDeviceSecurity) {
            if (!canUseDeviceCredential(activity)) {
                throw new UnsupportedOperationException("DEVICE_CREDENTIAL only is not supported prior to Android 11");
            }
        } else {
            if (!canAuthenticate(activity, true)) {
                throw new IllegalArgumentException("Device is not secure");
            }
        }

        final int requestId = 3;

        // The device credential is always allowed. Before Android 11 it is combined with the weak
        // biometric class; from Android 11 on, strong biometrics are added unless only the device
        // credential is requested.
        int authenticators = BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            authenticators |= BiometricManager.Authenticators.BIOMETRIC_WEAK;
        } else if (!allowDeviceSecurity) {
            authenticators |= BiometricManager.Authenticators.BIOMETRIC_STRONG;
        }

        // No negative button text is set. PromptInfo.Builder accepts this only because every
        // combination built above includes DEVICE_CREDENTIAL. setConfirmationRequired(false) lets
        // a passive biometric such as face finish without an extra tap.
        final var builder = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle(subtitle)
                .setAllowedAuthenticators(authenticators)
                .setConfirmationRequired(false);

        showPrompt(activity, builder.build(), requestId, callback);
    }

    public boolean canUseDeviceCredential(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }

        // Before Android R, the device credential alone is only usable when it is set up
        // and no weak biometric is available.
        final BiometricManager biometricManager = BiometricManager.from(context);
        // Example on Android 10: a PIN and an enrolled fingerprint make both queries succeed, so
        // the result is false. A PIN with no fingerprint makes this query succeed and the
        // weak-only query below fail, giving true.
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS) {
            return false;
        }
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * The callback is stored before the activity check so that the finishing or destroyed path can
     * deliver CANCELLED with code -1 through the same notifyCallback route. Storing it replaces
     * any callback still pending.
     */
    private void showPrompt(final FragmentActivity activity, final BiometricPrompt.PromptInfo promptInfo, final int requestId, final ResultCallback callback) {
        pendingCallback.set(callback);
        if (activity.isFinishing() || activity.isDestroyed()) {
            notifyCallback(requestId, Outcome.CANCELLED, -1, "Activity is destroyed");
            return;
        }

        // A fresh BiometricPrompt and AuthCallback are made per request, so the callback carries
        // this request's id.
        final BiometricPrompt biometricPrompt = new BiometricPrompt(activity, new AuthCallback(requestId));
        biometricPrompt.authenticate(promptInfo);
    }
}
