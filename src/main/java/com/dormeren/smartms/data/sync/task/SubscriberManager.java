/*
 * Applies server-side subscriber changes to the local database: deleting subscribers, and
 * inserting or updating them as either app-installed or app-not-installed users. Each public
 * method walks its list in order and converts each number to international form with
 * PhoneNumberUtil. It then writes through the singleton providers fetched from the stored Context.
 * The boolean return means "stop": false for an empty or null list or a full pass, true when an
 * entry is rejected. Deletion also removes contact photo files, reworks or drops phone rows, and
 * posts a subscriber-removed service message into each related thread through the two private
 * helpers.
 */
package com.dormeren.smartms.data.sync.task;

import android.content.ContentValues;
import android.content.Context;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.Subscriber;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.HexUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SubscriberManager {

	private static final String TAG = Logger.getTagForClass(SubscriberManager.class);
	/**
	 * The only state an instance holds; every provider lookup and every number conversion below
	 * uses it.
	 */
	private Context mContext;

	public SubscriberManager(Context context) {
		super();
		this.mContext = context;
	}

    /**
     * @param subscribersNeedDelete
     *            - List of Subscriber need to be deleted
     *
     * @return false if subscribersNeedDelete is null or subscribersNeedDelete is
     *         empty or all of user delete is OK, else return true
     */
    public boolean deleteSubscribers(ArrayList<String> subscribersNeedDelete) {
        // Stays false for an empty list or a completed pass; it becomes true only when a number
        // has no local phone row.
        boolean canceled = false;

        if (subscribersNeedDelete == null || subscribersNeedDelete.size() == 0) {
            Logger.d(TAG, "deleteSubscribers : no subscriber to delete");
            return canceled;
        }

        // There is no rollback: if the third number has no row, the first two are already handled
        // and any after the third are left untouched.
        for (int i = 0; i < subscribersNeedDelete.size(); i++) {
            // Server numbers are converted first because phone rows are looked up by their
            // international form.
            String phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(mContext, String.valueOf(subscribersNeedDelete.get(i)));

            PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(phoneNumber);
            // A missing phone row ends the whole batch at once and returns true.
            if (phoneItem == null) {
                canceled = true;
                return canceled;
            }

            // delete contact and Picture of contact
            if (!StringUtil.isEmpty(phoneItem.getSystemContactId())) {
                // Contact and photo cleanup only runs when the phone row is linked to a system
                // contact; without one, only the thread notices at the end run.
                String systemContactId = phoneItem.getSystemContactId();
                ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(systemContactId);
                // The photo path is read from the local contact before deleteContact removes it; a
                // missing contact gives a null path, which skips the file step.
                String pathPictureContact = contactItem != null ? contactItem.getPhotoUri() : null;

                if (!StringUtil.isEmpty(pathPictureContact)) {
                    // Existence is checked before deleting, and both results are only logged, so a
                    // failed file delete does not cancel the batch.
                    boolean fileExist = FileUtil.isExist(pathPictureContact);
                    Logger.d(TAG, "deleteSubscribers : picture contact file with path " + pathPictureContact + " -> file exist = " + fileExist);
                    if (fileExist) {
                        boolean deletedFile = FileUtil.deleteFile(pathPictureContact);
                        Logger.d(TAG, "deleteSubscribers : deleted picture contact file = " + deletedFile);
                    }
                }

                // The stored international number drives the message check, the system contact
                // lookup and the thread lookup.
                String internationalNumber = phoneItem.getInternationalNumber();
                //if this number does not belong any thread we must delete it from db
                if (!PhoneDataProvider.getInstance(mContext).hasMessage(internationalNumber)) {
                    // No relationship to threads, delete this phone item
                    PhoneDataProvider.getInstance(mContext).deletePhoneItem(phoneItem);
                    // With no messages left for the number, the phone row and its local contact
                    // are both removed; the thread step below still works from the in-memory
                    // phoneItem.
                    ContactDataProvider.getInstance(mContext).deleteContact(systemContactId);
                } else {
                    // The number still has messages, so its phone row is kept and only reset
                    // through these column values.
                    ContentValues phoneValues = new ContentValues();
                    // Check if this contact is attached to another system contact
                    ContactItem parentContact = SystemDataProvider.getInstance(mContext).getRecentContactForPhone(internationalNumber);
                    // system_contact_id is relinked only when a recent system contact exists, its
                    // id is non-empty and that id is still found locally. Every other case writes
                    // null. For example, a recent contact "42" found locally gives "42", and one
                    // not found gives null.
                    if (parentContact != null) {
                        String parentSystemContactId = parentContact.getSystemContactId();
                        if (!StringUtil.isEmpty(parentSystemContactId)) {
                            // Check this system contact still exist
                            ContactItem existingContactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(
                                    parentSystemContactId);
                            if (existingContactItem != null) {
                                phoneValues.put("system_contact_id", parentSystemContactId);
                            } else {
                                phoneValues.putNull("system_contact_id");
                            }
                        } else {
                            phoneValues.putNull("system_contact_id");
                        }
                    } else {
                        phoneValues.putNull("system_contact_id");
                    }

                    // These flags turn the row into a hidden plain number: app not installed,
                    // normal type, not pushed, and no VoIP, walkie-talkie or call-out.
                    phoneValues.put("is_TOTR_installed", LocalDB.TablePhones.TOTR_NOT_INSTALLED);
                    phoneValues.put("mgm_type", LocalDB.TablePhones.MGM_TYPE_NORMAL);
                    phoneValues.put("hidden", LocalDB.TablePhones.SHOULD_HIDDEN);
                    phoneValues.put("is_pushed", LocalDB.TablePhones.NOT_PUSHED_FROM_SERVER);
                    phoneValues.put("allow_voip", LocalDB.TablePhones.VOIP_NOT_ALLOWED);
                    phoneValues.put("allow_walkie_talkie", LocalDB.TablePhones.POC_NOT_ALLOWED);
                    phoneValues.put("allow_call_out", LocalDB.TablePhones.CALL_OUT_NOT_ALLOWED);

                    PhoneDataProvider.getInstance(mContext).updatePhoneItem(phoneItem, phoneValues);
                    // In this branch the phone row is updated before the departing subscriber's
                    // local contact is deleted.
                    ContactDataProvider.getInstance(mContext).deleteContact(systemContactId);

                }
            }

            // Thread notices are sent for every number that had a phone row, whether or not it had
            // a system contact and whether or not its row was just deleted.
            Set<String> threadIdSet = getRelatedThreadToPhoneItem(phoneItem);
            for (String threadId : threadIdSet) {
                showServiceMessageForDeleteSubscriber(threadId, phoneItem);
            }
        }
        return canceled;
    }

	/**
	 * @param subscribersAppNotInstalled
	 *            - List of Subscriber app not installed
	 *
	 * @return false if subscribersAppNotInstalled is null or
	 *         subscribersAppNotInstalled is empty or all user inserted is ok,
	 *         else return true
	 */
	public boolean insertUsersAppNotInstalled(ArrayList<Subscriber> subscribersAppNotInstalled, boolean isFullCug) {
		// Same contract as above: true only when an entry has an empty number.
		boolean canceled = false;
        if (subscribersAppNotInstalled == null || subscribersAppNotInstalled.size() == 0) {
            Logger.d(TAG, "insertUsersAppNotInstalled : no subscriber to insert");
            return canceled;
        }

		// addTOTRUser gets false here, where insertNewSubscribers passes true. Its result is not
		// checked, so a failed insert does not cancel the batch.
		for (Subscriber subscriber : subscribersAppNotInstalled) {
			String phoneNumber = subscriber.getMsisnd();
			// An empty msisdn stops the batch; subscribers earlier in the list are already
			// inserted.
			if (StringUtil.isEmpty(phoneNumber)) {
				canceled = true;
				return canceled;
			}
			phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(mContext, phoneNumber);
			// The converted number is written back into the caller's Subscriber object, so the
			// provider receives the international form.
			subscriber.setMsisnd(phoneNumber);

			// insertTOTRUser user app not installed
            ContactDataProvider.getInstance(mContext).addTOTRUser(subscriber, false, isFullCug);
		}
		return canceled;

	}

	/**
	 * @param subscribersAppNotInstalled
	 *            - List of Subscribers app not installed
	 *
	 * @return false if subscribersAppNotInstalled is null or
	 *         subscribersAppNotInstalled is empty or all subscribers updated is
	 *         ok, else return true
	 */
	public boolean updateUsersAppNotInstalled(ArrayList<Subscriber> subscribersAppNotInstalled) {
		boolean canceled = false;
		ContentValues contactValue = null;

		if (subscribersAppNotInstalled == null || subscribersAppNotInstalled.size() == 0) {
			Logger.d(TAG, "updateUsersAppNotInstalled : no user to update");
			return canceled;
		}

		// Subscribers are processed in order; an empty number or a true result from the provider
		// stops the loop, and earlier updates stay applied.
		for (Subscriber subscriber : subscribersAppNotInstalled) {
			String phoneNumber = subscriber.getMsisnd();
			if (StringUtil.isEmpty(phoneNumber)) {
				canceled = true;
				return canceled;
			}
			phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(mContext, phoneNumber);
			subscriber.setMsisnd(phoneNumber);

			contactValue = subscriber.getContactValues();
			contactValue.put("is_TOTR_installed", LocalDB.TableContacts.TOTR_NOT_INSTALLED);

			// update contactValue
			canceled = ContactDataProvider.getInstance(mContext).updateTOTRUser(subscriber, false, null);
			if (canceled)
				return canceled;
		}
		return canceled;

	}

	/**
	 * @param subscribersNeedToInsert
	 *            - List of Subscribers need to insert
	 *
	 * @return false if subscribersNeedToInsert is null or
	 *         subscribersNeedToInsert is empty or all subscribers inserted is
	 *         ok, else return true
	 */
    public boolean insertNewSubscribers(ArrayList<Subscriber> subscribersNeedToInsert, boolean isFullCug) {
        // Unlike the methods above, this starts as true, so the empty-number exit inside the loop
        // reports true. The empty-list exit and the normal end both return a literal false.
        boolean canceled = true;

        if (subscribersNeedToInsert == null || subscribersNeedToInsert.size() == 0) {
            Logger.d(TAG, "insertNewSubscribers : no new subscriber for  insert");
            return false;
        }

        // Each subscriber is inserted as soon as it is reached, so an empty number later in the
        // list leaves the earlier inserts in place.
        for (Subscriber subscriber : subscribersNeedToInsert) {
            String number = subscriber.getMsisnd();
            if (StringUtil.isEmpty(number)) {
                return canceled;
            }

            number = PhoneNumberUtil.getInternationalNumberFromServer(mContext, number);
            subscriber.setMsisnd(number);

            // insertTOTRUser user
            ContactDataProvider.getInstance(mContext).addTOTRUser(subscriber, true, isFullCug);
        }
        return false;

    }

	/**
	 * @param subsriberNeedUpdate
	 *            - List of Subscribers need to update
	 *
	 * @return false if subsriberNeedUpdate is null or subsriberNeedUpdate is
	 *         empty or all subscribers updated is ok, else return true
	 */
    public boolean updateSubscribers(ArrayList<Subscriber> subsriberNeedUpdate, ClosedUserGroupSyncTask.OnCUGListener onCUGListene) {
        // Starts as true so the empty-number exit reports true; it is then reassigned from each
        // provider update.
        boolean canceled = true;

        if (subsriberNeedUpdate == null || subsriberNeedUpdate.size() == 0) {
            Logger.d(TAG, "updateSubscribers : no new subscriber for update");
            return false;
        }

        for (Subscriber subscriber : subsriberNeedUpdate) {
            String number = subscriber.getMsisnd();
            if (StringUtil.isEmpty(number)) {
                return canceled;
            }

            number = PhoneNumberUtil.getInternationalNumberFromServer(mContext, number);
            subscriber.setMsisnd(number);

            // update user
            canceled = ContactDataProvider.getInstance(mContext).updateTOTRUser(subscriber, true, onCUGListene);
            // A true result from updateTOTRUser ends the loop there. The listener is passed on
            // only by this method.
            if (canceled)
                return canceled;
        }

        return false;
    }

    /**
     * Removes the number from the thread's recipient list, then records a subscriber-removed
     * service message with a matching delivery row marked successful.
     */
    private void showServiceMessageForDeleteSubscriber(String threadId, PhoneItem phoneItem) {
        ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);
        List<ContactItem> listContactByThread = ThreadDataProvider.getInstance(mContext).getContactsItemInThread(threadId);
        // RecipientUtil gets the thread's current recipient ids, the number to drop and the count
        // of contacts in the thread.
        String newListRecipient = RecipientUtil.removeRecipientNumberFromListRecipientThread(threadItem.getRecipientIds(), phoneItem.getInternationalNumber(),
                listContactByThread.size());
        ContentValues values = new ContentValues();
        // recipient_ids is written only when the new list is non-empty; otherwise updateThread
        // gets empty values.
        if (!StringUtil.isEmpty(newListRecipient)) {
            values.put("recipient_ids", newListRecipient);
        }

        ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);

        ServiceMessage leaveGroupMessage = new ServiceMessage();
        leaveGroupMessage._setThreadId(threadId);
        leaveGroupMessage._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_REMOVED);
        // Local and server dates share one millisecond timestamp string, which the delivery row
        // reuses for both of its dates.
        leaveGroupMessage._setLocalDate(String.valueOf(System.currentTimeMillis()));
        leaveGroupMessage._setServerDate(leaveGroupMessage.getLocalDate());
        long messageId = MessageDataProvider.getInstance(mContext).addMessage(leaveGroupMessage);
        // The delivery row is added only when addMessage returned a positive id, and it is linked
        // to the message by that id.
        if (messageId > 0) {
            // The fallback UUID comes from a second currentTimeMillis read passed to
            // HexUtil.toString with 62, so it can differ from the message date.
            String fallbackUUID = HexUtil.toString(System.currentTimeMillis(), 62);
            MessageDelivery messageDelivery = new MessageDelivery();
            messageDelivery.setDelivery(MessageDelivery.DELIVERY_SUCCESS);
            messageDelivery.setFallbackUuid(fallbackUUID);
            messageDelivery.setLocalDate(leaveGroupMessage.getLocalDate());
            messageDelivery.setMessageId(String.valueOf(messageId));
            messageDelivery.setRecipientAddress(phoneItem.getInternationalNumber());
            messageDelivery.setServerDate(leaveGroupMessage.getLocalDate());
            MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(messageDelivery);
        }
    }

    /**
     * Builds the set of thread ids linked to the number; a null or empty result gives an empty
     * set, and then no service message is sent. Duplicate ids collapse, so each thread gets one
     * message.
     */
    private Set<String> getRelatedThreadToPhoneItem(PhoneItem phoneItem) {
        Set<String> threadIdSet = new HashSet<String>();
        List<ThreadItem> relatedThread = ThreadDataProvider.getInstance(mContext).getRelatedThreadsByPhoneNumber(phoneItem.getInternationalNumber());
        if (relatedThread != null && relatedThread.size() > 0) {
            for (ThreadItem threadItem : relatedThread) {
                threadIdSet.add(threadItem.getId());
            }
        }
        return threadIdSet;
    }

}
