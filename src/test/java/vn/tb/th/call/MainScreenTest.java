/*
 * Robolectric tests of the main screen as a user sees it: each test stores rows in CallDataBase
 * and TestProviders, builds CallActivity, and reads the two pages' ListViews through their
 * adapters along with the empty label beside each. Static helpers add a number through the FAB
 * dialog, confirm a deletion through the action-bar count and Delete button, run the main looper
 * (idle is also used by CallBlockingTest) and swipe the pager with synthetic touches. Tests cover
 * titles, permissions, sorting, duplicates, deletion with swiping locked, date headers, reload on
 * resume, menu targets and Back.
 */
package vn.tb.th.call;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import vn.tb.th.call.activity.AboutActivity;
import vn.tb.th.call.activity.CallActivity;
import vn.tb.th.call.activity.SettingsActivity;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;
import vn.tb.th.call.service.PhoneStateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private CallDataBase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new CallDataBase(app);
        TestProviders.install();
    }

    /**
     * Reads items from the adapter, not drawn rows, so every item counts even if it is off screen;
     * phones picks phone numbers over names.
     */
    static List<String> shown(ListView list, boolean phones) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ContactItem item = (ContactItem) list.getAdapter().getItem(i);
            out.add(phones ? item.getPhone() : item.getName());
        }
        return out;
    }

    static List<String> phones(List<ContactItem> items) {
        List<String> out = new ArrayList<>();
        for (ContactItem item : items) {
            out.add(item.getPhone());
        }
        return out;
    }

    /**
     * Looks up R.id.empty in the list's parent, so the label must be a sibling of the list.
     */
    static View emptyLabel(ListView list) {
        return ((View) list.getParent()).findViewById(R.id.empty);
    }

    /** Types a number into the add dialog opened by the FAB item and presses Save. */
    static void addByHand(android.app.Activity activity, String number) {
        // Save starts disabled and is enabled once text is typed; the dialog must close after Save
        // even when the number is refused as a duplicate, as the second call in the add test
        // shows.
        activity.findViewById(R.id.addManually).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView save = (TextView) dialog.findViewById(R.id.saveIgnoreNumber);
        assertFalse(save.isEnabled());
        ((EditText) dialog.findViewById(R.id.enterIgnoreNumber)).setText(number);
        assertTrue(save.isEnabled());
        save.performClick();
        assertFalse(dialog.isShowing());
    }

    /** Presses Delete in the action bar and Yes in the confirmation. */
    static void confirmDelete(android.app.Activity activity, int count) {
        // Idles first so the selection's posted UI updates have run before the count label is
        // checked.
        idle();
        TextView shownCount = (TextView) activity.findViewById(R.id.count);
        assertTrue(shownCount.isShown());
        assertEquals(String.valueOf(count), shownCount.getText().toString());
        activity.findViewById(R.id.delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The toast must report the same count that was selected.
        assertEquals(count + " item(s) deleted", ShadowToast.getTextOfLatestToast());
    }

    static void idle() {
        // Advances the paused main looper by one second, running every task due in that window,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A drag from x 300 to 20 at y 200: fourteen moves every 20 pixels, stamped 20 to 280 ms after
     * the down, then the up at 300 ms, enough to turn page 0 to 1. Events go straight to
     * onTouchEvent, bypassing onInterceptTouchEvent, so this exercises LockableViewPager's
     * onTouchEvent override.
     */
    private static void swipeLeft(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        pager.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        for (int x = 280; x >= 20; x -= 20) {
            pager.onTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        pager.onTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 200, 0));
    }

    @Test
    public void launchShowsBothPagesStartsBlockingAndAsksMissingPermissions() {
        // With READ_CONTACTS granted beforehand, the request should hold the other four in
        // PERMISSIONS order.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals("Black list", pager.getAdapter().getPageTitle(0));
        assertEquals("Recent", pager.getAdapter().getPageTitle(1));
        ListView blackList = (ListView) activity.findViewById(R.id.blackList);
        assertEquals(View.VISIBLE, emptyLabel(blackList).getVisibility());
        assertEquals(View.VISIBLE, emptyLabel((ListView) activity.findViewById(R.id.blockLogList)).getVisibility());

        // Launching alone should start PhoneStateService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PhoneStateService.class.getName(), service.getComponent().getClassName());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Utils.PERMISSIONS_REQUEST_CODE, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG),
                Arrays.asList(request.requestedPermissions));

        // Nothing is selected, so the swipe turns to Recent.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void blackListShowsStoredNumbersSortedByContactName() {
        db.insertBlackList("Old", "0911111111");
        db.insertBlackList("Old", "0922222222");
        db.insertBlackList("Old", "0933333333");
        // Two stored numbers match contacts and one does not, so the shown names become Adam, No
        // name and Zoe, sorted by that name. The last check shows getAllList keeps insertion
        // order, so the sorting happens only in the list.
        TestProviders.contacts.add(new String[]{"Zoe", "0911111111"});
        TestProviders.contacts.add(new String[]{"Adam", "0922222222"});
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.blackList);
        assertEquals(Arrays.asList("Adam", "No name", "Zoe"), shown(list, false));
        assertEquals(Arrays.asList("0922222222", "0933333333", "0911111111"), shown(list, true));
        assertEquals(View.GONE, emptyLabel(list).getVisibility());
        assertEquals(Arrays.asList("0911111111", "0922222222", "0933333333"), phones(db.getAllList()));
    }

    @Test
    public void addByHandRefusesAListedNumberAndStoresANewOne() {
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.blackList);
        addByHand(activity, "0912345678");
        assertEquals(View.GONE, emptyLabel(list).getVisibility());

        // +84912345678 is refused as the same number as 0912345678, so the two forms count as one.
        addByHand(activity, "+84912345678");
        assertEquals("Number is existed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getBlackList().size());

        addByHand(activity, "0987654321");
        assertEquals(Arrays.asList("0912345678", "0987654321"), shown(list, true));
        assertEquals(Arrays.asList("0912345678", "0987654321"), phones(db.getBlackList()));
        // Numbers added by hand are stored as No name.
        assertEquals("No name", db.getBlackList().get(1).getName());
    }

    @Test
    public void deleteChosenRowsFromListAndDatabase() {
        db.insertBlackList("A", "0911111111");
        db.insertBlackList("B", "0922222222");
        db.insertLogList("No name", "0933333333", "24-01-02", "08:00");
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.blackList);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);

        // performItemClick with a null view selects a row. While a row is selected, the swipe
        // leaves the pager on page 0; after the delete it turns again, so deleting releases the
        // lock.
        list.performItemClick(null, 0, 0);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        list.performItemClick(null, 1, 1);
        confirmDelete(activity, 2);

        // Both rows have left the adapter and the database.
        assertTrue(shown(list, true).isEmpty());
        assertTrue(db.getBlackList().isEmpty());
        assertEquals(View.VISIBLE, emptyLabel(list).getVisibility());
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());

        // The Recent page deletes its own row through the same action bar.
        ListView recent = (ListView) activity.findViewById(R.id.blockLogList);
        recent.performItemClick(null, 0, 0);
        confirmDelete(activity, 1);
        assertTrue(db.getLogList().isEmpty());
        assertEquals(View.VISIBLE, emptyLabel(recent).getVisibility());
    }

    @Test
    public void recentShowsBlockedCallsNewestFirstWithDateHeaders() {
        // Two calls share an old date and one is dated today.
        db.insertLogList("No name", "0911111111", "24-01-02", "08:00");
        db.insertLogList("No name", "0922222222", "24-01-02", "09:00");
        db.insertLogList("No name", "0933333333", Utils.getDate(), "10:00");
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.blockLogList);

        // Newest first, which here is both reverse insertion and latest time first. A date header
        // shows Today for today's date and the stored string for other dates, and it is hidden on
        // a row whose date matches the row above.
        assertEquals(Arrays.asList("0933333333", "0922222222", "0911111111"), shown(list, true));
        String[][] expected = {{"Today", "10:00"}, {"24-01-02", "09:00"}, {null, "08:00"}};
        for (int i = 0; i < expected.length; i++) {
            // getView with a null convertView builds a fresh row for each check.
            View row = list.getAdapter().getView(i, null, list);
            TextView date = (TextView) row.findViewById(R.id.date);
            assertEquals(expected[i][0] == null ? View.GONE : View.VISIBLE, date.getVisibility());
            if (expected[i][0] != null) {
                assertEquals(expected[i][0], date.getText().toString());
            }
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.time)).getText().toString());
        }
    }

    @Test
    public void bothListsReloadWhenTheScreenComesBack() {
        ActivityController<CallActivity> controller = Robolectric.buildActivity(CallActivity.class).setup();
        ListView recent = (ListView) controller.get().findViewById(R.id.blockLogList);
        // A history row added while paused must appear after resume; after a full stop and
        // restart, both pages must show rows added meanwhile.
        controller.pause();
        db.insertLogList("No name", "0933333333", Utils.getDate(), "07:00");
        controller.resume();
        assertEquals(Arrays.asList("0933333333"), shown(recent, true));

        controller.pause().stop();
        db.insertBlackList("No name", "0911111111");
        db.insertLogList("No name", "0922222222", Utils.getDate(), "08:00");
        controller.restart().resume();

        ListView list = (ListView) controller.get().findViewById(R.id.blackList);
        assertEquals(Arrays.asList("0911111111"), shown(list, true));
        assertEquals(View.GONE, emptyLabel(list).getVisibility());
        // Both rows are dated today, and the newest is still first.
        assertEquals(Arrays.asList("0922222222", "0933333333"), shown(recent, true));
        assertEquals(View.GONE, emptyLabel(recent).getVisibility());
    }

    @Test
    public void menuItemsStartWhatTheyName() {
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        shadow.clickMenuItem(R.id.action_share);
        // Share is wrapped in a chooser whose EXTRA_INTENT is the ACTION_SEND carrying text that
        // ends with the app's store id.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=vn.tb.th.call"));
        shadow.clickMenuItem(R.id.action_rate);
        assertEquals("market://details?id=vn.tb.th.call", shadow.getNextStartedActivity().getDataString());
        shadow.clickMenuItem(R.id.action_more_apps);
        assertEquals("market://search?q=pub:SampleStudio", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesTheOpenFabMenuFirst() {
        CallActivity activity = Robolectric.buildActivity(CallActivity.class).setup().get();
        FloatingActionMenu menu = (FloatingActionMenu) activity.findViewById(R.id.addBlockNumber);
        // Opened without animation; Back must close it, and the activity must neither finish nor
        // move its task back.
        menu.open(false);
        idle();
        assertTrue(menu.isOpened());

        activity.onBackPressed();
        idle();
        assertFalse(menu.isOpened());
        assertFalse(activity.isFinishing() || shadowOf(activity).isTaskMovedToBack());
    }
}
