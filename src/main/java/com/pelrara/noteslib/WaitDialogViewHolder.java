package com.pelrara.noteslib;

import android.view.View;

/**
 * Window state of the wait dialog: its message and progress outlive the dialog itself, so a
 * dialog rebuilt after a pause shows them again.
 */
public class WaitDialogViewHolder extends ViewHolder<View> implements HoldableDialog {
	private String message;
	private int progress;

	WaitDialogViewHolder(int hwnd) {
		super("WaitDialogViewHolder", hwnd);
	}

	@Override
	public boolean isActive() {
		// Counts as active only while the wait dialog is showing.
		return WaitDialog.isDialogVisible();
	}

	@Override
	public void show() {
		WaitDialog.show();
	}

	@Override
	public void dismiss() {
		WaitDialog.dismissDialog();
	}

	String getMessage() {
		return message;
	}

	void setMessage(String message) {
		this.message = message;
	}

	int getProgress() {
		return progress;
	}

	void setProgress(int progress) {
		this.progress = progress;
	}
}
