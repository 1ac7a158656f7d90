/*
 * Watches location-provider change broadcasts on the service and turns them into one delayed check
 * of whether location is enabled. registerReceiver attaches the inner receiver to the service, and
 * each matching broadcast goes to execueLocationProviderChangedReceiverTask. That method schedules
 * a single check ten seconds later and ignores further broadcasts until the check runs. If the
 * enabled state then differs from the stored preference, the new value is saved, GeolocManager is
 * asked to report it, and the service is told that a location could be sent.
 */
package com.dormeren.smartms.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.service.GeolocManager;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

public class SystemSettingLocationProviderChangeReceiver {

    private static final String TAG = Logger.getTagForClass(SystemSettingLocationProviderChangeReceiver.class);

    /**
     * Volatile so that the double-checked locking in getInstance never exposes a partly built
     * instance to another thread.
     */
    private static volatile SystemSettingLocationProviderChangeReceiver mInstance = null;

    /**
     * Non-null only while a delayed check is pending, so it also serves as the busy flag that
     * makes extra broadcasts get ignored.
     */
    private Handler locationProviderChangedReceivedHandler = null;
    /**
     * Delay in milliseconds, here 10 seconds, between the first broadcast and the moment the
     * location state is read.
     */
    public final int timeOutLocationProviderChangedReceiver = 10000;

    private LocationProviderChangedReceiver mLocationProviderChangedReceiver;
    private final TOTRMainService mService;

    private SystemSettingLocationProviderChangeReceiver(TOTRMainService service) {
        mLocationProviderChangedReceiver = new LocationProviderChangedReceiver();
        mService = service;
    }

    /**
     * The service argument is used only on the first call that creates the instance; later calls
     * return that same instance whatever service they pass.
     */
    public static SystemSettingLocationProviderChangeReceiver getInstance(TOTRMainService service) {
        if (mInstance == null) {
            synchronized (SystemSettingLocationProviderChangeReceiver.class) {
                if (mInstance == null) {
                    mInstance = new SystemSettingLocationProviderChangeReceiver(service);
                }
            }
        }
        return mInstance;
    }

    public void registerReceiver() {
        Logger.d(TAG, "registerReceiver : LocationProviderChangedReceiver registered");
        IntentFilter receiverFilterLocationChangedFilter = new IntentFilter();
        receiverFilterLocationChangedFilter.setPriority(Integer.MAX_VALUE);
        receiverFilterLocationChangedFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Registered on the service, so broadcasts arrive only while the service keeps this
        // registration, and unregisterReceiver must use the same receiver object.
        mService.registerReceiver(mLocationProviderChangedReceiver, receiverFilterLocationChangedFilter);
    }

    public void unregisterReceiver() {
        try {
            Logger.d(TAG, "unregisterReceiver : LocationProviderChangedReceiver unregistered");
            mService.unregisterReceiver(mLocationProviderChangedReceiver);
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "IllegalArgumentException on unregisterReceiver : " + ex.getMessage());
        }
    }

    /**
     * Inner, non-static class, so each receiver holds a reference to the outer instance and
     * reaches its handler field and service.
     */
    class LocationProviderChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                execueLocationProviderChangedReceiverTask(context);
            }
        }
    }

    /**
     * Debounces provider changes: for example, three broadcasts at 0 s, 2 s and 5 s give a single
     * check at 10 s, because the second and third find the handler field set.
     */
    public void execueLocationProviderChangedReceiverTask(final Context context) {
        if (locationProviderChangedReceivedHandler != null) {
            Logger.d(TAG, "locationProviderChangedReceivedHandler is not null (thread is running) -> ignore broadcast receiver !");
        } else {
            // The location status is checked once after the timeout; broadcasts received meanwhile are ignored
            locationProviderChangedReceivedHandler = new Handler();
            final Runnable timerLocationProviderChangedReceiver = new Runnable() {
                @Override
                public void run() {
                    boolean isLocationEnabled = CommonUtil.isLocationEnabled(context);
                    boolean oldGeolocationDeviceStatus = SmartMsPreference.getInstance(context)
                            .getBoolean("GeolocationDeviceStatus", false);
                    Logger.d(TAG,
                            "on timerLocationProviderChangedReceiver : isLocationEnabled = "
                                    + isLocationEnabled
                                    + " - oldGeolocationDeviceStatus = "
                                    + oldGeolocationDeviceStatus);

                    // Only a real change from the stored value is saved and sent; turning location
                    // off and back on within the delay reads as no change.
                    if (oldGeolocationDeviceStatus != isLocationEnabled) {
                        SmartMsPreference.getInstance(context).putBoolean(
                                "GeolocationDeviceStatus", isLocationEnabled);
                        GeolocManager.getInstance(context)
                                .requestSipToChangeGeolocationDeviceStatus(isLocationEnabled);
                        mService.handleLocationCouldBeSent();
                    }
                    // Cleared once the check is done so that the next broadcast schedules a new
                    // check.
                    locationProviderChangedReceivedHandler = null;

                }
            };
            locationProviderChangedReceivedHandler.postDelayed(timerLocationProviderChangedReceiver,
                    timeOutLocationProviderChangedReceiver);
        }
    }

}
