/*
 * A radio button bound to a native window handle that keeps single selection by hand among the
 * RadioItemButton children of its nearest native form ancestor. Checking a button unchecks the
 * other checked siblings, and a click posts a notification to the ancestor window. Text updates
 * strip ampersands. Each visibility change lets a button check itself when no other sibling radio
 * is checked or shown.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatRadioButton;

@SuppressLint("ViewConstructor")
public class RadioItemButton extends AppCompatRadioButton implements TextInputHost {

	int hwnd;
	NotesUI ui;
	int style;
	String text;

	public RadioItemButton(final NotesUI ui, int hwnd, int style) {
		super(ui.activity);
		this.ui = ui;
		this.hwnd = hwnd;
		this.style = style;
		// This listener runs for setChecked calls as well as clicks, so programmatic checks also
		// clear siblings. Unchecking a sibling calls its listener with false, which does nothing.
		setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					uncheckSiblings();
				}
			}
		});
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// When no native ancestor is found, the click is not reported.
				View view = ui.findHwndAncestor(v);

				if (view != null) {
					final NotesUI.WindowTag tag = (NotesUI.WindowTag) view.getTag();

					ui.postNotificationCommand(tag.hwnd, hwnd, -1, 0);
				}
			}
		});
	}

	public static ViewHolder<RadioItemButton> createFactory(ViewHolder.ViewHolderParams info) {
		return new RadioItemViewHolder(info);
	}

	protected void uncheckSiblings() {
		View peer = ui.findHwndAncestor(this);
		if (peer instanceof NotesBaseWindow) {
			NotesBaseWindow form = (NotesBaseWindow) peer;
			// Only direct children of the form are scanned; radios nested in inner containers are
			// not reached.
			for (int i = 0; i < form.getChildCount(); i++) {
				View child = form.getChildAt(i);
				if (child instanceof RadioItemButton && !child.equals(this)) {
					RadioItemButton sibling = (RadioItemButton) child;
					if (sibling.isChecked()) {
						sibling.setChecked(false);
					}
				}
			}
		}
	}

	@Override
	public boolean acceptsText(String text) {
		// Removes every ampersand, so "&Yes" becomes "Yes". The stripped text is compared with the
		// cached text, so a repeat does not reset the view.
		if (!TextUtils.isEmpty(text) && text.contains("&")) {
			text = text.replaceAll("&", "");
		}
		if (!TextUtils.equals(text, this.text)) {
			setText(text);
			this.text = text;
		}
		return true;

	}

	void checkIfOnlyOne() {
		// A GONE button never checks itself.
		if (getVisibility() == View.GONE) {
			return;
		}
		View peer = ui.findHwndAncestor(this);
		if (peer instanceof NotesBaseWindow) {
			NotesBaseWindow form = (NotesBaseWindow) peer;
			int len = form.getChildCount();
			for (int i = 0; i < len; i++) {
				View child = form.getChildAt(i);
				if (child instanceof RadioItemButton && !child.equals(this)) {
					// Any other radio that is checked, or is VISIBLE or INVISIBLE, blocks the
					// auto-check. The button checks itself only when every sibling radio is GONE
					// and unchecked, or when it has no form ancestor at all.
					if (((RadioItemButton) child).isChecked() || child.getVisibility() != View.GONE) {
						return;
					}
				}
			}
		}
		setChecked(true);
	}

	@Override
	public int getHwnd() {
		return hwnd;
	}

	@Override
	public void setAttribute(int attributeId, Object value) {
	}

	@Override
	public void setTextLimit(int maxLen) {
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Runs after every visibility change; checking here also triggers uncheckSiblings through
		// the listener.
		checkIfOnlyOne();
	}

	private static class RadioItemViewHolder extends ViewHolder.TypedViewHolder<RadioItemButton> {

		RadioItemViewHolder(ViewHolder.ViewHolderParams info) {
			super(info);
		}

		@Override
		public RadioItemButton createView() {

			// Style is passed as -1. The text goes through acceptsText, so ampersands are stripped
			// from the start.
			RadioItemButton view = new RadioItemButton(NotesLib.getInstance().getUi(), hwnd, -1);
			view.acceptsText(text);
			return view;
		}

	}
}
