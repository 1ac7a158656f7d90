/*
 * Stores the push registration id together with the app version it was saved under, and checks
 * that Google Play services are usable on the device.
 */
package com.dormeren.smartms.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;

public class GCMUtil {

    private static final String TAG = Logger.getTagForClass(GCMUtil.class);

    /**
     * Request code under which the error dialog's resolution result returns to the activity.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The version is saved beside the id in the app preferences under fixed keys.
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SmartMsPreference prefs = SmartMsPreference.getInstance(context);
        int appVersion = SmartMsApplication.getInstance().getAppVersion();
        Logger.d(TAG, "Save GCM registration id on app version " + appVersion);
        prefs.putString("gcm_reg_id", regId);
        prefs.putInt("gcm_app_version", appVersion);
    }
    
    /**
     * Returns true only on SUCCESS; for an error the user can fix it also shows the library's
     * error dialog, yet still returns false.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        Logger.d(TAG, "GCM Google Play Service status = " + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
}
