/*
 * Shows the call log entries stored in the host activity's database as a list, and lets the user
 * select several rows and delete them. Tapping a row toggles its selection in ShowAdapter. The
 * first selection starts a support action mode driven by ActionModeCB and turns off the host's
 * swipe, and clearing the last selection ends that mode. deleteRows removes the selected rows from
 * both the database and the list. onResume reloads the list after the fragment has been paused,
 * unless an action mode is active.
 */
package vn.tb.th.call.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import vn.tb.th.call.R;
import vn.tb.th.call.activity.CallActivity;
import vn.tb.th.call.adapter.ActionModeCB;
import vn.tb.th.call.adapter.ShowAdapter;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;

public class RecentFragment extends Fragment {

	private static final String TAG = "BlackListFragment";
	private ArrayList<ContactItem> list;
	private ShowAdapter adapter;
	private ActionModeCB actionModeCB;
	private ActionMode mActionMode;

	/**
	 * Set only when the host is a CallActivity. onCreateView reads the database through this
	 * field, so the fragment needs that kind of host.
	 */
	private CallActivity mActivity;
	private String nameDisplay = "";

	private ListView listView;
	/**
	 * Set in onPause and cleared in onDestroy. This lets onResume skip the reload on the first
	 * resume, when onCreateView has only just loaded the list.
	 */
	private boolean needUpdate = false;

	private TextView empty;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recent, container,
				false);
		listView = (ListView) view.findViewById(R.id.blockLogList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemSelect(view, position);
			}
		});
		list = mActivity.getDb().getLogList();
		adapter = new ShowAdapter(this, list, Utils.SHOW_LOG_LIST);
		empty = (TextView) view.findViewById(R.id.empty);
		actionModeCB = new ActionModeCB(getActivity(), adapter, this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return view;
	}

	public boolean isActionMode() {
		return (mActionMode != null);
	}

	/**
	 * Does nothing when there is no CallActivity host. Only two transitions change the mode: going
	 * from zero to one selected row starts it, and going from one to zero finishes it. Any other
	 * toggle just refreshes the count.
	 */
	private void onListItemSelect(View view, int position) {
		if (mActivity != null) {
			adapter.toggleSelection(position);// Toggle the selection
			boolean hasCheckedItems = adapter.getSelectedCount() > 0;// Check
																		// if
																		// any
																		// items
																		// are
																		// selected

			if (actionModeCB != null) {
				actionModeCB.updateCount();
			}

			if (hasCheckedItems && mActionMode == null) {
				// there are some selected items, start the actionMode
				mActionMode = mActivity.startSupportActionMode(actionModeCB);
				mActivity.disableSwipe(true);
			} else if (!hasCheckedItems && mActionMode != null) {
				mActionMode.finish();
				mActivity.disableSwipe(false);
			}
		}
	}

	public void finishActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
		mActivity.disableSwipe(false);
	}

	/**
	 * Clears the field so isActionMode reports false and the next selection starts a new mode;
	 * finish() in this class never resets the field.
	 */
	public void setNullToActionMode() {
		if (mActionMode != null) {
			mActionMode = null;
		}
	}

	/**
	 * Method to delete all selected rows
	 */
	public void deleteRows() {
		SparseBooleanArray selected = adapter.getSelectedIds();// Get selected
		// ids
		// Loop all selected ids
		for (int i = (selected.size() - 1); i >= 0; i--) {
			if (selected.valueAt(i)) {
				// If current id is selected remove the item via key
				ContactItem selecteditem = list.get(selected.keyAt(i));
				CallDataBase db = new CallDataBase(getActivity());
				db.deleteLogListItem(selecteditem.getId());
				list.remove(selected.keyAt(i));
				adapter.notifyDataSetChanged();// notify adapter
			}
		}
		Toast.makeText(
				getActivity(),
				selected.size() + " "
						+ getActivity().getResources().getString(R.string.item_deleted),
				Toast.LENGTH_SHORT).show();
		// Expects an active action mode, which onListItemSelect starts once a row is selected.
		mActionMode.finish();
		if (list.size() > 0) {
			empty.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The reload is skipped during an action mode so the selected positions keep matching the
		// rows. Clearing and re-adding refills the same list object that was handed to the
		// adapter.
		if (mActionMode == null && needUpdate && list != null && adapter != null) {
			list.clear();
			for (ContactItem item : mActivity.getDb().getLogList()) {
				list.add(item);
			}
			adapter.notifyDataSetChanged();
		}
		if (list.size() > 0) {
			empty.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		needUpdate = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		needUpdate = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null && activity instanceof CallActivity) {
			mActivity = (CallActivity) activity;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
