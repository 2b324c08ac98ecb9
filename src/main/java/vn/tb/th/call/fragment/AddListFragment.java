/*
 * Runs a pick screen: onCreateView reads from the host's intent which source to load and which
 * list to exclude, then starts getListBG, which loads contacts or call logs through Utils off the
 * main thread and fills two lists. listSearch keeps every loaded item and list holds what the
 * adapter shows; DataFilter rebuilds list from listSearch whenever the search text changes. Taps
 * toggle a selection kept by item id in AddAdapter, and Up collects the selected items from
 * listSearch, returns them with RESULT_OK and finishes the activity. onAttach must have stored an
 * AddActivity before onCreateView reads its intent.
 */
package vn.tb.th.call.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import vn.tb.th.call.R;
import vn.tb.th.call.activity.AddActivity;
import vn.tb.th.call.adapter.AddAdapter;
import vn.tb.th.call.common.ConvertString;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;

/**
 * Lets the user pick contacts or call log entries, filtered by a search box. The up button returns
 * the picks to the caller in Utils.TH_CALL_LIST.
 */
public class AddListFragment extends Fragment implements Filterable, AdapterView.OnItemClickListener {

    private static final String TAG = "AddActivity";
    private DataFilter dataFilter;
    private CallDataBase db;
    private TextView searchText;
    private AddActivity mActivity;
    private AddAdapter adapter;
    private ListView listView;
    /**
     * Items shown by the adapter; DataFilter clears and refills this same list, so the adapter
     * keeps its reference.
     */
    private ArrayList<ContactItem> list;
    /**
     * Every loaded item, unfiltered; also the lock shared by the filter's worker thread and
     * onPostExecute.
     */
    private ArrayList<ContactItem> listSearch;
    private int store, type;
    private ProgressBar progressBar;
    private ConvertString mConvertString;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_list_fragment, container, false);
        mConvertString = new ConvertString();
        list = new ArrayList<>();
        listSearch = new ArrayList<>();
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        listView = (ListView) view.findViewById(R.id.addListNumber);
        // STORE_CALL_LOGS_VALUE loads call logs and any other value loads contacts.
        // TYPE_BLACK_VALUE leaves out numbers already in the black list, any other value those in
        // the white list.
        store = mActivity.getIntent().getIntExtra(Utils.GET_NUMBER_STORE, Utils.STORE_CONTACTS_VALUE);
        type = mActivity.getIntent().getIntExtra(Utils.GET_NUMBER_TYPE, Utils.TYPE_BLACK_VALUE);
        db = new CallDataBase(getActivity());
        // contacts or call logs are loaded in the background
        new getListBG().execute();
        listView.setOnItemClickListener(this);
        listView.setVerticalScrollBarEnabled(false);
        Utils.log("result = oncreate");
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Selected ids are item ids, which number the loaded items in listSearch's order, so
            // they are read from listSearch, the full set, whatever the filter shows now.
            // Up before the load ends has no adapter yet, so nothing is picked.
            SparseBooleanArray selectedIds = adapter != null ? adapter.getSelectedIds() : new SparseBooleanArray();
            ArrayList<ContactItem> resultList = new ArrayList<>();
            // Walks the selection from the highest key down, so picks come back in reverse key
            // order: selected ids 2 and 5 give [item 5, item 2]. Entries whose value is false are
            // skipped.
            for (int i = (selectedIds.size() - 1); i >= 0; i--) {
                if (selectedIds.valueAt(i)) {
                    //selected item
                    ContactItem ciItem = listSearch.get(selectedIds.keyAt(i));
                    resultList.add(ciItem);
                    adapter.notifyDataSetChanged();
                }
            }
            // With nothing picked, an empty list is still returned with RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra(Utils.TH_CALL_LIST, resultList);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();

        }

        // Other items, and Up itself after finish(), still fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and for Up to reach onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        // mActivity is set only for an AddActivity host; onCreateView, Up and the adapter all use
        // it.
        if (activity != null && activity instanceof AddActivity) {
            mActivity = (AddActivity) activity;
        }
        super.onAttach(mActivity);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add_activity, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // The SearchView's inner text field is looked up by id so each keystroke can refilter; if
        // it is not found, no filtering happens.
        searchText = (TextView) searchView.findViewById(R.id.search_src_text);
        if (searchText != null) {
            Log.i(TAG, "tien.hien onCreateOptionsMenu onCreateView  2= ");
            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (getFilter() != null) {
                        // Filtering is asynchronous: performFiltering runs on a worker thread and
                        // publishResults later on the main thread.
                        getFilter().filter(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Filter getFilter() {
        // One filter is created lazily and reused for every query.
        if (dataFilter == null) {
            dataFilter = new DataFilter();
        }
        return dataFilter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the filtered list, but the selection is toggled by the item's id, so a
        // pick stays tied to the same item when the filter changes what is shown.
        ContactItem contactHolder = list.get(position);
        adapter.toggleSelection(contactHolder.getId());
    }

    private class DataFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<ContactItem> filters = new ArrayList<>();
            // listSearch is filled on the main thread, so it is read under its lock.
            synchronized (listSearch) {
                // An empty query restores every loaded item.
                if (constraint == null || constraint.length() == 0) {
                    for (ContactItem appItem : listSearch) {
                        filters.add(appItem);
                    }
                    results.values = filters;
                    results.count = filters.size();
                } else {
                    for (ContactItem row : listSearch) {
                        // Only the name goes through ConvertStringImp; the query is used as typed
                        // and matches as a substring anywhere in the converted name.
                        if (mConvertString.ConvertStringImp(row.getName()).contains(constraint.toString())) {
                            filters.add(row);
                        }
                    }
                    results.values = filters;
                    results.count = filters.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Both branches empty list in place; the second refills it from the new list built in
            // performFiltering, so list never shares storage with listSearch.
            if (results.count == 0) {
                if (list != null && !list.isEmpty()) {
                    list.clear();
                }
                // adapter stays null until the load ends, so typing before then only changes list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (list != null && !list.isEmpty()) {
                    list.clear();
                }
                ArrayList<ContactItem> resultList = (ArrayList<ContactItem>) results.values;
                for (ContactItem row : resultList) {
                    list.add(row);
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private class getListBG extends AsyncTask<Void, String, ArrayList<ContactItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected ArrayList<ContactItem> doInBackground(Void... voids) {
            // Runs on a worker thread and reads store and type, which onCreateView set before
            // execute().
            ArrayList<ContactItem> result = new ArrayList<>();
            if (store == Utils.STORE_CALL_LOGS_VALUE) {
                //get call log
                if (type == Utils.TYPE_BLACK_VALUE) {
                    //call logs not in the black list
                    result = Utils.getAllCallLogs(getActivity(), Utils.SHOW_BLACK_LIST);
                } else {
                    //call logs not in the white list
                    result = Utils.getAllCallLogs(getActivity(), Utils.SHOW_WHITE_LIST);
                }
            } else {
                //get all contact
                if (type == Utils.TYPE_BLACK_VALUE) {
                    //contacts not in the black list
                    result = Utils.getAllContacts(getActivity(), Utils.SHOW_BLACK_LIST);
                } else {
                    //contacts not in the white list
                    result = Utils.getAllContacts(getActivity(), Utils.SHOW_WHITE_LIST);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> contactItems) {
            super.onPostExecute(contactItems);
            progressBar.setVisibility(View.GONE);
            // A null or empty result leaves both lists empty, but an adapter is still built below,
            // so the list view and Up still work.
            if (contactItems != null && !contactItems.isEmpty()) {
                synchronized (listSearch) {
                    // The same item objects go into both lists, so list always holds references
                    // into listSearch.
                    for (ContactItem tempItem : contactItems) {
                        listSearch.add(tempItem);
                        list.add(tempItem);
                    }
                }
            }
            // The adapter wraps list itself, so later filter passes reach the screen through
            // notifyDataSetChanged alone.
            adapter = new AddAdapter(mActivity, list);
            listView.setAdapter(adapter);
        }
    }

}
