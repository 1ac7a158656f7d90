package com.dormeren.smartms.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.dormeren.smartms.util.Logger;

/**
 * Used to switch data ( WiFi, 3G ) connectivity state
 */
public class DataConnectivitySwitchManager {

    /**
     * Singleton; the context from the first getInstance call is kept and later contexts are
     * ignored.
     */
    private final static String TAG = Logger.getTagForClass(DataConnectivitySwitchManager.class);
    private WifiManager mWifiManager = null;

    private Context mContext;

    private static volatile DataConnectivitySwitchManager mInstance = null;

    private DataConnectivitySwitchManager(Context context) {
        this.mContext = context;
    }

    /**
     * Creates a new DataConnectivitySwitchManager object if none exists, else
     * returns the existing.
     * 
     * @return The DataConnectivitySwitchManager object singleton
     */
    public static DataConnectivitySwitchManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (DataConnectivitySwitchManager.class) {
                if (mInstance == null) {
                    mInstance = new DataConnectivitySwitchManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * disable wifi if it is enabled while not being the active network
     */
    public void onCallInvitatinReceived() {
        // Only when WiFi is not carrying the active network (no active network counts as not
        // WiFi); a call already running over WiFi keeps it on.
        if (!isOnWifiNetwork())
            disableWifi();
    }

    /**
     * Returns whether the device is connected to WiFi or not.
     *
     * @return true is on wifi network, false else.
     */
    private boolean isOnWifiNetwork() {
        boolean isWifi = true;

        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
            isWifi = false;

        Logger.d("VOIP_WIFI_LOCK|" + TAG, "isOnWifiNetwork  = " + isWifi);
        return isWifi;
    }

    /**
     * @return true is wifi correctly disabled, false else
     */
    private Boolean disableWifi() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        boolean success = false;
        // mWifiManager stays non-null only after this call attempted to turn WiFi off, so
        // enableWifi re-enables only what this class disabled.
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager = null;
            Logger.d("VOIP_WIFI_LOCK|" + TAG, "disableWifi : wifi is already disabled");

        } else {
            success = mWifiManager.setWifiEnabled(false);
            Logger.d("VOIP_WIFI_LOCK|" + TAG, "disableWifi : setWifiDisabled  = " + success);

        }
        return success;
    }

    /**
     * enable wifi if it was previously disabled
     */
    public void onCallEnded() {
        enableWifi();
    }

    /**
     * @return true if wifi correctly enabled, false else
     */
    private boolean enableWifi() {
        Boolean success = false;
        // Null when WiFi was already off or onCallEnded already ran; clearing it afterwards makes
        // a second call do nothing.
        if (mWifiManager != null) {
            success = mWifiManager.setWifiEnabled(true);
            mWifiManager = null;
        }
        Logger.d("VOIP_WIFI_LOCK|" + TAG, "enableWifi : setWifiEnabled  = " + success);

        return success;
    }
}
