package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;

import com.dormeren.smartms.data.db.dao.LocalDeliveryDao;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The {@link MessageDeliveryDataProvider} allows to manage the {@link MessageDelivery} in database and in cache.
 * 
 */
public class MessageDeliveryDataProvider {

	private static final String TAG = Logger.getTagForClass(MessageDeliveryDataProvider.class);

	private static volatile MessageDeliveryDataProvider mInstance;

	private Context mContext;

	private LocalDeliveryDao mLocalDeliveryDao;

	/**
	 * Delivery id by "messageId@address" key
	 */
	private static ConcurrentMap<String, String> mMessageNumberDeliveryCache = new ConcurrentHashMap<String, String>();

	/**
	 * Delivery by delivery id
	 */
	private static ConcurrentMap<String, MessageDelivery> mDeliveryCache = new ConcurrentHashMap<String, MessageDelivery>();

	/**
	 * Delivery ids by message id
	 */
	private static ConcurrentMap<String, Set<String>> mMessageDeliveryCache = new ConcurrentHashMap<String, Set<String>>();

	/**
	 * Get the mInstance of the MessageDeliveryDataProvider
	 * 
	 * @param context
	 *            the given context
	 * @return the mInstance
	 */
	public static MessageDeliveryDataProvider getInstance(Context context) {
		if (mInstance == null) {
			synchronized (MessageDeliveryDataProvider.class) {
				if (mInstance == null) {
					// The first caller's context is kept for the singleton's lifetime, and
					// contexts passed later are ignored.
					mInstance = new MessageDeliveryDataProvider(context);
				}
			}
		}

		return mInstance;
	}

	/**
	 * Create a MessageDeliveryDataProvider with given context
	 * 
	 * @param context
	 *            the given context
	 */
	private MessageDeliveryDataProvider(Context context) {
		this.mContext = context;
		mLocalDeliveryDao = new LocalDeliveryDao();

	}

	/**
	 * clear all delivery caches
	 */
	public void resetCache() {
		// All three maps are static and are cleared together. Clearing only some would leave ids
		// in one map that resolve nowhere in another.
		mDeliveryCache.clear();
		mMessageDeliveryCache.clear();
		mMessageNumberDeliveryCache.clear();
	}

	/**
	 * Construct a delivery key using an {@link MessageDelivery}
	 * 
	 * @param messageDelivery
	 *            the given {@link MessageDelivery}
	 * @return the delivery key
	 */
	private String constructDeliveryKey(MessageDelivery messageDelivery) {
		String key = null;
		if (messageDelivery == null) {
			Logger.d(TAG, "constructDeliveryKey : messageDelivery is null");
		} else {
			String address = messageDelivery.getRecipientAddress();
			String messageId = messageDelivery.getMessageId();
			// A null key means "not cacheable": every caller skips or stops caching when either
			// part is empty.
			if (StringUtil.isEmpty(messageId) || StringUtil.isEmpty(address)) {
				key = null;
			} else {
				StringBuffer keyStringBuffer = new StringBuffer();
				keyStringBuffer.append(messageId);
				keyStringBuffer.append("@");
				keyStringBuffer.append(address);

				key = keyStringBuffer.toString();
			}
		}
		return key;
	}

	/**
	 * Construct a delivery key using an address and an messageId
	 * 
	 * @param address
	 *            the given address
	 * @param messageId
	 *            the given messageId
	 * @return the delivery key
	 */
	private String constructDeliveryKey(String address, String messageId) {
		String key;
		if (StringUtil.isEmpty(messageId) || StringUtil.isEmpty(address)) {
			key = null;
		} else {

			StringBuffer keyStringBuffer = new StringBuffer();
			keyStringBuffer.append(messageId);
			keyStringBuffer.append("@");
			keyStringBuffer.append(address);
			key = keyStringBuffer.toString();
		}
		return key;
	}

