/*
 * Copies system SMS threads, messages and the matching phones and contacts into the app's own
 * database on first launch, when no local contact exists yet. copySystemData checks
 * needCopySysData, bulk-copies the system threads, and then calls mergePhoneContact if any thread
 * now exists locally. mergePhoneContact walks the local threads to map recipient numbers to system
 * recipient ids and to collect each thread's system messages. mergePhoneRecipient turns those
 * recipients into phone items by matching them against the system phone cursor. Contacts, phones
 * and messages are then bulk-inserted in that order, and every thread's last message is refreshed
 * afterwards.
 */
package com.dormeren.smartms.data.sync.task;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.BaseSystemMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SystemSmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.BulkTransactionHelper;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * <b>All task executed to sync all system data received after launch time</b>
 */

public class LaunchSyncTask {

    private static final int THREAD_FIRST_SYNC_LIMIT = 5;
    private static final String TAG = Logger.getTagForClass(LaunchSyncTask.class);

    /**
     * Verify if the first Sync of data is neccessary or not.
     * System copy is performed based on the count of {@link ContactItem}s available into the local database
     * @param context the context
     * @return boolean true if first sync is necessary, otherwise false
     */
    public boolean needCopySysData(Context context) {
        // The whole first-launch copy depends on this count: as soon as a single contact is stored
        // locally, copySystemData does nothing.
        int count = ContactDataProvider.getInstance(context).getTotalNumberOfContacts();
        if (count == 0) {
            return true;
        }
        return false;
    }

    /**
     * Copy new system data to the application database
     * @param serviceContext the service context
     */
    public void copySystemData(Context serviceContext) {
        // Threads are copied first because mergePhoneContact reads them back from the local
        // provider rather than from the system.
        if (needCopySysData(serviceContext)) {
            copyThreads(serviceContext);

            // If the system had no threads, copyThreads returned early, the count stays zero and
            // no phones, contacts or messages are merged.
            int totalthreadCount = ThreadDataProvider.getInstance(serviceContext).getCountThread();
            if (totalthreadCount > 0) {
                mergePhoneContact(serviceContext);
            }
        }
    }

    /**
     * Copy all system threads to the application database in bulk-mode
     * @param context the context
     */
    private void copyThreads(Context context) {
        Logger.i(TAG, "Start first threads data synchronization with system.");
        long start = System.currentTimeMillis();
        List<ThreadItem> threadSystemList = SystemDataProvider.getInstance(context)
                .getAllSystemThreads();
        // A null or empty list ends the copy here, so insertThreadBulkMode is never called with
        // nothing to insert.
        if (threadSystemList == null || threadSystemList.size() == 0) {
            Logger.v(TAG, "No thread found in system.");
            return;
        }

        Logger.d(TAG, threadSystemList.size() + " threads found in system");

        // Bulk insert all thread in the provider
        BulkTransactionHelper.insertThreadBulkMode(context, threadSystemList);
        // The elapsed time covers both the system query and the bulk insert, and it is only
        // logged.
        long end = System.currentTimeMillis();
        Logger.i(TAG, "First threads data synchronization took " + (end - start) + " mm");
    }

