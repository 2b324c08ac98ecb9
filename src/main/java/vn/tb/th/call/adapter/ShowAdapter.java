/*
 * Binds a list of ContactItem rows to an AdapterView and tracks which row positions are selected
 * for deletion. Selection lives in a SparseBooleanArray keyed by position, and every change to it
 * calls notifyDataSetChanged so getView rebinds each row's delete checkbox. getView asks the
 * hosting fragment whether its action mode is active to decide whether those checkboxes show. In
 * the recent-calls layout it adds a date header wherever a row's date differs from the row above.
 * ActionModeCB drives select-all, unselect-all and clearing through the public selection methods.
 */
package vn.tb.th.call.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import vn.tb.th.call.R;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.ContactItem;
import vn.tb.th.call.fragment.BlackListFragment;
import vn.tb.th.call.fragment.RecentFragment;
import vn.tb.th.call.fragment.WhiteListFragment;

public class ShowAdapter extends BaseAdapter {
    /**
     * Reaches isActionMode and unSelectAll only as one of the three list fragments; its activity
     * supplies the inflater and the "today" string.
     */
    private Fragment mFragment;
    private static final String TAG = "AddAdapter";

    /**
     * Static, so every ShowAdapter shares one inflater, and each construction resets it to the
     * newest instance's activity inflater.
     */
    private static LayoutInflater inflater = null;
    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder
    {
        public TextView name;
        public TextView phone;
        public TextView time;
        public TextView date;
        public ImageView icon;
        public CheckBox checkBoxAdd;
        public CheckBox checkBoxDelete;
    }

    /**
     * The constructor replaces this with the caller's list itself, not a copy, so changes the
     * caller makes appear after notifyDataSetChanged.
     */
    private ArrayList<ContactItem> list = new ArrayList<>();
    /**
     * Compared with Utils.SHOW_LOG_LIST to decide whether time and date headers are shown.
     */
    private int type;
    /**
     * Holds only true entries keyed by row position, so size() is the selected count; selectView
     * removes a key instead of storing false.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public ShowAdapter(Fragment fragment , ArrayList<ContactItem> list, int type) {
        this.mFragment = fragment;
        this.type = type;
        this.list = list;
        mSelectedItemsIds = new SparseBooleanArray();
        inflater = (LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns false for any fragment other than the three known list types, which keeps checkboxes
     * hidden for them.
     */
    private boolean isActionMode() {
        boolean isActionMode = false;
        if (mFragment instanceof BlackListFragment ) {
            BlackListFragment f = (BlackListFragment) mFragment;
            isActionMode = f.isActionMode();
        } else if (mFragment instanceof WhiteListFragment ) {
            WhiteListFragment f = (WhiteListFragment) mFragment;
            isActionMode = f.isActionMode();
        } else if (mFragment instanceof RecentFragment) {
            RecentFragment f = (RecentFragment) mFragment;
            isActionMode = f.isActionMode();
        }

        return  isActionMode;
    }

    public void toggleSelection(int position) {
        // get returns false for an absent key, so an unselected row becomes selected and a
        // selected one is removed.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // A new array is created rather than the old one cleared, so a reference taken earlier
        // from getSelectedIds keeps its old contents.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void selectView(int position, boolean value) {
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    public void selectAll() {
        // Marks positions 0 to size-1; with 4 rows, keys 0, 1, 2 and 3 become true, and
        // getSelectedCount returns 4.
        for (int i = 0; i < list.size(); i++) {
            mSelectedItemsIds.put(i, true);
        }
        notifyDataSetChanged();
    }

    public void unSelectAll() {
        for (int i = 0; i < list.size(); i++) {
            mSelectedItemsIds.delete(i);
        }
        notifyDataSetChanged();

        // After clearing, the host fragment is also asked to finish its action mode.
        if (mFragment instanceof BlackListFragment) {
            ((BlackListFragment) mFragment).finishActionMode();
        } else if (mFragment instanceof WhiteListFragment) {
            ((WhiteListFragment) mFragment).finishActionMode();
        } else if (mFragment instanceof RecentFragment) {
            ((RecentFragment) mFragment).finishActionMode();
        }
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array, not a copy; its keys are positions in the current list.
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
        // The id is the position itself, matching how selection is keyed.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;

        // A recycled row keeps its previous text and visibility, so each branch below sets every
        // visibility explicitly.
        if (convertView == null) {
            row = inflater.inflate(R.layout.contact_item_row, null);

            holder = new ViewHolder();
            holder.name = (TextView) row.findViewById(R.id.name);
            holder.phone = (TextView) row.findViewById(R.id.phone);
            holder.icon = (ImageView) row.findViewById(R.id.contactIcon);
            holder.time = (TextView) row.findViewById(R.id.time);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.checkBoxAdd = (CheckBox) row.findViewById(R.id.checkBoxAdd);
            holder.checkBoxDelete = (CheckBox) row.findViewById(R.id.checkBoxDelete);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactItem contactHolder = list.get(pos);

        holder.name.setText(contactHolder.getName());
        holder.phone.setText(contactHolder.getPhone());
        holder.time.setText(contactHolder.getTime());

        // Only the recent list (SHOW_LOG_LIST) shows time and date headers
        if (type != Utils.SHOW_LOG_LIST) {
            holder.time.setVisibility(View.GONE);
            holder.date.setVisibility(View.GONE);
        } else {
            holder.time.setVisibility(View.VISIBLE);
            // The first row always gets a header, shown as the "today" string when its date equals
            // Utils.getDate().
            if (pos == 0) {
                holder.date.setVisibility(View.VISIBLE);

                if (contactHolder.getDate().equals(Utils.getDate())) {
                    holder.date.setText(mFragment.getActivity().getResources().getString(R.string.today));
                } else {
                    holder.date.setText(contactHolder.getDate());
                }

            } else if (pos > 0) {
                // The row above decides the header: it shows only when the date changes, so dates
                // A, A, B give headers on rows 0 and 2. Headers after row 0 show the raw date
                // without the "today" substitution.
                ContactItem contactHolderUnder = list.get(pos-1);

                if (!contactHolderUnder.getDate().equals(contactHolder.getDate())) {
                    if (holder.date != null) {
                        holder.date.setVisibility(View.VISIBLE);
                        holder.date.setText(contactHolder.getDate());
                    }
                } else {
                    holder.date.setVisibility(View.GONE);
                }
            }
        }

        // Absent keys read as false, so a recycled row is unchecked unless its position is
        // selected.
        holder.checkBoxDelete.setChecked(mSelectedItemsIds.get(pos));

        if (isActionMode()) {
            holder.checkBoxDelete.setVisibility(View.VISIBLE);
        }  else {
            holder.checkBoxDelete.setVisibility(View.GONE);
        }

        return row;
    }
}