	/**
	 * To add mes message delivery in db
	 * 
	 * @param messageDelivery
	 *            the given messageDelivery
	 * @return the deliveryId, or -1 if messageDelivery is null
	 */
	public long addMessageDelivery(MessageDelivery messageDelivery) {
		long deliveryId;
		if (messageDelivery == null) {
			Logger.d(TAG, "addMessageDelivery : messageDelivery is null");
			deliveryId = -1;
		} else {
			// insert the messageDelivery in db
			deliveryId = mLocalDeliveryDao.insertMessageDelivery(mContext, messageDelivery);
			// The id is set and the delivery cached only for a positive row id; any other result
			// from the DAO is returned unchanged. Null input gives -1.
			if (deliveryId > 0) {
				// set deliveryId
				messageDelivery.setId(String.valueOf(deliveryId));
				// add to caches deliveryCache, deliveryByMessageNumberCache and deliveryByMessageCache
				addToCache(messageDelivery, deliveryId);
			}
		}
		return deliveryId;
	}

	/**
	 * Add to caches
	 * 
	 * @param messageDelivery
	 *            the given message delivery
	 * @param deliveryId
	 *            the given delivery Id
	 */
	private void addToCache(MessageDelivery messageDelivery, long deliveryId) {
		Set<String> messageDeliveryList;
		String keyMessageDelivery = constructDeliveryKey(messageDelivery);

		// A delivery with no messageId or address is stored in the database but kept out of all
		// three caches.
		if (StringUtil.isEmpty(keyMessageDelivery)) {
			Logger.w(TAG, "addToCache: keyMessageDelivery is empty. MessageDelivery should not be added to the cache");
			return;
		}

		// add to deliveryByMessageNumberCache
		mMessageNumberDeliveryCache.put(keyMessageDelivery, messageDelivery.getId());

		// add to deliveryCache
		mDeliveryCache.put(String.valueOf(deliveryId), messageDelivery);

		// add to deliveryByMessageCache
		if (mMessageDeliveryCache.get(messageDelivery.getMessageId()) == null) {
			// A message with no cached id set gets its set built from the database, which already
			// holds this delivery, and later deliveries add to that same set.
			handleUpdateDeliveryListCache(messageDelivery.getMessageId(),
					mLocalDeliveryDao.queryAllMessageDeliveryByMessageId(mContext, messageDelivery.getMessageId()));
			mDeliveryCache.put(String.valueOf(deliveryId), messageDelivery);
		} else {
			messageDeliveryList = mMessageDeliveryCache.get(messageDelivery.getMessageId());
			messageDeliveryList.add(messageDelivery.getId());
			mMessageDeliveryCache.put(messageDelivery.getMessageId(), messageDeliveryList);
		}
	}

	/**
	 * update message delivery
	 * 
	 * @param messageDelivery
	 *            the given messageDelivery
	 * @param values
	 *            the given values to update
	 * @return the number of updated rows
	 */
	public long updateMessageDelivery(MessageDelivery messageDelivery, ContentValues values) {
		long updatedRow;
		if (messageDelivery == null) {
			Logger.d(TAG, "updateMessageDelivery : messageDelivery is null");
			updatedRow = -1;
		} else {
			// update delivery in database
			updatedRow = mLocalDeliveryDao.updateMessageDelivery(mContext, messageDelivery, values);
			// update caches deliveryCache and deliveryByMessageNumberCache
			if (updatedRow > 0) {
				// Caches change only after the database reports updated rows, so a failed update
				// leaves the cached object untouched.
				updateCaches(messageDelivery, values);
			}
		}
		return updatedRow;
	}

