/*
 * Holds one call entry as a message: the Cursor constructor builds it from a database row, and
 * writeToParcel with the private Parcel constructor moves it across a Parcel inside a Bundle keyed
 * by field name. Both paths fill the same ten fields: the base message fields plus a call-specific
 * box type and a call count. retrieveMessageBoxType separately maps such a call box type onto the
 * base inbox or outbox value.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class VoipMessage extends BaseMessage{
	
	/**
	 * the message is an incoming call *
	 */
	public static final int INCOMING = 0;
	/**
	 * the message is an outgoing call *
	 */
	public static final int OUTGOING = 1;	
	/**
	 * the message is a missed call *
	 */
	public static final int MISSED_CALL = 2;

	public static final int INIVITE = 3;
	
	/**
	 * Message box type incoming, outgoing ...
	 */
	private int mVoipBoxType;
	
	/**
	 * Number of calls this entry stands for, read from the call_count column.
	 */
	private int mCallCount;
	
	public VoipMessage() {}
	
	/**
	 * The cursor must already sit on a row. Each value is looked up by column name, so the query
	 * must project _id, message_type, box_type, read, ref_thread_id, uuid, local_date,
	 * server_date, voip_box_type and call_count.
	 */
	public VoipMessage(Cursor cursor) {
		super();
		int idMessageIndex = cursor.getColumnIndex("_id");
		String localId = cursor.getString(idMessageIndex);
		int msgTypeIndex = cursor.getColumnIndex("message_type");
		int msgType = cursor.getInt(msgTypeIndex);
		int boxTypeIndex = cursor.getColumnIndex("box_type");
		int boxType = cursor.getInt(boxTypeIndex);
		int readIndex = cursor.getColumnIndex("read");
		// Only a stored 1 counts as read; 0 or any other number gives false.
		boolean read = cursor.getInt(readIndex) == 1;
		int threadIdIndex = cursor.getColumnIndex("ref_thread_id");
		String threadId = cursor.getString(threadIdIndex);
		int uuidIndex = cursor.getColumnIndex("uuid");
		String uuid = cursor.getString(uuidIndex);
		int localMessageIndex = cursor.getColumnIndex("local_date");
		String localMessageDate = cursor.getString(localMessageIndex);
		int receiveMessageDateIndex = cursor.getColumnIndex("server_date");
		String receiveMessageDate = cursor.getString(receiveMessageDateIndex);
		
		int voipBoxTypeIndex = cursor.getColumnIndex("voip_box_type");
		int voipBoxType = cursor.getInt(voipBoxTypeIndex);
		
		int callCountIndex = cursor.getColumnIndex("call_count");
		int callCount = cursor.getInt(callCountIndex);

		mMessageType = msgType;
		mId = localId;
		mBoxType = boxType;
		mRead = read;
		mThreadId = threadId;
		mUuid = uuid;
		mLocalDate = localMessageDate;
		mServerDate = receiveMessageDate;
		mVoipBoxType = voipBoxType;
		mCallCount = callCount;
		
	}
	

	
	/**
	 * Folds the incoming and missed-call variants into BOX_TYPE_INBOX and the outgoing variants
	 * into BOX_TYPE_OUTBOX. For example, MISSED_CALL_POC_VIDEO returns BOX_TYPE_INBOX. Any value
	 * not listed falls to the default and returns -1, so callers must check for it.
	 */
	public static int retrieveMessageBoxType(int voipBoxType){
		int messageBoxType = -1;
		
		switch (voipBoxType) {
		case INCOMING_LIVE_AUDIO:
		case INCOMING_LIVE_VIDEO:
		case INCOMING_POC_AUDIO:
		case INCOMING_POC_VIDEO:
		case MISSED_CALL_LIVE_AUDIO:
		case MISSED_CALL_LIVE_VIDEO:
		case MISSED_CALL_POC_AUDIO:
		case MISSED_CALL_POC_VIDEO:
			messageBoxType = BOX_TYPE_INBOX;
			break;
			
		case OUTGOING_LIVE_AUDIO:
		case OUTGOING_LIVE_VIDEO:
		case OUTGOING_POC_AUDIO:
		case OUTGOING_POC_VIDEO:
			messageBoxType = BOX_TYPE_OUTBOX;
			break;

		default:
			break;
		}
		return messageBoxType;
	}
	
	public int getVoipBoxType() {
		return mVoipBoxType;
	}


	public void _setVoipBoxType(int voipBoxType) {
		mVoipBoxType = voipBoxType;
	}


	public int getCallCount() {
		return mCallCount;
	}

	public void _setCallCount(int callCount) {
		mCallCount = callCount;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		bundle.putInt("mMessageType", mMessageType);
		bundle.putString("mId", mId);
		bundle.putInt("mBoxType", mBoxType);
		bundle.putBoolean("mRead", mRead);
		bundle.putString("mThreadId", mThreadId);
		bundle.putString("mUuid", mUuid);
		bundle.putString("mLocalDate", mLocalDate);
		bundle.putString("mServerDate", mServerDate);
		bundle.putInt("mVoipBoxType", mVoipBoxType);
		bundle.putInt("mCallCount", mCallCount);
		
		dest.writeBundle(bundle);
		
	}
	/**
	 * Keys must match those written in writeToParcel. A missing key yields the Bundle defaults of
	 * 0, null or false rather than an error.
	 */
	private void readFromBundle(Bundle bundle) {
		mMessageType = bundle.getInt("mMessageType");
		mId = bundle.getString("mId");
		mBoxType = bundle.getInt("mBoxType");
		mRead = bundle.getBoolean("mRead");
		mThreadId = bundle.getString("mThreadId");
		mUuid = bundle.getString("mUuid");
		mLocalDate = bundle.getString("mLocalDate");
		mServerDate = bundle.getString("mServerDate");
		mVoipBoxType = bundle.getInt("mVoipBoxType");
		mCallCount = bundle.getInt("mCallCount");
		
	}
	
	private VoipMessage(Parcel in) {
		// Reads the single Bundle written by writeToParcel, using this class's loader, then
		// unpacks it.
		Bundle bundle = in.readBundle(VoipMessage.class.getClassLoader());
		readFromBundle(bundle);

	}
	public static final Parcelable.Creator<VoipMessage> CREATOR = new Parcelable.Creator<VoipMessage>() {
		
		@Override
		public VoipMessage[] newArray(int size) {
			return new VoipMessage[size];
		}
		
		@Override
		public VoipMessage createFromParcel(Parcel source) {
			return new VoipMessage(source);
		}
	};

	
	@Override
	public String toString() {
		return "VoipMessage [mVoipBoxType=" + mVoipBoxType + ", mCallCount="
				+ mCallCount + ", mId=" + mId + ", mMessageType="
				+ mMessageType + ", mThreadId=" + mThreadId
				+ ", mFallbackUuid=" + mFallbackUuid + ", mBoxType=" + mBoxType
				+ ", mRead=" + mRead + ", mServerDate=" + mServerDate
				+ ", mLocalDate=" + mLocalDate + ", mUuid=" + mUuid
				+ ", deliveryRecipients=" + deliveryRecipients
				+ ", mRecipientType=" + mRecipientType + "]";
	}
	
	

}
