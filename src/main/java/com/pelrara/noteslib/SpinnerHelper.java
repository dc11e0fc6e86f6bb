/*
 * Adapts a drop-down list helper to a spinner, which cannot show "no selection". When nothing is
 * selected, a blank item is appended and selected, and callers never see it because indices are
 * shifted past it and the item count leaves it out. List changes run on the UI thread through
 * runSync. Each setSelection made from code raises pendingSkips, so the onItemSelected it fires is
 * ignored, while user picks go to selectItem.
 */
package com.pelrara.noteslib;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.concurrent.Callable;

public class SpinnerHelper extends NemDropDownHelper implements AdapterView.OnItemSelectedListener {
	/**
	 * The spinner position currently shown, counting the blank item; -1 when the list is empty.
	 */
	private int selectedIndex = -1;
	/**
	 * Position of the blank item, or -1 when there is none; since inserts never land after it, it
	 * stays last.
	 */
	private int blankIndex=-1;
	/**
	 * Time of the last selection made from code; onItemSelected uses it to expire skips and to
	 * drop quick repeats.
	 */
	private long lastSelectTime=0;
	/**
	 * Number of onItemSelected callbacks still expected from setSelection calls made here.
	 */
	private int pendingSkips=0;
	public SpinnerHelper(NotesUI notes, int dropDownFlags, TextInputHost owner) {
		super(notes, dropDownFlags,owner);
	}

	/**
	 * A pos of -1 shows the blank, adding it if needed; -2 deselects without falling back to the
	 * blank; any other pos selects that real item and removes the blank. For example, with items A
	 * and B, selecting -1 appends the blank at 2 and selects it, and a later select of 0 deletes
	 * the blank and shows A.
	 */
	private int selectPosition(int pos){
		int sel;
		if(pos==-1) {
			sel=super.select(pos)[0];
			// A list with items but no blank gets one appended; an empty list has nothing to show,
			// so selectedIndex becomes -1.
			if(blankIndex==-1) {
				if (getItemCount() > 0) {
					blankIndex = super.insertItem(" ", -1);//insert a blank item that stands for "no selection"

					if(blankIndex>-1) {
						selectedIndex = blankIndex;
						((NotesSpinner) owner).setSelection(blankIndex);
					}
					else {
						//no blank item could be inserted, fall back to position 1
						selectedIndex = 1;
						((NotesSpinner) owner).setSelection(1);
					}

					// The setSelection above will fire onItemSelected, and that callback must be
					// skipped.
					pendingSkips++;

				} else {
					selectedIndex = -1;
				}
			}
			else if(blankIndex!=selectedIndex){
				selectedIndex=blankIndex;
				((NotesSpinner) owner).setSelection(selectedIndex);
				pendingSkips++;
			}
		}
		else{
			if(blankIndex!=-1 && pos==blankIndex) pos++;
			if(pos==-2 && selectedIndex==blankIndex){//treated as a deselect
				sel=-1;
			}
			else {
				sel = super.select(pos)[0];
			}

			setBlankSkip(blankIndex==-1||sel!=blankIndex);
			// A real item was selected, so the blank is deleted, and setSelection is called, and a
			// skip counted, only when the shown position changes.
			if(sel>-1){
				if(blankIndex!=-1) {
					super.deleteItem(blankIndex);
					blankIndex = -1;
				}

				setBlankSkip(pos != -2 || selectedIndex == sel);
				if (selectedIndex != sel) {
					selectedIndex = sel;
					((NotesSpinner) owner).setSelection(selectedIndex);
					pendingSkips++;
				}

			}
			else{
				// The selection failed: any request other than -2 falls back to the blank, while
				// -2 returns -1 and leaves the spinner as it is.
				if(pos!=-2)sel=selectPosition(-1);
			}
		}

		lastSelectTime=System.currentTimeMillis();
		return sel;
	}
	public int getSelectedIndex() {
		return selectedIndex;
	}



	/**
	 * Runs the task on the UI thread through NotesUI, passing -1 as the fallback result.
	 */
	protected int runSync(Callable<Integer> task){
		return ui.callOnUi(-1, task);
	}

	@Override
	public void restoreState(SparseArray<Parcelable> container) {
		super.restoreState(container);
		// Saved with nothing selected, the list ends in the blank item, which is the blank again.
		if (selectedIndex == -1 && super.getItemCount() > 0) {
			blankIndex = super.getItemCount() - 1;
			selectedIndex = blankIndex;
			((NotesSpinner) owner).setSelection(blankIndex);
			pendingSkips++;
		}
	}

	/**
	 * Only a true force refreshes the timestamp, which makes onItemSelected ignore a pick within
	 * the next 500 ms.
	 */
	public void markSelectTime(boolean force){
		if(force) lastSelectTime=System.currentTimeMillis();
	}


	@Override
	public String getItemName(int index) {
		return super.getItemName(blankIndex!=-1&&index==blankIndex?index+1:index);
	}

