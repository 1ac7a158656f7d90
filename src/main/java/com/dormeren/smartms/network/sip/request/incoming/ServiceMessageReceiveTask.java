/*
 * Records a group-leave notice as a service message in the group's thread and updates that
 * thread's membership. doLogic reads the sender, reception time and message types from the headers
 * map and the group id from the bodies map, then finds the thread by group id. It stores a read
 * ServiceMessage plus a pending delivery row for the sender. If the sender is this device's own
 * number, or the thread lists at most one recipient and no group contacts, the group is marked
 * inactive; otherwise the sender is removed from the thread's recipient list. getActionTag hands
 * out the message that doLogic built.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.W3CDateFormat;

import java.util.Date;
import java.util.Map;

import javax.sip.RequestEvent;

/**
 * 
 * Receive task to process service message
 * 
 *
 */
public class ServiceMessageReceiveTask extends BaseReceiveTask {

	private static final String TAG = Logger.getTagForClass(ServiceMessageReceiveTask.class);

	/**
	 * Lowercase keys into the headers map given to doLogic; GROUP_ID below is instead a key into
	 * the bodies map.
	 */
	private static final String MESSAGE_TYPE = "messagetype";
	private static final String SW_FROM = "swfrom";
	private static final String SERVICE_MESSAGE_TYPE = "servicemessagetype";
	private static final String MESSAGE_RECEPTION_TIME = "messagereceptiontime";
	private static final String GROUP_ID = "GroupId";

	/**
	 * Set by doLogic and returned by getActionTag; it stays null when doLogic stops before
	 * building a message.
	 */
	private ServiceMessage leaveGroupMessage;

	/**
	 * Service message construction
	 * 
	 * @param context The context of calling class
	 * @param requestEvent a incoming sip message event
	 * @param listener a listener after processing event
	 */
	public ServiceMessageReceiveTask(Context context, RequestEvent requestEvent, ReceiveCompletedListener listener) {
		super(context, requestEvent, listener);
	}

	/**
	 * Do leave group logic.
	 *
	 */
	@Override
	protected void doLogic(Map<String, String> headers, Map<String, Object> bodies) {

		String messageType = headers.get(MESSAGE_TYPE);
		String serviceMessageType = headers.get(SERVICE_MESSAGE_TYPE);
		String mgmFrom = headers.get(SW_FROM);
		String messageReceptionTime = headers.get(MESSAGE_RECEPTION_TIME);

		W3CDateFormat w3cDateFormat = new W3CDateFormat();
		Date sendDate;
		// A missing or unparseable reception time is caught by the broad catch and replaced by the
		// current time, so the server date stored below always has a value.
		try {
			sendDate = w3cDateFormat.parse(messageReceptionTime);
		} catch (Exception e) {
			sendDate = new Date();
		}

		Logger.d(TAG, "MessageType : " + messageType);
		Logger.d(TAG, "ServiceMessageType : " + serviceMessageType);

		// Without a group id, or without a local thread for it, nothing is stored and the action
		// payload stays null.
		String groupId = (String) bodies.get(GROUP_ID);
		if (StringUtil.isEmpty(groupId)) {
			Logger.e(TAG, "Received groupId is null!");
			return;
		}

		ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadByGroupId(groupId);
		if (threadItem == null) {
			Logger.w(TAG, "No such thread exist for this message! groupId = " + groupId);
			return;
		}

		// The sender header has the form user@host; the part before '@' is taken as the number and
		// converted to international form so it can be compared with this device's number and
		// removed from the recipient list.
		String phoneNumber = mgmFrom.split("@")[0];
		phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(mContext, phoneNumber);
		// One local timestamp is shared by the message and its delivery row so both carry the same
		// local date.
		String localDate = String.valueOf(System.currentTimeMillis());

		leaveGroupMessage = new ServiceMessage();
		leaveGroupMessage._setThreadId(threadItem.getId());
		leaveGroupMessage._setGroupId(groupId);
		leaveGroupMessage._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE);
		leaveGroupMessage._setLocalDate(localDate);
		// The notice is stored already read.
		leaveGroupMessage._setRead(true);
		leaveGroupMessage._setServerDate(String.valueOf(sendDate.getTime()));

		long messageId = MessageDataProvider.getInstance(mContext).addMessage(leaveGroupMessage);
		// The delivery row is added only when the insert returned a positive id, because it refers
		// to the message by that id.
		if (messageId > 0) {
			MessageDelivery messageDelivery = new MessageDelivery();
			messageDelivery.setDelivery(MessageDelivery.DELIVERY_PENDING);
			messageDelivery.setLocalDate(localDate);
			messageDelivery.setRecipientAddress(phoneNumber);
			messageDelivery.setServerDate(String.valueOf(sendDate.getTime()));
			messageDelivery.setMessageId(String.valueOf(messageId));

			MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(messageDelivery);
		}

		String myPhoneNumber = null;
		PhoneItem myPhone = PhoneDataProvider.getInstance(mContext).getMyPhone();
		if (myPhone != null) {
			myPhoneNumber = myPhone.getInternationalNumber();
		}

		// Cut off the relationship between thread and this user, if the leave
		// group message of this user.
		if (!StringUtil.isEmpty(myPhoneNumber) && myPhoneNumber.equals(phoneNumber)) {
			ContentValues values = new ContentValues();
			values.put("active_group", LocalDB.TableThreads.GROUP_INACTIVE);
			ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);
		} else if (!StringUtil.isEmpty(threadItem.getRecipientIds())) {
			// ids counts the recipients before removal. For example, recipient ids "5" give length
			// 1, so with no group contact ids the group is marked inactive; "5 7" gives length 2,
			// so the list is rewritten without the sender.
			String ids[] = threadItem.getRecipientIds().split(" ");
			String recipients = RecipientUtil.removeRecipientFromThread(threadItem.getRecipientIds(), phoneNumber);
			if (!StringUtil.isEmpty(threadItem.getId()) && ids.length <= 1 && StringUtil.isEmpty(threadItem.getGroupContactIds())) {
				ContentValues values = new ContentValues();
				values.put("active_group", LocalDB.TableThreads.GROUP_INACTIVE);
				ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);
			} else if (!StringUtil.isEmpty(threadItem.getId())) {
				ContentValues values = new ContentValues();
				values.put("recipient_ids", recipients);
				// The composed avatar is cleared and the image cache entry keyed by the thread id
				// is dropped in the same step as the recipient change.
				values.put("composed_avatar", "");
				SMImageLoader.getInstance().invalidateCache(threadItem.getId());
				ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);
			}
		}
	}

	/**
	 * Return an action for processing service message of left group.
	 */
	@Override
	protected Pair<Integer, Object> getActionTag() {
		// Pairs the leave-group action code with the stored message; the second element is null if
		// doLogic returned early.
		return new Pair<Integer, Object>(Action.NET_MESSAGE_LEAVE_GROUP_RECEIVED, leaveGroupMessage);
	}

}
