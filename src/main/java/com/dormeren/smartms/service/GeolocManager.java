/*
 * Starts and stops location fetching by broadcasting intents to LocationPoller, and pushes
 * geolocation settings to the server as SIP SettingsMessageRequests. launchGeolcation first checks
 * a stored permission flag, then uses abortGeoloc or cancelGeoloc to stop earlier work before
 * startGeolocation either broadcasts once or registers a repeating alarm. Start, abort and cancel
 * all build the same component, action and request code, so the alarm set by one can be cancelled
 * by the others. Each request method returns early when the stored SubscriberDataStatus equals
 * OFF; otherwise it queues a request on SipManager. Where a callback is attached, success saves
 * the new value to SmartMsPreference.
 */
package com.dormeren.smartms.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.geoloclibrary.LocationPoller;
import com.dormeren.smartms.geoloclibrary.LocationPollerParameter;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.SettingsMessageParamsBuilder;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.SettingsMessageRequest;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

public class GeolocManager {

    private static final String TAG = Logger.getTagForClass(GeolocManager.class);

    /**
     * Mode values accepted by launchGeolcation; any other value falls to the default branch and
     * does nothing once the send check has passed.
     */
    public static final int ON_REQUEST_GEOLOCATION = 1;
    public static final int ON_TRACKING_GEOLOCATION = 2;
    public static final int ON_AUTHENTIFICATION_SUCCES_GEOLOCATION = 3;
    public static final int SELECT_MODE = 4;

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully built instance
     * written by another thread.
     */
    private static volatile GeolocManager mInstance;
    /**
     * Holds the context from whichever call to getInstance creates the instance; it is used for
     * intents, the alarm service and some preference reads.
     */
    private Context mContext;
    private AlarmManager mAlarmManager;
    /**
     * Start, abort and cancel all use this request code, which is what makes their PendingIntents
     * match so AlarmManager.cancel can find the alarm.
     */
    private static final int ALARM_REQUEST_CODE = 21;
    /**
     * Passed to the poller as the receiver class name through LocationPollerParameter.
     */
    private static final String RECEIVER_CLASS_NAME = "com.dormeren.smartms.service.receiver.LocationReceiver";
    // Timeout in millisecond
    private static final long GEOLOC_TIMEOUT = 1 * 60 * 1000; // 1 min

    private GeolocManager(Context ctx) {
        mContext = ctx;
    }

    /**
     * The ctx argument is used only by the call that creates the instance; later calls get the
     * existing instance and their ctx is ignored.
     */
    public static GeolocManager getInstance(Context ctx) {
        if (mInstance == null) {
            synchronized (GeolocManager.class) {
                if (mInstance == null) {
                    mInstance = new GeolocManager(ctx);
                }
            }
        }
        return mInstance;
    }

