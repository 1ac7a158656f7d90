/*
 * Builds a SIP MESSAGE request of the SERVICE kind that asks for new messages. Its header carries
 * only the message type and the service message type, and its JSON body stays empty.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class GetNewMessagesRequest extends BaseRequest {

	private static final String MESSAGE_TYPE = "MessageType";
	private static final String SERVICE = "SERVICE";
	private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
	private static final String GET_NEW_MESSAGES = "GetNewMessages";

	/**
	 * Set and read only through the accessors below. Header and body filling ignore it, so it adds
	 * nothing to the request contents.
	 */
	private boolean isFromGCM = false;

	public GetNewMessagesRequest(Context context) {
		super(context);
	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> mHeaderParamMap) {
		mHeaderParamMap.put(MESSAGE_TYPE, SERVICE);
		mHeaderParamMap.put(SERVICE_MESSAGE_TYPE, GET_NEW_MESSAGES);

	}

	@Override
	protected void fillBodyParam(JSONObject mBodyParams) {
	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}

	public void setIsFromGCM(boolean isFromGCM) {
		this.isFromGCM = isFromGCM;
	}

	public boolean getIsFromGCM() {
		return isFromGCM;
	}

}
