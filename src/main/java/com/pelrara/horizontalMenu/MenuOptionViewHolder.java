/*
 * Holds one option's TextView; bind stores the option id as the view's tag so the one shared click
 * listener can tell which option was tapped.
 */
package com.pelrara.horizontalMenu;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class MenuOptionViewHolder extends RecyclerView.ViewHolder
{
	final TextView textView;
	
	MenuOptionViewHolder(TextView textView)
	{
		super(textView);
		this.textView = textView;
	}
	
	void bind(Integer optionId, View.OnClickListener clickListener)
	{
		textView.setTag(optionId);
		textView.setOnClickListener(clickListener);
	}
	
}
