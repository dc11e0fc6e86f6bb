/*
 * A list row that implements Checkable so a ListView in a choice mode can mark it. setChecked
 * shows the state as a light gray background when checked and white otherwise, and toggle flips
 * it.
 */
package com.pelrara.noteslib;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;

public class ListViewItem extends ConstraintLayout implements Checkable
{
	boolean checked;
	public ListViewItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void setChecked(boolean checked)
	{
		this.checked = checked;
		if (checked)
			setBackgroundColor(Color.LTGRAY);
		else
			setBackgroundColor(Color.WHITE);
	}

	@Override
	public void toggle()
	{
		setChecked( !checked );
	}
}
