/*
 * A preference screen that mirrors the app's int settings held by Utils. It has switches for
 * enabling the app, block history and notifications, a list choice of block mode, and entries that
 * open the white list and the upgrade. onResume copies the stored values into the widgets, and the
 * click and change callbacks write new values back through Utils.setInt. The host must be a
 * SettingsActivity, which also handles the upgrade action.
 */
package vn.tb.th.call.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;

import vn.tb.th.call.R;
import vn.tb.th.call.activity.SettingsActivity;
import vn.tb.th.call.activity.WhiteListActivity;
import vn.tb.th.call.common.Utils;

public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private SwitchPreference enable, history, notification;
	private ListPreference blockMode;
	private PreferenceScreen white_list, upgrade;
	private SettingsActivity mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings_fragment);

		// Each key must exist in settings_fragment; a missing one gives null and the next listener
		// call throws NullPointerException.
		enable = (SwitchPreference) findPreference("enableApp");
		enable.setOnPreferenceClickListener(this);

		history = (SwitchPreference) findPreference("history");
		history.setOnPreferenceClickListener(this);

		notification = (SwitchPreference) findPreference("notification");
		notification.setOnPreferenceClickListener(this);

		blockMode = (ListPreference) findPreference("block_mode");
		blockMode.setOnPreferenceChangeListener(this);

		white_list = (PreferenceScreen) findPreference("white_list");
		white_list.setOnPreferenceClickListener(this);

		upgrade = (PreferenceScreen) findPreference("upgrade");
		upgrade.setOnPreferenceClickListener(this);
		// mContext is already set here because onAttach runs before onCreate. Premium users never
		// see the upgrade entry.
		if (Utils.isPremium(mContext)) {
			getPreferenceScreen().removePreference(upgrade);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		notification.setChecked(Utils.isNotificationEnable(mContext));
		enable.setChecked(Utils.isAppEnable(mContext));
		history.setChecked(Utils.isHistoryEnable(mContext));

		// The stored block mode is an index into two parallel arrays: listValuesBlock gives the
		// value and listEntriesBlock the label. Mode 1 therefore picks element 1 of each, and both
		// arrays must be longer than the largest stored mode.
		blockMode.setValue(mContext.getResources().getStringArray(
				R.array.listValuesBlock)[Utils.getBlockMode(mContext)]);
		blockMode.setSummary(mContext.getResources().getStringArray(
				R.array.listEntriesBlock)[Utils.getBlockMode(mContext)]);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// android.R.id.list is the ListView that PreferenceFragment builds. Hiding its scrollbar
		// and divider only changes the look, and is skipped if the list is absent.
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		if (lv != null) {
		   lv.setVerticalScrollBarEnabled(false);
		   lv.setDivider(null);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both overloads cast the host, so any host other than SettingsActivity fails here with
		// ClassCastException.
		mContext = (SettingsActivity) context;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = (SettingsActivity) activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (mContext != null) {
			if (preference == white_list) {
				mContext.startActivity(new Intent(mContext,
						WhiteListActivity.class));
			} else if (preference == upgrade) {
				mContext.onUpgradeApp();
			} else if (preference == enable) {
				// Each switch flips the stored int based on its current stored value, not on the
				// switch's checked state. The two stay in step because onResume syncs the widgets
				// from storage.
				if (Utils.isAppEnable(mContext)) {
					Utils.setInt(mContext, Utils.CALL_ENABLE_VALUE, 0);
				} else {
					Utils.setInt(mContext, Utils.CALL_ENABLE_VALUE, 1);
				}
			} else if (preference == notification) {
				if (Utils.isNotificationEnable(mContext)) {
					Utils.setInt(mContext, Utils.CALL_SHOW_NOTIFICATION,
							0);
				} else {
					Utils.setInt(mContext, Utils.CALL_SHOW_NOTIFICATION,
							1);
				}
			} else if (preference == history) {
				if (Utils.isHistoryEnable(mContext)) {
					Utils.setInt(mContext, Utils.CALL_BLOCK_HISTORY, 0);
				} else {
					Utils.setInt(mContext, Utils.CALL_BLOCK_HISTORY, 1);
				}
			}
		}
		// Returning true marks the click as handled.
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Entry values must be integer strings; anything else throws NumberFormatException before
		// the block-mode check is reached.
		int value = Integer.parseInt(newValue.toString());
		if (preference == blockMode) {
			Utils.setInt(getActivity(), Utils.CALL_BLOCK_MODE, value);
			// Reading the mode back from storage, rather than using newValue, sends the value and
			// summary through the same index path as onResume. Returning true lets the
			// ListPreference accept the change.
			blockMode.setValue(mContext.getResources().getStringArray(
					R.array.listValuesBlock)[Utils.getBlockMode(mContext)]);
			blockMode.setSummary(mContext.getResources().getStringArray(
					R.array.listEntriesBlock)[Utils.getBlockMode(mContext)]);
		}
		return true;
	}

}
