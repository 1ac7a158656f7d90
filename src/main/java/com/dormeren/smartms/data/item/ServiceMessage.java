/*
 * Represents a service message row as the shared BaseMessage fields plus a group id, and flattens
 * them into one Bundle for parceling. The Cursor constructor reads the message columns by name.
 * The group id is not taken from the cursor and stays null until _setGroupId is called.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;

public class ServiceMessage extends BaseMessage {

    private String mGroupId;

    public ServiceMessage() {

    }

    /**
     * Expects the cursor to be positioned on a row; getColumnIndex returns -1 for an absent column
     * instead of throwing.
     */
    public ServiceMessage(Cursor cursor) {
        int idMessageIndex = cursor.getColumnIndex("_id");
        String localId = cursor.getString(idMessageIndex);
        int msgTypeIndex = cursor.getColumnIndex("message_type");
        int msgType = cursor.getInt(msgTypeIndex);
        int boxTypeIndex = cursor.getColumnIndex("box_type");
        int boxType = cursor.getInt(boxTypeIndex);
        int readIndex = cursor.getColumnIndex("read");
        // Read is true only when the column holds 1.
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
        this.mServerDate = receiveMessageDate;
        this.mFallbackUuid = fallbackUuid;
        this.mMessageType = msgType;
        this.mMessageType = msgType;
        this.mId = localId;
        this.mBoxType = boxType;
        this.mRead = read;
        this.mThreadId = threadId;
        this.mUuid = uuid;

    }

    public String getGroupId() {
        return mGroupId;
    }

    public void _setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes one Bundle with ten fields; the group id goes under the key "groupid", and the
        // dates and fallback uuid under the keys MgmMessage uses.
        Bundle bundle = new Bundle();
        bundle.putString("localId", mId);
        bundle.putString("threadId", mThreadId);
        bundle.putInt("boxType", mBoxType);
        bundle.putBoolean("read", mRead);
        bundle.putString("uuid", mUuid);
        bundle.putInt("mMessageType", mMessageType);
        bundle.putString("groupid", mGroupId);
        bundle.putString("mLocalDate", mLocalDate);
        bundle.putString("mServerDate", mServerDate);
        bundle.putString("fallbackUuid", mFallbackUuid);
        // The whole message goes into the parcel as a single Bundle, so a reader must use
        // readBundle with these exact keys.
        dest.writeBundle(bundle);

    }

}
