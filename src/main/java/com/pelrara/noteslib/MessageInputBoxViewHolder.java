/*
 * Holds the title, message, button labels, hint, input text and selection for one dialog. The
 * setters are kept from code shrinking so they can be reached by name. Calling show builds a
 * MessageInputBox that reads these values. While that box exists, isActive reports whether its
 * dialog is showing. Both dismiss and resetDialog drop the box. Only resetDialog also removes the
 * window handle from the UI.
 */
package com.pelrara.noteslib;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Keep;

public class MessageInputBoxViewHolder extends ViewHolder<View> implements HoldableDialog {
	private String cancelText;
	private MessageInputBox messageBox;
	
	private final int holderType;
	private String inputHintText;
	private String inputText;
	private String message;
	private String okText;
	private String otherText;
	private String title;
	private int selectionStart, selectionEnd;
	@Keep
	MessageInputBoxViewHolder(int hwnd, int holderType) {
		super("MessageInputBoxViewHolder", hwnd);
		this.holderType = holderType;
	}

	/**
	 * This is false before show, after dismiss or resetDialog, and when the box has no dialog.
	 */
	@Override
	public boolean isActive() {
		if (messageBox != null) {
			Dialog shownDialog = messageBox.dialog;
			if (shownDialog != null) {
				return shownDialog.isShowing();
			}
		}
		return false;
	}

	@Override
	boolean hasWindowView() {
		return false;
	}

	/**
	 * Unlike dismiss, this does not close the dialog itself.
	 */
	void resetDialog() {
		messageBox = null;
		getUi().removeWindowImpl(hwnd);
	}

	@Override
	public void show() {
		// With a zero handle nothing is built, and any earlier box stays as it was.
		if (hwnd != 0) {
			messageBox = new MessageInputBox(this);
			messageBox.show();
		}
	}
	
	String getCancelText() {
		return cancelText;
	}

	String getInputHintText() {
		return inputHintText;
	}

	@Override
	public void dismiss() {
		// A second call does nothing, because the box has already been cleared.
		if (messageBox != null) {
			messageBox.dismissDialog();
			messageBox = null;
		}
	}
	
	String getMessage() {
		return message;
	}

	int getHolderType() {
		return holderType;
	}
	
	String getOkText() {
		return okText;
	}
	

	String getOtherText() {
		return otherText;
	}
	
	String getTitle() {
		return title;
	}
	
	@Keep
	public String getInputText() {
		return inputText;
	}
	

	void applyInputState(EditText editText) {
		// The selection is applied only when text exists. It stays 0,0 until saveInputState runs,
		// and indices past the text length make setSelection throw.
		if(inputText != null) {
			editText.setText(inputText);
			editText.setSelection(selectionStart, selectionEnd);
		}
	}

	void saveInputState(String inputText, int selectionStart, int selectionEnd) {
		this.inputText = inputText;
		this.selectionStart = selectionStart;
		this.selectionEnd = selectionEnd;
	}	
	
	@Keep
	public void setCancelText(String cancelText) {
		this.cancelText = cancelText;
	}
	

	@Keep
	public void setInputHintText(String hintText) {
		this.inputHintText = hintText;
	}
	

	/**
	 * This leaves the saved selection unchanged, so the new text should be at least as long as
	 * selectionEnd.
	 */
	@Keep
	public void setInputText(String inputText) {
		this.inputText = inputText;
	}
	
	@Keep
	public void setMessage(String message) {
		this.message = message;
	}
	
	@Keep
	public void setOkText(String okText) {
		this.okText = okText;
	}
	

	@Keep
	public void setOtherText(String otherText) {
		this.otherText = otherText;
	}
	

	@Override
	@Keep
	public void setTitle(String title) {
		this.title = title;
	}
}
