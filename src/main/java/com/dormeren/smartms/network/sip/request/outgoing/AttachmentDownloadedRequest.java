/*
 * Builds the SIP MESSAGE that tells the server an attachment has finished downloading on this
 * device. BaseRequest.initData drives it: fillHeaderParam tags the message as a SERVICE message of
 * kind AttachmentDownloaded, and fillBodyParam puts the attachment's server id into the JSON body
 * as an integer.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.data.item.BaseAttachment;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * When smartMS client downloaded an attachment, smartMS client informs server
 * via AttachmentDownloaded request and the attachmentID is attachment server
 * ID.
 * </p>
 */
public class AttachmentDownloadedRequest extends BaseRequest {
    private static final String ATTACHMENT_ID = "AttachmentId";
    private static final String SERVICE = "SERVICE";
    private static final String MESSAGE_TYPE = "MessageType";
    private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
    private static final String ATTACHMENT_DOWNLOADED = "AttachmentDownloaded";

    private BaseAttachment mAttachment;

    public AttachmentDownloadedRequest(Context context,
                                       BaseAttachment attachment) {
        super(context);
        // A null attachment is not stored, so mAttachment stays null and getAttachment then
        // returns null.
        if (attachment != null) {
            mAttachment = attachment;
        }
    }

    @Override
    public String getMethodName() {
        return "MESSAGE";
    }

    @Override
    protected void fillHeaderParam(Map<String, String> headerMap) {
        headerMap.put(MESSAGE_TYPE, SERVICE);
        headerMap.put(SERVICE_MESSAGE_TYPE, ATTACHMENT_DOWNLOADED);
    }

    @Override
    protected void fillBodyParam(JSONObject bodyMap) {
        try {
            // The server id is sent as a JSON number, e.g. "42" becomes {"AttachmentId":42}; it
            // must parse as an int, since a NumberFormatException is not caught here.
            bodyMap.put(ATTACHMENT_ID,
                    Integer.parseInt(mAttachment.getServerId()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getRequestType() {
        return TYPE_SIP_ATTACHMENT;
    }

    public BaseAttachment getAttachment() {
        return mAttachment;
    }
}
