package com.dormeren.smartms.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.GCMUtil;
import com.dormeren.smartms.util.Logger;

/**
 * Gets a GCM token for the app's sender id, stores it with GCMUtil and announces the end with the
 * local broadcast Action.REGISTRATION_COMPLETE. A failed registration stores nothing; LoginActivity
 * then finds no gcm_reg_id and reports a network error.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = Logger.getTagForClass(RegistrationIntentService.class);

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.default_gcm_sender_id),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Logger.d(TAG, "GCM registration token received");
            GCMUtil.storeRegistrationId(this, token);
        } catch (Exception e) {
            Logger.e(TAG, "GCM registration failed", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(Action.REGISTRATION_COMPLETE));
    }
}
