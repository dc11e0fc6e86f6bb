package com.pelrara.noteslib;

import android.graphics.Point;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Drop-down list without a text field, the combo box style 3. Items, selection and font live in
 * SpinnerHelper, which also receives the item selections.
 */
class NotesSpinner extends AppCompatSpinner implements TextInputHost, ListItemSource, PointMapper, NEMFont.FontListener {
    private SpinnerHelper model;
    private NotesUI notes;
    private int hwnd;

    public NotesSpinner(NotesUI ui, int hwnd, int style) {
        super(ui.activity);
        notes = ui;
        this.hwnd = hwnd;
        // The model must exist before the adapter and the listener are taken from it.
        model = new SpinnerHelper(notes, style, this);
        setAdapter(model.getAdapter());
        setOnItemSelectedListener(model);
        setFont(new NEMFont("Default User Interface", 0, 0, 13));
    }

    public static ViewHolder<? extends View> createFactory(ViewHolder.ViewHolderParams params) {
        return new NotesSpinnerFactory(params);
    }

    private static class NotesSpinnerFactory extends ViewHolder.TypedViewHolder<NotesSpinner> {
        NotesSpinnerFactory(ViewHolder.ViewHolderParams params) {
            super(params);
        }

        @Override
        public NotesSpinner createView() {
            NotesUI notes = NotesLib.getInstance().getUi();
            return new NotesSpinner(notes, hwnd, style);
        }
    }

    @Override
    public Point toPoint(int width, int height) {
        return model.computeNewSize(width, height);
    }

    @Override
    public int setItemData(int index, long data) {
        return model.setItemData(index, data);
    }

    @Override
    public boolean acceptsText(String text) {
        // The shown text is always the selected item, which the model has already set.
        return true;
    }

    @Override
    public String getItemName(int index) {
        return model.getItemName(index);
    }

    @Override
    public int getHwnd() {
        return hwnd;
    }

    @Override
    public long getItemData(int index) {
        return model.getItemData(index);
    }

    @Override
    public int deleteItem(int index) {
        return model.deleteItem(index);
    }

    @Override
    public int[] select(int index) {
        return model.select(index);
    }

    @Override
    public int findIndex(String text, int start, int mode) {
        return model.findIndex(text, start, mode);
    }

    @Override
    public int insertItem(String text, int position) {
        return model.insertItem(text, position);
    }

    @Override
    public int getItemCount() {
        return model.getItemCount();
    }

    @Override
    public void setAttribute(int attributeId, Object value) {
    }

    @Override
    public void setTextLimit(int limit) {
    }

    @Override
    public void restoreHierarchyState(SparseArray<Parcelable> container) {
        super.restoreHierarchyState(container);
        // Selection callbacks that the restore itself causes are not taken for user picks. The
        // model re-selects its item through this view as a ListItemSource.
        model.markSelectTime(true);
        model.restoreState(container);
    }

    @Override
    public void saveHierarchyState(SparseArray<Parcelable> container) {
        model.saveStateTo(container);
        super.saveHierarchyState(container);
    }

    @Override
    public void setFont(NEMFont nemFont) {
        model.setFont(nemFont);
        // Rows take the font when they are drawn again.
        model.getAdapter().notifyDataSetChanged();
    }
}
