/*
 * Base for list controls that wrap a ListView whose adapter mirrors an NEMListModel. Item
 * operations go to the model on the caller's thread. When an insert or delete succeeds, the
 * adapter is rebuilt from the model on the UI thread while the caller waits. The model is saved
 * and restored with the view hierarchy under a key derived from hwnd. Subclasses supply the choice
 * mode, click handling and selection.
 */
package com.pelrara.noteslib;

import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Collection;

public abstract class NEMListBox extends RelativeLayout implements TextInputHost, ListItemSource {
   private final NotesListAdapter adapter;
   private int flags;
   int hwnd;
   final ListView listView;
   protected NEMListModel list;
   NotesUI notesUi;

   NEMListBox(NotesUI ui, int hwnd, int flags) {
      super(ui.activity);
      this.notesUi = ui;
      this.hwnd = hwnd;
      this.flags = flags;
      int sortMode;
      // Style bit 2 selects sort mode 1, under which insertItem with position -2 keeps items
      // sorted.
      if ((flags & 2) == 2) {
         sortMode = 1;
      } else {
         sortMode = 0;
      }

      // Order matters: the layout must be inflated before listView is looked up, and the model
      // must exist before createAdapter hands it to the adapter.
      this.inflateLayout(LayoutIds.nemListBox);
      this.listView = (ListView)this.findViewByResId(IdRes.listView);
      // createList and createAdapter are called from this constructor, so subclass overrides run
      // before the subclass's own fields are initialized.
      this.list = this.createList(sortMode);
      this.listView.setChoiceMode(this.getDefaultChoiceMode());
      this.adapter = this.createAdapter();
      this.listView.setAdapter(this.adapter);
      this.listView.setOnItemClickListener(this.getOnItemClickListener());
   }

   private Boolean refreshAfterDelete() {
      Trace.traceJni("NEMListBox::listDeleteItem<_impl>");
      // Clears and refills the adapter from the model, so the whole list is rebuilt rather than
      // patched at one index.
      this.adapter.clear();
      this.adapter.addAll((Collection<? extends String>)this.list.getItems());
      this.adapter.notifyDataSetChanged();
      return true;
   }

   private Boolean refreshAfterInsert() {
      Trace.traceJni("NEMListBox::listInsertItem<_impl>");
      this.adapter.clear();
      this.adapter.addAll((Collection<? extends String>)this.list.getItems());
      this.adapter.notifyDataSetChanged();
      return true;
   }

   public static ViewHolder<? extends NEMListBox> createFactory(ViewHolder.ViewHolderParams params) {
      // Style bit 8 chooses the multi-select variant; otherwise single selection is used.
      return (params.style & 8) == 8 ? MultiSelectListBox.createFactory(params) : SingleSelectionListBox.createFactory(params);
   }

   View findViewByResId(int id) {
      return this.findViewById(id);
   }

   @Override
   public int setItemData(int index, long data) {
      return this.list.setItemData(index, data);
   }

   @Override
   public String getItemName(int index) {
      return this.list.getItemName(index);
   }

   View inflateLayout(int layoutId) {
      return RelativeLayout.inflate(this.getContext(), layoutId, this);
   }

   @Override
   public int getHwnd() {
      return this.hwnd;
   }

   @Override
   public long getItemData(int index) {
      return this.list.getItemData(index);
   }

   @Override
   public int deleteItem(int index) {
      int count = this.list.deleteItem(index);
      // A negative count means the model rejected the index, so nothing is refreshed.
      if (count > -1 && this.adapter != null) {
         this.notesUi.callOnUiAndWait(() -> this.refreshAfterDelete());
      }

      return count;
   }

   @Override
   public int findIndex(String text, int start, int mode) {
      return this.list.findIndex(text, start, mode);
   }

   @Override
   public int insertItem(String text, int position) {
      int index = this.list.insertItem(text, position);
      if (index > -1) {
         this.notesUi.callOnUiAndWait(() -> this.refreshAfterInsert());
      }

      return index;
   }

   @Override
   public int getItemCount() {
      return this.list.size();
   }

   NotesListAdapter createAdapter() {
      return new NotesListAdapter(this.notesUi, this.list, this.listView);
   }

   NEMListModel createList(int sortMode) {
      return new NEMListModel(sortMode);
   }

   @Override
   public void restoreHierarchyState(SparseArray<Parcelable> container) {
      super.restoreHierarchyState(container);
      // Falls back to the current model when nothing was saved under this hwnd's key; the adapter
      // is repointed at whichever model is used, and the stored selection is reapplied through
      // select.
      NEMListModel model = (NEMListModel)container.get(NotesBaseWindow.savedStateKey(this.hwnd), this.list);
      this.list = model;
      this.adapter.model = model;
      this.adapter.clear();
      this.adapter.addAll((Collection<? extends String>)this.list.getItems());
      this.adapter.notifyDataSetChanged();
      if (this.list.getSelectedIndex() >= 0) {
         this.select(this.list.getSelectedIndex());
      }
   }

   @Override
   public void saveHierarchyState(SparseArray<Parcelable> container) {
      // Stores the model before the superclass saves child views, keyed by hwnd so each list box
      // gets its own entry in the container.
      container.put(NotesBaseWindow.savedStateKey(this.hwnd), this.list);
      super.saveHierarchyState(container);
   }

   @Override
   public boolean acceptsText(String text) {
      return true;
   }

   @Override
   public void setAttribute(int attributeId, Object value) {
   }

   abstract int getDefaultChoiceMode();

   abstract AdapterView.OnItemClickListener getOnItemClickListener();

   @Override
   public abstract int[] select(int index);

   @Override
   public void setTextLimit(int limit) {
   }
}
