/*
 * Shows non-editable text for a window handle, whose style bits choose the alignment, the
 * stripping of ampersands and a rounded transparent background. Its font is a NEMFont mapped onto
 * typeface, size, color and paint flags. createFactory picks, from the style, which view holder
 * builds the control. Text and length limits run on the UI thread through NotesUI, and the font is
 * saved and restored with the view hierarchy under a key built from the handle.
 */
package com.pelrara.noteslib;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class StaticText extends AppCompatTextView implements TextInputHost, NEMFont.FontListener {

	boolean hasBackground=false;
	private int hwnd;
	private NotesUI notes;
	private int styleFlags;
	private int extraFlags;

	/**
	 * Style bits 9 both set, or the top bit of the extra flags, select the window holder;
	 * otherwise style bits 3 both set make an image item, and everything else builds a StaticText.
	 * For example, style 0x0B matches 9 first and never reaches the image case.
	 */
	public static ViewHolder<? extends View> createFactory(ViewHolder.ViewHolderParams params){
		if((params.style&9)==9
				||(params.extraFlags&0x80000000)==Integer.MIN_VALUE){
			return new StaticTextViewHolder(params);
		}
		else{
			if((params.style&3)==3){//image item
				return NEMImageItem.createFactory(params);
			}
			else{
				return new StaticTextFactory(params);
			}
		}

	}

	private static class StaticTextFactory extends ViewHolder.TypedViewHolder<StaticText> {

		StaticTextFactory(ViewHolder.ViewHolderParams params) {
			super(params);
		}

		@Override
		public StaticText createView() {
			return new StaticText(NotesLib.getInstance().getUi(), hwnd,style,extraFlags, text);
		}

	}
	private static class StaticTextViewHolder extends NotesBaseWindow.NotesWindowFactory<NotesBaseWindow>{
		StaticTextViewHolder(ViewHolder.ViewHolderParams params) {
			super(params);
		}

		@Override
		public boolean usesTouchListener() {
			return false;
		}
	}

	public StaticText(NotesUI notes, int hwnd, int styleFlags, int extraFlags, String text) {
		super(notes.activity);
		this.hwnd=hwnd;
		this.notes=notes;
		this.styleFlags=styleFlags;
		this.extraFlags=extraFlags;


		// Bit 1 centers the text and takes precedence over bit 2, which aligns it right.
		if((styleFlags&1)==1){
			setGravity(Gravity.CENTER_HORIZONTAL);
		}
		else if((styleFlags&2)==2){
			setGravity(Gravity.RIGHT);
		}

		if((extraFlags&0x80000000)==Integer.MIN_VALUE){//control has a background
			hasBackground=true;
			GradientDrawable draw = new GradientDrawable();
			draw.setCornerRadius(20);
			draw.setColor(Color.WHITE);
			// An alpha of 0 makes the white rounded fill fully transparent.
			draw.setAlpha(0);
			setBackground(draw);
		}
		setText(stripMnemonic(text));
		setFont(NEMFont.getDefault());
	}

	/**
	 * Unless style bit 0x80 is set, every ampersand is removed, so "&File" shows as "File"; null
	 * or empty text is returned as it is.
	 */
	String stripMnemonic(String s){
		if((styleFlags & 0x80)==0) {
			if (!TextUtils.isEmpty(s) && s.contains("&")) {
				s=s.replaceAll("&","");
			}
		}
		return s;
	}

	/**
	 * Only a positive size and a nonzero color are applied, so a zero keeps the view's current
	 * value; underline and strikeout are added to the paint flags and never cleared here.
	 */
	public static void applyFont(NEMFont notesFont, TextView view){
		Typeface tf=notesFont.createTypeface();

		view.setTypeface(tf);
		if(notesFont.size>0){
			view.setTextSize(NotesLib.getInstance().toTextSize(notesFont.size));

		}
		if(notesFont.color!=0){
			view.setTextColor(notesFont.color);
		}
		if((notesFont.style&4)==4){//underline
			view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		if((notesFont.style&8)==8){//strikeout
			view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		}
	}

	NEMFont font;
	@Override
	public void setFont(NEMFont notesFont){
		font=notesFont;
		applyFont(notesFont,this);

	}
	@Override
	public boolean acceptsText(String s) {
		// Returns true once the text is set on the UI thread; FALSE is passed to callOnUi as the
		// fallback.
		return notes.callOnUi(Boolean.FALSE,()->{
			Trace.traceJni("NEMStaticText::setWindowText<_impl>");
			setText(stripMnemonic(s));
			return true;
		});


	}

	@Override
	public int getHwnd() {
		return hwnd;
	}

	@Override
	public void setAttribute(int attributeId, Object value) {

	}

	@Override
	public void setTextLimit(int textLimit) {
		notes.callOnUiAndWait(()->{
			Trace.traceJni("NEMStaticText::setTextLimit<_impl>");
			// A limit of zero or less removes the cap by using Integer.MAX_VALUE; the new filter
			// array replaces any earlier filters.
			setFilters(new InputFilter[]{new InputFilter.LengthFilter(textLimit<=0?Integer.MAX_VALUE:textLimit)});
			return true;
		});

	}

	public NEMFont getFont() {
		return font;
	}

	@Override
	public void restoreHierarchyState(SparseArray<Parcelable> container) {
		super.restoreHierarchyState(container);
		// The font is restored only when the entry under this hwnd's key is a NEMFont.
		Parcelable parc=container.get(NotesBaseWindow.savedStateKey(getHwnd()));
		if(parc instanceof NEMFont) {
			setFont((NEMFont) parc);
		}
	}

	@Override
	public void saveHierarchyState(SparseArray<Parcelable> container) {
		super.saveHierarchyState(container);
		if(font!=null) {
			container.put(NotesBaseWindow.savedStateKey(getHwnd()), font);
		}
	}
}
