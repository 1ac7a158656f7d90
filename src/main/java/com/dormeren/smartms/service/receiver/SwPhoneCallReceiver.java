package com.dormeren.smartms.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dormeren.smartms.util.Logger;

/**
 * Tells when a regular (GSM) call starts: an incoming call once it is answered (ringing, then
 * off-hook), an outgoing call once dialled (NEW_OUTGOING_CALL, or off-hook without ringing).
 * Receives android.intent.action.PHONE_STATE and android.intent.action.NEW_OUTGOING_CALL.
 */
public abstract class SwPhoneCallReceiver extends BroadcastReceiver {

    private static final String TAG = Logger.getTagForClass(SwPhoneCallReceiver.class);

    /** Receivers are created anew for each broadcast, so the call state is kept here. */
    private static String sLastState = TelephonyManager.EXTRA_STATE_IDLE;
    private static String sNumber;
    private static boolean sOutgoingReported;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            sNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            sOutgoingReported = true;
            onOutgoingCallStarted(context, sNumber);
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state == null || state.equals(sLastState)) {
            return;
        }
        Logger.d(TAG, "phone state " + sLastState + " -> " + state);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            sNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(sLastState)) {
                onIncomingCallStarted(context, sNumber);
            } else if (!sOutgoingReported) {
                onOutgoingCallStarted(context, sNumber);
            }
        } else {
            sNumber = null;
            sOutgoingReported = false;
        }
        sLastState = state;
    }

    protected abstract void onIncomingCallStarted(Context ctx, String phoneNumber);

    protected abstract void onOutgoingCallStarted(Context ctx, String phoneNumber);
}
