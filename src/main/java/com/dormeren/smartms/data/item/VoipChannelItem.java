/*
 * Models one VOIP channel record: an id, a channel session id, the last activation start and end
 * dates kept as strings, and an int active flag. An instance is built from the current row of a
 * database Cursor or from a Parcel. writeToParcel packs the five fields into one Bundle, and the
 * private Parcel constructor unpacks it through readFromBundle using the same keys. Equality and
 * the hash code depend only on the channel session id.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.util.Logger;

public class VoipChannelItem extends Item implements Parcelable {

    public static final int CHANNEL_INACTIVE = 0;
    public static final int CHANNEL_ACTIVE = 1;

    private static final String TAG = Logger.getTagForClass(VoipChannelItem.class);

    public VoipChannelItem() {

    }

    private String mId;

    /**
     * This value alone decides equals and hashCode.
     */
    private long mChannelSessionId;

    private String mLastActivationStartDate;
    private String mLastActivationEndDate;

    private int mActiveChannel;

    /**
     * The cursor must already be positioned on a row that has all five columns. getColumnIndex
     * returns -1 for a missing column, and reading at that index throws.
     */
    public VoipChannelItem(Cursor cursor) {
        // Logs the cursor object's own toString, not the values in the row.
        Logger.d(TAG, "Cursor VoipChannelItem = " + cursor.toString());
        int idIndex = cursor.getColumnIndex("_id");
        String id = cursor.getString(idIndex);

        int channelSessionIdIndex = cursor.getColumnIndex("channel_session_id");
        long channelSessionId = cursor.getLong(channelSessionIdIndex);

        int lastActivationDateStartIndex = cursor.getColumnIndex("last_activation_start_date");
        String lastActivationDateStart = cursor.getString(lastActivationDateStartIndex);

        int lastActivationDateEndIndex = cursor.getColumnIndex("last_activation_end_date");
        String lastActivationDateEnd = cursor.getString(lastActivationDateEndIndex);

        int activeChannelIndex = cursor.getColumnIndex("active_channel");
        int activeChannel = cursor.getInt(activeChannelIndex);

        // Fields are assigned only after every column has been read, so a failed read leaves none
        // of them set.
        mId = id;
        mChannelSessionId = channelSessionId;
        mLastActivationStartDate = lastActivationDateStart;
        mLastActivationEndDate = lastActivationDateEnd;
        mActiveChannel = activeChannel;

    }

    public String getId() {
        return mId;
    }

    /**
     * The underscore setters are plain assignments with no validation.
     */
    public void _setId(String id) {
        mId = id;
    }

    public long getChannelSessionId() {
        return mChannelSessionId;
    }

    public void _setChannelSessionId(long channelSessionId) {
        mChannelSessionId = channelSessionId;
    }

    public int getActiveChannel() {
        return mActiveChannel;
    }

    public void _setActiveChannel(int activeChannel) {
        mActiveChannel = activeChannel;
    }

    public String getLastActivationStartDate() {
        return mLastActivationStartDate;
    }

    public void _setLastActivationStartDate(String lastActivationStartDate) {
        mLastActivationStartDate = lastActivationStartDate;
    }

    public String getLastActivationEndDate() {
        return mLastActivationEndDate;
    }

    public void _setLastActivationEndDate(String lastActivationEndDate) {
        mLastActivationEndDate = lastActivationEndDate;
    }

    /**
     * Only CREATOR calls this constructor. It expects exactly the single Bundle that writeToParcel
     * writes.
     */
    private VoipChannelItem(final Parcel in) {
        Bundle bundle = in.readBundle(VoipChannelItem.class.getClassLoader());
        readFromBundle(bundle);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("mId", mId);
        bundle.putLong("mChannelSessionId", mChannelSessionId);
        bundle.putString("mLastActivationStartDate", mLastActivationStartDate);
        bundle.putString("mLastActivationEndDate", mLastActivationEndDate);
        bundle.putInt("mActiveChannel", mActiveChannel);
        // All fields go into one Bundle, so the reading side must call readBundle once, in the
        // same position.
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<VoipChannelItem> CREATOR = new Parcelable.Creator<VoipChannelItem>() {

        @Override
        public VoipChannelItem[] newArray(int size) {
            return new VoipChannelItem[size];
        }

        @Override
        public VoipChannelItem createFromParcel(Parcel source) {
            return new VoipChannelItem(source);
        }
    };

    private void readFromBundle(Bundle bundle) {
        mId = bundle.getString("mId");
        mChannelSessionId = bundle.getLong("mChannelSessionId");
        mLastActivationStartDate = bundle.getString("mLastActivationStartDate");
        mLastActivationEndDate = bundle.getString("mLastActivationEndDate");
        mActiveChannel = bundle.getInt("mActiveChannel");
    }

    /**
     * Two items with the same channel session id are equal even if their id, dates or active flag
     * differ.
     */
    @Override
    public boolean equals(Object o) {
        boolean response = false;

        if (o instanceof VoipChannelItem) {
            VoipChannelItem voipChannelItem = (VoipChannelItem) o;

            if (voipChannelItem.getChannelSessionId() == getChannelSessionId()) {
                response = true;
            }
        }

        return response;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id the way Long.hashCode does. For example, 0x100000002 gives 1 ^ 2 =
        // 3. Because this uses only the session id, as equals does, the two stay consistent.
        return (int) (mChannelSessionId ^ (mChannelSessionId >>> 32));
    }

    @Override
    public String toString() {
        // The dates are labelled mLastActivationDateStart and mLastActivationDateEnd here, unlike
        // their field and Bundle key names.
        return "VoipChannelItem [mId=" + mId + ", mChannelSessionId=" + mChannelSessionId
                + ", mLastActivationDateStart=" + mLastActivationStartDate + ", mLastActivationDateEnd="
                + mLastActivationEndDate + ", mActiveChannel=" + mActiveChannel + "]";
    }

}
