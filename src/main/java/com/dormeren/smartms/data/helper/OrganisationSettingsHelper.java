/*
 * Reads the "Settings" map inside a closed-user-group map, saves its entries into
 * SmartMsPreference, and compares them with the stored values to decide which listener callbacks
 * to fire. The old values and a GeolocationStatusChangeParams snapshot are taken before the loop
 * because the loop overwrites the same preference keys. The lock-change and call-out callbacks
 * fire during the loop. After it come the VoIP callback, the geolocation status callback, the
 * availability callback and finally the completion callback. The stored first-login flag
 * suppresses the lock, VoIP and call-out notifications.
 */
package com.dormeren.smartms.data.helper;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for processing Organisation Settings, with
 * special treatment for the ones that need external notifications
 */
public class OrganisationSettingsHelper {
    /**
     * Callbacks are invoked synchronously from addOrUpdateOrganisationSettings, on the caller's
     * thread.
     */
    public interface OnOrganisationSettingsListener {
        void onAllowOrganizationLockChange(boolean newAllowOrganizationLockValue);

        void onGeolocationStatusChange(GeolocationStatusChangeParams geolocationStatusChangeParams);

        /**
         * This call back will be called after all the other call backs
         * preferences is consistent (we can touch preferences)
         */
        void onOrganisationSettingsComplete();

        void onAllowVoipFeatureChange();

        /**
         * This call back will be called if the geolocation
         * user availability has changed
         */
        void onGeolocationUserAvailabilityChanged();

        void onCallOutFeatureChange();
    }

    private static final String TAG = Logger.getTagForClass(OrganisationSettingsHelper.class);

