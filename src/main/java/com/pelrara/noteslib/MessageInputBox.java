/*
 * Builds and shows an AlertDialog from the fields of a MessageInputBoxViewHolder, either as a
 * plain message box or with an EditText for text, password or URI input. The button pressed is
 * reported as a code through postEndDialog on the NotesUI given to the static setNotes, so
 * setNotes must run before show. Button handlers copy the typed text into the holder before
 * reporting. A cancel reports 0 and resets the holder, unless dismissDialog set the suppressed
 * flag first. A recognized setup-failure message turns the dialog into a non-cancelable exit
 * prompt, with an optional log-sharing button.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import common.base.app.DialogBuilderHelper;

public class MessageInputBox implements MultiTapDetector.MultiTapListener{

	/**
	 * Shared by every instance; show, reportResult and hasTitleMatch all read it, so it must be
	 * set through setNotes first.
	 */
	private static NotesUI currentNotes;
	/**
	 * Serves as both cancel and dismiss listener; its suppressed flag is cleared by each show and
	 * set by dismissDialog, so closing the dialog from code reports nothing.
	 */
	final DialogCallbacks dialogState=new DialogCallbacks();
	private final MessageInputBoxViewHolder viewHolder;
	/**
	 * Counts taps on the input field; its listener is this object, so a detected multi-tap reaches
	 * onMultiTap.
	 */
	final MultiTapDetector touchHandler=new MultiTapDetector();

	MessageInputBox(MessageInputBoxViewHolder viewHolder){
		this.viewHolder=viewHolder;
		touchHandler.listener=this;
	}
	@SuppressLint("ClickableViewAccessibility")
	private void attachTouchListener(Context context,View view){
		if(view!=null){
			view.setOnTouchListener((View v, MotionEvent event) -> onTouch(context,v,event));
		}
	}

    /**
     * Formats both setup-failure strings with the app name and compares the message with each; a
     * match is traced and returns true, while a null message or any other text returns false.
     */
    private boolean isSetupFailure(MainActivity context, String msg) {
        boolean ignoreInput=false;
        if (msg != null) {
            String appName = context.getString(StringRes.appName);
            String emsgInit = context.getString(StringRes.setupFailedMessage, appName);
            String emsgExit = context.getString(StringRes.setupFailedExitMessage, appName, appName);
            if (msg.equals(emsgInit) || msg.equals(emsgExit)) {
                ignoreInput=true;
                Trace.finerIfEnabled("MessageInputBox::showMessageBox","MarvelClient setup failed");

            }
        }
		return ignoreInput;
    }

	/**
	 * The code is posted only when the holder has a nonzero hwnd; with a zero handle the dialog
	 * simply closes without notifying anyone.
	 */
	private void reportResult(final int response) {
        if(viewHolder.hwnd!=0) {
            currentNotes.postEndDialog(viewHolder.hwnd, response);
        }
    }

    static void setNotes(NotesUI ui) {
        currentNotes=ui;
    }



    /**
     * Compares the holder's title with the localized settings-access title; show uses this to
     * enable multi-tap on ordinary text fields.
     */
    private boolean hasTitleMatch(){
		String title = currentNotes.activity.getString(StringRes.settingsAccessTitle);
		return title.equals(viewHolder.getTitle());
	}
	private boolean onTouch(Context context, View v, MotionEvent event){
		return touchHandler.onTouch(context,event);
	}

	/**
	 * The negative button reports 2, unlike a cancel by back key or outside touch, which reports 0
	 * through onCancel.
	 */
	private void onCancelClick(DialogInterface dialog, int id) {
		reportResult(2);
		dialog.dismiss();
	}

	/**
	 * In the setup-failure case the positive button reads Exit and ends the process without
	 * reporting anything; otherwise it reports 1.
	 */
	private void onExitClick(boolean ignoreInput, DialogInterface dialog, int id) {
		if (ignoreInput) {
			Trace.finerIfEnabled("MessageInputBox::doMessageBox_uithread","Exiting due to MarvelClient setup failure");
			System.exit(0);
		}
		else {
			reportResult(1);
			dialog.dismiss();
		}
	}

	/**
	 * In the setup-failure case the neutral button shares logs and neither reports nor calls
	 * dismiss; otherwise it reports 3.
	 */
	private void onSettingsClick(boolean ignoreInput, MainActivity context, DialogInterface dialog, int id){
        if (ignoreInput) {
            FileImportHelper.shareLogs(context);
        }
        else {
            reportResult(3);
			dialog.dismiss();
        }
	}

	/**
	 * The typed text is stored in the holder before code 1 is posted.
	 */
	private void onPositiveClick(EditText editText, DialogInterface dialog, int id) {
		viewHolder.setInputText(editText.getText().toString());
		reportResult(1);
		dialog.dismiss();
	}
	/**
	 * Works like the positive handler but reports 10, so the neutral button of an input dialog
	 * also keeps the typed text.
	 */
	private void onSecondaryClick(EditText editText, DialogInterface dialog, int id) {
		viewHolder.setInputText(editText.getText().toString());
		reportResult(10);
		dialog.dismiss();
	}

	/**
	 * Done, Next, or a hardware Enter key-down (IME_NULL with ACTION_DOWN) counts as OK, but only
	 * when the holder has OK text; otherwise it returns false and the editor handles the event.
	 */
	private boolean onEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
		if ((actionId == EditorInfo.IME_ACTION_DONE
				||actionId==EditorInfo.IME_ACTION_NEXT
				||(actionId==EditorInfo.IME_NULL&&event!=null&&event.getAction()==KeyEvent.ACTION_DOWN))&&viewHolder.getOkText()!=null) {
			viewHolder.setInputText(editText.getText().toString());
			reportResult(1);
			dialog.dismiss();
			return true;
		}
		return false;
	}
	/**
	 * Holds the dialog from the latest show; the editor action and dismissDialog use it.
	 */
	AlertDialog dialog;


	/**
	 * Sets suppressed before calling cancel, so both the cancel and dismiss callbacks skip
	 * reporting and resetting the holder.
	 */
	void dismissDialog(){
		final AlertDialog messageDisplay = dialog;
		if(messageDisplay!=null){
			dialogState.suppressed=true;
			messageDisplay.cancel();
		}
	}
	@Override
	public void onMultiTap(Context context) {
		context.startActivity(new Intent(context,SettingsActivity.class));
	}


	private class DialogCallbacks implements DialogInterface.OnCancelListener,
			DialogInterface.OnDismissListener{
		boolean suppressed=false;
		@Override
		public void onCancel(DialogInterface dialog){
			if(!suppressed) {
				reportResult(0);
				viewHolder.resetDialog();
			}
		}
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Runs after every close, button clicks included, so the holder is reset whenever the
			// dialog closes without suppression.
			if(!suppressed) {
				viewHolder.resetDialog();
			}
		}
	}


	void show(){
		final MainActivity context = currentNotes.activity;
		// A setup-failure message makes the dialog non-cancelable, so the back key or an outside
		// touch cannot skip the exit prompt.
		boolean ignoreInput = isSetupFailure(context, viewHolder.getMessage());
		// Re-arms the callbacks, since an earlier dismissDialog may have left suppressed set to
		// true.
		dialogState.suppressed=false;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context).setCancelable(!ignoreInput)
				.setOnDismissListener(dialogState).
		setOnCancelListener(dialogState);
		if (viewHolder.getCancelText() != null) {
			dialogBuilder.setNegativeButton(viewHolder.getCancelText(), (dialog, id) -> onCancelClick(dialog, id));
		}
		// Log sharing is offered only when its app restriction is not set, and it overwrites the
		// holder's other text.
		if (ignoreInput) {
			String setting = context.getString(StringRes.shareLogsRestriction);
			boolean shareLogsAllowed=!AppRestrictionsManager.getInstance().isRestricted(setting);
			if(shareLogsAllowed) {
				viewHolder.setOtherText(context.getString(StringRes.shareLogsButton));
			}
		}
		// Setting the exit label here means case 0 always adds a positive button that runs
		// onExitClick.
		if (ignoreInput) {
			viewHolder.setOkText(context.getString(StringRes.exitButton));
		}
		int holderType = viewHolder.getHolderType();
		//the lower four bits select the kind of input
		int inputKind = holderType & 0xf;
		switch (inputKind) {
			// Kind 0 is a plain message box: buttons use the setup-failure-aware handlers, and the
			// message and title are set on the created dialog.
			case 0:
				if (viewHolder.getOkText() != null) {
					dialogBuilder.setPositiveButton(viewHolder.getOkText(),
							(dialog, id) -> onExitClick(ignoreInput, dialog, id));
				}
				if (viewHolder.getOtherText() != null) {
					dialogBuilder.setNeutralButton(viewHolder.getOtherText(), (dialog, id) -> onSettingsClick(ignoreInput,
							context, dialog, id));
				}
				dialog = dialogBuilder.create();
				if (viewHolder.getMessage() != null) {
					dialog.setMessage(viewHolder.getMessage());
				}
				if (viewHolder.getTitle() != null) {
					dialog.setTitle(viewHolder.getTitle());
				}
				break;
			// Every other kind inflates a layout with a message, a title view and an EditText, and
			// its buttons copy the typed text into the holder.
			default:
				View dialogContent = LayoutInflater.from(context)
						.inflate(R.layout.message_box_dialog, null);
				dialogBuilder.setView(dialogContent);
				if (viewHolder.getMessage() != null) {
					TextView text = dialogContent.findViewById(R.id.message_box_dialog_text);
					text.setText(viewHolder.getMessage());
				}
				EditText editor = dialogContent.findViewById(R.id.message_box_dialog_value);
				if (viewHolder.getOkText() != null) {
					dialogBuilder.setPositiveButton(viewHolder.getOkText(), (dialog, id) -> onPositiveClick(editor, dialog, id));
				}
				if (viewHolder.getOtherText() != null) {
					dialogBuilder.setNeutralButton(viewHolder.getOtherText(), (dialog, id) -> onSecondaryClick(editor, dialog, id));
				}
				if (inputKind == 2) {//password input
					editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					// The default password hint is used only when the holder has none; multi-tap
					// is always enabled on password fields.
					if (viewHolder.getInputHintText() == null) {
						editor.setHint(context.getString(StringRes.passwordHint));
					}
					attachTouchListener(context, editor);

				} else {
					// Bit 0x20 of the holder type switches the plain text field to URI input.
					if ((viewHolder.getHolderType() & 0x20) == 0x20) {
						editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
					}

					// A non-password field gets multi-tap only in the settings-access dialog.
					if (hasTitleMatch()) {
						attachTouchListener(context, editor);
					}
				}

				editor.setOnEditorActionListener((v, actionId, event) -> onEditorAction(editor, v, actionId, event));

				// The keyboard request waits until the editor is attached to a window.
				editor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
					@Override
					public void onViewAttachedToWindow(View v) {
						WindowUtils.showKeyboardIfNeeded(context, editor);
					}

					@Override
					public void onViewDetachedFromWindow(View v) {

					}
				});
				// The saved state is applied before the watcher is added, so any text set here is
				// not written back to the holder through saveInputState.
				viewHolder.applyInputState(editor);
				editor.addTextChangedListener(new InputTextWatcher(editor, viewHolder));
				if (viewHolder.getInputHintText() != null) {
					editor.setHint(viewHolder.getInputHintText());
				}
				// A null title hides the title view rather than leaving an empty bold line.
				TextView title = dialogContent.findViewById(R.id.message_box_title);
				if (viewHolder.getTitle() != null) {
					title.setText(viewHolder.getTitle());
					title.setTypeface(null, Typeface.BOLD);
				} else {
					title.setVisibility(View.GONE);
				}
				dialog = dialogBuilder.create();
		}
		// Nothing is shown while the activity is finishing, because showing a dialog on a
		// finishing activity can fail with a bad window token.
		if(context.isFinishing()) return;
		DialogBuilderHelper.show(dialog);
		// While the UI ignores interactions, the window is made untouchable and the dialog
		// non-cancelable, so only code such as dismissDialog can close it.
		if(currentNotes.interactionsIgnored){
			Window window=dialog.getWindow();
			if(window!=null){
				window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
			dialog.setCancelable(false);
		}
	}


	/**
	 * Copies every edit into the holder along with the current selection, so a later show can
	 * reapply it through applyInputState.
	 */
	private static class InputTextWatcher implements TextWatcher{
		private final EditText editText;
		private final MessageInputBoxViewHolder viewHolder;

		public InputTextWatcher(EditText editText, MessageInputBoxViewHolder viewHolder) {
			this.editText = editText;
			this.viewHolder=viewHolder;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The selection is read from the EditText, because the callback arguments describe
			// only the changed range.
			viewHolder.saveInputState(s.toString(),editText.getSelectionStart(),editText.getSelectionEnd());
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

}
