package com.dormeren.smartms.data.sync.task;

import android.content.ContentValues;
import android.content.Context;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.BulkTransactionHelper;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * <b>All task used to sync the system {@link ContactItem} and app {@link ContactItem}</b>
 */
public class ContactSyncTask {

	private static final String TAG = Logger.getTagForClass(ContactSyncTask.class);

	/**
	 * Synchronize system list of contact with the app list of contact If this is
	 * a dirty synchronization, it will have to perform some more work. In all
	 * cases, the method will also take care of entering or exiting in dirty
	 * state.
	 * 
	 * @param serviceContext
	 *            the service context
	 */
	public void syncSystemData(Context serviceContext) {

		// Sorts system contact ids into inserts, updates and deletes by comparing version maps. It
		// applies them in the order delete, update, insert, then stores the dirty flag only when
		// it changes. Each step reloads the known phone numbers and the recipient mapping itself,
		// so it sees what the step before wrote.
		Logger.d(TAG, "Start of syncSystemData");
		Map<String, String> systemVersionMap = SystemDataProvider.getInstance(serviceContext)
				.getSystemVersionMap();

		// Returning here also skips the dirty bookkeeping and the keyword contact check below.
		if (systemVersionMap == null) {
			// If there is no system contacts, we leave directly.
			return;
		}

		// Every id still present in the system is removed from this map in the loop below.
		// Afterwards it holds only local contacts that have left the system.
		Map<String, String> localVersionMap = ContactDataProvider.getInstance(serviceContext).getVersionMap();
		List<String> needInsertIds = new ArrayList<String>();
		List<String> needUpdateIds = new ArrayList<String>();
		List<String> needDeleteIds = new ArrayList<String>();

		// If we never synced system contacts we will have to insert all new
		// contacts.
		if (localVersionMap == null) {
			// On a first sync nothing is updated or deleted; every system id is inserted.
			needInsertIds = new ArrayList<String>(systemVersionMap.keySet());
		} else {

			// Sets ids of contacts to insert, update, or delete in the local
			// base.
			for (Entry<String, String> entry : systemVersionMap.entrySet()) {
				// Versions are compared as plain strings, so any difference, not only a higher
				// value, triggers an update.
				String systemId = entry.getKey();
				String systemVersion = entry.getValue();

				// If the contact id is a new system contact id.
				if (!localVersionMap.containsKey(systemId)) {
					needInsertIds.add(systemId);

				} else {

					// If the version of the system contact has changed we add
					// it in the list of contact to update.
					if (!localVersionMap.get(systemId).equals(systemVersion)) {
						needUpdateIds.add(systemId);
					}
					// Remove it from the map, to collect contact to delete from
					// map.
					localVersionMap.remove(systemId);
				}
			}

			// All contact that are not in the system anymore
			// will be in localVersionMap, and be populated the list in
			// needDeleteIds
			needDeleteIds = new ArrayList<String>(localVersionMap.keySet());
		}

		// We check if we are in a special dirty sync time interval for contact.
		// This happens when we are not certain that system contacts were full
		// synced.
		boolean dirty = SmartMsPreference.getInstance(serviceContext).getBoolean(
				"system_contact_dirty_status", false);
		// Starts as the stored flag. The deep sync below may clear it, and the delete and update
		// steps may set it again.
		boolean newDirtyStatus = dirty;
		if (dirty) {

			// We calculate the time between this sync and the last time we have
			// synced versions numbers.
			long dirtyDuration = Math.abs(DateUtil.getCurrentDateInMills()
					- SmartMsPreference.getInstance(serviceContext).getLong(
							"system_contact_dirty_sync_date", 0));
			// The resource is in seconds, so 30 gives 30000 ms; it must stay under 2147483 for the
			// int product to fit. The elapsed time above is absolute, so a clock set backwards
			// still counts, and a missing date of 0 exceeds any minimum.
			int minimumDuration = serviceContext.getResources().getInteger(
					R.integer.system_contact_sync_dirty_minimum_wait) * 1000;
			// The deep sync runs only once the minimum wait since the last flag change has passed;
			// until then the plain version-based sync is used.
			if (dirtyDuration > minimumDuration) {

				// We are in dirty status. We will do a deeper sync
                Logger.d(TAG, "We are in dirty status, checking all numbers");

                // Version-based updates are dropped here. During a deep sync, only contacts with a
                // number unknown locally or still held by an unknown-contact recipient are
                // updated. Inserts and deletes found above are kept.
                needUpdateIds.clear();
                // Appends to both lists without repeating ids already present.
                findUnknowPhoneNumber(serviceContext, needInsertIds, needUpdateIds);

				// Toggle the dirty status
				newDirtyStatus = false;

			} else {
                Logger.d(TAG, "We are in dirty status but not syncing yet " + dirtyDuration + " <= " + minimumDuration);
            }
		}

		// Apply changes to local base
        Logger.d(TAG, "Number to be inserted contacts: " + needInsertIds.size());
		Logger.d(TAG, "Number to be updated contacts: " + needUpdateIds.size());
		Logger.d(TAG, "Number to be deleted contacts: " + needDeleteIds.size());

        Logger.d(TAG, "Proceed with delete");
		boolean changed = doDeleteSync(serviceContext, needDeleteIds);
		// Same as newDirtyStatus || changed: any deletion keeps or puts the sync in dirty state,
		// even right after a deep sync. For example, if the state was dirty, a deep sync ran and
		// nothing changed, the flag is cleared.
		if (newDirtyStatus || changed) {
			newDirtyStatus = true;
		} else {
			newDirtyStatus = false;
		}

        Logger.d(TAG, "Proceed with update");
		changed = doUpdateSync(serviceContext, needUpdateIds);
		if (newDirtyStatus || changed) {
			newDirtyStatus = true;
		} else {
			newDirtyStatus = false;
		}

        Logger.d(TAG, "Proceed with insert");
		// Inserts never affect the dirty flag.
		doInsertSync(serviceContext, needInsertIds);

		// The flag and its date are written only on a change. While the state stays dirty, the
		// date keeps the moment it was entered and the wait above counts from there. Leaving dirty
		// state stamps the date as well.
		if (dirty != newDirtyStatus) {
            Logger.d(TAG, "We are now in dirty state");

			SmartMsPreference.getInstance(serviceContext).putBoolean(
					"system_contact_dirty_status", newDirtyStatus);
			SmartMsPreference.getInstance(serviceContext).putLong(
					"system_contact_dirty_sync_date",
					DateUtil.getCurrentDateInMills()
			);
		}

		// Ensures that Keyword contact exists in the db
		ContactDataProvider.getInstance(serviceContext).getOrCreateKeywordContact();

        Logger.d(TAG, "End of syncSystemData");
	}

