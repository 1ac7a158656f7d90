/*
 * Starts TOTRMainService on every broadcast it receives; the intent's action is never checked.
 */
package com.dormeren.smartms.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dormeren.smartms.service.TOTRMainService;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startMainService(context);
    }

    /**
     * This method starts the main service of the application
     *
     * @param context
     */
    private void startMainService(Context context) {
        Intent serviceIntent = new Intent(context, TOTRMainService.class);
        context.startService(serviceIntent);
    }
}
