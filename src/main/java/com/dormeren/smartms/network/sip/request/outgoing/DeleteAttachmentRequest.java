/*
 * Builds the SIP MESSAGE that asks the server to delete attachments, either one by server id or
 * several from a list. Each constructor fills only its own field. fillBodyParam checks the single
 * id first and sends it as AttachmentId; otherwise it converts the list to an integer array under
 * Attachments.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Send the delete attachment request to server. You can delete more than one
 * attachment at a time if you provide the attachment server id list.
 * </p>
 */
public class DeleteAttachmentRequest extends BaseRequest {

    private static final String DELETE_MESSAGE_ATTACHMENT = "DeleteMessageAttachment";
    private static final String ATTACHMENTS = "Attachments";
    private static final String ATTACHMENT_ID = "AttachmentId";
    private static final String SERVICE = "SERVICE";
    private static final String MESSAGE_TYPE = "MessageType";
    private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";

    private List<String> mAttachmentIdsNeedDelete;
    private String mAttachmentServerId;

    public DeleteAttachmentRequest(Context newContext,
            List<String> attachmentServerIds) {
        super(newContext);
        // A null list leaves the field null, and the body then stays {}.
        if (attachmentServerIds != null) {
            mAttachmentIdsNeedDelete = attachmentServerIds;
        }
    }

    public DeleteAttachmentRequest(Context newContext,
            String attachmentServerId) {
        super(newContext);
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
        headerMap.put(MESSAGE_TYPE, SERVICE);
        headerMap.put(SERVICE_MESSAGE_TYPE, DELETE_MESSAGE_ATTACHMENT);
    }

    @Override
    protected void fillBodyParam(JSONObject bodyMap) {

        try {
            // The single id takes precedence; the list is used only when that id is null or empty,
            // which holds for every request built with the list constructor.
            if (!StringUtil.isEmpty(mAttachmentServerId)) {
                bodyMap.put(ATTACHMENT_ID,
                        Integer.parseInt(mAttachmentServerId));
            } else {
                // An empty list adds no Attachments entry at all, so the body stays {}.
                if (mAttachmentIdsNeedDelete != null
                        && mAttachmentIdsNeedDelete.size() > 0) {
                    JSONArray jsonArray = getListAttachmentIds();
                    bodyMap.put(ATTACHMENTS, jsonArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private JSONArray getListAttachmentIds() {
        JSONArray jsonArray = new JSONArray();
        // Empty ids are skipped and the rest parsed as ints, so ["12", "", "7"] becomes [12,7],
        // and a list of only empty ids yields an empty Attachments array. A non-numeric id throws
        // NumberFormatException, which is not caught.
        for (String attachmentServerId : mAttachmentIdsNeedDelete) {
            if (!StringUtil.isEmpty(attachmentServerId)) {
                jsonArray.put(Integer.parseInt(attachmentServerId));
            }
        }
        return jsonArray;
    }

    @Override
    public int getRequestType() {
        return TYPE_SIP_NORMAL;
    }

    public String getAttachmentServerId() {
        return mAttachmentServerId;
    }

    public List<String> getAttachmentIdsNeedDelete() {
        return mAttachmentIdsNeedDelete;
    }

}
