/*
 * Shows the numbers stored in the black list and lets the user add and delete them. Rows come from
 * the host CallActivity's database into list, which ShowAdapter displays, and each change is
 * written to the database and mirrored in list in place. Numbers are added by typing into a bottom
 * dialog, checked in handleSave, or by picking them in AddActivity and receiving them in
 * onActivityResult. Tapping rows toggles selection by position and starts a support action mode
 * through ActionModeCB; while it is open, swiping in the host is disabled. After each stop,
 * onResume reloads the rows unless a mode is open.
 */
package vn.tb.th.call.fragment;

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
import vn.tb.th.call.activity.CallActivity;
import vn.tb.th.call.adapter.ActionModeCB;
import vn.tb.th.call.adapter.ShowAdapter;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;

public class BlackListFragment extends Fragment implements View.OnClickListener, DialogInterface.OnDismissListener {

    private static final int REQUEST_CODE = 11;
    private static final String TAG = "BlackListFragment";
    private ListView listView;
    private ArrayList<ContactItem> list;
    private CallActivity mActivity;
    private ShowAdapter adapter;
    private FloatingActionMenu addBlockMenu;
    private FloatingActionButton addManually, addFromContacts, addFromCallLogs;
    private EditText enterIgnoreNumber, enterIgnoreName;
    private TextView saveIgnoreNumber, cancelIgnoreNumber;
    /**
     * Mirrors the dialog's number field on each edit; reset when the dialog is built, and read by
     * enableSaveButton and handleSave.
     */
    private String phoneNumber = "";
    private AlertDialog dialog;
    private ActionModeCB actionModeCB;
    /**
     * Non-null from the first selection until setNullToActionMode clears it; finish() here does
     * not reset it.
     */
    private ActionMode mActionMode;
    private TextView empty;
    private boolean needUpdate = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_black, container, false);
        addBlockMenu = (FloatingActionMenu) view.findViewById(R.id.addBlockNumber);
        addManually = (FloatingActionButton) view.findViewById(R.id.addManually);
        addFromContacts = (FloatingActionButton) view.findViewById(R.id.addFromContacts);
        addBlockMenu.setClosedOnTouchOutside(true);
        addFromCallLogs = (FloatingActionButton) view.findViewById(R.id.addFromCallLogs);
        addFromCallLogs.setOnClickListener(this);
        addManually.setOnClickListener(this);
        addFromContacts.setOnClickListener(this);
        listView = (ListView) view.findViewById(R.id.blackList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                onListItemSelect(view, position);
            }
        });
        empty = (TextView) view.findViewById(R.id.empty);
        listView.setVerticalScrollBarEnabled(false);
        // Needs mActivity, set in onAttach to the CallActivity host; list is the object the
        // adapter shows, and every later edit changes it in place.
        list = mActivity.getDb().getBlackList();
        adapter = new ShowAdapter(this, list, Utils.SHOW_BLACK_LIST);
        actionModeCB = new ActionModeCB(getActivity(), adapter, this);
        listView.setAdapter(adapter);
        return view;
    }

    public boolean checkMenuOpen() {
        // Returns true only when it closed an open menu, and false when there was nothing to
        // close.
        if (addBlockMenu.isOpened()) {
            addBlockMenu.close(true);
            return true;
        }
        return false;
    }

    public boolean isActionMode() {
        return mActionMode != null;
    }

    private void onListItemSelect(View view, int position) {
        // Selection is kept by list position, so positions have to stay stable while the mode is
        // open.
        adapter.toggleSelection(position);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (actionModeCB != null) {
            // The count is refreshed before the mode is started or finished.
            actionModeCB.updateCount();
        }
        // Only the first selection starts the mode and only a drop back to zero finishes it; other
        // taps just change the count. Swipe stays disabled for as long as the mode lasts.
        if (hasCheckedItems && mActionMode == null) {
            // there are some selected items, start the actionMode
            mActionMode = mActivity.startSupportActionMode(actionModeCB);
            mActivity.disableSwipe(true);
        } else if (!hasCheckedItems && mActionMode != null) {
            // there no selected items, finish the actionMode
            mActivity.disableSwipe(false);
            mActionMode.finish();
        }
    }

    public void finishActionMode() {
        // Swipe is enabled again even when no mode is open.
        mActivity.disableSwipe(false);
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public void setNullToActionMode() {
        Utils.log("hasCheckedItems 3= " + (mActionMode == null));
        if (mActionMode != null) {
            mActionMode = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // needUpdate is set in onStop, so the rows are reloaded on the way back to the screen.
        if (mActionMode == null && needUpdate) {
            if (list != null && adapter != null) {
                list.clear();
                for (ContactItem contactItem : mActivity.getDb().getBlackList()) {
                    list.add(contactItem);
                }
                adapter.notifyDataSetChanged();
            }
        }
        // Runs on every resume, so the empty label follows the current list size.
        empty.setVisibility(list.size() <= 0 ? View.VISIBLE : View.GONE);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        needUpdate = false;
    }

    public void deleteRows() {
        SparseBooleanArray selected = adapter
                .getSelectedIds();//Get selected ids on delete

        // Keys in a SparseBooleanArray are ascending, so going from the last key removes the
        // highest positions first and the lower ones keep their indexes. With rows 1 and 3
        // selected, row 3 goes first, then row 1; in ascending order the second removal would hit
        // the row that moved up into 3.
        for (int i = (selected.size() - 1); i >= 0; i--) {
            if (selected.valueAt(i)) {
                //selected item
                ContactItem selecteditem = list.get(selected.keyAt(i));
                CallDataBase db = new CallDataBase(getActivity());
                // Each row is deleted from the database by its phone number, then from list.
                db.deleteBlackListItem(selecteditem.getPhone());
                //Remove selected items following the ids
                list.remove(selected.keyAt(i));
                adapter.notifyDataSetChanged();
            }
        }
        // The count shown is the number of entries in the selection array.
        Toast.makeText(getActivity(), selected.size() + " " + getActivity().getResources().getString(R.string.item_deleted), Toast.LENGTH_SHORT).show();
        //Close CAB
        mActionMode.finish();
        mActivity.disableSwipe(false);
        empty.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Platforms older than onAttach(Context) call only this overload; mActivity stays null for
        // any host other than CallActivity.
        if (activity != null && activity instanceof CallActivity) {
            mActivity = (CallActivity) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null && context instanceof CallActivity) {
            mActivity = (CallActivity) context;
        }
    }

    @Override
    public void onClick(View view) {
        // The floating buttons and the dialog's buttons share this listener and are told apart by
        // view id; any exception thrown by a branch is swallowed.
        try {
            switch (view.getId()) {
                case R.id.cancelIgnoreNumber:
                    dismissDialog();
                    break;
                case R.id.saveIgnoreNumber:
                    // The dialog closes after each save attempt, whether or not it succeeded;
                    // handleSave shows a toast when it fails.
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
                    intentCallLog.putExtra(Utils.GET_NUMBER_STORE, Utils.STORE_CALL_LOGS_VALUE);
                    // This pick from call logs sends no type, so AddListFragment uses its default,
                    // TYPE_BLACK_VALUE, and leaves out numbers already in the black list.
                    startActivityForResult(intentCallLog, 1);
                    break;
                case R.id.addFromContacts:
                    addBlockMenu.close(true);
                    Intent intent = new Intent(getActivity(), AddActivity.class);
                    intent.putExtra(Utils.GET_NUMBER_STORE, Utils.STORE_CONTACTS_VALUE);
                    intent.putExtra(Utils.GET_NUMBER_TYPE, Utils.TYPE_BLACK_VALUE);
                    // Both picks use request code 1, and onActivityResult handles results without
                    // checking it.
                    startActivityForResult(intent, 1);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data is used; leaving AddActivity by back changes nothing.
        if (data != null && resultCode == Activity.RESULT_OK) {
            ArrayList<ContactItem> temp = (ArrayList<ContactItem>) data.getSerializableExtra(Utils.TH_CALL_LIST);
            if (temp != null && !temp.isEmpty()) {
                for (ContactItem item : temp) {
                    // The insert is skipped if the host or its database is missing, but the item
                    // is still added to list.
                    if (mActivity != null && mActivity.getDb() != null) {
                        mActivity.getDb().insertBlackList(item.getName(), item.getPhone());
                    }
                    list.add(item);
                }
                // The whole list is sorted again after the picks are appended, so new rows land in
                // comparator order.
                Collections.sort(list, new CallDataBase.ContactItemComparator());
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void handleSave() {
        // Checks run in order: validity first, then a duplicate scan of the rows in list; only a
        // number passing both is stored, under the no_name string.
        if (!Utils.checkValid(getActivity(), phoneNumber)) {
            Utils.showToast(getActivity(), getResources().getString(R.string.number_is_invalid));
        } else if (checkExisted(phoneNumber)) {
            Utils.showToast(getActivity(), getResources().getString(R.string.number_is_existed));
        } else {
            //save to db
            CallDataBase db = new CallDataBase(getActivity());
            db.insertBlackList(getResources().getString(R.string.no_name), phoneNumber);
            // The new row is appended at the end without sorting, unlike picks from AddActivity.
            list.add(new ContactItem(getResources().getString(R.string.no_name), phoneNumber));
            empty.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void dismissDialog() {
        // Only a showing dialog is dismissed; onDismiss hides the IME again, which also covers
        // dismissal by touching outside.
        if (dialog != null && dialog.isShowing()) {
            showIME(false);
            dialog.dismiss();
        }
    }

    private void showIME(boolean show) {
        // Showing sets the mode on the dialog's window, hiding sets it on the activity's window.
        if (show) {
            // show IME on name editview
            if (dialog != null) {
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        } else {
            // hide IME on name editview
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void showAddNumber() {
        // A new dialog and new views are built on each call, and phoneNumber is reset so the save
        // button starts disabled.
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.add_block_number_dialog, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(mView);
        phoneNumber = "";
        dialog = dialogBuilder.create();
        dialog.setOnDismissListener(this);
        dialog.setCanceledOnTouchOutside(true);
        enterIgnoreNumber = (EditText) mView.findViewById(R.id.enterIgnoreNumber);
        enterIgnoreNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                phoneNumber = charSequence.toString();
                enableSaveButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        saveIgnoreNumber = (TextView) mView.findViewById(R.id.saveIgnoreNumber);
        saveIgnoreNumber.setOnClickListener(this);
        cancelIgnoreNumber = (TextView) mView.findViewById(R.id.cancelIgnoreNumber);
        cancelIgnoreNumber.setOnClickListener(this);
        enableSaveButton();
        // The window is set up before show(), since requestFeature only works before the dialog's
        // content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        showIME(true);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The dialog sits at the bottom, raised by 5% of the screen height: on a screen 1920
        // pixels tall, lp.y is 96.
        lp.y = (int) (Utils.getDeviceMetrics(getActivity()).heightPixels * 0.05);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }


    private void enableSaveButton() {
        // Only emptiness is checked here; whether the number is valid is checked on save.
        if (TextUtils.isEmpty(phoneNumber)) {
            saveIgnoreNumber.setEnabled(false);
            saveIgnoreNumber.setTextColor(getResources().getColor(R.color.disable_button));
        } else {
            saveIgnoreNumber.setEnabled(true);
            saveIgnoreNumber.setTextColor(getResources().getColor(R.color.enable_button));
        }
    }

    private boolean checkExisted(String number) {
        for (ContactItem contactItem : list) {
            // Compares through Utils.numbersEquals rather than String.equals, against the rows now
            // in list.
            if (Utils.numbersEquals(getActivity(), number, contactItem.getPhone())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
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
