/*
 * Listens for wired headset, media button and Bluetooth ACL broadcasts, updates VoipCallHandler's
 * headset flag and forwards each event to one registered handler. The handler lives in a static
 * field set through setCallHandler, so it is shared by all instances and stays until it is
 * replaced. With no handler, plug and Bluetooth events only update VoipCallHandler and media
 * button events are only logged. A Bluetooth connect or disconnect sets the same headset flag as a
 * wired plug.
 */
package com.dormeren.smartms.service.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.util.Logger;

public class SwHeadSetReceiver extends BroadcastReceiver {

    public interface SWHeadSetCallHandler {
        void onHeadsetPlugChanged(boolean isPlugged);

        void onMediaButtonClicked(int action);

        void onBluetoothConnectionChanged(boolean isConnected);
    }

    private static final String TAG = Logger
            .getTagForClass(SwHeadSetReceiver.class);

    /**
     * Static, so one handler set through setCallHandler reaches every instance of this receiver.
     */
    static SWHeadSetCallHandler mSWHeadSetCallHandler;

    public SwHeadSetReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = intent
                    .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            int keycode = event.getKeyCode();
            int action = event.getAction();

            Logger.d(TAG, "keycode : " + String.valueOf(keycode));
            Logger.d(TAG, "action : " + String.valueOf(action));

            // Only play/pause and headset-hook keys reach the handler. It receives the raw
            // KeyEvent action, such as ACTION_DOWN or ACTION_UP, and must tell them apart itself.
            if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keycode == KeyEvent.KEYCODE_HEADSETHOOK) {

                if (mSWHeadSetCallHandler != null) {
                    mSWHeadSetCallHandler.onMediaButtonClicked(action);
                }
            }
        } else if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // state is 0 for unplugged and 1 for plugged; when the extra is missing it defaults to
            // -1, which falls to default and is ignored.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    Logger.d(TAG, "ACTION_HEADSET_PLUG : Headset is unplugged");
                    handleHeadsetPlugged(context, false);

                    break;
                case 1:
                    Logger.d(TAG, "ACTION_HEADSET_PLUG : Headset is plugged");
                    handleHeadsetPlugged(context, true);
                    break;
                default:
                    break;
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent
                .getAction())) {

            Logger.d(TAG, "BluetoothDevice is disconnected");

            handleBluetoothConnected(context, false);

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent
                .getAction())) {
            Logger.d(TAG, "BluetoothDevice is conneted");
            handleBluetoothConnected(context, true);
        }
    }

    private void handleHeadsetPlugged(Context context, boolean isPlugged) {

        VoipCallHandler.getInstance(context)._setHeadsetPlugged(isPlugged);

        if (mSWHeadSetCallHandler != null) {
            mSWHeadSetCallHandler.onHeadsetPlugChanged(isPlugged);
        }
    }

    /**
     * A Bluetooth ACL connect or disconnect drives the same headset flag that a wired plug does.
     */
    private void handleBluetoothConnected(Context context, boolean isConnected) {

        VoipCallHandler.getInstance(context)._setHeadsetPlugged(isConnected);

        if (mSWHeadSetCallHandler != null) {
            try {
                // Waits 500 ms before notifying the handler. The wait runs inside onReceive, on
                // the thread delivering the broadcast, and happens only when a handler is set.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mSWHeadSetCallHandler.onBluetoothConnectionChanged(isConnected);
        }

    }

    /**
     * Passing null removes the current handler.
     */
    public static void setCallHandler(SWHeadSetCallHandler callHandler) {

        mSWHeadSetCallHandler = callHandler;

    }

}
