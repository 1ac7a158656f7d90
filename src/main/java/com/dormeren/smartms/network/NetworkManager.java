package com.dormeren.smartms.network;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

/**
 * Class for Network management and monitoring.<br/>
 * It provides APIs for checking local network status.<br/>
 */
public class NetworkManager {

    private static final String TAG = Logger.getTagForClass(NetworkManager.class);
    /**
     * Different types of networks can be connected to the device
     */
    public enum NetworkStatus {
        /**
         * Order matters: the sending-availability checks compare ordinal positions, so reordering
         * these constants changes what smsSendingAvailable, imSendingAvailable and
         * smsImSendingAvailable return.
         */
        NO_SIM_CARD, FLIGHT_MODE, TELEPHONY_ONLY, WIFI_ONLY, TELEPHONY_DATA, TELEPHONY_WIFI, TELEPHONY_DATA_WIFI
    }

    private Context mContext;

    private ActionObservable mActionObservable = new ActionObservable();

    private static volatile NetworkManager mInstance = null;

    private int mPhoneState = -1; // -1 is an unknown phone state. Used to
                                  // differentiate if the state has been set or
                                  // not
    private NetworkStatus networkStatus = null;
    private boolean simStatus = false;
    private boolean networkIsObserved = false;
    private boolean simIsObserved = false;

    // broadcast receiver (API 20 and below)
    private NetworkStateReceiver mReceiver;
    // listener for callback (API 21 and above)
    private ConnectivityManager.NetworkCallback mLollipopNetworkCallBack;