    /**
     * Merge all system thread information to Ms provider
     * <br>
     * <ul>
     * <li>Get all threads from the local provider</li>
     * <li>Get the address of each thread recipient from the system messages recipients</li>
     * <li>Merge the address phone of thread, get system phone all raw</li>
     * <li>Create the contacts for system phone</li>
     * <li>Merge all system sms message in the provider</li>
     * <li>Init last message</li>
     * </ul>
     * 
     * @param context the context
     */
    private void mergePhoneContact(Context context) {
        Map<String, String> sytemMapRecipientAddress;
        Map<String, String> mapRecipientAddressNeedInsert;
        List<PhoneItem> phoneNeedInsert;
        List<SystemSmsMessage> systemMessagesNeedInsert;
        String systemThreadId;
        String recipientNumbersStr;
        String systemRecipientId;
        String currentPhoneNumber;
        String[] recipientNumbers;
        List<ContactItem> systemContacts;
        List<String> systemContactIds;
        String systemContactId;

        phoneNeedInsert = null;
        systemContactIds = null;
        // The map is keyed by system recipient id and holds that recipient's address; the loop
        // below looks numbers up by recipient id.
        sytemMapRecipientAddress = SystemDataProvider.getInstance(context)
                .getAllPhoneOfSystemMsgRecipentsAddress(context);
        // Keyed by international number and holding the system recipient id; putting the same
        // number again keeps only the last recipient id.
        mapRecipientAddressNeedInsert = new HashMap<String, String>();
        systemMessagesNeedInsert = new ArrayList<SystemSmsMessage>();
        List<ThreadItem> threadItems = ThreadDataProvider.getInstance(context)
                .getAllListThread();

        for (ThreadItem threadItem : threadItems) {

            systemThreadId = threadItem.getSystemThreadId();
            recipientNumbersStr = threadItem.getRecipientIds();
            // A thread without a recipient string is skipped entirely, so its messages are not
            // collected either.
            if (recipientNumbersStr == null) {
                // Invalid Thread
                continue;
            }

            recipientNumbersStr = recipientNumbersStr.trim();
            // A numeric recipient string is split on single spaces into several recipients; any
            // other string is treated as one recipient.
            if (RecipientUtil.isNumericRecipientNumbers(recipientNumbersStr)) {
                recipientNumbers = recipientNumbersStr.split(" ");
            } else {
                recipientNumbers = new String[] {
                        recipientNumbersStr
                };
            }

            for (String recipientNumber : recipientNumbers) {
                systemRecipientId = SystemDataProvider.getInstance(context)
                        .getSystemRecipientIdByNumber(recipientNumber);
                // A recipient id that is missing from the address map adds no phone number, but
                // the thread's messages are still collected below.
                if (sytemMapRecipientAddress.containsKey(systemRecipientId)) {
                    currentPhoneNumber = sytemMapRecipientAddress.get(systemRecipientId);
                    // Normalising to the international form makes the key comparable with column 3
                    // of the system phone cursor used in mergePhoneRecipient.
                    currentPhoneNumber = PhoneNumberUtil.getInternationalNumber(context, currentPhoneNumber);
                    mapRecipientAddressNeedInsert.put(currentPhoneNumber, systemRecipientId);
                }
            }

            if (systemThreadId != null) {

                List<SystemSmsMessage> currentSystemMessages = getSystemMessageByThreadId(context,
                        systemThreadId);
                for (BaseSystemMessage baseSystemMessage : currentSystemMessages) {
                    // System messages carry the system thread id; replacing it with the local
                    // thread id links them to the local thread row once inserted.
                    baseSystemMessage._setThreadId(threadItem.getId());
                }
                systemMessagesNeedInsert.addAll(currentSystemMessages);
            }
        }

        // The inserts below, including those of the collected messages, run only when at least one
        // recipient number was found; otherwise nothing at all is written.
        if (mapRecipientAddressNeedInsert.size() > 0) {
            phoneNeedInsert = mergePhoneRecipient(context,
                    mapRecipientAddressNeedInsert);

            // Only phones matched to a system contact carry a contact id; phones built from
            // unmatched addresses have none and add nothing here. The contains check keeps each id
            // once.
            if(phoneNeedInsert != null && phoneNeedInsert.size() > 0){
                for (PhoneItem phoneItem : phoneNeedInsert) {
                    systemContactId = phoneItem.getSystemContactId();
                    if (!StringUtil.isEmpty(systemContactId)) {
                        if(systemContactIds == null){
                            systemContactIds = new ArrayList<String>();
                        }

                        if(! systemContactIds.contains(systemContactId)){
                            systemContactIds.add(systemContactId);
                        }
                    }
                }
            }

            // systemContactIds stays null when no merged phone has a contact id.
            systemContacts = SystemDataProvider.getInstance(context)
                    .getSystemContact(context, systemContactIds);
            BulkTransactionHelper.insertContactsBulkMode(context, systemContacts);
            BulkTransactionHelper.insertPhonesBulkMode(context, phoneNeedInsert);
            BulkTransactionHelper.insertSystemMessageBulkMode(context, systemMessagesNeedInsert, false);
            // Runs after the message insert because it reads each thread's last message back from
            // the local message provider.
            handleUpdateThreadLastMessage(context);
        }
    }

    /**
     * Update all last thread message
     * @param context the context
     */
    private void handleUpdateThreadLastMessage(Context context){
        String lastMessageId;
        BaseMessage lastMessage;
        List<ThreadItem> threadList;

        threadList = ThreadDataProvider.getInstance(context).getAllListThread();
        for (ThreadItem threadItem : threadList) {
            lastMessageId = MessageDataProvider.getInstance(context).getLastMessageId(threadItem.getId());
            lastMessage = MessageDataProvider.getInstance(context).getMessageById(lastMessageId);
            if(lastMessage != null){
                // Threads with no stored message are skipped; for every other thread the date is
                // set to "0" before the thread and its last message are passed to
                // handleUpdateMessageTrigger.
                threadItem._setDate("0");
                MessageDataProvider.getInstance(context).handleUpdateMessageTrigger(lastMessage, threadItem);
            }
        }
    }

