package com.pelrara.noteslib;

/**
 * The list calls that the engine makes on a list or combo box control, by item index.
 */
interface ListItemSource {
	int handleKey(int index, long timestamp);
	String getItemName(int index);
	long getItemId(int index);
	int getItemState(int index);
	int[] select(int index);
	int findIndex(String text, int start, int mode);
	int lookupIndex(String text, int position);
	int getItemCount();
}
