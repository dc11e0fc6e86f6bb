/*
 * Builds push-button views from ViewHolderParams and routes each click to the parent window.
 * createForType reads the control kind from the low bits of the style and either hands off to
 * another control's factory or returns a ButtonFactory. The ButtonFactory creates the NotesButton
 * and sets its label again whenever state is applied. A click looks up the parent view's WindowTag
 * and posts a notification command that carries the parent's hwnd and this button's hwnd.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.pelrara.noteslib.ViewHolder.ViewHolderParams;

@SuppressLint("ViewConstructor")
public class NotesButton extends AppCompatButton implements TextInputHost {
  /**
   * Supplies the label text, the hwnd, the parent view and the UI used when a click is posted.
   */
  private final ButtonFactory factory;

  /** Creates a button and initializes it from a {@link ButtonFactory}. */
  public NotesButton(ButtonFactory factory) {
    super(factory.getMainActivity());

    this.factory = factory;
    setGravity(Gravity.CENTER);
    // Ampersands are dropped from the shown label, so "&Save" is displayed as "Save".
    setText(stripAmpersands(factory.text));
    setOnClickListener(v -> onButtonClick(factory, v));
  }

  /**
   * Null or empty input is returned unchanged, because TextUtils.isEmpty covers both; otherwise
   * every '&' is removed.
   */
  private static String stripAmpersands(String s) {
    return TextUtils.isEmpty(s) ? s : s.replaceAll("&", "");
  }

  /**
   * Nothing is posted when there is no parent view. The parent's tag is cast to NotesUI.WindowTag,
   * so the parent must carry one.
   */
  private void onButtonClick(ButtonFactory buttonFactory, View v) {
    View parentView = factory.getParentView();
    if (parentView != null) {
      // Buttons that accept double clicks skip the debounce.
      if (!buttonFactory.acceptsDoubleClicks()) {
        WindowUtils.debounceClick(v);
      }
      NotesUI.WindowTag parentTag = (NotesUI.WindowTag) parentView.getTag();
      factory.getUi().postNotificationCommand(
          parentTag.hwnd, factory.getHwnd(),
          -1, 0);
    }
  }

  /**
   * Worked cases: style 0x23 gives 3 and a check box, 0x1E gives 14 and an IconButton, and 0 or 1
   * falls through to a plain ButtonFactory.
   */
  public static ViewHolder<? extends View> createForType(ViewHolderParams params) {
    // the low four bits of the style select the kind of control
    switch (params.style & 0xf) {
      case 2:
      case 3:
        return CheckBoxControl.createFactory(params);

      case 4:
      case 9:
        return RadioItemButton.createFactory(params);

      case 7:
        return NotesLeftEditText.create(params);

      case 14:
        return IconButton.create(params);
    }
    return new ButtonFactory(params);
  }

  @Override
  public int getHwnd() {
    return factory.getHwnd();
  }

  @Override
  public boolean acceptsText(String newText) {
    setLabel(newText);
    return true;
  }
  
  @Override
  public void setTextLimit(int maxLength) {
  }

  @Override
  public void setAttribute(int attributeId, Object value) {
  }

  public void setLabel(String text) {
    WindowUtils.setTextIfChanged(this, text);
  }

  /** View factory for {@link NotesButton}. */
  private static class ButtonFactory extends ViewHolder.TypedViewHolder<NotesButton> {

    ButtonFactory(ViewHolderParams params) {
      super(params);
    }

    @Override
    public NotesButton createView() {
      return new NotesButton(this);
    }

    @Override
    public void applyState(NotesButton view) {
      super.applyState(view);
      // A rebound view gets the same ampersand-stripped label that the constructor sets.
      view.setLabel(stripAmpersands(text));
    }

    @Override
    public boolean useCachedView() {
      return true;
    }
  }
}
