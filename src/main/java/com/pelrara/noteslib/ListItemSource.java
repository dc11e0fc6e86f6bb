package com.pelrara.noteslib;

/**
 * The list calls that the engine makes on a list or combo box control, by item index.
 */
interface ListItemSource {
	int setItemData(int index, long data);
	String getItemName(int index);
	long getItemData(int index);
	int deleteItem(int index);
	int[] select(int index);
	int findIndex(String text, int start, int mode);
	int insertItem(String text, int position);
	int getItemCount();
}
