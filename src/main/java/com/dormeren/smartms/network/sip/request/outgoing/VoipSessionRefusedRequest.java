/*
 * Builds a SIP MESSAGE request of the SERVICE kind that declines a VoIP session invitation. It is
 * addressed to a VoIP service identity at the remote IP, with the session id and reason in the
 * JSON body.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.util.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VoipSessionRefusedRequest extends BaseRequest {

	private static final String TAG = Logger.getTagForClass(VoipSessionRefusedRequest.class);

	private String sessionId;
	private String reason;
    private String remoteIp;

	public VoipSessionRefusedRequest(Context context, String sessionId, String reason, String remoteIp) {
		super(context);
		this.sessionId = sessionId;
		this.reason = reason;
        this.remoteIp = remoteIp;
	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> headerParamMap) {
		headerParamMap.put("MessageType", "SERVICE");
		headerParamMap.put("ServiceMessageType", "VoipSessionInvitationRefused");
        // SWTo is a fixed user part at the given IP, so a remoteIp of H gives swsmartms-voip@H.
        String swTo = "swsmartms-voip@" + remoteIp;
        headerParamMap.put("SWTo", swTo);
	}

	@Override
	protected void fillBodyParam(JSONObject bodyParams) {
		// A failing put is only logged, so the body may lack SessionId or Reason.
		try {
			bodyParams.put("SessionId", sessionId);
			bodyParams.put("Reason", reason);
		} catch (JSONException e) {
			Logger.e(TAG, e.toString());
		}
	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}
}
