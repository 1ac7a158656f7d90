/*
 * Handles incoming GCM pushes. An "MM" push whose reason is QUOTA_ATTACHMENT shows a quota
 * notification, and any other "MM" push is ignored. A non-empty bundle of any other type,
 * including one with no type at all, updates the push counters, marks messages as waiting and
 * queues a GetNewMessagesRequest flagged as coming from GCM. An empty bundle is only logged.
 */
package com.dormeren.smartms.service;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.notification.QuotaExceededNotification;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.util.Logger;

public class SwGcmListenerService extends GcmListenerService {

    private static final String TAG = Logger.getTagForClass(SwGcmListenerService.class);

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // "message" may be absent, which gives null; the value is only logged.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Logger.e(TAG, "GCM received");

        if (!data.isEmpty()) {
            // The literal is on the left, so a missing type (null) compares false and falls
            // through to the new-messages branch.
            if ("MM".equalsIgnoreCase(data.getString("type"))) {
                if ("QUOTA_ATTACHMENT".equalsIgnoreCase(data.getString("reason"))) {
                    Logger.i(TAG, "GCM QUOTA EXCEEDED RECEIVED");
                    QuotaExceededNotification notification = new QuotaExceededNotification(getApplicationContext());
                    notification.showNotification();
                }
            } else {
                Logger.i(TAG, "GCM MESSAGE RECEIVED");
                updateGCMparams();
                MessagesWaitingManager mwm = MessagesWaitingManager.getInstance(getApplicationContext());
                // The waiting flag is set before the fetch is queued.
                mwm.setMessagesWaiting(true);
                SipManager sipManager = SipManager.getInstance(getBaseContext());
                GetNewMessagesRequest request = new GetNewMessagesRequest(getBaseContext());
                request.setIsFromGCM(true);
                // A plain ResultCallBack with no overrides: the fetch's result is not handled
                // here.
                ResultCallBack<String, String> netCallBack = new ResultCallBack<>();
                BaseParser<String, String> parser = new IdemParser();
                sipManager.addRequest(new RequestHolder<>(request, netCallBack, parser));
            }

        }
    }

    /**
     * Counts every push that leads to a fetch and records when the first one arrived. For example,
     * a stored count of 0 becomes 1; the timestamp is written only while the stored date is still
     * 0, and later pushes leave it unchanged.
     */
    private void updateGCMparams() {
        int currentGcmCounter = SmartMsPreference.getInstance(getApplicationContext())
                .getInt("notifications_received_count", 0);
        Logger.d(TAG, "updateGCMparams : current notifications_received_count is " + currentGcmCounter);
        Logger.d(TAG, "updateGCMparams : increment notifications_received_count by 1");
        SmartMsPreference.getInstance(getApplicationContext()).put(
                "notifications_received_count", ++currentGcmCounter);
        Logger.d(TAG, "updateGCMparams : new notifications_received_count value is " + currentGcmCounter);

        long lastGcmReceivedDate = SmartMsPreference.getInstance(getApplicationContext()).getLong(
                "first_notification_received_date", 0);
        Logger.d(TAG, "updateGCMparams : first GCM notification received date is " + lastGcmReceivedDate);

        if (lastGcmReceivedDate == 0) {
            long localDate = System.currentTimeMillis();
            Logger.d(TAG, "updateGCMparams : update first GCM notification received to current date (" + localDate
                    + ")");

            SmartMsPreference.getInstance(getApplicationContext()).putLong(
                    "first_notification_received_date", localDate);
        }
    }

}