	/**
	 * Delete the ids of the list from the application base. Only contact of type user and non
	 * pushed from server can be deleted so as to avoid lost of data
	 *
	 * @param serviceContext the service context
	 * @param needDeleteIds list of the system contact id to delete
	 * @return boolean the presence indicator of the list modification
	 */
	private boolean doDeleteSync(Context serviceContext, List<String> needDeleteIds) {
		// True only when at least one contact was actually deleted.
		boolean changed = false;

		for (String id : needDeleteIds) {

			// Delete system contacts but do not delete admins and contacts pushed from server
			ContactItem contactItem = ContactDataProvider.getInstance(serviceContext).getContactBySystemContactId(id);

			if (contactItem != null) {
				// The cached picture is dropped for every matched contact, including the ones kept
				// below.
				invalidatePictureCache(contactItem);

				// Only contacts with admin type 0 that did not come from the server are removed;
				// others stay locally although the system no longer has them.
				if (contactItem.getAdminType() == LocalDB.TableContacts.TYPE_NORMAL && ! contactItem.isPushedFromServer()) {
					ContactDataProvider.getInstance(serviceContext).deleteContact(id);

					changed = true;
				}
			}
		}

		return changed;
	}

	/**
	 * Update the ids in the list with the system data
	 *
	 * @param serviceContext the service context
	 * @param needUpdateIds the list of ids to be updated
	 * @return boolean the presence indicator of list modification
	 */
	private boolean doUpdateSync(Context serviceContext, List<String> needUpdateIds) {
		// Only local phones left without a system match set this flag; contact and phone rewrites
		// do not.
		boolean changed = false;
		
        List<String> alreadyKnownPhoneNumberList;
        Map<String, PhoneItem> recipientMap;

		if (!needUpdateIds.isEmpty()) {

			// Retrieve the list of the already known phones to dodge the unique constraint
			alreadyKnownPhoneNumberList = PhoneDataProvider.getInstance(serviceContext).getAllPhoneNumber();

			// Retrieve the recipient map in order to dodge the same unique constraint
			recipientMap = PhoneDataProvider
					.getInstance(serviceContext)
					.getAllPhonesItemsRecipientMappingForUnknownContact(serviceContext);

			// Read updated contacts from the system and perform the updates in bulk-mode
			List<ContactItem> sytemContacts = SystemDataProvider.getInstance(serviceContext)
					.getContactsByIds(needUpdateIds, true);

			if (sytemContacts != null) {
				HashMap<ContactItem, ContentValues> bulkOperationMap = new HashMap<ContactItem, ContentValues>();
				for (ContactItem contactItem : sytemContacts) {
					ContentValues valueToUpdate = new ContentValues();
					// System id and version are always written, even for contacts pushed from the
					// server, so the version maps match on the next run.
					valueToUpdate.put("system_contact_id", contactItem.getSystemContactId());
					valueToUpdate.put("version", contactItem.getVersion());

					ContactItem localItem = ContactDataProvider.getInstance(serviceContext)
							.getContactBySystemContactId(contactItem.getSystemContactId());
					// Display fields are overwritten only for locally known contacts that did not
					// come from the server; otherwise only id and version change.
					if (localItem != null && ! localItem.isPushedFromServer()) {
						valueToUpdate.put("display_name", contactItem.getContactName());
						valueToUpdate.put("photo_uri", contactItem.getPhotoUri());
						valueToUpdate.put("sort_key", contactItem.getSortKey());
						valueToUpdate.put("type_mgm", contactItem.getType());
						// invalidate the picture cache
						invalidatePictureCache(contactItem);
					}

					bulkOperationMap.put(contactItem, valueToUpdate);
				}

				// Contact rows are written in one batch before the phones are compared.
				BulkTransactionHelper.updateContactsBulkMode(serviceContext, bulkOperationMap);
			}

			Map<String, List<PhoneItem>> sytemMap = SystemDataProvider.getInstance(serviceContext)
					.getAllPhonesSysToMapBySysContactIds(serviceContext, needUpdateIds);

			if (sytemMap != null && !sytemMap.isEmpty()) {

				Map<String, List<PhoneItem>> localMap = PhoneDataProvider.getInstance(serviceContext)
						.getListPhonesItemsMapBySysContactIds(serviceContext, needUpdateIds);

				List<PhoneItem> needInsert = new ArrayList<PhoneItem>();
				List<PhoneItem> needUpdate = new ArrayList<PhoneItem>();

				for (Entry<String, List<PhoneItem>> sysMapEntry : sytemMap.entrySet()) {

					String systemId = sysMapEntry.getKey();
					List<PhoneItem> systemPhones = sysMapEntry.getValue();
					// Without local phones for this id, every system phone counts as unmatched.
					List<PhoneItem> localPhones = (localMap != null) ? localMap.get(systemId) : null;
					if (localPhones == null) {
						// If there is no local phone we create a simple list (empty)
						localPhones = new ArrayList<PhoneItem>();

					}

					// Compare local phones and phones from system list.
					if (systemPhones != null && !systemPhones.isEmpty()) {
						// Both lists shrink as matches are found, so each local phone pairs with
						// at most one system phone by international number. What remains in
						// systemPhones is new; what remains in localPhones has left the system.
						// The system list must be modifiable.
						ListIterator<PhoneItem> systemIter = systemPhones.listIterator();
						while (systemIter.hasNext()) {
							PhoneItem systemItem = systemIter.next();
							ListIterator<PhoneItem> localIter = localPhones.listIterator();
							while (localIter.hasNext()) {
								PhoneItem localItem = localIter.next();
								if (isSamePhoneNumber(systemItem, localItem)) {
									// Taking the local id and mgm type makes the update rewrite
									// the existing row instead of adding one.
									systemItem._setId(localItem.getId());
									systemItem._setMgmType(localItem.getMgmType());
									needUpdate.add(systemItem);
									localIter.remove();
									systemIter.remove();
									break;
								}
							}
						}
					}

					// Unmatched system phones either take over an unknown-contact recipient row or
					// are inserted if their number is not known yet.
					filterNewPhoneItem(systemPhones, recipientMap, alreadyKnownPhoneNumberList,
							needInsert, needUpdate);

					// Remaining items in the local phone list must be deleted.
					/**
					 * As there is data visible in the UI, we should not remove any phone items without asking the server
					 * If the phone item does not contain any message and is not an admin or a sponsor, we can safely delete it
					 * But we do not delete this contact if it contains either messages or it is an admin or an sponsor because there it is useful to ask the client admin to see if this should be deleted
					 */
					for (PhoneItem item : localPhones) {
                        String phoneNumber = item.getInternationalNumber();
                        if(!MessageDataProvider.getInstance(serviceContext).hasMessages(phoneNumber) && !item.isAdminType() && !item.isPushedFromServer()){
                            PhoneDataProvider.getInstance(serviceContext).deletePhoneItem(item);
                        }
                        // Set for every leftover phone, including those kept because of messages,
                        // admin type or server origin.
                        changed = true;
                    }
				}
				
				// Phones from all updated contacts are written once, inserts before updates.
				BulkTransactionHelper.insertPhonesBulkMode(serviceContext, needInsert);
				BulkTransactionHelper.updatePhonesBulkMode(serviceContext, needUpdate);

			} else {
                Logger.w(TAG, "Empty sysMap");
            }
		}

		return changed;
	}

