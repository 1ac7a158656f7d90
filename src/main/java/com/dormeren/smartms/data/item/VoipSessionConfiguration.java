/*
 * Bundles a call session's Configuration, its VoipParticipantList and a recipient time string so
 * they can travel together in one Parcel. writeToParcel writes the string, then the configuration,
 * then the participant list, and the private Parcel constructor reads them in that same order.
 * Identity rests only on the configuration's sessionId, which both equals and hashCode use.
 */
package com.dormeren.smartms.data.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.voip.Configuration;

public class VoipSessionConfiguration implements Parcelable{
	
	private VoipParticipantList mVoipParticipantList;
	private Configuration mSessionConfigaration;
	private String mRecipientTime;
	
	
	public VoipSessionConfiguration() {}
	
	public VoipSessionConfiguration(Configuration configuration, VoipParticipantList voipParticipantList, String recipientTime) {
		this.mVoipParticipantList = voipParticipantList;
		mSessionConfigaration = configuration;
		mRecipientTime = recipientTime;
	}

	public Configuration getSessionConfigaration() {
		return mSessionConfigaration;
	}

	public void setSessionConfigaration(Configuration sessionConfigaration) {
		mSessionConfigaration = sessionConfigaration;
	}

	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// This order must match the reading constructor. A new field has to go at the same
		// position in both.
		dest.writeString(mRecipientTime);
		dest.writeParcelable(mSessionConfigaration, flags);
		dest.writeParcelable(mVoipParticipantList, flags);
	}
	
	private VoipSessionConfiguration(Parcel in) {
		mRecipientTime = in.readString();
		mSessionConfigaration 		= in.readParcelable(Configuration.class.getClassLoader());
		mVoipParticipantList 		= in.readParcelable(VoipParticipantList.class.getClassLoader());
	}
	public static final Parcelable.Creator<VoipSessionConfiguration> CREATOR = new Parcelable.Creator<VoipSessionConfiguration>() {
		
		@Override
		public VoipSessionConfiguration[] newArray(int size) {
			return new VoipSessionConfiguration[size];
		}
		
		@Override
		public VoipSessionConfiguration createFromParcel(Parcel source) {
			return new VoipSessionConfiguration(source);
		}
	};

	public VoipParticipantList getVoipParticipantList() {
		return mVoipParticipantList;
	}

	public String getRecipientTime() {
		return mRecipientTime;
	}
	
	@Override
	public boolean equals(Object o) {
		// Two instances are equal when their configurations' sessionId values are equal. The
		// participant lists and recipient time are ignored.
		VoipSessionConfiguration voipSessionConfiguration = (VoipSessionConfiguration) o;
		
		return voipSessionConfiguration.mSessionConfigaration.sessionId.equals(mSessionConfigaration.sessionId);
	}
	
	@Override
	public int hashCode() {
		// Returns 0 when there is no configuration or no sessionId, and otherwise the sessionId
		// hash, so objects that are equal share a hash.
		if (mSessionConfigaration == null || mSessionConfigaration.sessionId == null) {
			return 0;
		}
		return mSessionConfigaration.sessionId.hashCode();
	}
	
}
