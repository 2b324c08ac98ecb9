package vn.tb.th.call.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import vn.tb.th.call.fragment.WhiteListFragment;

/**
 * Hosts the white list, opened from Settings.
 */
public class WhiteListActivity extends AppCompatActivity {
    private WhiteListFragment whiteListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced on every create, recreation included, so the field is always the fragment on
        // screen that onBackPressed asks.
        whiteListFragment = WhiteListFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, whiteListFragment).commit();
    }

    public void disableSwipe(boolean disable) {
        // This screen has no pages, so there is no swipe to stop.
    }

    @Override
    public void onBackPressed() {
        // An open FAB menu is closed first; Back leaves only when none was open.
        if (whiteListFragment.checkMenuOpen()) {
            return;
        }
        super.onBackPressed();
    }
}
