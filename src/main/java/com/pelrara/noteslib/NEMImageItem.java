/*
 * Image view that shows a drawable looked up by name from its text and refuses text input; the
 * Factory builds it from the holder's hwnd, its style (passed as type) and its text.
 */
package com.pelrara.noteslib;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

public class NEMImageItem extends AppCompatImageView implements TextInputHost {
   private int hwnd;
   private NotesUI notesUi;
   private int type;

   NEMImageItem(NotesUI ui, int hwnd, int type, String text) {
      super(ui.activity);
      this.hwnd = hwnd;
      this.notesUi = ui;
      this.type = type;
      this.setText(text);
   }

   public static ViewHolder<NEMImageItem> createFactory(ViewHolder.ViewHolderParams params) {
      return new NEMImageItem.Factory(params);
   }

   Drawable getIconDrawable(int resId) {
      return androidx.appcompat.content.res.AppCompatResources.getDrawable(this.notesUi.getActivity(), resId);
   }

   /**
    * getIdentifier returns 0 when no drawable of that name exists in the activity's package.
    */
   int getIconResId(String name) {
      Activity activity = this.notesUi.getActivity();
      return activity.getResources().getIdentifier("ic_" + name, "drawable", activity.getPackageName());
   }

   @Override
   public int getHwnd() {
      return this.hwnd;
   }

   void setText(String text) {
      // Dashes become underscores and "ic_" is prefixed, so "arrow-left" looks up ic_arrow_left;
      // if none is found the current image is kept.
      int resId = this.getIconResId(text.replace('-', '_'));
      if (resId != 0) {
         this.setImageDrawable(this.getIconDrawable(resId));
      }

   }

   /**
    * Always refuses text; setAttribute and setTextLimit do nothing either.
    */
   @Override
   public boolean acceptsText(String text) {
      return false;
   }

   @Override
   public void setAttribute(int attributeId, Object value) {
   }

   @Override
   public void setTextLimit(int limit) {
   }

   private static class Factory extends ViewHolder.TypedViewHolder<NEMImageItem> {
      Factory(ViewHolder.ViewHolderParams params) {
         super(params);
      }

      @Override
      public NEMImageItem createView() {
         return new NEMImageItem(NotesLib.getInstance().getUi(), this.hwnd, this.style, this.text);
      }
   }
}
