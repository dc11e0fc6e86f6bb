/*
 * Edit box bound to a native window handle and configured from style and extra flag bits. It
 * reports edits, focus and return keys to NotesUI. Typed text is cached in text and posted as a
 * text-changed message only when it differs and the UI is neither restoring nor not resumed. Text
 * set from the other side goes through acceptsText, which updates the cache first so the watcher
 * doesn't post it back. Attribute ids set the input style, a URL link, or a selection applied at
 * the next focus gain. Hint and link survive state restores through SavedState, keyed by the
 * handle.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

@SuppressLint("ViewConstructor")
public class NotesEditText extends AppCompatEditText implements TextInputHost, NotesBaseWindow.BooleanCallback {
    private int hwnd;
    /**
     * Selection recorded by EM_SETSEL and applied when focus arrives. Losing focus sets selStart
     * to -1, which stops it being applied again.
     */
    private int selStart;
    private int selStop;
    /**
     * Style bits; setUrlLink adds 0x800, which makes isLink true.
     */
    private int style;
    private int extraFlags;
    /**
     * Last text known on both sides, with newlines instead of carriage returns; null until
     * non-empty text is given, typed or accepted.
     */
    private String text;
    private NotesUI notesUi;
    private String url;

    /**
     * Static, so it holds the highlight color of the most recently built box, or -1 before any is
     * built.
     */
    public static int highlightColor = -1;

    /**
     * text must not be null, since its length is read below.
     */
    public NotesEditText(final NotesUI notesUi, int hwnd, int style, int extraFlags, String text) {
        super(notesUi.activity);
        this.hwnd = hwnd;
        this.notesUi = notesUi;
        this.style = style;
        this.extraFlags = extraFlags;
        int inputFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // multi-line style
        if ((style & 4) == 4)
            inputFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // password style
        if ((style & 0x20) == 0x20)
            inputFlags |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // upper-case style
        if ((style & 8) == 8)
            inputFlags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        // Centered wins over end-aligned when both bits are set.
        if ((style & 1) == 1) {
            setGravity(Gravity.CENTER_HORIZONTAL);
        } else if ((style & 2) == 2) {
            setGravity(Gravity.END);
        }
        // Either the style bit or the extra flag bit selects the alternate background.
        if ((style & 0x800000) == 0x800000 || (extraFlags & 0x200) == 0x200) {
            setBackgroundResource(ResourceIds.backgroundAlternate);
        } else {
            setBackgroundResource(ResourceIds.backgroundDefault);
        }
        // A link box starts disabled; setUrlLink enables it again as clickable.
        if (isLink()) {
            this.setEnabled(false);
        } else {
            setFocusableInTouchMode(true);
        }
        // Both bits 0x10 and 0x01 must be set for the movement method to be removed.
        if ((style & 0x11) == 0x11) {
            setMovementMethod(null);
        }
        setInputType(inputFlags);
        // Empty text leaves the cache null rather than empty.
        if (text.length() > 0) {
            setText(text);
            this.text = text;
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Changes while restoring, while not resumed, or in a link box are neither posted
                // nor cached.
                if (!notesUi.isRestoringOrNotResumed() && !isLink()) {
                    if (!s.toString().equals(NotesEditText.this.text)) {
                        NotesEditText.this.text = s.toString();
                        notesUi.postTextChanged(hwnd, NotesEditText.this.text, null);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        setOnEditorActionListener((v, actionId, event) -> onEditorAction(hwnd, v, actionId, event));
        setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
        setPadding(0, 0, 0, 0);
        highlightColor = getHighlightColor();
    }

    private boolean onEditorAction(int hwnd, TextView tv, int actionId, KeyEvent event) {
        // Done and Next always count. The event is read only for IME_NULL, and then only its
        // key-down counts.
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
            // forward the action as a return key message (258 with key code 13)
            notesUi.postInputMessage(hwnd, 258, 13, 1, 0, null);
            // After posting, the nearest window ancestor of the handle's view also gets the key if
            // it is a NotesBaseWindow.
            View hwndView = notesUi.getView(hwnd);
            if (hwndView != null) {
                hwndView = notesUi.findHwndAncestor(hwndView);
                if (hwndView instanceof NotesBaseWindow) {
                    ((NotesBaseWindow)hwndView).onChildKey(tv, actionId, event);
                }
            }
        }
        // Returning false leaves the action unconsumed, so the system's own handling still runs.
        return false;
    }

    private void onFocusChanged(View v, boolean hasFocus) {
        // While restoring or not resumed, nothing here runs: no focus post, no selection, no
        // clearing.
        if (!notesUi.isRestoringOrNotResumed()) {
            sendFocusEvent(hasFocus);
            if (hasFocus) {
                if ((selStart >= 0) && (selStop >= 0)) {
                    setSelection(selStart, selStop);
                }
            } else {
                // Because selStart is cleared here, a stored selection is applied only on the
                // first focus gain after EM_SETSEL.
                selStart = -1;
                clearFocus();
            }
        }
    }

    @Override
    public void sendFocusEvent(boolean hasFocus) {
        Trace.finerIfEnabled("NEMEditText::sendFocusEvent", ": " + hwnd + " -" + hasFocus);
        if (hasFocus) {
            notesUi.postSetFocus(hwnd);
        }
    }

    @Override
    public boolean acceptsText(String text) {
        // Matching text is accepted without touching the view. Otherwise the cache is updated
        // before the UI call, which keeps the watcher from posting it back. Both use the text as
        // the view shows it, each carriage return a newline.
        if (text.replaceAll("\r", "\n").equals(this.text)) {
            return true;
        } else {
            this.text = text.replaceAll("\r", "\n");
            return notesUi.callOnUi(Boolean.FALSE, () -> setWindowTextImpl(text));
        }
    }

    /**
     * Runs through callOnUi and returns true. The comparison uses the raw text, while the view
     * gets it with carriage returns turned into newlines.
     */
    private Boolean setWindowTextImpl(String text) {
        Trace.traceJni("NEMEditText::setWindowText<_impl>");
        if (!text.equals(getText().toString())) {
            setText(text.replaceAll("\r", "\n"));
        }
        return Boolean.TRUE;
    }

    public static ViewHolder<NotesEditText> factory(final ViewHolder.ViewHolderParams params) {
        return new Factory(params);
    }

    private static class Factory extends ViewHolder.TypedViewHolder<NotesEditText> {
        Factory(final ViewHolder.ViewHolderParams params) {
            super(params);
        }

        @Override
        public NotesEditText createView() {
            return new NotesEditText(NotesLib.getInstance().getUi(), hwnd, style, extraFlags, text);
        }
    }

    @Override
    public int getHwnd() {
        return hwnd;
    }

    String getUrlLink() {
        return url;
    }

    /**
     * Nothing is applied here; onFocusChanged sets the range at the next focus gain. A stop of -1
     * with a start of at least 0 means up to the end. Example: start 2 on five characters stores
     * 2..5.
     */
    private void setSelectionImpl(int start, int stop) {
        Trace.finestIfEnabled("NEMEditText::setSelection", ": " + getHwnd() + " start: " + start + " stop: " + stop);
        selStart = start;
        selStop = stop;
        if ((start >= 0) && (stop == -1)) {
            Editable text = getText();
            if (text != null) {
                selStop = text.length();
            }
        }
    }

    private Boolean setTextLimitImpl(int limit) {
        Trace.traceJni("NEMEditText::setTextLimit<_impl>");
        // A limit of zero or less lifts the limit. The new array replaces any filters set before.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit <= 0 ? Integer.MAX_VALUE : limit) });
        return Boolean.TRUE;
    }

    @Override
    public void setAttribute(int attributeId, Object value) {
        // Unknown ids are ignored. Values of the wrong type are traced and otherwise ignored.
        switch (attributeId) {
        case 217: // EM_SETINPUTSTYLE
            if (value instanceof Integer)
                setInputStyle((Integer)value);
            else
                Trace.finerIfEnabled("NEMEditText::setAttribute", "EM_SETINPUTSTYLE unknown attribute object");
            break;
        case 216: // EM_ADDATTRIBUTELINK
            if (value instanceof String)
                setUrlLink((String)value);
            else
                Trace.finerIfEnabled("NEMEditText::setAttribute", "EM_ADDATTRIBUTELINK unknown attribute object");
            break;
        case 177: // EM_SETSEL
            if (value instanceof Point) {
                Point point = (Point)value;
                setSelectionImpl(point.x, point.y);
            } else {
                Trace.finerIfEnabled("NEMEditText::setAttribute", "EM_SETSEL unknown attribute object");
            }
            break;
        default:
            break;
        }
    }

    boolean isLink() {
        return (style & 0x800) == 0x800;
    }

    /**
     * Bit 1 selects a numeric keyboard and ignores the other bits. Otherwise the class is text:
     * bit 2 capitalizes words, bit 4 adds the URI variation and bit 8 the person-name variation.
     * Example: 6 gives text with word caps and the URI variation.
     */
    private void setInputStyle(int styles) {
        int inputFlags = InputType.TYPE_CLASS_NUMBER;
        if ((styles & 1) != 1) {
            int textFlags = InputType.TYPE_CLASS_TEXT;
            if ((styles & 2) == 2) {
                textFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            }
            if ((styles & 4) == 4) {
                inputFlags = textFlags | InputType.TYPE_TEXT_VARIATION_URI;
            } else {
                inputFlags = textFlags;
            }
            if ((styles & 8) == 8) {
                inputFlags |= InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
            }
        }
        setInputType(inputFlags);
    }

    private void setUrlLink(String urlAddress) {
        // Only styles with both bits 0x10 and 0x02 set become links; any other style ignores the
        // URL.
        if ((style & 0x12) == 0x12) {
            // With 0x800 set, isLink is true, so the watcher won't post the HTML text below as an
            // edit.
            style |= 0x800;
            url = urlAddress;
            // The link label is the cached text, not what the view shows at this moment.
            setText(Html.fromHtml("<a href=\"" + url +"\">" + text + "</a>", Html.FROM_HTML_MODE_LEGACY));
            // This uses the same 0x11 rule as the constructor. When both bits are set, no link
            // movement method is added and only the click listener below opens the URL.
            if ((style & 0x11) != 0x11) {
                setMovementMethod(LinkMovementMethod.getInstance());
            }
            this.setFocusable(false);
            this.setEnabled(true);
            this.setClickable(true);
            this.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    notesUi.openUrl(url);
                }
            });
        }
    }

    @Override
    public void restoreHierarchyState(SparseArray<Parcelable> container) {
        super.restoreHierarchyState(container);
        Parcelable parcelable = container.get(NotesBaseWindow.savedStateKey(getHwnd()));
        if (parcelable instanceof SavedState) {
            SavedState savedState = (SavedState)parcelable;
            if (null != savedState.hint) {
                this.setHint(savedState.hint);
            }
            if (null != savedState.urlLink) {
                this.setUrlLink(savedState.urlLink);
            }
        }
    }

    @Override
    public void saveHierarchyState(SparseArray<Parcelable> container) {
        super.saveHierarchyState(container);
        container.put(NotesBaseWindow.savedStateKey(getHwnd()), new SavedState(this));
    }

    @Override
    public void setTextLimit(final int limit) {
        notesUi.callOnUiAndWait(() -> setTextLimitImpl(limit));
    }

    /**
     * hint and urlLink may each be null. They are written and read as strings in the same order,
     * hint first.
     */
    public static class SavedState implements Parcelable {
        String hint;
        final String urlLink;

        public SavedState(NotesEditText view) {
            CharSequence hintVal = view.getHint();
            if (hintVal != null)
                this.hint = hintVal.toString();
            urlLink = view.getUrlLink();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(hint);
            out.writeString(urlLink);
        }

        protected SavedState(Parcel input) {
            hint = input.readString();
            urlLink = input.readString();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
