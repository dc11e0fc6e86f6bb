package common.base.app;

import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.pelrara.noteslib.Trace;

/**
 * Shows the app's AlertDialogs and refreshes them after their window or buttons change.
 */
public final class DialogBuilderHelper {

    public static void show(AlertDialog dialog) {
        dialog.show();
    }

    public static void showDialog(AlertDialog dialog) {
        show(dialog);
    }

    /**
     * The first show creates the dialog's title and button panels and its buttons; on a dialog
     * already shown, or hidden since, it makes the window visible again with its current
     * attributes.
     */
    public static void refreshDialog(int hwnd, AlertDialog dialog) {
        Trace.finestIfEnabled("DialogBuilderHelper::refreshDialog", "hwnd=" + hwnd);
        dialog.show();
    }

    /** A new button text can change the button's size, so the button panel is laid out again. */
    public static void invalidateButton(int hwnd, Button button) {
        Trace.finestIfEnabled("DialogBuilderHelper::invalidateButton", "hwnd=" + hwnd);
        button.requestLayout();
        button.invalidate();
    }
}
