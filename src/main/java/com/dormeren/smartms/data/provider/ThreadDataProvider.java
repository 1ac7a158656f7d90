/*
 * Serves local message-thread records from LocalThreadDao through a single shared instance that
 * keeps an item cache keyed by local thread id, plus two concurrent indexes that map thread UUID
 * and group id to that id. Lookups check the cache or an index first and fall back to a DAO query.
 * Most successful inserts, updates and single-thread queries pass the item through updateCaches,
 * which keeps the id cache, both indexes and the recipient-name cache in step. Writes come in two
 * forms. One writes through the context. The other writes inside a BulkTransaction, marks the
 * transaction failed when the DAO returns a non-positive result, and yields to contending writers
 * when it succeeds. Deleting a thread also deletes its messages through MessageDataProvider and,
 * when the display_sms_message preference is 1, the matching system thread.
 */
package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.dao.BulkTransaction;
import com.dormeren.smartms.data.db.dao.LocalThreadDao;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.cache.ItemCache;
import com.dormeren.smartms.data.provider.cache.ThreadRecipientNameCache;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ThreadDataProvider {

	private static final String TAG = Logger
			.getTagForClass(ThreadDataProvider.class);

	/**
	 * The context passed on the first getInstance call is kept for the life of the instance and
	 * used for every DAO and provider call.
	 */
	private Context mContext;
	private LocalThreadDao mLocalThreadsDao;

	/**
	 * Volatile so the double-checked locking in getInstance never sees a partly built instance.
	 */
	private static volatile ThreadDataProvider mInstance;

	/**
	 * Thread items keyed by local thread id; every CachedItemsCursor returned here shares this
	 * cache and reads its key from the thread_id column.
	 */
	private ItemCache<ThreadItem> mThreadCache = new ItemCache<ThreadItem>(
			ThreadItem.class, 100L);

	// UUID of thread -> ID of Thread
	private ConcurrentMap<String, String> mThreadUUIDIndexCache = new ConcurrentHashMap<String, String>();
	// Group id of thread -> ID of Thread
	private ConcurrentMap<String, String> mGroupIndexCache = new ConcurrentHashMap<String, String>();

	/**
	 * Provides an instance of the provider
	 */
	public static ThreadDataProvider getInstance(Context context) {

		// First check skips the lock once the instance exists; the second check inside the lock
		// stops two racing callers from each building an instance. The context given by later
		// callers is ignored.
		if (mInstance == null) {
			synchronized (ThreadDataProvider.class) {
				if (mInstance == null)
					mInstance = new ThreadDataProvider(context);
			}
		}

		return mInstance;
	}

	/**
	 * Private constructor
	 */
	private ThreadDataProvider(Context context) {
		this.mContext = context;
		mLocalThreadsDao = new LocalThreadDao();
	}

	/**
	 * Clears the id cache, the group index and the recipient names; the UUID index is left as it
	 * is.
	 */
	public void resetCache() {
		mThreadCache.reset();
		mGroupIndexCache.clear();
		ThreadRecipientNameCache.getInstance(mContext)
				.clearRecipientNameCache();
	}

	/**
	 * Only threadType 1 runs a query; any other value wraps a null cursor in the
	 * CachedItemsCursor.
	 */
	public CachedItemsCursor<ThreadItem> getThreadCursorByThreadType(
			int threadType) {

		Cursor threadCursor = null;

		switch (threadType) {
		case 1:
			threadCursor = mLocalThreadsDao.queryCursorOfMessageThreads(mContext);
			break;
		default:
			break;
		}

		return new CachedItemsCursor<ThreadItem>(
				threadCursor, mThreadCache, "thread_id");

	}

	/**
	 * Same dispatch as getThreadCursorByThreadType but over business threads: type 1 queries,
	 * anything else wraps a null cursor.
	 */
	public CachedItemsCursor<ThreadItem> getBuisnessThreadCursorByThreadType(
			int threadType) {

		Cursor threadCursor = null;

		switch (threadType) {
		case 1:
			threadCursor = mLocalThreadsDao
					.queryCursorOfBuisnessMessageThreads(mContext);
			break;
		default:
			break;
		}

		return new CachedItemsCursor<ThreadItem>(
				threadCursor, mThreadCache, "thread_id");

	}

	/**
	 * Returns 0 without touching the transaction when either argument is null. A positive DAO id
	 * is written back into the item as a string, so cache keys match the ids other lookups use. A
	 * non-positive id fails the whole batch.
	 */
	public long addThread(ThreadItem threadItem, BulkTransaction bulkTransaction) {
		long threadId = 0;
		if (bulkTransaction != null && threadItem != null) {
			threadId = mLocalThreadsDao.insertThread(threadItem,
					bulkTransaction.getDataBase());
			if (threadId > 0) {
				threadItem._setId(String.valueOf(threadId));
				updateCaches(threadItem);
				bulkTransaction.batchYieldIfContendedSafely();
			} else {
				bulkTransaction.setFailed();
			}
		}
		return threadId;
	}

	/**
	 * Non-transactional insert; on failure the item keeps its old id and is not cached, and the
	 * DAO result is returned as is.
	 */
	public long addThread(ThreadItem threadItem) {
		long threadId = mLocalThreadsDao.insertThread(mContext, threadItem);
		if (threadId > 0) {
			threadItem._setId(String.valueOf(threadId));
			updateCaches(threadItem);
		}
		return threadId;
	}

	/**
	 * Returns -1 for a null item, otherwise the DAO result; the cache is only patched when that
	 * result is positive.
	 */
	public long updateThread(ThreadItem threadItem, ContentValues contentValues) {
		long updatedThreadId = -1;

		if (threadItem == null) {
			return updatedThreadId;
		}
		// Read before the write, loading from the database on a cache miss, so the cached instance
		// can be patched with just the changed columns instead of being queried again.
		ThreadItem oldItem = getThreadById(threadItem.getId());

		updatedThreadId = mLocalThreadsDao.updateThread(mContext, threadItem,
				contentValues);

		if (updatedThreadId > 0) {
			updateCaches(oldItem, contentValues);
		}

		return updatedThreadId;
	}

	/**
	 * Transactional update that re-caches the passed item whole rather than patching the cached
	 * one, then yields or fails the batch like addThread.
	 */
	public long updateThread(ThreadItem threadItem,
			BulkTransaction bulkTransaction) {
		long updatedThreadId = mLocalThreadsDao.updateThread(threadItem,
				bulkTransaction.getDataBase());

		if (updatedThreadId > 0) {
			updateCaches(threadItem);
			bulkTransaction.batchYieldIfContendedSafely();
		} else {
			bulkTransaction.setFailed();
		}
		return updatedThreadId;
	}

	/**
	 * Order: delete the local row, optionally delete the system thread, drop the cache entries,
	 * then delete each message of the thread. Returns -1 for a null item; nothing after the DAO
	 * call runs unless it reports a positive count.
	 */
	public long deleteThread(ThreadItem threadItem) {
		long deletedThread = -1;

		if (threadItem == null) {
			Logger.d(TAG, "deleteThread : threadId is empty or null");
			return deletedThread;
		}

		String threadId = threadItem.getId();
		deletedThread = mLocalThreadsDao.deleteThread(mContext, threadId);
		if (deletedThread > 0) {
			// DELETE ORIGINAL SYSTEM SUITE MESSAGING APPLICATION THREADS ONLY
			// IF DISPLAY_SMS_MESSAGE OPTION IS SELECTED TRUE.
			int displayOriginalSMS = SmartMsPreference.getInstance(mContext)
					.getInt("display_sms_message", 0);
			if (displayOriginalSMS == 1) {
				// A failure in the system thread delete is only logged, so the local delete and
				// message cleanup still go ahead.
				try {
					SystemDataProvider.getInstance(mContext).deleteThread(
							mContext, threadItem.getSystemThreadId());
				} catch (Exception e) {
					Logger.w(TAG,
							"an error occured while deleting system thread ");
				}
			}
			deleteFromCaches(threadItem);

			// Passes false as the second argument, where the transactional delete passes true.
			CachedItemsCursor<BaseMessage> itemsCursor = MessageDataProvider
					.getInstance(mContext).getMessagesCursorByThreadId(
							threadItem.getId(), false);

			while (itemsCursor.moveToNext()) {
				BaseMessage baseMessage = itemsCursor.GetItem();
				MessageDataProvider.getInstance(mContext).deleteMessage(
						baseMessage, false);
			}
			// Closed after the loop, because the cursor is only walked once to delete each
			// message.
			itemsCursor.close();
		}

		return deletedThread;
	}

	/**
	 * Returns null for an empty id. A key that is present but maps to null is treated like a miss.
	 * On a miss the row is queried and cached, and updateCaches ignores a null result.
	 */
	public ThreadItem getThreadById(String threadId) {
		ThreadItem threadItem = null;

		if (StringUtil.isEmpty(threadId)) {
			Logger.d(TAG, "getThreadById => threadId is empty or null");
			return threadItem;
		}
		if (mThreadCache.containsKey(threadId)) {
			threadItem = mThreadCache.get(threadId);
		}
		if (threadItem == null) {
			threadItem = mLocalThreadsDao.queryThreadById(mContext, threadId);
			updateCaches(threadItem);
		}
		return threadItem;
	}

	/**
	 * Returns null for an empty id.
	 */
	public ThreadItem getThreadBySystemThreadId(String systemThreadId) {

		ThreadItem threadItem = null;

		if (StringUtil.isEmpty(systemThreadId)) {
			Logger.d(TAG, "getThreadById => threadId is empty or null");
			return threadItem;
		}
		// Threads are cached and queried by their local id: map the system id to it first.
		Map<String, String> sysIdAndLocalId = getThreadSystemIdAndLocalId();
		// Each call queries the full system-id to local-id map; an unknown system id gives a null
		// local id, which is passed on to getThreadById.
		return sysIdAndLocalId == null ? null : getThreadById(sysIdAndLocalId.get(systemThreadId));
	}

	/**
	 * Resolves through the UUID index and getThreadById first; if that yields nothing, it queries
	 * by UUID, and caching the result also re-indexes the UUID.
	 */
	public ThreadItem getThreadByUUID(String threadUuid) {
		ThreadItem threadItem = null;

		if (StringUtil.isEmpty(threadUuid)) {
			Logger.d(TAG, "getThreadByUUID => threadUUID is empty or null");
			return threadItem;
		}
		String threadId = mThreadUUIDIndexCache.get(threadUuid);
		threadItem = getThreadById(threadId);

		if (threadItem == null) {
			threadItem = mLocalThreadsDao.queryThreadByUUID(mContext,
					threadUuid);
			updateCaches(threadItem);
		}

		return threadItem;
	}

	public ThreadItem getThreadByGroupId(String groupId) {
		ThreadItem threadItem = null;

		if (StringUtil.isEmpty(groupId)) {
			Logger.d(TAG, "getThreadByGroupId => groupId is empty or null");
			return threadItem;
		}

		// Reads the item cache directly rather than via getThreadById, so an index hit with an
		// evicted item is logged and then re-queried by group id below.
		if (mGroupIndexCache.containsKey(groupId)) {
			String threadId = mGroupIndexCache.get(groupId);
			threadItem = mThreadCache.get(threadId);

			if (threadItem == null) {
				Logger.w(TAG, "Cache miss for group id : " + groupId);
			}
		}

		if (threadItem == null) {
			threadItem = mLocalThreadsDao.queryThreadByGroupId(mContext,
					groupId);
			updateCaches(threadItem);
		}

		return threadItem;
	}

	/**
	 * Returns the same item with its id set on success, or null when the DAO result is not
	 * positive.
	 */
	public ThreadItem addOrUpdateThread(ThreadItem threadItem) {
		Logger.d(TAG, "Add or update thread : " + threadItem.toString());
		long threadId = mLocalThreadsDao.addOrUpdateThread(mContext,
				threadItem);
		if (threadId > 0) {
			Logger.d(TAG, "Thread added succesfully with id=" + threadId);
			threadItem._setId(String.valueOf(threadId));
			updateCaches(threadItem);
		} else {
			Logger.w(TAG, "Thread add or update failed");
			threadItem = null;
		}
		return threadItem;
	}

	public Map<String, String> getNonGroupThreadRecipientsAndLocalId() {
		return mLocalThreadsDao.queryNonGroupThreadRecipientsAndLocalId(mContext);
	}

	/**
	 * Not cached: every call queries the database afresh.
	 */
	public Map<String, String> getThreadSystemIdAndLocalId() {
		return mLocalThreadsDao.queryThreadSystemIdAndLocalId(mContext);
	}

	public List<ThreadItem> getAllListThread() {
		return mLocalThreadsDao.queryAllThread(mContext);
	}

	/**
	 * No cache lookup: the thread is always queried by recipient string and type, and a found
	 * thread is cached.
	 */
	public ThreadItem getThreadByRecipientNumbers(String recipients,
			int recipientsType) {
		ThreadItem threadItem = null;

		if (StringUtil.isEmpty(recipients)) {
			Logger.d(TAG,
					"getThreadByRecipients => recipients is empty or null");
			return threadItem;
		}

		if (threadItem == null) {
			threadItem = mLocalThreadsDao.queryThreadByRecipientNumbers(
					mContext, recipients, recipientsType);
			updateCaches(threadItem);
		}

		return threadItem;
	}

	/**
	 * Returns null for an empty id; otherwise the DAO result, caching it when found.
	 */
	public ThreadItem getLastActiveGroupThreadBySystemContactId(
			String systemsContactsId) {

		ThreadItem threadItem = null;

		if (StringUtil.isEmpty(systemsContactsId)) {
			Logger.d(TAG,
					"getLastActiveGroupThreadBySystemContactId"
							+ "  => systemsContactsId is empty or null");
			return threadItem;
		}

		threadItem = mLocalThreadsDao.queryLastActiveThreadBySystemContactId(mContext, systemsContactsId);

		if (threadItem != null) {
			updateCaches(threadItem);
		}
		return threadItem;
	}

	/**
	 * Returns null for an empty id; otherwise the DAO result, caching it when found.
	 */
	public ThreadItem getThreadBySingleRecipientNumber(String systemsRecipientId) {

		ThreadItem threadItem = null;

		if (StringUtil.isEmpty(systemsRecipientId)) {
			Logger.d(TAG,
					"getThreadBySingleRecipientNumber"
							+ "  => systemsRecipientId is empty or null");
			return threadItem;
		}

		threadItem = mLocalThreadsDao.queryThreadBySingleRecipientNumber(
				mContext, systemsRecipientId);

		if (threadItem != null) {
			updateCaches(threadItem);
		}
		return threadItem;
	}

	/**
	 * @param contacts
	 *            group contacts
	 */
	public ThreadItem getThreadByRecipients(List<ContactItem> contacts,
			List<PhoneItem> phones, int threadType) {

		// Returns null only when both lists are null or empty. Contacts are joined with commas and
		// phones with spaces, the same separators used below to split group_contact_ids and
		// recipient_ids.
		ThreadItem threadItem = null;

		if ((phones == null || phones.size() == 0)
				&& (contacts == null || contacts.size() == 0)) {
			Logger.d(TAG, "getThreadByRecipients"
					+ "  => could not find thread without groups and/or phones");
			return threadItem;
		}

		String groupContactIds = ContactUtil.getOrderedSystemContact(contacts,
				",");
		String recipientNumbers = RecipientUtil.getOrderedRecipientSeparated(
				phones, " ");

		threadItem = mLocalThreadsDao
				.queryThreadByContactGroupIdsAndRecipientNumbers(mContext,
						groupContactIds, recipientNumbers, threadType);

		if (threadItem != null) {
			updateCaches(threadItem);
		}
		return threadItem;
	}

	/**
	 * The item is loaded before the row is deleted, because the cache removal and the message
	 * lookup both need it afterwards. Unlike the context variant, the caches are dropped before
	 * the system thread delete, and an exception from that delete is not caught here.
	 */
	public long deleteThread(String threadId, BulkTransaction bulkTransaction) {

		ThreadItem threadItem = getThreadById(threadId);

		long deletedThread = mLocalThreadsDao.deleteThread(threadId,
				bulkTransaction.getDataBase());

		if (deletedThread > 0) {
			deleteFromCaches(threadItem);
			// DELETE ORIGINAL SYSTEM SUITE MESSAGING APPLICATION THREADS ONLY
			// IF DISPLAY_SMS_MESSAGE OPTION IS SELECTED TRUE.
			int displayOriginalSMS = SmartMsPreference.getInstance(mContext)
					.getInt("display_sms_message", 0);
			if (displayOriginalSMS == 1) {
				SystemDataProvider.getInstance(mContext).deleteThread(mContext,
						threadItem.getSystemThreadId());
			}

			CachedItemsCursor<BaseMessage> itemsCursor = MessageDataProvider
					.getInstance(mContext).getMessagesCursorByThreadId(
							threadItem.getId(), true);

			while (itemsCursor.moveToNext()) {
				BaseMessage baseMessage = itemsCursor.GetItem();
				MessageDataProvider.getInstance(mContext).deleteMessage(
						baseMessage, false);
			}
			itemsCursor.close();
			// Yield only after the thread and all its messages are removed, so another writer
			// cannot interleave inside one thread's delete.
			bulkTransaction.batchYieldIfContendedSafely();
		} else {
			bulkTransaction.setFailed();
		}
		return deletedThread;
	}

	/**
	 * Null is ignored, so callers can pass a DAO miss straight in. Group and UUID indexes are only
	 * written for non-empty values, and the thread's cached recipient name is invalidated every
	 * time so it is rebuilt from the new item.
	 */
	private void updateCaches(ThreadItem threadItem) {

		if (threadItem != null) {

			mThreadCache.put(threadItem.getId(), threadItem);

			if (!StringUtil.isEmpty(threadItem.getGroupId())) {
				mGroupIndexCache.put(threadItem.getGroupId(),
						threadItem.getId());
			}

			if (!StringUtil.isEmpty(threadItem.getThreadUuid())) {
				mThreadUUIDIndexCache.put(threadItem.getThreadUuid(),
						threadItem.getId());
			}

			ThreadRecipientNameCache.getInstance(mContext)
					.invalidateRecipientName(threadItem.getId());
		}
	}

	/**
	 * Removes the id entry, the recipient name and the group index entry. The UUID entry stays, so
	 * a later getThreadByUUID resolves it through getThreadById and its DAO fallback.
	 */
	private void deleteFromCaches(ThreadItem threadItem) {

		if (threadItem != null) {

			mThreadCache.remove(threadItem.getId());
			ThreadRecipientNameCache.getInstance(mContext)
					.invalidateRecipientName(threadItem.getId());
			if (!StringUtil.isEmpty(threadItem.getGroupId())) {
				mGroupIndexCache.remove(threadItem.getGroupId());
			}
		}
	}

	/**
	 * Returns 0 when the id is empty or no thread is found.
	 */
	public int getCountOfRecipientsByThreadId(String threadId) {
		int countOfRecipients = 0;

		if (!StringUtil.isEmpty(threadId)) {
			ThreadItem threadItem = getThreadById(threadId);
			if (threadItem != null) {
				countOfRecipients = RecipientUtil
						.getCountOfRecipientsByThreadItem(threadItem);
			}
		}
		return countOfRecipients;
	}

	/**
	 * Returns false when the id is empty or no thread is found.
	 */
	public boolean isExitInRecipients(String threadId, String phoneRecipientId) {

		boolean containsPhones = false;
		if (!StringUtil.isEmpty(threadId)) {
			ThreadItem threadItem = getThreadById(threadId);
			if (threadItem != null) {
				containsPhones = RecipientUtil.isExitInRecipients(threadItem,
						phoneRecipientId);
			}
		}
		return containsPhones;
	}

	/**
	 * Returns null for an empty id, and an empty list when the thread or its recipient string is
	 * missing. The trimmed recipient string is split on single spaces only when RecipientUtil
	 * deems it numeric; otherwise it is looked up as one entry. For example, "111 222" gives two
	 * lookups. Numbers with no stored PhoneItem are skipped.
	 */
	public ArrayList<PhoneItem> getPhonesItemInThread(String threadId) {

		ArrayList<PhoneItem> listPhoneItem = new ArrayList<PhoneItem>();
		if (StringUtil.isEmpty(threadId)) {
			return null;
		} else {
			ThreadItem threadItem = getThreadById(threadId);
			String recipientNumbers;
			if (threadItem != null) {
				recipientNumbers = threadItem.getRecipientIds();
				if (!StringUtil.isEmpty(recipientNumbers)) {
					recipientNumbers = recipientNumbers.trim();
					String[] listRecipientNumbers = null;
					if (RecipientUtil
							.isNumericRecipientNumbers(recipientNumbers)) {
						listRecipientNumbers = recipientNumbers.split(" ");
					} else {
						listRecipientNumbers = new String[] { recipientNumbers };
					}

					PhoneDataProvider phoneDataProvider = PhoneDataProvider
							.getInstance(mContext);
					for (String phoneRecipientNumber : listRecipientNumbers) {
						if (listPhoneItem == null) {
							listPhoneItem = new ArrayList<PhoneItem>();
						}
						PhoneItem phone = phoneDataProvider
								.getPhoneItemByNumber(phoneRecipientNumber);
						if (phone != null) {
							listPhoneItem.add(phone);
						}
					}

				}

			}
		}
		return listPhoneItem;
	}

	/**
	 * Returns null for an empty id. Otherwise the trimmed group contact ids are split on commas
	 * and each is resolved by system contact id; unresolved ids are skipped, and a missing thread
	 * gives an empty list.
	 */
	public ArrayList<ContactItem> getContactsItemInThread(String threadId) {

		ArrayList<ContactItem> listContactItem = new ArrayList<ContactItem>();
		if (StringUtil.isEmpty(threadId)) {
			return null;
		} else {
			ThreadItem threadItem = getThreadById(threadId);
			String groupContactIds;
			if (threadItem != null) {
				groupContactIds = threadItem.getGroupContactIds();
				if (!StringUtil.isEmpty(groupContactIds)) {
					groupContactIds = groupContactIds.trim();
					String[] listGroupContactIds = groupContactIds.split(",");
					ContactDataProvider contactDataProvider = ContactDataProvider
							.getInstance(mContext);
					for (String contactId : listGroupContactIds) {
						if (listContactItem == null) {
							listContactItem = new ArrayList<ContactItem>();
						}
						ContactItem contact = contactDataProvider
								.getContactBySystemContactId(contactId);
						if (contact != null) {
							listContactItem.add(contact);
						}
					}

				}

			}
		}
		return listContactItem;
	}

	/**
	 * True only when the thread has at least one resolvable phone and every one has mgm type 1;
	 * the loop stops at the first phone that does not. An empty or null list gives false.
	 */
	public boolean isAllMgmInThread(String threadId) {
		boolean isAllMgm = false;

		List<PhoneItem> listPhoneItem = getPhonesItemInThread(threadId);

		if (listPhoneItem != null && listPhoneItem.size() > 0) {
			for (PhoneItem phone : listPhoneItem) {
				isAllMgm = 1 == phone.getMgmType();

				if (!isAllMgm) {
					break;
				}
			}
		}
		return isAllMgm;
	}

	/**
	 * Same rule over a given list, except that a phone also qualifies when isTotrInstalled is
	 * true. A null or empty list gives false.
	 */
	public boolean isAllMgmListPhoneItems(List<PhoneItem> listPhoneItem) {
		boolean isAllMgm = false;

		if (listPhoneItem != null && listPhoneItem.size() > 0) {
			for (PhoneItem phone : listPhoneItem) {
				isAllMgm = 1 == phone.getMgmType()
						|| phone.isTotrInstalled();

				if (!isAllMgm) {
					break;
				}
			}
		}
		return isAllMgm;
	}

	/**
	 * Used to update the most concerned local columns
	 */
	private void updateCaches(ThreadItem threadItem, ContentValues cv) {

		if (threadItem != null) {
			// update only local fields in caches

			if (cv.containsKey("system_thread_id")) {
				threadItem._setSystemThreadId(cv
						.getAsString("system_thread_id"));
			}
			if (cv.containsKey("thread_uuid")) {
				threadItem._setThreadUuid(cv
						.getAsString("thread_uuid"));
			}
			if (cv.containsKey("recipient_ids")) {
				threadItem._setRecipientIds(cv
						.getAsString("recipient_ids"));
			}
			if (cv.containsKey("group_name")) {
				threadItem._setGroupName(cv
						.getAsString("group_name"));
			}
			if (cv.containsKey("group_contact_ids")) {
				threadItem._setGroupContactIds(cv
						.getAsString("group_contact_ids"));
			}
			if (cv.containsKey("failed_type")) {
				threadItem._setFailedType(cv
						.getAsInteger("failed_type"));
			}
			if (cv.containsKey("group_id")) {
				// The two-argument remove drops the old group entry only while it still points at
				// this thread, so an entry another thread has since taken over is kept.
				if (!StringUtil.isEmpty(threadItem.getGroupId())) {
					mGroupIndexCache.remove(threadItem.getGroupId(),
							threadItem.getId());
				}
				threadItem._setGroupId(cv
						.getAsString("group_id"));
			}
			if (cv.containsKey("has_draft")) {
				threadItem._setHasDraft(cv
						.getAsBoolean("has_draft"));
			}
			if (cv.containsKey("unread_count")) {
				threadItem._setUnreadCount(cv
						.getAsInteger("unread_count"));
			}
			if (cv.containsKey("unread_mgm_count")) {
				threadItem._setUnreadMgmCount(cv
						.getAsInteger("unread_mgm_count"));
			}
			if (cv.containsKey("thread_type")) {
				threadItem._setThreadType(cv
						.getAsInteger("thread_type"));
			}
			if (cv.containsKey("is_business")) {
				threadItem._setIsBusiness(cv
						.getAsInteger("is_business"));
			}
			if (cv.containsKey("owner")) {
				threadItem._setOwner(cv
						.getAsInteger("owner"));
			}
			if (cv.containsKey("composed_avatar")) {
				threadItem._setComposedAvatar(cv
						.getAsString("composed_avatar"));
			}

			if (cv.containsKey("date")) {
				threadItem._setDate(cv.getAsString("date"));
			}

			if (cv.containsKey("mgm_date")) {
				threadItem._setMgmDate(cv
						.getAsString("mgm_date"));
			}

			if (cv.containsKey("last_message_id")) {
				threadItem._setLastMessageId(cv
						.getAsInteger("last_message_id"));
			}
			if (cv.containsKey("last_mgm_message_id")) {
				threadItem._setLastMessageMgmId(cv
						.getAsInteger("last_mgm_message_id"));
			}
			if (cv.containsKey("active_group")) {
				threadItem._setActiveGroup(1 == cv
						.getAsInteger("active_group"));
			}

			// Re-puts the patched item, which also indexes the new group id or UUID and
			// invalidates the recipient name.
			updateCaches(threadItem);

		}

	}

	/*
	 * get nomber of local thread
	 */
	public int getCountThread() {
		return mLocalThreadsDao.getThreadCount(mContext);

	}

	/**
	 * @param systemsContactsId
	 *            group_id and not the osadt id
	 * @return threadItem containing that group
	 */
	public List<ThreadItem> getRelatedThreadsBySystemContactId(
			String systemsContactsId) {

		// Returns null, not an empty list, when the id is empty or no candidate matches.
		List<ThreadItem> realThreadItems = null;

		if (StringUtil.isEmpty(systemsContactsId)) {
			Logger.d(TAG,
					" system contact id for group should not be empty "
			);
			return realThreadItems;
		}

		List<ThreadItem> tempThreadItemList = mLocalThreadsDao
				.querGetRelatedThreadsBySystemContactIdForGroupContacts(
						mContext, systemsContactsId);

		if (tempThreadItemList != null) {

			for (ThreadItem threadItem : tempThreadItemList) {
				// Each candidate's comma-separated group contact ids are split, and the thread is
				// kept only when one element equals the id exactly. A list holding "123" therefore
				// does not match "12".
				List<String> listGroupSystemcontactIds = StringUtil
						.stringToList(threadItem.getGroupContactIds(), ",");
				// contains the group id
				if (listGroupSystemcontactIds != null
						&& listGroupSystemcontactIds
								.contains(systemsContactsId)) {
					if (realThreadItems == null) {
						realThreadItems = new ArrayList<ThreadItem>();
					}
					realThreadItems.add(threadItem);
				}
			}

		}

		return realThreadItems;
	}
	
	public int getCountRelatedThreadsBySystemContactId(String systemsContactsId) {
		return  mLocalThreadsDao.querCountGetRelatedThreadsBySystemContactIdForGroupContacts(mContext, systemsContactsId);
	}
	
	
	/*
	 * return cursor of related threads
	 * */
	public CachedItemsCursor<ThreadItem> getCursorRelatedThreadsBySystemContactId(
			String systemContactId) {

		// The cursor shares the item cache like the other thread cursors.
		Cursor threadCursor = null;
		threadCursor = mLocalThreadsDao.queryCursorRelatedThreadsBySystemContactId(mContext, systemContactId);
		
		return new CachedItemsCursor<ThreadItem>(
				threadCursor, mThreadCache, "thread_id");
	}
	

	/**
	 * Returns an empty list for an empty number, otherwise the DAO list as is, without caching.
	 */
	public List<ThreadItem> getRelatedThreadsByPhoneNumber(
			String internationalNumber) {

		List<ThreadItem> listThreadItems = new ArrayList<ThreadItem>();

		if (StringUtil.isEmpty(internationalNumber)) {
			return listThreadItems;
		}

		return mLocalThreadsDao
				.queryRelatedThreadsByRecipientNumbers(mContext,
						internationalNumber);
	}

	public ThreadItem getThreadWithContactGroupIds(String groupContactIds) {
		return mLocalThreadsDao.queryThreadWithContactGroupIds(mContext,
				groupContactIds);
	}

	public int getUnreadThreadCount(boolean isBusiness) {
		return mLocalThreadsDao.queryUnreadThreadCount(mContext, isBusiness);
	}

	
	/**
	 * Returns an empty list, never null. Each group contact is resolved and its space-separated
	 * contact ids are resolved in turn; members with a non-empty photo URI are collected. Both
	 * loops stop once the list holds more than 3 items, so at most 4 are returned.
	 */
	public ArrayList<ContactItem> getContactGroupHavingPhotoInThread(String threadId) {

		ArrayList<ContactItem> listContactItem = new ArrayList<ContactItem>();
		if (StringUtil.isEmpty(threadId)) {
			listContactItem = new ArrayList<ContactItem>();
		} else {
			ThreadItem threadItem = getThreadById(threadId);
			if (threadItem != null) {
				String groupContactIds = threadItem.getGroupContactIds();
				if (!StringUtil.isEmpty(groupContactIds)) {
					groupContactIds = groupContactIds.trim();
					String[] listGroupContactIds = groupContactIds.split(",");
					ContactDataProvider contactDataProvider = ContactDataProvider
							.getInstance(mContext);
					for (String contactId : listGroupContactIds) {
						
						ContactItem contact = contactDataProvider.getContactBySystemContactId(contactId);
						
						if (contact != null) {
							
							String systemContactIds = contact.getContactIds();
							if (!StringUtil.isEmpty(systemContactIds)) {

								String[] systemContactArray = systemContactIds.split(" ");
								for (int i = 0; i < systemContactArray.length; i++) {
									String id = systemContactArray[i];
									ContactItem contactItem = contactDataProvider.getContactBySystemContactId(id);
									if (contactItem != null) {
										
										if (!StringUtil.isEmpty(contactItem.getPhotoUri())) {
											listContactItem.add(contactItem);
										}
										if (listContactItem.size() > 3) {
											break;
										}
									}
								}
								if (listContactItem.size() > 3) {
									break;
								}
							}
						}
					}
				}
			}
		}
		return listContactItem;
	}

	/**
	 * Returns an empty list, never null. Each recipient number is resolved to a phone and then to
	 * the phone's system contact, and contacts with a photo URI are collected. The check after
	 * each number stops the loop at 4 items.
	 */
	public ArrayList<ContactItem> getContactRecipientHavingPhotoInThread(String threadId) {

		ArrayList<ContactItem> listContactItem = new ArrayList<ContactItem>();
		if (StringUtil.isEmpty(threadId)) {
			listContactItem = new ArrayList<ContactItem>();
		} else {
			ThreadItem threadItem = getThreadById(threadId);
			if (threadItem != null) {
				String recipientNumbers = threadItem.getRecipientIds();
				if (!StringUtil.isEmpty(recipientNumbers)) {
					recipientNumbers = recipientNumbers.trim();
					String[] listRecipientNumbers = null;
					if (RecipientUtil
							.isNumericRecipientNumbers(recipientNumbers)) {
						listRecipientNumbers = recipientNumbers.split(" ");
					} else {
						listRecipientNumbers = new String[] { recipientNumbers };
					}

					for (String phoneRecipientNumbers : listRecipientNumbers) {
						PhoneItem phone = PhoneDataProvider
								.getInstance(mContext).getPhoneItemByNumber(
										phoneRecipientNumbers);
						if (phone != null) {
							ContactItem contact = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(phone.getSystemContactId());
							if (contact != null) {
								if (!StringUtil.isEmpty(contact.getPhotoUri())) {
									listContactItem.add(contact);
								}
							}
						}
						if (listContactItem.size() > 3) {
							break;
						}

					}

				}

			}
		}
		return listContactItem;
	}
	
	/**
	 * Total is the number of recipient entries plus the member count of each resolvable group
	 * contact. For example, numeric recipients "111 222" count 2, and group ids "7,8", where 7
	 * holds contact ids "1 2 3" and 8 is not found, add 3, giving 5. The recipient string is not
	 * trimmed here, unlike in the other splitters.
	 */
	public int getAllThreadRecipientCount(String threadId) {
		ThreadItem threadItem = getInstance(mContext).getThreadById(
				threadId);
		int recipientCount = 0;
		int contactRecipientCount = 0;
		if (threadItem != null) {
			if (!StringUtil.isEmpty(threadItem.getRecipientIds())) {
				String recipientNumbers = threadItem.getRecipientIds();
				String[] listRecipientNumbers = null;
				if (RecipientUtil
						.isNumericRecipientNumbers(recipientNumbers)) {
					listRecipientNumbers = recipientNumbers.split(" ");
				} else {
					listRecipientNumbers = new String[] { recipientNumbers };
				}
				recipientCount = listRecipientNumbers.length;
			}
			if (!StringUtil.isEmpty(threadItem.getGroupContactIds())) {
				String[] groupContactArray = threadItem.getGroupContactIds().split(",");
				for (int i = 0; i < groupContactArray.length; i++) {
					String id = groupContactArray[i];
					ContactItem contact = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(id); 
					if (contact != null)
					{
						String systemContactIds = contact.getContactIds();
						if (!StringUtil.isEmpty(systemContactIds))
						{
							
							String[] systemContactArray = systemContactIds.split(" ");
							contactRecipientCount += systemContactArray.length;
						}
					}
				}
			}
		}
		return contactRecipientCount + recipientCount;
	}

}
