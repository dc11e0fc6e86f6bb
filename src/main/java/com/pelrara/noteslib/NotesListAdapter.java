/*
 * Supplies ListView rows from an NEMListModel, looked up by position rather than from the
 * ArrayAdapter's own items. Each row shows the model's item text and, when IconBinder accepts the
 * item's data value, an icon. The model's readOnlyFlag chooses between two row layouts.
 */
package com.pelrara.noteslib;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class NotesListAdapter extends ArrayAdapter<String> {

    NEMListModel model;
    NotesUI ui;
    final ListView listView;

    public NotesListAdapter(NotesUI ui, NEMListModel model, ListView listView) {
        // getView is overridden and inflates its own layouts, so the resource id passed here is
        // not used for these rows.
        super(ui.activity, -1);
        this.ui = ui;
        this.model = model;
        this.listView = listView;
    }

    @Override
    public boolean hasStableIds() {
        // Positions map to model items, not to fixed ids, so ids are reported as unstable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int layoutId = model.readOnlyFlag ? LayoutIds.LIST_ITEM_READ_ONLY : LayoutIds.LIST_ITEM;
        // The tag holds the layout the view was inflated from. A view of the other layout is
        // re-inflated, so rows follow a change of the read-only flag.
        if (convertView == null || !Integer.valueOf(layoutId).equals(convertView.getTag())) {
            LayoutInflater inflater = ui.activity.getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            convertView.setTag(layoutId);
        }

        ImageView icon  = convertView.findViewById(ViewIds.ICON);
        TextView label = convertView.findViewById(ViewIds.TEXT);
        // A layout without the text view is returned unfilled, and its icon is not bound either.
        if (label == null) {
            return convertView;
        }

        String text = model.getItemText(position);
        // Null text becomes an empty string, so a recycled row never keeps its previous label.
        if (text == null) {
            text = "";
        }

        label.setText(text);

        if (icon == null) {
            return convertView;
        }

        if (IconBinder.bindIcon(ui.activity, model.getItemData(position), icon)) {
            icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row's layout when no icon
            // is bound.
            icon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
