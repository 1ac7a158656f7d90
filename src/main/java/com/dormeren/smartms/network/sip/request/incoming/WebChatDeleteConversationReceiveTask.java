/*
 * Works out which local conversation a web chat delete-conversation request refers to, and
 * publishes it under WEB_CHAT_DELETE_CONVERSATION. It tries the thread UUID first, then the
 * one-to-one thread of the Msisdn number, then the group id. Nothing is deleted here. The thread
 * found, or null, is the action payload.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Map;

import javax.sip.RequestEvent;

/**
 * @usage : receive task for incoming Web Chat delete conversation.
 */
public class WebChatDeleteConversationReceiveTask extends BaseReceiveTask {

	/**
	 * Filled in by doLogic. It stays null when the body is missing or none of the lookups match.
	 */
	private ThreadItem mThreadToDelete;

	public WebChatDeleteConversationReceiveTask(Context aContext, RequestEvent aRequestEvent, ReceiveCompletedListener aCompletionListener) {
		super(aContext, aRequestEvent, aCompletionListener);
	}

	@Override
	protected void doLogic(Map<String, String> aHeaders, Map<String, Object> aBodies) {

		if (aBodies != null && aBodies.size() > 0) {

			String deletedThreadUUID = (String) aBodies.get("ThreadId");
			String groupId = (String) aBodies.get("GroupId");
			String msisdn = (String) aBodies.get("Msisdn");
			mThreadToDelete = ThreadDataProvider.getInstance(mContext).getThreadByUUID(deletedThreadUUID);
			// The Msisdn fallback runs only when the UUID lookup fails and a Msisdn is present.
			if (mThreadToDelete == null && !StringUtil.isEmpty(msisdn)) {
				Pair<String, String> numberAndFqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(msisdn);
				String number = numberAndFqdnPair.first;
				// The number is prefixed with "+" when missing, so that it matches stored
				// international numbers; for example, "123" becomes "+123".
				if (!number.contains("+")) {
					number = "+" + number;
				}
				PhoneItem phoneItemToDelete = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(number);
				if (phoneItemToDelete != null) {
					String recipientNumberString = phoneItemToDelete.getInternationalNumber();
					// The stored international number of the phone is used to look up the thread
					// that has no group.
					mThreadToDelete = ThreadDataProvider.getInstance(mContext).getThreadByRecipientNumbers(recipientNumberString,
					                ThreadItem.NO_GROUP_THREAD);
				}
			}
			// The last fallback is the group id, tried whenever both earlier lookups left the
			// thread null.
			if (mThreadToDelete == null) {
				mThreadToDelete = ThreadDataProvider.getInstance(mContext).getThreadByGroupId(groupId);
			}
		}
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		return new Pair<Integer, Object>(Action.WEB_CHAT_DELETE_CONVERSATION, mThreadToDelete);
	}
}
