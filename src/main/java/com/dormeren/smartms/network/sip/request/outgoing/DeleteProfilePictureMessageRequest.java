/*
 * Builds the SIP MESSAGE asking the server to delete the user's profile picture. Only the SERVICE
 * headers with kind DeletePicture identify it; fillBodyParam adds nothing, so the JSON body is
 * sent as {}.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class DeleteProfilePictureMessageRequest extends BaseRequest {

    public DeleteProfilePictureMessageRequest(Context newContext) {
        super(newContext);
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
                "DeletePicture");
    }

    @Override
    protected void fillBodyParam(JSONObject bodyMap) {
    }

    @Override
    public int getRequestType() {
        return TYPE_SIP_NORMAL;
    }

}
