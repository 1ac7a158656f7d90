/*
 * Holds a missed-call notification for one caller phone item and counts how many missed calls it
 * stands for, reported under the VoIP missed-call key.
 */
package com.dormeren.smartms.data.notification.voip.holder;

import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;

public class MissedCallVoipNotificationHolder extends BaseVoipNotificationHolder {

	private PhoneItem mCallerPhoneItem;

	/**
	 * Starts at 1, so a new holder already counts one call; two calls to addMissedCallCount then
	 * make it 3.
	 */
	private int mNumberOfMissedNotification = 1;

	public MissedCallVoipNotificationHolder(String localId, PhoneItem callerPhoneItem) {
		super(localId);
		mCallerPhoneItem = callerPhoneItem;
	}

	@Override
	public int getNotificationType() {
		return NotificationKey.NOTIFICATION_VOIP_MISSED_CALL;
	}

	public void addMissedCallCount() {
		mNumberOfMissedNotification++;
	}

	public int getNumberOfMissedNotification() {
		return mNumberOfMissedNotification;
	}

	public PhoneItem getCallerPhoneItem() {
		return mCallerPhoneItem;
	}

	public void setCallerPhoneItem(PhoneItem callerPhoneItem) {
		this.mCallerPhoneItem = callerPhoneItem;
	}

}
