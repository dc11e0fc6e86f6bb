/*
 * Keeps a multi-selection of item positions on the list model and hands it back as int arrays.
 * Before the items change, saveSelection turns each selected index into its item text. Afterwards
 * restoreSelection maps those texts back to their new positions, so the selection follows the
 * items rather than their places.
 */
package com.pelrara.noteslib;

import android.os.Parcel;

import java.util.ArrayList;

public class IntSelectionState extends NEMListModel
{
	private ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
	private ArrayList<String> savedKeys;

	IntSelectionState(int sortMode)
	{
		super(sortMode);
	}

	public void addSelection(int index)
	{
		selectedIndices.add(index);
	}
	
	public int[] getSelectedIndices()
	{
		int[] indices= new int[selectedIndices.size()];
		for (int i=0; i<selectedIndices.size(); i++)
		{
			indices[i]=selectedIndices.get(i);
		}
		return indices;
	}
	
	public void removeSelection(int index)
	{
		// Boxing picks remove(Object), which drops the first equal value; an int argument would
		// remove by position instead.
		selectedIndices.remove(new Integer(index));
	}
	
	@Override
	public int[] select(int index)
	{
		switch (index)
		{
		case -2:
			break;
		case -1:
			selectedIndices.clear();
			break;
		default : if (index < items.size())
		{
			if (selectedIndices.contains(index))
			{
				selectedIndices.remove(new Integer(index));
			}
			else
			{
				selectedIndices.add(index);
			}
		}
		}
		return getSelectedIndices();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeList(selectedIndices);
	}
	
	@Override
	void restoreSelection()
	{
		if (savedKeys != null)
		{
			selectedIndices.clear();
			// Get the selected items by name
			for (String key : savedKeys)
			{
				// Items whose text is no longer found are left out of the restored selection.
				int index = this.findIndex(key, -1, 0);
				if (index >= 0)
				{
					selectedIndices.add(index);
				}
			}
			savedKeys = null;
		}
		else
		{
			selectedIndices.clear();
		}
	}
	
	@Override
	void saveSelection()
	{
		if (selectedIndices.size() > 0)
		{
			savedKeys = new ArrayList<String>();
			// Get the selected items by name
			for (int key : selectedIndices)
			{
				savedKeys.add(getItemText(key));
			}
		}
	}
}
