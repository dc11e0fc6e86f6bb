package com.pelrara.noteslib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
