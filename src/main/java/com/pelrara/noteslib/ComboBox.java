/*
 * Builds an editable combo box from an inflated layout that holds a TextView, plus a
 * ListPopupWindow for the list. Items, item data, selection, font and saved state are handed to
 * NemDropDownHelper. Each text change runs through a TextWatcher, which stores the text, tells the
 * model and posts the text to NotesUI; notification 5 follows only when a change is real and not
 * part of a state restore. Done, Send, Next or Enter posts notifications 1 and then 8 to the
 * parent window. acceptsText() and setTextLimit() do their work through NotesUI's callOnUi
 * helpers.
 */
package com.pelrara.noteslib;

import android.graphics.Point;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

class ComboBox extends RelativeLayout implements TextInputHost, ListItemSource, PointMapper, NEMFont.FontListener {
    private NemDropDownHelper model;
    private TextView textView;
    private ListPopupWindow dropdown;
    private boolean restoring;
    private NotesUI notes;
    private int hwnd;
    private int style;
    private String text;

    public ComboBox(NotesUI ui, int hwnd, int style) {
        super(ui.activity);
        notes = ui;
        this.hwnd = hwnd;
        this.style = style;
        initViews();
    }

    public static ViewHolder<? extends View> createPeerFactory(ViewHolder.ViewHolderParams params) {
        // The low four bits of the style pick the peer: for example 0x12 gives 2, a ComboBox, and
        // 3 gives a spinner. Any other value gives a plain base window.
        switch (params.style & 0xf) {
            default:
                return NotesBaseWindow.factory(params);
            case 2:
                return new ComboBoxFactory(params);
            case 3:
                return NotesSpinner.createFactory(params);
        }
    }

    private static class ComboBoxFactory extends ViewHolder.TypedViewHolder<ComboBox> {
        ComboBoxFactory(ViewHolder.ViewHolderParams params) {
            super(params);
        }

        @Override
        public ComboBox createView() {
            // The view is built with the library singleton's NotesUI and the holder's hwnd and
            // style.
            NotesUI notes = NotesLib.getInstance().getUi();
            return new ComboBox(notes, hwnd, style);
        }
    }

    private void postTextChange(boolean sendNotify) {
        // Without a window ancestor, neither the text nor a notification is posted.
        final View parent = notes.findHwndAncestor(this);
        if (parent != null) {
            final NotesUI.WindowTag tag = (NotesUI.WindowTag) parent.getTag();
            // The notification to the parent runs as the completion callback of postTextChanged,
            // so it comes after the text itself is posted.
            Runnable postEnd = sendNotify ?
                () -> notes.jniPostNotificationCommand(tag.hwnd, hwnd, -1, 5) :
                null;
            notes.postTextChanged(hwnd, text, postEnd);
        }
    }

    private Boolean applyTextLimit(int limit) {
        Trace.traceJni("NEMComboBox::setTextLimit<_impl>");
        // Zero or a negative limit means no practical limit: 0 becomes Integer.MAX_VALUE.
        if (limit <= 0)
            limit = Integer.MAX_VALUE;
        // This replaces every filter on the text view with a single length filter.
        textView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        return true;
    }

    private Boolean applyWindowText(String text) {
        Trace.traceJni("NEMComboBox::setWindowText<_impl>");
        // text is set before setText(), so the TextWatcher that setText() fires sees no change and
        // posts the text without notification 5.
        this.text = text;
        // When the text already matches, setText() is skipped and no TextWatcher callback runs.
        if (!text.equals(textView.getText().toString())) {
            textView.setText(text);
        }
        return true;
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
    public boolean acceptsText(final String text) {
        Callable<Boolean> task = () -> applyWindowText(text);
        return notes.callOnUi(true, task);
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
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the normal measure, the combo box takes exactly the text view's measured width and
        // height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (textView != null) {
            textView.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(textView.getMeasuredWidth(), textView.getMeasuredHeight());
        }
    }

    @Override
    public int getItemCount() {
        return model.getItemCount();
    }

    @Override
    public void setAttribute(int attributeId, Object value) {
    }

