/*
 * Keeps a drop-down list's items, selection, item data and font in an NEMListModel, and mirrors
 * the items into a lazily built ArrayAdapter that shows them. Insert and delete change the model
 * first, then block until a task run through `ui.runOnUiThread` has rebuilt the adapter from the
 * model. Selections store the text and push it to the owning TextInputHost; `selectItem` also
 * notifies the owner's ancestor window. The single-line height is measured from an adapter row and
 * cached until the font changes. The model itself is saved to and restored from a SparseArray
 * under a key derived from the owner's hwnd.
 */
package com.pelrara.noteslib;

import android.graphics.Point;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class NemDropDownHelper implements ListItemSource, NEMFont.FontListener {
    final NotesUI ui;
    /**
     * Stays null until the first selection; `select(-2)` reads null as no selection.
     */
    private String selectedText = null;
    private ArrayAdapter adapter;
    private NEMListModel model;
    final TextInputHost owner;
    final int dropDownFlags;
    /**
     * -1 means not captured yet. The adapter takes each padding side from the first row view it
     * styles and reuses it for every later row.
     */
    protected int paddingLeft = -1;
    protected int paddingRight = -1;
    protected int paddingTop = -1;
    protected int paddingBottom = -1;
    protected float textSize;
    /**
     * 0 means not measured; `setFont` sets it back to 0 so the next `measureLineHeight` measures
     * again.
     */
    private int lineHeight;
    int additionalHeight = 0;

    public NemDropDownHelper(NotesUI ui, int dropDownFlags, TextInputHost owner) {
        this.ui = ui;
        // Bit 0x100 of the flags selects the model's sort mode.
        int sortMode = ((dropDownFlags & 0x100) == 256) ? 1 : 0;
        this.dropDownFlags = dropDownFlags;
        model = new NEMListModel(sortMode);
        this.owner = owner;
        NotesLib notesLib = ui.notesLib;
        // Without a NotesLib the text size stays 0.
        if (null != notesLib) {
            this.textSize = notesLib.toTextSize(10);
        }
    }

    /**
     * Clears the adapter and refills it from the model's items, then notifies once. It returns
     * TRUE so it can run as a FutureTask.
     */
    private Boolean refreshAfterDelete() {
        Trace.traceJni("NEMDropDownHelper::listDeleteItem<_impl>");
        getAdapter().clear();
        getAdapter().addAll(model.getItems());
        getAdapter().notifyDataSetChanged();
        return Boolean.TRUE;
    }

    private Boolean refreshAfterInsert() {
        Trace.traceJni("NEMDropDownHelper::listInsertItem<_impl>");
        getAdapter().clear();
        getAdapter().addAll(model.getItems());
        getAdapter().notifyDataSetChanged();
        return Boolean.TRUE;
    }

    /**
     * Acts only when the model accepts the position and its text differs from the current
     * selection. The text changed event is posted first; its runnable then sends two commands, 1
     * then 8, to the nearest hwnd ancestor of the owner view.
     */
    public void selectItem(final int position) {
        if (model.select(position)[0] > -1) {
            final String text = getItemName(position);
            if (!text.equals(getSelectedText())) {
                setSelectedText(text);
                owner.acceptsText(selectedText);
                if (owner instanceof View) {
                    final View ancestor = ui.findHwndAncestor((View) owner);
                    if (ancestor != null) {
                        ui.postTextChanged(owner.getHwnd(), selectedText, new Runnable() {
                            @Override
                            public void run() {
                                NotesUI.WindowTag ancestorTag = (NotesUI.WindowTag) ancestor.getTag();
                                ui.jniPostNotificationCommand(ancestorTag.hwnd, owner.getHwnd(),
                                        -1,
                                        1);
                                ui.jniPostNotificationCommand(ancestorTag.hwnd, owner.getHwnd(),
                                        -1,
                                        8);
                            }
                        });
                    }
                }

            }
        }
    }

    @Override
    public int setItemData(int index, long data) {
        return model.setItemData(index, data);
    }

    public int getAdditionalHeight() {
        return additionalHeight;
    }

    @Override
    public String getItemName(final int index) {
        return model.getItemName(index);
    }

    public String getSelectedText() {
        return this.selectedText;
    }

    public Parcelable getParcelableState() {
        return null == model ? null : model.getStoredState();
    }

    public NEMFont getFont() {
        return model.getFont();
    }

    @Override
    public long getItemData(int index) {
        return model.getItemData(index);
    }

    /**
     * On success the caller waits for the UI-thread rebuild. Interrupts and execution failures are
     * logged, cancellation is ignored, and the model's result is returned in every case.
     */
    @Override
    public int deleteItem(final int index) {
        int result = model.deleteItem(index);
        if (result > -1 && getAdapter() != null) {
            FutureTask<Boolean> futureTask = new FutureTask<>(this::refreshAfterDelete);
            postTask(futureTask);
            try {
                futureTask.get();
            } catch (InterruptedException | ExecutionException e) {
                Trace.logThrowable(e);
            } catch (CancellationException ignore) {
            }
        }
        return result;
    }

    /**
     * Measures row 0 twice: once with its minimum heights, which gives `lineHeight`, and once with
     * them set to 0. For example, 48 and then 38 gives `additionalHeight` 10. If the second height
     * is not smaller, `additionalHeight` keeps its earlier value. An empty adapter gets a
     * temporary placeholder row that is cleared afterwards.
     */
    int measureLineHeight() {
        if (this.lineHeight == 0) {
            boolean cleanup = false;
            if (getAdapter().getCount() == 0) {
                // prepare an item for display
                getAdapter().add("XXXXX");
                cleanup = true;
            }
            TextView view = (TextView) (getAdapter().getView(0, null, null));
            int minHeight = view.getMinHeight();
            int minimumHeight = view.getMinimumHeight();
            view.setText("XXXXX");
            view.measure(0, 0);
            this.lineHeight = view.getMeasuredHeight();

            //check, if one line of text needs less height
            view.setMinHeight(0);
            view.setMinimumHeight(0);
            view.measure(0, 0);
            int measuredHeight = view.getMeasuredHeight();
            if (measuredHeight < lineHeight) {
                additionalHeight = lineHeight - measuredHeight;
            }

            //restore values
            view.setMinHeight(minHeight);
            view.setMinimumHeight(minimumHeight);
            if (cleanup) {
                getAdapter().clear();
            }
            Trace.fineIfEnabled("getHeightOfOneTextLine", ": " + owner.getHwnd() + " getHeightOfOneTextLine text=" + lineHeight + ", additionalHeight=" +
                    additionalHeight);
        }
        return lineHeight;
    }

    /**
     * -2 only looks up the index of the current text and changes nothing. Any other index selects
     * it, or on rejection clears the text to "", pushes "" to the owner and returns {-1}.
     */
    @Override
    public int[] select(int index) {
        int idx = -1;
        if (index == -2) {
            // -2 selects the index of the currently selected text; with no text yet there is none
            idx = getSelectedText() == null ? -1 : model.indexOfText(getSelectedText());
            return new int[] {idx};
        } else {
            idx = model.select(index)[0];
            if (idx > -1) {
                final String text = getItemName(index);
                setSelectedText(text);
                // Push selected txt to owner
                owner.acceptsText(text);
                return new int[] {idx};
            } else {
                setSelectedText("");
                owner.acceptsText("");
                return new int[] {-1};
            }
        }
    }

    @Override
    public int findIndex(String text, int start, int mode) {
        return model.findIndex(text, start, mode);
    }


    /**
     * Created on first use. Notify-on-change is off, so `add` and `clear` stay silent until
     * `notifyDataSetChanged` is called explicitly.
     */
    public ArrayAdapter getAdapter() {
        if (this.adapter == null) {
            this.adapter = new DropDownAdapter();
            adapter.setNotifyOnChange(false);
        }
        return this.adapter;
    }

    @Override
    public int insertItem(String text, int position) {
        // Like deleteItem, this blocks until the UI thread has rebuilt the adapter.
        final int index = model.insertItem(text, position);
        // Only a non-negative index from the model triggers the adapter rebuild.
        if (index > -1) {
            FutureTask<Boolean> futureTask = new FutureTask<>(this::refreshAfterInsert);
            postTask(futureTask);
            try {
                futureTask.get();
            } catch (InterruptedException | ExecutionException e) {
                Trace.logThrowable(e);
            } catch (CancellationException ignore) {
            }
        }
        return index;
    }

    @Override
    public int getItemCount() {
        return model.size();
    }

    /**
     * A null font gives a text size of 0. Either way the cached line height is dropped.
     */
    @Override
    public void setFont(NEMFont font) {
        Trace.fineIfEnabled("setFont", ": " + owner.getHwnd() + "," + font);
        model.setFont(font);
        if (font != null) {
            textSize = ui.notesLib.toTextSize(font.size);
        } else {
            textSize = 0;
        }
        lineHeight = 0;
    }

    /**
     * Forces the height to exactly one measured line and leaves the width as given. It returns
     * null when the height already matches; for example, a height of 40 with a 48 line gives
     * (width, 48).
     */
    public Point computeNewSize(int width, int height) {
        int minMeasure = measureLineHeight();

        Trace.fineIfEnabled("onNewSize", ": " + owner.getHwnd() + " onNewSize w=" + width + ",h=" + height);
        boolean mustResize = (height != minMeasure);
        height = minMeasure;
        if (mustResize) {
            Trace.fineIfEnabled("onNewSize", ": " + owner.getHwnd() + " onNewSize new size is w=" + width + ",h=" + height);
            return new Point(width, height);
        }
        return null;
    }

    public void restoreState(SparseArray<Parcelable> container) {
        // The current model is the default value, so a missing key still passes the type check and
        // simply reloads the same model.
        Object restoredObject = container.get(NotesBaseWindow.savedStateKey(owner.getHwnd()), model);
        if (!(restoredObject instanceof NEMListModel)) {
            Trace.info("NEMDropDownHelper", "**ERROR**:Unexpected object " + restoredObject + " during restore");
        } else {
            // After swapping the model, the adapter is rebuilt, a stored selection is reapplied
            // through the owner (only when the owner is a ListItemSource), and the font is set
            // again, which also resets the line height.
            model = (NEMListModel) restoredObject;
            getAdapter().clear();
            getAdapter().addAll(model.getItems());
            getAdapter().notifyDataSetChanged();
            int index = model.getSelectedIndex();
            if (index >= 0) {
                if (owner != null && (owner instanceof ListItemSource)) {
                    ((ListItemSource) owner).select(index);
                }
            }
            setFont(model.getFont());
        }
    }

    void postTask(FutureTask<?> task) {
        ui.runOnUiThread(task);
    }

    public void saveStateTo(SparseArray<Parcelable> container) {
        // Stores the model object itself under the owner's hwnd key, the same key `restoreState`
        // reads.
        container.put(NotesBaseWindow.savedStateKey(owner.getHwnd()), model);
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
    }

    public void setStoredState(Parcelable parcelable) {
        if (null != model) {
            model.setStoredState(parcelable);
        }
    }

    /**
     * Hook returning the row unchanged; `dropDown` tells whether the row is for the open list or
     * for the collapsed view.
     */
    protected View decorateView(View view, boolean dropDown) {
        return view;
    }

    /**
     * Rows use the platform layout `simple_list_item_1`. Both row paths get the shared padding and
     * the model's font, if any, and then pass through `decorateView`.
     */
    public class DropDownAdapter extends ArrayAdapter {
        public DropDownAdapter() {
            super(ui.activity, android.R.layout.simple_list_item_1);
        }

        private void applyPadding(TextView view) {
            if (paddingLeft < 0) {
                paddingLeft = view.getPaddingLeft();
            }
            if (paddingRight < 0) {
                paddingRight = view.getPaddingRight();
            }
            if (paddingTop < 0) {
                paddingTop = view.getPaddingTop();
            }
            if (paddingBottom < 0) {
                paddingBottom = view.getPaddingBottom();
            }
            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            TextView item = (TextView) (super.getDropDownView(position, convertView, parent));
            applyPadding(item);
            NEMFont nemFont = getFont();
            if (nemFont != null) {
                StaticText.applyFont(nemFont, item);
            }
            return decorateView(item, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView item = (TextView) super.getView(position, convertView, parent);
            applyPadding(item);
            NEMFont nemFont = getFont();
            if (nemFont != null) {
                StaticText.applyFont(nemFont, item);
            }
            return decorateView(item, false);
        }
    }

}
