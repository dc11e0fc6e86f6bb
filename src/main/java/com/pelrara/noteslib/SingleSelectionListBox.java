package com.pelrara.noteslib;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SingleSelectionListBox extends NEMListBox {

	SingleSelectionListBox(NotesUI ui, int hwnd, int style) {
		super(ui, hwnd, style);
	}

	public static ViewHolder<SingleSelectionListBox> createFactory(ViewHolder.ViewHolderParams info) {
		return new SingleSelectionListBoxFactory(info);
	}

	private Boolean selectItem(int index) {
		Trace.traceJni("NEMSingleSelectionListBox::listSelectItem<_impl>");
		// An index of -1 clears the checked item instead of setting one.
		if (index == -1) {
			listView.clearChoices();
		} else {
			listView.setItemChecked(index, true);
		}
		return true;
	}

	@Override
	AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
				View view = notesUi.findHwndAncestor(SingleSelectionListBox.this);

				if (view != null) {
					// In single-choice mode the ListView has already checked the row before this
					// runs, so only the model follows it.
					list.select(position);
					final NotesUI.WindowTag tag = (NotesUI.WindowTag) view.getTag();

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
		// An index of -2 only asks for the selection, as in MultiSelectListBox.
		if (index == -2) {
			return new int[]{list.getSelectedIndex()};
		}
		int[] result = list.select(index);
		// The model answers -1 for any index out of range, and the view then clears its checked
		// row to match.
		final int checked = result[0];
		notesUi.callOnUiAndWait(() -> selectItem(checked));
		return result;
	}

	/**
	 * An insert or a removal moves the selection, which the model finds again by its text: the
	 * checked row follows it, as MultiSelectListBox rebuilds its checks.
	 */
	private void syncCheckedItem() {
		notesUi.callOnUiAndWait(() -> selectItem(list.getSelectedIndex()));
	}

	@Override
	public int insertItem(String text, int position) {
		int index = super.insertItem(text, position);
		syncCheckedItem();
		return index;
	}

	@Override
	public int deleteItem(int index) {
		int count = super.deleteItem(index);
		syncCheckedItem();
		return count;
	}

	@Override
	int getDefaultChoiceMode() {
		return ListView.CHOICE_MODE_SINGLE;
	}

	private static class SingleSelectionListBoxFactory extends ViewHolder.TypedViewHolder<SingleSelectionListBox> {

		SingleSelectionListBoxFactory(ViewHolder.ViewHolderParams info) {
			super(info);
		}

		@Override
		public SingleSelectionListBox createView() {
			return new SingleSelectionListBox(NotesLib.getInstance().getUi(), hwnd, style);
		}

	}

}
