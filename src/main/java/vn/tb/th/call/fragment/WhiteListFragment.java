/*
 * Manages the numbers kept in the white list table. It shows them, lets the user select and delete
 * rows through a support action mode, and adds numbers typed into a bottom dialog or picked in
 * AddActivity from contacts or call logs. Every add and delete updates the in-memory list and the
 * database together, and onResume reloads from the database after the fragment has been stopped.
 * The floating buttons and the dialog's save and cancel buttons all report to one onClick, which
 * dispatches on view id. The host must be a WhiteListActivity, which supplies the action mode and
 * swipe control.
 */
package vn.tb.th.call.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Collections;

import vn.tb.th.call.R;
import vn.tb.th.call.activity.AddActivity;
import vn.tb.th.call.activity.WhiteListActivity;
import vn.tb.th.call.adapter.ActionModeCB;
import vn.tb.th.call.adapter.ShowAdapter;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;

public class WhiteListFragment extends Fragment
		implements View.OnClickListener, DialogInterface.OnDismissListener {

	private static final String TAG = "BlackListFragment";

	/**
	 * Held in a static field, so newInstance hands back the same object for the life of the
	 * process.
	 */
	private static WhiteListFragment whiteListFragment;
	private ArrayList<ContactItem> list;
	private ShowAdapter adapter;
	private ActionModeCB actionModeCB;
	private ActionMode mActionMode;

	private WhiteListActivity mActivity;
	private static final int REQUEST_CODE = 11;
	private FloatingActionMenu addBlockMenu;
	private FloatingActionButton addManually, addFromContacts, addFromCallLogs;
	/**
	 * Text of the add dialog's field. It is updated on every keystroke and read by handleSave and
	 * enableSaveButton.
	 */
	private String phoneNumber = "";
	/**
	 * Set in onStop and cleared in onDestroy, so onResume reloads from the database only after the
	 * fragment was stopped and not on its first resume.
	 */
	private boolean needUpdate = false;

	private String phoneNumberRemind = "";
	private String nameDisplayRemind = "";

	/**
	 * Kept across view recreations; only the first onCreateView with a null field builds it.
	 * Reloads, deletes and picker results all reuse it.
	 */
	public CallDataBase db;

	private EditText enterIgnoreNumber;
	private EditText enterIgnoreName;
	private TextView saveIgnoreNumber, cancelIgnoreNumber, empty;

	private ListView listView;
	private AlertDialog dialog;

	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static WhiteListFragment newInstance() {
		if (whiteListFragment == null) {
			whiteListFragment = new WhiteListFragment();
		}
		return whiteListFragment;
	}

	private boolean isUnsave() {
		return (TextUtils.isEmpty(nameDisplayRemind) || nameDisplayRemind
				.equals(getResources().getString(R.string.no_name)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_white_list, container,
				false);
		addBlockMenu = (FloatingActionMenu) view
				.findViewById(R.id.addBlockNumber);
		addManually = (FloatingActionButton) view
				.findViewById(R.id.addManually);
		addFromContacts = (FloatingActionButton) view
				.findViewById(R.id.addFromContacts);
		// Tapping outside the open menu closes it.
		addBlockMenu.setClosedOnTouchOutside(true);
		addFromCallLogs = (FloatingActionButton) view
				.findViewById(R.id.addFromCallLogs);

		addFromCallLogs.setOnClickListener(this);
		addManually.setOnClickListener(this);
		addFromContacts.setOnClickListener(this);

		listView = (ListView) view.findViewById(R.id.whiteList);
		empty = (TextView) view.findViewById(R.id.empty);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemSelect(view, position);
			}
		});

		if (db == null) {
			db = new CallDataBase(mActivity);
		}
		listView.setVerticalScrollBarEnabled(false);
		list = db.getWhiteList();
		adapter = new ShowAdapter(this, list, Utils.SHOW_WHITE_LIST);
		actionModeCB = new ActionModeCB(getActivity(), adapter, this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		return view;
	}

	public boolean isActionMode() {
		return (mActionMode != null);
	}

	/**
	 * Starts the action mode when the count goes from zero to one, and ends it when the count goes
	 * back to zero. Ending it here also refreshes the empty label from the current list size.
	 */
	private void onListItemSelect(View view, int position) {
		adapter.toggleSelection(position);// Toggle the selection
		boolean hasCheckedItems = adapter.getSelectedCount() > 0;// Check if any
																	// items are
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
			if (list.size() > 0) {
				empty.setVisibility(View.GONE);
			} else {
				empty.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onResume() {
		// The reload is skipped during an action mode so the selected positions keep matching the
		// rows. It refills the same list object that was handed to the adapter. super.onResume
		// runs only after the view has been updated.
		if (mActionMode == null && needUpdate && list != null && adapter != null) {
			list.clear();
			for (ContactItem item : db.getWhiteList()) {
				list.add(item);
			}
			adapter.notifyDataSetChanged();
		}
		if (list.size() > 0) {
			empty.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.VISIBLE);
		}
		super.onResume();
	}

	/**
	 * Closes the floating menu with animation if it is open, and returns whether it was open, so
	 * the caller can tell whether this call did anything.
	 */
	public boolean checkMenuOpen() {
		boolean isOpen = false;
		if (addBlockMenu.isOpened()) {
			addBlockMenu.close(true);
			isOpen = true;
		}
		return isOpen;
	}

	public void finishActionMode() {
		if (mActionMode != null) {
			mActionMode.finish();
		}
		mActivity.disableSwipe(false);
		if (list.size() > 0) {
			empty.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears the field so isActionMode reports false and the next selection starts a new mode;
	 * finish() in this class never resets it.
	 */
	public void setNullToActionMode() {
		Utils.log("hasCheckedItems 3= " + (mActionMode == null));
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
				// Rows are removed from the database by phone number, not by id.
				db.deleteWhiteListItem(selecteditem.getPhone());
				list.remove(selected.keyAt(i));
				adapter.notifyDataSetChanged();// notify adapter
			}
		}
		Toast.makeText(
				getActivity(),
				selected.size()
						+ " "
						+ getActivity().getResources().getString(
								R.string.item_deleted), Toast.LENGTH_SHORT)
				.show();
		// Expects an active action mode, which onListItemSelect starts once a row is selected.
		mActionMode.finish();
		mActivity.disableSwipe(false);
		if (list.size() > 0) {
			empty.setVisibility(View.GONE);
		} else {
			empty.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Casts without a check, so any host other than WhiteListActivity throws
		// ClassCastException here. The Activity overload below assigns the field only after an
		// instanceof check.
		mActivity = (WhiteListActivity) context;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null && activity instanceof WhiteListActivity) {
			mActivity = (WhiteListActivity) activity;
		}
	}

	@Override
	public void onClick(View v) {
		// With no host activity, no button is handled.
		if (mActivity == null) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.cancelIgnoreNumber:
			dismissDialog();
			break;
		case R.id.saveIgnoreNumber:
			// The dialog closes after save whether or not the number was accepted; handleSave
			// shows a toast when it rejects one.
			handleSave();
			dismissDialog();
			break;
		case R.id.addManually:
			addBlockMenu.close(true);
			showAddNumber();
			break;
		case R.id.addFromCallLogs:
			addBlockMenu.close(true);
			Intent intentCallLog = new Intent(getActivity(), AddActivity.class);
			// Call logs and contacts both use request code 2.
			intentCallLog.putExtra(Utils.GET_NUMBER_STORE, Utils.STORE_CALL_LOGS_VALUE);
			intentCallLog.putExtra(Utils.GET_NUMBER_TYPE, Utils.TYPE_WHITE_VALUE);
			try {
				startActivityForResult(intentCallLog, 2);
			} catch (Exception e) {
				// picker could not be opened; nothing to add
			}
			break;
		case R.id.addFromContacts:
			addBlockMenu.close(true);
			intent = new Intent(getActivity(), AddActivity.class);
			intent.putExtra(Utils.GET_NUMBER_STORE, Utils.STORE_CONTACTS_VALUE);
			intent.putExtra(Utils.GET_NUMBER_TYPE, Utils.TYPE_WHITE_VALUE);
			try {
				startActivityForResult(intent, 2);
			} catch (Exception e) {
				// picker could not be opened; nothing to add
			}

			break;
		default:
			break;
		}
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		needUpdate = false;
	}

	private void handleSave() {
		if (getActivity() != null) {
			// Checks run in order: first the number's validity, then a match against numbers
			// already in the in-memory list. Only a number that passes both is stored under the
			// no_name placeholder and appended to the list. It is appended unsorted, unlike picker
			// results.
			if (!Utils.checkValid(getActivity(), phoneNumber)) {
				Utils.showToast(getActivity(), getResources().getString(
						R.string.number_is_invalid));
			} else if (checkExisted(phoneNumber)) {
				Utils.showToast(getActivity(), getResources().getString(
						R.string.number_is_existed));
			} else {
				new CallDataBase(getActivity()).insertWhiteList(getResources()
						.getString(R.string.no_name), phoneNumber);
				list.add(new ContactItem(getResources().getString(
						R.string.no_name), phoneNumber));
				empty.setVisibility(View.GONE);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Hides the keyboard before dismissing; the dismiss listener then hides it again.
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			showIME(false);
			dialog.dismiss();
		}
	}

	/**
	 * Showing targets the dialog's window, so the keyboard opens with the dialog. Hiding targets
	 * the activity's window, which remains after the dialog is gone.
	 */
	private void showIME(boolean show) {
		if (show) {
			if (dialog != null) {
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		} else {
			getActivity()
					.getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	@SuppressLint("InflateParams")
	private void showAddNumber() {
		View mView = LayoutInflater.from(getActivity()).inflate(
				R.layout.add_block_number_dialog, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setView(mView);
		// Reset so the save button starts disabled in each new dialog.
		phoneNumber = "";
		dialog = dialogBuilder.create();
		dialog.setOnDismissListener(this);
		dialog.setCanceledOnTouchOutside(true);
		enterIgnoreNumber = (EditText) mView.findViewById(R.id.enterIgnoreNumber);
		enterIgnoreNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				phoneNumber = s.toString();
				enableSaveButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		saveIgnoreNumber = (TextView) mView
				.findViewById(R.id.saveIgnoreNumber);
		saveIgnoreNumber.setOnClickListener(this);
		cancelIgnoreNumber = (TextView) mView
				.findViewById(R.id.cancelIgnoreNumber);
		cancelIgnoreNumber.setOnClickListener(this);
		enableSaveButton();

		// requestFeature has to come before the dialog's content is created, so it runs before
		// show().
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		showIME(true);
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// Places the dialog at the bottom center, raised by 5% of the screen height; on a display
		// 1920 pixels tall, lp.y is 96.
		lp.y = (int) (Utils.getDeviceMetrics(getActivity()).heightPixels * 0.05);
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}

	private void enableSaveButton() {
		// Save is enabled for any non-empty text; the number's validity is checked only when save
		// is pressed.
		if (TextUtils.isEmpty(phoneNumber)) {
			saveIgnoreNumber.setEnabled(false);
			saveIgnoreNumber.setTextColor(getResources().getColor(
					R.color.disable_button));
		} else {
			saveIgnoreNumber.setEnabled(true);
			saveIgnoreNumber.setTextColor(getResources().getColor(
					R.color.enable_button));
		}
	}

	/**
	 * Compares the number with each in-memory row using Utils.numbersEquals and stops at the first
	 * match. An empty list gives false.
	 */
	private boolean checkExisted(String number) {
		for (ContactItem contactItem : list) {
			if (Utils.numbersEquals(getActivity(), number,
					contactItem.getPhone())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// requestCode is not checked, since both pickers use the same code. A cancelled result or
		// a missing extra changes nothing.
		if (intent != null && resultCode == Activity.RESULT_OK) {
			@SuppressWarnings("unchecked")
			ArrayList<ContactItem> temp = (ArrayList<ContactItem>) intent
					.getSerializableExtra(Utils.TH_CALL_LIST);
			if (temp != null && !temp.isEmpty()) {
				for (ContactItem contactItem : temp) {
					list.add(contactItem);
					db.insertWhiteList(contactItem.getName(),
							contactItem.getPhone());
				}
				// Every picked item has already been stored in the database; the whole list is
				// then re-sorted with the database's comparator.
				Collections.sort(list, new CallDataBase.ContactItemComparator());
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, including a tap outside the dialog, so the keyboard does not
		// stay open.
		showIME(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		needUpdate = true;
	}

}