    /**
     * Registered only on API 20 and below; newer versions use mLollipopNetworkCallBack instead.
     */
    class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.d(TAG, "NetworkCallback (API:20-) : onReceive network status changed");
                refreshNetworkStatus();
                mActionObservable.notifyChanged(Action.NETWORK_STATUS_CHANGE,
                        getCurrentNetworkStatus());
            }
        }
    }

    /**
     * The context is kept for the singleton's whole lifetime. The network callback is only created
     * here; nothing listens for network changes until registerNetworkReceiver is called.
     */
    private NetworkManager(Context context) {
        this.mContext = context;

        /*
         * Initializes network connection state
         */
        initializeNetWorkCallback();

        // Refresh SIM Card status
        if (!isSIMAvailable()) {
            // While set, isSIMAvailable returns the cached simStatus and leaves updates to
            // mStateListener instead of polling the SIM each time.
            simIsObserved = true;
            // Get the TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
            Logger.d(TAG, "Phone State monitoring enabled");
        }

        // Initializes network state
        refreshNetworkStatus();
    }

    /**
     * Creates a new NetworkManager object if none exists, else returns the
     * existing. This is necessary because each thread cannot create its own
     * object.
     * 
     * @return The NetworkManager object singleton
     */
    public static NetworkManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (NetworkManager.class) {
                if (mInstance == null) {
                    mInstance = new NetworkManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * Initialize network connection state. Choose network supervision approach
     * depending on Android version (API 21 and above => callback, else receiver
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initializeNetWorkCallback() {
        // Only builds the callback object; registration happens in registerNetworkReceiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.d(TAG, " non lollipop device then no network callback to create ");
        } else {
            mLollipopNetworkCallBack = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Logger.d(TAG, "NetworkCallback (API:21+) : onAvailable");
                    refreshNetworkStatus();
                    mActionObservable.notifyChanged(Action.NETWORK_STATUS_CHANGE,
                            getCurrentNetworkStatus());
                }

                @Override
                public void onLost(Network network) {
                    Logger.d(TAG, "NetworkCallback (API:21+) : onLost");
                    refreshNetworkStatus();
                    mActionObservable.notifyChanged(Action.NETWORK_STATUS_CHANGE,
                            getCurrentNetworkStatus());
                }
            };
        }
    }

    /**
     * Unregister broadcast receiver which is listening for network
     * modifications.<br/>
     * Refresh the application global network status accordingly to the new
     * network status
     */
    public void unRegisterNetworkReceiver() {
        // The flag keeps unregistering from running twice; unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (networkIsObserved) {
            networkIsObserved = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // API 20 and below
                this.mContext.unregisterReceiver(mReceiver);
                Logger.d(TAG,
                        "unRegisterNetworkReceiver (API:20-) : Network Status monitoring disabled");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and above
                ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(mLollipopNetworkCallBack);
                Logger.d(TAG,
                        "unRegisterNetworkReceiver (API:21+) : Network Status monitoring disabled");
            }
        }
    }

    /**
     * Register broadcast receiver which is listening for network modifications.
     * <br/>
     * Refresh the application global network status accordingly to the new
     * network status
     */
    public void registerNetworkReceiver() {
        // The flag keeps the same receiver or callback from being registered twice.
        if (!networkIsObserved) {
            networkIsObserved = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and above
                ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                connectivityManager.registerNetworkCallback(builder.build(),
                        mLollipopNetworkCallBack);
                Logger.d(TAG,
                        "registerNetworkReceiver (API:21+) : Network Status monitoring enabled");
            } else {
                // API 20 and below
                if (mReceiver == null) {
                    mReceiver = new NetworkStateReceiver();
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                mContext.registerReceiver(mReceiver, filter);
                Logger.d(TAG,
                        "registerNetworkReceiver (API:20-) : Network Status monitoring enabled");
            }
        }
    }

    /**
     * Get the availabitily of sending SMS based on the local network status
     * 
     * @return is the smsSending Available
     */
    public boolean smsSendingAvailable() {
        Logger.d(TAG, "SMS Status polled");
        NetworkStatus status = getCurrentNetworkStatus();
        // True for TELEPHONY_ONLY, TELEPHONY_DATA, TELEPHONY_WIFI and TELEPHONY_DATA_WIFI:
        // anything after FLIGHT_MODE except WIFI_ONLY.
        return status != null && status.compareTo(NetworkStatus.FLIGHT_MODE) > 0
                && status != NetworkStatus.WIFI_ONLY;
    }

    /**
     * Get the availabitily of sending IM based on the local network status
     * 
     * @return is the imSending Available
     */
    public boolean imSendingAvailable() {
        Logger.d(TAG, "IM Status polled");
        NetworkStatus status = getCurrentNetworkStatus();
        // True for WIFI_ONLY, TELEPHONY_DATA, TELEPHONY_WIFI and TELEPHONY_DATA_WIFI.
        return status != null && status.compareTo(NetworkStatus.TELEPHONY_ONLY) > 0;
    }

    /**
     * Get the availabitily of sending SMS and IM based on the local network
     * status
     * 
     * @return is the smsSending Available
     */
    public boolean smsImSendingAvailable() {
        Logger.d(TAG, "SMS and IM Status polled");
        NetworkStatus status = getCurrentNetworkStatus();
        // WIFI_ONLY and later, the same set as imSendingAvailable.
        return status != null && status.compareTo(NetworkStatus.WIFI_ONLY) >= 0;
    }

    /**
     * Get the availabitily of sending MMS based on the local network status
     * 
     * @return is the mmsSending Available
     */
    public boolean mmsSendingAvailable() {
        return isMMSAvailable();
    }

    /**
     * Get the global actual state of the local network
     * 
     * @return The global actual local network state
     */
    public NetworkStatus getCurrentNetworkStatus() {
        // When not observing, every read polls the system; when observing, the value kept current
        // by the receiver or callback is returned.
        if (!networkIsObserved)
            refreshNetworkStatus();
        Logger.d(TAG, "getCurrentNetworkStatus : status = " + networkStatus);
        return networkStatus;
    }

    /**
     * Poll the network state in order to set correctly the NetworkStatus
     */
    private void refreshNetworkStatus() {
        // Check SIM security preference
        boolean isSimSecurity = SmartMsPreference.getInstance(mContext).getBoolean(
                "sim_security_activated", false);
        // NO_SIM_CARD is reported only when the SIM security preference is on; otherwise a missing
        // SIM is not considered.
        if (isSimSecurity && !isSIMAvailable()) {
            networkStatus = NetworkStatus.NO_SIM_CARD;
            Logger.d(TAG, "refreshNetworkStatus : status = " + networkStatus);
        }

        else { // Refresh network connection status
            boolean telephonyAvailable = !isFlyMode();
            // mPhoneState is trusted only after the listener has reported a state; while it is
            // still -1, telephony depends on airplane mode alone.
            if (telephonyAvailable && mPhoneState >= 0 && mPhoneState != ServiceState.STATE_IN_SERVICE) {
                telephonyAvailable = false;
            }
            if (!isConnected()) {
                if (telephonyAvailable) {
                    networkStatus = NetworkStatus.TELEPHONY_ONLY;
                    Logger.d(TAG, "refreshNetworkStatus : status =  " + networkStatus);
                } else {
                    networkStatus = NetworkStatus.FLIGHT_MODE;
                    Logger.d(TAG, "refreshNetworkStatus : status = " + networkStatus);
                }
            } else {
                ConnectivityManager cm = (ConnectivityManager) this.mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // isConnected just returned true, which needs a non-null active network.
                boolean wifiAvailable = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
                // Connected on a non-WiFi network without telephony is reported as WIFI_ONLY:
                // data is available but telephony is not.
                if (!telephonyAvailable && wifiAvailable) {
                    networkStatus = NetworkStatus.WIFI_ONLY;
                } else if (telephonyAvailable && wifiAvailable) {
                    networkStatus = NetworkStatus.TELEPHONY_WIFI;
                } else if (telephonyAvailable && !wifiAvailable) {
                    networkStatus = NetworkStatus.TELEPHONY_DATA;
                } else {
                    networkStatus = NetworkStatus.WIFI_ONLY;
                }
                Logger.d(TAG, "refreshNetworkStatus : status = " + networkStatus);
            }
        }
    }

    /**
     * Is the device connected or connecting to a network
     * 
     * @return is connected
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Also true while a connection is still being set up.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Follows service state changes, refreshes the SIM status and notifies
     * all the registered observers when it changes.
     */
    private PhoneStateListener mStateListener = new PhoneStateListener() {
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {

            // Repeats of the same service state are ignored; only changes are handled.
            int state = serviceState.getState();
            if (mPhoneState != state) {
                Logger.d(TAG, "Service State changed");
                mPhoneState = state;
                // Taken before refreshing so the comparison below detects an actual SIM change.
                boolean oldSimState = isSIMAvailable();
                refreshSimStatus();
                if (oldSimState != isSIMAvailable()) {
                    PhoneNumberUtil.refreshSIMRegionCode(mContext);
                    SmartMsApplication.getInstance().refreshApplicationStatus();
                    mActionObservable.notifyChanged(Action.NETWORK_STATUS_CHANGE,
                            getCurrentNetworkStatus());
                    // Once a SIM is present, listening stops and simIsObserved is cleared, so
                    // later isSIMAvailable calls poll directly.
                    if (isSIMAvailable()) {
                        simIsObserved = false;
                        TelephonyManager tm = (TelephonyManager) mContext
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        tm.listen(mStateListener, PhoneStateListener.LISTEN_NONE);
                        Logger.d(TAG, "Phone State monitoring disabled");

                    }
                }
            }
        }
    };

    /**
     * Register an observer to monitors all network state modifications.
     * 
     * @param observer
     */
    public void registerNetworkObserver(ActionObserver observer) {
        mActionObservable.registerObserver(observer);
    }

    /**
     * Unregister an observer that is monitoring network state modifications.
     * 
     * @param observer
     */
    public void unregisterNetworkObserver(ActionObserver observer) {
        mActionObservable.unregisterObserver(observer);
    }

    /**
     * Poll the network state in order to check if SIM card is inserted.
     */
    private void refreshSimStatus() {

        boolean isSimSecurity = SmartMsPreference.getInstance(mContext).getBoolean(
                "sim_security_activated", false);
        // With security off, simStatus is left unchanged (false from the start) and polling is
        // re-enabled.
        if (!isSimSecurity) {
            simIsObserved = false;
        } else {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            int simState = tm.getSimState();

            switch (simState) {
                case TelephonyManager.SIM_STATE_ABSENT:
                case TelephonyManager.SIM_STATE_UNKNOWN:
                    // CDMA phones are counted as having a SIM even when the state is absent or
                    // unknown.
                    if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                        Logger.d(TAG, "SIM Status (STATE_ABSENT) - CDMA Device Overide");
                        setSIMAvailable(true);
                    } else {
                        setSIMAvailable(false);
                    }
                    break;

                case TelephonyManager.SIM_STATE_READY:
                    setSIMAvailable(true);
                    break;

                // Any other state, such as a locked or not-yet-ready SIM, counts as no SIM.
                default:
                    setSIMAvailable(false);
                    break;
            }
            Logger.d(TAG, "SIM Status refreshed ( " + simState + " )");
        }

    }

    /**
     * sets the current state of the sim card
     * 
     * @param status
     */
    private void setSIMAvailable(boolean status) {
        if (status != simStatus) {
            simStatus = status;
            Logger.d(TAG, "SIM Status changed ( " + status + " )");
        }
    }

    /**
     * Returns whether the device is connected to WiFi or not.
     *
     * @return true is on wifi network, false else.
     */
    public boolean isOnWifiNetwork() {
        // No active network counts as not being on WiFi.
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
     * Sets the subscriberId to current SIM Card and return if login or not .
     * 
     * @return is subscriberId equals to currentSubscriberId
     */
    public boolean setSubscriberId() {
        // Returns true when security is off. With a SIM: the first run stores the subscriber id
        // and returns true; a stored SIM serial number is replaced by the subscriber id; false
        // only when a non-empty subscriber id differs from the stored one. Without a SIM: false
        // unless airplane mode is on.
        boolean result = true;

        boolean isSimSecurity = SmartMsPreference.getInstance(mContext).getBoolean(
                "sim_security_activated", false);
        if (isSimSecurity) {
            if (isSIMAvailable()) {
                TelephonyManager tm = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);
                String subscriberId = tm.getSubscriberId();
                String currentSubscriberId = SmartMsPreference.getInstance(mContext).getString(
                        "current_sim_serial_number", "");
                // An empty stored value means no SIM has been recorded yet.
                if (StringUtil.isEmpty(currentSubscriberId)) {
                    Logger.d(TAG, "CURRENT_SIM_SERIAL_NUMBER is null, update it with subscriberId");
                    SmartMsPreference.getInstance(mContext)
                            .putString("current_sim_serial_number", subscriberId);
                } else {
                    String serialNum = tm.getSimSerialNumber();
                    if (currentSubscriberId.equals(serialNum)) {
                        Logger.d(TAG, "Fall back for previously authenticated phones using SIM serial number");
                        SmartMsPreference.getInstance(mContext).putString(
                                "current_sim_serial_number", subscriberId);
                    } else
                        if (!StringUtil.isEmpty(subscriberId) && !subscriberId.equals(currentSubscriberId)) {
                        Logger.d(TAG, "currentSubscriberId is not equals to subscriberId");
                        result = false;

                    }
                }
            } else {
                if (!isFlyMode()) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 
     * @return is SIM Card present
     */
    public boolean isSIMAvailable() {
        if (!simIsObserved) {
            refreshSimStatus();
        }
        Logger.d(TAG, "SIM Status polled : simStatus : " + simStatus);
        return simStatus;
    }

    /**
     * @return if the simCard security preference is set to be enabled and SIM
     *         card is not present return FALSE <br/>
     *         elsewhere return TRUE
     */
    public boolean checkSimCardAvailability() {
        boolean isSimSecurity = SmartMsPreference.getInstance(mContext).getBoolean(
                "sim_security_activated", false);
        // With security off, this is always true, whatever the SIM state.
        return isSimSecurity ? isSIMAvailable() : true;
    }

    /**
     * 
     * @return is MMS network available
     */
    public boolean isMMSAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        // Requires a completed connection; connecting is not enough, unlike isConnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * 
     * @return is AirPlane Mode status
     */
    @SuppressLint("InlinedApi")
    private boolean isFlyMode() {
        // 1 means airplane mode is on; an unset value defaults to 0, which counts as off.
        return Settings.System.getInt(
                mContext.getContentResolver(),
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? "airplane_mode_on"
                        : "airplane_mode_on"), 0) == 1;
    }

    /**
     * prompt the user to configure Network connection
     *
     * @param context
     *            activity context
     */
    public void showNoNetworkDialog(Context context) {
        AlertDialog dialog = DialogUtil.getStandardDialog(context, R.string.network_dialog_title,
                R.string.network_dialog_no_connect, R.string.global_setting,
                R.string.global_negative, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogUtil.DIALOG_OK:
                                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                context.startActivity(intent);
                                break;
                            case DialogUtil.DIALOG_CANCEL:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
        dialog.show();
    }

    /**
     * returns the network availability of the application
     * 
     * @return true if the current network status allows data exchange
     */
    public boolean isNetworkEnable() {
        NetworkStatus networkStatus = getCurrentNetworkStatus();
        boolean isNetworkEnabled = false;
        // Switching on a null status throws NullPointerException. NO_SIM_CARD falls to the default
        // and yields false.
        switch (networkStatus) {
            case FLIGHT_MODE:
                isNetworkEnabled = false;
                break;
            case TELEPHONY_DATA:
                isNetworkEnabled = true;
                break;
            case TELEPHONY_DATA_WIFI:
                isNetworkEnabled = true;
                break;
            case TELEPHONY_ONLY:
                isNetworkEnabled = false;
                break;
            case TELEPHONY_WIFI:
                isNetworkEnabled = true;
                break;
            case WIFI_ONLY:
                isNetworkEnabled = true;
                break;
            default:
                break;

        }
        return isNetworkEnabled;
    }

}
