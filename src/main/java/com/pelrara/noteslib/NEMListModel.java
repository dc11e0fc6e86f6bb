/*
 * Parcelable model for a list control: an ordered list of TimestampedKey items with per-item data,
 * plus a selected index, a font, a stored Parcelable and readOnlyFlag. Inserts and deletes keep
 * the selection attached to the selected item's text. saveSelection records that text first, and
 * restoreSelection finds it again afterwards with a case-insensitive search from the start.
 * findIndex serves callers' lookups, that selection restore and the sorted insert at position -2.
 */
package com.pelrara.noteslib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class NEMListModel implements ListItemSource, Parcelable {
   public static final Creator<NEMListModel> CREATOR = new Creator<NEMListModel>() {
      @Override
      public NEMListModel createFromParcel(Parcel parcel) {
         return new NEMListModel(parcel);
      }

      @Override
      public NEMListModel[] newArray(int size) {
         return new NEMListModel[size];
      }
   };
   NEMFont font;
   protected ArrayList<TimestampedKey> items;
   String pendingSelection;
   boolean readOnlyFlag;
   private int selectedIndex;
   Parcelable storedState;
   private int sortMode;

   /**
    * Sort mode 1 makes insertItem keep items sorted case-insensitively when the position is -2.
    */
   NEMListModel(int sortMode) {
      this.items = new ArrayList<>();
      this.selectedIndex = -1;
      this.storedState = null;
      this.readOnlyFlag = false;
      this.sortMode = sortMode;
   }

   protected NEMListModel(Parcel parcel) {
      this.items = new ArrayList<>();
      this.selectedIndex = -1;
      this.storedState = null;
      this.readOnlyFlag = false;
      // Fields are read in the exact order writeToParcel writes them: items, sortMode,
      // selectedIndex, storedState, font, then readOnlyFlag as an int. Changing one side requires
      // changing the other.
      this.items = parcel.createTypedArrayList(TimestampedKey.CREATOR);
      this.sortMode = parcel.readInt();
      this.selectedIndex = parcel.readInt();
      this.storedState = parcel.readParcelable(this.getClass().getClassLoader());
      this.font = parcel.readParcelable(this.getClass().getClassLoader());
      boolean readOnly;
      if (parcel.readInt() != 0) {
         readOnly = true;
      } else {
         readOnly = false;
      }

      this.readOnlyFlag = readOnly;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public void setFont(NEMFont font) {
      this.font = font;
   }

   int size() {
      return this.items.size();
   }

   @Override
   public int setItemData(int index, long data) {
      // A negative index sets the data on every item, an index at or past the end returns -1, and
      // any success sets readOnlyFlag.
      if (index >= this.items.size()) {
         return -1;
      } else {
         if (index < 0) {
            for (TimestampedKey item : this.items) {
               item.setData(data);
            }
         } else {
            this.items.get(index).setData(data);
         }

         this.readOnlyFlag = true;
         return 0;
      }
   }

   @Override
   public String getItemName(int index) {
      return index >= 0 && index < this.items.size() ? this.items.get(index).toString() : null;
   }

   @Override
   public long getItemData(int index) {
      return index >= 0 && index < this.items.size() ? this.items.get(index).getData() : -1L;
   }

   @Override
   public int deleteItem(int index) {
      // Example: items [a, b, c] with c selected; deleteItem(0) leaves [b, c], and
      // restoreSelection moves the selection to index 1. If the selected item itself is removed,
      // no match is found and the selection becomes -1, unless another item has the same text
      // ignoring case.
      this.saveSelection();
      if (index >= this.items.size()) {
         this.restoreSelection();
         return -1;
      } else {
         // A negative index clears the whole list; the return value is the new item count.
         if (index < 0) {
            this.items.clear();
            this.selectedIndex = -1;
         } else {
            this.items.remove(index);
         }

         this.restoreSelection();
         return this.items.size();
      }
   }

   @Override
   public int[] select(int index) {
      // Any out-of-range index clears the selection; the result is always a one-element array.
      if (index <= -1) {
         this.selectedIndex = -1;
         return new int[]{-1};
      } else if (index >= this.items.size()) {
         this.selectedIndex = -1;
         return new int[]{-1};
      } else {
         this.selectedIndex = index;
         return new int[]{index};
      }
   }

   // Mode 1: case-insensitive prefix, 0: case-insensitive match, 3: prefix, else equals.
   // The search starts after the given index and wraps around once.
   @Override
   public int findIndex(String text, int start, int mode) {
      // Starting one past start, the scan wraps to 0 and checks the start item last, so each item
      // is tested at most once. Example: with three items, start 1 visits 2, 0, then 1; start -1
      // or the last index visits 0, 1, 2.
      int index = start + 1;
      if (index < 0) {
         index = 0;
      }

      if (this.items.size() == 0) {
         return -1;
      } else {
         if (mode == 1) {
            // Upper-cased once here so mode 1 can compare it with each upper-cased item.
            text = text.toUpperCase();
         }

         if (start < 0 || start >= this.items.size() - 1) {
            start = this.items.size() - 1;
         }

         while(true) {
            if (index >= this.items.size()) {
               index = 0;
            }

            if (mode == 1) {
               if (this.items.get(index).toString().toUpperCase().startsWith(text)) {
                  return index;
               }
            } else if (mode == 0) {
               if (this.items.get(index).toString().equalsIgnoreCase(text)) {
                  return index;
               }
            } else if (mode == 3) {
               if (this.items.get(index).toString().startsWith(text)) {
                  return index;
               }
            } else if (this.items.get(index).equals(text)) {
               return index;
            }

            int next = index + 1;
            if (index == start) {
               return -1;
            }

            index = next;
         }
      }
   }

   @Override
   public int insertItem(String text, int position) {
      this.saveSelection();
      // Positions at or past the end append and return the last index.
      if (position >= this.items.size()) {
         this.items.add(new TimestampedKey(text));
         this.restoreSelection();
         return this.items.size() - 1;
      } else if (position <= -1) {
         this.items.add(new TimestampedKey(text));
         // Only -2 in sort mode 1 sorts: the whole list is re-sorted by upper-cased text, and the
         // new position is found again by case-insensitive search. Example: [apple, Cherry] plus
         // banana gives [apple, banana, Cherry] and returns 1. If an earlier item equals the text
         // ignoring case, that item's index is returned instead.
         if (position == -2 && this.sortMode == 1) {
            Collections.sort(this.items, new Comparator<TimestampedKey>() {
               @Override
               public int compare(TimestampedKey first, TimestampedKey second) {
                  return first.toString().toUpperCase().compareTo(second.toString().toUpperCase());
               }
            });
            position = this.findIndex(text, -1, 0);
         } else {
            position = this.items.size() - 1;
         }

         this.restoreSelection();
         return position;
      } else {
         this.items.add(position, new TimestampedKey(text));
         this.restoreSelection();
         return position;
      }
   }

   @Override
   public int getItemCount() {
      return this.items.size();
   }

   String getItemText(int index) {
      return index >= this.items.size() ? null : this.items.get(index).toString();
   }

   /**
    * Returns the backing list itself, not a copy, so callers see later changes.
    */
   Collection<?> getItems() {
      return this.items;
   }

   public Parcelable getStoredState() {
      return this.storedState;
   }

   public NEMFont getFont() {
      return this.font;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   int indexOfText(String text) {
      return this.items.indexOf(new TimestampedKey(text));
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeTypedList(this.items);
      parcel.writeInt(this.sortMode);
      parcel.writeInt(this.selectedIndex);
      parcel.writeParcelable(this.storedState, 0);
      parcel.writeParcelable(this.font, 0);
      int readOnly;
      if (this.readOnlyFlag) {
         readOnly = 1;
      } else {
         readOnly = 0;
      }

      parcel.writeInt(readOnly);
   }

   void restoreSelection() {
      if (this.pendingSelection != null) {
         this.selectedIndex = this.findIndex(this.pendingSelection, -1, 0);
      }

      this.pendingSelection = null;
   }

   void saveSelection() {
      if (this.selectedIndex >= 0) {
         this.pendingSelection = this.getItemText(this.selectedIndex);
      }

   }

   public void setStoredState(Parcelable state) {
      this.storedState = state;
   }
}
