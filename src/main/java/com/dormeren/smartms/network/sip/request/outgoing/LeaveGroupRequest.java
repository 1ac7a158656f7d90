/*
 * Builds a SIP MESSAGE request of the SERVICE kind for leaving a group, addressed to a
 * comma-joined list of group ids and phone numbers, with the group id in the JSON body. The
 * constructor keeps the service message and both recipient lists. fillHeaderParam joins the lists
 * into the SWTo header and picks the service message type from the message's type. fillBodyParam
 * reads the group id from the same service message, and the getters return the stored fields
 * directly.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveGroupRequest extends BaseRequest {

	private static final String TAG = Logger.getTagForClass(LeaveGroupRequest.class);

	private static final String ARRAY_SEPARATOR = ",";
	private static final String MESSAGE_TYPE = "MessageType";
	private static final String SERVICE = "SERVICE";

	private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
	private static final String GROUP_QUIT = "GroupQuit";

	private static final String SW_TO = "SWTo";
	private static final String GROUP_ID = "GroupId";

	private ServiceMessage mServiceMessage;
	private List<PhoneItem> mRecipients;
	private List<ContactItem> mRecipientsContactGroups;

	public LeaveGroupRequest(Context context, ServiceMessage messageRequest, List<PhoneItem> recipient,
			List<ContactItem> recipientsContactGroups) {
		super(context);
		// When the message is null, or both lists are null, the problem is only logged and all
		// three fields stay null. The object is still returned to the caller.
		if (messageRequest == null || (recipient == null && recipientsContactGroups == null)) {
			Logger.e(TAG, "messageRequest or recipient || recipients contact group are null");
		} else {
			mServiceMessage = messageRequest;
			mRecipients = recipient;
			mRecipientsContactGroups = recipientsContactGroups;
		}
	}

	/**
	 * Returns null when there are no contact groups. Otherwise RecipientUtil joins the groups' ids
	 * with commas.
	 */
	private String getGroupBusinessTo(List<ContactItem> mRecipientsContactGroups) {

		if (mRecipientsContactGroups == null)
			return null;

		return RecipientUtil.getGroupIdsWithSeparator(mContext, mRecipientsContactGroups, ARRAY_SEPARATOR);

	}

	@Override
	public String getMethodName() {
		return "MESSAGE";
	}

	@Override
	protected void fillHeaderParam(Map<String, String> mHeaderParamMap) {

		mHeaderParamMap.put(MESSAGE_TYPE, SERVICE);

		String groupSelected = getGroupBusinessTo(mRecipientsContactGroups);
		String mgmPhonesTo;

		mgmPhonesTo = RecipientUtil.getPhoneNumberWithFQDNSeparated(mContext, mRecipients, ARRAY_SEPARATOR);

		// Chooses SWTo. With no phone numbers, the group ids alone are used, which may be null.
		// With both present, groups come first: groups "g1" and phones "p1,p2" give "g1,p1,p2".
		// With phones but no group ids, only the phones are used.
		if (StringUtil.isEmpty(mgmPhonesTo))
			mgmPhonesTo = groupSelected;
		else if (mRecipientsContactGroups != null && mRecipientsContactGroups.size() > 0
				&& !StringUtil.isEmpty(groupSelected))
			mgmPhonesTo = groupSelected + ARRAY_SEPARATOR + mgmPhonesTo;

		mHeaderParamMap.put(SW_TO, mgmPhonesTo);

		// Only the group-leave message type sets ServiceMessageType to GroupQuit. Any other type
		// leaves that header unset.
		switch (mServiceMessage.getMessageType()) {
		// leave group message type
		case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE:
			mHeaderParamMap.put(SERVICE_MESSAGE_TYPE, GROUP_QUIT);
			break;

		default:
			break;
		}
	}

	@Override
	protected void fillBodyParam(JSONObject mBodyParams) {

		try {

			// A failing put is logged and swallowed, leaving the body without GroupId instead of
			// throwing.
			mBodyParams.put(GROUP_ID, mServiceMessage.getGroupId());

		} catch (JSONException e) {
			Logger.e(TAG, e.toString());
		}
	}

	@Override
	public int getRequestType() {
		return TYPE_SIP_NORMAL;
	}

	public List<PhoneItem> getRecipients() {
		return mRecipients;
	}
	public List<ContactItem> getGroupContactRecipients() {
		return mRecipientsContactGroups;
	}
	public ServiceMessage getServiceMessage() {
		return mServiceMessage;
	}
}
