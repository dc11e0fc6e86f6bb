/*
 * Shows a single process-wide wait dialog. Static methods create and drop the instance under a
 * lock, while the message and progress live in a static WaitDialogViewHolder. initState must run
 * before show, setMessage, setProgress or resetState, because each of them dereferences that
 * holder. An instance inflates its AlertDialog once and shows it again on each later show;
 * dismissDialog discards the instance, so the next show builds a fresh dialog. The dialog cannot
 * be cancelled by back or by an outside touch.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import common.base.app.DialogBuilderHelper;

public class WaitDialog {

	@SuppressLint("StaticFieldLeak")
	private static WaitDialog instance;

	/**
	 * Null until initState runs, so getState returns null before then.
	 */
	private static WaitDialogViewHolder progressState;

	private static final Object lock = new Object();

	private AlertDialog dialog;
	private TextView titleView, messageView, percentView;
	private ImageView iconView;
	private String message;
	private int progressMode = -1;

	static void resetState() {
		// Removes the holder's window from NotesUI by its handle, then clears the message and
		// progress.
		progressState.getUi().removeWindowImpl(progressState.hwnd);
		progressState.setMessage(null);
		progressState.setProgress(0);
	}

	private WaitDialog() {

	}

	static void dismissDialog() {

		synchronized (lock) {
			// Dismissing when no instance exists does nothing. isShowing reports only that an
			// instance exists; isDialogVisible also checks the dialog itself.
			if (instance != null) {
				if (instance.dialog != null) {
					instance.dialog.dismiss();
					instance.dialog = null;
				}
				instance = null;
			}
		}
	}

	static boolean isShowing() {
		synchronized (lock) {
			return instance != null;
		}
	}

	static WaitDialogViewHolder getState() {
		return progressState;
	}

	static void initState(NotesUI ui) {
		int hwnd = ui.nextTemporaryHwnd();
		progressState = new WaitDialogViewHolder(hwnd);
	}

	static boolean isDialogVisible() {
		synchronized (lock) {
			return instance != null && instance.dialog != null && instance.dialog.isShowing();
		}
	}

	static void setMessage(String message) {
		progressState.setMessage(message);
	}

	static void show() {
		// The instance is chosen under the lock, while building and showing happen outside it.
		final WaitDialog dialogRef;
		synchronized (lock) {
			if (instance == null) {
				instance = new WaitDialog();
			}
			dialogRef = instance;
		}
		dialogRef.buildDialog();
		progressState.getUi().showWaitCursor(false);
	}

	private void buildDialog() {
		if (dialog == null) {
			MainActivity activity = progressState.getUi().activity;

			View dialogView = LayoutInflater.from(activity).inflate(R.layout.wait_dialog, null);

			titleView = dialogView.findViewById(R.id.wait_title);
			percentView = dialogView.findViewById(R.id.wait_percent);
			messageView = dialogView.findViewById(R.id.wait_message);
			iconView = dialogView.findViewById(R.id.wait_icon);
			dialog = new AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).create();
			dialog.setCanceledOnTouchOutside(false);
			// The title is applied here only when the dialog is created; later message changes
			// arrive through refreshMessage.
			setTitle(progressState.getMessage());
		}
		setIcon(progressState.getProgress());
		if (dialog.isShowing()) {
			dialog.hide();
		}

		DialogBuilderHelper.show(dialog);
	}

	static void setProgress(int progress) {
		progressState.setProgress(progress);
		// Each progress change also registers the progress holder as a dialog with NotesUI,
		// passing null as the second argument.
		progressState.getUi().addDialog(progressState, null);
	}

	static void refreshMessage() {
		synchronized (lock) {
			if (instance != null) {
				instance.setTitle(progressState.getMessage());
			}
		}
	}

	private void setTitle(String message) {
		// Null, empty or unchanged messages are ignored, so the title is never cleared. Setting a
		// title also makes the percent view visible.
		if (message == null || message.isEmpty() || message.equals(this.message)) {
			return;
		}
		this.message = message;
		if (titleView != null) {
			if (percentView != null) {
				percentView.setVisibility(View.VISIBLE);
			}
			titleView.setText(message);
		}
	}

	private void setIcon(int iconMode) {
		// The initial -1 lets the first call apply. After that, a repeat of the same mode or a
		// drop from a positive mode to 0 is ignored. Example: 0 → 2 hides icon and message, 2 → 0
		// is ignored, and 2 → 1 shows both.
		if (progressMode == iconMode || (progressMode > 0 && iconMode == 0)) {
			return;
		}
		progressMode = iconMode;

		if (iconView != null && messageView != null) {
			// Only mode 1 shows the icon and message; every other mode hides them.
			if (iconMode == 1) {
				iconView.setVisibility(View.VISIBLE);
				messageView.setVisibility(View.VISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
				messageView.setVisibility(View.GONE);
			}
		}
	}
}
