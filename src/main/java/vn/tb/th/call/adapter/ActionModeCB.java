/*
 * Drives the contextual action bar used to select and delete rows in the black list, white list
 * and recent lists. When the mode starts, it inflates a custom bar holding a select-all checkbox,
 * a selected-count label and a delete button, all tied to the selection kept by the shared
 * ShowAdapter. The delete button opens a confirmation dialog whose Yes button hands off to the
 * hosting fragment's deleteRows. Ending the mode turns swiping back on for a CallActivity host,
 * tells the fragment to drop the mode, and clears the adapter's selection.
 */
package vn.tb.th.call.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import vn.tb.th.call.R;
import vn.tb.th.call.activity.CallActivity;
import vn.tb.th.call.fragment.BlackListFragment;
import vn.tb.th.call.fragment.RecentFragment;
import vn.tb.th.call.fragment.WhiteListFragment;

public class ActionModeCB implements ActionMode.Callback
{
    /**
     * Used both to inflate the bar and to build the dialog; when null, the mode refuses to start
     * and no dialog is shown.
     */
    private Context context;
    /**
     * These bar views stay null until onCreateActionMode inflates them, which is why updateCount
     * checks them before use.
     */
    private TextView count;
    private CheckBox deleteAll;
    private TextView deleteButton;
    private ShowAdapter adapter;
    /**
     * The concrete fragment type chooses which deleteRows and setNullToActionMode get called; any
     * fragment type other than the three list fragments is ignored.
     */
    private Fragment fragment;

    public ActionModeCB(Context ctx, ShowAdapter adapter, Fragment fragment)
    {
        this.context = ctx;
        this.adapter = adapter;
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Returning false tells the framework to abort the action mode, so no bar is built without
        // a context.
        if (context == null) {
            return false;
        } else {
            Log.d("ActionMode", "onCreateActionMode = ");
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View customNav = inflater.inflate(R.layout.action_mode_layout, null);

        deleteAll = (CheckBox) customNav.findViewById(R.id.deleteAll);
        count = (TextView) customNav.findViewById(R.id.count);
        deleteButton = (TextView) customNav.findViewById(R.id.delete);

        deleteAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so isChecked is the
                // new state the user asked for.
                boolean isChecked = deleteAll.isChecked();
                Log.d("ActionMode", "isChecked = " + isChecked);
                if (isChecked) {
                    adapter.selectAll();
                    updateCount();
                } else {
                    // unSelectAll also calls the fragment's finishActionMode after clearing, so
                    // unchecking select-all reaches the fragment as well as the adapter.
                    adapter.unSelectAll();
                    updateCount();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the three list fragments get a dialog; a null or other fragment makes the
                // button do nothing.
                if (fragment != null && fragment instanceof BlackListFragment) {
                    showDialogDelete();
                } else if (fragment != null && fragment instanceof WhiteListFragment) {
                    showDialogDelete();
                } else if (fragment != null && fragment instanceof RecentFragment) {
                    showDialogDelete();
                }
            }
        });

        mode.setCustomView(customNav);

        // Sets the initial count and checkbox state from whatever the adapter has selected at this
        // moment.
        updateCount();
        return true;
    }

    /**
     * Shows the number of selected rows and checks select-all only when every row is selected;
     * e.g. 3 of 5 selected shows "3" unchecked, while 5 of 5 shows "5" checked. With an empty
     * list, 0 equals 0, so the box shows checked.
     */
    public void updateCount() {
        if (count != null && deleteAll != null && adapter != null) {
            int selectedCount = adapter.getSelectedCount();
            count.setText(selectedCount + "");
            deleteAll.setChecked(selectedCount == adapter.getCount());
        }
    }

    public void showDialogDelete() {
        if (context != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            String titleMsg = "Delete this item?";
            // Zero or one selected row keeps the singular title; two or more switch it to the
            // plural.
            if (adapter.getSelectedCount() > 1) {
                titleMsg = "Delete these items?";
            }

            alertDialogBuilder.setTitle(titleMsg);

            // Not cancelable, so back or an outside tap cannot dismiss the dialog; the user must
            // press Yes or No.
            alertDialogBuilder.setCancelable(false).setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (fragment != null && fragment instanceof BlackListFragment) {
                                ((BlackListFragment) fragment).deleteRows();
                            } else if (fragment != null && fragment instanceof WhiteListFragment) {
                                ((WhiteListFragment) fragment).deleteRows();
                            }  else if (fragment != null && fragment instanceof RecentFragment) {
                                ((RecentFragment) fragment).deleteRows();
                            }

                        }
                    });

            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // No menu items are added, so there is nothing to handle here; every action comes from the
        // custom view's own click listeners.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // Swipe is turned back on when hosted by CallActivity; the fragment drops its action mode
        // reference on any host, so its next selection starts a new action mode.
        if (context != null && context instanceof CallActivity) {
            CallActivity act = (CallActivity) context;
            act.disableSwipe(false);
        }

        if (fragment != null && fragment instanceof BlackListFragment) {
            ((BlackListFragment) fragment).setNullToActionMode();
        } else if (fragment != null && fragment instanceof WhiteListFragment) {
            ((WhiteListFragment) fragment).setNullToActionMode();
        } else if (fragment != null && fragment instanceof RecentFragment) {
            ((RecentFragment) fragment).setNullToActionMode();
        }

        // Clearing the selection also calls notifyDataSetChanged, so the rows rebind their delete
        // checkboxes with nothing selected.
        adapter.removeSelection();
    }
}