    /**
     *  Merge all system phones from the system contact provider with the message recipients addresses
     *  The merge is based on (rawPhone, internationalNumber)
     * @param context the context
     * @param mapAddressRecipientNeedInsert
     * @return list the phone number after validate format in country code
     */
    private List<PhoneItem> mergePhoneRecipient(
            Context context,
            Map<String, String> mapAddressRecipientNeedInsert) {
        String phoneNumber;
        String sysRecipientId;
        PhoneItem item;
        Cursor phoneCursor;
        String internationalNumber;
        int phoneType;
        String sysContactId;
        List<PhoneItem> phoneItemNeedInsert;
        String validatedNumber;
        boolean isValid;
        Pair<String, Boolean> internationalPhoneNumberValidPair;

        phoneItemNeedInsert = null;
        // Columns are read by position: 0 raw number, 1 phone type, 2 system contact id, 3
        // international number.
        phoneCursor = SystemDataProvider.getInstance(context).getCursorOfAllSysPhone(context);

        if (phoneCursor == null || phoneCursor.getCount() == 0) {
            Logger.w(TAG, "sys contacts phones is empty");
        }else{
            while (phoneCursor.moveToNext()) {
                phoneNumber = phoneCursor.getString(0);
                internationalNumber = phoneCursor.getString(3);

                if (mapAddressRecipientNeedInsert != null) {

                    item = new PhoneItem();
                    // The lookup tries the international number first and falls back to the raw
                    // number when it finds nothing.
                    sysRecipientId = mapAddressRecipientNeedInsert.get(internationalNumber);

                    if (StringUtil.isEmpty(sysRecipientId)) {
                        sysRecipientId = mapAddressRecipientNeedInsert.get(phoneNumber);
                    }

                    if (sysRecipientId != null) {
                        // The matched key is removed so that later rows cannot match the same
                        // recipient again. Example: an entry "+15550001111" matched through column
                        // 3 is removed under that key, and its recipient id is used once, for this
                        // row's contact.
                        mapAddressRecipientNeedInsert.remove(StringUtil.isEmpty(mapAddressRecipientNeedInsert
                                .get(internationalNumber)) ? phoneNumber : internationalNumber);

                        if (phoneItemNeedInsert == null) {
                            phoneItemNeedInsert = new ArrayList<PhoneItem>();
                        }

                        phoneType = phoneCursor.getInt(1);
                        sysContactId = phoneCursor.getString(2);

                        item._setPhoneType(phoneType);
                        item._setSystemContactId(sysContactId);

                        // The returned pair holds the number to store and whether it is valid;
                        // both are derived from the raw and international numbers of this row.
                        internationalPhoneNumberValidPair = PhoneNumberUtil
                                .retrieveInternationalPhoneNumberValidPair(context, phoneNumber,
                                        internationalNumber);
                        validatedNumber = internationalPhoneNumberValidPair.first;
                        isValid = internationalPhoneNumberValidPair.second;

                        item._setInternationalNumber(validatedNumber);
                        item._setIsValidPhoneNumber(isValid);
                        phoneItemNeedInsert.add(item);
                    }
                }
            }
        }

        // The cursor is closed on both branches, including when it had zero rows.
        if (phoneCursor != null) {
            phoneCursor.close();
        }

        // Addresses that no system phone matched stay in the map and become phone items with only
        // a number and validity flag, with no system contact id.
        if(mapAddressRecipientNeedInsert != null && mapAddressRecipientNeedInsert.size() > 0){
            for (Entry<String, String> entry : mapAddressRecipientNeedInsert.entrySet()) {
                internationalNumber  = entry.getKey();
                item = new PhoneItem();
                item._setInternationalNumber(internationalNumber);
                item._setIsValidPhoneNumber(PhoneNumberUtil.isValidPhoneNumber(context, internationalNumber));
                if (phoneItemNeedInsert == null) {
                    phoneItemNeedInsert = new ArrayList<PhoneItem>();
                }
                phoneItemNeedInsert.add(item);
            }

        }

        // Null when no row matched and no address remained, which callers must handle.
        return phoneItemNeedInsert;
    }

    /**
     * Get the system msg sms by system thread id
     * @param context the context
     * @param systemThreadId
     * @return the list of system sms of the thread, never null
     */
    private List<SystemSmsMessage> getSystemMessageByThreadId(Context context, String systemThreadId) {

        List<SystemSmsMessage> smsList;
        List<SystemSmsMessage> sysMsgList;

        smsList = SystemDataProvider.getInstance(context).getSMSByThreadId(systemThreadId);

        // A fresh list is always returned, empty when the provider gives null or no messages, so
        // the caller can loop over it without a null check.
        sysMsgList = new ArrayList<SystemSmsMessage>();

        if (smsList != null && smsList.size() > 0) {
            sysMsgList.addAll(smsList);
        }

        return sysMsgList;
    }
}
