/*
 * Hosts SettingsFragment as a framework fragment, added only on first creation so a restored one
 * is not duplicated; onUpgradeApp opens the store listing through Utils.launchMarket.
 */
package vn.tb.th.call.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import vn.tb.th.call.common.Utils;
import vn.tb.th.call.fragment.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }

    public void onUpgradeApp() {
        Utils.launchMarket(this);
    }
}