	/**
	 * Update caches
	 * 
	 * @param messageDelivery
	 *            the given messageDelivery
	 * @param values
	 *            the given values to check
	 */
	private void updateCaches(MessageDelivery messageDelivery, ContentValues values) {
		if (messageDelivery == null) {
			Logger.d(TAG, "updateCaches : messageDelivery is null");
		} else {
			String oldKey = constructDeliveryKey(messageDelivery);
			String oldMessageId = messageDelivery.getMessageId();
			// Values are copied onto the object first, because the composite key below depends on
			// ref_message_id and address and must reflect the stored row.
			if (values.containsKey("delivery_id")) {
				messageDelivery.setId(values.getAsString("delivery_id"));
			}
			if (values.containsKey("address")) {
				messageDelivery.setRecipientAddress((values.getAsString("address")));
			}
			if (values.containsKey("delivery")) {
				messageDelivery.setDelivery((values.getAsInteger("delivery")));
			}
			if (values.containsKey("fail_reason")) {
				messageDelivery.setFailReason((values.getAsString("fail_reason")));
			}
			if (values.containsKey("delivery_local_date")) {
				messageDelivery.setLocalDate((values.getAsString("delivery_local_date")));
			}
			if (values.containsKey("delivery_server_date")) {
				messageDelivery.setServerDate((values.getAsString("delivery_server_date")));
			}
			if (values.containsKey("ref_message_id")) {
				messageDelivery.setMessageId((values.getAsString("ref_message_id")));
			}

			// update caches
			String key = constructDeliveryKey(messageDelivery);

			// The object has already been updated from the values, but the caches keep their
			// previous entries when the key cannot be built.
			if (StringUtil.isEmpty(key)) {
				Logger.w(TAG, "updateCaches: key is empty. MessageDelivery should not be added to the cache");
				return;
			}

			mMessageNumberDeliveryCache.put(key, messageDelivery.getId());
			mDeliveryCache.put(messageDelivery.getId(), messageDelivery);
			if (oldKey != null && !oldKey.equals(key)) {
				mMessageNumberDeliveryCache.remove(oldKey);
			}
			String newMessageId = messageDelivery.getMessageId();
			if (oldMessageId == null || !oldMessageId.equals(newMessageId)) {
				Set<String> oldIds = oldMessageId == null ? null : mMessageDeliveryCache.get(oldMessageId);
				if (oldIds != null) {
					oldIds.remove(messageDelivery.getId());
				}
				Set<String> newIds = mMessageDeliveryCache.get(newMessageId);
				if (newIds != null) {
					newIds.add(messageDelivery.getId());
				}
			}
		}
	}

	/**
	 * Delete messageDelivery
	 * 
	 * @param messageDelivery
	 *            the given messageDelivery
	 * @return the number of deleted rows
	 */
	public long deleteMessageDelivery(MessageDelivery messageDelivery) {
		long deletedRow;
		if (messageDelivery == null) {
			Logger.d(TAG, "deleteMessageDelivery : messageDelivery is null ");
			deletedRow = -1;
		} else {

			// delete from Data base
			deletedRow = mLocalDeliveryDao.deleteMessageDelivery(mContext, messageDelivery);
			// Caches are cleared only after rows were actually deleted.
			if (deletedRow > 0) {

				// delete from caches deliveryCache, deliveryByMessageNumberCache and deliveryByMessageCache
				removeFromCache(messageDelivery);
			}
		}
		return deletedRow;
	}

	/**
	 * To remove from cache
	 * 
	 * @param messageDelivery
	 *            the given messageDelivery
	 */
	private void removeFromCache(MessageDelivery messageDelivery) {
		String key;
		key = constructDeliveryKey(messageDelivery);
		// Both messageId and address are needed; without them nothing is removed, not even the
		// id-keyed entry.
		if (StringUtil.isEmpty(key)) {
			Logger.w(TAG, "removeFromCache: key is empty. MessageDelivery can not be removed from cache");
			return;
		}

		// Remove message delivery from deliveryByMessageNumberCache
		mMessageNumberDeliveryCache.remove(key);

		// Remove message delivery from deliveryCache
		mDeliveryCache.remove(messageDelivery.getId());

		// Remove message delivery from deliveryByMessageCache
		if (mMessageDeliveryCache.containsKey(messageDelivery.getMessageId())) {
			Set<String> messageDeliveryList = mMessageDeliveryCache.get(messageDelivery.getMessageId());
			messageDeliveryList.remove(messageDelivery.getId());
			// The set is changed in place and put back under the same key. A set emptied this way
			// stays mapped, so getDeliveryList answers from cache with null instead of querying
			// the database.
			mMessageDeliveryCache.put(messageDelivery.getMessageId(), messageDeliveryList);

		}
	}

