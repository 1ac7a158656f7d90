/*
 * Holds a contact-picker state: phones and group or business contacts the user selected, and
 * phones and contacts received from elsewhere. The constructor starts all four lists empty, and
 * getters return the live lists. getCount totals only the two selected lists.
 */
package com.dormeren.smartms.data.item;

import java.util.ArrayList;

public class ContactSelectedModel {

	private ArrayList<PhoneItem> mPhoneSelectedList;

	/**
	 * Read through getContactBusinessContactList and replaced through setGroupBusinessContactList;
	 * the getter and setter names differ.
	 */
	private ArrayList<ContactItem> mGroupContactBusinessSelectedtList;

	private ArrayList<PhoneItem> mPhoneReceivedList;
	
	private ArrayList<ContactItem> mGroupContactBusinessReceivedList;
	

	public ContactSelectedModel() {
		mPhoneSelectedList = new ArrayList<PhoneItem>();
		mGroupContactBusinessSelectedtList = new ArrayList<ContactItem>();
		mPhoneReceivedList = new ArrayList<PhoneItem>();
		mGroupContactBusinessReceivedList = new ArrayList<ContactItem>();
		
	}

	public ArrayList<PhoneItem> getPhoneSelectedList() {
		return mPhoneSelectedList;
	}

	public void setPhoneSelectedList(ArrayList<PhoneItem> phoneSelectedList) {
		this.mPhoneSelectedList = phoneSelectedList;
	}

	public ArrayList<ContactItem> getContactBusinessContactList() {
		return mGroupContactBusinessSelectedtList;
	}

	public void setGroupBusinessContactList(
			ArrayList<ContactItem> contactBusinessContactList) {
		this.mGroupContactBusinessSelectedtList = contactBusinessContactList;
	}

	public ArrayList<PhoneItem> getPhoneReceivedList() {
		return mPhoneReceivedList;
	}

	public void setPhoneReceivedList(ArrayList<PhoneItem> phoneReceivedList) {
		this.mPhoneReceivedList = phoneReceivedList;
	}
	
	public ArrayList<ContactItem> getGroupContactBusinessReceivedList() {
		return mGroupContactBusinessReceivedList;
	}

	public void setGroupContactBusinessReceivedList(
			ArrayList<ContactItem> groupContactBusinessReceivedList) {
		this.mGroupContactBusinessReceivedList = groupContactBusinessReceivedList;
	}
	
	/**
	 * A list a setter replaced with null counts as 0. Three selected phones and two selected
	 * contacts give 5, and received entries are never added in.
	 */
	public int getCount(){
		
		int countPhone = 0;
		
		int countContactGroup = 0;
		
		if (mPhoneSelectedList != null) {
			countPhone = mPhoneSelectedList.size();
		}
		if (mGroupContactBusinessSelectedtList != null) {
			countContactGroup = mGroupContactBusinessSelectedtList.size();
		}
		
		return  (countPhone + countContactGroup);
	}

}
