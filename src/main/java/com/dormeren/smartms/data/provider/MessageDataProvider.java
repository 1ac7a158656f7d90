/*
 * Keeps an in-memory message cache in step with the local message tables, and rewrites the summary
 * row of the owning thread after each insert, update or delete. Reads check the id cache first,
 * with a uuid-to-id index in front of it, and fall back to LocalMessageDao queries that refill the
 * cache. Writes go to the DAO first; then updateCaches mirrors the change, and a trigger method
 * recomputes the thread's last message ids, dates, draft and failure flags and unread counts
 * through ThreadDataProvider. SMS and MMS changes can also reach the system message store through
 * SysSmsDao or SystemDataProvider. Bulk inserts share a caller-owned BulkTransaction for the
 * database handle and the failure flag.
 */
package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.dao.BulkTransaction;
import com.dormeren.smartms.data.db.dao.LocalMessageDao;
import com.dormeren.smartms.data.db.dao.SysSmsDao;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.BaseSystemMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.cache.MessageItemCache;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Process-wide provider reached only through getInstance, so every caller shares one cache and one
 * uuid index.
 */
public class MessageDataProvider {

    private static final String TAG = Logger.getTagForClass(MessageDataProvider.class);
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed provider
     * to other threads.
     */
    private static volatile MessageDataProvider mInstance;

    /**
     * Context captured by the first getInstance call; every DAO and sibling provider call made
     * here runs against it.
     */
    private Context mContext;
    private LocalMessageDao mLocalMessagesDao;
    private SysSmsDao mSysSmsDao;

