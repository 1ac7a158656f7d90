/*
 * Carries an SMS body on top of the BaseSystemMessage fields, built from a database row or
 * restored from a Parcel. Parceling goes through one Bundle, where writeToParcel puts seven values
 * under fixed keys and readFromBundle reads the same seven keys back. The two must therefore
 * change together. Fields outside those keys, such as message type, uuid, dates, fallback uuid and
 * the hidden flag, are not carried and come back at their defaults after a round trip.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SmsMessage extends BaseSystemMessage {

    private String mBody;
    /**
     * Starts false; neither the cursor nor the parcel sets it, only setHidden does.
     */
    private boolean mHidden = false;

    public SmsMessage() {
        super();
    }

    /**
     * Reads eleven named columns from the current row, and read becomes true only when its column
     * holds 1. The system thread id is not taken from the cursor and stays unset.
     */
    public SmsMessage(Cursor cursor) {
        int systemMessageIdIndex = cursor.getColumnIndex("system_message_id");
        String sysMessageId = cursor.getString(systemMessageIdIndex);
        int idMessageIndex = cursor.getColumnIndex("_id");
        String localId = cursor.getString(idMessageIndex);
        int msgTypeIndex = cursor.getColumnIndex("message_type");
        int msgType = cursor.getInt(msgTypeIndex);
        int bodyIndex = cursor.getColumnIndex("body");
        String body = cursor.getString(bodyIndex);
        int boxTypeIndex = cursor.getColumnIndex("box_type");
        int boxType = cursor.getInt(boxTypeIndex);
        int readIndex = cursor.getColumnIndex("read");
        boolean read = (cursor.getInt(readIndex) == 1);
        int threadIdIndex = cursor.getColumnIndex("ref_thread_id");
        String threadId = cursor.getString(threadIdIndex);
        int uuidIndex = cursor.getColumnIndex("uuid");
        String uuid = cursor.getString(uuidIndex);
        int localMessageIndex = cursor.getColumnIndex("local_date");
        String localMessageDate = cursor.getString(localMessageIndex);
        int receiveMessageDateIndex = cursor.getColumnIndex("server_date");
        String receiveMessageDate = cursor.getString(receiveMessageDateIndex);
        int fallbackUuidIndex = cursor.getColumnIndex("fallback_uuid");
        String fallbackUuid = cursor.getString(fallbackUuidIndex);

        this.mLocalDate = localMessageDate;
        this.mMessageType = msgType;
        this.mBody = body;
        this.mBoxType = boxType;
        this.mId = localId;
        this.mRead = read;
        this.mSystemMessageId = sysMessageId;
        this.mThreadId = threadId;
        this.mUuid = uuid;
        this.mServerDate = receiveMessageDate;
        this.mFallbackUuid = fallbackUuid;
    }

    private SmsMessage(Parcel in) {
        // Reads back the Bundle written by writeToParcel, using BaseMessage's class loader, then
        // copies its values into the fields.
        Bundle bundle = in.readBundle(BaseMessage.class.getClassLoader());
        readFromBundle(bundle);
    }

    public String getBody() {
        return mBody;
    }

    public void _setBody(String body) {
        this.mBody = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keys here must match readFromBundle exactly; a key that differs reads back as null,
        // false or 0.
        Bundle bundle = new Bundle();
        bundle.putString("localId", mId);
        bundle.putString("threadId", mThreadId);
        bundle.putInt("boxType", mBoxType);
        bundle.putBoolean("read", mRead);
        bundle.putString("systemId", mSystemMessageId);
        bundle.putString("systemThreadId", mSystemThreadId);
        bundle.putString("body", mBody);
        dest.writeBundle(bundle);
    }

    /**
     * Bundle getters return null, false or 0 for an absent key, so a missing key leaves that field
     * empty instead of failing.
     */
    private void readFromBundle(Bundle bundle) {
        this.mId = bundle.getString("localId");
        this.mThreadId = bundle.getString("threadId");
        this.mBoxType = bundle.getInt("boxType");
        this.mRead = bundle.getBoolean("read");
        this.mSystemMessageId = bundle.getString("systemId");
        this.mSystemThreadId = bundle.getString("systemThreadId");
        this.mBody = bundle.getString("body");
    }

    /**
     * Lets Android rebuild SmsMessage instances; createFromParcel goes through the private
     * Bundle-based constructor.
     */
    public static final Parcelable.Creator<SmsMessage> CREATOR = new Parcelable.Creator<SmsMessage>() {
        @Override
        public SmsMessage[] newArray(int size) {
            return new SmsMessage[size];
        }

        @Override
        public SmsMessage createFromParcel(Parcel source) {
            return new SmsMessage(source);
        }
    };

    public boolean isHidden() {
        return mHidden;
    }

    public void setHidden(boolean hidden) {
        this.mHidden = hidden;
    }

}
