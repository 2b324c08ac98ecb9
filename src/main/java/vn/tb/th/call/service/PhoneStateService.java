/*
 * Runs a PhoneListener for call-state changes for as long as the service lives. The listener is
 * registered in onCreate and unregistered in onDestroy. Start requests add nothing, and binding is
 * refused.
 */
package vn.tb.th.call.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Service support to get incoming call and call {@link PhoneListener} to check and reject if needed.
 */
public class PhoneStateService extends Service {
    private PhoneListener mPhoneListener;
    private TelephonyManager telephonyManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky restart makes the system recreate the service after it is killed, which runs
        // onCreate and registers a fresh listener.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPhoneListener = new PhoneListener(this);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony service is unavailable, nothing is registered and no calls are checked.
        if (telephonyManager != null && mPhoneListener != null) {
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (telephonyManager != null && mPhoneListener != null) {
            // Clears any pending call-log deletion before the listener stops receiving the idle
            // event that would have done it.
            mPhoneListener.isRejected = false;
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
