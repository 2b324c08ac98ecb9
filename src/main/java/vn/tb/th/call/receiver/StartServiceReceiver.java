/*
 * Starts PhoneStateService whenever a broadcast reaches this receiver, after logging; the intent's
 * action and extras are not read.
 */
package vn.tb.th.call.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import vn.tb.th.call.common.Utils;
import vn.tb.th.call.service.PhoneStateService;

public class StartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.log("start service");
        context.startService(new Intent(context, PhoneStateService.class));
    }
}