    @Override
    public void restoreHierarchyState(SparseArray<Parcelable> container) {
        // While restoring is set, the TextWatcher still posts text but never sends notification 5.
        restoring = true;
        super.restoreHierarchyState(container);
        model.restoreState(container);
        // The model returns the TextView state that saveHierarchyState() stored in it. Restoring
        // that state brings back the text, which is then copied to the text field and the model's
        // selection.
        Parcelable pstate = model.getParcelableState();
        if (pstate instanceof TextView.SavedState) {
            TextView.SavedState state = (TextView.SavedState) pstate;
            textView.onRestoreInstanceState(state);
            text = textView.getText().toString();
            model.setSelectedText(text);
        }
        // The font kept in the model is applied again because the text view's restored state does
        // not carry it.
        NEMFont font = model.getFont();
        if (font != null)
            StaticText.applyFont(font, textView);
        restoring = false;
    }

    @Override
    public void saveHierarchyState(SparseArray<Parcelable> container) {
        // The text view's state has to be handed to the model before the model writes into the
        // container, or it would not be saved.
        model.setStoredState(textView.onSaveInstanceState());
        model.saveStateTo(container);
        super.saveHierarchyState(container);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The inner text view takes the input, so it has to be enabled or disabled along with the
        // container.
        textView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public void setTextLimit(final int limit) {
        notes.callOnUiAndWait(() -> applyTextLimit(limit));
    }

    @Override
    public void setFont(NEMFont nemFont) {
        // The font is kept in the model so that restoreHierarchyState() can apply it again.
        model.setFont(nemFont);
        StaticText.applyFont(nemFont, textView);
    }

    void initViews() {
        setFocusableInTouchMode(true);
        inflate(getContext(), LayoutIds.COMBO_BOX, this);
        // The model is created after inflation and before the dropdown, because the dropdown's
        // adapter comes from it.
        model = new NemDropDownHelper(notes, style, this);
        textView = findViewById(IdRes.COMBO_TEXT);
        dropdown = new ListPopupWindow(notes.activity);
        dropdown.setAdapter(model.getAdapter());
        // The modal list is anchored to the text view.
        dropdown.setAnchorView(textView);
        dropdown.setModal(true);
        dropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Selecting an entry updates the model and then closes the list.
                model.selectItem(position);
                dropdown.dismiss();
            }
        });
        textView.setTextSize(notes.notesLib.toTextSize(12));
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_UP in the right padding opens the list, and that event is consumed;
                // other touches go on to normal text editing.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a touch on the right padding area opens the drop-down list
                    if (event.getX() >= textView.getWidth() - textView.getPaddingRight()) {
                        dropdown.show();
                        return true;
                    }
                }
                return false;
            }
        });
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newText = s.toString();
                // The change counts only outside a restore and when the text differs or none was
                // stored; for example, "ab" becoming "abc" counts, and the notification is sent.
                boolean changed = !restoring && (text == null || !text.equals(newText));
                text = newText;
                model.setSelectedText(text);
                postTextChange(changed);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isReturn = false;
                // IME Done, Send and Next, or a hardware Enter key-down, count as a return. Enter
                // key-up does not, so one press is posted only once.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND ||
                        actionId == EditorInfo.IME_ACTION_NEXT) {
                    isReturn = true;
                } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_DOWN) {
                    isReturn = true;
                }
                if (isReturn) {
                    MessageQueue.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            View parent = notes.findHwndAncestor(ComboBox.this);
                            if (parent != null) {
                                NotesUI.WindowTag tag = (NotesUI.WindowTag) parent.getTag();
                                // The parent window is sent 1 and then 8, in that order.
                                notes.jniPostNotificationCommand(tag.hwnd, hwnd, -1, 1);
                                notes.jniPostNotificationCommand(tag.hwnd, hwnd, -1, 8);
                            }
                        }
                    }, false);
                }
                // Returning true for a return consumes the action, so the TextView does no default
                // handling of it.
                return isReturn;
            }
        });
        // A default font is set during construction, so the model already has a font for later
        // restores.
        setFont(new NEMFont("Default User Interface", 0, 0, 13));
    }
}