	/**
	 * get Delivery by messageId and address
	 * 
	 * @param messageId
	 *            the given messageId
	 * @param address
	 *            the given address
	 * @return the {@link MessageDelivery}
	 */
	public MessageDelivery getDelivery(String messageId, String address) {
		String key;
		MessageDelivery messageDelivery;
		// The argument order is address then messageId, but the key is still messageId@address,
		// e.g. "m1" and "addr" give "m1@addr".
		key = constructDeliveryKey(address, messageId);
		if (StringUtil.isEmpty(key)) {
			messageDelivery = null;
		} else if (mMessageNumberDeliveryCache.get(key) != null) {
			String deliveryId = mMessageNumberDeliveryCache.get(key);
			messageDelivery = mDeliveryCache.get(deliveryId);
		} else {
			messageDelivery = mLocalDeliveryDao.queryMessageDelivery(mContext, messageId, address);

			// update caches deliveryCache and deliveryByMessageNumberCache
			if (messageDelivery != null) {
				mDeliveryCache.put(messageDelivery.getId(), messageDelivery);
				mMessageNumberDeliveryCache.put(key, messageDelivery.getId());
			}
		}
		return messageDelivery;
	}

	/**
	 * Fill cache deliveryByMessageNumberCache and deliveryCache for SMS delivery
	 */
	public void fillCacheForSmsDelivery() {
		List<MessageDelivery> messageDeliveryList = mLocalDeliveryDao.queryAllSmsDelivery(mContext);
		String key;
		if (messageDeliveryList != null) {
			for (MessageDelivery messageDelivery : messageDeliveryList) {
				// The delivery cache is filled before the key check, so a delivery with no key is
				// still found by id.
				mDeliveryCache.put(messageDelivery.getId(), messageDelivery);
				key = constructDeliveryKey(messageDelivery);
				if (!StringUtil.isEmpty(key)) {
					mMessageNumberDeliveryCache.put(key, messageDelivery.getId());
				} else {
					Logger.w(TAG,
							"fillCacheForSmsDelivery: key is empty. MessageDelivery should not be added to the cache");
					// Stops at the first delivery without a key. That delivery and the ones before
					// it stay in the delivery cache, and the rest of the list is not cached.
					return;
				}
			}
		}
	}

	/**
	 * Get the deliveries of a message, with failed deliveries at the end of the list
	 * 
	 * @param messageId
	 *            the given messageId
	 * @return the list of {@link MessageDelivery}
	 */
	public List<MessageDelivery> getDeliveryList(String messageId) {
		// messageId must not be null, because ConcurrentHashMap rejects null keys on get. A cache
		// hit reads only the id set, and a miss loads from the database and fills all three
		// caches.
		List<MessageDelivery> messageDeliveryList = null;

		// check in cache
		if (mMessageDeliveryCache.get(messageId) != null) {

			// get deliveryIdList
			List<String> deliveryIdList = new ArrayList<String>(mMessageDeliveryCache.get(messageId));

			// Sorting the delivery ID
			Collections.sort(deliveryIdList, new Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
				}
			});

			// get message delivery list
			messageDeliveryList = getListDeliveryFromIds((new LinkedList<String>(deliveryIdList)));

			// Sort to move failed to the end of the list
			messageDeliveryList = sortMessageDelivery(messageDeliveryList);

