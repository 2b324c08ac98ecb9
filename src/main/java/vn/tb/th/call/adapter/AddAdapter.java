/*
 * Binds picker items to contact_item_row views through ShowAdapter.ViewHolder, hiding each row's
 * delete box, time and date. toggleSelection flips one id in a SparseBooleanArray and redraws the
 * list. getView reads the same array to tick each box, and getSelectedIds hands that array to the
 * caller.
 */
package vn.tb.th.call.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import vn.tb.th.call.R;
import vn.tb.th.call.activity.AddActivity;
import vn.tb.th.call.db.ContactItem;

/**
 * List adapter for the picker's rows. Picks are kept by the item's id, not by its position, so
 * they survive the search narrowing the list.
 */
public class AddAdapter extends BaseAdapter {
    private ArrayList<ContactItem> list;
    private LayoutInflater inflater;
    /**
     * Holds only true entries: unpicking deletes the id, so size() is the number of picks. For
     * example, calling toggleSelection(7) twice leaves the array empty.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public AddAdapter(AddActivity activity, ArrayList<ContactItem> list) {
        this.list = list;
        inflater = LayoutInflater.from(activity);
    }

    public void toggleSelection(int id) {
        if (mSelectedItemsIds.get(id)) {
            mSelectedItemsIds.delete(id);
        } else {
            mSelectedItemsIds.put(id, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live array, so later toggles show through it.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position stands in as the row id; selection uses getId instead.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView;
        ShowAdapter.ViewHolder holder;
        // The hidden views are set once per inflated row; every recycled row came from this
        // method, so they stay hidden.
        if (row == null) {
            row = inflater.inflate(R.layout.contact_item_row, parent, false);
            holder = new ShowAdapter.ViewHolder();
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.phone = (TextView) row.findViewById(R.id.phone);
            holder.checkBoxAdd = (CheckBox) row.findViewById(R.id.checkBoxAdd);
            row.findViewById(R.id.checkBoxDelete).setVisibility(View.GONE);
            row.findViewById(R.id.time).setVisibility(View.GONE);
            row.findViewById(R.id.date).setVisibility(View.GONE);
            row.setTag(holder);
        } else {
            holder = (ShowAdapter.ViewHolder) row.getTag();
        }
        ContactItem contactHolder = list.get(pos);
        holder.name.setText(contactHolder.getName());
        holder.phone.setText(contactHolder.getPhone());
        holder.checkBoxAdd.setVisibility(View.VISIBLE);
        // get gives false for an id never picked, which also clears a tick left on a recycled row.
        holder.checkBoxAdd.setChecked(mSelectedItemsIds.get(contactHolder.getId()));
        return row;
    }
}
