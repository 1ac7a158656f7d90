/*
 * Builds the SIP MESSAGE that tells the server one message was deleted. The body identifies the
 * message by its client-side uuid and states whether it was outgoing, derived from its box type.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>
 * <b>DeleteMessage Request</b></br>
 * <p>
 * Generates a DeleteMessage SIP Request.
 * </p>
 */

public class DeleteMessageRequest extends BaseRequest {

    private static final String TAG = Logger
            .getTagForClass(DeleteMessageRequest.class);

    private MgmMessage mMessage;

    /**
     * Constructor for this request
     *
     * @param context      The current application context
     * @param deletedMessage The deleted message
     */

    public DeleteMessageRequest(Context context,
            MgmMessage deletedMessage) {
        super(context);
        mMessage = deletedMessage;

    }

    @Override
    public String getMethodName() {
        return "MESSAGE";
    }

    @Override
    protected void fillHeaderParam(Map<String, String> headerMap) {
        headerMap.put("MessageType",
                "SERVICE");
        headerMap.put("ServiceMessageType",
                "DeleteMessage");
    }

    @Override
    protected void fillBodyParam(JSONObject bodyMap) {
        if (mMessage != null) {
            String messageClientId = mMessage.getUuid();
            // Without a message or with an empty uuid the body stays {}; otherwise both entries
            // are added together.
            if (!StringUtil.isEmpty(messageClientId)) {
                // A JSONException here is swallowed without logging, so a failed put leaves only
                // the entries already added.
                try {
                    bodyMap.put("MessageClientId",
                            messageClientId);
                    bodyMap.put("IsOutgoing", isOutGoingMessage());
                } catch (JSONException e) {
                }
            }
        }
    }

    // Box type 1 is the inbox; anything else counts as outgoing
    private boolean isOutGoingMessage() {
        return !(mMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX);
    }

    @Override
    public int getRequestType() {
        return TYPE_SIP_NORMAL;
    }

    /**
     * Returns the message given at construction, which may be null.
     */
    public MgmMessage getMessage() {
        return mMessage;
    }

}
