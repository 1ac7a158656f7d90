/*
 * Receives the stack's four callback kinds (started, stopped, handleEvent, alive) and forwards
 * each one to the Android Handler registered for that kind. Each callback puts its two string
 * arguments into a Bundle under a fixed pair of keys and posts the Bundle as a Message. The
 * receiving Handler reads the values back with the same key constants. Each setter has to be
 * called before its matching callback fires, because sendBundle targets whatever Handler is stored
 * at that moment.
 */
package com.dormeren.smartms.network.voip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.voip.StackEventHandlerInterface;

public class StackEventHandler implements StackEventHandlerInterface {

    /**
     * Log tag
     */
    private static final String TAG = "VoipEventHandler";
    /**
     * Public status values for receivers to compare against; nothing in this class reads them.
     */
    public static final String SW_SIP_STATUS_SUCCESS = "SW_SIP_STATUS_SUCCESS";
    public static final String SW_SIP_STATUS_FAILURE_TRANSPORT = "SW_SIP_STATUS_FAILURE_TRANSPORT";

    public static final String SW_SIP_STATUS_FAILURE_SERVER = "SW_SIP_STATUS_FAILURE_SERVER";

    public static final String SW_SIP_VOIP_ALIVE_OK = "SW_SIP_VOIP_ALIVE_OK";
    public static final String SW_SIP_VOIP_ALIVE_NOK = "SW_SIP_VOIP_ALIVE_NOK";

    /**
     * One target per callback kind; each is replaced, not added to, by its setter, so only the
     * last Handler set receives messages.
     */
    private Handler startedHandler;
    private Handler stoppedHandler;
    private Handler eventHandler;
    private Handler aliveHandler;

    /**
     * Keys under which each callback stores its first argument; the matching *_CONTENT key below
     * holds the second argument.
     */
    public static final String START_STATUS = "START_STATUS";
    public static final String STOP_STATUS = "STOP_STATUS";
    public static final String EVENT_NAME = "EVENT_NAME";
    public static final String ALIVE_STATUS = "ALIVE_STATUS";

    public static final String START_STATUS_CONTENT = "START_STATUS_CONTENT";
    /**
     * Holds the alive callback's aliveStatus argument, while ALIVE_STATUS holds aliveState.
     */
    public static final String ALIVE_STATUS_CONTENT = "ALIVE_STATUS_CONTENT";
    public static final String STOP_STATUS_CONTENT = "STOP_STATUS_CONTENT";
    public static final String EVENT_CONTENT = "EVENT_CONTENT";


    public void setStartedHandler(Handler startedHandler) {
        this.startedHandler = startedHandler;
    }

    public void setStoppedHandler(Handler stoppedHandler) {
        this.stoppedHandler = stoppedHandler;
    }

    public void setEventHandler(Handler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public void setAliveHandler(Handler aliveHandler) {
        this.aliveHandler = aliveHandler;
    }

    @Override
    public void started(String status, String smsSyntax) {
        Logger.d(TAG, "Started: " + status);

        // A fresh Bundle per call, so one message's data is never overwritten by a later callback.
        Bundle data = new Bundle();
        data.putString(START_STATUS, status);
        data.putString(START_STATUS_CONTENT, smsSyntax);
        sendBundle(data, startedHandler);
    }

    @Override
    public void stopped(String status, String reason) {
        Logger.d(TAG, "Stopped: " + status);

        Bundle data = new Bundle();
        data.putString(STOP_STATUS, status);
        data.putString(STOP_STATUS_CONTENT, reason);
        sendBundle(data, stoppedHandler);
    }

    @Override
    public void handleEvent(String eventName, String eventContent) {
        Logger.d(TAG, eventName);

        Bundle data = new Bundle();
        data.putString(EVENT_NAME, eventName);
        data.putString(EVENT_CONTENT, eventContent);
        sendBundle(data, eventHandler);
    }

    @Override
    public void alive(String aliveState, String aliveStatus) {
        Logger.d(TAG, "alive: " + aliveState);
        Bundle data = new Bundle();
        data.putString(ALIVE_STATUS, aliveState);
        data.putString(ALIVE_STATUS_CONTENT, aliveStatus);
        sendBundle(data, aliveHandler);
    }

    /**
     * Message.obtain takes a Message from the platform pool. sendToTarget queues it on the target
     * Handler's Looper, so handleMessage runs on that Handler's thread and not on the thread that
     * invoked the callback.
     */
    private void sendBundle(Bundle smsStartData, Handler recipient) {
        Message msg = Message.obtain();
        msg.setData(smsStartData);
        msg.setTarget(recipient);
        msg.sendToTarget();
    }

}
