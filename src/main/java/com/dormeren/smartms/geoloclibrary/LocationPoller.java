package com.dormeren.smartms.geoloclibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 *         This class is a Broadcast receiver responsible to recieve any
 *         geolocation requests. it receive intent send from any component with
 *         specifics geolocation parameters bundled in the intent extra.
 */

public class LocationPoller extends BroadcastReceiver {

    /**
     * Intent action that identify the broadcast receiver intent.
     */
    public static final String LOCATION_POLLER_INTENT_ACTION = "LOCATION_POLLER_INTENT_ACTION";

    /**
     * The EXTRA_ERROR key contain the error description in geolocation call.
     */
    public static final String EXTRA_ERROR = "com.dormeren.smartms.geoloclibrary.EXTRA_ERROR";

    /**
     * The EXTRA_LOCATION key contain the Location object in geolocation
     * response.
     */
    public static final String EXTRA_LOCATION = "com.dormeren.smartms.geoloclibrary.EXTRA_LOCATION";

    /**
     * The EXTRA_LASTKNOWN key contain the last know location.
     */
    public static final String EXTRA_LASTKNOWN = "com.dormeren.smartms.geoloclibrary.EXTRA_LASTKNOWN";

    /**
     * Tag for the library logger.
     */
    private static final String TAG = LocationPoller.class.getName();

    /**
     * This boolean indicate the running state of a geolocation daemon.
     */
    public static boolean isFetching = false;

    /**
     * This boolean indicate that logging enabled state of a geolocation if it is false which is default configuration.
     */
    public static boolean isLoggingEnabled = false;

    /**
     * Override onReceive callback, used to :
     * 
     * 1- Start the {@link LocationPollerService} to retrieve new
     * location data.
     * 
     * 2- Stop the {@link LocationPollerService}. Once requested
     * by any representer object.
     * 
     * Intent recieved have - intent.getAction() intent action string filter
     * for geolocation broadcast backend.
     * - intent.getExtra() intent bundled extras that contain geolocation parameter. 
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is only logged. Nothing is started or stopped.
        if (intent == null) {
            GeolocLog.w(TAG, " intent receive is null");

        } else {
            String intentAction = intent.getAction();

            // Only LOCATION_POLLER_INTENT_ACTION is handled, and any other action is ignored.
            if (TextUtils.isEmpty(intentAction)
                    || (!intentAction.equals(LOCATION_POLLER_INTENT_ACTION))) {
                GeolocLog.d(TAG, " intent action is empty or different from LOCATION_POLLER_INTENT_ACTION");
            } else {

                // Fetch extras from the intent
                Bundle extras = intent.getExtras();

                // Without extras the request does nothing: no start and no stop.
                if (extras != null) {

                    /**
                     * Load logging mode parameters.
                     */
                    isLoggingEnabled = extras.getBoolean(
                            LocationPollerParameter.LOGING_MODE_KEY, false);
                    
                    // The logging flag above is overwritten by every request. A request without
                    // the key turns logging off process-wide, even for a fetch already running.
                    boolean stopFetching = extras.getBoolean(
                            LocationPollerParameter.STOP_FETCHING_KEY, false);

                    // This log already follows the logging flag just set.
                    GeolocLog.d(TAG, "stopFetching = " + stopFetching);

                    if (stopFetching) {
                        GeolocLog.d(TAG,
                                "LOCATION_POLLER_INTENT_ACTION => STOP");
                        // This stops the thread of the fetch in progress, if any.
                        LocationPollerService.stopFetching();

                    } else {
                        GeolocLog.d(TAG,
                                "LOCATION_POLLER_INTENT_ACTION => START");
                        // The whole intent is forwarded, and its extras become the service's
                        // LocationPollerParameter.
                        LocationPollerService.requestLocation(context, intent);
                    }
                }
            }
        }
    }
}
