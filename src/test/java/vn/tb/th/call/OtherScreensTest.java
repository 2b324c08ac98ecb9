/*
 * Drives the app's secondary screens under Robolectric: the number picker opened from the main and
 * white-list screens, the white list itself, settings and about. Each test gets a fresh
 * CallDataBase handle and empty fake contacts and call-log providers from TestProviders. It reuses
 * MainScreenTest helpers to run the looper, read list rows and add or delete numbers. The picker
 * loads its rows in the background, so tests poll with await until loading ends or the list
 * settles before they assert on views or database rows.
 */
package vn.tb.th.call;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import vn.tb.th.call.activity.AboutActivity;
import vn.tb.th.call.activity.AddActivity;
import vn.tb.th.call.activity.CallActivity;
import vn.tb.th.call.activity.PrivactyActivity;
import vn.tb.th.call.activity.SettingsActivity;
import vn.tb.th.call.activity.SupportActivity;
import vn.tb.th.call.activity.WhiteListActivity;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tb.th.call.MainScreenTest.addByHand;
import static vn.tb.th.call.MainScreenTest.confirmDelete;
import static vn.tb.th.call.MainScreenTest.emptyLabel;
import static vn.tb.th.call.MainScreenTest.idle;
import static vn.tb.th.call.MainScreenTest.phones;
import static vn.tb.th.call.MainScreenTest.shown;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private Application app;
    private CallDataBase db;
    /**
     * Set only by tests that open the white list; JUnit makes a new instance per test, so it is
     * null in the others.
     */
    private ActivityController<WhiteListActivity> whiteList;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new CallDataBase(app);
        // install empties both provider lists, so rows added by an earlier test never leak into
        // this one.
        TestProviders.install();
    }

    /** The white list's fragment is one shared instance: the next screen takes it over. */
    @After
    public void closeWhiteList() {
        // Most tests never build the white list, so there is nothing to tear down for them.
        if (whiteList != null) {
            whiteList.pause().stop().destroy();
        }
    }

    /** Runs the main looper until the picker's background work has done what is awaited. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about five seconds, and returns without failing; the
        // caller's next assertion then reports the timeout. The sleep lets the background thread
        // run, and idle() delivers whatever it posted back to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static ListView waitForList(Activity picker) throws InterruptedException {
        // The view is looked up once, outside the lambda, so every poll checks the same progress
        // bar; once it leaves VISIBLE, the adapter holds the loaded rows.
        View progress = picker.findViewById(R.id.progressBar);
        await(() -> progress.getVisibility() != View.VISIBLE);
        return (ListView) picker.findViewById(R.id.addListNumber);
    }

    @Test
    public void pickFromContactsAfterASearchAddsExactlyThePick() throws Exception {
        TestProviders.contacts.add(new String[]{"Anh", "0911111111"});
        TestProviders.contacts.add(new String[]{"Bình", "0922222222"});
        TestProviders.contacts.add(new String[]{"Bob", "0933333333"});
        TestProviders.contacts.add(new String[]{"Carl", "0944444444"});
        // Carl is already black-listed, so the picker should leave him out, as the first list
        // assertion expects.
        db.insertBlackList("Carl", "0944444444");
        CallActivity main = Robolectric.buildActivity(CallActivity.class).setup().get();
        main.findViewById(R.id.addFromContacts).performClick();
        // The request intent is kept so it can both start the picker and be handed back with the
        // result.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AddActivity.class.getName(), request.getComponent().getClassName());

        AddActivity picker = Robolectric.buildActivity(AddActivity.class, request).setup().get();
        ListView list = waitForList(picker);
        // With false, shown yields the names; with true, it yields the numbers, as the call-log
        // test uses it.
        assertEquals(Arrays.asList("Anh", "Bình", "Bob"), shown(list, false));
        ((TextView) picker.findViewById(R.id.search_src_text)).setText("Binh");
        // The query "Binh" carries no accent yet must match "Bình", so the filter compares
        // accent-stripped text. The await lasts until the filtered count drops to one.
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Bình"), shown(list, false));
        // Position 0 refers to the filtered list, so this picks Bình, not the first loaded
        // contact.
        list.performItemClick(null, 0, 0);
        // Up is the action that finishes the picker and sets its result.
        shadowOf(picker).clickMenuItem(android.R.id.home);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<ContactItem> picked = (ArrayList<ContactItem>) shadowOf(picker).getResultIntent()
                .getSerializableExtra(Utils.TH_CALL_LIST);
        // Only the clicked row comes back, not the rows the search merely hid.
        assertEquals(Arrays.asList("0922222222"), phones(picked));

        // Delivering the picker's result to the main screen makes it add the pick to the black
        // list, which now shows the pick and Carl and stores both numbers.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(Arrays.asList("Bình", "Carl"), shown((ListView) main.findViewById(R.id.blackList), false));
        assertEquals(Arrays.asList("0922222222", "0944444444"), phones(db.getBlackList()));
    }

    @Test
    public void upBeforeThePickerHasLoadedReturnsNoPicks() {
        // A no-op executor drops every AsyncTask, so the picker never loads. This checks that Up
        // still answers RESULT_OK, with an empty list rather than a missing extra.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AddActivity picker = Robolectric.buildActivity(AddActivity.class).setup().get();
        shadowOf(picker).clickMenuItem(android.R.id.home);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(((ArrayList<?>) shadowOf(picker).getResultIntent().getSerializableExtra(Utils.TH_CALL_LIST)).isEmpty());
    }

    @Test
    public void pickFromCallLogsLeavesOutWhiteListedNumbers() throws Exception {
        // Without this grant the call-log reader returns nothing, as RulesTest checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        TestProviders.callLog.add(new String[]{"Dan", "0911111111"});
        // No cached name; the picker is expected to show this row as "No name".
        TestProviders.callLog.add(new String[]{null, "0922222222"});
        // Same number as Dan's row but listed later, so it is expected to fold into Dan's entry
        // and not appear a second time.
        TestProviders.callLog.add(new String[]{"Old", "0911111111"});
        TestProviders.callLog.add(new String[]{null, "0933333333"});
        // White-listed, so the picker opened from the white list must leave this number out.
        db.insertWhiteList("No name", "0933333333");
        whiteList = Robolectric.buildActivity(WhiteListActivity.class).setup();
        WhiteListActivity white = whiteList.get();
        white.findViewById(R.id.addFromCallLogs).performClick();
        Intent request = shadowOf(white).getNextStartedActivityForResult().intent;

        AddActivity picker = Robolectric.buildActivity(AddActivity.class, request).setup().get();
        ListView list = waitForList(picker);
        assertEquals(Arrays.asList("Dan", "No name"), shown(list, false));
        assertEquals(Arrays.asList("0911111111", "0922222222"), shown(list, true));
    }

    @Test
    public void whiteListAddsByHandAndDeletesRows() {
        whiteList = Robolectric.buildActivity(WhiteListActivity.class).setup();
        WhiteListActivity white = whiteList.get();
        ListView list = (ListView) white.findViewById(R.id.whiteList);
        // The empty-state label shows while the list has no rows, and hides once the first number
        // is added.
        assertEquals(View.VISIBLE, emptyLabel(list).getVisibility());

        addByHand(white, "0911111111");
        assertEquals(View.GONE, emptyLabel(list).getVisibility());
        addByHand(white, "0922222222");
        // Stored in the order added.
        assertEquals(Arrays.asList("0911111111", "0922222222"), phones(db.getWhiteList()));

        // Each pass clicks the top row, because after a delete the next row moves up to position
        // 0.
        for (int row = 0; row < 2; row++) {
            list.performItemClick(null, 0, 0);
            confirmDelete(white, 1);
        }
        assertTrue(shown(list, true).isEmpty());
        assertTrue(db.getWhiteList().isEmpty());
        assertEquals(View.VISIBLE, emptyLabel(list).getVisibility());

        FloatingActionMenu menu = (FloatingActionMenu) white.findViewById(R.id.addBlockNumber);
        // With the add menu open, Back is expected to close the menu and leave the activity
        // running.
        menu.open(false);
        idle();
        white.onBackPressed();
        idle();
        assertTrue(!menu.isOpened() && !white.isFinishing());
    }

    @Test
    public void settingsStoreSwitchesAndBlockMode() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        // Each pair maps a preference key to the Utils key under which its value is stored.
        String[][] switches = {{"enableApp", Utils.CALL_ENABLE_VALUE},
                {"history", Utils.CALL_BLOCK_HISTORY}, {"notification", Utils.CALL_SHOW_NOTIFICATION}};
        for (String[] key : switches) {
            SwitchPreference preference = (SwitchPreference) fragment.findPreference(key[0]);
            assertTrue(preference.isChecked());
            preference.performClick(fragment.getPreferenceScreen());
            // The default passed is the opposite of the expected value, so the check fails unless
            // a value was actually written.
            assertEquals(0, Utils.getInt(app, key[1], 1));
            assertEquals(false, preference.isChecked());
            preference.performClick(fragment.getPreferenceScreen());
            assertEquals(1, Utils.getInt(app, key[1], 0));
        }

        ListPreference blockMode = (ListPreference) fragment.findPreference("block_mode");
        assertEquals("Black list and private or unknown numbers", blockMode.getSummary());
        blockMode.performClick(fragment.getPreferenceScreen());
        // Lets the choice dialog show before its list is read.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        idle();
        // Picking position 3 stores mode 3 and replaces the summary with that entry's text.
        assertEquals(3, Utils.getBlockMode(app));
        assertEquals("All but the white list", blockMode.getSummary());

        fragment.findPreference("white_list").performClick(fragment.getPreferenceScreen());
        assertEquals(WhiteListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // No upgrade entry is offered.
        assertNull(fragment.findPreference("upgrade"));
    }

    @Test
    public void aboutOffersFeedbackPrivacyAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) about.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ShadowActivity shadow = shadowOf(about);

        fragment.findPreference("feedback").performClick(fragment.getPreferenceScreen());
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Feedback sends a chooser wrapping a mailto intent whose data holds no address.
        assertEquals("mailto:", mail.getDataString());

        fragment.findPreference("privacy").performClick(fragment.getPreferenceScreen());
        Intent privacy = shadow.getNextStartedActivity();
        assertEquals(PrivactyActivity.class.getName(), privacy.getComponent().getClassName());
        TextView text = (TextView) Robolectric.buildActivity(PrivactyActivity.class, privacy).setup().get()
                .findViewById(R.id.text);
        // The privacy screen is built from the very intent the preference sent.
        assertTrue(text.getText().toString().contains("contacts"));

        assertEquals("2.1.6", fragment.findPreference("version").getSummary());
        // The about screen offers no support entry, but SupportActivity still builds on its own
        // and shows contact text.
        assertNull(fragment.findPreference("support"));
        text = (TextView) Robolectric.buildActivity(SupportActivity.class).setup().get().findViewById(R.id.text);
        assertTrue(text.getText().toString().contains("contact@mail.example"));
    }
}
