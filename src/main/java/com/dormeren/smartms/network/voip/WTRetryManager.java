/*
 * Tracks network reachability after the SIP stack reports a dropped connection, and tells a single
 * listener when to report the loss, when to retry and when the link is back. tryToReconnet checks
 * connectivity. If the device is offline it sends NOTIFY_NETWORK_DISCONNECTED and starts listening
 * for connectivity broadcasts. Each broadcast sends HANDLE_RECONNECTING_TO_CHANNEL. The caller
 * then calls handleReconnecting, which sends NOTIFY_NETWORK_CONNECTED and stops listening once the
 * device is online. The networkIsObserved flag keeps register and unregister calls paired.
 */
package com.dormeren.smartms.network.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dormeren.smartms.util.Logger;

public class WTRetryManager {

    /**
     * Codes passed to onNetworkStatusChangedListener to say which step the listener should take.
     */
    public static final int NOTIFY_NETWORK_CONNECTED = 1;
    public static final int NOTIFY_NETWORK_DISCONNECTED = 2;
    public static final int HANDLE_RECONNECTING_TO_CHANNEL = 3;

    private static final String TAG = Logger.getTagForClass(WTRetryManager.class);

    private Context mContext;
    private INetworkChanged mNetworkChanged;
    private NetworkStateReceiver mReceiver;
    /**
     * True only while mReceiver is registered with mContext.
     */
    private boolean networkIsObserved = false;

    public WTRetryManager(Context context, INetworkChanged networkChanged) {
        mContext = context;
        mNetworkChanged = networkChanged;
    }

    public interface INetworkChanged {
        public void onNetworkStatusChangedListener(int retryActionMode);
    }

    class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This broadcast arrives for any connectivity change, up or down, so the listener is
            // asked to re-check rather than told the new state.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.d(TAG, "NetworkStateReceiver : onReceive : Network Status changed");
                if (mNetworkChanged != null) {
                    mNetworkChanged.onNetworkStatusChangedListener(HANDLE_RECONNECTING_TO_CHANNEL);
                }
            }
        }
    }

    private void registerNetworkReceiver() {
        // Skipping a second registration keeps a single registration alive, which one unregister
        // call can undo.
        if (!networkIsObserved) {
            networkIsObserved = true;
            // The receiver instance is reused so that unregisterNetworkReceiver removes the same
            // object that was registered.
            if (mReceiver == null) {
                mReceiver = new NetworkStateReceiver();
            }
            Logger.d(TAG, "registerNetworkReceiver : Network Status monitoring enabled");
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, filter);
        }
    }

    public void unregisterNetworkReceiver() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // flag avoids that.
        if (networkIsObserved) {
            networkIsObserved = false;
            Logger.d(TAG, "unregisterNetworkReceiver : Network Status monitoring disabled");
            mContext.unregisterReceiver(mReceiver);
        }
    }

    private boolean isConnected() {
        boolean isConnected = false;
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means no network at all, which counts as disconnected.
        isConnected = (activeNetwork != null) && (activeNetwork.isConnected());
        return isConnected;
    }

    public void tryToReconnet() {
        Logger.d(TAG, "SW_SIP_EVENT_DISCONNECTED_AND_RECONNECTING received : tryToReconnet");
        // If the device is already online nothing is sent and no receiver is registered.
        if (!isConnected()) {
            if (mNetworkChanged != null) {
                mNetworkChanged.onNetworkStatusChangedListener(NOTIFY_NETWORK_DISCONNECTED);
            }
            registerNetworkReceiver();
        }
    }

    public void handleReconnecting(boolean channelSession, boolean reconnecting) {
        // Only an ongoing reconnect of a channel session waits for connectivity; while the device
        // is still offline the receiver stays registered.
        if (channelSession && reconnecting) {
            if (isConnected()) {
                if (mNetworkChanged != null) {
                    mNetworkChanged.onNetworkStatusChangedListener(NOTIFY_NETWORK_CONNECTED);
                }
                unregisterNetworkReceiver();
            }
        } else {
            // For any other state, monitoring stops regardless of connectivity.
            unregisterNetworkReceiver();
        }
    }

}
