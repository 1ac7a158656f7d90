package com.dormeren.smartms.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.Set;

@TargetApi (Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class BluetoothManager {

    private static final String TAG = Logger.getTagForClass(BluetoothManager.class);

    /**
     * check if the mode in call bluetooth is enabled
     *
     * @return true if bluetooth is connect otherwise false.
     */
    public static boolean checkModeBlueTooth(Context context) {
        /*If the AudioManager.isBluetoothScoAvailableOffCall() get true, that indicate if the device support connection
         * to the headset through bluetooth sco when the device is not in call mode
         */
        AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A null adapter means the device has no Bluetooth. Every path that returns false first
        // stops SCO if it is on.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // Device support bluetooth
            if (amanager.isBluetoothScoAvailableOffCall()) {
                // Index 0 is getStackTrace itself and 1 is this method, so [2] logs the line
                // number in the caller.
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                        "|Device support connection bluetooth");
                // Check if bluetooth is enabled
                if (mBluetoothAdapter.isEnabled()) {
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "|Mode IN CALL is enabled");
                    // check if a device is paired
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    // Bonded devices count only while a headset is connected now; the loop below
                    // only logs names.
                    if (pairedDevices.size() > 0 && mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                            == BluetoothProfile.STATE_CONNECTED) {
                        Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                "Number of device paired with Bluetooth :" + pairedDevices.size());
                        for (BluetoothDevice device : pairedDevices) {
                            Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                    "Bluetooth Headset Device Name :" + device.getName());
                        }
                        try {
                            // Communication mode is set before SCO is turned on. True is returned
                            // once startBluetoothSco is called, which does not wait for the SCO
                            // link to come up.
                            amanager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            Logger.d("VOIP_AUDIO|" + TAG, "Audio Manager -> set Mode MODE_IN_COMMUNICATION = "
                                    + amanager.getMode() + " for bluetooth device connexion");
                            amanager.setBluetoothScoOn(true);
                            amanager.startBluetoothSco();
                            return true;
                        } catch (java.lang.NullPointerException NPE) {
                            Logger.d(TAG, "startBluetoothSco() failed. no bluetooth device connected.");
                            resetModeBlueToothPlay(context);
                            return false;
                        }
                    } else {
                        Logger.d(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                                "No Paired Headset, Pair and connect to phone audio");
                        resetModeBlueToothPlay(context);
                        return false;
                    }
                } else { // Mode NORMAL
                    Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(),
                            "|Mode NORMAL is enabled");
                    resetModeBlueToothPlay(context);
                    return false;
                }
            } else {
                Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "|Mode NORMAL is enabled");
                resetModeBlueToothPlay(context);
                return false;
            }
        } else {
            // Device does not support Bluetooth
            Logger.i(TAG + "|" + Thread.currentThread().getStackTrace()[2].getLineNumber(), "|Mode NORMAL is enabled");
            resetModeBlueToothPlay(context);
            return false;
        }

    }

    /**
     * destroy bluetooth mode when the connection call is down or play information in call is ended
     */
    public static void resetModeBlueToothPlay(Context context) {
        AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Acts only while SCO is on, and leaves the audio mode unchanged.
        if (amanager.isBluetoothScoOn()) {
            amanager.setBluetoothScoOn(false);
            amanager.stopBluetoothSco();
        }
    }
}
