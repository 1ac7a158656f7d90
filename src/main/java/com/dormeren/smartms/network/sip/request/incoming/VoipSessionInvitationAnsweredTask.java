/*
 * Receives notice that a VoIP session invitation was answered on another device. doLogic copies
 * the body's SessionId and Reason into fields. getActionTag then publishes them as a (session id,
 * reason) pair under ANSWERED_VOIP_SESSION_RECEIVED. If the body is null or empty, both values in
 * the pair stay null.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.exception.InvalidMessageException;
import com.dormeren.smartms.exception.MessageNotReceivedException;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.Logger;

import java.util.Map;

import javax.sip.RequestEvent;

/**
 * @Usage : Task for handling incoming voip session invitation answered from other device
 *
 */
public class VoipSessionInvitationAnsweredTask extends BaseReceiveTask{

    /**
     * Set by doLogic and read by getActionTag, which builds the pair from it.
     */
    String mSessionId;
    String mReason;

    /**
     * This constructor is package-private, so only classes in this package can create the task.
     */
    VoipSessionInvitationAnsweredTask(Context aContext, RequestEvent aRequestEvent, ReceiveCompletedListener aCompletionListener) {
        super(aContext, aRequestEvent, aCompletionListener);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dormeren.smartms.network.sip.request.incoming.BaseReceiveTask#doLogic(java.util.Map, java.util.Map)
     */
    @Override
    protected void doLogic(Map<String, String> aHeaders, Map<String, Object> aBodies) throws ReceiveTaskException, MessageNotReceivedException,
                    InvalidMessageException {

        Logger.d("VOIP_SIP|", "VoipSessionInvitationAnsweredTask : incoming VoipSessionInvitation answered from other device");

        // retrieve body
        if (aBodies != null && aBodies.size() > 0) {

            // Only the body is read; the headers are ignored.
            mSessionId = (String) aBodies.get("SessionId");
            mReason = (String) aBodies.get("Reason");
            String client = (String) aBodies.get("SessionId");
            Logger.d("VOIP_SIP|", "mSessionId :" + mSessionId + " mReason : " + mReason + " client :" + client);
        }
    }

    @Override
    protected Pair<Integer, Object> getActionTag() {
        return new Pair<Integer, Object>(Action.ANSWERED_VOIP_SESSION_RECEIVED, new Pair<String, String>(mSessionId, mReason));
    }

}
