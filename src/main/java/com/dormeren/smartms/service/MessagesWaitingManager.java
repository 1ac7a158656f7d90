package com.dormeren.smartms.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.util.Logger;

import gov.nist.javax.sip.header.SIPHeader;
import javax.sip.message.Message;

/**
 * Keeps the server's messageswaiting header value in preferences. It also holds the GCM intent,
 * and with it the push wakelock, until the SIP request queue is empty.
 */
public class MessagesWaitingManager {
	protected final static String MESSAGES_WAITING = "messageswaiting";
	protected final Context mContext;
	private final static String TAG = Logger.getTagForClass(MessagesWaitingManager.class);
    private Intent mGCMIntent;
    private boolean mShouldNotReleaseGCMWakelock = false;

    private static volatile MessagesWaitingManager instance = null;
	
	protected MessagesWaitingManager(Context context) {
		mContext = context;
	}

	public static MessagesWaitingManager getInstance(Context context) {
		if (instance == null) {
			synchronized (MessagesWaitingManager.class) {
				if (instance == null) {
					instance = new MessagesWaitingManager(context);
				}
			}
		}
		return instance;
	}
	public void setMessagesWaiting(boolean status) {
		Logger.d(TAG, "Setting MessagesWaiting to " + status);
		SmartMsPreference.getInstance(mContext).putBoolean("messages_waiting", status);
	}

	public boolean getMessagesWaiting() {
		// Defaults to true, so messages count as waiting until a header says otherwise.
		boolean status = SmartMsPreference.getInstance(mContext).getBoolean("messages_waiting", true);
		Logger.d(TAG, "MessagesWaiting is " + status);
		return status;
	}

	public void updateFromMessage(Message message) {
		SIPHeader header = (SIPHeader) message.getHeader(MESSAGES_WAITING);
		if (header != null) {
			// Boolean.valueOf gives true only for "true", in any case, and false for any other
			// text. A message without the header leaves the stored value unchanged.
			setMessagesWaiting(Boolean.valueOf(header.getValue()));
		}
	}
	
	public Intent getGCMIntent() {
		return mGCMIntent;
	}

	public void setGCMIntent(Intent gCMIntent) {
		mGCMIntent = gCMIntent;
	}

	public boolean isShouldNotReleaseGCMWakelock() {
		return mShouldNotReleaseGCMWakelock;
	}

	/**
	 * Setting the flag attempts a release at once, so clearing it releases the intent if the queue
	 * is already empty.
	 */
	public synchronized void setShouldNotReleaseGCMWakelock(boolean shouldNotReleaseGCMWakelock) {
		mShouldNotReleaseGCMWakelock = shouldNotReleaseGCMWakelock;
		releaseGCMIntent();
	}

    /**
     * The intent is completed, which releases its wakelock, and dropped only when the queue is
     * empty, the flag is clear and an intent is held. Otherwise it is kept.
     */
    public synchronized void releaseGCMIntent() {
        if (SipManager.getInstance(mContext).isEmptyRequestResponseQueue() && !mShouldNotReleaseGCMWakelock && mGCMIntent != null) {
            WakefulBroadcastReceiver.completeWakefulIntent(mGCMIntent);
            mGCMIntent = null;
        }
    }


}
