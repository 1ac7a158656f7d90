/*
 * Represents a contact or a contact group, built from a database Cursor row, from a Parcel, or
 * from a system contact ID alone. Objects travel between Android components as a Parcelable by
 * packing every field into one Bundle in writeToParcel and unpacking it with the same keys in
 * readFromBundle. Equality and hashCode use only the system contact ID, and compare orders two
 * items by that ID read as a number.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The class is its own Comparator, so an instance can be passed to sort calls; compare uses only
 * its two arguments.
 */
public class ContactItem extends Item implements Parcelable, Comparator<ContactItem> {

	// variable creation
	private static final String TAG = Logger.getTagForClass(ContactItem.class);

	private String mId;
	private String mSystemContactId;
	private String mContactName;
	private String mSortKey;
	private String mPhotoUri;

	private String mVersion;

	private int mType;
	
	/**
	 * No cursor column fills this list; it is only set from the "phones" Bundle entry, so it is
	 * null on cursor-built items.
	 */
	private List<String> mLocalPhoneIds;

	/**
	 * Kept as the raw int from the "admin" column; isAdminType treats only the value 1 as admin.
	 */
	private int adminType = 0;

	private boolean hidden = false;

	private String mEmail;
	private String mPosition;
	private String mCompanyName;
	private String mWebSite;
	private String mFirstName;
	private String mLastName;
	private long mPictureTimeStamp;
	private String mGroupName;
	private long mGroupId;
	private String mContactIds;

	private String mGroupPhoneNumbers;

	/**
	 * Read from the is_TOTR_installed column and parcelled under the key "isInstallTOTR".
	 */
	private boolean TotrInstalled;
	private boolean mGroup;

	private boolean mPushedFromServer;

	private boolean mAllowVoip;
	private boolean mAllowWalkieTalkie;
	private boolean mAllowCallOut;

	public ContactItem() {

	}

	// constructor
	public ContactItem(Cursor cursor) {
		// The columns read with getColumnIndexOrThrow here, from _id through hidden, are required:
		// a cursor missing any of them throws IllegalArgumentException before the object is built.
		mId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
		mSystemContactId = cursor.getString(cursor.getColumnIndexOrThrow("system_contact_id"));
		mContactName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
		mSortKey = cursor.getString(cursor.getColumnIndexOrThrow("sort_key"));
		mPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow("photo_uri"));
		mVersion = cursor.getString(cursor.getColumnIndexOrThrow("version"));

		mType = cursor.getInt(cursor.getColumnIndexOrThrow("type_mgm"));

		adminType = cursor.getInt(cursor.getColumnIndexOrThrow("admin"));