	/**
	 * Insert the contact and their corresponding phones items in bulk-mode
	 * 
	 * @param serviceContext the service context
	 * @param needInsertIds system contact ids
	 */
	private void doInsertSync(Context serviceContext, List<String> needInsertIds) {

		if (!needInsertIds.isEmpty()) {
			// Holds phones of every system contact; only the ids to insert are read from it.
			Map<String, List<PhoneItem>> systemContactIdPhonesMap = SystemDataProvider.getInstance(
					serviceContext).getSystemContactIdAndPhone();

			// Retrieve the list of the already known phones to dodge the unique constraint
			List<String> alreadyKnownPhoneNumberList = PhoneDataProvider.getInstance(serviceContext)
					.getAllPhoneNumber();

			// Retrieve the recipient map in order to dodge the same unique constraint
			Map<String, PhoneItem> recipientMap = PhoneDataProvider
					.getInstance(serviceContext)
					.getAllPhonesItemsRecipientMappingForUnknownContact(serviceContext);

			List<PhoneItem> needUpdatePhones = new ArrayList<PhoneItem>();
			List<PhoneItem> needInsertPhones = new ArrayList<PhoneItem>();

			for (String contactSystemId : needInsertIds) {
				// A missing entry gives null, which filterNewPhoneItem skips.
				List<PhoneItem> systemPhones = systemContactIdPhonesMap.get(contactSystemId);

				filterNewPhoneItem(systemPhones, recipientMap, alreadyKnownPhoneNumberList,
						needInsertPhones, needUpdatePhones);
			}

			// Only contacts that gained at least one phone are inserted; a contact whose numbers
			// are all empty or already known gets no local row. The set keeps each id once, so a
			// contact with two new phones is listed once.
			HashSet<String> contactListIds = new HashSet<String>();
			for (PhoneItem phoneItem : needUpdatePhones) {
				String systemContactId = phoneItem.getSystemContactId();

				if (!StringUtil.isEmpty(systemContactId)) {
					contactListIds.add(systemContactId);
				}
			}

			for (PhoneItem phoneItem : needInsertPhones) {
				String systemContactId = phoneItem.getSystemContactId();

				if (!StringUtil.isEmpty(systemContactId)) {
					contactListIds.add(systemContactId);
				}
			}

			List<ContactItem> sytemContacts = SystemDataProvider.getInstance(serviceContext)
					.getContactsByIds(new ArrayList<String>(contactListIds), false);

            if(sytemContacts != null) {
                Logger.d(TAG, "Local insert " + sytemContacts.size() + " contact");
            }

			// Performs inserts in bulk-mode
			BulkTransactionHelper.insertContactsBulkMode(serviceContext, sytemContacts);
			// Contacts are inserted before their phones.
			BulkTransactionHelper.insertPhonesBulkMode(serviceContext, needInsertPhones);
			BulkTransactionHelper.updatePhonesBulkMode(serviceContext, needUpdatePhones);
		}
	}

