/*
 * Builds the SIP MESSAGE that asks the server to cancel an attachment, identified by its server
 * id. The header marks it as a SERVICE message of kind CancelAttachment, and the body carries the
 * id as a JSON integer when one was given.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.util.StringUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelAttachmentRequest extends BaseRequest {

    private static final String ATTACHMENT_ID = "AttachmentId";
    private static final String SERVICE = "SERVICE";
    private static final String MESSAGE_TYPE = "MessageType";
    private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
    private static final String CANCEL_ATTACHEMENT = "CancelAttachment";

    private String mAttachmentServerId;

    public CancelAttachmentRequest(Context newContext,
            String attachmentServerId) {
        super(newContext);
        // Null or empty ids are not stored, leaving the field null.
        if (!StringUtil.isEmpty(attachmentServerId)) {
            mAttachmentServerId = attachmentServerId;
        }
    }

    @Override
    public String getMethodName() {
        return "MESSAGE";
    }

    @Override
    protected void fillHeaderParam(Map<String, String> headerMap) {
        headerMap.put(SERVICE_MESSAGE_TYPE, CANCEL_ATTACHEMENT);
        headerMap.put(MESSAGE_TYPE, SERVICE);
    }

    @Override
    protected void fillBodyParam(JSONObject bodyMap) {
        try {
            // Without an id the body stays {}; with id "15" it becomes {"AttachmentId":15}. A
            // non-numeric id throws NumberFormatException, which the JSONException handler does
            // not catch.
            if (!StringUtil.isEmpty(mAttachmentServerId)) {
                bodyMap.put(ATTACHMENT_ID,
                        Integer.parseInt(mAttachmentServerId));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getAttachmentServerId() {
        return mAttachmentServerId;
    }

    @Override
    public int getRequestType() {
        return BaseRequest.TYPE_SIP_NORMAL;
    }

}
