/*
 * ThreadItem holds one conversation thread's row of metadata: ids, dates, recipients, group
 * details, draft, failure and unread state. An instance is built in one of three ways: from the
 * current row of a database Cursor, by copying another ThreadItem, or from a Parcel through
 * CREATOR. For parceling, writeToParcel packs every field into one Bundle under string keys, and
 * readFromBundle reads the same keys back, so the two methods must be kept in step. Callers then
 * read the state through getters and change it through the underscore-prefixed setters.
 * getRecipientCount derives a count from the two id strings.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class ThreadItem extends Item implements Parcelable {
    private static final String TAG = Logger.getTagForClass(ThreadItem.class);

    private String mId;
    private String mSystemThreadId;
    /**
     * Stays -1 until it is set by a setter, the cursor or the parcel.
     */
    private long mLastMessageId = -1;
    /**
     * Starts as a single space rather than null, but the cursor and parcel paths can still leave
     * it null.
     */
    private String mDate = " ";
    /**
     * Space-separated ids, which getRecipientCount splits on " ".
     */
    private String mRecipientIds;
    /**
     * Only the setter and the parcel path fill this list; the cursor and copy constructors leave
     * it null.
     */
    private List<PhoneItem> mRecipients;
    private String mDisplayName;
    private boolean mHasDraft;
    private String mGroupId;
    private String mGroupName;
    private int mThreadType;
    private int mIsBusiness;
    private int mOwner;
    private int mFailedType;
    private int mUnreadCount;
    private String mComposedAvatar;
    /**
     * Defaults to true; the cursor path clears it only when the active_group column reads 0.
     */
    private boolean mActiveGroup = true;
    /**
     * Comma-separated ids, which getRecipientCount splits on ",".
     */
    private String mGroupContactIds;
    private String mThreadUuid;
    private long mLastMessageMgmId = -1;
    private int mUnreadMgmCount;
    private String mMgmDate;

    /**
     * @param id
     *            the id to set
     */
    public void _setId(String id) {
        mId = id;
    }

    /**
     * @param systemThreadId
     *            the systemThreadId to set
     */
    public void _setSystemThreadId(String systemThreadId) {
        mSystemThreadId = systemThreadId;
    }

    /**
     * @return the lastMessageMgmId
     */
    public long getLastMessageMgmId() {
        return mLastMessageMgmId;
    }

    public void _setLastMessageMgmId(long lastMessageId) {
        mLastMessageMgmId = lastMessageId;
    }

    /**
     * @return the unreadMgmCount
     */
    public int getUnreadMgmCount() {
        return mUnreadMgmCount;
    }

    /**
     * @param unreadMgmCount
     *            the unreadMgmCount to set
     */
    public void _setUnreadMgmCount(int unreadMgmCount) {
        mUnreadMgmCount = unreadMgmCount;
    }

    /**
     * @param recipientIds
     *            the recipientIds to set
     */
    public void _setRecipientIds(String recipientIds) {
        mRecipientIds = recipientIds;
    }

    /**
     * @param recipients
     *            the recipients to set
     */
    public void _setRecipients(List<PhoneItem> recipients) {
        mRecipients = recipients;
    }

    /**
     * @param hasDraft
     *            the hasDraft to set
     */
    public void _setHasDraft(boolean hasDraft) {
        mHasDraft = hasDraft;
    }

    /**
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * @return the systemThreadId
     */
    public String getSystemThreadId() {
        return mSystemThreadId;
    }

    /**
     * @return the lastMessageId
     */
    public long getLastMessageId() {
        return mLastMessageId;
    }

    /**
     * @param msgId
     *            the lastMessageId to set
     */
    public void _setLastMessageId(long msgId) {
        mLastMessageId = msgId;
    }

    /**
     * @return the date
     */
    public String getDate() {
        return mDate;
    }

    /**
     * @param date
     *            the date to set
     */
    public void _setDate(String date) {
        mDate = date;
    }

    /**
     * @return the mgm date
     */
    public String getMgmDate() {
        return mMgmDate;
    }

    /**
     * @param mgmDate
     *            the mgm date to set
     */
    public void _setMgmDate(String mgmDate) {
        mMgmDate = mgmDate;
    }

    /**
     * @return the recipientIds
     */
    public String getRecipientIds() {
        // Null passes through unchanged, because the ternary only calls reduceMultipleSpaces when
        // the field is non-null. Otherwise the caller gets the space-reduced form, not the raw
        // field.
        return mRecipientIds != null ? StringUtil.reduceMultipleSpaces(mRecipientIds) : mRecipientIds;
    }

    /**
     * @return the recipients
     */
    public List<PhoneItem> getRecipients() {
        return mRecipients;
    }

    /**
     * @return the hasDraft
     */
    public boolean hasDraft() {
        return mHasDraft;
    }

    /**
     * @return the failedType
     */
    public int getFailedType() {
        return mFailedType;
    }

    /**
     * @param failedType
     *            the failedType to set
     */
    public void _setFailedType(int failedType) {
        mFailedType = failedType;
    }

    /**
     * @return the unreadCount
     */
    public int getUnreadCount() {
        return mUnreadCount;
    }

    /**
     * @param unReadCount
     *            the unReadCount to set
     */
    public void _setUnreadCount(int unReadCount) {
        mUnreadCount = unReadCount;
    }

    /**
     * Copy constructor
     *
     * @param thread
     *            The value to be copied
     */
    public ThreadItem(ThreadItem thread) {
        // Copies each field through its getter, so mRecipientIds gets the space-reduced form of
        // the source's value, and string fields are shared by reference. mRecipients is not copied
        // and stays null in the new instance.
        mId = thread.getId();
        mSystemThreadId = thread.getSystemThreadId();
        mLastMessageId = thread.getLastMessageId();
        mDate = thread.getDate();
        mRecipientIds = thread.getRecipientIds();
        mDisplayName = thread.getDisplayName();
        mHasDraft = thread.hasDraft();
        mGroupId = thread.getGroupId();
        mGroupName = thread.getGroupName();
        mThreadType = thread.getThreadType();
        mIsBusiness = thread.getIsBusiness();
        mOwner = thread.getOwner();
        mFailedType = thread.getFailedType();
        mUnreadCount = thread.getUnreadCount();
        mComposedAvatar = thread.getComposedAvatar();
        mActiveGroup = thread.isActiveGroup();
        mGroupContactIds = thread.getGroupContactIds();
        mThreadUuid = thread.getThreadUuid();
        mLastMessageMgmId = thread.getLastMessageMgmId();
        mUnreadMgmCount = thread.getUnreadMgmCount();
        mMgmDate = thread.getMgmDate();
    }

    /**
     * Basic constructor that sets the id field
     *
     * @param id
     *            The id to set
     */
    public ThreadItem(String id) {
        mId = id;
    }

    /**
     * Basic and empty constructor
     */
    public ThreadItem() { /* nothing */
    }

    /**
     * Constructor using Parcel
     *
     * @param in
     *            The parameter to use to create the object
     */
    private ThreadItem(Parcel in) {
        // Reads the single Bundle that writeToParcel wrote. It passes this class's loader so that
        // the parcelable recipient list inside the Bundle can be unmarshalled.
        Bundle data = in.readBundle(ThreadItem.class.getClassLoader());
        readFromBundle(data);
    }

    /**
     * Constructor using Cursor, read all required data from the cursor using
     * its columns indexes
     *
     * @param cursor
     *            The cursor to read from
     */
    public ThreadItem(Cursor cursor) {
        // Reads the cursor's current row, so the caller must position the cursor first. Every
        // column named below is expected in the projection.
        int columnIndex = cursor.getColumnIndex("thread_id");
        mId = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("system_thread_id");
        mSystemThreadId = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("recipient_ids");
        mRecipientIds = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("group_name");
        mGroupName = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("failed_type");
        mFailedType = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("group_id");
        mGroupId = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("has_draft");
        // Only a stored value of exactly 1 counts as a draft; 0, 2 or any other value gives false.
        mHasDraft = (cursor.getInt(columnIndex) == 1);

        columnIndex = cursor.getColumnIndex("unread_count");
        mUnreadCount = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("thread_type");
        mThreadType = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("is_business");
        mIsBusiness = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("owner");
        mOwner = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("composed_avatar");
        mComposedAvatar = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("date");
        mDate = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("last_message_id");
        mLastMessageId = cursor.getLong(columnIndex);

        // The index is looked up here but read at the end, where it decides mActiveGroup.
        int activeIndex = cursor.getColumnIndex("active_group");

        columnIndex = cursor.getColumnIndex("group_contact_ids");
        String groupRecipientIds = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("thread_uuid");
        mThreadUuid = cursor.getString(columnIndex);

        columnIndex = cursor.getColumnIndex("unread_mgm_count");
        mUnreadMgmCount = cursor.getInt(columnIndex);

        columnIndex = cursor.getColumnIndex("last_mgm_message_id");
        mLastMessageMgmId = cursor.getLong(columnIndex);

        columnIndex = cursor.getColumnIndex("mgm_date");
        mMgmDate = cursor.getString(columnIndex);

        // Only 0 marks the group inactive; any other value keeps the default of true.
        if (cursor.getInt(activeIndex) == 0)
            mActiveGroup = false;

        // The group contact ids are read into a local variable above and stored only at the end.
        mGroupContactIds = groupRecipientIds;
    }

    /**
     * @return the mGroupId
     */
    public String getGroupId() {
        return mGroupId;
    }

    /**
     * @param groupId
     *            the mGroupId to set
     */
    public void _setGroupId(String groupId) {
        mGroupId = groupId;
    }

    /**
     * @return the mGroupName
     */
    public String getGroupName() {
        return mGroupName;
    }

    /**
     * @param groupName
     *            the mGroupName to set
     */
    public void _setGroupName(String groupName) {
        mGroupName = groupName;
    }

    /**
     * @return the threadType
     */
    public int getThreadType() {
        return mThreadType;
    }

    /**
     * @param threadType
     *            the threadType to set
     */
    public void _setThreadType(int threadType) {
        mThreadType = threadType;
    }

    /**
     * @return the mIsBusiness
     */
    public int getIsBusiness() {
        return mIsBusiness;
    }

    /**
     * @param isBusiness
     *            the is business info to set
     */
    public void _setIsBusiness(int isBusiness) {
        mIsBusiness = isBusiness;
    }

    /**
     * @return the mOwner
     */
    public int getOwner() {
        return mOwner;
    }

    /**
     * @param owner
     *            the owner to set
     */
    public void _setOwner(int owner) {
        mOwner = owner;
    }

    /**
     * @return the composedAvatar
     */
    public String getComposedAvatar() {
        return mComposedAvatar;
    }

    /**
     * @param composedAvatar
     *            the composedAvatar to set
     */
    public void _setComposedAvatar(String composedAvatar) {
        mComposedAvatar = composedAvatar;
    }

    /**
     * @return whether the group is active
     */
    public boolean isActiveGroup() {
        return mActiveGroup;
    }

    /**
     * @param mActiveGroup
     *            whether the group is active
     */
    public void _setActiveGroup(boolean mActiveGroup) {
        this.mActiveGroup = mActiveGroup;
    }

    /**
     * @return thread uuid
     */
    public String getThreadUuid() {
        return mThreadUuid;
    }

    /**
     * @param uuid
     *            uuid of thread to set
     */
    public void _setThreadUuid(String uuid) {
        this.mThreadUuid = uuid;
    }

    /**
     * Android uses this to rebuild instances and arrays from a Parcel; it delegates to the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ThreadItem> CREATOR = new Parcelable.Creator<ThreadItem>() {

        @Override
        public ThreadItem createFromParcel(Parcel source) {
            return new ThreadItem(source);
        }

        @Override
        public ThreadItem[] newArray(int size) {
            return new ThreadItem[size];
        }
    };

    /**
     * Values for mFailedType; the cursor, the parcel and _setFailedType store these ints
     * unchecked.
     */
    public static final int failed_type_none = 0;
    public static final int failed_type_recent = 1;
    public static final int failed_type_had = 2;

    /**
     * Has the same value, 1, as THREAD_TYPE_ONE_TO_MANY below, so the two cannot be told apart by
     * value alone.
     */
    public static final int THREAD_TYPE_DEFAULT_THREAD = 1;

    /**
     * Values for mThreadType.
     */
    public static final int THREAD_TYPE_ONE_TO_ONE = 0;
    public static final int THREAD_TYPE_ONE_TO_MANY = 1;
    public static final int THREAD_TYPE_GROUP = 2;

    /**
     * Values for filtering threads by whether they belong to a group; no field of this class holds
     * them.
     */
    public static final int ALL_THREAD = 0;
    public static final int GROUP_THREAD = 1;
    public static final int NO_GROUP_THREAD = 2;

    /**
     * Values for mIsBusiness.
     */
    public static final int BUSINESS = 1;
    public static final int NOT_BUSINESS = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each field goes into the Bundle under a fixed key, and readFromBundle must use the
        // identical key for the field to survive the round trip.
        Bundle data = new Bundle();

        data.putString("localId", mId);
        data.putString("sysThreadId", mSystemThreadId);
        data.putLong("msgId", mLastMessageId);

        data.putString("date", mDate);
        data.putString("recipientIds", mRecipientIds);
        // The raw cast requires mRecipients to be null or an ArrayList; any other List
        // implementation throws ClassCastException here.
        data.putParcelableArrayList("recipients", (ArrayList) mRecipients);
        data.putBoolean("hasDraft", mHasDraft);

        data.putString("groupId", mGroupId);
        data.putString("groupName", mGroupName);

        data.putInt("threadType", mThreadType);
        data.putInt("isBusiness", mIsBusiness);
        data.putInt("owner", mOwner);

        data.putInt("failedType", mFailedType);
        data.putInt("unReadCount", mUnreadCount);

        data.putString("composedAvatar", mComposedAvatar);
        // The key is "unActivate", but it stores mActiveGroup as is (true means active), and
        // readFromBundle reads it back without inverting it.
        data.putBoolean("unActivate", mActiveGroup);
        data.putString("groupContactIds", mGroupContactIds);
        data.putString("threadUuid", mThreadUuid);

        data.putLong("mLastMessageMgmId", mLastMessageMgmId);
        data.putInt("mUnreadMgmCount", mUnreadMgmCount);
        data.putString("mMgmDate", mMgmDate);

        dest.writeBundle(data);
    }

    /**
     * Any key missing from the Bundle gets Bundle's default: null for strings, 0 for ints and
     * longs, false for booleans. So a missing "msgId" yields 0 rather than the field's usual -1,
     * and a missing "unActivate" yields an inactive group.
     */
    private void readFromBundle(Bundle data) {
        mId = data.getString("localId");
        mSystemThreadId = data.getString("sysThreadId");
        mLastMessageId = data.getLong("msgId");

        mDate = data.getString("date");
        mRecipientIds = data.getString("recipientIds");
        mRecipients = data.getParcelableArrayList("recipients");
        mHasDraft = data.getBoolean("hasDraft");

        mGroupId = data.getString("groupId");
        mGroupName = data.getString("groupName");

        mThreadType = data.getInt("threadType");
        mIsBusiness = data.getInt("isBusiness");
        mOwner = data.getInt("owner");

        mFailedType = data.getInt("failedType");

        mUnreadCount = data.getInt("unReadCount");
        mComposedAvatar = data.getString("composedAvatar");
        mActiveGroup = data.getBoolean("unActivate");
        mGroupContactIds = data.getString("groupContactIds");
        mThreadUuid = data.getString("threadUuid");
        mLastMessageMgmId = data.getLong("mLastMessageMgmId");
        mUnreadMgmCount = data.getInt("mUnreadMgmCount");
        mMgmDate = data.getString("mMgmDate");
    }

    /**
     * @return the mDisplayName
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    /**
     * @param displayName
     *            the displayName to set
     */
    public void _setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    /**
     * A thread counts as valid only when both the id and the recipient ids are non-empty according
     * to StringUtil.isEmpty. Recipients, dates and group fields are not checked.
     */
    public boolean isValid() {
        return !(StringUtil.isEmpty(mId) || StringUtil.isEmpty(mRecipientIds));
    }

    /**
     * @return the mGroupContactIds
     */
    public String getGroupContactIds() {
        return mGroupContactIds;
    }

    /**
     * @param groupContactIds
     *            the groupContactIds to set
     */
    public void _setGroupContactIds(String groupContactIds) {
        mGroupContactIds = groupContactIds;
    }

    /**
     * The recipient list is printed through the list's own toString, and every field appears
     * whether it is null or not.
     */
    @Override
    public String toString() {
        return "ThreadItem [mId=" + mId + ", mSystemThreadId=" + mSystemThreadId + ", mRecipientIds=" + mRecipientIds
                + ", mRecipients=" + mRecipients + ", mThreadType=" + mThreadType + ", mGroupId=" + mGroupId
                + ", mGroupName=" + mGroupName + ", mActiveGroup=" + mActiveGroup + ", mDisplayName=" + mDisplayName
                + ", mIsBusiness=" + mIsBusiness + ", mOwner=" + mOwner + ", mDate=" + mDate + ", mComposedAvatar="
                + mComposedAvatar + ", mHasDraft=" + mHasDraft + ", mUnreadCount=" + mUnreadCount + ", mFailedType="
                + mFailedType + ", mLastMessageId=" + mLastMessageId + ", mGroupContactIds=" + mGroupContactIds
                + ", mThreadUuid=" + mThreadUuid + ", mLastMessageMgmId=" + mLastMessageMgmId + ", mUnreadMgmCount="
                + mUnreadMgmCount + ", mMgmDate=" + mMgmDate + "]";
    }

    /**
     * Adds the sizes of two lists: the raw mRecipientIds split on spaces, and mGroupContactIds
     * split on commas. Either part is skipped when its string is empty. If stringToList yields one
     * entry per id, then "12 34" and "5,6,7" give 2 + 3 = 5, and two empty strings give 0.
     */
    public int getRecipientCount() {
        int recipientCount = 0;
        List<String> recipients = null;

        // Uses the raw field, not getRecipientIds, so repeated spaces are not collapsed before
        // splitting.
        if (!StringUtil.isEmpty(mRecipientIds)) {
            recipients = StringUtil.stringToList(mRecipientIds, " ");
            recipientCount += recipients.size();
        }

        if (!StringUtil.isEmpty(mGroupContactIds)) {
            recipients = StringUtil.stringToList(mGroupContactIds, ",");
            recipientCount += recipients.size();
        }

        return recipientCount;
    }
}
