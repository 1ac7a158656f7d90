/*
 * Builds a SIP MESSAGE request of the SERVICE kind that asks for attachments to be purged. Only
 * the two type headers are filled, the body is left empty, and each fill step writes a debug log.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.util.Logger;

import java.util.Map;

import org.json.JSONObject;

public class PurgeAttachementsRequest extends BaseRequest {

	private final String TAG = "MGM : " + this.getClass().getSimpleName();

	private static final String MESSAGE_TYPE = "MessageType";
	private static final String MESSAGE_TYPE_VALUE = "SERVICE";
	private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
	private static final String SERVICE_MESSAGE_TYPE_VALUE = "PurgeAttachments";

	public PurgeAttachementsRequest(Context context) {
		super(context);
	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> mHeaderParamMap) {
		// Any exception from the map puts is caught and logged as a warning, so the header map may
		// end up with fewer entries instead of the call failing.
		try {
			mHeaderParamMap.put(MESSAGE_TYPE, MESSAGE_TYPE_VALUE);
			mHeaderParamMap.put(SERVICE_MESSAGE_TYPE, SERVICE_MESSAGE_TYPE_VALUE);
			Logger.d(TAG, "Purge attachement request header are ok");
		} catch (Exception e) {
			Logger.w(TAG, e.getMessage());
		}
	}

	@Override
	protected void fillBodyParam(JSONObject mBodyParams) {
		Logger.d(TAG, "Body param PurgeAttachement are Empty");
	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}
}
