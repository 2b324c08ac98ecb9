/*
 * Rejects incoming calls by the configured block mode while the app is enabled, then cleans the
 * call log afterwards. On a ringing event it stores the number, applies the mode's rule through
 * Utils and sets isRejected. On the idle event that follows, it waits, deletes the stored number's
 * log entries and clears the flag. So state passes from the ringing event to the idle event, and
 * the order of those events matters.
 */
package vn.tb.th.call.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import vn.tb.th.call.common.Utils;

/**
 * Class support to check and reject an incoming call.
 */
public class PhoneListener extends PhoneStateListener {

    private Context context;
    /**
     * Public so PhoneStateService can clear it on shutdown; otherwise only the idle branch resets
     * it.
     */
    public boolean isRejected = false;
    /**
     * The number of the last ringing call; the idle state that follows may come without it.
     */
    private String ringingNumber;

    public PhoneListener(Context c) {
        context = c;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        // If the app is disabled between ringing and idle, the idle event is ignored, so a set
        // flag survives until a later enabled idle event.
        Utils.log("isAppEnable = " + Utils.isAppEnable(context));
        if(Utils.isAppEnable(context))
        {
            if (state == TelephonyManager.CALL_STATE_RINGING){
                // Stored on every ringing event, rejected or not, and read only by the idle
                // branch's deletion.
                ringingNumber = phoneNumber;
                // block modes: 0 blacklist, 1 blacklist plus anonymous, 2 contacts only, 3 whitelist only, 4 block all
                switch (Utils.getBlockMode(context)){
                    // A mode outside 0 to 4 matches no case, so the call is left ringing and the
                    // flag stays false.
                    case 0:
                        if(Utils.isBlackNumber(context, phoneNumber)){
                            Utils.rejectIncomingCall(context, phoneNumber);
                            isRejected = true;
                        }
                        break;
                    case 1:
                        if(Utils.isBlackNumber(context, phoneNumber) ||
                                Utils.isAnonymousNumber(phoneNumber)){
                            Utils.rejectIncomingCall(context, phoneNumber);
                            isRejected = true;
                        }
                        break;
                    case 2:
                        if(!Utils.contactExists(context, phoneNumber))
                        {
                            Utils.rejectIncomingCall(context, phoneNumber);
                            isRejected = true;
                        }
                        break;
                    case 3:
                        if(!Utils.isWhiteNumber(context, phoneNumber)) {
                            Utils.rejectIncomingCall(context, phoneNumber);
                            isRejected = true;
                        }
                        break;
                    // Mode 4 rejects without looking at the number at all, so null or empty
                    // numbers are rejected too.
                    case 4:
                        Utils.rejectIncomingCall(context, phoneNumber);
                        isRejected = true;
                        break;
                }
            } else if(state == TelephonyManager.CALL_STATE_IDLE){
                // Idle after an answered or unblocked call does nothing here, because only a
                // rejection sets the flag.
                if(isRejected){
                    try {
                        // wait a second before delete rejected call on call log
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt only prints the trace; the deletion below still runs right
                        // away.
                        e.printStackTrace();
                    }
                    // Without WRITE_CALL_LOG the deletion is skipped without notice, yet the flag
                    // is still reset below.
                    if (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED){
                        // Deletes every call log entry with the rejected number, not just the newest
                        // one.
                        context.getContentResolver().
                                delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + " = ?",
                                        new String[]{ringingNumber});
                    }
                    // Reset so that a later idle event without a new rejection deletes nothing.
                    isRejected = false;
                }
            }
        }
    }
}