	/**
	 * Determines if two phone items are the same by comparing international phone numbers.

	 * @param systemItem The phone item that just came from a system contact list

	 * @param localItem The phone item that is already inserted

	 * @return boolean Flag indicating if both phone items belong to the same person
	 */
	private boolean isSamePhoneNumber(PhoneItem systemItem, PhoneItem localItem) {
		String systemNumber = systemItem.getInternationalNumber();
		String localNumber = localItem.getInternationalNumber();
		// Two missing numbers count as the same phone.
		return (systemNumber == null) ? localNumber == null : systemNumber.equals(localNumber);
	}

    /**
     * Remove phone items with existing duplicates and create the updated lists
     *
     * @param systemPhones List of distinct phone items from a system contact
     * @param recipientMap Map of phone items within recipients that we need to make sure are not duplicated
     * @param currentlySavedPhoneNumbers List of phone numbers currently known not to be duplicated
     * @param needInsert Current list of new phone items
     * @param needUpdate Current list of replacing phone items
     */
    private void filterNewPhoneItem(List<PhoneItem> systemPhones,
                                    Map<String, PhoneItem> recipientMap,
                                    List<String> currentlySavedPhoneNumbers,
                                    List<PhoneItem> needInsert,
                                    List<PhoneItem> needUpdate){

                    // Compare the phone items with the already inserted recipients
        if(systemPhones != null) {
            // The recipient check comes first, so a number held by an unknown-contact recipient is
            // reassigned to this system contact even when it is in the known list.
            for (PhoneItem systemPhone : systemPhones) {
                // Phones without a system contact id are never inserted or updated.
                if (systemPhone.getSystemContactId() == null ){
                    // Weird case of missing or unknown system contact id
                    Logger.d(TAG, "Missing or unknown system contact id found");
                    continue;
                }

                String internationalNumber = systemPhone.getInternationalNumber();
                if (recipientMap != null && recipientMap.containsKey(internationalNumber)) {
                    PhoneItem recipientUpdate = recipientMap.get(internationalNumber);
                    // A key mapped to null is skipped and left in the map.
                    if (recipientUpdate == null) {
                        Logger.e(TAG, "Local recipient mapping contains null value");
                        continue;
                    }

                    // Update of an existing recipient
                    systemPhone._setId(recipientUpdate.getId());
                    needUpdate.add(systemPhone);
                    // Removed so a later system phone with the same number cannot claim the same
                    // row.
                    recipientMap.remove(internationalNumber);

                } else {

                    // Making sure the phone is not empty and not already known before inserting
                    if (!StringUtil.isEmpty(internationalNumber) && !currentlySavedPhoneNumbers.contains(internationalNumber)) {
                        // Added so the same number in a later contact of this run is not inserted
                        // twice. If two contacts share a new number, only the first one's phone is
                        // inserted. Empty numbers are never inserted.
                        currentlySavedPhoneNumbers.add(internationalNumber);
                        needInsert.add(systemPhone);
                    }
                }
            }
        }

    }

