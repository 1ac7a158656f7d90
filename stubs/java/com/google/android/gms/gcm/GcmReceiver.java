// Stand-in for Google Play services' GcmReceiver: passes a push broadcast on to the app's own
// service that handles com.google.android.c2dm.intent.RECEIVE (a GcmListenerService).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (GcmListenerService.ACTION_RECEIVE.equals(intent.getAction())) {
            Intent service = new Intent(intent);
            service.setComponent(null);
            service.removeCategory(context.getPackageName());
            service.setPackage(context.getPackageName());
            context.startService(service);
        }
    }
}
