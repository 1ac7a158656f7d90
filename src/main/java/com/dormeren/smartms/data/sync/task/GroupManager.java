/*
 * Applies server-sent group changes to the local contact and thread store. It creates or refreshes
 * group contacts, applies subscriber additions and removals, and hides or deletes groups. A group
 * lives as a ContactItem: group_phone_numbers holds comma-separated international numbers and
 * contact_ids holds space-separated system contact ids, and both are rebuilt from subscriber lists
 * by looking up local phones. When membership changes touch threads linked to the group, a typed
 * ServiceMessage is written with a successful MessageDelivery through saveDeliveryMessage, and
 * thread fields such as active_group and composed_avatar are reset. A true return from
 * updateGroupe or deleteGroup tells the caller the local copy is missing or out of step and the
 * group must be received again.
 */
package com.dormeren.smartms.data.sync.task;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.Group;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.notification.GroupStateNotification;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.HexUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only the Context, so every call reads fresh data through the provider singletons and no
 * group state is kept between calls.
 */
public class GroupManager {

	final static public String TAG = Logger.getTagForClass(GroupManager.class);
	private Context mContext = null;

	/**
	 * The Context is handed to every provider getInstance call and to string resource lookups; it
	 * is not checked for null.
	 */
	public GroupManager(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * Update the group
	 * 
	 * @param contactGroup
	 * @return boolean, false if the group is updated, true if the group does
	 *         not exist locally or has to be received again
	 */
	public boolean updateGroupe(Group contactGroup) {
		// Starts as true so that a group id with no local contact returns true, asking the caller
		// to fetch the whole group; it becomes false only after the local contact is updated.
		boolean result = true;
		ContentValues contentValues = new ContentValues();
		// ====== update group name
		String newName = contactGroup.getGroupName();
		// The name is staged only when non-empty, so an update carrying just membership changes
		// keeps the stored name.
		if (!StringUtil.isEmpty(newName)) {
			contentValues = updateName(newName, contentValues);
		}
		ArrayList<String> newSubscribers = contactGroup.getSubscribersAdded();
		ArrayList<String> removedSubscribers = contactGroup
				.getSubscribersRemoved();
		long groupId = contactGroup.getGroupId();
		// A null result means the group is not stored locally, and the method returns true without
		// writing anything.
		ContactItem localContactGroup = ContactDataProvider.getInstance(
				mContext).getContactByGroupId(groupId);
		if (localContactGroup != null) {
			String groupPhoneNumbers = localContactGroup
					.getGroupPhoneNumbers();
			// ==== when update a group, if there's no update of newSubscribers
			// or removedSubscribers then don't need to run the update
			// phone numbers
			if ((removedSubscribers == null || removedSubscribers.size() == 0)
					&& (newSubscribers == null || newSubscribers.size() == 0)) {
				// Put nothing
			} else if (StringUtil.isEmpty(groupPhoneNumbers)) {
				// no local phone numbers to update
			} else {
				// This mutable list is shared by both helpers below, which edit it in place.
				// Removals run before additions, so a number removed and re-added in one update
				// ends up present: removal drops it, then the add helper finds it absent and
				// appends it. With additions first, the add helper would see it already present
				// and return true.
				ArrayList<String> oldPhoneNumbersList = convertPhoneNumberStringToArrayList(groupPhoneNumbers);
				// first remove then add new ones
				if (removedSubscribers != null
						&& removedSubscribers.size() != 0) {
					// Returning here skips the updateContact call below, so the staged name and
					// number changes are not written. Any removals already processed have still
					// saved their service messages and notifications.
					if (updateGroupRemovedSubscribers(removedSubscribers,
							oldPhoneNumbersList, contactGroup)) {
						return true;
					}
				}
				// The add helper appends accepted numbers to oldPhoneNumbersList, and returns true
				// when a number has no local phone or contact or is already listed.
				if (newSubscribers != null && newSubscribers.size() != 0
						&& updateGroupAddedSubscribers(newSubscribers,
								oldPhoneNumbersList, contactGroup)) {
					return true;
				}

				// Rebuilds both stored strings from the edited list. Each number is normalised and
				// kept only if a local PhoneItem exists, so members unknown on this device drop
				// out of group_phone_numbers and contact_ids.
				Pair<String, String> phoneNumbersAndContatIdsUpdatedPair = phoneNumbersFromArrayListToSting(oldPhoneNumbersList);
				contentValues.put("group_phone_numbers",
						phoneNumbersAndContatIdsUpdatedPair.first);
				contentValues
						.put("contact_ids",
								phoneNumbersAndContatIdsUpdatedPair.second);
				// photo_uri is emptied whenever the membership strings are rewritten.
				contentValues.put("photo_uri", "");
			}// else
			// Runs with whatever was staged. That may be an empty ContentValues when there is no
			// new name and no subscriber change, or when the stored number list is empty.
			ContactDataProvider.getInstance(mContext).updateContact(
					localContactGroup, contentValues);
			result = false;
		}
		return result;
	}// updateGroupe

	/**
	 * Delete the group
	 * 
	 * @param groupsNeedDelete
	 * @return boolean, true if a group to delete does not exist locally,
	 *         otherwise false
	 */
	public boolean deleteGroup(ArrayList<Object> groupsNeedDelete) {
		// Never set to true. True is returned only through the early return below, once an id has
		// no local contact, and the ids after it are left unprocessed.
		boolean result = false;
		if (groupsNeedDelete != null && groupsNeedDelete.size() != 0) {
			PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext)
					.getMyPhone();
			for (Object groupId : groupsNeedDelete) {
				// Only Double entries are handled and any other element type is skipped. longValue
				// truncates, so 42.0 becomes group id 42.
				if (groupId instanceof Double) {
					Double doubleId = (Double) groupId;
					ContactItem contactItem = ContactDataProvider.getInstance(
							mContext).getContactByGroupId(doubleId.longValue());
					if (contactItem != null) {
						// The notification needs two conditions: the contact-notification setting
						// is on, and the user's international number is one of the stored
						// comma-separated members.
						boolean isEnableNewContactNotification = SmartMsPreference
								.getInstance(mContext)
								.getBoolean(
										"setting_notification_enable_contact_notification",
										SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION);
						if (isEnableNewContactNotification) {
							String groupPhoneNumbers = contactItem
									.getGroupPhoneNumbers();
							// Splitting and comparing whole entries means the number must match a
							// member exactly, not just appear inside the string.
							if (StringUtil.isStringExistInStringArray(groupPhoneNumbers.split(","), myPhoneItem.getInternationalNumber())) {
								Group group = new Group();
								group.setGroupId(doubleId.longValue());
								GroupStateNotification notification = new GroupStateNotification(
										mContext, group);
								notification.showNotification();
							}
						}
						// Deletion or hiding runs whether or not a notification was shown.
						handleDeleteGroup(contactItem);
					} else {
						return true;
					}
				}
			}
		} else {
			Logger.d(TAG, "deleteGroup : no group to delete");
		}
		return result;
	}