    /**
     * A null group map does nothing and fires no callback. Numeric settings must arrive as Double
     * and flags as Boolean, or the casts below throw ClassCastException.
     */
    public static void addOrUpdateOrganisationSettings(Map<String, Object> closedUserGroupMap, Context context, OnOrganisationSettingsListener listener) {
        if (closedUserGroupMap != null) {

            // A group map without "Settings" is processed as an empty map. Then only
            // onGeolocationStatusChange, with every change flag false, and
            // onOrganisationSettingsComplete are fired.
            Map<String, Object> organisationSettingsMap = (Map<String, Object>) closedUserGroupMap.get("Settings");

            // handle old versions ot CUG in any case
            if (organisationSettingsMap == null) {
                organisationSettingsMap = new HashMap<>();
            }

            boolean logoNeedToUpdate = SmartMsPreference.getInstance(context).getBoolean("OrganizationLogoNeedToUpdate", false);
            boolean firstLogin = SmartMsPreference.getInstance(context).getBoolean("first_login", true);

            // While a logo update is already pending, the timestamps are not compared again.
            if (!logoNeedToUpdate) {
                boolean organisationLogoTimestampExist = organisationSettingsMap.containsKey("OrganizationLogoTimestamp");

                if (organisationLogoTimestampExist) {
                    long oldOrganistaionLogoTimestamp = SmartMsPreference.getInstance(context).getLong("OrganizationLogoTimestamp", 0);
                    long newOrganistaionLogoTimestamp = ((Double) organisationSettingsMap.get("OrganizationLogoTimestamp")).longValue();
                    // Example: stored 1000, received 1500.0, which becomes 1500, so the flag is
                    // added to the settings map. The loop below then persists it like any other
                    // key.
                    if (oldOrganistaionLogoTimestamp < newOrganistaionLogoTimestamp) {
                        organisationSettingsMap.put("OrganizationLogoNeedToUpdate", true);
                    }
                }
            }

            // Captured before the loop, which writes the new values under these same keys.
            boolean oldAllowVoipChange = SmartMsPreference.getInstance(context).getBoolean("AllowVoip", false);
            boolean oldAllowPOCChange = SmartMsPreference.getInstance(context).getBoolean("AllowWalkieTalkie", false);
            boolean oldAllowedCallOut = SmartMsPreference.getInstance(context).getBoolean("AllowCallOut", false);
            long oldGeolocationUserAvailability = SmartMsPreference.getInstance(context).getLong("GeolocationUserAvailability", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_USER_AVAILABILITY);
            // Must be built before the loop, because it compares incoming values with preferences
            // the loop is about to overwrite.
            GeolocationStatusChangeParams geolocationStatusChangeParams = new GeolocationStatusChangeParams(context, organisationSettingsMap);
            boolean voipFeatureChange = false;
            boolean geolocationUserAvailabilityChanged = false;

            // Each key is handled on its own. VoIP and availability changes are only collected
            // into flags here and reported after the loop.
            for (String key : organisationSettingsMap.keySet()) {

                // notify the listener only if a change happened
                if (key.equals("AllowOrganizationLockChange")) {
                    boolean oldAllowOrganizationLockChange = SmartMsPreference.getInstance(context).getBoolean(key, false);
                    boolean newAllowOrganizationLockChange = (boolean) organisationSettingsMap.get(key);

                    // On first login the flag is cleared and no callback fires; the value is still
                    // stored by the generic put below. The local firstLogin stays true for the
                    // rest of this call, so VoIP and call-out notifications are also suppressed
                    // this time.
                    if (firstLogin) {
                        //set the first login to false to avoid calling the listener
                        SmartMsPreference.getInstance(context).putBoolean("first_login", false);
                    } else {
                        if (newAllowOrganizationLockChange != oldAllowOrganizationLockChange) {
                            SmartMsPreference.getInstance(context).put(key, organisationSettingsMap.get(key));
                            if (listener != null) {
                                listener.onAllowOrganizationLockChange(newAllowOrganizationLockChange);
                            }
                        }
                    }
                }

                // store every key except the geolocation activation and device status ones
                if (!key.equals("GeolocationActivated") && !key.equals("GeolocationDeviceStatus")) {
                    // The two geolocation keys are not persisted. GeolocationActivated therefore
                    // keeps its old stored value, and GeolocationDeviceStatus is compared against
                    // the system location setting rather than a preference.
                    SmartMsPreference.getInstance(context).put(key, organisationSettingsMap.get(key));
                }

                // AllowVoip and AllowWalkieTalkie share one flag, so a change in either or both
                // yields a single onAllowVoipFeatureChange.
                if (key.equals("AllowVoip")) {
                    boolean newAllowVoipChange = (boolean) organisationSettingsMap.get(key);
                    if (oldAllowVoipChange != newAllowVoipChange) {
                        voipFeatureChange = true;
                    }
                }

                if (key.equals("AllowWalkieTalkie")) {
                    boolean newAllowPOCChange = (boolean) organisationSettingsMap.get(key);
                    if (oldAllowPOCChange != newAllowPOCChange) {
                        voipFeatureChange = true;
                    }
                }

                //For features lock/unlock case
                if (key.equals("OrganizationLock")) {
                    // The lock value is also kept under a separate local key alongside the stored
                    // original.
                    SmartMsPreference.getInstance(context).put("OrganizationLockLocal", organisationSettingsMap.get(key));
                }

                if (key.equals("GeolocationUserAvailability")) {
                    // Example: stored 0, received 30.0, which becomes 30, so the availability
                    // callback fires after the loop.
                    long newGeolocationUserAvailability = ((Double) organisationSettingsMap.get(key)).longValue();
                    if (newGeolocationUserAvailability != oldGeolocationUserAvailability) {
                        geolocationUserAvailabilityChanged = true;
                    }
                }

                if (key.equals("AllowCallOut")) {
                    boolean newAllowedCallOut = (boolean) organisationSettingsMap.get(key);
                    // Only a false-to-true transition notifies. Turning call-out off, or any
                    // change on first login, is stored silently.
                    if(!oldAllowedCallOut && newAllowedCallOut && !firstLogin && listener != null){
                        listener.onCallOutFeatureChange();
                    }
                }
            }

            if (voipFeatureChange && !firstLogin && listener != null) {
                listener.onAllowVoipFeatureChange();
            }

            // Completion is fired last, once every setting has been written, so listeners may read
            // preferences there.
            if (listener != null) {
                listener.onGeolocationStatusChange(geolocationStatusChangeParams);
                if (geolocationUserAvailabilityChanged) {
                    listener.onGeolocationUserAvailabilityChanged();
                }
                listener.onOrganisationSettingsComplete();
            }
        }
    }

