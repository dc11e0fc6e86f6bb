/*
 * Keeps process-wide state behind static methods on the single Application instance: whether the
 * app is in the foreground, a list mapping native window handles to Views, and a setup-in-progress
 * flag kept in the default SharedPreferences. onCreate stores the instance, so every static method
 * that reads it needs onCreate to have run first.
 */
package com.pelrara.noteslib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class NomadApplication extends Application
{

    public enum ResumeState
    {
        NOT_SET, RESUMED, PAUSED
    }

    public enum SetupState
    {
        IN_PROGRESS, COMPLETED;

    }

    /**
     * NOT_SET until the process lifecycle first reports a pause or resume.
     */
    static ResumeState resumeState = ResumeState.NOT_SET;
    private static NomadApplication instance;
    public static boolean ready = false;
    public static boolean wssSupported = true;
    public boolean setupInProgress;

    private final ArrayList<ViewEntry> views = new ArrayList<>();

    private void registerLifecycle()
    {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver()
        {
            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            public void onPause()
            {
                resumeState = ResumeState.PAUSED;
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            public void onResume()
            {
                resumeState = ResumeState.RESUMED;
            }
        });
    }

    /**
     * There is no duplicate check, so a handle registered twice gets two entries, and findView and
     * removeView act on the earliest.
     */
    public static void registerView(int hWnd, View view)
    {
        instance.views.add(new ViewEntry(hWnd, view));
    }

    public static ResumeState getResumeState()
    {
        return resumeState;
    }

    public static Context getAppContext()
    {
        return instance.getApplicationContext();
    }

    public static View findView(int hWnd)
    {
        View result = null;
        for (ViewEntry entry : instance.views)
        {
            if (entry.id == hWnd)
            {
                result = entry.view;
                break;
            }
        }
        return result;
    }

    public static void removeView(int hWnd)
    {
        for (int i = 0; i < instance.views.size(); i++)
        {
            ViewEntry entry = instance.views.get(i);
            if (entry.id == hWnd)
            {
                instance.views.remove(i);
                break;
            }
        }
    }

    /**
     * Returns true at most once per launch with setup in progress, then clears the flag; the
     * stored preference is left unchanged.
     */
    public boolean consumeSetupFlag()
    {
        boolean isSetupInProgress = setupInProgress;
        if (isSetupInProgress)
            setupInProgress = false;
        return isSetupInProgress;
    }

    void readSetupState(SharedPreferences prefs)
    {
        // The state is saved as an enum ordinal, so reordering SetupState would change what stored
        // values mean; a missing key counts as COMPLETED.
        int state = prefs.getInt("SetupStateKey", SetupState.COMPLETED.ordinal());
        if (state == SetupState.IN_PROGRESS.ordinal())
        {
            // Nothing here resets the flag to false; only consumeSetupFlag clears it.
            setupInProgress = true;
        }
    }

    public void markSetupCompleted()
    {
        writeSetupCompleted(PreferenceManager.getDefaultSharedPreferences(this));
    }

    void writeSetupCompleted(SharedPreferences prefs)
    {
        prefs.edit().putInt("SetupStateKey", SetupState.COMPLETED.ordinal()).apply();
    }

    void writeSetupInProgress(SharedPreferences prefs)
    {
        prefs.edit().putInt("SetupStateKey", SetupState.IN_PROGRESS.ordinal()).apply();
    }

    @Override
    public void onCreate()
    {
        // Set before super.onCreate and all other startup work, so the static helpers work from
        // here on.
        instance = this;
        super.onCreate();
        FileImportHelper.logExitHistoryAsync(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A user preference, with a default from resources, configures Trace before lifecycle and
        // setup state are read.
        boolean isObfuscated = prefs.getBoolean("log_obfuscation", getResources().getBoolean(ConfigResIds.obfuscateLogsDefault));
        Trace.setObfuscate(isObfuscated);
        registerLifecycle();
        readSetupState(prefs);

    }

    private static class ViewEntry
    {
        final int id;
        final View view;

        ViewEntry(int hWnd, View view)
        {
            id = hWnd;
            this.view = view;
        }
    }
}
