/*
 * Mirrors the platform SMS store into the app's local database in two modes. When needCopySysData
 * finds the local message table empty, copySysDataToLocal bulk-inserts every system thread and
 * then every system SMS; otherwise syncSysData reconciles the two stores step by step. Both modes
 * handle threads before messages, because each message's local thread id is looked up in the
 * system-to-local thread id map read from the thread table. The step-by-step SMS pass keeps two
 * watermarks in SmartMsPreference, the newest imported SMS date and the highest imported system
 * id. Later runs then import only messages beyond those watermarks, unless the app is the
 * SMS-enabled app.
 */
package com.dormeren.smartms.data.sync.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.BaseSystemMessage;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.SystemSmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.BulkTransactionHelper;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.service.TempMessageUUIDManager;
import com.dormeren.smartms.util.HexUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageSyncTask {

    static final private String TAG = Logger.getTagForClass(MessageSyncTask.class);

    public MessageSyncTask() {
        super();
    }

    /**
     * True only when the local message table holds no messages at all, which is the signal for the
     * one-time full copy instead of step-by-step sync.
     */
    public boolean needCopySysData(Context context) {
        MessageDataProvider messageDataProvider = MessageDataProvider.getInstance(context);
        int total = messageDataProvider.getMessagesCount();
        return total == 0;
    }

    /**
     * Threads must be copied first: copyMessages maps each message's thread through the
     * system-to-local thread map and returns without inserting anything if that map is null.
     */
    public void copySysDataToLocal(Context context) {
        copyThreads(context);
        copyMessages(context);
    }

    /**
     * Threads are synced before SMS so that threads created in this run are already in the mapping
     * that syncSmsData reads; the keyword contact is fetched or created last.
     */
    public void syncSysData(Context context) {
        syncThreads(context);
        syncSmsData(context);
        syncMmsData(context);
        ContactDataProvider.getInstance(context).getOrCreateKeywordContact();
    }

    /**
     * Copies the provider's list into a new list, so callers get an empty list rather than null
     * when the provider returns null or nothing.
     */
    private List<SystemSmsMessage> getSysMsgListOfAll(Context ctx) {
        List<SystemSmsMessage> sysMsgList;
        final List<SystemSmsMessage> smsList =
                SystemDataProvider.getInstance(ctx).getListOfAllSysSMS();
        sysMsgList = new ArrayList<SystemSmsMessage>();
        if (smsList != null && smsList.size() > 0) {
            sysMsgList.addAll(smsList);
        }

        return sysMsgList;
    }

    /**
     * Matches system SMS to local SMS through the keys of two SparseArrays. Matched pairs are
     * compared and updated, unmatched system SMS are inserted when they pass the watermark test,
     * and local SMS still unmatched at the end are deleted. When the system array is null nothing
     * happens, not even the watermark save.
     */
    private void syncSmsData(final Context ctx) {
        Logger.i(TAG, "Starting sync: sms");
        long syncStartTime = System.currentTimeMillis();
        final long currentMaxSmsDate =
                SmartMsPreference.getInstance(ctx).getLong(
                        "system_sms_last_date", 0);
        long nextMaxSmsDate = currentMaxSmsDate;
        final long currentMaxSmsId =
                SmartMsPreference.getInstance(ctx).getLong(
                        "system_sms_last_id", 0);
        long nextMaxSmsId = currentMaxSmsId;
        // A stored date later than now (for example stored 1000 while the clock reads 500) means
        // the date watermark cannot be trusted, so new messages are then judged by system id
        // against the id watermark instead.
        boolean forceSmsIdMode = syncStartTime < currentMaxSmsDate;
        if (forceSmsIdMode) {
            Logger.d(TAG, "currentMaxSmsDate in the future ! using currentMaxSmsId");
        }
        // As the SMS-enabled app, every unmatched system SMS is imported regardless of either
        // watermark.
        boolean isSmsEnabledApp = SmartMsApplication.getInstance().isSmsEnabledApp();
        MessageDataProvider messageDataProvider = MessageDataProvider.getInstance(ctx);
        SparseArray<SmsMessage> allLocalSms = messageDataProvider.getAllSms();
        Logger.d(TAG, "Number of local sms: " + allLocalSms.size());
        SparseArray<SystemSmsMessage> allSystemSms =
                SystemDataProvider.getInstance(ctx).getArrayOfAllSystemSms();
        if (allSystemSms != null) {
            Logger.d(TAG, "Number of system sms: " + allSystemSms.size());

            Logger.d(TAG, "Prefetch local sms delivery...");
            // Warms the delivery cache so the getDelivery lookup made for each matched message in
            // the loop below can be served from it.
            MessageDeliveryDataProvider.getInstance(ctx).fillCacheForSmsDelivery();
            Logger.d(TAG, "Prefetch local sms delivery done");

            List<String> needInsertSysIds = null;
            // Read once per run, so threads inserted while this loop runs are not in it; a system
            // thread missing from it maps to "-1".
            Map<String, String> threadIdMapping =
                    ThreadDataProvider.getInstance(ctx).getThreadSystemIdAndLocalId();
            // Walks the system array by index; keyAt(i) is the key shared with the local array, so
            // get() finds the local copy of the same message.
            for (int i = 0; i < allSystemSms.size(); i++) {
                SystemSmsMessage systemMessage = allSystemSms.valueAt(i);
                SmsMessage localMessage = allLocalSms.get(allSystemSms.keyAt(i));
                if (localMessage != null) {
                    // Only matched pairs with a delivery row for the system address are compared;
                    // without one, the local message is left untouched but is still kept from
                    // deletion.
                    MessageDelivery localMessageDelivery =
                            MessageDeliveryDataProvider.getInstance(ctx).getDelivery(
                                    localMessage.getId(), systemMessage.getAddress());
                    if (localMessageDelivery != null
                            && !isSameSms(ctx, systemMessage, localMessage, localMessageDelivery)) {
                        SmsMessage newSystemMessage;
                        newSystemMessage =
                                (SmsMessage) MessageDataProvider.getInstance(ctx)
                                        .getMessageBySystemId(systemMessage.getSystemId());
                        // The local row, re-fetched by system id, takes the system's thread, box
                        // type, dates and read flag; the delivery status goes to the separate
                        // delivery row below.
                        ContentValues values = new ContentValues();
                        values.put("systemThreadId",
                                systemMessage.getSystemThreadId());
                        values.put("ref_thread_id",
                                getLocalThreadIdFromMapping(threadIdMapping, systemMessage));
                        values.put("box_type", systemMessage.getBoxType());
                        values.put("local_date", systemMessage.getLocalDate());
                        values.put("server_date", systemMessage.getLocalDate());
                        // The read flag is written only when the system copy is read, so this
                        // update can mark a message read but never unread.
                        if (systemMessage.isRead()) {
                            values.put("read", systemMessage.isRead() ? 1 : 0);
                        }
                        messageDataProvider.updateMessage(newSystemMessage, values, true);

                        values.clear();
                        values.put("delivery",
                                systemMessage.getDelivery());
                        MessageDeliveryDataProvider.getInstance(ctx).updateMessageDelivery(
                                localMessageDelivery,
                                values);
                    }
                    // Removing the matched entry is what keeps it: whatever remains in allLocalSms
                    // after the loop is treated as gone from the system store.
                    allLocalSms.remove(allSystemSms.keyAt(i));
                } else {
                    // Both values must parse as long; a non-numeric id or date throws
                    // NumberFormatException, which ends the sync before the watermarks are saved.
                    long sysId = Long.parseLong(systemMessage.getSystemId());
                    long systemSmsDate = Long.parseLong(systemMessage.getLocalDate());
                    if (isSmsEnabledApp || (forceSmsIdMode ? sysId > currentMaxSmsId
                            : systemSmsDate > currentMaxSmsDate)) {

                        // Watermarks advance to the largest date and the largest id among imported
                        // messages only, so a skipped older message never moves them.
                        if (systemSmsDate > nextMaxSmsDate) {
                            nextMaxSmsDate = systemSmsDate;
                        }
                        if (sysId > nextMaxSmsId) {
                            nextMaxSmsId = sysId;
                        }

                        String adress = systemMessage.getAddress();
                        String internationalPhoneNumber =
                                PhoneNumberUtil.getInternationalNumber(ctx, adress);
                        String nationalPhoneNumber =
                                PhoneNumberUtil.getDisplayFormattedNumber(ctx, adress);
                        // A UUID registered under the recipient number, tried first in
                        // international and then in display format, is attached to the message and
                        // removed so it is used only once.
                        if (TempMessageUUIDManager.containsKey(internationalPhoneNumber)) {
                            systemMessage._setUuid(TempMessageUUIDManager
                                    .get(internationalPhoneNumber));
                            TempMessageUUIDManager.remove(internationalPhoneNumber);
                        } else if (TempMessageUUIDManager.containsKey(nationalPhoneNumber)) {
                            systemMessage._setUuid(TempMessageUUIDManager.get(nationalPhoneNumber));
                            TempMessageUUIDManager.remove(nationalPhoneNumber);
                        }

                        String body = systemMessage.getBody();
                        // A fallback UUID in the body means the message may stand for one already
                        // stored under that UUID and address.
                        String fallBackUUID = getFallBackUUID(ctx, body);
                        if (fallBackUUID != null) {
                            BaseMessage fallbackMessage;
                            systemMessage._setFallbackUuid(fallBackUUID);
                            fallbackMessage =
                                    messageDataProvider.getMessageByfallBackUUID(fallBackUUID,
                                            systemMessage.getAddress());
                            // A stored match loses its system id link and the system copy is
                            // inserted alongside it. The copy is hidden unless it is in the inbox,
                            // and a delivery row is added under the new local id when the insert
                            // returns a positive id.
                            if (fallbackMessage != null) {
                                ContentValues values = new ContentValues();
                                values.put("system_message_id", (String) null);
                                MessageDataProvider.getInstance(ctx).updateMessage(fallbackMessage, values, true);
                                if (systemMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX) {
                                    systemMessage.setHidden(false);
                                } else {
                                    systemMessage.setHidden(true);
                                }
                                systemMessage._setThreadId(getLocalThreadIdFromMapping(
                                        threadIdMapping,
                                        systemMessage));
                                long msgLocalId =
                                        MessageDataProvider.getInstance(ctx).addMessage(
                                                systemMessage);

                                if (msgLocalId > 0) {
                                    MessageDelivery messageDelivery = new MessageDelivery();
                                    messageDelivery.setDelivery(systemMessage.getDelivery());
                                    messageDelivery.setFallbackUuid(systemMessage.getFallbackUuid());
                                    messageDelivery.setLocalDate(systemMessage.getLocalDate());
                                    messageDelivery.setMessageId(String.valueOf(msgLocalId));
                                    messageDelivery.setRecipientAddress(internationalPhoneNumber);
                                    messageDelivery.setServerDate(systemMessage.getLocalDate());
                                    MessageDeliveryDataProvider.getInstance(ctx)
                                            .addMessageDelivery(messageDelivery);
                                }
                            } else {
                                // No stored message matches the UUID, so the system copy is
                                // inserted with the UUID set but without a delivery row.
                                systemMessage._setThreadId(getLocalThreadIdFromMapping(
                                        threadIdMapping,
                                        systemMessage));
                                MessageDataProvider.getInstance(ctx).addMessage(systemMessage);
                            }
                        } else {
                            systemMessage._setThreadId(getLocalThreadIdFromMapping(threadIdMapping,
                                    systemMessage));
                        }
                        systemMessage._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SMS);
                        // Messages with a fallback UUID were already inserted above; only the
                        // plain case is inserted here, with a delivery row for the international
                        // number when the insert returns a positive id.
                        if (StringUtil.isEmpty(fallBackUUID)) {
                            long msgLocalId = messageDataProvider.addMessage(systemMessage);
                            if (msgLocalId > 0) {
                                MessageDelivery messageDelivery = new MessageDelivery();
                                messageDelivery.setDelivery(systemMessage.getDelivery());
                                messageDelivery.setFallbackUuid(systemMessage.getFallbackUuid());
                                messageDelivery.setLocalDate(systemMessage.getLocalDate());
                                messageDelivery.setMessageId(String.valueOf(msgLocalId));
                                messageDelivery.setRecipientAddress(internationalPhoneNumber);
                                messageDelivery.setServerDate(systemMessage.getLocalDate());
                                MessageDeliveryDataProvider.getInstance(ctx).addMessageDelivery(
                                        messageDelivery);
                            }

                        }
                        // Every system id that passed the watermark test is collected, whether or
                        // not its insert succeeded; the list stays null when there were none and
                        // is passed on to the notification trigger as it is.
                        if (needInsertSysIds == null) {
                            needInsertSysIds = new ArrayList<>();
                        }
                        needInsertSysIds.add(systemMessage.getSystemId());
                    }
                }
            }

            Logger.d(TAG, "AllLocalSms before delete: " + allLocalSms.size());

            // Local SMS that no system SMS matched during the loop are deleted in one bulk
            // operation.
            if (allLocalSms.size() > 0) {
                BulkTransactionHelper.deleteSmssBulkMode(ctx, allLocalSms);
            }

            // Both watermarks are written even when unchanged, so the next run compares against
            // the larger of the old value and whatever this run imported.
            SmartMsPreference.getInstance(ctx).putLong(
                    "system_sms_last_date",
                    nextMaxSmsDate);
            SmartMsPreference.getInstance(ctx).putLong(
                    "system_sms_last_id",
                    nextMaxSmsId);

            // Debug-only logging that shows the old and new watermarks, with dates formatted as
            // ISO-like timestamps.
            if (Logger.isEnabledAboveLevel(Logger.LogLevel.DEBUG)) {
                final String lastDate =
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                .format(new Date(currentMaxSmsDate));
                if (currentMaxSmsDate == nextMaxSmsDate)
                    Logger.d(TAG, "SystemSmsLastDate is '" + lastDate + "'");
                else {
                    final String newDate =
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                                    .format(new Date(nextMaxSmsDate));
                    Logger.d(TAG,
                            "SystemSmsLastDate changed from '" + lastDate + "' to '" + newDate
                                    + "'");
                }

                if (currentMaxSmsId == nextMaxSmsId)
                    Logger.d(TAG, "SystemSmsLastId is '" + currentMaxSmsId + "'");
                else
                    Logger.d(TAG, "SystemSmsLastId changed from '" + currentMaxSmsId + "' to '"
                            + nextMaxSmsId + "'");
            }

            // Fires notifications for the collected system ids after the watermarks have been
            // saved.
            messageDataProvider.triggerNewSystemMessagesNotifications(needInsertSysIds);

            long syncEndTime = System.currentTimeMillis();

            Logger.i(TAG, "Ending sync: sms, took " + (syncEndTime - syncStartTime) + " ms");
        }
    }

    /**
     * Resolves a message's local thread id from its system thread id. An unmapped thread yields
     * the string "-1" plus a warning, so callers always get a non-null value to store.
     */
    private String getLocalThreadIdFromMapping(Map<String, String> threadIdMapping,
            BaseSystemMessage systemMessage) {
        final String localThreadId = threadIdMapping.get(systemMessage.getSystemThreadId());
        String returnedLocalThreadId = localThreadId;
        if (localThreadId != null) {
            Logger.v(TAG, "Map system message from/to to local thread with id = " + localThreadId);
        } else {
            Logger.w(TAG,
                    "No local thread ID found for system thread with id = "
                            + systemMessage.getSystemThreadId()
                            + " / system_message_id="
                            + systemMessage.getSystemId());
            returnedLocalThreadId = "-1";
        }
        return returnedLocalThreadId;
    }

    private void syncMmsData(Context ctx) {
    }

    /**
     * Walks the system thread cursor and collects threads whose system id has no local thread yet,
     * building each ThreadItem from the recipient ids, date and recipient type columns. Ids that
     * are already mapped are only removed from the freshly read map.
     */
    private void syncThreads(Context ctx) {
        Logger.i(TAG, "Starting sync: thread");
        long syncStartTime = System.currentTimeMillis();

        Cursor sysThreadCursor = SystemDataProvider.getInstance(ctx).getSystemThreadCursor();

        if (sysThreadCursor == null) {
            Logger.d(TAG, "sys threads cursor is null");
        } else {
            List<ThreadItem> needInsertDatas = null;
            Map<String, String> readThreadSysIdtoLoc =
                    ThreadDataProvider.getInstance(ctx).getThreadSystemIdAndLocalId();
            while (sysThreadCursor.moveToNext()) {
                String thread_id;
                int index_id = sysThreadCursor.getColumnIndex(SysDB.Threads.column_id);
                thread_id = sysThreadCursor.getString(index_id);

                if (readThreadSysIdtoLoc != null && readThreadSysIdtoLoc.containsKey(thread_id)) {
                    // NOP
                    if (readThreadSysIdtoLoc != null && readThreadSysIdtoLoc.containsKey(thread_id))
                        readThreadSysIdtoLoc.remove(thread_id);
                } else {
                    if (needInsertDatas == null) {
                        needInsertDatas = new ArrayList<>();
                    }
                    String recip_ids;
                    {
                        int index_recip_ids =
                                sysThreadCursor.getColumnIndex(SysDB.Threads.column_recipient_ids);
                        recip_ids = sysThreadCursor.getString(index_recip_ids);
                    }
                    String thread_date;
                    {
                        int index_date = sysThreadCursor.getColumnIndex(SysDB.Threads.column_date);
                        thread_date = sysThreadCursor.getString(index_date);
                    }
                    int thread_type;
                    {
                        int index_recipient_type =
                                sysThreadCursor.getColumnIndex(SysDB.Threads.column_recipient_type);
                        thread_type = sysThreadCursor.getInt(index_recipient_type);
                    }
                    ThreadItem threadItem = new ThreadItem();
                    threadItem._setSystemThreadId(thread_id);
                    // Recipient ids become an ordered number string, which doInsertThread uses as
                    // the key to find a local thread with the same recipients.
                    String orderedRecipientIds =
                            SystemDataProvider.getInstance(ctx).getOrdredNumbersFromRecipients(
                                    recip_ids);
                    threadItem._setRecipientIds(orderedRecipientIds);
                    threadItem._setDate(thread_date);
                    threadItem._setThreadType(thread_type);
                    needInsertDatas.add(threadItem);
                }

            }
            // The cursor is closed once the walk ends; doInsertThread works only on the collected
            // items.
            sysThreadCursor.close();
            doInsertThread(ctx, needInsertDatas);
            long syncEndTime = System.currentTimeMillis();
            Logger.i(TAG, "Ending sync: thread, took " + (syncEndTime - syncStartTime) + " ms");
        }

    }

    /**
     * Splits the collected system threads into inserts and updates. A thread whose recipient
     * string matches a local non-group thread only has that thread's system id and date replaced,
     * keeping its local id; any other thread is inserted as new. Each recipient number also gets
     * an unsynced PhoneItem if none exists for its international form. A null or empty list does
     * nothing.
     */
    private void doInsertThread(Context ctx, List<ThreadItem> syncThreadList) {
        if (syncThreadList != null && syncThreadList.size() != 0) {
            Logger.i(TAG, "Insert " + syncThreadList.size() + " threads from system SMS provider");
            Map<String, String> recipientsToLocalThreadId =
                    ThreadDataProvider.getInstance(ctx).getNonGroupThreadRecipientsAndLocalId();

            List<ThreadItem> needInsertDatas = null;
            List<ThreadItem> needUpdateDatas = null;

            // With no local non-group threads to match against, every collected thread is
            // inserted.
            if (recipientsToLocalThreadId == null) {
                Logger.w(TAG,
                        "doInsertThread :  no thread  found localy should insert all thread found in system ");
                needInsertDatas = syncThreadList;

            } else
            // check if there is already a thread with recipients
            {
                String[] phoneNumbers;
                for (int i = 0; i < syncThreadList.size(); i++) {
                    ThreadItem newThreadItem = syncThreadList.get(i);
                    String recipients = newThreadItem.getRecipientIds();
                    // Numeric recipient strings hold space-separated numbers, so "111 222" yields
                    // two numbers; anything else is treated as a single address.
                    if (RecipientUtil.isNumericRecipientNumbers(recipients)) {
                        phoneNumbers = recipients.split(" ");
                    } else {
                        phoneNumbers = new String[1];
                        phoneNumbers[0] = recipients;
                    }
                    for (String phoneNumber : phoneNumbers) {
                        PhoneItem phone = PhoneDataProvider.getInstance(ctx).getPhoneItemByNumber(
                                PhoneNumberUtil.getInternationalNumber(ctx, phoneNumber));
                        if (phone != null) {
                            SystemDataProvider.getInstance(ctx).getSystemRecipientIdByNumber(
                                    phoneNumber);
                        }
                        // A PhoneItem is created only when none exists for the international form;
                        // its validity flag comes from checking the raw number.
                        if (PhoneDataProvider.getInstance(ctx).getPhoneItemByNumber(
                                PhoneNumberUtil.getInternationalNumber(ctx, phoneNumber)) == null) {
                            PhoneItem item = new PhoneItem();
                            String internationalNumber =
                                    PhoneNumberUtil.getInternationalNumber(ctx, phoneNumber);
                            item._setInternationalNumber(internationalNumber);
                            if (PhoneNumberUtil.isValidPhoneNumber(ctx, phoneNumber)) {
                                item._setIsValidPhoneNumber(true);
                            } else {
                                item._setIsValidPhoneNumber(false);
                            }
                            item._setSynced(false);
                            PhoneDataProvider.getInstance(ctx).addPhoneItem(item);
                        }
                    }
                    // The lookup uses the whole recipient string, so it matches only a local
                    // thread whose recipients have the same order and format.
                    String localThreadId = recipientsToLocalThreadId.get(recipients);

                    if (StringUtil.isEmpty(localThreadId)) // insert the new thread
                    {
                        Logger.d(TAG,
                                "doInsertThread : No thread found localy with same recipients should insert thread ");
                        if (needInsertDatas == null) {
                            needInsertDatas = new ArrayList<>();
                        }
                        needInsertDatas.add(newThreadItem);

                    } else

                    // we should update ids in local thread
                    {
                        Logger.d(TAG,
                                "doInsertThread :  thread found localy with same recipients should update system_thread_id ");
                        ThreadItem oldThreadItem =
                                ThreadDataProvider.getInstance(ctx).getThreadById(localThreadId);
                        if (oldThreadItem != null) {
                            if (needUpdateDatas == null) {
                                needUpdateDatas = new ArrayList<>();
                            }
                            // The copy keeps the local thread's other fields; only the system
                            // thread id and the date come from the system thread.
                            ThreadItem updateThreadItem = new ThreadItem(oldThreadItem);
                            updateThreadItem._setSystemThreadId(newThreadItem.getSystemThreadId());
                            updateThreadItem._setDate(newThreadItem.getDate());
                            updateThreadItem._setId(localThreadId);
                            needUpdateDatas.add(updateThreadItem);
                        } else {
                            Logger.w(TAG,
                                    "doInsertThread :  thread not found localy after check with system thread ");
                        }
                    }
                }
            }
            // Runs after all phone items are added; either list may still be null here when no
            // thread fell into that group.
            BulkTransactionHelper.insertThreadBulkMode(ctx, needInsertDatas);
            BulkTransactionHelper.updateThreadBulkMode(ctx, needUpdateDatas);
        }

    }

    /**
     * The pair counts as the same only if box type, local date string and delivery status all
     * match and the read check below holds; any difference makes syncSmsData update the local row.
     */
    private boolean isSameSms(Context ctx, SystemSmsMessage sysSms, SmsMessage localSms,
            MessageDelivery localMessageDelivery) {
        boolean sameBoxType = sysSms.getBoxType() == localSms.getBoxType();
        boolean sameClientDate = sysSms.getLocalDate().equals(localSms.getLocalDate());
        boolean sameDelivery = sysSms.getDelivery() == localMessageDelivery.getDelivery();
        // only a system SMS that is read while the local one is not counts as a read-state change
        boolean sameReadState =
                !(sysSms.isRead() != localSms.isRead() && sysSms.isRead());
        return (sameBoxType && sameClientDate && sameDelivery && sameReadState);
    }

    /**
     * One-time full copy: each system SMS gets its local thread id from the map, then all of them
     * are inserted in a single bulk call. A null map aborts the copy with a warning, and an empty
     * system list only logs a warning.
     */
    private void copyMessages(final Context context) {
        Logger.i(TAG, "Entering messages FIRST time copy from system");
        long startTime = System.currentTimeMillis();
        List<SystemSmsMessage> sysMsgList = getSysMsgListOfAll(context);
        Map<String, String> threadIdMapping =
                ThreadDataProvider.getInstance(context).getThreadSystemIdAndLocalId();
        if (threadIdMapping == null) {
            Logger.w(TAG,"copyMessages : thread Id Mapping null.");
            return;
        }
        if (sysMsgList != null && sysMsgList.size() != 0) {
            Logger.i(TAG, sysMsgList.size() + " system messages to insert");
            for (BaseSystemMessage systemMessage : sysMsgList) {
                systemMessage._setThreadId(getLocalThreadIdFromMapping(threadIdMapping, systemMessage));
            }
            BulkTransactionHelper.insertSystemMessageBulkMode(context,
                    sysMsgList,
                    true);
            long endTime = System.currentTimeMillis();
            Logger.i(TAG, "Messages FIRST time copy finished using " + (endTime - startTime)
                    + " mm");
        }else {
            Logger.w(TAG,"copyMessages : sys msg list is empty.");
        }
    }

    /**
     * Bulk-inserts all system threads as new local threads, without the recipient matching that
     * doInsertThread does; with no system threads, nothing is written.
     */
    private void copyThreads(final Context context) {
        Logger.i(TAG, "Start first threads data synchronization with system.");
        long start = System.currentTimeMillis();
        List<ThreadItem> threadSystemList =
                SystemDataProvider.getInstance(context).getAllSystemThreads();
        if (threadSystemList == null || threadSystemList.size() == 0) {
            Logger.v(TAG, "No thread found in system.");
            return;
        }
        Logger.d(TAG, threadSystemList.size() + " threads found in system");
        BulkTransactionHelper.insertThreadBulkMode(context, threadSystemList);
        long end = System.currentTimeMillis();
        Logger.i(TAG, "First threads data synchronization took " + (end - start) + " ms");
    }

    /**
     * Extracts a UUID from a body ending in "<prefix>/<uuid>/", with the prefix read from
     * preferences. For prefix PFX and body "hello PFX/abcd/", the last PFX is at index 6, so
     * startIndex is 6+3+1 = 10; the last slash is at 14, giving the candidate "abcd". The
     * candidate is returned only if HexUtil.isHex accepts it, otherwise null, and a null or empty
     * body returns null.
     */
    private String getFallBackUUID(Context context, String body) {
        String fallBackUUID = null;
        if (body != null && !body.equals("")) {
            String mfallBackSignaturePrefix =
                    SmartMsPreference
                            .getInstance(context)
                            .getString(
                                    "service_configuration_sms_delivery_fallback_signature_format",
                                    SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_SMS_DELIVERY_FALLBACK_SIGNATURE_FORMAT);
            if (body.endsWith("/") && body.contains(mfallBackSignaturePrefix + "/")) {
                int startIndex = body.lastIndexOf(mfallBackSignaturePrefix)
                        + mfallBackSignaturePrefix.length() + 1;
                int lastIndex = body.lastIndexOf("/");
                // A body such as "x PFX/" puts startIndex past the final slash (6 against 5), so
                // there is no candidate.
                if (startIndex >= lastIndex)
                    return null;
                String tmpUUID = body.substring(startIndex, lastIndex);
                if (HexUtil.isHex(tmpUUID, 62)) {
                    fallBackUUID = tmpUUID;
                }
            }
        }
        return fallBackUUID;
    }
}
