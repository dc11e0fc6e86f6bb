/*
 * Feeds the HorizontalMenu option list into the RecyclerView, one TextView row per option in list
 * order. Each bound row shows its label, carries its option id as a tag and uses the same click
 * listener, so every tap reaches the popup's single handler.
 */
package com.pelrara.horizontalMenu;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrara.noteslib.LayoutIds;

import java.util.ArrayList;

public class MenuOptionsAdapter extends RecyclerView.Adapter<MenuOptionViewHolder>
{
	private final View.OnClickListener clickListener;
	private final ArrayList<MenuOption> options;
	
	MenuOptionsAdapter(ArrayList<MenuOption> options, View.OnClickListener clickListener)
	{
		this.options = options;
		this.clickListener = clickListener;
	}
	
	@Override
	public void onBindViewHolder(MenuOptionViewHolder holder, int position)
	{
		holder.textView.setText(options.get(position).label);
		holder.bind(options.get(position).optionId, clickListener);
	}
	
	@Override
	public MenuOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{ TextView optionView = (TextView) LayoutInflater.from(parent.getContext()).inflate(LayoutIds.menuOption, parent, false);
        return new MenuOptionViewHolder(optionView);
    }

    @Override
    public int getItemCount()
    {
        return options.size();
    }
}