	/**
	 * When isFullCug is true, the list is treated as the complete set of groups. Local visible
	 * groups missing from it are removed first, and no notifications are shown for this pass.
	 */
	public void insertNewGroups(ArrayList<Group> groupsNeedInsert,
			boolean isFullCug) {
		if (groupsNeedInsert != null && groupsNeedInsert.size() != 0) {
			// handle Dirty status
			if (isFullCug) {
				// Runs before the loop, so the set of local group ids it compares against reflects
				// the store before any group in this batch is inserted or unhidden.
				handleDeleteNotSyncedGroup(groupsNeedInsert);
			}
			// loop on groups
			for (Group group : groupsNeedInsert) {
				String groupName = group.getGroupName();
				long groupId = group.getGroupId();
				// get associated global numbers & associated contact ids and
				// set them to ContentValues
				Pair<String, String> pairGroupPhoneNumbers = getOrderedGroupPhoneNumbersAndContactIDs(group);
				// verify if it exist in local
				ContactItem contactGroup = ContactDataProvider.getInstance(
						mContext).getContactByGroupId(groupId);
				// Existing group: if hidden it is unhidden and its threads get state messages,
				// then its fields are overwritten with the server values.
				if (contactGroup != null) {
					Logger.d(TAG,
							"insertNewGroups : group " + groupName
									+ " already exist.");
					// check if the group is hidden
					if (contactGroup.isHidden()) {
						// update to display the group again
						ContentValues valuesContact = new ContentValues();
						// Making the contact visible again comes before the thread work, which
						// then writes messages for the re-shown group.
						valuesContact.put("hidden", LocalDB.TableContacts.NOT_HIDDEN);
						ContactDataProvider.getInstance(mContext)
								.updateContact(contactGroup, valuesContact);
						// get all related threads
						Set<String> threadIdSet = getRelatedThreadToGroup(contactGroup);
						if (threadIdSet != null) {
							for (String threadId : threadIdSet) {
								ThreadItem threadItem = ThreadDataProvider
										.getInstance(mContext).getThreadById(
												threadId);
								String groupPhoneNumbers = pairGroupPhoneNumbers.first;
								// With no resolvable members, no thread is changed and no message
								// is written.
								if (!StringUtil.isEmpty(groupPhoneNumbers)) {
									PhoneItem myPhoneItem = PhoneDataProvider
											.getInstance(mContext).getMyPhone();
									// When We
									// are Added
									if (StringUtil.isStringExistInStringArray(groupPhoneNumbers.split(","),
											myPhoneItem.getInternationalNumber())) {
										// The user is a member again, so the thread is
										// re-activated, its avatar cleared, and an "added me"
										// message logged under the group's name.
										ContentValues valuesThread = new ContentValues();
										valuesThread
												.put("active_group",
														LocalDB.TableThreads.GROUP_ACTIVE);
										valuesThread.put(
												"composed_avatar",
												"");
										ThreadDataProvider.getInstance(mContext)
												.updateThread(threadItem,
														valuesThread);
										// add message group added
										ServiceMessage addGroupMessage = new ServiceMessage();
										addGroupMessage._setThreadId(threadId);
										addGroupMessage
												._setGroupId(String
														.valueOf(groupId));
										addGroupMessage
												._setLocalDate(String
														.valueOf(System
																.currentTimeMillis()));
										// The server date copies the local date, so both
										// timestamps of this locally created message are equal.
										addGroupMessage
												._setServerDate(addGroupMessage
														.getLocalDate());
										addGroupMessage
												._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP);
										String address = contactGroup
												.getContactName();
										saveDeliveryMessage(addGroupMessage,
												address);

									} else {
										// When Another phone is added
										// in an existing hidden group
										if (threadItem.isActiveGroup()) {
											ServiceMessage addGroupMessage = new ServiceMessage();
											addGroupMessage
													._setThreadId(threadId);
											addGroupMessage
													._setGroupId(String
															.valueOf(groupId));
											addGroupMessage
													._setLocalDate(String
															.valueOf(System
																	.currentTimeMillis()));
											addGroupMessage
													._setServerDate(addGroupMessage
															.getLocalDate());
											addGroupMessage
													._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD);

											String address = contactGroup
													.getContactName();
											saveDeliveryMessage(
													addGroupMessage, address);
											// update avatar
											ContentValues valuesThread = new ContentValues();
											valuesThread
													.put("composed_avatar",
															"");
											ThreadDataProvider.getInstance(
													mContext).updateThread(
													threadItem, valuesThread);
										}
									}
								}
							}
						}// if threadIdSet
					}// is hidden
					// Runs for every existing group, hidden or not. Name, members, ids and sort
					// key are replaced with this batch's values. The group name must be non-empty,
					// as substring(0,1) needs a character; "team" gives the sort key "T".
					ContentValues valuesContact = new ContentValues();
					valuesContact.put("contact_group_name",
							groupName);
					valuesContact.put("display_name",
							groupName);
					valuesContact.put("group_phone_numbers",
							pairGroupPhoneNumbers.first);
					valuesContact.put("contact_ids",
							pairGroupPhoneNumbers.second);
					valuesContact.put("sort_key",
							groupName.toUpperCase().substring(0, 1));
					long resultUpdateContact = ContactDataProvider.getInstance(
							mContext).updateContact(contactGroup,
							valuesContact);

					// Fills the added and removed subscriber names on the Group before the
					// notification below is built from it. It runs even when the contact update
					// changed no row.
					handleNewGroupSubscriberNames(mContext, group);
					// A positive row count is taken as success; with zero rows no notification is
					// considered.
					if (resultUpdateContact > 0) {
						// do not send notification in case of full cug sync
						if (!isFullCug) {
							// Show a notification if the user's phone is on the
							// new list of group members
							PhoneItem myPhoneItem = PhoneDataProvider
									.getInstance(mContext).getMyPhone();
							// The notification is limited to groups whose resolved member list
							// contains the user's own international number.
							if (pairGroupPhoneNumbers.first != null
									&& StringUtil.isStringExistInStringArray(pairGroupPhoneNumbers.first.split(","),
											myPhoneItem.getInternationalNumber())) {
								boolean isEnableNewContactNotification = SmartMsPreference
										.getInstance(mContext)
										.getBoolean(
												"setting_notification_enable_contact_notification",
												SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION);
								if (isEnableNewContactNotification) {
									// The third argument true matches the "group add" state used
									// by updateGroupAddedSubscribers.
									GroupStateNotification notification = new GroupStateNotification(
											mContext, group, true);
									notification.showNotification();
								}
							}
						}
					}
				} else {
					// CreateContact
					String groupSystemContactId = ContactDataProvider
							.getInstance(mContext)
							.generateInternalSystemContactId();
					// New group: a fresh internal system contact id is generated, and the contact
					// is filled from the server data and resolved members.
					ContactItem contactItem = new ContactItem(
							groupSystemContactId);
					contactItem._setGroupName(groupName);
					contactItem._setContactName(groupName);
					contactItem
							._setGroupPhoneNumbers(pairGroupPhoneNumbers.first);
					contactItem._setContactIds(pairGroupPhoneNumbers.second);
					// The flag setters mark the contact as a visible group pushed from the server
					// with an empty version.
					contactItem._setTotrInstalled(true);
					contactItem._setHidden(false);
					contactItem._setPushedFromServer(true);
					contactItem._setSortKey(groupName.toUpperCase().substring(
							0, 1));
					contactItem._setGroupId(groupId);
					contactItem._setGroup(true);
					contactItem._setVersion("");
					// A positive result from addContact is treated as a successful insert, which
					// gates the notification below.
					long resultAddContact = ContactDataProvider.getInstance(
							mContext).addContact(contactItem);

					handleNewGroupSubscriberNames(mContext, group);
					if (resultAddContact > 0) {
						// do not send notification in case of full cug sync
						if (!isFullCug) {
							// Show a notification if the user's phone is on the
							// new list of group members
							PhoneItem myPhoneItem = PhoneDataProvider
									.getInstance(mContext).getMyPhone();
							if (pairGroupPhoneNumbers.first != null
									&& StringUtil.isStringExistInStringArray(pairGroupPhoneNumbers.first.split(","),
											myPhoneItem.getInternationalNumber())) {
								boolean isEnableNewContactNotification = SmartMsPreference
										.getInstance(mContext)
										.getBoolean(
												"setting_notification_enable_contact_notification",
												SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION);
								if (isEnableNewContactNotification) {
									GroupStateNotification notification = new GroupStateNotification(
											mContext, group, true);
									notification.showNotification();
								}
							}
						}
					}
				}
			}// for groups
		} else {
			Logger.d(TAG, "insertNewGroups : no group to insert");
		}
	}// insertNewGroups

	/**
	 * Finds visible local groups that are absent from the received full list and hides or deletes
	 * them.
	 */
	private void handleDeleteNotSyncedGroup(ArrayList<Group> groupsNeedInsert) {
		Logger.d(TAG,
				"handleDeleteNotSyncedGroup : checking if we are in dirty status...");
		// if we insert all groups, we have check if there are some dirty groups
		// and delete or hide them
		List<Long> groupIds = ContactDataProvider.getInstance(mContext)
				.getAllGroupIdsNotHidden();
		// if there is no groups return rapidly
		if (groupIds != null && groupIds.size() != 0) {
			// loop on groups received from server to get only the groups which
			// not exist in the cursor
			for (Group group : groupsNeedInsert) {
				// Narrows the local ids to those the server did not send. For example, local [5,
				// 7, 9] and received [7, 9, 11] leave [5].
				if (groupIds.contains(group.getGroupId())) {
					// Long.valueOf forces List.remove(Object). Passing the raw long would select
					// remove(int index) and drop an element by position instead.
					groupIds.remove(Long.valueOf(group.getGroupId()));
				}
			}
			if (groupIds.size() != 0) {
				Logger.d(TAG,
						"handleDeleteNotSyncedGroup : We are in dirty status, delete all not synced contact group ("
								+ groupIds.size() + " not synced group(s))");
				// The result is only logged; failures do not stop the insert loop.
				boolean result = deleteNotSyncGroup(groupIds);
				if (result) {
					Logger.d(TAG,
							"handleDeleteNotSyncedGroup : "
									+ groupIds.size()
									+ " not synced contact group are successfully deleted");
				} else {
					Logger.d(TAG,
							"handleDeleteNotSyncedGroup : an error occurred when delete not synced contact group");
				}
			}
		}
	}

	/**
	 * Hides or deletes a group contact, writes a removal service message in each thread that
	 * references it, strips it from each thread's group_contact_ids, then clears its stored
	 * members. Returns whether the hide or delete step succeeded.
	 */
	private boolean handleDeleteGroup(ContactItem contactItem) {
		PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext)
				.getMyPhone();
		// Related threads are read before hiding or deleting. Their presence decides between the
		// two, and their ids drive the per-thread pass.
		List<ThreadItem> relatedThread = ThreadDataProvider.getInstance(
				mContext).getRelatedThreadsBySystemContactId(
				contactItem.getSystemContactId());
		Pair<Boolean, Set<String>> deletResultThreadIdPair = deleteOrHideContact(
				contactItem, relatedThread);
		boolean result = deletResultThreadIdPair.first;
		Set<String> threadIdSet = deletResultThreadIdPair.second;
		// Empty when the contact was deleted outright, because deletion happens only when no
		// thread references it.
		for (String threadId : threadIdSet) {
			List<ContactItem> contactGroupInThread = ThreadDataProvider
					.getInstance(mContext).getContactsItemInThread(threadId);
			List<PhoneItem> recipientsInThread = ThreadDataProvider
					.getInstance(mContext).getPhonesItemInThread(threadId);
			ThreadItem threadItem = ThreadDataProvider.getInstance(mContext)
					.getThreadById(threadId);

			ServiceMessage serviceMessage = new ServiceMessage();
			serviceMessage._setThreadId(threadId);
			String adress = null;
			serviceMessage._setLocalDate(String.valueOf(System
					.currentTimeMillis()));
			serviceMessage._setServerDate(serviceMessage.getLocalDate());
			ContentValues valuesThread = new ContentValues();
			// When the thread lists no group contacts, no message type is set here and adress
			// stays null; only the group_contact_ids and avatar updates apply.
			if (contactGroupInThread != null
					&& contactGroupInThread.size() > 0) {
				// Single-group thread, three outcomes: user in the group and not a direct
				// recipient gives "removed with me" and an inactive thread; user in the group and
				// a direct recipient gives "conversation only group"; user not in the group gives
				// "removed without me".
				if (contactGroupInThread.size() == 1) {
					List<PhoneItem> phoneNumbersInGroup = ContactDataProvider
							.getInstance(mContext).getPhoneNumbersInGroup(
									contactGroupInThread.get(0), false);
					boolean isExistPhoneItemInListPhoneItems = RecipientUtil
							.isExistPhoneItemInListPhoneItems(phoneNumbersInGroup,
									myPhoneItem);
					if (isExistPhoneItemInListPhoneItems
							&& !recipientsInThread.contains(myPhoneItem)) {
						// I am in the group but not a direct recipient of the
						// thread, the thread is no longer an active group
						serviceMessage
								._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME);
						adress = contactItem.getGroupName();
						valuesThread
								.put("active_group", LocalDB.TableThreads.GROUP_INACTIVE);
					} else if (isExistPhoneItemInListPhoneItems
							&& true == recipientsInThread.contains(myPhoneItem)) {
						serviceMessage
								._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_ONLY_GROUP);
						adress = contactItem.getGroupName();
					} else {
						serviceMessage
								._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUPE_REMOVED_WITHOUT_ME);
						adress = contactItem.getGroupName();
					}
				} else {
					// Several groups in the thread: collect the other groups, excluding this one,
					// whose member list still contains the user's number.
					List<ContactItem> groupInCurrentThreadWithMe = new ArrayList<ContactItem>();
					for (ContactItem currentContactItem : contactGroupInThread) {
						if (!currentContactItem.equals(contactItem)) {
							String groupPhoneNumbers = currentContactItem
									.getGroupPhoneNumbers();
							if (!StringUtil.isEmpty(groupPhoneNumbers)
									&& StringUtil.isStringExistInStringArray(groupPhoneNumbers.split(","), myPhoneItem.getInternationalNumber())) {
								groupInCurrentThreadWithMe
										.add(currentContactItem);
							}
						}
					}
					// if another group of the thread still contains me, or I
					// am a recipient of the thread, don't add the message of
					// type 8
					if (groupInCurrentThreadWithMe.size() == 0
							&& !recipientsInThread.contains(myPhoneItem)) {
						serviceMessage
								._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME);
						adress = contactItem.getGroupName();
						// Even then, a thread whose owner field equals TableThreads.OWNER keeps
						// its active_group value.
						if (threadItem.getOwner() != LocalDB.TableThreads.OWNER) {
							valuesThread.put(
									"active_group", LocalDB.TableThreads.GROUP_INACTIVE);
						}
					} else {
						serviceMessage
								._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUPE_REMOVED_WITHOUT_ME);
						adress = contactItem.getGroupName();
					}
				}
			}
			// save deleted message
			saveDeliveryMessage(serviceMessage, adress);
			// delete group contact ids from thread
			String groupContactIds = threadItem.getGroupContactIds();
			// Removes this group's system contact id from the thread's group id list. The
			// recipient count is passed along with it.
			String newGroupContactIds = RecipientUtil
					.removeContactIdFromListGroupRecipientThread(
							groupContactIds,
							contactItem.getSystemContactId(),
							recipientsInThread.size());

			valuesThread.put("group_contact_ids",
					newGroupContactIds);
			valuesThread.put("composed_avatar", "");
			ThreadDataProvider.getInstance(mContext).updateThread(threadItem,
					valuesThread);
		}// threadIdSet
		// Members and ids are cleared after the thread pass on both paths, so a hidden group keeps
		// no membership data.
		ContentValues valuesContact = new ContentValues();
		valuesContact.put("group_phone_numbers", "");
		valuesContact.put("contact_ids", "");
		ContactDataProvider.getInstance(mContext).updateContact(contactItem,
				valuesContact);
		return result;
	}

	/**
	 * Returns true only if every found group was hidden or deleted successfully; ids with no local
	 * contact are skipped and do not count as failures.
	 */
	private boolean deleteNotSyncGroup(List<Long> groupsIds) {
		boolean result = true;
		if (groupsIds != null && groupsIds.size() != 0) {
			for (Long groupId : groupsIds) {
				ContactItem contactItem = ContactDataProvider.getInstance(
						mContext).getContactByGroupId(groupId);
				if (contactItem != null) {
					// The call is placed before && so it still runs for the remaining groups after
					// an earlier failure; with result first, short-circuiting would skip them.
					result = handleDeleteGroup(contactItem) && result;
				}
			}
		} else {
			Logger.d(TAG, " no group to delete");
		}
		return result;
	}

	// set added and removed names on GroupItem
	private void handleNewGroupSubscriberNames(Context context, Group group) {
		ArrayList<String> subscribersRemoved = group.getSubscribersRemoved();
		ArrayList<String> subscribersAdded = group.getSubscribersAdded();
		// removed names
		if (subscribersRemoved.size() != 0) {
			group.setRemovedSubscribersNames(getListName(subscribersRemoved,
					context));
		}
		// added names
		if (subscribersAdded.size() != 0) {
			group.setAddedSubscribersNames(getListName(subscribersAdded,
					context));
		}
	}

	// get a list of names from a list of numbers
	private String getListName(ArrayList<String> listNumber, Context context) {
		PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext)
				.getMyPhone();
		boolean isMeExist = false;
		StringBuffer sbListFirstNameLastAdded = new StringBuffer();
		if (listNumber != null && listNumber.size() != 0) {
			for (int i = 0; i < listNumber.size(); i++) {
				String itemAddedNumber = listNumber.get(i);
				// The prefix is added only when no "+" appears anywhere in the number, so numbers
				// already in "+" form pass unchanged.
				if (!itemAddedNumber.contains("+")) {
					StringBuffer sb = new StringBuffer();
					sb.append("+");
					sb.append(itemAddedNumber);
					itemAddedNumber = sb.toString();
				}
				// filter me number
				if (itemAddedNumber.equals(myPhoneItem
						.getInternationalNumber())) {
					isMeExist = true;
				} else {
					// get PhoneItemAdded
					PhoneItem phoneItemAdded = PhoneDataProvider.getInstance(
							context).getPhoneItemByNumber(itemAddedNumber);
					// get contactItemAdded
					ContactItem contactItemAdded = phoneItemAdded == null ? null
							: ContactDataProvider.getInstance(context)
									.getContactBySystemContactId(
											phoneItemAdded.getSystemContactId());
					// fill list added name
					if (sbListFirstNameLastAdded.length() > 0) {
						sbListFirstNameLastAdded.append(",");
					}
					// A number with no local phone or contact falls back to the "+"-prefixed
					// number itself.
					if (contactItemAdded != null) {
						sbListFirstNameLastAdded
								.append(contactItemAdded.getFirstName());
						sbListFirstNameLastAdded.append(" ");
						sbListFirstNameLastAdded.append(contactItemAdded
								.getLastName());
					} else {
						sbListFirstNameLastAdded.append(itemAddedNumber);
					}
				}
			}
			// add me name in first position
			if (isMeExist) {
				// A comma follows the user's entry only when the list has more than one number. If
				// all entries are the user's own, this can still leave a trailing comma with
				// nothing after it.
				if (listNumber.size() > 1) {
					sbListFirstNameLastAdded.insert(
							0,
							context.getString(R.string.notification_group_me)
									+ ",");
				} else {
					sbListFirstNameLastAdded.insert(0,
							context.getString(R.string.notification_group_me));
				}
			}
			return sbListFirstNameLastAdded.toString();
		} else {
			return sbListFirstNameLastAdded.toString();
		}
	}// getListName

	// get the associated global phone numbers & associated contact ids, this
	// function crop local numbers and verify if number exist on database and
	// return the correspondent internationalNumber and SystemContactID
	private Pair<String, String> getOrderedGroupPhoneNumbersAndContactIDs(
			Group group) {
		// Only subscribersAdded feeds the result, so this reflects the members the server listed
		// as added for this group.
		List<String> addedSubscriberPhoneNumbers = group.getSubscribersAdded();
		List<String> recipientNumberList = null;
		List<String> systemContactIdList = null;
		// check if this phoneNumber exist Local and add it to list
		// containing all local international phone numbers
		for (String phoneNumber : addedSubscriberPhoneNumbers) {

			// get an international number from the local cropped numbers sent
			// by the server
			phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(
					mContext, phoneNumber);
			// Numbers without a local PhoneItem are dropped. Both lists stay null if nothing
			// matches and are passed on as null to the ordering helpers.
			PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext)
					.getPhoneItemByNumber(phoneNumber);
			// verify if the contact exist in local
			if (phoneItem != null) {
				if (recipientNumberList == null) {
					recipientNumberList = new ArrayList<String>();
				}
				recipientNumberList.add(phoneNumber);
				String systemContactId = phoneItem.getSystemContactId();
				// A phone with an empty system contact id still contributes its number, so the two
				// result strings can have different lengths.
				if (!StringUtil.isEmpty(systemContactId)) {
					if (systemContactIdList == null) {
						systemContactIdList = new ArrayList<String>();
					}
					systemContactIdList.add(systemContactId);
				}
			}
		}
		String orderedPhoneNumbers = RecipientUtil
				.getOrderedPhoneNumberList(recipientNumberList,
						",");
		String orderedSystemContactIds = ContactUtil
				.getOrderedSystemContactIds(systemContactIdList,
						" ");
		return new Pair<String, String>(orderedPhoneNumbers,
				orderedSystemContactIds);
	}// getOrderedGroupPhoneNumbersAndContactIDs

	/**
	 * Removes each listed number from oldPhoneNumbersList, notifies when the user is removed, and
	 * writes a leave message in each related thread. It returns true at the first number not in
	 * the stored list; numbers before it have already been applied.
	 */
	private boolean updateGroupRemovedSubscribers(
			ArrayList<String> removedSubscribers,
			ArrayList<String> oldPhoneNumbersList, Group contactGroup) {
		long groupId = contactGroup.getGroupId();
		ContactItem localContactGroup = ContactDataProvider.getInstance(
				mContext).getContactByGroupId(groupId);
		PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext)
				.getMyPhone();
		for (String subscriberNeedRemove : removedSubscribers) {
			String phoneNumber = PhoneNumberUtil
					.getInternationalNumberFromServer(mContext,
							subscriberNeedRemove);
			if (!oldPhoneNumbersList.contains(phoneNumber)) {
				// group is updated but we need to fire recieveGroup
				// later
				return true;
			}
			// The user-removed notification needs the setting on, a group id other than -1, and a
			// case-insensitive match with the user's international number.
			boolean isEnableNewContactNotification = SmartMsPreference
					.getInstance(mContext)
					.getBoolean(
							"setting_notification_enable_contact_notification",
							SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION);
			// if user has been removed
			if (isEnableNewContactNotification
					&& contactGroup.getGroupId() != -1
					&& phoneNumber
							.equalsIgnoreCase(myPhoneItem
									.getInternationalNumber())) {
				// create group state notification group removed
				GroupStateNotification notification = new GroupStateNotification(
						mContext, contactGroup, false);
				notification.showNotification();
			}
			// Removes the first matching entry, which changes the list the caller later turns back
			// into stored strings.
			oldPhoneNumbersList.remove(phoneNumber);
			// -----state messages
			// get related threads
			Set<String> setThreadId = getRelatedThreadToGroup(localContactGroup);
			if (setThreadId != null) {
				for (String threadId : setThreadId) {
					// -------state messages
					ThreadItem thread = ThreadDataProvider.getInstance(mContext)
							.getThreadById(threadId);
					ServiceMessage leaveGroupMessage = new ServiceMessage();
					leaveGroupMessage._setThreadId(threadId);
					leaveGroupMessage._setGroupId(String.valueOf(groupId));
					leaveGroupMessage._setLocalDate(String.valueOf(System
							.currentTimeMillis()));
					leaveGroupMessage._setServerDate(leaveGroupMessage
							.getLocalDate());
					// Routes to the user-removed or other-member-removed handler. Each one picks
					// the message type and address and updates the thread.
					if (phoneNumber.equals(myPhoneItem
							.getInternationalNumber())) {
						// the user is removed from the group
						updateGroupRemovedMe(thread, leaveGroupMessage,
								localContactGroup);
					} else {
						// another member is removed from the group
						updateGroupRemovedOther(thread, leaveGroupMessage,
								localContactGroup, phoneNumber);
					}
				}// thread set
			}// thread set not null
		}// for
		return false;
	}// removes

	/**
	 * Appends each new number to oldPhoneNumbersList and writes an "added" message in each related
	 * thread. Returns true, stopping at that number, when a number has no local phone, no local
	 * contact, or is already a member. The local group contact must exist, since its system
	 * contact id is read directly.
	 */
	private boolean updateGroupAddedSubscribers(
			ArrayList<String> newSubscribers,
			ArrayList<String> oldPhoneNumbersList, Group contactGroup) {
		long groupId = contactGroup.getGroupId();
		ContactItem localContactGroup = ContactDataProvider.getInstance(
				mContext).getContactByGroupId(groupId);
		PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext)
				.getMyPhone();
		// Threads are read once before the loop and reused for every added number.
		List<ThreadItem> relatedThread = ThreadDataProvider.getInstance(
				mContext).getRelatedThreadsBySystemContactId(
				localContactGroup.getSystemContactId());
		for (String subscriberNeedAdd : newSubscribers) {
			String phoneNumber = PhoneNumberUtil
					.getInternationalNumberFromServer(mContext,
							subscriberNeedAdd);
			PhoneItem currentPhoneItem = PhoneDataProvider.getInstance(mContext)
					.getPhoneItemByNumber(phoneNumber);
			if (currentPhoneItem == null) {
				// group is updated but we need to fire recieveGroup
				// later
				return true;
			}
			ContactItem currentContactItem = ContactDataProvider.getInstance(
					mContext).getContactBySystemContactId(
					currentPhoneItem.getSystemContactId());
			if (currentContactItem == null) {
				// group is updated but we need to fire recieveGroup
				// later
				return true;
			}
			if (oldPhoneNumbersList.contains(phoneNumber)) {
				// group is updated but we need to fire recieveGroup
				// later
				return true;
			}
			// Appended only after all three checks pass, so a rejected number never reaches the
			// stored list.
			oldPhoneNumbersList.add(phoneNumber);
			// -----state message group add
			if (relatedThread != null && relatedThread.size() > 0) {
				for (ThreadItem threadItem : relatedThread) {
					List<ContactItem> groupContactInThread = ThreadDataProvider
							.getInstance(mContext).getContactsItemInThread(
									threadItem.getId());
					List<PhoneItem> recipientInThread = ThreadDataProvider
							.getInstance(mContext).getPhonesItemInThread(
									threadItem.getId());
					// add message group added
					ServiceMessage addGroupMessage = new ServiceMessage();
					addGroupMessage._setThreadId(threadItem.getId());
					addGroupMessage._setGroupId(String.valueOf(groupId));
					addGroupMessage._setLocalDate(String.valueOf(System
							.currentTimeMillis()));
					addGroupMessage._setServerDate(addGroupMessage
							.getLocalDate());
					ContentValues valuesThread = new ContentValues();
					if (groupContactInThread != null
							&& groupContactInThread.size() > 0) {
						List<ContactItem> groupInCurrentThreadWithCurrentPhone = new ArrayList<ContactItem>();
						for (ContactItem contactItem : groupContactInThread) {
							String groupPhoneNumbers = contactItem
									.getGroupPhoneNumbers();
							// A plain substring test against the stored string. The group contact
							// being updated still holds its old members here, because its stored
							// fields are written only after both helpers return.
							if (!StringUtil.isEmpty(groupPhoneNumbers)
									&& groupPhoneNumbers.contains(phoneNumber)) {
								groupInCurrentThreadWithCurrentPhone
										.add(contactItem);
							}
						}
						String address = null;
						// Four cases. If the number is already in another listed group or is a
						// direct recipient: for the user, "added me"; for another member, "added
						// user with existing group" addressed "groupName,number". Otherwise: for
						// the user, "added me" and the thread is re-activated; for another member,
						// "added user to group" addressed to the number.
						if (groupInCurrentThreadWithCurrentPhone.size() > 0
								|| recipientInThread
										.contains(currentPhoneItem)) {
							if (phoneNumber
									.equalsIgnoreCase(myPhoneItem
											.getInternationalNumber())) {
								addGroupMessage
										._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP);
								address = localContactGroup.getContactName();
							} else {
								addGroupMessage
										._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_WITH_EXIST_GROUP);
								address = localContactGroup.getContactName()
										+ "," + phoneNumber;
							}
						} else {
							if (phoneNumber
									.equalsIgnoreCase(myPhoneItem
											.getInternationalNumber())) {
								addGroupMessage
										._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP);
								valuesThread.put(
										"active_group", LocalDB.TableThreads.GROUP_ACTIVE);
								address = localContactGroup.getContactName();
							} else {
								addGroupMessage
										._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_TO_GROUP);
								address = phoneNumber;
							}
						}// else
						// Saved only inside the group-contact branch; threads with no group
						// contacts get neither a message nor an avatar reset.
						saveDeliveryMessage(addGroupMessage, address);
						// update avatar
						valuesThread.put("composed_avatar", "");
						ThreadDataProvider.getInstance(mContext).updateThread(
								threadItem, valuesThread);
					}
				}// for 
			}
		}// for newSubscribers
		// Checked against the whole updated list, so the notification also fires when the user was
		// already a member before this update.
		if (oldPhoneNumbersList.contains(myPhoneItem.getInternationalNumber())) {
			boolean isEnableNewContactNotification = SmartMsPreference
					.getInstance(mContext)
					.getBoolean(
							"setting_notification_enable_contact_notification",
							SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION);
			if (isEnableNewContactNotification
					&& contactGroup.getGroupId() != -1) {
				// create group state notification group add
				GroupStateNotification notification = new GroupStateNotification(
						mContext, contactGroup, true);
				notification.showNotification();
			}
		}
		return false;
	}// add subscribers

	// update Group Name
	private ContentValues updateName(String newName, ContentValues contentValues) {
		contentValues.put("contact_group_name", newName);
		contentValues.put("display_name", newName);
		String sortKey = newName.substring(0, 1);
		sortKey = sortKey.toUpperCase();
		contentValues.put("sort_key", sortKey);
		return contentValues;
	}// updateName

	// convert a string delimited with comma ',' to a arraylist of string
	private ArrayList<String> convertPhoneNumberStringToArrayList(
			String phoneNumbers) {
		ArrayList<String> phoneNumberList = new ArrayList<String>();
		// split drops trailing empty strings, so "+1,+2," gives ["+1", "+2"]. Callers pass only
		// non-empty strings.
		String[] phoneNumberArray = phoneNumbers.split(",");
		for (String phoneNumber : phoneNumberArray) {
			phoneNumberList.add(phoneNumber);
		}
		return phoneNumberList;
	}// convertPhoneNumberStringToArrayList

	/**
	 * Same resolution as getOrderedGroupPhoneNumbersAndContactIDs, but over the edited member
	 * list: unknown numbers are dropped, and null lists are passed on when nothing matches.
	 */
	private Pair<String, String> phoneNumbersFromArrayListToSting(
			ArrayList<String> updatedPhoneNumbers) {
		List<String> recipientNumberList = null;
		List<String> systemContactIdList = null;
		// verify if this phoneNumber exist Local
		for (String phoneNumber : updatedPhoneNumbers) {

			// get an international number from the local cropped numbers sent
			// by the server
			phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(
					mContext, phoneNumber);

			PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext)
					.getPhoneItemByNumber(phoneNumber);
			// verify if the contact exist in local
			if (phoneItem != null) {
				if (recipientNumberList == null) {
					recipientNumberList = new ArrayList<String>();
				}
				recipientNumberList.add(phoneNumber);
				String systemContactId = phoneItem.getSystemContactId();
				if (!StringUtil.isEmpty(systemContactId)) {
					if (systemContactIdList == null) {
						systemContactIdList = new ArrayList<String>();
					}
					systemContactIdList.add(systemContactId);
				}
			}
		}
		String orderedPhoneNumbers = RecipientUtil
				.getOrderedPhoneNumberList(recipientNumberList,
						",");
		String orderedSystemContactIds = ContactUtil
				.getOrderedSystemContactIds(systemContactIdList,
						" ");
		return new Pair<String, String>(orderedPhoneNumbers,
				orderedSystemContactIds);
	}// phoneNumbersFromArrayListToSting

	/**
	 * At this point the stored group contact still lists the user, so it is removed from the
	 * matches explicitly. This relies on ContactItem equality. If another group still includes the
	 * user, or the user is a direct recipient, a "removed, existing group" message is addressed
	 * "groupName,myNumber". Otherwise the thread becomes inactive with an empty address.
	 */
	private void updateGroupRemovedMe(ThreadItem thread,
			ServiceMessage leaveGroupMessage, ContactItem localContactGroup) {
		List<ContactItem> listContactInThread = ThreadDataProvider
				.getInstance(mContext).getContactsItemInThread(thread.getId());
		List<PhoneItem> listRecipientsInThread = ThreadDataProvider
				.getInstance(mContext).getPhonesItemInThread(thread.getId());
		ContentValues valuesThread = new ContentValues();
		PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext)
				.getMyPhone();
		List<ContactItem> groupInCurrentThreadWithCurrentPhone = new ArrayList<ContactItem>();
		for (ContactItem contactItem : listContactInThread) {
			String groupPhoneNumbers = contactItem.getGroupPhoneNumbers();
			if (!StringUtil.isEmpty(groupPhoneNumbers)
					&& StringUtil.isStringExistInStringArray(groupPhoneNumbers.split(","),
							myPhoneItem.getInternationalNumber())) {
				groupInCurrentThreadWithCurrentPhone.add(contactItem);
			}
		}// for listContactInThread

		groupInCurrentThreadWithCurrentPhone.remove(localContactGroup);
		String adress;
		if (groupInCurrentThreadWithCurrentPhone.size() > 0
				|| listRecipientsInThread.contains(myPhoneItem)) {
			leaveGroupMessage
					._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP);
			adress = localContactGroup.getContactName() + ","
					+ myPhoneItem.getInternationalNumber();
		} else {
			// the thread is no longer an active group
			leaveGroupMessage
					._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME);
			adress = "";
			valuesThread.put("active_group", LocalDB.TableThreads.GROUP_INACTIVE);
		}
		saveDeliveryMessage(leaveGroupMessage, adress);
		valuesThread.put("composed_avatar", "");
		ThreadDataProvider.getInstance(mContext).updateThread(thread,
				valuesThread);
	}

	/**
	 * Same decision as updateGroupRemovedMe, but for another member's number. The thread's
	 * active_group is never changed here, only its avatar.
	 */
	private void updateGroupRemovedOther(ThreadItem thread,
			ServiceMessage leaveGroupMessage, ContactItem localContactGroup,
			String phoneNumber) {
		PhoneItem currentPhoneIem = PhoneDataProvider.getInstance(mContext)
				.getPhoneItemByNumber(phoneNumber);
		List<ContactItem> listContactInThread = ThreadDataProvider
				.getInstance(mContext).getContactsItemInThread(thread.getId());
		List<PhoneItem> listRecipientsInThread = ThreadDataProvider
				.getInstance(mContext).getPhonesItemInThread(thread.getId());
		List<ContactItem> groupInCurrentThreadWithCurrentPhone = new ArrayList<ContactItem>();
		for (ContactItem contactItem : listContactInThread) {
			String groupPhoneNumbers = contactItem.getGroupPhoneNumbers();
			if (!StringUtil.isEmpty(groupPhoneNumbers)
					&& StringUtil.isStringExistInStringArray(groupPhoneNumbers.split(","), phoneNumber)) {
				groupInCurrentThreadWithCurrentPhone.add(contactItem);
			}
		}
		groupInCurrentThreadWithCurrentPhone.remove(localContactGroup);
		String address;
		// contains uses PhoneItem equality; a null currentPhoneIem (number unknown locally) only
		// matches a null entry.
		if (groupInCurrentThreadWithCurrentPhone.size() > 0
				|| listRecipientsInThread.contains(currentPhoneIem)) {
			leaveGroupMessage
					._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP);
			address = localContactGroup.getContactName() + "," + phoneNumber;
		} else {
			leaveGroupMessage
					._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_ONLY_GROUP);
			address = phoneNumber;
		}
		saveDeliveryMessage(leaveGroupMessage, address);
		ContentValues threadValues = new ContentValues();
		threadValues.put("composed_avatar", "");
		ThreadDataProvider.getInstance(mContext).updateThread(thread,
				threadValues);
	}

	/**
	 * Writes a service message and a matching successful delivery. Nothing is stored when the
	 * message type is not positive, and no delivery is written when the insert returns no positive
	 * id.
	 */
	private void saveDeliveryMessage(ServiceMessage serviceMessage,
			String address) {
		long messageId = -1;
		if (serviceMessage.getMessageType() > 0) {
			messageId = MessageDataProvider.getInstance(mContext).addMessage(
					serviceMessage);
		}
		if (messageId > 0) {
			// The fallback UUID is derived from the current time, and both delivery dates copy the
			// message's local date.
			String fallbackUUID = HexUtil.toString(
					System.currentTimeMillis(), 62);
			MessageDelivery messageDelivery = new MessageDelivery();
			messageDelivery.setDelivery(MessageDelivery.DELIVERY_SUCCESS);
			messageDelivery.setFallbackUuid(fallbackUUID);
			messageDelivery.setLocalDate(serviceMessage.getLocalDate());
			messageDelivery.setMessageId(String.valueOf(messageId));
			messageDelivery.setRecipientAddress(address);
			messageDelivery.setServerDate(serviceMessage.getLocalDate());
			MessageDeliveryDataProvider.getInstance(mContext)
					.addMessageDelivery(messageDelivery);
		}
	}

	/**
	 * Groups still referenced by threads are marked SHOULD_HIDDEN and their thread ids returned.
	 * Otherwise the contact is deleted and the set stays empty. The Boolean reports whether the
	 * row change succeeded.
	 */
	private Pair<Boolean, Set<String>> deleteOrHideContact(
			ContactItem contactItem, List<ThreadItem> relatedThread) {
		boolean deleteResult;
		Set<String> setThreadId = new HashSet<String>();
		// hide the group if it still has threads, otherwise delete it
		if (relatedThread != null && relatedThread.size() > 0) {
			// threadItem
			for (ThreadItem itemThread : relatedThread) {
				setThreadId.add(itemThread.getId());
			}
			ContentValues valuesContact = new ContentValues();
			valuesContact.put("hidden", LocalDB.TableContacts.SHOULD_HIDDEN);
			if (ContactDataProvider.getInstance(mContext).updateContact(
					contactItem, valuesContact) != 0) {
				deleteResult = true;
			} else {
				deleteResult = false;
			}
		} else {
			// The photo file is removed only after the contact row is deleted successfully and
			// only when a non-empty photo URI was stored.
			deleteResult = ContactDataProvider.getInstance(mContext)
					.deleteContact(contactItem.getSystemContactId());
			if (deleteResult && !StringUtil.isEmpty(contactItem.getPhotoUri())) {
				// delete the image
				FileUtil.deleteFile(contactItem.getPhotoUri());
			}
		}
		return new Pair<Boolean, Set<String>>(deleteResult, setThreadId);
	}

	/**
	 * Returns null, not an empty set, when no thread references the group, and callers test for
	 * null. Duplicate thread ids collapse into one entry.
	 */
	private Set<String> getRelatedThreadToGroup(ContactItem contactGroup) {
		Set<String> setThreadId = null;
		List<ThreadItem> relatedThread = ThreadDataProvider.getInstance(
				mContext).getRelatedThreadsBySystemContactId(
				contactGroup.getSystemContactId());
		if (relatedThread != null && relatedThread.size() > 0) {
			for (ThreadItem threadItem : relatedThread) {
				if (setThreadId == null) {
					setThreadId = new HashSet<String>();
				}
				setThreadId.add(threadItem.getId());
			}// for
		}
		return setThreadId;
	}// getRelatedThreadToGroup
}
