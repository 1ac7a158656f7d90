/*
 * An MMS message item that adds a subject to the fields inherited from BaseSystemMessage. It
 * travels as a Parcelable holding a Bundle of seven keys, written by writeToParcel and read back
 * through the private Parcel constructor. The cursor constructor reads nothing, so objects built
 * with it hold only defaults.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MmsMessage extends BaseSystemMessage {
	
    private String mSub;

    public MmsMessage() {
    }
    
    /**
     * The cursor is not read here. The caller must set any field it needs through the setters.
     */
    public MmsMessage(Cursor cursor) {
    }

    public String getSub() {
        return mSub;
    }

    public void _setSub(String sub) {
        mSub = sub;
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
		bundle.putString("systemId", mSystemMessageId);
		bundle.putString("sub", mSub);
		bundle.putString("systemThreadId", mSystemThreadId);
		
		out.writeBundle(bundle);
	}
	
	private void readFromBundle(Bundle bundle) {
		mId = bundle.getString("localId");
		mThreadId = bundle.getString("threadId");
		mBoxType = bundle.getInt("boxType");
		mRead = bundle.getBoolean("read");
		mSystemMessageId = bundle.getString("systemId");
		mSub = bundle.getString("sub");
		mSystemThreadId = bundle.getString("systemThreadId");
	}
	
	/**
	 * Reached only through CREATOR. The class loader is passed so the Bundle can be unpacked.
	 */
	private MmsMessage(Parcel in) {
		Bundle bundle = in.readBundle(MmsMessage.class.getClassLoader());
		readFromBundle(bundle);
	}

	public static final Parcelable.Creator<MmsMessage> CREATOR = new Parcelable.Creator<MmsMessage>() {

        public MmsMessage[] newArray(int size) {
            return new MmsMessage[size];
        }
        
        public MmsMessage createFromParcel(Parcel in) {
            return new MmsMessage(in);
        }
    };

}
