package common.base.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.pelrara.noteslib.NomadApplication;
import com.pelrara.noteslib.NotesLib;

/**
 * What the running process is: a debuggable build, debugging switched on in the settings, or
 * run by a test harness.
 */
public final class ProcessInfo {

    /** True when the application is flagged as debuggable; NotesLib.isReleaseBuild() answers the opposite. */
    public static boolean isDebuggable() {
        return !NotesLib.isReleaseBuild();
    }

    /**
     * True while any debug flag is set. glDebugFlags is stored as hex with a 0x prefix or as
     * decimal; a missing or unparseable value counts as none set.
     */
    public static boolean isDebugEnabled() {
        String debugFlags = PreferenceManager.getDefaultSharedPreferences(NomadApplication.getAppContext())
                .getString("glDebugFlags", "").trim().toUpperCase();
        try {
            return (debugFlags.startsWith("0X") ? Integer.parseInt(debugFlags.substring(2), 16) : Integer.parseInt(debugFlags)) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A debuggable build, or any build with debugging switched on. */
    public static boolean isDebugMode() {
        return isDebuggable() || isDebugEnabled();
    }

    /** True when the device runs the app in a test harness, as automated QA runs do. */
    public static boolean isQaEnabled() {
        return ActivityManager.isRunningInTestHarness();
    }

    /** In debug mode the window's decor view is described by the activity's name. */
    public static void describeWindow(Activity activity, View decorView) {
        if (isDebugMode()) {
            decorView.setContentDescription(activity.getLocalClassName());
        }
    }
}
