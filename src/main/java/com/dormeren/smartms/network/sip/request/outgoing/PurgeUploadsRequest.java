/*
 * Builds a SIP MESSAGE request of the SERVICE kind that asks for uploads to be purged. It needs no
 * constructor data, fills only the MessageType and ServiceMessageType headers, and adds nothing to
 * the JSON body.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public class PurgeUploadsRequest extends BaseRequest {

	private final String TAG = "MGM : " + this.getClass().getSimpleName();

	private static final String MESSAGE_TYPE = "MessageType";
	private static final String MESSAGE_TYPE_VALUE = "SERVICE";
	private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
	private static final String SERVICE_MESSAGE_TYPE_VALUE = "PurgeUploads";

	public PurgeUploadsRequest(Context context) {
		super(context);
		
	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> mHeaderParamMap) {
			mHeaderParamMap.put(MESSAGE_TYPE, MESSAGE_TYPE_VALUE);
			mHeaderParamMap.put(SERVICE_MESSAGE_TYPE, SERVICE_MESSAGE_TYPE_VALUE);
	}

	/**
	 * Left empty because the purge is identified by the headers alone.
	 */
	@Override
	protected void fillBodyParam(JSONObject mBodyParams) {
		

	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}
}
