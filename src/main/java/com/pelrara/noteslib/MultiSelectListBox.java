/*
 * A multiple-choice list box whose selection is held in an IntSelectionState model and mirrored
 * onto the ListView's checked positions. A tap reads the check state the ListView has just
 * toggled, stores it in the model and posts a notification to the native ancestor window. select,
 * insertItem and deleteItem update the model through the superclass, then re-apply checks on the
 * UI thread and wait for that to finish. model is a typed alias of the inherited list and is
 * re-read after state restore, so the two stay the same object.
 */
package com.pelrara.noteslib;

import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MultiSelectListBox extends NEMListBox {

	IntSelectionState model;

	MultiSelectListBox(NotesUI ui, int hwnd, int style) {
		super(ui, hwnd, style);
		// The cast holds as long as list was built by createList below.
		model = (IntSelectionState) list;
	}

	public static ViewHolder<MultiSelectListBox> createFactory(ViewHolder.ViewHolderParams info) {
		return new MultiSelectListBoxFactory(info);
	}

	private Boolean selectItem(int index, boolean state) {
		Trace.traceJni("NEMMultipleSelectionListBox::listSelectItem<_impl>");
		// Index -1 clears every check; any other index sets that single row to the given state.
		if (index == -1) {
			listView.clearChoices();
		} else {
			listView.setItemChecked(index, state);
		}
		return true;
	}

	/**
	 * Rebuilds the checks from scratch from the model's indices. This drops checks left at
	 * positions that an insert or delete has shifted.
	 */
	private Boolean syncCheckedItems() {
		listView.clearChoices();
		for (int index : model.getSelectedIndices()) {
			listView.setItemChecked(index, true);
		}
		return true;
	}

	private void scheduleSync() {
		// Blocks the calling thread until the UI thread has applied the checks.
		notesUi.callOnUiAndWait(this::syncCheckedItems);
	}

	@Override
	AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
				// The model is updated only when the list sits under a native window view;
				// otherwise a tap changes just the ListView.
				View view = notesUi.findHwndAncestor(MultiSelectListBox.this);

				if (view != null) {
					// In multiple-choice mode the ListView toggles the row's check before calling
					// this listener, so isItemChecked already gives the new state.
					if (isItemChecked(position)) {
						model.addSelection(position);
					} else {
						model.removeSelection(position);
					}
					final NotesUI.WindowTag tag = (NotesUI.WindowTag) view.getTag();

					// The notification names the ancestor's handle and this control's handle, and
					// is queued rather than sent inline.
					MessageQueue.getInstance().post(new Runnable() {

						@Override
						public void run() {
							notesUi.jniPostNotificationCommand(tag.hwnd, hwnd, -1, 1);
						}

					}, false);
				}
			}
		};
	}

	@Override
	public int[] select(int index) {
		int[] result = list.select(index);
		// For index -2 only the model's result is returned, and the ListView is left unchanged.
		if (index == -2) {
			return result;
		}
		// Toggles the row: the new state is the inverse of its current check, read on the calling
		// thread. For example, a checked row 3 becomes unchecked.
		final boolean state = !isItemChecked(index);
		notesUi.callOnUiAndWait(() -> selectItem(index, state));
		return result;
	}

	@Override
	public int insertItem(String text, int position) {
		int index = super.insertItem(text, position);
		// A negative index means the insert failed, so no resync is done.
		if (index >= 0) {
			scheduleSync();
		}
		return index;
	}

	@Override
	public int deleteItem(int index) {
		int count = super.deleteItem(index);
		// A removal moves the selection too (the model finds it again by its texts).
		if (count > -1) {
			scheduleSync();
		}
		return count;
	}

	@Override
	NEMListModel createList(int sortMode) {
		return new IntSelectionState(sortMode);
	}

	@Override
	public void restoreHierarchyState(SparseArray<Parcelable> container) {
		super.restoreHierarchyState(container);
		model = (IntSelectionState) list;
	}

	boolean isItemChecked(int position) {
		// Positions missing from the sparse array count as unchecked.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		int index = checked.indexOfKey(position);
		if (index >= 0) {
			return checked.valueAt(index);
		}
		return false;
	}

	@Override
	int getDefaultChoiceMode() {
		// Multiple choice mode makes the ListView keep several checked positions at once.
		return ListView.CHOICE_MODE_MULTIPLE;
	}

	private static class MultiSelectListBoxFactory extends ViewHolder.TypedViewHolder<MultiSelectListBox> {

		MultiSelectListBoxFactory(ViewHolder.ViewHolderParams info) {
			super(info);
		}

		@Override
		public MultiSelectListBox createView() {
			return new MultiSelectListBox(NotesLib.getInstance().getUi(), hwnd, style);
		}

	}

}