			// Search in data base
		} else {

			// get all deliveries of the message
			messageDeliveryList = mLocalDeliveryDao.queryAllMessageDeliveryByMessageId(mContext, messageId);

			// update messageDeliveryCache
			handleUpdateDeliveryListCache(messageId, messageDeliveryList);

			// Sort to move failed to the end of the list
			messageDeliveryList = sortMessageDelivery(messageDeliveryList);
		}

		return messageDeliveryList;
	}

	/**
	 * cache list delivery by message id
	 * 
	 * @param messageId
	 *            the given messageId
	 * @param messageDeliveryList
	 *            the list of message delivery
	 */
	private void handleUpdateDeliveryListCache(String messageId, List<MessageDelivery> messageDeliveryList) {
		String key;
		if (messageDeliveryList != null) {

			Set<String> deliveryIdList = new HashSet<String>();
			for (MessageDelivery messageDelivery : messageDeliveryList) {

				// add to deliveryCache
				mDeliveryCache.put(messageDelivery.getId(), messageDelivery);

				// add to deliveryByMessageNumberCache
				key = constructDeliveryKey(messageDelivery);

				if (StringUtil.isEmpty(key)) {
					Logger.w(TAG,
							"handleUpdateDeliveryListCache: key is empty. MessageDelivery should not be added to the cache");
					// Stops at the first delivery without a key. Deliveries before it are already
					// in both caches, but the id set for the message is never stored, so the next
					// lookup goes to the database again.
					return;
				} else {
					mMessageNumberDeliveryCache.put(key, messageDelivery.getId());
				}

				// prepare deliveryIdList
				deliveryIdList.add(messageDelivery.getId());
			}

			// add to deliveryByMessageCache
			mMessageDeliveryCache.put(messageId, deliveryIdList);
		}
	}

	/**
	 * delete all deliveries of a message, in database and in cache
	 * 
	 * @param messageId
	 *            the given messageId
	 */
	public void deleteListDeliveryByMessageId(String messageId) {
		if (StringUtil.isEmpty(messageId)) {
			Logger.d(TAG, "removeDeliveryByMessageId : messageId is empty");
		} else {
			// Remove in data base
			mLocalDeliveryDao.deleteAllMessageDeliveryByMessageId(mContext, messageId);

			// Remove in cache
			if (mMessageDeliveryCache.get(messageId) != null) {
				Set<String> deliveryIdList = mMessageDeliveryCache.get(messageId);

				for (String key : deliveryIdList) {
					mDeliveryCache.remove(key);
					// The composite-key cache is keyed by "messageId@address", so entries are
					// found here by their delivery id value; values().remove drops only the first
					// mapping that holds that id.
					mMessageNumberDeliveryCache.values().remove(key);
				}
				mMessageDeliveryCache.remove(messageId);
			}
			Set<String> removedIds = new HashSet<String>();
			Iterator<MessageDelivery> iterator = mDeliveryCache.values().iterator();
			while (iterator.hasNext()) {
				MessageDelivery cachedDelivery = iterator.next();
				if (messageId.equals(cachedDelivery.getMessageId())) {
					removedIds.add(cachedDelivery.getId());
					iterator.remove();
				}
			}
			mMessageNumberDeliveryCache.values().removeAll(removedIds);
		}
	}

	/**
	 * Search for list of {@link MessageDelivery} if not found delivery in cache, will check in data base
	 * 
	 * @param listDeliveryId
	 *            the given deliveryId list
	 * @return the list of {@link MessageDelivery}
	 */
	private List<MessageDelivery> getListDeliveryFromIds(List<String> listDeliveryId) {
		MessageDelivery messageDelivery;
		List<MessageDelivery> messageDeliveryList = null;
		if (listDeliveryId == null) {
			Logger.d(TAG, "getListDeliveryFromIds : deliveryIdList is null");
		} else {
			// One entry per id in input order, each resolved from the cache first and then from
			// the database. An empty id list gives null, not an empty list.
			for (String key : listDeliveryId) {
				messageDelivery = getMessageDeliveryById(key);
				if (messageDeliveryList == null) {
					messageDeliveryList = new ArrayList<MessageDelivery>();
				}
				messageDeliveryList.add(messageDelivery);
			}
		}
		return messageDeliveryList;
	}

	/**
	 * get MessageDelivery By Id
	 * 
	 * @param deliveryId
	 *            the given deliveryId
	 * @return the {@link MessageDelivery}
	 */
	private MessageDelivery getMessageDeliveryById(String deliveryId) {
		MessageDelivery messageDelivery;
		String key;
		if (mDeliveryCache.get(deliveryId) != null) {
			messageDelivery = mDeliveryCache.get(deliveryId);
		} else {
			// search in data base
			messageDelivery = mLocalDeliveryDao.queryDeliveryById(mContext, deliveryId);
			if (messageDelivery != null) {
				// update cache deliveryCache and deliveryByMessageNumberCache
				mDeliveryCache.put(deliveryId, messageDelivery);
				key = constructDeliveryKey(messageDelivery);
				if (!StringUtil.isEmpty(key)) {
					mMessageNumberDeliveryCache.put(key, messageDelivery.getId());
				}
			}
		}
		return messageDelivery;
	}

	/**
	 * Get Single delivery mean only the first
	 * 
	 * @param messageId
	 *            the given messageId
	 * @return the {@link MessageDelivery}
	 */
	public MessageDelivery getSingleDelivery(String messageId) {
		Set<String> deliveryIdList;
		List<MessageDelivery> listDelivery;
		MessageDelivery delivery = null;
		String key;

		if (StringUtil.isEmpty(messageId)) {
			Logger.d(TAG, " messageId is null can not find delivery");
		} else {
			if (mMessageDeliveryCache.get(messageId) != null) {
				deliveryIdList = mMessageDeliveryCache.get(messageId);
				// An empty id set is not taken as a cached answer; it falls through to the
				// database query below.
				if (deliveryIdList.size() > 0) {
					// "First" is whatever the HashSet iterator yields, not the lowest id.
					key = deliveryIdList.iterator().next();
					return getMessageDeliveryById(key);
				}
			}

			// get messageListDelivery
			listDelivery = mLocalDeliveryDao.queryAllMessageDeliveryByMessageId(mContext, messageId);

			// The cache is refreshed from the query before picking the first row, so later calls
			// can answer from cache.
			handleUpdateDeliveryListCache(messageId, listDelivery);
			if (listDelivery != null && listDelivery.size() > 0) {
				delivery = listDelivery.get(0);
			}
		}
		return delivery;
	}

	/**
	 * Get the fallback SMS delivery of a recipient
	 * 
	 * @param fallbackUUid
	 *            the given fallBackUUid
	 * @param address
	 *            the given address
	 * @return the {@link MessageDelivery} of fallBack
	 */
	public MessageDelivery getFallbackSMSMessageDelivery(String fallbackUUid, String address) {
		// Always reads the database; fallback deliveries are not looked up in or added to the
		// caches.
		return mLocalDeliveryDao.queryFallbackSMSMessageDelivery(mContext, fallbackUUid, address);
	}

	/**
	 * To sort list of delivery to move failed at the end of this list
	 * 
	 * @param deliveryList
	 *            the given deliveryList
	 * @return deliveryList
	 */
	private List<MessageDelivery> sortMessageDelivery(List<MessageDelivery> deliveryList) {
		List<MessageDelivery> resultList = null;
		List<MessageDelivery> resultListFailed = null;
		if (deliveryList == null || deliveryList.size() == 0) {
			Logger.d(TAG, "list delevry is empty");

		} else {
			for (MessageDelivery delivery : deliveryList) {
				// delivery status 1: failed
				if (delivery.getDelivery() == MessageDelivery.DELIVERY_FAIL) {
					if (resultListFailed == null) {
						resultListFailed = new ArrayList<MessageDelivery>();
					}
					resultListFailed.add(delivery);
				} else {
					if (resultList == null) {
						resultList = new ArrayList<MessageDelivery>();
					}
					resultList.add(delivery);
				}
			}
			if (resultListFailed != null) {
				if (resultList == null) {
					resultList = new ArrayList<MessageDelivery>();
				}
				resultList.addAll(resultListFailed);
			}
		}
		return resultList;
	}

	/**
	 * messageDelivery have FallbackSMS ?
	 * 
	 * @param fallbackUUID
	 *            the given fallbackUUID
	 * @param address
	 *            the given address
	 * @return true if there is fallbackSMS else false
	 */
	public boolean getCountHaveFallbackSMS(String fallbackUUID, String address) {
		// A count above zero counts as true.
		return mLocalDeliveryDao.getCountHaveFallbackSMS(fallbackUUID, address, mContext) > 0;
	}

}
