/*
 * Collects one sync change set for subscribers and groups: lists of items to insert, update or
 * delete, plus two lists of subscribers, new or modified, for whom the app is not installed. The
 * constructor starts every list empty, so each getter returns a non-null list until a setter
 * replaces it. Getters hand out the live lists, so callers can add entries to them directly, and
 * setters keep the passed reference as it is rather than a copy.
 */
package com.dormeren.smartms.data.item;

import java.util.ArrayList;

public class ClosedUserGroupModel {

	private ArrayList<Subscriber> subscribersNeedInsert;
	private ArrayList<Subscriber> subscribersNeedUpdate;
	/**
	 * Subscribers to delete are held as String keys, not Subscriber objects.
	 */
	private ArrayList<String> subscribersNeedDelete;

	private ArrayList<Group> groupsNeedInsert;
	private ArrayList<Group> groupsNeedUpdate;
	/**
	 * Typed as Object, so this list accepts any element type; callers decide what key identifies a
	 * group to delete.
	 */
	private ArrayList<Object> groupsNeedDelete;
	
	private ArrayList<Subscriber> subscribersNewAppNotInstalled; 
	private ArrayList<Subscriber> subscribersModifiedAppNotInstalled;

	/**
	 * Every list is created here so a new model can be filled through the getters without null
	 * checks.
	 */
	public ClosedUserGroupModel() {

		subscribersNeedInsert = new ArrayList<Subscriber>();
		subscribersNeedUpdate = new ArrayList<Subscriber>();
		subscribersNeedDelete = new ArrayList<String>();

		groupsNeedInsert = new ArrayList<Group>();
		groupsNeedUpdate = new ArrayList<Group>();
		groupsNeedDelete = new ArrayList<Object>();
		
		subscribersNewAppNotInstalled = new ArrayList<Subscriber>();
		subscribersModifiedAppNotInstalled = new ArrayList<Subscriber>();
	}

	public ArrayList<Subscriber> getSubscribersNeedInsert() {
		return subscribersNeedInsert;
	}

	public void setSubscribersNeedInsert(ArrayList<Subscriber> subscribersNeedToInsert) {
		this.subscribersNeedInsert = subscribersNeedToInsert;
	}

	public ArrayList<Subscriber> getSubscribersNeedUpdate() {
		return subscribersNeedUpdate;
	}

	public void setSubscribersNeedUpdate(ArrayList<Subscriber> subscribersNeedToModified) {
		this.subscribersNeedUpdate = subscribersNeedToModified;
	}

	public ArrayList<String> getSubscribersNeedDelete() {
		return subscribersNeedDelete;
	}

	public void setSubscribersNeedDelete(ArrayList<String> subscribersNeedToRemove) {
		this.subscribersNeedDelete = subscribersNeedToRemove;
	}

	public ArrayList<Group> getGroupsNeedInsert() {
		return groupsNeedInsert;
	}

	public void setGroupsNeedInsert(ArrayList<Group> groupsNeedToInsert) {
		this.groupsNeedInsert = groupsNeedToInsert;
	}

	public ArrayList<Group> getGroupsNeedUpdate() {
		return groupsNeedUpdate;
	}

	public void setGroupsNeedUpdate(ArrayList<Group> groupsNeedToModified) {
		this.groupsNeedUpdate = groupsNeedToModified;
	}

	public ArrayList<Object> getGroupsNeedDelete() {
		return groupsNeedDelete;
	}

	public void setGroupsNeedDelete(ArrayList<Object> groupsNeedToRemove) {
		this.groupsNeedDelete = groupsNeedToRemove;
	}

	public ArrayList<Subscriber> getSubscribersModifiedAppNotInstalled() {
		return subscribersModifiedAppNotInstalled;
	}

	public void setSubscribersModifiedAppNotInstalled(ArrayList<Subscriber> subscribersModifiedAppNotInstalled) {
		this.subscribersModifiedAppNotInstalled = subscribersModifiedAppNotInstalled;
	}

	public ArrayList<Subscriber> getSubscribersNewAppNotInstalled() {
		return subscribersNewAppNotInstalled;
	}

	public void setSubscribersNewAppNotInstalled(ArrayList<Subscriber> subscribersNewAppNotInstalled) {
		this.subscribersNewAppNotInstalled = subscribersNewAppNotInstalled;
	}

	
}
