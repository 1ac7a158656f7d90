/*
 * Ends or refuses the app's VoIP call when a regular phone call starts in either direction. It
 * overrides the two call-start hooks of SwPhoneCallReceiver, and both hooks go to
 * disconnetFromCurrentCall, which does nothing while the VoIP stack is idle. Otherwise it chooses
 * an action from the current session's direction and call status. Every action goes through the
 * main service held by VoipCallHandler, so nothing happens when that service is null.
 */
package com.dormeren.smartms.service.receiver;

import android.content.Context;

import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.voip.Stack;

public class SystemCallReceiver extends SwPhoneCallReceiver {
    private final static String TAG = Logger.getTagForClass(SystemCallReceiver.class);

    public SystemCallReceiver() {
        super();
    }

    @Override
    protected void onIncomingCallStarted(Context ctx, String phoneNumber) {
        Logger.d(TAG, " accept incomming call from system with called party :" + phoneNumber);

        disconnetFromCurrentCall(ctx);

    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String phoneNumber) {
        Logger.d(TAG, " start un outgoing  call from system with called party :" + phoneNumber);

        disconnetFromCurrentCall(ctx);

    }

    /**
     * Decision table: incoming while calling or in call stops with STOP_DISCONNECTION; incoming at
     * STATUS_INIT is refused as busy; outgoing while calling stops with STOP_CANCEL; outgoing in
     * call stops with STOP_DISCONNECTION. Every other combination leaves the VoIP call alone, and
     * every stop reports END_CALL_STATUS_SUCCESS.
     */
    private void disconnetFromCurrentCall(Context context) {
        int callStatus = VoipStackManager.getInstance(context).getCallStatus();

        if (callStatus != VoipStackManager.STATUS_IDLE) {
            int CurrnetSessionStatus = VoipStackManager.getInstance(context).getCurrentSessionIncomingOutgoingStatus();
            TOTRMainService service = VoipCallHandler.getInstance(context).getService();

            switch (CurrnetSessionStatus) {

                case VoipStackManager.SESSION_INCOMING:

                    switch (callStatus) {

                        case VoipStackManager.STATUS_CALLING:
                        case VoipStackManager.STATUS_INCALL:
                            if (service != null) {
                                service.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
                            }

                            break;

                        case VoipStackManager.STATUS_INIT:
                            if (service != null) {
                                // When no configuration is returned, no busy reply is sent.
                                VoipSessionConfiguration currentVoipConfiguration = service
                                        .getCurrentVoipConfiguration(11);
                                if (currentVoipConfiguration != null) {
                                    service.cancelReceivedCallWithReasonBusy(currentVoipConfiguration);
                                }
                            }

                            break;
                        default:
                            break;
                    }

                    break;

                case VoipStackManager.SESSION_OUTGOING:

                    switch (callStatus) {

                        case VoipStackManager.STATUS_CALLING:
                            if (service != null) {
                                // An outgoing VoIP call that has not been answered yet is
                                // cancelled, while one already in progress is disconnected below.
                                service.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);

                            }
                            break;
                        case VoipStackManager.STATUS_INCALL:
                            if (service != null) {
                                service.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

        }
    }

}