    public void launchGeolcation(int requestMode) {
        boolean locationCouldBeSent = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                locationCouldBeSend();
        Logger.d(TAG, "launchGeolcation with requestMode " + requestMode + " : locationCouldBeSent = " + locationCouldBeSent);
        // When the stored flag forbids sending, any running alarm and fetch are stopped before
        // returning, whatever the mode.
        if (!locationCouldBeSent) {
            abortGeoloc();
            return;
        }
        // Defaults to 0 when never stored; only the SELECT_MODE branch reads it.
        long subscriberDataStatus = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                getLong("SubscriberDataStatus", 0L);
        switch (requestMode) {
            case ON_REQUEST_GEOLOCATION:
                /**
                 * In On Request Mode, the location is fetched only once
                 */
                abortGeoloc();
                startGeolocation(false, "ON_REQUEST_GEOLOCATION");
                break;
            case ON_TRACKING_GEOLOCATION:
                /**
                 * Any previously activated alarm is canceled before the
                 * Tracking Mode is started, so that both modes are not combined
                 */
                abortGeoloc();
                startGeolocation(true, "ON_TRACKING_GEOLOCATION");
                break;
            case ON_AUTHENTIFICATION_SUCCES_GEOLOCATION:
                /**
                 * On authentification success fetch the location once, unless a
                 * fetch is already running
                 */
                if (!LocationPoller.isFetching) {
                    // Uses cancelGeoloc instead of abortGeoloc, so a repeating alarm survives
                    // while SubscriberDataStatus is ON_TRACKING; any one-shot fetch is still
                    // stopped first.
                    cancelGeoloc();
                    startGeolocation(false,
                            "ON_AUTHENTIFICATION_SUCCES_GEOLOCATION");
                } else {
                    Logger.d(TAG, " do not fetch location since service already running");
                }
                break;
            case SELECT_MODE:
                // Stops everything first, then restarts tracking only when the stored status is
                // ON_TRACKING; for any other status geolocation stays stopped.
                abortGeoloc();
                if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.ON_TRACKING.getValue()) {
                    startGeolocation(true, "ON_TRACKING_GEOLOCATION");
                }
                break;
            default:
                break;
        }
    }

    /**
     * @return Alarm instance of application context.
     */
    private AlarmManager getAlarm() {
        // Looked up lazily on first use and cached in the field for later calls.
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
        return mAlarmManager;
    }

    /**
     * repeatMode true registers a repeating alarm that fires the poller intent; false broadcasts
     * the intent once right away. trackingMode is a label that is logged and passed to the poller.
     */
    private void startGeolocation(boolean repeatMode, String trackingMode) {

        Logger.d(TAG, "startGeolocation : repeatMode = " + repeatMode + " - trackingMode = "
                + trackingMode);
        // This local shadows the field of the same name; it holds the same cached instance
        // returned by getAlarm.
        AlarmManager mAlarmManager = getAlarm();

        Intent geolocBroadcastIntent = new Intent(mContext, LocationPoller.class);
        geolocBroadcastIntent
                .setAction("LOCATION_POLLER_INTENT_ACTION");
        Bundle bundle = new Bundle();
        // The parameter object writes its values into this bundle, which becomes the intent extras
        // in the putExtras step below.
        LocationPollerParameter parameter = new LocationPollerParameter(bundle);
        parameter.setTrakingMode(trackingMode);
        // Defaults to 10 when the preference is unset; multiplying by 1 leaves the value
        // unchanged.
        long desiredLocationAccuracy = SmartMsPreference.getInstance(mContext).getLong(
                "GeolocationAccuracy", 10L) * 1;
        parameter.setDesiredGeolocAccuracy(desiredLocationAccuracy);
        String subscriberDataToSend = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                getString("SubscriberDataToSend", "");
        // Asks the poller to resolve an address only when the stored list of subscriber data to
        // send contains the geolocation address name.
        boolean isAddressExist = subscriberDataToSend.contains(CUGParameter.SubscriberDataToSendEnum.GEOLOCATION_ADDRESS.getName());
        // Logging is switched on for every level except TRACE and NONE; abortGeoloc and
        // cancelGeoloc compute the same flag.
        boolean isLoggingEnabled = (Logger.getLevel() != Logger.LogLevel.TRACE && Logger.getLevel() != Logger.LogLevel.NONE);
        parameter.setLoggingEnabled(isLoggingEnabled);
        parameter.setReceiverClassName(RECEIVER_CLASS_NAME);
        parameter.setNeedAddress(isAddressExist);
        parameter.setTimeout(GEOLOC_TIMEOUT);
        // False marks this as a fetch request; the stop broadcasts from abortGeoloc and
        // cancelGeoloc set the same key to true.
        bundle.putBoolean("com.dormeren.smartms.geoloclibrary.STOP_FETCHING_KEY", false);
        geolocBroadcastIntent.putExtras(bundle);
        if (repeatMode) {
            // Stored in minutes with a default of 5, so the default gives 5 * 60 * 1000 = 300000
            // ms between alarms.
            long period = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                    getLong("SubscriberDataUpdateInterval", 5L);
            PendingIntent mGeolocPendingIntent;

            /**
             * Sets a repeating alarm, the period is given in minutes
             */
            mGeolocPendingIntent = PendingIntent.getBroadcast(mContext, ALARM_REQUEST_CODE,
                    geolocBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The first trigger is set to the current elapsed time, so the first fetch fires at
            // once; the WAKEUP type lets the alarm wake the device.
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                    period * 60 * 1000, mGeolocPendingIntent);
        } else {
            /**
             * Call LocationPoller service directly by sending a broadcast
             */
            mContext.sendBroadcast(geolocBroadcastIntent);
        }

    }

    /**
     * Cancels the repeating alarm and then broadcasts a stop request, ending both tracking and any
     * one-shot fetch in progress.
     */
    public void abortGeoloc() {
        Logger.d(TAG, "abortGeoloc");
        Intent intent = new Intent(mContext, LocationPoller.class);
        intent.setAction("LOCATION_POLLER_INTENT_ACTION");

        // This intent has no extras, but PendingIntent matching ignores extras, so with the same
        // component, action and request code it matches the alarm set in startGeolocation.
        PendingIntent mGeolocPendingIntent = PendingIntent.getBroadcast(mContext,
                ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = getAlarm();
        alarmManager.cancel(mGeolocPendingIntent);

        Intent geolocBroadcastIntent = new Intent(mContext, LocationPoller.class);
        geolocBroadcastIntent
                .setAction("LOCATION_POLLER_INTENT_ACTION");
        Bundle bundle = new Bundle();
        // Extras are written straight into the bundle with the poller's key names, not through
        // LocationPollerParameter.
        bundle.putBoolean("com.dormeren.smartms.geoloclibrary.EXTRA_LOGGING_MODE", (Logger.getLevel() != Logger.LogLevel.TRACE && Logger.getLevel() != Logger.LogLevel.NONE));
        // True tells the poller to stop fetching instead of starting.
        bundle.putBoolean("com.dormeren.smartms.geoloclibrary.STOP_FETCHING_KEY", true);
        geolocBroadcastIntent.putExtras(bundle);
        mContext.sendBroadcast(geolocBroadcastIntent);
    }

    /**
     * Like abortGeoloc, but it keeps the repeating alarm when the stored status is ON_TRACKING and
     * still sends the stop broadcast in every case.
     */
    private void cancelGeoloc() {
        Logger.d(TAG, "cancelGeoloc");
        long subscriberDataStatus = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                getLong("SubscriberDataStatus", 0L);
        // Status defaults to 0 when unset; any value other than ON_TRACKING lets the alarm be
        // cancelled.
        if (subscriberDataStatus != CUGParameter.SubscriberDataStatusEnum.ON_TRACKING.getValue()) {
            Intent intent = new Intent(mContext, LocationPoller.class);
            intent.setAction("LOCATION_POLLER_INTENT_ACTION");
            PendingIntent mGeolocPendingIntent = PendingIntent.getBroadcast(mContext,
                    ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = getAlarm();
            alarmManager.cancel(mGeolocPendingIntent);
        }

        // Sent whether or not the alarm was cancelled, so a fetch already running is always told
        // to stop.
        Intent stopServiceIntent = new Intent(mContext, LocationPoller.class);
        stopServiceIntent
                .setAction("LOCATION_POLLER_INTENT_ACTION");
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.dormeren.smartms.geoloclibrary.EXTRA_LOGGING_MODE", (Logger.getLevel() != Logger.LogLevel.TRACE && Logger.getLevel() != Logger.LogLevel.NONE));
        bundle.putBoolean("com.dormeren.smartms.geoloclibrary.STOP_FETCHING_KEY", true);
        stopServiceIntent.putExtras(bundle);
        mContext.sendBroadcast(stopServiceIntent);
    }

    /**
     * Send the SettingsMessageRequest to update geolocationActivated in the server
     *
     * @param geolocationActivated
     * @param allowToGeolocalizeCallBack
     */
    public void requestSipToChangeGeolocationActivated(final boolean geolocationActivated,
                                                       final IAllowToGeolocalizeCallBack allowToGeolocalizeCallBack) {
        // No request is sent and the callback is never called when the stored status is OFF, so
        // callers get no answer in that case.
        long subscriberDataStatus = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                getLong("SubscriberDataStatus", 0L);
        if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.OFF.getValue()) {
            Logger.w(TAG, "requestSipToChangeGeolocationActivated : can not change geolocationActivated because subscriberDataStatus is to OFF ");
            return;
        }
        Logger.d(TAG, "requestSipToChangeGeolocationActivated : geolocationActivated = " + geolocationActivated);
        SettingsMessageParamsBuilder paramsBuilder = new SettingsMessageParamsBuilder();
        paramsBuilder.setGeolocationActivated(geolocationActivated);
        SettingsMessageRequest request = new SettingsMessageRequest(SmartMsApplication.getContext(), paramsBuilder.getParams());

        // Success saves the new flag locally and reports true; failure and error leave the stored
        // value unchanged and report false. The callback may be null.
        ResultCallBack<String, String> accessNetCallBack = new ResultCallBack<String, String>() {
            @Override
            public void onSuccessed(String result) {
                Logger.d(TAG, "requestSipToChangeGeolocationActivated : SettingsMessageRequest succeeds!");
                SmartMsPreference.getInstance(SmartMsApplication.getContext()).putBoolean("GeolocationActivated", geolocationActivated);
                if (null != allowToGeolocalizeCallBack) {
                    allowToGeolocalizeCallBack.handleAllowToGeolocalizeChange(true);
                }
            }

            @Override
            public void onFailed(String reason) {
                Logger.e(TAG, "requestSipToChangeGeolocationActivated : SettingsMessageRequest failed :" + reason);
                if (null != allowToGeolocalizeCallBack) {
                    allowToGeolocalizeCallBack.handleAllowToGeolocalizeChange(false);
                }
            }

            @Override
            public void onError(BaseRequest request, int error) {
                Logger.e(TAG, "requestSipToChangeGeolocationActivated : SettingsMessageRequest error :" + error);
                if (null != allowToGeolocalizeCallBack) {
                    allowToGeolocalizeCallBack.handleAllowToGeolocalizeChange(false);
                }
            }
        };
        // IdemParser is set as the parser for the String response.
        BaseParser<String, String> parser = new IdemParser();
        RequestHolder<String, String> requestHolder = new RequestHolder<String, String>(request, accessNetCallBack, parser);
        // Queues the request on the SipManager singleton; the result comes back later through the
        // callback above, not from this method.
        SipManager.getInstance(SmartMsApplication.getContext()).addRequest(requestHolder);
    }

    /**
     * Send the SettingsMessageRequest to update the geolocation user availability in the server
     *
     * @param newGeolocationUserAvailabilityValue
     * @param allowToGeolocalizeCallBack
     */
    public void requestSipToChangeGeolocationUserAvailability(final int newGeolocationUserAvailabilityValue,
                                                              final IAllowToGeolocalizeCallBack allowToGeolocalizeCallBack) {
        // Same OFF check as the other request methods; when it applies, nothing is sent and the
        // callback is not called.
        long subscriberDataStatus = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                getLong("SubscriberDataStatus", 0L);
        if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.OFF.getValue()) {
            Logger.w(TAG, "requestSipToChangeGeolocationUserAvailability : can not change geolocationUserAvailability because subscriberDataStatus is to OFF ");
            return;
        }
        Logger.d(TAG, "requestSipToChangeGeolocationUserAvailability : geolocationUserAvailability = " + newGeolocationUserAvailabilityValue);
        SettingsMessageParamsBuilder paramsBuilder = new SettingsMessageParamsBuilder();
        paramsBuilder.setUserAvailability(newGeolocationUserAvailabilityValue);
        SettingsMessageRequest request = new SettingsMessageRequest(SmartMsApplication.getContext(), paramsBuilder.getParams());

        ResultCallBack<String, String> accessNetCallBack = new ResultCallBack<String, String>() {
            @Override
            public void onSuccessed(String result) {
                Logger.d(TAG, "requestSipToChangeGeolocationUserAvailability : SettingsMessageRequest succeeds!");
                // The int is stored with putLong, so readers must fetch this key as a long.
                SmartMsPreference.getInstance(SmartMsApplication.getContext())
                        .putLong("GeolocationUserAvailability", newGeolocationUserAvailabilityValue);
                if (null != allowToGeolocalizeCallBack) {
                    allowToGeolocalizeCallBack.handleAllowToGeolocalizeChange(true);
                }
            }

            @Override
            public void onFailed(String reason) {
                Logger.e(TAG, "requestSipToChangeGeolocationUserAvailability : SettingsMessageRequest failed :" + reason);
                if (null != allowToGeolocalizeCallBack) {
                    allowToGeolocalizeCallBack.handleAllowToGeolocalizeChange(false);
                }
            }

            @Override
            public void onError(BaseRequest request, int error) {
                Logger.e(TAG, "requestSipToChangeGeolocationUserAvailability : SettingsMessageRequest error :" + error);
                if (null != allowToGeolocalizeCallBack) {
                    allowToGeolocalizeCallBack.handleAllowToGeolocalizeChange(false);
                }
            }
        };
        BaseParser<String, String> parser = new IdemParser();
        RequestHolder<String, String> requestHolder = new RequestHolder<String, String>(request, accessNetCallBack, parser);
        SipManager.getInstance(SmartMsApplication.getContext()).addRequest(requestHolder);
    }

    /**
     * Send the SettingsMessageRequest to update geolocationDeviceStatus in the server
     *
     * @param geolocationDeviceStatus
     */
    public void requestSipToChangeGeolocationDeviceStatus(final boolean geolocationDeviceStatus) {
        // Same OFF check as the other request methods; when it applies, nothing is sent.
        long subscriberDataStatus = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                getLong("SubscriberDataStatus", 0L);
        if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.OFF.getValue()) {
            Logger.w(TAG, "requestSipToChangeGeolocationDeviceStatus : can not change geolocationDeviceStatus because subscriberDataStatus is to OFF ");
            return;
        }
        Logger.d(TAG, "requestSipToChangeGeolocationDeviceStatus : geolocationDeviceStatus = " + geolocationDeviceStatus);
        SettingsMessageParamsBuilder paramsBuilder = new SettingsMessageParamsBuilder();
        paramsBuilder.setGeolocationDeviceStatus(geolocationDeviceStatus);
        SettingsMessageRequest request = new SettingsMessageRequest(SmartMsApplication.getContext(), paramsBuilder.getParams());
        BaseParser<String, String> parser = new IdemParser();
        // The holder gets a null callback, so the result is not handled here and no preference is
        // updated.
        RequestHolder<String, String> requestHolder = new RequestHolder<String, String>(request, null, parser);
        SipManager.getInstance(SmartMsApplication.getContext()).addRequest(requestHolder);
    }

    /**
     * Send the SettingsMessageRequest to update geolocationActivated and
     * geolocationDeviceStatus in the server from their local values
     */
    public void requestSipToSynchronizaGeolocationLocalStatus() {
        long subscriberDataStatus = SmartMsPreference.getInstance(SmartMsApplication.getContext()).
                getLong("SubscriberDataStatus", 0L);
        if (subscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.OFF.getValue()) {
            Logger.w(TAG, "requestSipToSynchronizaGeolocationLocalStatus : can not send request because subscriberDataStatus is to OFF ");
            return;
        }
        // The local activation flag is read with the preference's default value, so it is sent
        // even if it was never stored.
        boolean geolocationActivated = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getBoolean("GeolocationActivated", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_GEOLOCATION_ACTIVATED);
        // The device location setting is read fresh and saved locally before being sent, keeping
        // the stored status and the sent value the same.
        boolean isSystemLocationSettingsEnabled = CommonUtil.isLocationEnabled(mContext);
        SmartMsPreference.getInstance(mContext).putBoolean("GeolocationDeviceStatus",
                isSystemLocationSettingsEnabled);
        Logger.d(TAG, "requestSipToSynchronizaGeolocationLocalStatus : geolocationActivated = " + geolocationActivated + " - geolocationDeviceStatus = " + isSystemLocationSettingsEnabled);

        SettingsMessageParamsBuilder paramsBuilder = new SettingsMessageParamsBuilder();
        paramsBuilder.setGeolocationActivated(geolocationActivated);
        paramsBuilder.setGeolocationDeviceStatus(isSystemLocationSettingsEnabled);
        SettingsMessageRequest request = new SettingsMessageRequest(SmartMsApplication.getContext(), paramsBuilder.getParams());
        BaseParser<String, String> parser = new IdemParser();
        // As in requestSipToChangeGeolocationDeviceStatus, no callback is attached, so the result
        // is not handled here.
        RequestHolder<String, String> requestHolder = new RequestHolder<String, String>(request, null, parser);
        SipManager.getInstance(SmartMsApplication.getContext()).addRequest(requestHolder);
    }

    /**
     * Callback responsible to handle the user Availability change of the geolocation
     */
    public interface IAllowToGeolocalizeCallBack {
        /**
         * Receives true after a successful request and false after a failure or an error.
         */
        void handleAllowToGeolocalizeChange(boolean requestSucceded);
    }

}
