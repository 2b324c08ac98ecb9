/*
 * Runs the main screen: a two-page pager whose adapter builds BlackListFragment at position 0 and
 * RecentFragment otherwise, plus one CallDataBase that the pages reach through getDb. On creation
 * it asks only for those of its five permissions not yet granted. On every resume it cancels the
 * notification and applies the enable switch through Utils. The black list page is remembered when
 * it attaches, so Back can first close that page's open menu, and the pages lock or unlock swiping
 * through disableSwipe.
 */
package vn.tb.th.call.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;

import vn.tb.th.call.R;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.fragment.BlackListFragment;
import vn.tb.th.call.fragment.RecentFragment;

/**
 * Main screen: the black list and the history of blocked calls on two swipeable pages.
 */
public class CallActivity extends AppCompatActivity {
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};

    private CallDataBase db;
    private LockableViewPager viewPager;
    private BlackListFragment blackListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened before super.onCreate, which can restore and attach the pages' fragments, so the
        // database already exists if they ask for it.
        db = new CallDataBase(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        viewPager = (LockableViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new BlackListFragment() : new RecentFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.black_list : R.string.recent);
            }
        });

        // Collects only ungranted permissions, in PERMISSIONS order; with just READ_CONTACTS
        // granted, the launch test expects the other four, READ_PHONE_STATE first.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]),
                    Utils.PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also fires for a fragment restored after recreation, so the field follows whichever
        // instance is live.
        if (fragment instanceof BlackListFragment) {
            blackListFragment = (BlackListFragment) fragment;
        }
    }

    /**
     * The Settings switch takes effect here, on the way back to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so opening this screen from the blocked-call notification removes
        // that notification, as the history test checks.
        Utils.cancelNoti(this);
        if (Utils.isAppEnable(this)) {
            Utils.enableApp(this);
        } else {
            Utils.disableApp(this);
        }
    }

    public CallDataBase getDb() {
        return db;
    }

    public void disableSwipe(boolean disable) {
        viewPager.disableSwipe(disable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; unknown ids fall through to super.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.action_share:
                Utils.shareApp(this);
                return true;
            case R.id.action_rate:
                Utils.launchMarket(this);
                return true;
            case R.id.action_more_apps:
                Utils.launchMoreApp(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Null until the black list page attaches; when its menu was open, checkMenuOpen closes it
        // and consumes Back, and the activity stays.
        if (blackListFragment != null && blackListFragment.checkMenuOpen()) {
            return;
        }
        super.onBackPressed();
    }
}
