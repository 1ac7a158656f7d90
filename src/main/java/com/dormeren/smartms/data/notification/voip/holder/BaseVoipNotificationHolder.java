package com.dormeren.smartms.data.notification.voip.holder;

/**
 * Common part of the VoIP notification holders: the session local id, which is also the
 * notification tag, and the notification type (6 active session, 7 missed call).
 */
public abstract class BaseVoipNotificationHolder {

	private final String mLocalId;

	public BaseVoipNotificationHolder(String localId) {
		mLocalId = localId;
	}

	public String getLocalId() {
		return mLocalId;
	}

	public abstract int getNotificationType();
}