		// Only the stored value 1 counts as hidden; 0, 2 or NULL all give false.
		hidden = cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) == 1;

		// From here on, columns use getColumnIndex, which gives -1 for a missing column instead of
		// throwing.
		mEmail = cursor.getString(cursor.getColumnIndex("email"));
		mGroupPhoneNumbers = cursor.getString(cursor.getColumnIndex("group_phone_numbers"));
		mPosition = cursor.getString(cursor.getColumnIndex("position"));
		mFirstName = cursor.getString(cursor.getColumnIndex("first_name"));
		mLastName = cursor.getString(cursor.getColumnIndex("last_name"));
		// Read with getLong, so a NULL gives 0.
		mPictureTimeStamp = cursor.getLong(cursor.getColumnIndex("picture_timestamp"));

		mGroupName = cursor.getString(cursor.getColumnIndex("contact_group_name"));
		// Same rule as picture_timestamp: a NULL gives 0.
		mGroupId = cursor.getLong(cursor.getColumnIndex("contact_group_id"));
		mContactIds = cursor.getString(cursor.getColumnIndex("contact_ids"));

		TotrInstalled = cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
		mGroup = cursor.getInt(cursor.getColumnIndex("is_group")) == 1;

		// Each flag is true only for 1; a NULL column reads as 0 and so gives false.
		mPushedFromServer = 1 == cursor.getInt(cursor.getColumnIndex("is_pushed"));
		mAllowVoip = 1 == cursor.getInt(cursor.getColumnIndex("allow_voip"));
		mAllowWalkieTalkie = 1 == cursor.getInt(cursor.getColumnIndex("allow_walkie_talkie"));
		mAllowCallOut = 1 == cursor.getInt(cursor.getColumnIndex("allow_call_out"));
	}

	// parcelable -------------------------------------------------------------------------
	public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
		@Override
		public ContactItem[] newArray(int size) {
			return new ContactItem[size];
		}

		@Override
		public ContactItem createFromParcel(Parcel source) {
			// Unparcelling goes through the private Parcel constructor, which reads back the
			// single Bundle written by writeToParcel.
			return new ContactItem(source);
		}
	};

	private ContactItem(Parcel in) {
		// The class loader is passed so the Bundle can rebuild its stored values when unparcelled.
		Bundle b = in.readBundle(ContactItem.class.getClassLoader());
		readFromBundle(b);
	}

	/**
	 * Only the system contact ID is set, which is enough for equals and hashCode, so such an
	 * instance can serve as a lookup key in lists or hash sets.
	 */
	public ContactItem(String sysId) {
		mSystemContactId = sysId;
	}

	public String getEmail() {
		return mEmail;
	}

	public void _setEmail(String mail) {
		this.mEmail = mail;
	}

	public String getPosition() {
		return mPosition;
	}

	public void _setPosition(String position) {
		this.mPosition = position;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void _setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void _setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public String getGroupName() {
		return mGroupName;
	}

	public void _setGroupName(String mGroupName) {
		this.mGroupName = mGroupName;
	}

	public long getGroupId() {
		return mGroupId;
	}

	public void _setGroupId(long mGroupId) {
		this.mGroupId = mGroupId;
	}

	public boolean isTotrInstalled() {
		return TotrInstalled;
	}

	public void _setTotrInstalled(boolean TotrInstalled) {
		this.TotrInstalled = TotrInstalled;
	}

	public boolean isGroup() {
		return mGroup;
	}

	public void _setGroup(boolean mGroup) {
		this.mGroup = mGroup;
	}

	public boolean isPushedFromServer() {
		return mPushedFromServer;
	}

	public void _setPushedFromServer(boolean mPushedFromServer) {
		this.mPushedFromServer = mPushedFromServer;
	}

	public long getPictureTimeStamp() {
		return mPictureTimeStamp;
	}

	public void _setPictureTimeStamp(long pictureTimeStamp) {
		this.mPictureTimeStamp = pictureTimeStamp;
	}

	public String getContactIds() {
		return mContactIds;
	}

	public void _setContactIds(String contactIds) {
		this.mContactIds = contactIds;
	}

	public boolean isAllowVoip() {
		return mAllowVoip;
	}

	public void _setAllowVoip(boolean allowVoip) {
		this.mAllowVoip = allowVoip;
	}

	public boolean isAllowWalkieTalkie() {
		return mAllowWalkieTalkie;
	}

	public void _setAllowWalkieTalkie(boolean allowWalkieTalkie) {
		this.mAllowWalkieTalkie = allowWalkieTalkie;
	}

	public boolean isAllowCallOut() {
		return mAllowCallOut;
	}

	public void _setAllowCallOut(boolean allowCallOut) {
		this.mAllowCallOut = allowCallOut;
	}

	/**
	 * Counts the space-separated entries in mContactIds: "12 15 20" gives 3. A null or empty
	 * string gives 0, as does a null list from StringUtil.stringToList.
	 */
	public int getContactCount() {
		if (!StringUtil.isEmpty(mContactIds)) {
			List<String> list = StringUtil.stringToList(mContactIds, " ");

			if (list != null)
				return list.size();
			else
				return 0;
		}

		return 0;
	}

	@Override
	public String toString() {
		return "ContactItem [mId=" + mId + ", mSystemContactId=" + mSystemContactId + ", mContactName=" + mContactName
				+ ", mSortKey=" + mSortKey + ", mPhotoUri=" + mPhotoUri + ", mVersion=" + mVersion + ", mType=" + mType
				+ ", mLocalPhoneIds=" + mLocalPhoneIds + ", adminType=" + adminType + ", hidden=" + hidden
				+ ", mEmail=" + mEmail + ", mPosition=" + mPosition + ", mFirstName=" + mFirstName + ", mLastName="
				+ mLastName + ", mPictureTimeStamp=" + mPictureTimeStamp + ", mGroupName=" + mGroupName + ", mGroupId="
				+ mGroupId + ", mContactIds=" + mContactIds + ", mGroupPhoneNumbers=" + mGroupPhoneNumbers
				+ ", TotrInstalled=" + TotrInstalled + ", mGroup=" + mGroup + ", mPushedFromServer=" + mPushedFromServer
				+ ", mAllowVoip=" + mAllowVoip + ", mAllowWalkieTalkie=" + mAllowWalkieTalkie + ", mAllowCallOut="
				+ mAllowCallOut + "]";
	}

	public String getId() {
		return mId;
	}

	public void _setId(String mId) {
		this.mId = mId;
	}

	public String getSystemContactId() {
		return mSystemContactId;
	}

	public String getContactName() {
		return mContactName;
	}

	public void _setContactName(String mContactName) {
		this.mContactName = mContactName;
	}

	public String getSortKey() {
		return mSortKey;
	}

	public void _setSortKey(String mSortKey) {
		this.mSortKey = mSortKey;
	}

	public String getPhotoUri() {
		return mPhotoUri;
	}

	public void _setPhotoUri(String mPhotoUri) {
		this.mPhotoUri = mPhotoUri;
	}

	/**
	 * True only when adminType is exactly 1; any other stored value gives false.
	 */
	public boolean isAdminType() {
		return adminType == 1;
	}

	public int getType() {
		return mType;
	}

	public void _setType(int mType) {
		this.mType = mType;
	}

	public String getVersion() {
		return mVersion;
	}

	public void _setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	@Override
	public int describeContents() {
		// Returns 0 because the object carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every key written here must match a key read in readFromBundle. hidden, first and last
		// name and picture timestamp are written as well.
		Bundle b = new Bundle();

		b.putString("localId", mId);
		b.putString("sysId", mSystemContactId);
		b.putString("contactName", mContactName);
		b.putString("sortKey", mSortKey);
		b.putString("photoUri", mPhotoUri);
		b.putString("position", mPosition);
		b.putString("email", mEmail);
		b.putBoolean("hidden", hidden);
		b.putString("firstName", mFirstName);
		b.putString("lastName", mLastName);
		b.putLong("pictureTimeStamp", mPictureTimeStamp);

		// mLocalPhoneIds is only ever assigned from Bundle.getStringArrayList, so it is an
		// ArrayList or null and this cast holds.
		b.putStringArrayList("phones", (ArrayList<String>) mLocalPhoneIds);

		b.putInt("type", mType);
		b.putString("version", mVersion);

		b.putInt("adminType", adminType);

		b.putString("mContactIds", mContactIds);
		b.putString("mWebSite", mWebSite);
		b.putString("mCompanyName", mCompanyName);

		b.putBoolean("isPushedFromServer", mPushedFromServer);
		b.putBoolean("isInstallTOTR", TotrInstalled);

		b.putString("mGroupPhoneNumbers", mGroupPhoneNumbers);
		b.putString("mGroupName", mGroupName);

		b.putBoolean("mGroup", mGroup);
		b.putLong("mGroupId", mGroupId);

		b.putBoolean("mAllowVoip", mAllowVoip);
		b.putBoolean("mAllowWalkieTalkie", mAllowWalkieTalkie);
		b.putBoolean("mAllowCallOut", mAllowCallOut);

		dest.writeBundle(b);
	}

	/**
	 * Reads back every key written by writeToParcel; the keys are looked up by name, so their
	 * order here does not matter, and a key missing from the Bundle yields null, false or 0.
	 */
	private void readFromBundle(Bundle bundle) {
		mId = bundle.getString("localId");
		mSystemContactId = bundle.getString("sysId");
		mContactName = bundle.getString("contactName");
		mSortKey = bundle.getString("sortKey");
		mPhotoUri = bundle.getString("photoUri");
		mPosition = bundle.getString("position");
		mEmail = bundle.getString("email");
		hidden = bundle.getBoolean("hidden");
		mFirstName = bundle.getString("firstName");
		mLastName = bundle.getString("lastName");
		mPictureTimeStamp = bundle.getLong("pictureTimeStamp");

		mLocalPhoneIds = bundle.getStringArrayList("phones");
		mType = bundle.getInt("type");

		mVersion = bundle.getString("version");

		adminType = bundle.getInt("adminType");

		mContactIds = bundle.getString("mContactIds");

		// The key name differs from the field name and must stay "isInstallTOTR" to match
		// writeToParcel.
		TotrInstalled = bundle.getBoolean("isInstallTOTR");

		mGroupPhoneNumbers = bundle.getString("mGroupPhoneNumbers");
		mGroupName = bundle.getString("mGroupName");

		mGroup = bundle.getBoolean("mGroup");
		mGroupId = bundle.getLong("mGroupId");

		mPushedFromServer = bundle.getBoolean("isPushedFromServer");

		mAllowVoip = bundle.getBoolean("mAllowVoip");
		mAllowWalkieTalkie = bundle.getBoolean("mAllowWalkieTalkie");
		mAllowCallOut = bundle.getBoolean("mAllowCallOut");

		mCompanyName = bundle.getString("mCompanyName");
		mWebSite = bundle.getString("mWebSite");
	}

	public int getAdminType() {
		return adminType;
	}

	public void _setAdminType(int adminType) {
		this.adminType = adminType;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void _setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getGroupPhoneNumbers() {
		return mGroupPhoneNumbers;
	}

	public void _setGroupPhoneNumbers(String phoneNumbers) {
		this.mGroupPhoneNumbers = phoneNumbers;
	}

	/**
	 * Two items are equal when their system contact IDs match, and a null argument gives false;
	 * this matches hashCode, which hashes the same ID.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		else {
			ContactItem contactItem = (ContactItem) obj;
			return contactItem.getSystemContactId().equals(mSystemContactId);
		}
	}

	@Override
	public int hashCode() {
		// A null system contact ID hashes to 0, so items built without one share a bucket.
		return mSystemContactId == null ? 0 : mSystemContactId.hashCode();
	}

	/**
	 * Both IDs are parsed as long, so each must be numeric or Long.parseLong throws
	 * NumberFormatException. The difference is cast to int: "120" against "45" gives 75, so the
	 * first sorts after the second.
	 */
	@Override
	public int compare(ContactItem o1, ContactItem o2) {
		return (int) (Long.parseLong(o1.getSystemContactId()) - Long.parseLong(o2.getSystemContactId()));
	}

	public void _setCompanyName(String mCompanyName) {
		this.mCompanyName = mCompanyName;
	}

	public String getCompanyName() {
		return mCompanyName;
	}

	public String getWebSite() {
		return mWebSite;
	}

	public void _setWebSite(String mWebSite) {
		this.mWebSite = mWebSite;
	}
}
