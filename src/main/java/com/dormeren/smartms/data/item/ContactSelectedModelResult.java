/*
 * Holds a contact selection result: a phone list and a group or business contact list, plus
 * separate lists of added phones and added contacts. All four lists start empty, and setters store
 * the passed reference. getCount totals only the two main lists and leaves out the added lists.
 */
package com.dormeren.smartms.data.item;

import java.util.ArrayList;

public class ContactSelectedModelResult {

	private ArrayList<PhoneItem> mPhoneList;

	/**
	 * Read through getContactBusinessContactList and replaced through setGroupBusinessContactList.
	 */
	private ArrayList<ContactItem> mGroupContactBusinessList;

	private ArrayList<PhoneItem> mPhoneAddedList;
	
	private ArrayList<ContactItem> mGroupContactBusinessAddedList;
	

	public ContactSelectedModelResult() {
		mPhoneList = new ArrayList<PhoneItem>();
		mGroupContactBusinessList = new ArrayList<ContactItem>();
		mPhoneAddedList = new ArrayList<PhoneItem>();
		mGroupContactBusinessAddedList = new ArrayList<ContactItem>();
		
	}

	public ArrayList<PhoneItem> getPhoneList() {
		return mPhoneList;
	}

	public void setPhoneList(ArrayList<PhoneItem> phoneList) {
		this.mPhoneList = phoneList;
	}

	public ArrayList<ContactItem> getContactBusinessContactList() {
		return mGroupContactBusinessList;
	}

	public void setGroupBusinessContactList(
			ArrayList<ContactItem> contactBusinessContactList) {
		this.mGroupContactBusinessList = contactBusinessContactList;
	}

	public ArrayList<PhoneItem> getPhoneAddedList() {
		return mPhoneAddedList;
	}

	public void setPhoneAddedList(ArrayList<PhoneItem> phoneAddedList) {
		this.mPhoneAddedList = phoneAddedList;
	}
	
	public ArrayList<ContactItem> getGroupContactBusinessAddedList() {
		return mGroupContactBusinessAddedList;
	}

	public void setGroupContactBusinessAddedList(
			ArrayList<ContactItem> groupContactBusinessAddedList) {
		this.mGroupContactBusinessAddedList = groupContactBusinessAddedList;
	}
	
	/**
	 * A null list counts as 0; four phones and one contact give 5, whatever the added lists hold.
	 */
	public int getCount(){
		
		int countPhone = 0;
		
		int countContactGroup = 0;
		
		if (mPhoneList != null) {
			countPhone = mPhoneList.size();
		}
		if (mGroupContactBusinessList != null) {
			countContactGroup = mGroupContactBusinessList.size();
		}
		
		return  (countPhone + countContactGroup);
	}

}