	@Override
	public int deleteItem(int idx) {
		return runSync(new Callable<Integer>() {
			@Override
			public Integer call() {
				Trace.traceJni("NEMSpinnerHelper::listDeleteItem<_impl>");
				int position = idx;
				if (blankIndex!=-1&&position == blankIndex) position = blankIndex + 1;
				int ret = SpinnerHelper.super.deleteItem(position);
				if (ret > -1) {
					if (ret == 0) {//container is empty now
						blankIndex = -1;
						selectPosition(-1);
					} else {
						if (blankIndex != -1) {
							setBlankSkip(blankIndex == selectedIndex);
							if (ret == 1) {//only the blank item is left, remove it as well
								SpinnerHelper.super.deleteItem(-1);

								blankIndex = -1;
								ret = 0;
								selectedIndex = -1;
							} else {
								// Leaves the blank out of the returned count; because the blank is
								// last, removing any real item moves it down by one.
								--ret;
								--blankIndex;
							}

							selectPosition(-1);
						} else if (position == selectedIndex) {
							selectPosition(-1);
						} else if (position < selectedIndex) {
							selectPosition(selectedIndex - 1);
						}
					}
				}
				return ret;
			}
		});
	}

	@Override
	public int[] select(int index){
		// A request for the index already selected returns at once without a trip to the UI
		// thread.
		if(blankIndex!=-1&&blankIndex==index) index++;
		if(selectedIndex==index){
			return new int[]{index};
		}
		final int pos=index;
		return new int[]{runSync(new Callable<Integer>() {
			@Override
			public Integer call()  {
				Trace.traceJni("NEMSpinnerHelper::listSelectItem<_impl>");

				return selectPosition(pos);
			}
		})};
	}


	@Override
	public int insertItem(String text, int idx){
		return runSync(new Callable<Integer>() {
			@Override
			public Integer call()  {
				Trace.traceJni("NEMSpinnerHelper::listInsertItem<_impl>");
				int position = idx;
				boolean blankRemoved=false;
				if (blankIndex != -1 && position > blankIndex) position = blankIndex;//items are never inserted after the blank one
				// With drop-down flag 0x100, an insert at -2 first deletes the blank and clears
				// the selection.
				if (position == -2 && (dropDownFlags & 0x100) == 0x100) {
					if(blankIndex!=-1) {
						SpinnerHelper.super.deleteItem(blankIndex);
						blankIndex = -1;
						blankRemoved = true;
						selectedIndex = -1;
					}
				}
				// A negative position inserts just before the blank, so the blank stays last.
				if(position<=-1&&blankIndex!=-1){
					position=blankIndex;
				}
				int ret = SpinnerHelper.super.insertItem(text, position);
				if(ret>-1) {
					// For example, with the selection at 3 and the insert landing at 1, the
					// selection moves to 4, so the same item stays shown.
					if(blankIndex == -1&&selectedIndex!=-1) {
						//an item inserted at or before the selection moves it down by one
						if (ret <= selectedIndex) {
							selectPosition(selectedIndex + 1);
						}
					}
					else{
						// Either the blank exists, in which case the insert landed before it and
						// it moves down by one, or nothing is selected; in both cases the blank is
						// shown again.
						if(blankIndex!=-1) {
							setBlankSkip(blankIndex == selectedIndex);
							++blankIndex;
						}

						selectPosition(-1);
					}
				}
				else if(blankRemoved){
					selectPosition(-1);
				}
				return ret;
			}
		});
	}
	void setBlankSkip(boolean skip){

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// While skips are pending, callbacks within 3 s are treated as the ones this helper
		// caused: reaching the selected position clears all skips, and any other position uses one
		// up. After 3 s the pending skips are dropped.
		long elapsed=System.currentTimeMillis()-lastSelectTime;
		boolean skip=false;

		if(pendingSkips>0){
			//selections triggered by ourselves are skipped, but only within a reasonable time
			if(elapsed<=3000){
				if(pos==selectedIndex){
					pendingSkips=0;
				}
				else {
					--pendingSkips;
				}
				skip=true;
			}
			else{
				pendingSkips=0;
			}
		}

		// selectedIndex is set before selectPosition, so that call finds no change and does not
		// fire setSelection again.
		if(!skip&&elapsed>500&&pos!=selectedIndex){//avoid double-callbacks
			setBlankSkip(pos!=-1&&pos!=blankIndex);

			selectItem(pos);
			selectedIndex=pos;
			selectPosition(pos);
		}
		if(parent!=null) {
			// Child 0 is the spinner's closed view, and its text size is reset to the helper's
			// size on each selection.
			View selectedView=parent.getChildAt(0);
			if(selectedView instanceof TextView){//single line text view
				((TextView) selectedView).setTextSize(textSize);
			}
		}
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public int getItemCount() {
		// Leaves the blank item out of the count reported to callers.
		int ret= super.getItemCount();
		return blankIndex!=-1?ret-1:ret;
	}

	@Override
	protected View decorateView(View view, boolean dropDown){
		// Only the closed view loses its left padding; drop-down rows keep theirs.
		if(!dropDown){
			view.setPadding(0,paddingTop,paddingRight,paddingBottom);
		}
		return view;
	}
}
