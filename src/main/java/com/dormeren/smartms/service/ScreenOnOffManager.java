/*
 * Keeps WiFi awake while the screen is off, when the user has chosen that setting. One shared
 * instance registers a receiver for screen-on and screen-off broadcasts. On screen off while on
 * WiFi, the receiver acquires a full WiFi lock, and on screen on it releases it. Unregistering the
 * receiver also releases the lock, so the lock is not left held once screen events stop arriving.
 */
package com.dormeren.smartms.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.ui.view.setting.NetworkSettingsHelper;
import com.dormeren.smartms.util.Logger;

public class ScreenOnOffManager {

    private Context mContext;
    private ScreenOnOffReceiver mScreenOnOffReceiver;
    private static final String TAG = Logger.getTagForClass (ScreenOnOffManager.class);
    /**
     * Double-checked locking on a volatile field yields one instance; the context from the first
     * call is kept and later ones are ignored.
     */
    private static volatile ScreenOnOffManager mInstance = null;
    /**
     * Static flag that makes registering and unregistering idempotent: repeated calls only log.
     */
    private static boolean isRegistered = false;
    private WifiManager.WifiLock mWifiLock = null;

    private ScreenOnOffManager (Context context) {
        mContext = context;
    }

    public static ScreenOnOffManager getInstance (Context context) {
        if (mInstance == null) {
            synchronized (ScreenOnOffManager.class) {
                if (mInstance == null) {
                    mInstance = new ScreenOnOffManager (context);
                }
            }
        }
        return mInstance;
    }

    public void initScreenOnOffReceiver () {
        if (isRegistered) {
            Logger.d (TAG, "initScreenOnOffReceiver : already registered ScreenOnOffReceiver");
        }
        else {
            Logger.d (TAG, "initScreenOnOffReceiver : register ScreenOnOffReceiver");
            IntentFilter intentFilter = new IntentFilter (Intent.ACTION_SCREEN_ON);
            intentFilter.addAction (Intent.ACTION_SCREEN_OFF);
            mScreenOnOffReceiver = new ScreenOnOffReceiver ();
            mContext.registerReceiver (mScreenOnOffReceiver, intentFilter);
            isRegistered = true;
        }
    }

    public void unregisterScreenOnOffReceiver () {
        if (isRegistered) {
            Logger.d (TAG, "unregisterScreenOnOffReceiver : unregister previously ScreenOnOffReceiver");
            mContext.unregisterReceiver (mScreenOnOffReceiver);
            isRegistered = false;
            keepWiFiOn (mContext, false);
        }
        else {
            Logger.d (TAG, "unregisterScreenOnOffReceiver : ScreenOnOffReceiver not registered");
        }
    }

    public void keepWiFiOn (Context context, boolean keep) {

        if (mWifiLock == null) {
            // The lock is created once, on first use; if WifiManager is unavailable, nothing is
            // ever acquired or released.
            WifiManager wm = (WifiManager) context.getSystemService (Context.WIFI_SERVICE);
            if(wm != null) {
                mWifiLock = wm.createWifiLock (WifiManager.WIFI_MODE_FULL, TAG);
                // With reference counting, each acquire adds one count and each release removes
                // one; release runs only while the lock is held, and two screen-off events in a
                // row need two releases before the lock is let go.
                mWifiLock.setReferenceCounted (true);
            }
        }

        if (mWifiLock != null) {
            if (keep) {
                mWifiLock.acquire ();
                Logger.d (TAG, "Adquired WiFi lock");
            } else {
                if (mWifiLock.isHeld ()) {
                    mWifiLock.release ();
                    Logger.d (TAG, "Released WiFi lock");
                }
            }
        }
    }

    private class ScreenOnOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            // With the default KEEP_WIFI_NO, both broadcasts are ignored.
            int enableWifiSleepPolicy = SmartMsPreference.getInstance (mContext).getInt (
                    "keep_wifi_on_during_device_sleep", NetworkSettingsHelper.KEEP_WIFI_NO);
            Logger.d (TAG, "ScreenOnOffReceiver - onReceive : enableWifiSleepPolicy = "
                    + (enableWifiSleepPolicy == NetworkSettingsHelper.KEEP_WIFI_YES));
            if (enableWifiSleepPolicy == NetworkSettingsHelper.KEEP_WIFI_YES) {
                if (intent.getAction ().equals (Intent.ACTION_SCREEN_OFF)) {
                    Logger.d (TAG, "ScreenOnOffReceiver - onReceive : action = ACTION_SCREEN_OFF");
                    // The lock is taken only when the device is already on WiFi, so turning the
                    // screen off on mobile data leaves WiFi alone.
                    boolean isOnWifi = NetworkManager.getInstance (context).isOnWifiNetwork ();
                    Logger.d (TAG, "Device connected to WIFI " + isOnWifi);
                    if (isOnWifi) {
                        keepWiFiOn (mContext, true);
                    }
                }
                else if (intent.getAction ().equals (Intent.ACTION_SCREEN_ON)) {
                    Logger.d (TAG, "ScreenOnOffReceiver - onReceive : action = ACTION_SCREEN_ON");
                    keepWiFiOn (mContext, false);
                }
            }
        }

    }

}
