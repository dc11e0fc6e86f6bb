/*
 * Runs the app's start in Robolectric from a plain main method, so it can be watched without a
 * device. main passes its argument through a system property, runs the single start test through
 * JUnitCore and maps its result to the exit code. start points the package's native library folder
 * at java.library.path, launches the launcher activity and follows each activity it starts in
 * turn, optionally pressing a named button when one starts nothing. It then prints the view tree
 * of the last activity and any showing dialog, and draws both into a PNG. launch, idle,
 * pressButton and print are helpers that start only from start, on Robolectric's main looper.
 */
package com.pelrara.noteslib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app in Robolectric as a launcher would, follows each activity that hands over to
 * another, prints the screen that shows and saves a picture of it in target/screen.png.
 * Not a test: README's start command runs it. Its argument, if any, is the label of a button to
 * press on each screen that shows one (for instance Accept, to go on past the EULA).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    // read in Robolectric's sandbox, which loads this class anew
    static final String press = System.getProperty("press", "");

    /**
     * Exits with 0 only when the run has no failures, after printing each failure's stack trace,
     * so a script can tell a broken start from a good one.
     */
    public static void main(String[] args) {
        // The property must be set before JUnitCore runs, because the sandboxed copy of the class
        // reads it when it loads.
        if (args.length > 0) System.setProperty("press", args[0]);
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // where the device installs the app's native libraries
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .applicationInfo.nativeLibraryDir = System.getProperty("java.library.path");
        // Asks the package manager for this package's launcher activities, as a home screen would;
        // the first match is taken, and a manifest without one fails here on an empty list.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        intent.setClassName(RuntimeEnvironment.getApplication(), launchers.get(0).activityInfo.name);
        Activity activity = null;
        // Stops after eight hand-overs so that two activities that start each other cannot loop
        // forever; activity then holds the last one launched.
        for (int step = 0; step < 8 && intent != null; step++) {
            activity = launch(intent);
            intent = shadowOf(activity).getNextStartedActivity();
            // A button is looked for only when the activity started nothing by itself; the click's
            // posted work is run before asking again for a started activity.
            if (intent == null && pressButton(activity.getWindow().getDecorView())) {
                idle();
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        View screen = activity.getWindow().getDecorView();
        // Robolectric's most recent dialog may belong to an earlier activity, so it is printed and
        // drawn only while it still shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(screen, "  ");
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        // Bitmap.createBitmap rejects a zero width or height, which a view that was never laid out
        // has, so each side is at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            // Centres the dialog on the screen: a 1080x1920 screen and a 900x600 dialog move the
            // canvas by (90, 660) before the dialog draws.
            canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The target folder must already exist; otherwise the stream throws and the test fails
        // after the tree was printed.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    /**
     * Builds the activity named by the intent's component, passes the intent through, and drives
     * its lifecycle on to a visible window.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("-> " + type.getName() + " " + intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // as on a device, an activity that finishes in onCreate goes no further
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        // Runs what the activity posted while it started, so its next started activity and its
        // dialogs exist before the caller looks.
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth first and clicks the first shown, enabled Button whose text
     * matches press, ignoring case; an empty press never clicks.
     */
    private static boolean pressButton(View view) {
        if (press.isEmpty()) return false;
        if (view instanceof Button && press.equalsIgnoreCase(((Button) view).getText().toString())
                && view.isShown() && view.isEnabled()) {
            System.out.println("press " + press);
            // performClick answers whether a click listener ran, so a button with no listener does
            // not stop the search but returns false to the caller.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (pressButton(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Prints one line per visible view, indented two spaces deeper per level, with its class, its
     * resource name or number, its laid-out size and any text.
     */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree, including INVISIBLE ones
        // that still take space.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException unnamed) {
                line.append(" #").append(view.getId());
            }
        }
        line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String shown = text.toString().replace('\n', ' ');
            // Line breaks become spaces so each view stays on one line, and text longer than 160
            // characters is cut to 160 plus "...".
            line.append(" \"").append(shown.length() > 160 ? shown.substring(0, 160) + "..." : shown).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
