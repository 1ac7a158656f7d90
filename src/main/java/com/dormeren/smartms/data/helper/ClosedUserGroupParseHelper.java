/*
 * Turns the nested map received for closed user groups into a ClosedUserGroupModel.
 * getClosedUserGroupModel splits the top-level map into its Subscribers and Groups sections. For
 * each section it asks the private helpers for the New and Modified entries, selected by the two
 * tag constants, and reads the Removed list. Subscriber entries are grouped under platform keys
 * and become Subscriber objects whose fields are copied into ContentValues through
 * Subscriber.keyMap. Group entries become Group objects with their added and removed member lists,
 * and missing branches become empty lists rather than null.
 */
package com.dormeren.smartms.data.helper;

import android.content.ContentValues;
import android.content.Context;

import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.data.item.ClosedUserGroupModel;
import com.dormeren.smartms.data.item.Group;
import com.dormeren.smartms.data.item.Subscriber;
import com.dormeren.smartms.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClosedUserGroupParseHelper {

	private static final String TAG = Logger
			.getTagForClass(ClosedUserGroupParseHelper.class);

	/**
	 * Selector values for the private helpers: 0 picks the "New" branch of a section and 1 the
	 * "Modified" branch; any other value yields an empty list.
	 */
	private static final int NEED_TO_INSERT_TAG = 0;
	private static final int NEED_TO_UPDATE_TAG = 1;

	
	/**
	 * This method used to parse the received cug object map to 
	 * {@link ClosedUserGroupModel} object
	 * 
	 * @param sugMap : this param contain a complete {@link ClosedUserGroupModel} hierarchy using map data structure 
	 * 
	 * @return ClosedUserGroupModel , which is a container for all received data from the server 
	 */

	public static ClosedUserGroupModel getClosedUserGroupModel(
			Map<String, Object> sugMap, Context context) {
		
		// Only a null input returns null; any non-null map produces a model.
		if (sugMap == null) {
			Logger.w(TAG, "getClosedUserGroupModel : sugMap is null");
			return null;
		} else {
			ClosedUserGroupModel ugm = new ClosedUserGroupModel();

			// A value that is not a Map throws ClassCastException here, while the key and value
			// types inside are not checked until they are read.
			Map<String, Object> subscriberMap = (Map<String, Object>) sugMap
					.get("Subscribers");

			Map<String, Object> groupMap = (Map<String, Object>) sugMap
					.get("Groups");
			
			// With no Subscribers section, no subscriber setter is called and the model keeps
			// whatever defaults ClosedUserGroupModel has.
			if (subscriberMap != null) {
				
				// The same section is read four times: platform subscribers and app-not-installed
				// subscribers are collected separately for both New and Modified.
				ArrayList<Subscriber> subscriberNeedToInsert = getSubscriberByTag(
						subscriberMap, NEED_TO_INSERT_TAG);

				ArrayList<Subscriber> subscribersNewAppNotInstalled = getSubscribersAppNotInstalled(
						subscriberMap, NEED_TO_INSERT_TAG);

				ArrayList<Subscriber> subscriberNeedToUpdate = getSubscriberByTag(
						subscriberMap, NEED_TO_UPDATE_TAG);

				ArrayList<Subscriber> subscribersModifiedAppNotInstalled = getSubscribersAppNotInstalled(
						subscriberMap, NEED_TO_UPDATE_TAG);

				// Subscriber removals are typed as strings, unlike the group removals below, which
				// are typed as Object. A missing entry becomes an empty list, so this setter never
				// receives null.
				ArrayList<String> subscribersNeedToDelete = (ArrayList<String>) subscriberMap
						.get("Removed");

				if (subscribersNeedToDelete == null)
					subscribersNeedToDelete = new ArrayList<String>();

				ugm.setSubscribersNeedInsert(subscriberNeedToInsert);
				ugm.setSubscribersNeedUpdate(subscriberNeedToUpdate);
				ugm.setSubscribersNewAppNotInstalled(subscribersNewAppNotInstalled);
				ugm.setSubscribersModifiedAppNotInstalled(subscribersModifiedAppNotInstalled);
				ugm.setSubscribersNeedDelete(subscribersNeedToDelete);
			}

			// Same handling as the subscriber section: with no Groups section, the group setters
			// are not called.
			if (groupMap != null) {

				ArrayList<Group> groupNeedToInsert = getGroupByTag(groupMap,
						NEED_TO_INSERT_TAG);

				ArrayList<Group> groupNeedToUpdate = getGroupByTag(groupMap,
						NEED_TO_UPDATE_TAG);

				ArrayList<Object> groupsNeedToDelete = (ArrayList<Object>) groupMap
						.get("Removed");

				if (groupsNeedToDelete == null)
					groupsNeedToDelete = new ArrayList<Object>();

				ugm.setGroupsNeedInsert(groupNeedToInsert);
				ugm.setGroupsNeedUpdate(groupNeedToUpdate);
				ugm.setGroupsNeedDelete(groupsNeedToDelete);
			}
			// Returned even when both sections are missing, giving a model with no lists set
			// rather than null.
			return ugm;
		}
	}
	
	/**
	 * This method extract a list of {@link Subscriber} objects from map
	 * 
	 * @param subscriberMap map
	 * 
	 * @return {@link ArrayList} of Subscribers objects
	 */
	private static ArrayList<Subscriber> getSubscriberByTag(
			Map<String, Object> subscriberMap, int tagvalue) {
		// This placeholder map is always replaced in the switch, or the method returns before
		// using it.
		Map<String, Object> subscriberTagMap = new HashMap<String, Object>();

		if (subscriberMap == null) {
			return new ArrayList<Subscriber>();
		}

		switch (tagvalue) {
		case NEED_TO_INSERT_TAG:
			subscriberTagMap = (Map<String, Object>) subscriberMap
					.get("New");
			break;

		case NEED_TO_UPDATE_TAG:
			subscriberTagMap = (Map<String, Object>) subscriberMap
					.get("Modified");

			break;
		default:
			return new ArrayList<Subscriber>();
		}

		// The requested branch (New or Modified) may be absent, which gives an empty list.
		if (subscriberTagMap == null) {
			return new ArrayList<Subscriber>();
		}

		// Only ANDROID, IOS and WEBCHAT are read here; the NOT branch of the same map is collected
		// by getSubscribersAppNotInstalled.
		Map<String, Object> subscribersAndroidMap = (Map<String, Object>) subscriberTagMap
				.get("ANDROID");

		ArrayList<Subscriber> subscriberAndroidList = getSubscribersList(
				subscribersAndroidMap, CUGParameter.SubscriberTypeEnum.ANDROID);

		Map<String, Object> subscribersIOSMap = (Map<String, Object>) subscriberTagMap
				.get("IOS");

		ArrayList<Subscriber> subscriberIOSList = getSubscribersList(
				subscribersIOSMap, CUGParameter.SubscriberTypeEnum.IOS);

		Map<String, Object> subscribersWebChatMap = (Map<String, Object>) subscriberTagMap
				.get("WEBCHAT");

		ArrayList<Subscriber> subscriberWebChatList = getSubscribersList(
				subscribersWebChatMap, CUGParameter.SubscriberTypeEnum.WEBCHAT);

		// The result lists Android first, then iOS, then webchat; a missing platform key adds
		// nothing.
		ArrayList<Subscriber> subscribers = new ArrayList<Subscriber>();

		subscribers.addAll(subscriberAndroidList);
		subscribers.addAll(subscriberIOSList);
		subscribers.addAll(subscriberWebChatList);

		return subscribers;
	}

	/**
	 * This method extract a list of {@link Group} objects from map
	 * 
	 * @param groupMap map
	 * 
	 * @return {@link ArrayList} of Group objects
	 */
	private static ArrayList<Group> getGroupByTag(
			Map<String, Object> groupMap, int tagvalue) {
		Map<String, Object> groupMapTagMap = new HashMap<String, Object>();

		if (groupMap == null) {
			return new ArrayList<Group>();
		}

		switch (tagvalue) {
		case NEED_TO_INSERT_TAG:
			groupMapTagMap = (Map<String, Object>) groupMap
					.get("New");
			break;
		case NEED_TO_UPDATE_TAG:
			groupMapTagMap = (Map<String, Object>) groupMap
					.get("Modified");
			break;
		default:
			return new ArrayList<Group>();
		}

		if (groupMapTagMap == null) {
			return new ArrayList<Group>();
		}

		// Each entry of the New or Modified map is one group.
		ArrayList<Group> groupList = getGroupsList(groupMapTagMap);

		if (groupList == null)
			return new ArrayList<Group>();
		else
			return groupList;
	}

	/**
	 * This method extract a list of {@link Subscriber} objects from map.
	 * 
	 * @param subscribersMap map
	 * @param subscriberType the subscriber type
	 * 
	 * 
	 * @return {@link ArrayList} of Subscriber objects
	 */
	private static ArrayList<Subscriber> getSubscribersList(
			Map<String, Object> subscribersMap, CUGParameter.SubscriberTypeEnum subscriberType) {
		ArrayList<Subscriber> subscribers;

		if (subscribersMap == null) {
			return new ArrayList<Subscriber>();
		}

		subscribers = new ArrayList<Subscriber>();

		// Input shape is fqdn -> (msisdn -> field map): each outer key is an fqdn shared by all
		// subscribers under it, and each inner key becomes one Subscriber.
		for (Map.Entry<String, Object> subscribersEntry : subscribersMap.entrySet()) {
			// receive a subscriber fqdn
			String fqdn = subscribersEntry.getKey();

			Map<String, Object> subscribersEntryMap = (Map<String, Object>) subscribersEntry
					.getValue();

			for (Map.Entry<String, Object> entry : subscribersEntryMap.entrySet()) {

				// receive a subscriber packet map
				// ( string , obj ) = ( msisdn , map )
				String msisnd = entry.getKey();
				Map<String, Object> contact = (Map<String, Object>) entry
						.getValue();
				ContentValues contactValues = new ContentValues();

				// Only keys present in Subscriber.keyMap are kept, stored under the mapped name. A
				// value that is not a Double, String or Boolean, such as a nested map or list, is
				// dropped.
				for (String key : contact.keySet()) {
					// if the packet field exists on the Entry parameter keyMap
					if (Subscriber.keyMap.get(key) != null) {
						// A number arriving as Double is truncated to a long and stored as text:
						// 12.0 becomes "12", and 3.7 becomes "3".
						if (contact.get(key) instanceof Double) {
							long number = ((Double) contact.get(key))
									.longValue();
							contactValues.put(Subscriber.keyMap.get(key),
									String.valueOf(number));
						}

						else if (contact.get(key) instanceof String) {
							contactValues.put(Subscriber.keyMap.get(key),
									(String) contact.get(key));
						} else if (contact.get(key) instanceof Boolean) {
							contactValues.put(
									Subscriber.keyMap.get(key),
									(Boolean) contact.get(key) == true ? 1 : 0);
						}
					}
				}

				// The fqdn, msisdn and platform type come from the map keys and the caller, not
				// from the field map.
				Subscriber subs = new Subscriber();
				subs.setContactValues(contactValues);
				subs.setFqdn(fqdn);
				subs.setMsisnd(msisnd);
				subs.setSubscriberType(subscriberType);

				subscribers.add(subs);
			}
		}
		return subscribers;
	}

	/**
	 * This method extract a list of {@link Group} objects from map
	 * 
	 * @param groupsMap map
	 * 
	 * @return {@link ArrayList} of Group objects
	 */
	private static ArrayList<Group> getGroupsList(
			Map<String, Object> groupsMap) {
		ArrayList<Group> groups;

		if (groupsMap == null) {
			return new ArrayList<Group>();
		}
		groups = new ArrayList<Group>();

		// Input shape is groupId -> map with a Name and an optional Subscribers map holding Added
		// and Removed lists of strings.
		for (Map.Entry<String, Object> groupsEntry : groupsMap.entrySet()) {
			Group group = new Group();
			String groupId = groupsEntry.getKey();

			Map<String, Object> groupsEntryMap = (Map<String, Object>) groupsEntry
					.getValue();

			// Name is null when the entry has no Name key, and it is stored unchanged.
			String groupName = (String) groupsEntryMap
					.get("Name");

			Map<String, Object> subscribersGroup = (Map<String, Object>) groupsEntryMap
					.get("Subscribers");

			ArrayList<String> subscribersAdded;
			ArrayList<String> subscribersRemoved;

			// Without a Subscribers entry the added and removed setters are not called, so the
			// Group keeps its defaults for those lists.
			if (subscribersGroup != null) {

				subscribersAdded = (ArrayList<String>) subscribersGroup
						.get("Added");

				if (subscribersAdded == null) {
					subscribersAdded = new ArrayList<String>();
				}

				subscribersRemoved = (ArrayList<String>) subscribersGroup
						.get("Removed");

				if (subscribersRemoved == null) {
					subscribersRemoved = new ArrayList<String>();
				}

				group.setSubscribersAdded(subscribersAdded);
				group.setSubscribersRemoved(subscribersRemoved);
			}
			// The group key must be decimal text: Long.valueOf("42") gives 42, while a non-numeric
			// key throws NumberFormatException, which no method in this class catches.
			group.setGroupId(Long.valueOf(groupId));
			group.setGroupName(groupName);
			groups.add(group);
		}
		return groups;
	}

	/**
	 * This method extract a list of {@link Subscriber} objects from map
	 * 
	 * @param subscriberMap map
	 * 
	 * @return {@link ArrayList} of Subscriber objects
	 */
	private static ArrayList<Subscriber> getSubscribersAppNotInstalled(
			Map<String, Object> subscriberMap, int tagValue) {

		// Starts empty so that a null map or an unknown tag returns an empty list.
		ArrayList<Subscriber> subscribersAppNotInstalled = new ArrayList<Subscriber>();

		if (subscriberMap == null) {
			return subscribersAppNotInstalled;
		}

		Map<String, Object> subscribersMap = new HashMap<String, Object>();

		switch (tagValue) {
		case NEED_TO_INSERT_TAG:
			subscribersMap = (Map<String, Object>) subscriberMap
					.get("New");
			break;
		case NEED_TO_UPDATE_TAG:

			subscribersMap = (Map<String, Object>) subscriberMap
					.get("Modified");
			break;
		default:
			return subscribersAppNotInstalled;
		}

		if (subscribersMap == null) {
			return new ArrayList<Subscriber>();
		}

		// Subscribers without the app are listed under the NOT key and are tagged with
		// SubscriberTypeEnum.NOT.
		Map<String, Object> subscribersAppNotInstalledMap = (Map<String, Object>) subscribersMap
				.get("NOT");

		subscribersAppNotInstalled = getSubscribersList(
				subscribersAppNotInstalledMap, CUGParameter.SubscriberTypeEnum.NOT);

		// getSubscribersList returns a new list on every path, so this check never replaces its
		// result.
		if (subscribersAppNotInstalled == null)
			subscribersAppNotInstalled = new ArrayList<Subscriber>();
		return subscribersAppNotInstalled;
	}
}
