package com.pelrara.noteslib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.android.internal.textservice.ITextServicesManager;

import keystore.AndroidKeyStoreProvider;
import textservices.SpellCheckerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Puts the app on the test's device, starts it as the launcher does and reads the engine
 * stand-in's console, where each native call shows as one line "name(arguments)".
 */
final class TestApp implements NotesLib.OutputListener {
    private final StringBuilder console = new StringBuilder();

    /** A new device for each test: the app's native library folder, no engine and no dialog yet. */
    static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = System.getProperty("java.library.path");
        NotesLib.setInstance(null);
        // as in a new process, Trace's logger looks for the new engine
        Trace trace = ReflectionHelpers.getStaticField(Trace.class, "instance");
        ReflectionHelpers.setField(trace, "notesLib", null);
        ReflectionHelpers.setField(trace, "notesInitialized", false);
        // FileProvider keeps each authority's folders for the process, and each device has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider()); // the device's key store, with no keys yet
        ShadowServiceManager.addBinderService(Context.TEXT_SERVICES_MANAGER_SERVICE, ITextServicesManager.class,
                new SpellCheckerStandIn()); // and its spell checker
        // and no dialog of an earlier device
        for (HoldableDialog dialog : HoldableDialog.DIALOG_HOLDER.getDialogs())
            HoldableDialog.DIALOG_HOLDER.removeActiveDialog(dialog.getHwnd());
        return app;
    }

    /** The EULA as Eula's Accept stores it. */
    static void eulaAccepted() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("com.pelrara.noteslib.EULA", true).commit();
    }

    /** The engine started through the app's own NotesLib.getOrCreate, with this console on it. */
    static TestApp engine() throws Exception {
        TestApp console = new TestApp();
        NotesLib.getOrCreate().addOutputListener(console);
        return console;
    }

    /** An activity taken through the lifecycle as Android does, which stops at a finish in onCreate. */
    static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return start(MainActivity.class, intent);
    }

    /** Waits up to five seconds for an activity that the app starts from one of its own threads. */
    static Intent awaitStarted(android.app.Activity from) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null) return intent;
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call made as the engine makes it, from its own thread, while the UI thread runs what it posts. */
    static <T> T fromEngine(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "engine").start();
        while (!task.isDone()) {
            idle();
            Thread.sleep(2);
        }
        return task.get();
    }

    @Override
    public synchronized void onOutput(String text) {
        console.append(text);
        notifyAll();
    }

    synchronized List<String> lines() {
        return new ArrayList<>(Arrays.asList(console.toString().split("\n")));
    }

    /** Waits up to five seconds for a console line that starts with the given text; null if none came. */
    synchronized String await(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (String line : lines()) {
                if (line.startsWith(start)) return line;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }
}
