/*
 * A chat message with a text body, an optional attachment, a hidden flag, added group users, a
 * location and a VoIP display type. It can be built from a database cursor row, or empty or from a
 * uuid and then filled through the underscore-prefixed setters. It is passed between Android
 * components as a Parcelable: writeToParcel packs every field into one Bundle, and the private
 * Parcel constructor unpacks it through readFromBundle. Those two methods must use the same keys.
 * The cursor constructor leaves the attachment object, the location and the VoIP display type at
 * their defaults.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MgmMessage extends BaseMessage {

	/**
	 * Only the parcel path and _setAttachment fill this field. A cursor row supplies just the
	 * attachment's id in mAttachmentId.
	 */
	private BaseAttachment mAttachment;

	private String mAttachmentId;

	private String mBody;

	private boolean mHidden;
	/**
	 * Holds the text of the "group_added_users" column as read, with no parsing.
	 */
	private String mAddedUsers;
	
	/**
	 * Both location fields are kept as strings. They are set only through their setters or a
	 * parcel, never from a cursor row.
	 */
	private String mLocationLon;
	
	private String mLocationLat;
	
	public String getLocationLatitude() {
		return mLocationLat;
	}

	public void _setLocationLatitude(String mLocationLat) {
		this.mLocationLat = mLocationLat;
	}

	public String getLocationLongitude() {
		return mLocationLon;
	}

	public void _setLocationLongitude(String mLocationLon) {
		this.mLocationLon = mLocationLon;
	}

	public String getAddedUsers() {
		return mAddedUsers;
	}

	public void _setAddedUsers(String AddedUsers) {
		mAddedUsers=AddedUsers;
	}
	
	/**
	 * Expected to hold one of the three VOIP constants below. An unset field reads 0, which equals
	 * VOIP_DEFAULT_DISPLAY_MESSAGE_TYPE.
	 */
	private int mVoipDisplayMessageType;

	public static int VOIP_DEFAULT_DISPLAY_MESSAGE_TYPE = 0;
	public static int VOIP_INIT_CONVERSATION_WALKIE_TALKIE = 1;
	public static int VOIP_ADD_CONTACT = 2;

	public MgmMessage() {
	}

	/**
	 * Sets only the uuid. Every other field keeps its default until it is set.
	 */
	public MgmMessage(String messageUuid) {
		mUuid = messageUuid;
	}

	public String getBody() {
		return mBody;
	}

	public void _setBody(String body) {
		mBody = body;
	}

	@Override
	public String getUuid() {
		return mUuid;
	}

	@Override
	public void _setUuid(String messageUuid) {
		mUuid = messageUuid;
	}

	public String getAttachmentId() {
		return mAttachmentId;
	}

	public void _setAttachmentId(String attachmentId) {
		mAttachmentId = attachmentId;
	}

	public void _setAttachment(BaseAttachment attachment) {
		mAttachment = attachment;
	}

	public BaseAttachment getAttachment() {
		return mAttachment;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public void _setHidden(boolean hidden) {
		mHidden = hidden;
	}

	/**
	 * Columns are looked up by name on the current row. The read and hidden flags are true only
	 * when the stored int is exactly 1, so a stored 2 gives false.
	 */
	public MgmMessage(Cursor cursor) {

		int idMessageColumnIndex = cursor.getColumnIndex("_id");
		String localId = cursor.getString(idMessageColumnIndex);

		int messageTypeColumnIndex = cursor.getColumnIndex("message_type");
		int messageType = cursor.getInt(messageTypeColumnIndex);

		int bodyColumnIndex = cursor.getColumnIndex("body");
		String body = cursor.getString(bodyColumnIndex);

        int boxTypeColumnIndex = cursor.getColumnIndex("box_type");
        int boxType = cursor.getInt(boxTypeColumnIndex);

		int readColumnIndex = cursor.getColumnIndex("read");
		boolean read = (cursor.getInt(readColumnIndex) == 1);

		int attachmentIdColumnIndex = cursor.getColumnIndex("ref_attachment_id");
		String attachmentId = cursor.getString(attachmentIdColumnIndex);

		int threadIdColumnIndex = cursor.getColumnIndex("ref_thread_id");
		String threadId = cursor.getString(threadIdColumnIndex);

        int fallbackUuidColumnIndex = cursor.getColumnIndex("fallback_uuid");
        String fallbackUuid = cursor.getString(fallbackUuidColumnIndex);

        int uuidColumnIndex = cursor.getColumnIndex("uuid");
        String uuid = cursor.getString(uuidColumnIndex);

		int localMessageDateColumnIndex = cursor.getColumnIndex("local_date");
		String localMessageDate = cursor.getString(localMessageDateColumnIndex);

		int receiveMessageDateColumnIndex = cursor.getColumnIndex("server_date");
		String receiveMessageDate = cursor.getString(receiveMessageDateColumnIndex);

		int addedUsersIndex = cursor.getColumnIndex("group_added_users");
		this.mAddedUsers = cursor.getString(addedUsersIndex);
		
		int hiddenIndex = cursor.getColumnIndex("hidden");
		// This local shadows the field of the same name. The assignment further down is what
		// copies its value into the object.
		boolean mHidden = (cursor.getInt(hiddenIndex) == 1);
		
		this.mMessageType = messageType;
		this.mId = localId;
		this.mAttachmentId = attachmentId;
		this.mBody = body;
        this.mBoxType = boxType;
		this.mRead = read;
		this.mThreadId = threadId;
		this.mUuid = uuid;
		this.mLocalDate = localMessageDate;
		this.mServerDate = receiveMessageDate;
		this.mFallbackUuid = fallbackUuid;
		this.mHidden=mHidden;
        
	}
	
	/**
	 * Reached only through CREATOR. The class loader is handed to the Bundle so the nested
	 * attachment Parcelable can be rebuilt.
	 */
	private MgmMessage(Parcel in) {
		Bundle bundle = in.readBundle(MgmMessage.class.getClassLoader());
		readFromBundle(bundle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		Bundle bundle = new Bundle();

		bundle.putString("localId", mId);
		bundle.putString("threadId", mThreadId);
		bundle.putInt("boxType", mBoxType);
		bundle.putBoolean("read", mRead);
		bundle.putString("fallbackUuid", mFallbackUuid);
		bundle.putString("body", mBody);
		bundle.putInt("mVoipDisplayMessageType", mVoipDisplayMessageType);
		bundle.putString("uuid", mUuid);
		bundle.putString("attachmentId", mAttachmentId);
		bundle.putParcelable("attachment", mAttachment);
		bundle.putString("mAddedUsers", mAddedUsers);
		bundle.putBoolean("mHidden", mHidden);
		bundle.putString("mServerDate", mServerDate);
		bundle.putString("mLocalDate", mLocalDate);
		bundle.putInt("mMessageType", mMessageType);
		bundle.putString("mLocationLat", mLocationLat);
		bundle.putString("mLocationLon", mLocationLon);
		
		out.writeBundle(bundle);
	}
	
	/**
	 * A key that is absent from the Bundle leaves null, 0 or false in its field.
	 */
	private void readFromBundle(Bundle bundle) {
		mId = bundle.getString("localId");
		mThreadId = bundle.getString("threadId");
		mBoxType = bundle.getInt("boxType");
		mRead = bundle.getBoolean("read");
		mFallbackUuid = bundle.getString("fallbackUuid");
		mVoipDisplayMessageType = bundle.getInt("mVoipDisplayMessageType");
		mBody = bundle.getString("body");
		mUuid = bundle.getString("uuid");
		mAttachmentId = bundle.getString("attachmentId");
		mAttachment = bundle.getParcelable("attachment");
		mAddedUsers = bundle.getString("mAddedUsers");;
		mHidden = bundle.getBoolean("mHidden");
		mServerDate = bundle.getString("mServerDate");
		mLocalDate = bundle.getString("mLocalDate");
		mMessageType = bundle.getInt("mMessageType");
		mLocationLat = bundle.getString("mLocationLat");
		mLocationLon = bundle.getString("mLocationLon");
	}

    /**
     * Android requires this public static creator to rebuild parceled messages and arrays of them.
     */
    public static final Parcelable.Creator<MgmMessage> CREATOR = new Parcelable.Creator<MgmMessage>() {

        public MgmMessage[] newArray(int size) {
            return new MgmMessage[size];
        }
        
        public MgmMessage createFromParcel(Parcel in) {
            return new MgmMessage(in);
        }
    };
    
    public int getVoipDisplayMessageType() {
        return mVoipDisplayMessageType;
    }

    public void _setVoipDisplayMessageType(int voipDisplayMessageType) {
        this.mVoipDisplayMessageType = voipDisplayMessageType;
    }

}
