/*
 * Runs one-time data migrations when the installed version code is higher than the one stored in
 * preferences. refreshApplicationVersion compares the stored code with the package's current code.
 * It triggers resets on the contact and VoIP session providers when the upgrade crosses their
 * thresholds, clears two preference strings, and finally saves the current code.
 */
package com.dormeren.smartms.data.helper;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

public class AppVersionCodeHelper {

    private static final String TAG = Logger.getTagForClass(AppVersionCodeHelper.class);

    // this boolean should be on true in order to refresh service configuration
    // version
    private static final boolean RESET_SERVICE_CONFIGURATION_VERSION = true;

    private static final boolean ENABLE_UPGRADE_APP = true;

    public static final int VERSION_CODE_FIX_CONTACT_PICTURE_ISSUE = 13997;
    
    public static final int VERSION_CODE_FIX_CALL_TIME = 14358;

    public static void refreshApplicationVersion(Context context) {

        // Defaults to 0 when nothing is stored, so a fresh install counts as an upgrade from below
        // every threshold and runs every reset.
        int oldAppVersionCode = SmartMsPreference.getInstance(context).getInt(
                "application_version_code_key", 0); // initial
                                                    // value for
                                                    // the first
                                                    // installation
        int currentAppVersionCode = CommonUtil.getVersionCode(context);

        Logger.d(TAG, "refreshApplicationVersion : oldAppVersionCode is " + oldAppVersionCode
                + ",currentAppVersionCode is " + currentAppVersionCode);

        // An equal or lower code, such as a reinstall of the same build or a downgrade, skips all
        // work and leaves the stored code untouched.
        if (oldAppVersionCode < currentAppVersionCode) {

            // Runs only when the upgrade crosses 13997: old 13000 to new 14000 resets pictures,
            // while old 14000 to new 14400 does not.
            if ((oldAppVersionCode < VERSION_CODE_FIX_CONTACT_PICTURE_ISSUE)
                    && (currentAppVersionCode >= VERSION_CODE_FIX_CONTACT_PICTURE_ISSUE)) {
                ContactDataProvider.getInstance(context).resetContactsPictures();
            }

            // Uses <= and does not check the new code, so any old code up to and including 14358
            // resets declined-call times, for example old 13000 to new 14400.
            if (oldAppVersionCode <= VERSION_CODE_FIX_CALL_TIME) {
                VoipSessionDataProvider.getInstance(context).resetCallTimeForDeclinedVoipSession();
            }

            // Both flags are constant true, so every upgrade writes "0" to the two stored strings.
            if (ENABLE_UPGRADE_APP) {
                Logger.d(TAG,
                        "refreshApplicationVersion : enable upgrade app, set CLOSED_USED_GROUPS_TIME_STAMP to 0");
                SmartMsPreference.getInstance(context).putString(
                        "ClosedUserGroupsTimestamp", "0");

                if (RESET_SERVICE_CONFIGURATION_VERSION) {
                    Logger.d(TAG,
                            "refreshApplicationVersion : enable upgrade app, set SERVICE_CONFIGURATION_VERSION to 0");
                    SmartMsPreference.getInstance(context).putString(
                            "configuration_version", "0");
                }
            }

            // Written last, after the resets above have been triggered.
            SmartMsPreference.getInstance(context).putInt(
                    "application_version_code_key", currentAppVersionCode);
        }
    }

}
