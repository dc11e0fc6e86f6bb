/*
 * Window type built through a factory that adds fixed bits to the requested style before
 * constructing the panel from the shared NotesUI.
 */
package com.pelrara.noteslib;

public class NEMPanel extends NotesBaseWindow {
   NEMPanel(NotesUI ui, ViewHolder<NEMPanel> holder) {
      super(ui, holder);
   }

   public static NEMPanel.Factory createFactory(ViewHolder.ViewHolderParams params) {
      return new NEMPanel.Factory(params);
   }

   static class Factory extends NotesBaseWindow.NotesWindowFactory<NEMPanel> {
      protected Factory(ViewHolder.ViewHolderParams params) {
         super(params);
      }

      @Override
      public NEMPanel createView() {
         // Updates the factory's own style field, so the added bits stay set for any later view it
         // creates.
         this.style = this.style | 0x300000;
         return new NEMPanel(NotesLib.getInstance().getUi(), this);
      }
   }
}
