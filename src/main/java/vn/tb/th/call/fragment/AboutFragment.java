/*
 * Shows the app's about screen as a preference list built from R.xml.about_fragment and turns taps
 * on its entries into actions. onCreate finds the entries by key and registers this fragment as
 * their click listener, and onAttach stores the host, which must be an AboutActivity, as the
 * context for the intents and the email call. Feedback sends an email through Utils.sendEmail,
 * privacy starts PrivactyActivity, and the version entry only gets a fixed summary.
 */
package vn.tb.th.call.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;

import vn.tb.th.call.R;
import vn.tb.th.call.activity.AboutActivity;
import vn.tb.th.call.activity.PrivactyActivity;
import vn.tb.th.call.activity.SupportActivity;
import vn.tb.th.call.common.Utils;


public class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private PreferenceScreen support, feedback, privacy, version;
    private AboutActivity mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_fragment);
        support = (PreferenceScreen) findPreference("support");
        support.setOnPreferenceClickListener(this);
        // The support entry keeps its listener but is taken off the screen, so it is not shown.
        getPreferenceScreen().removePreference(support);

        feedback = (PreferenceScreen) findPreference("feedback");
        feedback.setOnPreferenceClickListener(this);

        privacy = (PreferenceScreen) findPreference("privacy");
        privacy.setOnPreferenceClickListener(this);

        version = (PreferenceScreen) findPreference("version");
        version.setSummary("2.1.6");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not an AboutActivity.
        mContext = (AboutActivity) activity;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = (AboutActivity) activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Entries are matched by reference against those found in onCreate; returning true marks
        // every click as handled, including clicks on other entries.
        if (preference == support) {
            startActivity(new Intent(mContext, SupportActivity.class));
        } else if (preference == feedback) {
            Utils.sendEmail(mContext);
        } else if (preference == privacy) {
            startActivity(new Intent(mContext, PrivactyActivity.class));
        }
        return true;
    }
}
