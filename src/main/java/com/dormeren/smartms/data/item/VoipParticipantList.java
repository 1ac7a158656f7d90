/*
 * Groups the people in a call by status in nine PhoneItem lists (invited, attending, hung up,
 * away, declined, busy, speaking, unanswering, feature not allowed), plus the caller. Every list
 * starts empty. Getters hand out the stored list itself and setters keep the list passed in, so
 * changes made through either show up here. getUpdatedList edits one list in place, driven by the
 * REMOVE and ADD codes. For parcelling, the nine lists go into one Bundle with the caller written
 * after it, and the private Parcel constructor reads them back in that same order.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VoipParticipantList implements Parcelable{

	/**
	 * Action codes for getUpdatedList; any other value leaves the list untouched.
	 */
	public static final int REMOVE = 1;
	public static final int ADD = 2;
	
	private ArrayList<PhoneItem> mVoipInvitedParticipant = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mVoipAttendingParticipant = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mVoipParicipantHungup = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mVoipAwayParticipant = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mVoipDeclinedParticipant = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mVoipBusyParticipant = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mVoipSpeakingParticipant = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mVoipUnansweringParticipant = new ArrayList<PhoneItem>();
	private ArrayList<PhoneItem> mVoipFeatureNotAllowedParticipant = new ArrayList<PhoneItem>();
	private PhoneItem mCallerPhoneItem; //caller

	public VoipParticipantList() {}
	public ArrayList<PhoneItem> getVoipInvitedParticipant() {
		return mVoipInvitedParticipant;
	}
	public void setVoipInvitedParticipant(
			ArrayList<PhoneItem> voipInvitedParticipant) {
		this.mVoipInvitedParticipant = voipInvitedParticipant;
	}
	public ArrayList<PhoneItem> getVoipAttendingParticipant() {
		return mVoipAttendingParticipant;
	}
	public void setVoipAttendingParticipant(
			ArrayList<PhoneItem> voipAttendingParticipant) {
		this.mVoipAttendingParticipant = voipAttendingParticipant;
	}
	public ArrayList<PhoneItem> getVoipParicipantHungup() {
		return mVoipParicipantHungup;
	}
	public void setVoipParicipantHungup(ArrayList<PhoneItem> voipParicipantHungup) {
		this.mVoipParicipantHungup = voipParicipantHungup;
	}
	public ArrayList<PhoneItem> getVoipAwayParticipant() {
		return mVoipAwayParticipant;
	}
	public void setVoipAwayParticipant(ArrayList<PhoneItem> voipAwayParticipant) {
		this.mVoipAwayParticipant = voipAwayParticipant;
	}
	public ArrayList<PhoneItem> getVoipDeclinedParticipant() {
		return mVoipDeclinedParticipant;
	}
	public void setVoipDeclinedParticipant(
			ArrayList<PhoneItem> voipDeclinedParticipant) {
		this.mVoipDeclinedParticipant = voipDeclinedParticipant;
	}
	public ArrayList<PhoneItem> getVoipBusyParticipant() {
		return mVoipBusyParticipant;
	}
	public void setVoipBusyParticipant(ArrayList<PhoneItem> voipBusyParticipant) {
		this.mVoipBusyParticipant = voipBusyParticipant;
	}
	public ArrayList<PhoneItem> getVoipSpeakingParticipant() {
		return mVoipSpeakingParticipant;
	}
	public void setVoipSpeakingParticipant(
			ArrayList<PhoneItem> voipSpeakingParticipant) {
		this.mVoipSpeakingParticipant = voipSpeakingParticipant;
	}
	public ArrayList<PhoneItem> getVoipUnansweringParticipant() {
		return mVoipUnansweringParticipant;
	}
	public void setVoipUnansweringParticipant(
			ArrayList<PhoneItem> voipUnansweringParticipant) {
		this.mVoipUnansweringParticipant = voipUnansweringParticipant;
	}
	public ArrayList<PhoneItem> getVoipFeatureNotAllowedParticipant() {
		return mVoipFeatureNotAllowedParticipant;
	}
	public void setVoipFeatureNotAllowedParticipant(
			ArrayList<PhoneItem> voipFeautureNotAllowedParticipant) {
		this.mVoipFeatureNotAllowedParticipant = voipFeautureNotAllowedParticipant;
	}

	public PhoneItem getCallerPhoneItem() {
		return mCallerPhoneItem;
	}
	public void setCallerPhoneItem(PhoneItem callerPhoneItem) {
		this.mCallerPhoneItem = callerPhoneItem;
	}
	
	/**
	 * Changes the given list in place and returns that same list, not a copy. REMOVE drops only
	 * the first element that is equal to phoneToUpdate by equals, and does nothing if none
	 * matches. ADD appends even when an equal item is already present. Example: starting from [A,
	 * B], REMOVE A leaves [B], and then ADD B gives [B, B]. A null list throws
	 * NullPointerException for REMOVE or ADD.
	 */
	public static ArrayList<PhoneItem> getUpdatedList(ArrayList<PhoneItem> initialPhoneList, PhoneItem phoneToUpdate, int action){
		switch (action) {
		case VoipParticipantList.REMOVE:
			initialPhoneList.remove(phoneToUpdate);
			break;

		case VoipParticipantList.ADD:
			initialPhoneList.add(phoneToUpdate);
			break;
		default:
			break;
		}
		
		return initialPhoneList;
	}
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle b = new Bundle();
		// Storing the lists as parcelable array lists requires PhoneItem to be Parcelable. Each
		// key must match the name read back in the Parcel constructor.
		b.putParcelableArrayList("mVoipInvitedParticipant", mVoipInvitedParticipant);
		b.putParcelableArrayList("mVoipAttendingParticipant", mVoipAttendingParticipant);
		b.putParcelableArrayList("mVoipParicipantHungup", mVoipParicipantHungup);
		b.putParcelableArrayList("mVoipAwayParticipant", mVoipAwayParticipant);
		b.putParcelableArrayList("mVoipDeclinedParticipant", mVoipDeclinedParticipant);
		b.putParcelableArrayList("mVoipBusyParticipant", mVoipBusyParticipant);
		b.putParcelableArrayList("mVoipSpeakingParticipant", mVoipSpeakingParticipant);
		b.putParcelableArrayList("mVoipUnansweringParticipant", mVoipUnansweringParticipant);
		b.putParcelableArrayList("mVoipFeatureNotAllowedParticipant", mVoipFeatureNotAllowedParticipant);
		
		dest.writeBundle(b);
		// Must stay after writeBundle, because the reading constructor takes the Bundle first and
		// the caller second. Swapping the order on one side only would misread the parcel.
		dest.writeParcelable(mCallerPhoneItem, flags);
	}
	
	private VoipParticipantList(Parcel in) {
		// PhoneItem's loader is used for both the Bundle and the caller, so the PhoneItem entries
		// can be recreated when unmarshalled.
		ClassLoader loader = PhoneItem.class.getClassLoader();
		Bundle b = in.readBundle(loader);
		// Each list is replaced by the one read from the Bundle, not merged into the empty list
		// made by the field initializer.
		mVoipInvitedParticipant = b.getParcelableArrayList("mVoipInvitedParticipant");
		mVoipAttendingParticipant = b.getParcelableArrayList("mVoipAttendingParticipant");
		mVoipParicipantHungup = b.getParcelableArrayList("mVoipParicipantHungup");
		mVoipAwayParticipant = b.getParcelableArrayList("mVoipAwayParticipant");
		mVoipDeclinedParticipant = b.getParcelableArrayList("mVoipDeclinedParticipant");
		mVoipBusyParticipant = b.getParcelableArrayList("mVoipBusyParticipant");
		mVoipSpeakingParticipant = b.getParcelableArrayList("mVoipSpeakingParticipant");
		mVoipUnansweringParticipant = b.getParcelableArrayList("mVoipUnansweringParticipant");
		mVoipFeatureNotAllowedParticipant = b.getParcelableArrayList("mVoipFeatureNotAllowedParticipant");
		
		
		mCallerPhoneItem = in.readParcelable(loader);
	}
	public static final Parcelable.Creator<VoipParticipantList> CREATOR = new Parcelable.Creator<VoipParticipantList>() {
		
		@Override
		public VoipParticipantList[] newArray(int size) {
			return new VoipParticipantList[size];
		}
		
		@Override
		public VoipParticipantList createFromParcel(Parcel source) {
			return new VoipParticipantList(source);
		}
	};
	
}
