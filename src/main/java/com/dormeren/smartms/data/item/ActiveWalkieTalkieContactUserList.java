/*
 * Keeps the sets of phones and contacts that take part in a walkie-talkie session: single phones
 * split into attending and invited, group contacts, and a per-group detail map keyed by a long.
 * The phone and contact sets are HashSets, so adding the same item twice keeps one copy, and the
 * list getters hand out fresh ArrayList snapshots whose order is not defined. The set methods
 * merge into the existing sets rather than replace them. The group detail map is the exception: it
 * is shared by reference in both directions.
 */
package com.dormeren.smartms.data.item;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActiveWalkieTalkieContactUserList {

	private Set<PhoneItem> mSingleAttendingPhoneList = new HashSet<PhoneItem>();
	private Set<PhoneItem> mSingleInvitedPhoneList = new HashSet<PhoneItem>();
	private Set<ContactItem> mGroupContactList = new HashSet<ContactItem>();
	/**
	 * Each group key maps to a list of pairs, each pair an integer with a phone; callers reading
	 * it get this same live map.
	 */
	private Map<Long, List<Pair<Integer, PhoneItem>>> mGroupDetailMap = new HashMap<Long, List<Pair<Integer, PhoneItem>>>();

	public List<PhoneItem> getSingleAttendingPhoneList() {
		return new ArrayList<PhoneItem>(mSingleAttendingPhoneList);
	}

	/**
	 * Merges into the current set rather than replacing it, so calling it twice keeps the union; a
	 * null list is ignored.
	 */
	public void setSingleAttendingPhoneList(List<PhoneItem> aSingleAttendingPhoneList) {
		if (aSingleAttendingPhoneList != null)
			mSingleAttendingPhoneList.addAll(aSingleAttendingPhoneList);
	}

	public List<PhoneItem> getSingleInvitedPhoneList() {
		return new ArrayList<PhoneItem>(mSingleInvitedPhoneList);
	}

	public void setSingleInvitedPhoneList(List<PhoneItem> aSingleInvitedPhoneList) {
		if (aSingleInvitedPhoneList != null)
			mSingleInvitedPhoneList.addAll(aSingleInvitedPhoneList);
	}

	public List<ContactItem> getGroupContactList() {
		return new ArrayList<ContactItem>(mGroupContactList);
	}

	/**
	 * Unlike the two phone setters there is no null check, so a null list makes addAll throw
	 * NullPointerException.
	 */
	public void setGroupContactList(List<ContactItem> aGroupContactList) {
		mGroupContactList.addAll(aGroupContactList);
	}

	public Map<Long, List<Pair<Integer, PhoneItem>>> getGroupDetailMap() {
		return mGroupDetailMap;
	}

	/**
	 * Replaces the map reference outright, so the caller's map becomes this object's state and
	 * later changes to it are seen here.
	 */
	public void setGroupDetailMap(Map<Long, List<Pair<Integer, PhoneItem>>> aGroupDetailMap) {
		mGroupDetailMap = aGroupDetailMap;
	}

	/**
	 * Returns false when an equal phone is already attending, because the set holds each item
	 * once.
	 */
	public boolean addToAttending(PhoneItem aPhoneItem) {
		return mSingleAttendingPhoneList.add(aPhoneItem);
	}

	public boolean removeFromAttending(PhoneItem aPhoneItem) {
		return mSingleAttendingPhoneList.remove(aPhoneItem);
	}

	public boolean addToInvited(PhoneItem aPhoneItem) {
		return mSingleInvitedPhoneList.add(aPhoneItem);
	}

	public boolean removeFromInvited(PhoneItem aPhoneItem) {
		return mSingleInvitedPhoneList.remove(aPhoneItem);
	}

}
