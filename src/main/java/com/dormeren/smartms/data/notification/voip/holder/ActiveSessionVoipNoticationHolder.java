/*
 * Holds the state of a VoIP call notification in progress: the session configuration, a call
 * status and an outgoing/incoming status, all set at construction. The session and call status can
 * be replaced later, while the direction cannot, and the notification type is always the VoIP call
 * key.
 */
package com.dormeren.smartms.data.notification.voip.holder;

import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;

public class ActiveSessionVoipNoticationHolder extends BaseVoipNotificationHolder {

	private VoipSessionConfiguration mVoipSession;

	private int mCallStatus;

	/**
	 * Set only by the constructor and read through getSessionInOutStatus; there is no setter, so
	 * it keeps its first value.
	 */
	private int mOutgoingIncomingStatus;

	public ActiveSessionVoipNoticationHolder(String localId, int outgoingIncomingStatus, VoipSessionConfiguration voipSession,
											  int callStatus) {
		super(localId);
		mVoipSession = voipSession;
		mCallStatus = callStatus;
		mOutgoingIncomingStatus = outgoingIncomingStatus;
	}

	public VoipSessionConfiguration getVoipSession() {
		return mVoipSession;
	}

	public void setVoipSession(VoipSessionConfiguration voipSession) {
		this.mVoipSession = voipSession;
	}

	public int getCallStatus() {
		return mCallStatus;
	}

	public void setCallStatus(int callStatus) {
		this.mCallStatus = callStatus;
	}

	@Override
	public int getNotificationType() {
		return NotificationKey.NOTIFICATION_VOIP_CALL;
	}

	public int getSessionInOutStatus() {
		return mOutgoingIncomingStatus;
	}
}