    private MessageDataProvider(Context context) {
        mContext = context;
        mLocalMessagesDao = new LocalMessageDao();
        mSysSmsDao = new SysSmsDao();
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the lock stops two racing first callers from each building an instance.
     * The context passed on any call after the first is ignored.
     */
    public static MessageDataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MessageDataProvider.class) {
                if (mInstance == null)
                    mInstance = new MessageDataProvider(context);
            }
        }
        return mInstance;
    }

    /**
     * Message objects keyed by their string id, shared with the CachedItemsCursor instances handed
     * out below, so a write through this provider is seen by open cursors that resolve the same
     * id.
     */
    private MessageItemCache<BaseMessage> mCache = new MessageItemCache<BaseMessage>(BaseMessage.class, 1000L);
    /**
     * Maps a message uuid to its id. It holds no message object: a lookup by uuid still goes
     * through the id cache or the database, so a stale entry only costs an extra query.
     */
    private ConcurrentMap<String, String> mUuidCacheIndex = new ConcurrentHashMap<String, String>();

    /**
     * Clears only the id cache; the uuid index keeps its entries, and getMessageByUUID still works
     * because it re-resolves each id.
     */
    public void resetCache() {
        mCache.reset();
    }

    /**
     * Returns null for a null thread id, and callers must test for it. filterBox picks between the
     * DAO's filtered and unfiltered thread queries. The returned cursor resolves rows to messages
     * through the shared cache, keyed on the _id column, and the caller must close it.
     */
    public CachedItemsCursor<BaseMessage> getMessagesCursorByThreadId(String threadId,
            boolean filterBox) {

        if (threadId == null)
            return null;

        Cursor cursor;
        if (filterBox) {
            cursor = mLocalMessagesDao.queryCursorByLocalThreadId(mContext, threadId);
        } else {
            cursor = mLocalMessagesDao.queryCursorByLocalThreadIdNoFilter(mContext, threadId);
        }

        return new CachedItemsCursor<BaseMessage>(cursor, mCache, "_id");
    }

    /**
     * Inserts into the caller's bulk transaction instead of opening its own connection. A
     * non-positive id marks the whole transaction failed and skips the cache and thread updates.
     * updateThreadDate decides whether the thread summary is recomputed for this row, so a bulk
     * import can skip it.
     */
    public long addSystemMessage(BaseSystemMessage baseSystemMessage,
            BulkTransaction bulkTransaction, boolean updateThreadDate) {
        long messageId = mLocalMessagesDao.insertSystemMessage(baseSystemMessage,
                bulkTransaction.getDataBase());
        if (messageId > 0) {
            baseSystemMessage._setId(String.valueOf(messageId));
            updateCaches(baseSystemMessage);
            // Yields the transaction to other waiting writers between rows, once this row's id and
            // cache entry are in place.
            bulkTransaction.batchYieldIfContendedSafely();
            if (updateThreadDate) {
                handleAddMessageTrigger(baseSystemMessage);
            }
        } else {
            bulkTransaction.setFailed();
        }
        return messageId;
    }

    /**
     * Mark all messages in a thread as read and refresh the thread's unread
     * counters.
     *
     * @param threadId
     */
    public void updateMessagesAsReadByThreadId(String threadId) {
        // For each message in this thread set status to true
        CachedItemsCursor<BaseMessage> messagesCursor = getMessagesCursorByThreadId(threadId, true);
        // Each unread message is written separately with updateTrigger true, so SMS and MMS also
        // get marked read in the system store, and the thread summary is recomputed once per
        // message.
        while (messagesCursor.moveToNext()) {
            final BaseMessage message = messagesCursor.GetItem();
            if (!message.isRead()) {
                final ContentValues values = new ContentValues();
                values.put("read", 1);
                updateMessage(message, values, true);
            }
        }
        messagesCursor.close();
        // The unread count is recounted from the table rather than set to zero, so rows the
        // filtered cursor skipped still count, while the MGM unread count is reset to zero
        // outright.
        final ThreadItem thread = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);
        if (thread != null) {
            final ContentValues threadValues = new ContentValues();
            // Recount unread messages and reset the unread MGM count
            threadValues.put("unread_count", countUnreadMessages(threadId));
            threadValues.put("unread_mgm_count", 0);
            ThreadDataProvider.getInstance(mContext).updateThread(thread, threadValues);
        }
    }

    public long updateMessage(BaseMessage message, ContentValues values) {
        return updateMessage(message, values, false);
    }

    /**
     * Returns the DAO's update result, or -1 when the message is null or not in the database. The
     * cached copy, not the caller's object, receives the changed columns, so a caller that holds
     * an older instance does not overwrite the cache. updateTrigger decides whether the thread
     * summary is recomputed.
     */
    public long updateMessage(BaseMessage message, ContentValues values, boolean updateTrigger) {
        if (message == null)
            return -1;

        BaseMessage existingMessage;
        // A cache miss loads the stored row and caches it first, so the later updateCaches call
        // always has a cached object to patch.
        if (!mCache.containsKey(message.getId())) {
            existingMessage = mLocalMessagesDao.queryMessageById(mContext, message.getId());
            if (existingMessage != null) {
                updateCaches(existingMessage);
            } else {
                Logger.w(TAG,
                        "message with id " + message.getId()
                        + " doesn't exist and cannot be updated");
                return -1;
            }
        } else {
            existingMessage = mCache.get(message.getId());
        }

        boolean dontSave = false;
        String tempSystemThreadId = "";
        // systemThreadId is held back from the DAO update and put back into the caller's values
        // afterwards, so only the cached SmsMessage receives it. Callers therefore see their
        // ContentValues unchanged once this method returns.
        if (values.containsKey("systemThreadId")) {
            dontSave = true;
            tempSystemThreadId = values.getAsString("systemThreadId");
            values.remove("systemThreadId");
        }

        Logger.v(TAG, "Update message\nExisting = " + existingMessage.toString() + "\nNew = "
                + message.toString());
        long updatedMessageId = mLocalMessagesDao.updateMessageItem(mContext, message, values);
        // If message is read message and it kind of sms or MMS , so will
        // updating the status of system to read also
        if (values.containsKey("read")
                && (values.getAsInteger("read") == 1)
                && ((message instanceof SmsMessage) || (message instanceof MmsMessage))) {
            BaseSystemMessage baseSystemMsg = (BaseSystemMessage) existingMessage;
            String systemMessageID;
            if (values.containsKey("system_message_id")) {
                systemMessageID = values.getAsString("system_message_id");
            } else {
                systemMessageID = baseSystemMsg.getSystemId();
            }
            SystemDataProvider.getInstance(mContext).markMessageAsRead(systemMessageID);
        }

        if (dontSave) {
            values.put("systemThreadId", tempSystemThreadId);
        }
        // The cache is only touched when the DAO reports a positive result, so a failed write
        // leaves the cached object as it was.
        if (updatedMessageId > 0) {
            updateCaches(existingMessage, values);
            final ThreadItem threadItem = ThreadDataProvider.getInstance(mContext)
                    .getThreadById(message.getThreadId());
            if (updateTrigger) {
                handleUpdateMessageTrigger(message, threadItem);
            }
        }

        return updatedMessageId;
    }

    /**
     * Returns the new row id, or -1 when an SMS with the same system id is already stored. An MGM
     * attachment is inserted first so its id can be stored on the message row; location
     * attachments need no download and are marked successful before that. Only the listed message
     * types update the thread summary; others are inserted and cached without it.
     */
    public long addMessage(BaseMessage message) {
        if (message instanceof MgmMessage) {
            MgmMessage mgmMessage = (MgmMessage) message;
            Logger.d(TAG, "Add message : " + message.toString());
            BaseAttachment attachment = mgmMessage.getAttachment();
            if (attachment != null) {
                if (attachment instanceof LocationAttachment) {
                    attachment.setAttachmentStatus(BaseAttachment.STATUS_SUCCESS);
                }
                long attachmentId = AttachmentDataProvider.getInstance(mContext).addAttachement(
                        attachment);
                if (attachmentId > 0) {
                    mgmMessage._setAttachmentId(String.valueOf(attachmentId));
                }
            }
        } else if (message instanceof SmsMessage) {
            SmsMessage smsMessage = (SmsMessage) message;
            Logger.d(TAG, "Add message : " + message.toString());
            // To avoid duplicate messages
            BaseMessage existMsg = getInstance(mContext).getMessageBySystemId(
                    smsMessage.getSystemId());
            if (existMsg != null) {
                return -1;
            }
        }
        long messageId = mLocalMessagesDao.insertMessage(mContext, message);
        if (messageId > 0) {
            message._setId(String.valueOf(messageId));
            updateCaches(message);
            Logger.d(TAG,
                    "Message inserted succesfully with id " + messageId + " ("
                    + message.getUuid() + ")");
            int msgType = message.getMessageType();
            // Only these message types refresh the thread's last message, dates, flags and unread
            // counts.
            if (msgType == LocalDB.TableMessages.MESSAGE_TYPE_MGM
                    || msgType == LocalDB.TableMessages.MESSAGE_TYPE_SMS
                    || msgType == LocalDB.TableMessages.MESSAGE_TYPE_MMS
                    || msgType == LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED
                    || msgType == LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED
                    || msgType == LocalDB.TableMessages.MESSAGE_TYPE_VOIP) {

                handleAddMessageTrigger(message);
            }
        }

        return messageId;
    }

    /**
     * Bulk variant: it skips the SMS duplicate test and runs the thread trigger for every type,
     * not only the listed ones. On a failed insert it marks the caller's transaction failed
     * instead of returning -1 early.
     */
    public long addMessage(BaseMessage message, BulkTransaction bulkTransaction) {
        Logger.d(TAG, "call to addMessage in bulkmode ");
        if (message instanceof MgmMessage) {
            MgmMessage mgmMessage = (MgmMessage) message;
            BaseAttachment attachment = mgmMessage.getAttachment();
            if (attachment != null) {
                if (attachment instanceof LocationAttachment) {
                    attachment.setAttachmentStatus(BaseAttachment.STATUS_SUCCESS);
                }
                long attachmentId = AttachmentDataProvider.getInstance(mContext).addAttachement(
                        attachment);

                if (attachmentId > 0)
                    mgmMessage._setAttachmentId(String.valueOf(attachmentId));

            }
        }
        long messageId = mLocalMessagesDao.insertMessage(message, bulkTransaction.getDataBase());
        if (messageId > 0) {
            Logger.d(
                    TAG,
                    "Message inserted succesfully with id " + messageId + " ("
                    + message.getUuid() + ")");
            message._setId(String.valueOf(messageId));
            updateCaches(message);
            bulkTransaction.batchYieldIfContendedSafely();
            handleAddMessageTrigger(message);
        } else {
            bulkTransaction.setFailed();
        }
        return messageId;
    }

    /**
     * Returns null for an empty uuid. A hit in the uuid index resolves through getMessageById; if
     * that id no longer loads a message, the lookup falls through to a uuid query, whose result
     * refreshes the index entry. A database hit is indexed by uuid only and is not put into the id
     * cache here.
     */
    public BaseMessage getMessageByUUID(String uuid) {
        if (StringUtil.isEmpty(uuid)) {
            Logger.d(TAG, "getMessageByUUID => uuid is empty or null");
            return null;
        }

        if (mUuidCacheIndex.containsKey(uuid)) {
            String messageId = mUuidCacheIndex.get(uuid);
            final BaseMessage message = getInstance(mContext).getMessageById(messageId);
            if (message != null) {
                return message;
            }
        }

        final BaseMessage result = mLocalMessagesDao.queryMessageByUUID(mContext, uuid);
        if (result != null) {
            mUuidCacheIndex.put(result.getUuid(), result.getId());
        }
        return result;
    }

    /**
     * Uncached lookup of a message by fallback uuid together with the recipient address.
     */
    public BaseMessage getMessageByfallBackUUID(String fallBackUUID, String address) {
        return mLocalMessagesDao.queryMessageByFallBackUUID(mContext, fallBackUUID,
                address);
    }

    /**
     * Returns null for an empty attachment id without querying; otherwise always reads the
     * database.
     */
    public BaseMessage getMessageByAttachmentId(String attachmentId) {
        if (StringUtil.isEmpty(attachmentId)) {
            Logger.d(TAG, "getMessageByAttachmentId => attachmentId is empty or null");
            return null;
        }

        return mLocalMessagesDao.queryMessageByAttachmetId(mContext, attachmentId);
    }

    /**
     * Uncached lookup; addMessage uses it to detect an SMS that is already stored.
     */
    public BaseMessage getMessageBySystemId(String systemId) {
        if (StringUtil.isEmpty(systemId)) {
            Logger.d(TAG, "getMessageBySystemId => uuid is empty or null");
            return null;
        }

        return mLocalMessagesDao.queryMessageBySystemMessageId(mContext, systemId);
    }

    /**
     * Returns null for an empty id. A cache miss queries the database and caches the row; a
     * missing row gives null, and updateCaches ignores null, so nothing is cached for it.
     */
    public BaseMessage getMessageById(String messageId) {
        if (StringUtil.isEmpty(messageId)) {
            Logger.d(TAG, "getMessageById => messageId is empty or null");
            return null;
        }
        final BaseMessage result;
        if (mCache.containsKey(messageId)) {
            result = mCache.get(messageId);
        } else {
            result = mLocalMessagesDao.queryMessageById(mContext, messageId);

            updateCaches(result);
        }

        return result;
    }

    /**
     * Hide the fallback SMS delivered for the given fallback UUID and number
     *
     * @param fallbackUuid
     */
    public void hiddenFallBackSms(String fallbackUuid, String internationalNumber) {
        MessageDelivery delivery = MessageDeliveryDataProvider.getInstance(mContext)
                .getFallbackSMSMessageDelivery(fallbackUuid, internationalNumber);
        if(delivery != null) {
            String messageId = delivery.getMessageId();
            BaseMessage message = getMessageById(messageId);
            if (message instanceof SmsMessage) {
                ContentValues cv = new ContentValues();
                cv.put("hidden", 1);
                updateMessage(message, cv, false);
            }
        }
    }

    /**
     * Puts the message in the id cache and, when it has a uuid, points the uuid index at its id. A
     * null message is ignored.
     */
    private void updateCaches(BaseMessage message) {
        if (message != null) {
            mCache.put(message.getId(), message);
            if (!StringUtil.isEmpty(message.getUuid())) {
                mUuidCacheIndex.put(message.getUuid(), message.getId());
            }
        }
    }

    /**
     * Copies the changed columns onto the cached object through its setters and then re-registers
     * it under its possibly new id and uuid. A column applies only to the message types tested for
     * it; for example, a body column changes an SmsMessage or MgmMessage and leaves a VoipMessage
     * alone. Columns not listed change nothing in memory.
     */
    private void updateCaches(BaseMessage message, ContentValues values) {
        if (message != null) {
            for(Map.Entry<String, Object> valueEntry : values.valueSet()) {

                final String entryKey = valueEntry.getKey();

                if (entryKey == "message_type") {
                    message._setMessageType(values.getAsInteger(entryKey));
                }
                if (entryKey == "body" && message instanceof SmsMessage) {
                    ((SmsMessage) message)._setBody(values.getAsString(entryKey));
                }
                if (entryKey == "body" && message instanceof MgmMessage) {
                    ((MgmMessage) message)._setBody(values.getAsString(entryKey));
                }
                if (entryKey == "local_date") {
                    message._setLocalDate(values.getAsString(entryKey));
                }
                if (entryKey == "server_date") {
                    message._setServerDate(values.getAsString(entryKey));
                }
                if (entryKey == "box_type") {
                    message._setBoxType(values.getAsInteger(entryKey));
                }
                if (entryKey == "_id") {
                    message._setId(values.getAsString(entryKey));
                }
                if (entryKey == "system_message_id"
                        && message instanceof BaseSystemMessage) {
                    ((BaseSystemMessage) message)._setSystemId(values.getAsString(entryKey));
                }
                if (entryKey == "ref_thread_id") {
                    message._setThreadId(values.getAsString(entryKey));
                }
                if (entryKey == "uuid") {
                    message._setUuid(values.getAsString(entryKey));
                }
                if (entryKey == "ref_attachment_id"
                        && message instanceof MgmMessage) {
                    ((MgmMessage) message)._setAttachmentId(values.getAsString(entryKey));
                }
                if (entryKey == "read"
                        && (message instanceof SmsMessage || message instanceof MgmMessage)) {
                    // Stored as an integer column; only 1 counts as read, and any other value sets
                    // read to false.
                    int read = values.getAsInteger(entryKey);
                    message._setRead(read == 1);
                }
                if (entryKey == "systemThreadId"
                        && message instanceof SmsMessage) {
                    ((SmsMessage) message)._setSystemThreadId(values.getAsString(entryKey));
                }
                if (entryKey == "voip_box_type"
                        && message instanceof VoipMessage) {
                    ((VoipMessage) message)._setVoipBoxType(values.getAsInteger(entryKey));
                }
                if (entryKey == "call_count"
                        && message instanceof VoipMessage) {
                    ((VoipMessage) message)._setCallCount(values.getAsInteger(entryKey));
                }
                if (entryKey == "group_added_users"
                        && message instanceof MgmMessage) {
                    ((MgmMessage) message)._setAddedUsers(values
                            .getAsString(entryKey));
                }
            }
            // Re-put after the loop because an _id or uuid column may have changed the keys the
            // entry must live under.
            mCache.put(message.getId(), message);
            if (!StringUtil.isEmpty(message.getUuid())) {
                mUuidCacheIndex.put(message.getUuid(), message.getId());
            }
        }
    }

    /**
     * Drops the entry from the id cache and its uuid from the index; a message without a uuid only
     * leaves the id cache.
     */
    private void removeFromCaches(BaseMessage message) {
        if (message != null) {
            mCache.remove(message.getId());
            if (!StringUtil.isEmpty(message.getUuid())) {
                mUuidCacheIndex.remove(message.getUuid());
            }
        }
    }

    /**
     * Upserts through the DAO. The empty ContentValues makes the column loop a no-op, so the call
     * only stores the object under its new id and uuid.
     */
    public long addOrUpdateMessageItem(BaseMessage message) {
        long messageId = mLocalMessagesDao.addOrUpdateMessageItem(mContext, message);
        if (messageId > 0) {
            message._setId(String.valueOf(messageId));
            updateCaches(message, new ContentValues());
        }
        return messageId;
    }

    /**
     * Deletes the local row and, on success, clears its cache entries and refreshes or deletes its
     * thread. The copy in the system store is deleted when endSession is true, or otherwise only
     * when the display_sms_message preference is 1. The thread id is read before the delete
     * because handleDeleteMessage needs it afterwards.
     */
    public long deleteMessage(BaseMessage message, boolean endSession) {
        final String threadId = message.getThreadId();
        long result = mLocalMessagesDao.deleteMessage(mContext, message.getId());
        final int preferenceAllSms =
                SmartMsPreference.getInstance(mContext)
                        .getInt("display_sms_message", 0);
        if (result > 0) {
            removeFromCaches(message);

            if(endSession) {
                if (message instanceof SmsMessage) {
                    mSysSmsDao.deleteSms(mContext, ((SmsMessage) message).getSystemId());
                } else if (message instanceof MmsMessage) {
                    mSysSmsDao.deleteMms(mContext, ((MmsMessage) message).getSystemId());
                }
            } else {
                if (preferenceAllSms == 1) {
                    if (message instanceof SmsMessage) {
                        mSysSmsDao.deleteSms(mContext, ((SmsMessage) message).getSystemId());
                    } else if (message instanceof MmsMessage) {
                        mSysSmsDao.deleteMms(mContext, ((MmsMessage) message).getSystemId());
                    }
                }
            }

            ThreadItem thread = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);
            handleDeleteMessage(message, thread);

        }
        return result;
    }

    /**
     * Recomputes the thread's last message id and date from the table after an update; the MGM id
     * and date are only refreshed when the changed message is MGM or VoIP. A failed message sets
     * the recent failure type directly; otherwise the DAO decides it. has_draft is only rechecked
     * when the message is a draft or the thread had one. Returns the thread it was given, or does
     * nothing when either argument is null.
     */
    public ThreadItem handleUpdateMessageTrigger(BaseMessage message, ThreadItem threadItem) {
        if(threadItem != null && message != null) {
            final ContentValues values = new ContentValues();
            try {
                String lastMessageId = getLastMessageId(threadItem.getId());
                final BaseMessage lastMessage = getMessageById(lastMessageId);
                String lastMessageDate = lastMessage == null ? null : lastMessage.getServerDate();
                values.put("last_message_id", lastMessageId);
                if (!StringUtil.isEmpty(lastMessageDate)) {
                    values.put("date", lastMessageDate);
                }
                if ((message instanceof MgmMessage)
                        || (message instanceof VoipMessage)) {
                    String lastMgmMessageId = getLastMgmMessageId(threadItem.getId());
                    final BaseMessage lastMgmMessage = getMessageById(lastMgmMessageId);
                    String lastMessageDate2 = lastMgmMessage == null ? null : lastMgmMessage.getServerDate();
                    values.put("last_mgm_message_id", lastMgmMessageId);
                    if (!StringUtil.isEmpty(lastMessageDate2)) {
                        values.put("mgm_date", lastMessageDate2);
                    }
                }
                if (message.getBoxType() == BaseMessage.BOX_TYPE_FAILED) {
                    values.put("failed_type", ThreadItem.failed_type_recent);
                }

            } catch (NumberFormatException exception) {
                Logger.w(TAG, exception.getMessage());
            }
            if(values.get("failed_type") == null) {
                values.put("failed_type", mLocalMessagesDao
                        .failedTypeMessage(mContext, threadItem.getId()));
            }
            if (message.getBoxType() == BaseMessage.BOX_TYPE_DRAFT) {
                values.put("has_draft", true);
            } else if (threadItem.hasDraft()) {
                values.put("has_draft",
                        getMessageHasDraft(threadItem.getId()));
            }
            values.put("unread_count", countUnreadMessages(threadItem.getId()));
            values.put("unread_mgm_count",
                    countUnreadMgmMessages(threadItem.getId()));
            if (values.size() > 0)
                ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);
        }
        return threadItem;
    }

    /**
     * Refreshes the thread summary after an insert. Unlike the update path, the unread counters
     * are incremented by one from the thread's stored values instead of being recounted, so they
     * are only right if the stored counts were. A thread that links any contact is marked
     * business; otherwise its phone list decides. Returns the thread, or null when it does not
     * exist.
     */
    private ThreadItem handleAddMessageTrigger(BaseMessage message) {
        final ThreadItem thread = ThreadDataProvider.getInstance(mContext).getThreadById(
                message.getThreadId());
        if (thread != null) {
            final ContentValues threadValues = new ContentValues();
            List<PhoneItem> phones;
            List<ContactItem> contacts;
            Logger.d(TAG, "Update thread on new message : date=" + thread.getDate() + "->"
                    + message.getLocalDate() + " / last_message_id=" + thread.getLastMessageId()
                    + "->" + message.getId());

            String lastMessageId = getLastMessageId(thread.getId());
            if (!StringUtil.isEmpty(lastMessageId)) {
                threadValues.put("last_message_id", lastMessageId);
            } else {
                Logger.w(TAG, "handleAddMessageTrigger => Error to fectch last message Id");
            }
            String lastMgmMessageId = getLastMgmMessageId(thread.getId());
            if (!StringUtil.isEmpty(lastMgmMessageId)) {
                threadValues.put("last_mgm_message_id", lastMgmMessageId);
            }

            String lastMessageDate = getLastMessageDate(thread.getId());
            String lastMessageDate2 = getLastMgmMessageDate(thread.getId());
            if (!StringUtil.isEmpty(lastMessageDate)) {
                threadValues.put("date", lastMessageDate);
            } else {
                Logger.w(TAG, "handleAddMessageTrigger => Error to fetch last message date");
            }

            if(!StringUtil.isEmpty(lastMessageDate2)) {
                threadValues.put("mgm_date", lastMessageDate2);
            }

            if (message.getBoxType() == BaseMessage.BOX_TYPE_FAILED) {
                threadValues.put("failed_type", ThreadItem.failed_type_recent);
            }
            if (message.getBoxType() == BaseMessage.BOX_TYPE_DRAFT) {
                threadValues.put("has_draft", true);
            }
            if(threadValues.get("failed_type") == null) {
                threadValues.put("failed_type", mLocalMessagesDao
                        .failedTypeMessage(mContext, thread.getId()));
            }
            // For example, a thread with unread_count 3 that receives an unread MGM message gets
            // unread_count 4 and unread_mgm_count one above its stored value; a read message
            // leaves both untouched.
            if (!message.isRead()) {
                threadValues.put("unread_count", thread.getUnreadCount() + 1);
                if (message instanceof MgmMessage) {
                    threadValues.put("unread_mgm_count",
                            thread.getUnreadMgmCount() + 1);
                }
            }
            contacts = ThreadDataProvider.getInstance(mContext).getContactsItemInThread(
                    thread.getId());
            if (contacts != null && contacts.size() > 0) {
                threadValues.put("is_business", ThreadItem.BUSINESS);
            } else {
                phones = ThreadDataProvider.getInstance(mContext).getPhonesItemInThread(thread.getId());
                threadValues.put("is_business", RecipientUtil.isPhoneListPushedFromServer(phones) ?
                        ThreadItem.BUSINESS : ThreadItem.NOT_BUSINESS);
            }
            if (threadValues.size() > 0)
                ThreadDataProvider.getInstance(mContext).updateThread(thread, threadValues);
        }
        return thread;
    }

    /**
     * Removes what hangs off a deleted message: an MGM attachment, its delivery records and, for
     * VoIP, its call sessions. Then it deletes the thread if no messages remain, or rewrites the
     * thread summary from what is left. The deleted row is gone from the table by now, so every
     * recount here excludes it.
     */
    private void handleDeleteMessage(BaseMessage message, ThreadItem threadItem) {

        if (message instanceof MgmMessage) {
            MgmMessage mgmMessage = (MgmMessage) message;
            String attachmentId = mgmMessage.getAttachmentId();
            if (!StringUtil.isEmpty(attachmentId)) {
                long reuslt = AttachmentDataProvider.getInstance(mContext).deleteAttachementById(
                        attachmentId);
                Logger.d(TAG, " attachment deleted id =" + reuslt);
            }

        }
        MessageDeliveryDataProvider.getInstance(mContext).deleteListDeliveryByMessageId(message.getId());

        if(message instanceof VoipMessage) {
            String voipMessageId = message.getId();
            List<VoipSessionItem> sessions = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByVoipMessageId(voipMessageId);
            if(sessions != null) {
                for(VoipSessionItem session : sessions) {
                    VoipSessionDataProvider.getInstance(mContext).deleteVoipSession(session);
                }
            }
        }

        if (threadItem != null) {
            final int count = countRemainingMessages(message.getThreadId());

            String date ;
            String mgmDate ;
            String lastMessageId ;

            ContentValues values = new ContentValues();
            date = message.getServerDate();

            // Deleting the last remaining message removes the whole thread, not just its summary.
            if (count == 0) {
                ThreadDataProvider.getInstance(mContext).deleteThread(threadItem);
            } else {

                lastMessageId = getLastMessageId(message.getThreadId());
                // The DAO returns ids as strings while the thread stores them as integers, hence
                // the parse; a non-numeric id would throw NumberFormatException.
                values.put("last_message_id", Integer.parseInt(lastMessageId));

                String mgmLastMsgId = getLastMgmMessageId(message.getThreadId());
                if(!StringUtil.isEmpty(mgmLastMsgId)) {
                    values.put("last_mgm_message_id", Integer.parseInt(mgmLastMsgId));
                } else {
                    // -1 is the thread's marker for having no MGM message left.
                    values.put("last_mgm_message_id", -1);
                }

                date = getLastMessageDate(threadItem.getId());
                mgmDate = getLastMgmMessageDate(threadItem.getId());
                // With no dated message left, the deleted message's date is kept and the matching
                // last id is set to -1, overriding the value put above.
                if(date == null) {
                    date = message.getServerDate();
                    values.put("last_message_id", -1);
                }
                if(mgmDate == null) {
                    mgmDate = message.getServerDate();
                    values.put("last_mgm_message_id", -1);
                }
                values.put("date", date);
                values.put("mgm_date", mgmDate);

                values.put("has_draft", getMessageHasDraft(threadItem.getId()));
                values.put("failed_type", getFailedType(threadItem.getId()));
                values.put("unread_count", countUnreadMessages(threadItem.getId()));
                values.put("unread_mgm_count", countUnreadMgmMessages(threadItem.getId()));

                ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);
            }
        }
    }

    /**
     * Returns -1 for a null list, else the DAO's result for the batch delete. All rows are deleted
     * in one DAO call first, so each per-message thread refresh below already sees the final
     * table. Unlike deleteMessage, there is no endSession path: the system copies are removed only
     * when the display_sms_message preference is 1.
     */
    public long deleteListMessage(List<BaseMessage> msgs) {
        if (msgs == null)
            return -1;
        long result = mLocalMessagesDao.deleteListMessages(mContext, msgs);
        final int preferenceAllSms =
                SmartMsPreference.getInstance(mContext)
                        .getInt("display_sms_message", 0);
        if (result > 0) {
            for (BaseMessage message : msgs) {
                removeFromCaches(message);
                String threadId = message.getThreadId();
                if (preferenceAllSms == 1) {
                    if (message instanceof SmsMessage) {
                        mSysSmsDao.deleteSms(mContext, ((SmsMessage) message).getSystemId());
                    } else if (message instanceof MmsMessage) {
                        mSysSmsDao.deleteMms(mContext, ((MmsMessage) message).getSystemId());
                    }
                }
                ThreadItem thread = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);
                handleDeleteMessage(message, thread);
            }

        }
        return result;
    }

    /**
     * True when any status the DAO returns for that date equals the failed box type; a null or
     * empty list gives false.
     */
    public boolean haveFailedMessage(String date) {
        boolean failed = false;
        List<Integer> status = mLocalMessagesDao.queryFailedStatusByDate(mContext, date);
        if(status != null && status.size() != 0) {
            for (Integer s : status) {
                if (s == BaseMessage.BOX_TYPE_FAILED) {
                    failed = true;
                }
            }
        }
        return failed;
    }

    public List<BaseMessage> getAllMessagesNotDownloadedAttachment() {
        return mLocalMessagesDao.queryAllMessagesNotDownloadedAttachment(mContext);
    }

    /**
     * Returns null for an empty date instead of querying.
     */
    public List<BaseMessage> getMessagesBeforeDate(String date) {
        if (StringUtil.isEmpty(date))
            return null;
        return mLocalMessagesDao.queryCursorMessageBeforeDate(mContext, date);
    }

    public List<BaseMessage> getMessagesByUUID(String uuid, int type) {
        return mLocalMessagesDao.queryMessagesByUUID(mContext, uuid, type);
    }

    /**
     * Returns null when either the date or the thread id is empty; descendent is passed straight
     * to the DAO query.
     */
    public List<MgmMessage> getReceivedMgmMessageAfterDate(String date, String threadId, boolean descendent) {
        if (StringUtil.isEmpty(date) || StringUtil.isEmpty(threadId))
            return null;
        return mLocalMessagesDao.queryInBoxMgmMessageAfterDate(mContext, date, threadId, descendent);
    }

    public BaseMessage getNotHiddenMessageBeforeDate(String threadId, String date) {
        return mLocalMessagesDao.queryNotHiddenMessageBeforeDate(mContext, threadId, date);
    }

    public List<MgmMessage> getUnreadMessagesByThreadId(String threadId) {
        return mLocalMessagesDao.queryUnreadMessageByThreadId(threadId, mContext);
    }

    public List<String> getUnreadMessageUUIDByThreadId(String threadId) {
        return mLocalMessagesDao.queryUnreadMessageUUIDByThreadId(threadId, mContext);
    }

    public void triggerNewSystemMessagesNotifications(List<String> systemMessageIds) {
    }

    public int getIMCount(boolean sending, long date) {
        return mLocalMessagesDao.queryIMCount(mContext, sending, date);
    }

    /**
     * True when at least one SMS row carries this fallback uuid.
     */
    public boolean isFallBack(String fallbackUUID) {
        return mLocalMessagesDao.querySmsFallbackCount(mContext, fallbackUUID) > 0;
    }

    /**
     * Hidden only when the DAO returns exactly 1 for this id.
     */
    public boolean isHidden(String id) {
        return mLocalMessagesDao.queryMessageHidden(mContext, id) == 1;
    }

    /**
     * An empty number gives false and logs a warning without querying.
     */
    public boolean hasMessages(String number) {
        boolean result;
        if (StringUtil.isEmpty(number)) {
            Logger.w(TAG, " hasMessage could not retreive result with empty number");
            result = false;
        } else {
            result = mLocalMessagesDao.queryCountMessageForPhone(mContext, number);
        }
        return result;
    }

    public int getMessagesCount() {
        return mLocalMessagesDao.queryMessagesTotal(mContext);
    }

    public boolean hasMessageWithServerDate(String date) {
        return mLocalMessagesDao.hasMessageWithServerDate(mContext, date);
    }

    public SparseArray<SmsMessage> getAllSms() {
        return mLocalMessagesDao.queryArrayOfAllSms(mContext);
    }

    public List<MgmMessage> getPendingMgmMessageNotSavedForRetry() {
        return mLocalMessagesDao.queryPendingMgmMessageNotSavedForRetry(mContext);
    }

    /**
     * Resolves the thread through the message's stored thread id; returns null when the message
     * has no thread id or the thread does not exist.
     */
    public ThreadItem getThreadByMessageId(String messageId) {
        ThreadItem thread = null;
        String threadId = mLocalMessagesDao.queryThreadId(mContext, messageId);
        if (!StringUtil.isEmpty(threadId)) {
            thread = ThreadDataProvider.getInstance(mContext).getThreadById(threadId);
        }
        return thread;
    }

    /**
     * The thread triggers above use this and the next three lookups to rebuild the thread summary
     * from the table.
     */
    public String getLastMessageId(String threadId) {
        return mLocalMessagesDao.queryLastMessageId(mContext, threadId);
    }

    public String getLastMgmMessageId(String threadId) {
        return mLocalMessagesDao.queryLastMgmMessageId(mContext, threadId);
    }

    public String getLastMessageDate(String threadId) {
        return mLocalMessagesDao.queryLastMessageDate(mContext, threadId);
    }

    public String getLastMgmMessageDate(String threadId) {
        return mLocalMessagesDao.queryLastMgmMessageDate(mContext, threadId);
    }

    public boolean getMessageHasDraft(String threadId) {
        return mLocalMessagesDao.hasDraftMessage(mContext, threadId);
    }

    public int getFailedType(String threadId) {
        return mLocalMessagesDao.failedTypeMessage(mContext, threadId);
    }

    public int countUnreadMessages(String threadId) {
        return mLocalMessagesDao.countUnreadMessage(mContext, threadId);
    }

    public int countUnreadMgmMessages(String threadId) {
        return mLocalMessagesDao.queryCountUnreadMgmMessage(mContext, threadId);
    }

    /**
     * Used by handleDeleteMessage to decide whether the thread must be deleted: a count of 0
     * deletes it.
     */
    private int countRemainingMessages(String threadId) {
        return mLocalMessagesDao.countRemainingMessages(mContext, threadId);
    }

    /**
     * Deletes each message the DAO returns for this thread through deleteMessage with endSession
     * false, so system-store copies go only under the display_sms_message preference. Each delete
     * refreshes the thread, and the last one deletes it when no messages remain.
     */
    public void deleteSMMessageByThreadId(String threadId){
        List<BaseMessage> msgs = mLocalMessagesDao.querySMMessageByThreadId(mContext, threadId);
        if(msgs != null) {
            for(BaseMessage m : msgs) {
                deleteMessage(m, false);
            }
        }
    }
}