    /**
	 * Compare system and application base phone numbers and collect contact ids that
	 * present a difference. This method is called during a dirty sync to
	 * perform full sync to make sure contact lists are synced.
	 * The given lists of ids are augmented with those of system that are not the same.
	 *
	 * @param serviceContext service context
	 * @param needInsertIds the contact ids to insert
	 * @param needUpdateIds the contact id to update
	 */
	public void findUnknowPhoneNumber(Context serviceContext, List<String> needInsertIds, List<String> needUpdateIds) {

		Map<String, List<PhoneItem>> systemContactIdPhonesMap = SystemDataProvider.getInstance(
				serviceContext).getSystemContactIdAndPhone();

		// Retrieve the list of the already known phones to dodge the unique constraint
		List<String> alreadyKnownPhoneNumberList = PhoneDataProvider.getInstance(serviceContext)
				.getAllPhoneNumber();

		// Retrieve the recipient map in order to dodge the same unique constraint
		Map<String, PhoneItem> recipientMap = PhoneDataProvider.getInstance(serviceContext)
				.getAllPhonesItemsRecipientMappingForUnknownContact(serviceContext);

		// Read again here because the caller's copy has already had entries removed.
		Map<String, String> localContactVersionMap = ContactDataProvider.getInstance(serviceContext).getVersionMap();

		for (Entry<String, List<PhoneItem>> entry : systemContactIdPhonesMap.entrySet()) {
			String id = entry.getKey();
			List<PhoneItem> systemPhoneItems = entry.getValue();
			if (systemPhoneItems != null) {
				for (PhoneItem phone : systemPhoneItems) {
					if (phone != null) {
						boolean needChange = false;

						String internationalNumber = phone.getInternationalNumber();
						// Unlike filterNewPhoneItem, this does not add the number to the known
						// list, so every contact listing a new number is flagged.
						if (!alreadyKnownPhoneNumberList.contains(internationalNumber)) {
							// Phone item not already in database
							needChange = true;
						}else if (recipientMap != null && recipientMap.containsKey(internationalNumber)) {
							// Phone item is already in the Database but for a recipient
							// we should change that.
							needChange = true;
							// The first contact to claim a recipient number removes it, so later
							// contacts with that number are not flagged for it.
							recipientMap.remove(internationalNumber);
						}

						if (needChange) {
							// A contact known locally is updated, otherwise inserted. The contains
							// checks keep each id once in the lists.
							if (localContactVersionMap.containsKey(id)) {
								// The contact need to be updated!
								if (!needUpdateIds.contains(id)) {
									needUpdateIds.add(id);
								}
							} else {
								// The contact need to be inserted!
								if (!needInsertIds.contains(id)) {
									needInsertIds.add(id);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Helper method to clear use of the SMImageLoader
	 * 
	 * @param contactItem
	 *            contact the contact item for which we want to clear the cache
	 */
	private void invalidatePictureCache(ContactItem contactItem) {
		// A null contact is ignored; the photo URI is passed on as read.
		if (contactItem != null) {
			String photoUri = contactItem.getPhotoUri();
			SMImageLoader.getInstance().invalidateCache(photoUri);
		}
	}
}