    /**
     * This object is used in order to check and hold data related to the change of features
     * related to geolocation
     */
    public static class GeolocationStatusChangeParams {
        /**
         * Each cugContain flag records only whether the key was present. Each matching change flag
         * can be true only when the key is present and differs from the current value.
         */
        public boolean cugContainCanDesactivateGeolocationKey = false;
        public boolean canDesactivateGeolocationChange = false;
        public boolean cugContainGeolocationActivatedKey = false;
        public boolean geolocationActivatedChange = false;
        public boolean cugContainGeolocationDeviceStatusKey = false;
        public boolean geolocationDeviceStatusChange = false;
        public boolean subscriberDataStatusChange = false;
        /**
         * The constructor always replaces this default with the stored value.
         */
        public long oldSubscriberDataStatusValue = CUGParameter.SubscriberDataStatusEnum.OFF.getValue();
        public boolean subscriberDataUpdateIntervalChange = false;
        public boolean geolocationAccuracyChange = false;

        /**
         * Only reads preferences and the system location state; it writes nothing.
         */
        public GeolocationStatusChangeParams(Context context, Map<String, Object> organisationSettingsMap) {

            cugContainCanDesactivateGeolocationKey = organisationSettingsMap.containsKey("CanDeactivateGeolocation");

            if (cugContainCanDesactivateGeolocationKey) {
                boolean newCanDesactivateGeolocation = (boolean) organisationSettingsMap.get("CanDeactivateGeolocation");
                boolean oldCanDesactivateGeolocation = SmartMsPreference.getInstance(context).getBoolean("CanDeactivateGeolocation", false);
                if (newCanDesactivateGeolocation != oldCanDesactivateGeolocation) {
                    canDesactivateGeolocationChange = true;
                }
            }

            cugContainGeolocationActivatedKey = organisationSettingsMap.containsKey("GeolocationActivated");
            if (cugContainGeolocationActivatedKey) {
                boolean newGeolocationActivated = (boolean) organisationSettingsMap.get("GeolocationActivated");
                // Missing stored values fall back to the preference default, so a first value
                // equal to that default counts as no change.
                boolean oldGeolocationActivated = SmartMsPreference.getInstance(context).getBoolean("GeolocationActivated", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_ACTIVATED);
                if (newGeolocationActivated != oldGeolocationActivated) {
                    geolocationActivatedChange = true;
                }
            }

            cugContainGeolocationDeviceStatusKey = organisationSettingsMap.containsKey("GeolocationDeviceStatus");
            if (cugContainGeolocationDeviceStatusKey) {
                boolean newGeolocationDevice = (boolean) organisationSettingsMap.get("GeolocationDeviceStatus");
                // Compared against the live system location setting, so a change is reported
                // whenever the organisation's wanted status differs from the device's actual
                // state.
                boolean isSystemLocationSettingsEnabled = CommonUtil.isLocationEnabled(context);
                if (newGeolocationDevice != isSystemLocationSettingsEnabled) {
                    geolocationDeviceStatusChange = true;
                }
            }

            // Read even when the key is absent, so listeners always see the previous status, which
            // defaults to 0.
            oldSubscriberDataStatusValue = SmartMsPreference.getInstance(context).getLong("SubscriberDataStatus", 0L);
            if (organisationSettingsMap.containsKey("SubscriberDataStatus")) {
                long newSubscriberDataStatus = ((Double) organisationSettingsMap.get("SubscriberDataStatus")).longValue();
                if (newSubscriberDataStatus != oldSubscriberDataStatusValue) {
                    subscriberDataStatusChange = true;
                }
            }

            if (organisationSettingsMap.containsKey("SubscriberDataUpdateInterval")) {
                long newSubscriberDataUpdateInterval = ((Double) organisationSettingsMap.get("SubscriberDataUpdateInterval")).longValue();
                // Default 5. Example: nothing stored and 5.0 received means no change, while 10.0
                // received means a change.
                long oldSubscriberDataUpdateInterval = SmartMsPreference.getInstance(context).getLong("SubscriberDataUpdateInterval", 5L);
                if (newSubscriberDataUpdateInterval != oldSubscriberDataUpdateInterval) {
                    subscriberDataUpdateIntervalChange = true;
                }
            }

            if (organisationSettingsMap.containsKey("GeolocationAccuracy")) {
                long newGeolocationaccuracy = ((Double) organisationSettingsMap.get("GeolocationAccuracy")).longValue();
                // Default 10, so a first value of 10.0 is not treated as a change.
                long oldGeolocationaccuracy = SmartMsPreference.getInstance(context).getLong("GeolocationAccuracy", 10L);
                if (newGeolocationaccuracy != oldGeolocationaccuracy) {
                    geolocationAccuracyChange = true;
                }
            }


        }
    }
}
