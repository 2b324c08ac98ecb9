/*
 * Robolectric tests of the blocking path, run with the recording Telephony installed behind
 * TelephonyManager and a freshly created PhoneStateService. Each test stores black-list,
 * white-list or contact entries and Utils settings, then rings numbers through the shadow
 * TelephonyManager. It then checks which calls were ended, what history and notification appeared,
 * how the call log was pruned and that two broadcasts start the service. Assertions follow ring
 * directly, so the service must act while the call state is being set.
 */
package vn.tb.th.call;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vn.tb.th.call.activity.CallActivity;
import vn.tb.th.call.common.Utils;
import vn.tb.th.call.db.CallDataBase;
import vn.tb.th.call.db.ContactItem;
import vn.tb.th.call.service.PhoneStateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone: a ringing call reaches the service's listener, and the telephony service that
 * ends calls is this test's own ITelephony.
 */
@RunWith(CallBlockingTest.TelephonyRunner.class)
public class CallBlockingTest {

    /** Loads the stubs/ ITelephony instead of android-all's, which lacks endCall(). */
    public static class TelephonyRunner extends RobolectricTestRunner {
        public TelephonyRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Keeps the class out of the sandbox's instrumenting loader, so Telephony below and
            // the code under test share one ITelephony type.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
        }
    }

    /** Records the calls it is asked to end. */
    static class Telephony implements ITelephony {
        /**
         * Numbers in the order endCall ran; endCall gets no number, so it records the one ring
         * last stored.
         */
        final List<String> ended = new ArrayList<>();
        String ringing;
        /**
         * Set once any call silences the ringer and never reset within a test.
         */
        boolean silenced;

        @Override
        public boolean endCall() {
            ended.add(ringing);
            return true;
        }

        @Override
        public void silenceRinger() {
            silenced = true;
        }
    }

    private Application app;
    private CallDataBase db;
    private Telephony telephony;
    private TelephonyManager telephonyManager;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new CallDataBase(app);
        TestProviders.install();
        telephony = new Telephony();
        // Routes TelephonyManager's internal telephony calls to the recorder; tearDown puts null
        // back so no later test reaches this instance.
        TelephonyManager.setupITelephonyForTest(telephony);
        telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // create() alone, with no start command, is enough for the rings below to be blocked.
        Robolectric.buildService(PhoneStateService.class).create();
    }

    @After
    public void tearDown() {
        TelephonyManager.setupITelephonyForTest(null);
    }

    private void ring(String number) {
        // Must come before setCallState, because endCall runs while the new state is delivered and
        // reads this field then.
        telephony.ringing = number;
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    }

    private void hangUp() {
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
    }

    @Test
    public void eachBlockModeRejectsItsCalls() {
        db.insertBlackList("No name", "0911111111");
        db.insertWhiteList("No name", "0922222222");
        TestProviders.contacts.add(new String[]{"Ann", "0933333333"});
        // The black number is rung as +84911111111 though stored as 0911111111, and mode 0 still
        // rejects it, so the two forms match. Each row lists rejections in ring order; for
        // example, mode 3 rejects all but the white-listed number, and mode 2 all but the contact.
        String black = "+84911111111", white = "0922222222", contact = "0933333333",
                stranger = "0944444444", hidden = "Private";
        // mode, then the numbers it rejects among black, white, contact, stranger, hidden
        Object[][] modes = {
                {0, Arrays.asList(black)},
                {1, Arrays.asList(black, hidden)},
                {2, Arrays.asList(black, white, stranger, hidden)},
                {3, Arrays.asList(black, contact, stranger, hidden)},
                {4, Arrays.asList(black, white, contact, stranger, hidden)}};
        for (Object[] mode : modes) {
            Utils.setInt(app, Utils.CALL_BLOCK_MODE, (Integer) mode[0]);
            // Cleared per mode, so each assertion sees only that mode's five rings.
            telephony.ended.clear();
            for (String number : Arrays.asList(black, white, contact, stranger, hidden)) {
                ring(number);
            }
            assertEquals("mode " + mode[0], mode[1], telephony.ended);
        }
        assertTrue(telephony.silenced);
    }

    @Test
    public void rejectedCallIsKeptInHistoryAndNotified() throws Exception {
        db.insertBlackList("No name", "0911111111");
        db.insertBlackList("No name", "0922222222");
        // Both numbers are black-listed as No name, and the second also belongs to contact Ann, so
        // the two rings show how the shown name is chosen.
        TestProviders.contacts.add(new String[]{"Ann", "0922222222"});

        ring("0911111111");
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("Blocked call", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0911111111", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        ring("0922222222");
        // Still id 1: the second block replaced the first notification, and its text is now the
        // contact name instead of the number.
        notification = shadowOf(notifications).getNotification(1);
        assertEquals("Ann", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        List<String> history = new ArrayList<>();
        for (ContactItem item : db.getLogList()) {
            history.add(item.getName() + " " + item.getPhone() + " " + item.getDate());
        }
        // History lists the newest call first, each dated today, with Ann stored as the name for
        // the contact's number.
        assertEquals(Arrays.asList("Ann 0922222222 " + Utils.getDate(), "No name 0911111111 " + Utils.getDate()),
                history);

        // Sending the content intent opens CallActivity; setting it up runs onResume, whose cancel
        // removes notification 1.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(CallActivity.class, opened).setup();
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void switchesTurnHistoryNotificationAndBlockingOff() {
        db.insertBlackList("No name", "0911111111");
        Utils.setInt(app, Utils.CALL_BLOCK_HISTORY, 0);
        Utils.setInt(app, Utils.CALL_SHOW_NOTIFICATION, 0);
        ring("0911111111");
        // With history and notification switched off, the call is still ended, but nothing is
        // logged or posted.
        assertEquals(Arrays.asList("0911111111"), telephony.ended);
        assertTrue(db.getLogList().isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        Utils.setInt(app, Utils.CALL_ENABLE_VALUE, 0);
        ring("0911111111");
        // With blocking switched off, the second ring is not ended, so the count stays at one.
        assertEquals(1, telephony.ended.size());
    }

    @Test
    public void rejectedNumberLeavesTheCallLogOthersStay() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        db.insertBlackList("No name", "0911111111");
        TestProviders.callLog.add(new String[]{null, "0911111111"});
        TestProviders.callLog.add(new String[]{null, "0922222222"});
        TestProviders.callLog.add(new String[]{null, "0911111111"});

        ring("0922222222");
        hangUp();
        // Ringing an unlisted number leaves all three entries; after the listed one rings and
        // hangs up, both of its entries are gone.
        assertEquals(3, TestProviders.callLog.size());
        ring("0911111111");
        hangUp();
        assertEquals(1, TestProviders.callLog.size());
        assertEquals("0922222222", TestProviders.callLog.get(0)[1]);
    }

    @Test
    public void bootAndRestartBroadcastsStartTheService() {
        // Clears earlier starts, so each check sees the start caused by its own broadcast.
        shadowOf(app).clearStartedServices();
        for (String action : Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Utils.RESTART_SERVICE_ACTION)) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            // Idling lets the queued broadcast reach its receiver.
            MainScreenTest.idle();
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(PhoneStateService.class.getName(), started.getComponent().getClassName());
        }
    }
}
