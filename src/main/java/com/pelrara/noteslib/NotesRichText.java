/*
 * Turns keyboard input into input messages for a window's hwnd, using a hidden AppCompatEditText
 * as the input receiver. Soft-keyboard edits are diffed against typedText, which holds what has
 * already been sent, after a 100 ms quiet period on a shared timer; the diff becomes backspaces
 * followed by the new characters. Hardware key events are posted directly, after any pending diff
 * has been flushed, so the order is kept. acceptsInput decides whether focus shows the field and
 * the keyboard, and it survives instance-state saving. The window can also hold a caret view and,
 * depending on the style bits, a border image.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.AbsSavedState;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.pelrara.noteslib.ViewHolder.ViewHolderParams;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("ViewConstructor")
public class NotesRichText extends NotesBaseWindow implements NotesBaseWindow.BooleanCallback {
  /**
   * One non-daemon timer thread is shared by every instance for the delayed text diffs.
   */
  private static final Timer keyStormTimer = new Timer("KeyStormTimer", false);

  /**
   * Style and extra flag bits from the factory; they decide whether a border image is added.
   */
  final int windowFlags;
  final int extraFlags;
  AppCompatEditText inputField;
  ImageView borderImage;
  CaretView caret;
  /**
   * Holds the characters already forwarded, and also serves as the lock between the timer thread
   * and the UI thread.
   */
  final StringBuilder typedText;
  private TimerTask pendingTextTask;
  /**
   * Set by handleKeyEvent so that the afterTextChanged fired by its own resetContext(true) call is
   * ignored.
   */
  boolean skipNextTextChange;
  /**
   * Time of the last tap made while input was not accepted; setAcceptsTextInput compares it
   * against a 500 ms window.
   */
  long lastTapTime;
  boolean hasFocus;
  boolean acceptsInput;

  public NotesRichText(NotesUI ui, ViewHolder<NotesRichText> factory) {
    super(ui, factory);
    this.hasFocus = false;
    this.typedText = new StringBuilder();
    this.acceptsInput = false;
    this.lastTapTime = 0;
    this.windowFlags = factory.style;
    this.extraFlags = factory.extraFlags;
    setupInputField(ui);
  }

  private void postShowInput() {
    notesUi.runOnUiThread(() -> showInput());
  }

  private void setupInputField(final NotesUI ui) {
    installTouchListener();

    inputField = new AppCompatEditText(ui.activity);
    inputField.setVisibility(View.GONE);
    inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    inputField.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Trace.finerIfEnabled("NotesRichText::onClickListener", "onClick : " + hWnd);
      }
    });

    inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View view, boolean hasFocusEvent) {
        // hasFocus is updated even while restoring, so later calls compare against the real
        // previous state.
        boolean lastState = hasFocus;
        hasFocus = hasFocusEvent;

        if (notesUi.isRestoringOrNotResumed()) {
          return;
        }

        Trace.finestIfEnabled("NotesRichText::invisibleEditText",
            "onFocusChange : " + hWnd + " focus:" + hasFocus + ", prior:" + lastState);

        // A focus loss is always reported when the state changes; a focus gain is reported only
        // while input is accepted.
        if (hasFocusEvent != lastState && (acceptsInput || !hasFocusEvent)) {
          sendFocusEvent(hasFocusEvent);
        }

        if (acceptsInput && hasFocusEvent) {
          postDelayed(new Runnable() {
            @Override
            public void run() {
              InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
              if (null != imm)
                imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
            }
          }, 30);
        }
      }
    });

    inputField.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        return handleKeyEvent(event);
      }
    });

    inputField.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable editable) {
        if (skipNextTextChange) {
          skipNextTextChange = false;
        } else {
          String text = editable.toString();
          // Each edit cancels the pending task, so only the text 100 ms after the last change is
          // applied. The diff runs on the timer thread and holds typedText, which the UI thread
          // clears.
          scheduleTextSync(() -> {
            synchronized (typedText) {
              applyText(text);
            }
          });
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      // Example: with typedText "hello" and new text "help", the common prefix is "hel" (3), so 2
      // backspaces are posted, typedText becomes "hel", and 'p' is sent and appended. Newlines are
      // sent as '\r'. The closing resetContext(false) only logs.
      private void applyText(String text) {
        int newLen = text.length();
        int oldLen = typedText.length();
        int matchLen = Math.min(newLen, oldLen);
        int firstDiff = 0;

        while (firstDiff < matchLen
            && text.charAt(firstDiff) == typedText.charAt(firstDiff)) {
          firstDiff++;
        }

        int backspaces = oldLen - firstDiff;
        if (backspaces > 0) {
          for (int i = 0; i < backspaces; i++) {
            notesUi.postInputMessage(hWnd, 258,
                '\b', 1, 0, null);
          }
          // typedText is trimmed so that it matches what the target window has received.
          typedText.setLength(firstDiff);
        }

        for (int i = firstDiff; i < newLen; i++) {
          char ch = text.charAt(i);
          if (ch == '\n') {
            notesUi.postInputMessage(hWnd, 258,
                '\r', 1, 0, null);
          } else {
            notesUi.postInputMessage(hWnd, 258, ch, 1, 0, null);
          }
          typedText.append(ch);
        }

        resetContext(false);
      }
    });

    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId,
          KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
            || (actionId == EditorInfo.IME_NULL && event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
          // Text typed within the last 100 ms is sent now, before the return.
          if (pendingTextTask != null) {
            pendingTextTask.run();
          }
          notesUi.postInputMessage(hWnd, 258,
              '\r', 1, 0, null);
          // typedText is cleared before the field is emptied, so the resulting empty-text change
          // diffs against an empty buffer and posts nothing.
          resetContext(true);
          hideInputIfNeeded();
          handled = true;
        }
        return handled;
      }
    });

    inputField.setShowSoftInputOnFocus(true);

    // The border image fills the window, and applyWindowInfo keeps it resized.
    if ((windowFlags & 0x800000) == 0x800000 || (extraFlags & 0x200) == 0x200) {
      borderImage = new ImageView(ui.activity);
      borderImage.setImageResource(ResourceIds.richTextImage);
      addPositionedView(borderImage, 0, 0, getWidth(), getHeight());
    }
    // The input field is placed as a 1 by 1 view at the window origin and only receives focus and
    // keyboard input.
    addPositionedView(inputField, 0, 0, 1, 1);
  }

  /**
   * The keyboard is hidden only while the field has focus; the field is made GONE in every case.
   */
  private void hideInput() {
    if (hasFocus) {
      InputMethodManager imm = (InputMethodManager) notesUi.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
    }
    inputField.setVisibility(View.GONE);
  }

  /**
   * The field is made visible before requestFocus, because a GONE view cannot take focus. The
   * buffer is cleared so the first diff starts from empty, and the keyboard is requested 30 ms
   * later.
   */
  private void showInput() {
    inputField.setVisibility(View.VISIBLE);
    inputField.requestFocus();
    resetContext(true);
    postDelayed(() -> showSoftKeyboard(), 30);
  }

  private void showSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(inputField, 0);
  }

  /**
   * Example: typing "a", "b" and "c" less than 100 ms apart cancels the first two tasks, so one
   * diff sends "abc".
   */
  private void scheduleTextSync(Runnable runnable) {
    TimerTask task = pendingTextTask;
    if (task != null) {
      task.cancel();
    }
    pendingTextTask = new DelayedTextTask(runnable);
    keyStormTimer.schedule(pendingTextTask, 100);
  }

  public static ViewHolder<NotesRichText> factory(ViewHolderParams params) {
    return new Factory(params);
  }

  private static class Factory extends NotesBaseWindow.NotesWindowFactory<NotesRichText> {
    Factory(ViewHolderParams params) {
      super(params);
    }

    @Override
    public NotesRichText createView() {
      return new NotesRichText(NotesLib.getInstance().getUi(), this);
    }
  }

  /**
   * Hiding runs on the UI thread, and only when the field is focused or visible.
   */
  private void hideInputIfNeeded() {
    if (hasFocus || inputField.getVisibility() == View.VISIBLE) {
      notesUi.runOnUiThread(() -> hideInput());
    }
  }

  /**
   * Only ACTION_DOWN is handled, and the result is true exactly when a message was posted.
   * Navigation keys and forward delete post message 256 with fixed codes; other keys post 258 with
   * their character, and keys without one post nothing. Except for delete, forward delete and
   * Ctrl, each key also clears the buffer and swallows the text change that this causes.
   */
  boolean handleKeyEvent(KeyEvent event) {
    boolean sent = false;
    int msg = 258;
    boolean skipTextChange = true;
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Text typed within the last 100 ms is sent now, before the key.
      if (pendingTextTask != null) {
        pendingTextTask.run();
      }
      int unicodeChar = event.getUnicodeChar();
      // navigation and forward delete keys are sent as key-down messages
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_TAB:
          unicodeChar = '\t';
          break;
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_NUMPAD_ENTER:
          unicodeChar = '\r';
          break;
        case KeyEvent.KEYCODE_DEL:
          unicodeChar = '\b';
          skipTextChange = false;
          break;
        case KeyEvent.KEYCODE_MOVE_HOME:
          unicodeChar = 36;
          msg = 256;
          break;
        case KeyEvent.KEYCODE_MOVE_END:
          unicodeChar = 35;
          msg = 256;
          break;
        case KeyEvent.KEYCODE_DPAD_UP:
          unicodeChar = 38;
          msg = 256;
          break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
          unicodeChar = 40;
          msg = 256;
          break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
          unicodeChar = 37;
          msg = 256;
          break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          unicodeChar = 39;
          msg = 256;
          break;
        case KeyEvent.KEYCODE_FORWARD_DEL:
          unicodeChar = 46;
          msg = 256;
          skipTextChange = false;
          break;
        case KeyEvent.KEYCODE_CTRL_LEFT:
        case KeyEvent.KEYCODE_CTRL_RIGHT:
          skipTextChange = false;
          break;
      }

      if (unicodeChar != 0) {
        notesUi.postInputMessage(hWnd, msg, unicodeChar,
            1, 0, null);
        sent = true;
      }

      if (skipTextChange) {
        skipNextTextChange = true;
      }

      // resetContext(true) calls setText(""), and the skipNextTextChange flag set just before
      // makes afterTextChanged ignore that change.
      resetContext(skipTextChange);
    }
    return sent;
  }

  /**
   * Returns false when no caret has been set.
   */
  public boolean setCaratVisible(boolean show) {
    Trace.finestIfEnabled("NotesRichText::setCarat",
        ": " + hWnd  + " " + (show ? "show" : "hide") );
    
    final CaretView caret = this.caret;
    if (null == caret)
      return false;

    if (show) {
      caret.show();
    } else {
      caret.hide();
    }
    
    return true;
  }

  @Override
  public void sendFocusEvent(boolean hasFocus) {
    // Message 7 is posted when focus is gained and 8 when it is lost.
    final int msg = hasFocus ? 7 : 8;
    Trace.finerIfEnabled("NotesRichText::sendFocusEvent", ": " + hWnd + " -" + msg);

    notesUi.postMessage(hWnd, msg, 0, 0, null);

    // Gaining focus while input is accepted shows the field; any other case hides the caret.
    if (hasFocus && acceptsInput) {
      postShowInput();
    } else {
      setCaratVisible(false);
    }
  }

  @Override
  void applyWindowInfo(ViewHolder<? extends View> factory) {
    super.applyWindowInfo(factory);

    if (null != borderImage) {
      final ViewGroup.LayoutParams layoutParams = borderImage.getLayoutParams();
      // The factory's width and height are converted to physical units through notesLib before
      // being applied to the border.
      layoutParams.width = notesUi.notesLib.toPhysicalX(factory.width);
      layoutParams.height = notesUi.notesLib.toPhysicalY(factory.height);
      borderImage.setLayoutParams(layoutParams);
    }
  }

  /**
   * Carries acceptsInput as an int (1 or 0), written after the parent state and read back in the
   * same order.
   */
  public static class InputState extends View.BaseSavedState {
    final boolean acceptsInput;

    public static final Creator<InputState> CREATOR = new Creator<InputState>() {
      @Override
      public InputState createFromParcel(Parcel p) {
        return new InputState(p, InputState.class.getClassLoader());
      }

      @Override
      public InputState[] newArray(int size) {
        return new InputState[size];
      }
    };

    InputState(Parcelable state, boolean acceptsInput) {
      super(state);
      this.acceptsInput = acceptsInput;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(acceptsInput ? 1 : 0);
    }

    InputState(Parcel p, ClassLoader loader) {
      super(p, loader);
      acceptsInput = p.readInt() != 0;
    }
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Parcelable basicState = super.onSaveInstanceState();
    // If the parent returns null, an empty base state is wrapped so that InputState always has a
    // parent.
    if (basicState == null) {
      basicState = new View.BaseSavedState(AbsSavedState.EMPTY_STATE);
    }
    return new InputState(basicState, acceptsInput);
  }

  @Override
  public void onRestoreInstanceState(Parcelable state) {
    // State of any other type is ignored, including the parent's part.
    if (state instanceof InputState) {
      InputState ss = (InputState) state;
      super.onRestoreInstanceState(ss.getSuperState());
      acceptsInput = ss.acceptsInput;
    }
  }

  /**
   * When input is not accepted, the tap time is kept, so a setAcceptsTextInput(true) within 500 ms
   * still shows the keyboard.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent e) {
    boolean handled = super.onSingleTapConfirmed(e);
    if (acceptsInput) {
      postShowInput();
    } else {
      lastTapTime = System.currentTimeMillis();
    }
    return handled;
  }

  public void setAcceptsTextInput(boolean newState) {
    Trace.finestIfEnabled("NotesRichText::setAcceptsTextInput",
        ": " + hWnd + ", " + acceptsInput + "->" + newState + ", last click: " + lastTapTime);

    // Nothing happens when the state is unchanged. Example: a tap at t followed by acceptance at
    // t+300 ms shows the input; acceptance at t+700 ms does not.
    if (newState != acceptsInput) {
      acceptsInput = newState;
      if (newState) {
        // only show keyboard if the window was tapped just before
        if (System.currentTimeMillis() - lastTapTime < 500L) {
          postShowInput();
        }
      } else {
        hideInputIfNeeded();
      }
    }
  }

  /**
   * Any previous caret is hidden and removed first. A new one is placed at its own x, y, width and
   * height, and null only removes.
   */
  public void setCarat(CaretView caret) {
    Trace.finestIfEnabled("NotesRichText::setCarat",
        ": " + hWnd  + " " + (null == caret ? "null" : "new") );

    if (null != this.caret) {
      this.caret.hide();
      removeView(this.caret);
      this.caret = null;
    }

    if (null != caret) {
      addPositionedView(caret, caret.x, caret.y, caret.width, caret.height);
      this.caret = caret;
    }
  }

  /**
   * With all set to false, only a log line is written.
   */
  void resetContext(boolean all) {
    if (all) {
      synchronized (typedText) {
        typedText.setLength(0);
      }
      inputField.setText("");
    }
    Trace.finerIfEnabled("NotesRichText::setContext", ": " + hWnd + " reset: " + all);
  }

  /**
   * The runnable is nulled after the first run, so any later run, on the timer or the UI thread,
   * does nothing.
   */
  private static class DelayedTextTask extends TimerTask {
    /**
     * Read and cleared only inside the synchronized run, which keeps a timer-thread run and a
     * UI-thread run from both executing it.
     */
    private Runnable runnable;

    public DelayedTextTask(Runnable runnable) {
      this.runnable = runnable;
    }

    @Override
    public synchronized void run() {
      Runnable task = runnable;
      if (task != null) {
        task.run();
        runnable = null;
      }
    }
  }
}
