/*
 * Builds a SIP MESSAGE request of the SERVICE kind that reports messages as read, listing their
 * client ids in the JSON body under MessageClientIds.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadMessagesRequest extends BaseRequest {

	private static final String TAG = Logger.getTagForClass(ReadMessagesRequest.class);

	private List<String> mMgmMessageUUIDList;

	public ReadMessagesRequest(Context context, List<String> mgmMessageUUIDList) {
		super(context);
		this.mMgmMessageUUIDList = mgmMessageUUIDList;
	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> headerParamMap) {
		headerParamMap.put("MessageType", "SERVICE");
		headerParamMap.put("ServiceMessageType", "ReadMessages");
	}

	@Override
	protected void fillBodyParam(JSONObject bodyParams) {

		// A null or empty id list leaves the body with no MessageClientIds key at all, not an
		// empty array.
		if (mMgmMessageUUIDList != null && mMgmMessageUUIDList.size() > 0) {
			try {
				bodyParams.put("MessageClientIds", getMessageClientsIds());
			} catch (JSONException e) {
				Logger.e(TAG, e.toString());
			}
		}

	}

	/**
	 * Returns null for a null or empty list. Otherwise it returns a JSONArray of the distinct ids,
	 * so [a, b, a] gives two entries. Passing through a HashSet discards the list order, so the
	 * array order is not fixed.
	 */
	public JSONArray getMessageClientsIds() {
		JSONArray mMessagesIds = null;
		if (mMgmMessageUUIDList != null && mMgmMessageUUIDList.size() > 0) {
			mMessagesIds = new JSONArray();
			// removes duplicated ids
			Set<String> mMgmMessageUUIDSet = new HashSet<String>(mMgmMessageUUIDList);
			for (String messageClientId : mMgmMessageUUIDSet) {
				mMessagesIds.put(messageClientId);
			}
		}
		return mMessagesIds;
	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}
}
