/*
 * Stand-in for the platform's hidden telephony interface, declaring only what
 * Utils.rejectIncomingCall calls. It lets the code compile against android-all, whose own
 * ITelephony lacks these methods; on a phone the platform's class is the one loaded.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();

    void silenceRinger();
}
