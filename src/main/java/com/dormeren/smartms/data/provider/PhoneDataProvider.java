/*
 * Keeps phone-number records in a local store through LocalPhoneDao, with two static caches in
 * front of it: phone items keyed by id, and a map from international number to id. Reads check the
 * number map, then the item cache, then the DAO, and cache what the DAO finds. Writes go to the
 * DAO first; only when a row changed do they refresh the caches and recompute the owning contact's
 * "type_mgm", "is_pushed" and "is_TOTR_installed" values through ContactDataProvider. The
 * BulkTransaction overloads use the transaction's database, yield after each success and mark the
 * transaction failed when no row was written. One instance is created lazily and shared, and the
 * caches are static, so every caller sees the same cached state.
 */
package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.dao.BulkTransaction;
import com.dormeren.smartms.data.db.dao.LocalPhoneDao;
import com.dormeren.smartms.data.db.dao.SysPhoneDao;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.cache.ItemCache;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PhoneDataProvider {
    private static final String TAG = Logger.getTagForClass(PhoneDataProvider.class);
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance to another thread.
     */
    private static volatile PhoneDataProvider mInstance;
    private Context mContext;
    private SysPhoneDao mSysPhoneDao;
    private LocalPhoneDao mLocalPhonesDao;
    /**
     * Shared by every caller and handed to each CachedItemsCursor built in getPhonesCursor, so
     * cursor rows and direct lookups see the same objects.
     */
    private static ItemCache<PhoneItem> mPhoneCache = new ItemCache<PhoneItem>(PhoneItem.class, 1000L);
    /**
     * International number to phone id. addPhoneItem treats a number as a duplicate only if it
     * appears here, so a number that is stored but not yet cached is not caught by that check.
     */
    private static ConcurrentMap<String, String> mPhoneNumberCache = new ConcurrentHashMap<String, String>();

    /**
     * The context given on the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static PhoneDataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (PhoneDataProvider.class) {
                if (mInstance == null) {
                    mInstance = new PhoneDataProvider(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * After this, every lookup misses both caches and goes back to the DAO until the caches
     * refill.
     */
    public void resetCache() {
        mPhoneCache.reset();
        mPhoneNumberCache.clear();
    }

    public List<String> getAllPhoneNumber() {
        return mLocalPhonesDao.queryListPhoneNumber(mContext);
    }

    /**
     * Private so instances come only from getInstance; both DAOs are created once per instance.
     */
    private PhoneDataProvider(Context context) {
        mContext = context;
        mSysPhoneDao = new SysPhoneDao();
        mLocalPhonesDao = new LocalPhoneDao();
    }

    /**
     * Merge rule: if the cached copy was pushed from the server, it is kept and only its system
     * contact id is taken from the new item; otherwise the new item replaces it. For example, a
     * cached server-pushed item with contact "12" and a fresh DB item with contact "40" leaves the
     * cached object in place with contact "40". The number map is written in every case.
     */
    private void updateCaches(PhoneItem phoneItem) {
        if (phoneItem != null) {
            PhoneItem oldPhoneItem = mPhoneCache.get(phoneItem.getId());
            if (oldPhoneItem != null) {
                if (!oldPhoneItem.isPushedFromServer()) {
                    mPhoneCache.put(phoneItem.getId(), phoneItem);
                } else {
                    oldPhoneItem._setSystemContactId(phoneItem.getSystemContactId());
                    mPhoneCache.put(phoneItem.getId(), oldPhoneItem);
                }
            } else {
                mPhoneCache.put(phoneItem.getId(), phoneItem);
            }
            mPhoneNumberCache.put(phoneItem.getInternationalNumber(), phoneItem.getId());
        }
    }

    /**
     * Reads the stored "user_name" (empty by default) as the own number; the result is null when
     * getOrCreatePhoneWithRecipientByNumber finds the converted number empty.
     */
    public PhoneItem getMyPhone() {
        String number = SmartMsPreference.getInstance(mContext).getString("user_name", "");
        number = PhoneNumberUtil.getInternationalNumber(mContext, number);
        return getOrCreatePhoneWithRecipientByNumber(number);
    }

    /**
     * Applies only the keys present in values to the cached copy, in place. If the item is not
     * cached, nothing changes here and the next read goes to the DAO.
     */
    private void updateCaches(PhoneItem phoneItem, ContentValues values) {
        if (phoneItem != null) {
            PhoneItem oldPhoneItem = mPhoneCache.get(phoneItem.getId());
            if (oldPhoneItem != null) {
                if (values.containsKey("system_contact_id")) {
                    oldPhoneItem._setSystemContactId(values.getAsString("system_contact_id"));
                }
                // The number map is re-keyed in three steps: drop the old number, set the new one,
                // map the new number to the same id, so the old number no longer resolves.
                if (values.containsKey("international_number")) {
                    mPhoneNumberCache.remove(oldPhoneItem.getInternationalNumber());
                    oldPhoneItem._setInternationalNumber(values.getAsString("international_number"));
                    mPhoneNumberCache.put(oldPhoneItem.getInternationalNumber(), oldPhoneItem.getId());
                }
                if (values.containsKey("is_valid")) {
                    oldPhoneItem._setIsValidPhoneNumber(values.getAsBoolean("is_valid"));
                }
                if (values.containsKey("phone_type")) {
                    oldPhoneItem._setPhoneType(values.getAsInteger("phone_type"));
                }
                if (values.containsKey("mgm_type")) {
                    oldPhoneItem._setMgmType(values.getAsInteger("mgm_type"));
                }
                if (values.containsKey("device_type")) {
                    oldPhoneItem._setDeviceType(values.getAsInteger("device_type"));
                }
                if (values.containsKey("fqdn")) {
                    oldPhoneItem._setFqdn(values.getAsString("fqdn"));
                }
                if (values.containsKey("sync")) {
                    oldPhoneItem._setSynced(values.getAsBoolean("sync"));
                }
                if (values.containsKey("admin")) {
                    oldPhoneItem._setAdminType(values.getAsInteger("admin"));
                }
                if (values.containsKey("hidden")) {
                    oldPhoneItem._setHidden(values.getAsBoolean("hidden"));
                }
                // These integer flags become true only for exactly 1; 0, 2 or any other value
                // gives false.
                if (values.containsKey("is_TOTR_installed")) {
                    if (1 == values.getAsInteger("is_TOTR_installed")) {
                        oldPhoneItem._setTotrInstalled(true);
                    } else {
                        oldPhoneItem._setTotrInstalled(false);
                    }
                }
                if (values.containsKey("is_pushed")) {
                    if (1 == values.getAsInteger("is_pushed")) {
                        oldPhoneItem._setPushedFromServer(true);
                    } else {
                        oldPhoneItem._setPushedFromServer(false);
                    }
                }
                if (values.containsKey("allow_voip")) {
                    if (1 == values.getAsInteger("allow_voip")) {
                        oldPhoneItem._setAllowVoip(true);
                    } else {
                        oldPhoneItem._setAllowVoip(false);
                    }
                }
                if (values.containsKey("allow_walkie_talkie")) {
                    if (1 == values.getAsInteger("allow_walkie_talkie")) {
                        oldPhoneItem._setAllowWalkieTalkie(true);
                    } else {
                        oldPhoneItem._setAllowWalkieTalkie(false);
                    }
                }
                if (values.containsKey("allow_call_out")) {
                    if (1 == values.getAsInteger("allow_call_out")) {
                        oldPhoneItem._setAllowCallOut(true);
                    } else {
                        oldPhoneItem._setAllowCallOut(false);
                    }
                }
            }
        }
    }

    /**
     * Returns the cached item only when the number maps to an id that is still in the item cache.
     * If the id has been evicted, the DAO is queried and the hit re-caches. A DAO miss caches
     * nothing, so each later lookup of that number queries the database again.
     */
    public PhoneItem getPhoneItemByNumber(String phoneNubmer) {
        PhoneItem phoneItem = null;
        if (StringUtil.isEmpty(phoneNubmer)) {
            return null;
        }

        if (mPhoneNumberCache.containsKey(phoneNubmer)) {
            String phoneId = mPhoneNumberCache.get(phoneNubmer);
            if (mPhoneCache.containsKey(phoneId)) {
                return mPhoneCache.get(phoneId);
            }
        }

        phoneItem = mLocalPhonesDao.queryPhoneByNumber(mContext, phoneNubmer);
        if (phoneItem != null) {
            updateCaches(phoneItem);
        }
        return phoneItem;
    }

    /**
     * Returns -1 without writing when the item is null, its number is empty, or the number is
     * already in the number map. Otherwise it returns the DAO result. On success the contact
     * values are recomputed before the new item is cached.
     */
    public long addPhoneItem(PhoneItem phoneItem) {
        long id = -1;
        if (phoneItem == null) {
            Logger.w(TAG, "addPhoneItem : phoneItem is null");
            return id;
        } else if (StringUtil.isEmpty(phoneItem.getInternationalNumber())) {
            Logger.w(TAG, "addPhoneItem : international number is empty");
            return id;
        } else if (!mPhoneNumberCache.containsKey(phoneItem.getInternationalNumber())) {
            id = mLocalPhonesDao.insertPhone(mContext, phoneItem);
            if (id > 0) {
                phoneItem._setId(String.valueOf(id));
                handleAddOrUpdateMgmType(phoneItem);
                handleAddOrUpdateBusinessContact(phoneItem);
                updateCaches(phoneItem);
            }
        }
        return id;
    }

    /**
     * A null transaction skips the insert and returns -1. Here the item is cached before the
     * contact values are recomputed, and a failed insert marks the whole transaction failed.
     */
    public long addPhoneItem(PhoneItem phoneItem, BulkTransaction batchTransaction) {
        long id = -1;
        if (!mPhoneNumberCache.containsKey(phoneItem.getInternationalNumber())
                && batchTransaction != null) {
            id = mLocalPhonesDao.insertPhone(phoneItem, batchTransaction.getDataBase());
            if (id > 0) {
                phoneItem._setId(String.valueOf(id));
                updateCaches(phoneItem);
                handleAddOrUpdateMgmType(phoneItem);
                handleAddOrUpdateBusinessContact(phoneItem);
                batchTransaction.batchYieldIfContendedSafely();
            } else {
                batchTransaction.setFailed();
            }
        }
        return id;
    }

    /**
     * Rows are matched to cached items through the "_id" column.
     */
    public CachedItemsCursor<PhoneItem> getPhonesCursor(Context context) {
        Cursor cursor = mLocalPhonesDao.queryCursorOfAll(context);
        return new CachedItemsCursor<PhoneItem>(cursor, mPhoneCache, "_id");
    }

    /**
     * Passes through to the DAO, which uses the given context and not the stored one.
     */
    public int getCountPhoneByNumber(Context context, String phoneNumber) {
        return mLocalPhonesDao.queryCountPhoneByNumber(context, phoneNumber);
    }

    public Map<String, PhoneItem> getAllPhonesItemsRecipientMappingForUnknownContact(Context context) {
        return mLocalPhonesDao.queryRecipientMappingForUnknownContact(context);
    }

    public Map<String, List<PhoneItem>> getListPhonesItemsMapBySysContactIds(Context context, List<String> listOfSysContactIds) {
        return mLocalPhonesDao.queryMapBySysContactIds(context, listOfSysContactIds);
    }

    /**
     * The contact's "type_mgm" is recomputed while the deleted item's id and number are still at
     * hand. The cache entries are dropped afterwards, and the number is removed only if it is
     * non-empty.
     */
    public long deletePhoneItem(PhoneItem phoneItem) {
        long result = mLocalPhonesDao.deletePhone(mContext, phoneItem);
        if (result > 0) {
            handleDeleteMgmType(phoneItem);
            mPhoneCache.remove(phoneItem.getId());
            if (!StringUtil.isEmpty(phoneItem.getInternationalNumber())) {
                mPhoneNumberCache.remove(phoneItem.getInternationalNumber());
            }
        }
        return result;
    }

    /**
     * Caches are cleared and the transaction may yield before the contact's mgm type is recomputed
     * from the phones that remain.
     */
    public long deletePhoneItem(PhoneItem phoneItem, BulkTransaction batchTransaction) {
        long result = mLocalPhonesDao.deletePhone(phoneItem, batchTransaction.getDataBase());
        if (result > 0) {
            mPhoneCache.remove(phoneItem.getId());
            if (!StringUtil.isEmpty(phoneItem.getInternationalNumber())) {
                mPhoneNumberCache.remove(phoneItem.getInternationalNumber());
            }
            batchTransaction.batchYieldIfContendedSafely();
            handleDeleteMgmType(phoneItem);
        } else {
            batchTransaction.setFailed();
        }
        return result;
    }

    /**
     * An empty id gives null, not an empty list, so callers must check for null.
     */
    public List<PhoneItem> getPhonesBySystemContactId(String contactId) {
        if (StringUtil.isEmpty(contactId)) {
            Logger.w(TAG, "getPhonesBySysContactId with id as null");
            return null;
        }
        return mLocalPhonesDao.queryPhonesBySystemContactId(mContext, contactId);
    }

    /**
     * The old flags are read before updateCaches because the caller's item may be the cached
     * object itself, which updateCaches changes in place. Example: values with "mgm_type" going
     * from 0 to 1 triggers handleAddOrUpdateMgmType. "is_TOTR_installed" going from 0 to 1 with
     * "is_pushed" unchanged triggers only handleAddOrUpdateBusinessContact.
     */
    public long updatePhoneItem(PhoneItem phoneItem, ContentValues values) {
        long result = mLocalPhonesDao.updatePhone(mContext, phoneItem, values);
        if (result > 0) {
            int oldMgmType = phoneItem.getMgmType();
            int oldIsPushedFromServer = phoneItem.isPushedFromServer() ? 1 : 0;
            int oldIsTotrInstalled = phoneItem.isTotrInstalled() ? 1 : 0;
            updateCaches(phoneItem, values);
            if (values != null) {
                Integer mgmType = values.getAsInteger("mgm_type");
                if (mgmType != null && oldMgmType != mgmType) {
                    handleAddOrUpdateMgmType(phoneItem);
                }
                Integer isPushedFromServer = values.getAsInteger("is_pushed");
                Integer isTotrInstalled = values.getAsInteger("is_TOTR_installed");
                if ((isPushedFromServer != null && oldIsPushedFromServer != isPushedFromServer)
                        || (isTotrInstalled != null && oldIsTotrInstalled != isTotrInstalled)) {
                    handleAddOrUpdateBusinessContact(phoneItem);
                }
            }
        }
        return result;
    }

    /**
     * Same change detection as the two-argument overload. A null item gives old values of 0, and
     * no contact recomputation runs for it.
     */
    public long updatePhoneItem(PhoneItem phoneItem, ContentValues values, BulkTransaction batchTransaction) {
        long result = mLocalPhonesDao.updatePhone(phoneItem, values, batchTransaction.getDataBase());
        if (result > 0) {
            int oldMgmType = phoneItem != null ? phoneItem.getMgmType() : 0;
            int oldIsPushedFromServer = phoneItem != null && phoneItem.isPushedFromServer() ? 1 : 0;
            int oldIsTotrInstalled = phoneItem != null && phoneItem.isTotrInstalled() ? 1 : 0;
            updateCaches(phoneItem, values);
            batchTransaction.batchYieldIfContendedSafely();
            if (values != null && phoneItem != null) {
                Integer mgmType = values.getAsInteger("mgm_type");
                if (mgmType != null && oldMgmType != mgmType) {
                    handleAddOrUpdateMgmType(phoneItem);
                }
                Integer isPushedFromServer = values.getAsInteger("is_pushed");
                Integer isTotrInstalled = values.getAsInteger("is_TOTR_installed");
                if ((isPushedFromServer != null && oldIsPushedFromServer != isPushedFromServer)
                        || (isTotrInstalled != null && oldIsTotrInstalled != isTotrInstalled)) {
                    handleAddOrUpdateBusinessContact(phoneItem);
                }
            }
        } else {
            batchTransaction.setFailed();
        }
        return result;
    }

    /**
     * A whole-item update runs both contact recomputations whether or not the relevant fields
     * changed.
     */
    public long updatePhoneItem(PhoneItem phoneItem, BulkTransaction batchTransaction) {
        long result = mLocalPhonesDao.updatePhone(mContext, phoneItem, batchTransaction.getDataBase());
        if (result > 0) {
            updateCaches(phoneItem);
            batchTransaction.batchYieldIfContendedSafely();
            handleAddOrUpdateMgmType(phoneItem);
            handleAddOrUpdateBusinessContact(phoneItem);
        } else {
            batchTransaction.setFailed();
        }
        return result;
    }

    /**
     * Normalises before the lookup: server form, then international form (empty gives null), then
     * a leading "+" if none is present. For example, "84901234567" becomes "+84901234567". Every
     * "+" is stripped again when RecipientUtil does not treat the result as numeric.
     */
    public PhoneItem getOrCreatePhoneWithRecipientByNumber(String phoneNumber) {
        PhoneItem phoneItem = null;
        phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(mContext, phoneNumber);
        String phoneNumberInternational = PhoneNumberUtil.getInternationalNumber(mContext, phoneNumber);
        if (StringUtil.isEmpty(phoneNumberInternational)) {
            return null;
        }

        if (!phoneNumberInternational.contains("+")) {
            StringBuffer bufferPhoneNumber = new StringBuffer();
            bufferPhoneNumber.append("+");
            bufferPhoneNumber.append(phoneNumberInternational);
            phoneNumberInternational = bufferPhoneNumber.toString();
        }
        if (!RecipientUtil.isNumericRecipientNumbers(phoneNumberInternational)) {
            phoneNumberInternational = phoneNumberInternational.replace("+", "");
        }
        // A new item is built only when no stored phone has this number. It is returned even if
        // addPhoneItem rejects it, in which case it has no id.
        phoneItem = getPhoneItemByNumber(phoneNumberInternational);
        if (phoneItem != null) {
            Logger.d(TAG, "getOrCreatePhoneByNumber : phone Item already exist");
        } else {
            Logger.d(TAG, "getOrCreatePhoneByNumber : phone item does not exist");
            // create phone
            phoneItem = new PhoneItem();
            // The stored number goes through getInternationalNumber once more, so it can differ
            // from the key used for the lookup above.
            String internationalNumber = PhoneNumberUtil.getInternationalNumber(mContext, phoneNumberInternational);
            phoneItem._setInternationalNumber(internationalNumber);
            if (PhoneNumberUtil.isValidPhoneNumber(mContext, phoneNumberInternational)) {
                phoneItem._setIsValidPhoneNumber(true);
            } else {
                phoneItem._setIsValidPhoneNumber(false);
            }
            phoneItem._setSynced(false);
            addPhoneItem(phoneItem);
        }
        return phoneItem;
    }

    public List<PhoneItem> getNeedSyncPhones() {
        return mLocalPhonesDao.queryPhonesNeedSync(mContext);
    }

    public void updateAllNotSynced() {
        mLocalPhonesDao.updateAllNotSynced(mContext);
    }

    /**
     * Keeps the contact's "type_mgm" in step with its phones. A phone with mgm type 1 forces the
     * contact to 1. Otherwise, on a mismatch, the contact becomes 1 if any of its phones has type
     * 1, else 0. Example: the contact is 1, this phone changes to 0 and another phone is still 1,
     * so the contact stays 1.
     */
    private void handleAddOrUpdateMgmType(PhoneItem phoneItem) {
        if (!StringUtil.isEmpty(phoneItem.getSystemContactId())) {
            ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(
                    phoneItem.getSystemContactId());

            if (contactItem != null) {
                // The phone list is read from the database through getPhonesBySystemContactId, not
                // from the caches.
                List<PhoneItem> phoneItemList = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(
                        phoneItem.getSystemContactId());

                if (phoneItem.getMgmType() == 1
                        && contactItem.getType() != 1) {
                    ContentValues values = new ContentValues();
                    values.put("type_mgm", 1);
                    ContactDataProvider.getInstance(mContext).updateContact(contactItem, values);
                } else if (phoneItem.getMgmType() != contactItem.getType() && phoneItemList != null
                        && phoneItemList.size() > 0) {
                    if (checkPhoneByType(phoneItemList, 1)) {
                        ContentValues values = new ContentValues();
                        values.put("type_mgm", 1);
                        ContactDataProvider.getInstance(mContext).updateContact(contactItem, values);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("type_mgm", 0);
                        ContactDataProvider.getInstance(mContext).updateContact(contactItem, values);
                    }
                }
            }
        }
    }

    /**
     * Writes the contact's "is_pushed" and "is_TOTR_installed" as the values RecipientUtil derives
     * from all phones sharing the system contact id. The write runs when that list is null or
     * non-empty and is skipped when it is empty.
     */
    private void handleAddOrUpdateBusinessContact(PhoneItem phoneItem) {
        if (!StringUtil.isEmpty(phoneItem.getSystemContactId())) {
            ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(
                    phoneItem.getSystemContactId());

            if (contactItem != null) {
                List<PhoneItem> phoneItemList = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(
                        phoneItem.getSystemContactId());

                if (phoneItemList == null || phoneItemList.size() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("is_pushed", Integer.valueOf(RecipientUtil.checkIsPushedFromServer(phoneItemList)));
                    values.put("is_TOTR_installed", Integer.valueOf(RecipientUtil.checkAppInstalled(phoneItemList)));
                    ContactDataProvider.getInstance(mContext).updateContact(contactItem, values);
                }
            }
        }
    }

    /**
     * Recomputes "type_mgm" from the phones that remain after a delete. If none remain, the
     * contact is left unchanged.
     */
    private void handleDeleteMgmType(PhoneItem phoneItem) {
        if (phoneItem.getSystemContactId() != null) {
            ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(
                    phoneItem.getSystemContactId());

            if (contactItem != null) {
                List<PhoneItem> phoneItemList = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(
                        phoneItem.getSystemContactId());

                if (phoneItemList != null && phoneItemList.size() > 0) {
                    if (checkPhoneByType(phoneItemList, 1)) {
                        ContentValues values = new ContentValues();
                        values.put("type_mgm", 1);
                        ContactDataProvider.getInstance(mContext).updateContact(contactItem, values);
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("type_mgm", 0);
                        ContactDataProvider.getInstance(mContext).updateContact(contactItem, values);
                    }
                }
            }
        }
    }

    public void deleteAllAdmins() {
        mLocalPhonesDao.deleteAllAdminPhones(mContext);
    }

    /**
     * Stops at the first phone with the given mgm type. An empty list gives false.
     */
    private boolean checkPhoneByType(List<PhoneItem> lsPhoneItemList, int mgmType) {
        for (PhoneItem phoneItem : lsPhoneItemList) {
            if (phoneItem.getMgmType() == mgmType) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null list gives null, and so does an empty list, because the result list is created only
     * inside the loop. A null from getOrCreatePhoneWithRecipientByNumber is still added, so each
     * output position matches its input position.
     */
    public List<PhoneItem> getOrCreateRecipientByListOfPhoneNumber(List<String> lsPhoneNumberList) {
        if (lsPhoneNumberList == null) {
            Logger.d(TAG, "getOrCreateRecipientByPhonesCommaSeperated : phoneNumberList argument is  empty");
            return null;
        }

        List<PhoneItem> phoneItemList = null;
        for (String phoneNumber : lsPhoneNumberList) {

            PhoneItem phoneItem = null;

            phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(mContext, phoneNumber);
            phoneNumber = PhoneNumberUtil.getInternationalNumber(mContext, phoneNumber);
            phoneItem = getOrCreatePhoneWithRecipientByNumber(phoneNumber);

            if (phoneItemList == null) {
                phoneItemList = new ArrayList<PhoneItem>();
            }
            phoneItemList.add(phoneItem);
        }
        return phoneItemList;
    }

    /**
     * Splits on "," with no trimming, so each piece is looked up exactly as written. Numbers not
     * found are skipped, and a non-empty string always yields a list, possibly empty.
     */
    public ArrayList<PhoneItem> getListPhoneItemFromGroupBusinessByNumber(String listOfNumbers) {
        ArrayList<PhoneItem> lsPhoneItem = null;

        if (StringUtil.isEmpty(listOfNumbers)) {
            Logger.d(TAG, "list numbers for Group Business is null");
            return null;
        }

        String[] phoneNumbers = listOfNumbers.split(",");

        for (String number : phoneNumbers) {
            PhoneItem phoneItem = getPhoneItemByNumber(number);
            if (lsPhoneItem == null) {
                lsPhoneItem = new ArrayList<PhoneItem>();
            }

            if (phoneItem != null) {
                lsPhoneItem.add(phoneItem);
            }
        }

        return lsPhoneItem;
    }

    /**
     * Groups take their member phones from ContactDataProvider; any other contact takes the phones
     * stored under its system contact id, which may be null.
     */
    public List<PhoneItem> getContactPhones(ContactItem contactItem) {
        List<PhoneItem> phoneItems;
        if (contactItem.isGroup()) {
            phoneItems = ContactDataProvider.getInstance(mContext).getPhoneNumbersInGroup(contactItem, false);
        } else {
            phoneItems = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(contactItem.getSystemContactId());
        }
        return phoneItems;
    }

    /**
     * Like resetCache, but calls clear on the item cache.
     */
    public void clearCache() {
        mPhoneCache.clear();
        mPhoneNumberCache.clear();
    }

    /**
     * Null or group contacts give null. Otherwise it queries the DAO directly, bypassing the
     * caches, and returns the first phone that is both pushed from the server and TOTR-installed.
     */
    public PhoneItem getTotrInstalledPhoneItem(ContactItem contactItem) {

        PhoneItem phoneItemWithTotr = null;
        if (contactItem == null || contactItem.isGroup()) {
            Logger.d(TAG, "getTotrInstalledPhoneItem : contact item is empty");
            return phoneItemWithTotr;
        }

        List<PhoneItem> phoneItems = mLocalPhonesDao.queryPhonesBySystemContactId(mContext,
                contactItem.getSystemContactId());
        if (phoneItems == null || phoneItems.size() == 0) {
            return phoneItemWithTotr;
        }

        for (PhoneItem item : phoneItems) {
            if (item.isPushedFromServer() && item.isTotrInstalled()) {
                phoneItemWithTotr = item;
                break;
            }
        }

        return phoneItemWithTotr;
    }

    /**
     * Null for null, group or server-pushed contacts. Otherwise it returns the first phone that is
     * not pushed from the server and has mgm type 1, or null if there is none.
     */
    public PhoneItem getBzooPhoneItem(ContactItem contactItem) {

        PhoneItem bzooPhoneItem = null;
        if (contactItem == null || contactItem.isGroup() || contactItem.isPushedFromServer()) {
            Logger.d(TAG, "getBzooPhoneItem : contact item is empty");
            return bzooPhoneItem;
        }

        List<PhoneItem> phoneItems = mLocalPhonesDao.queryPhonesBySystemContactId(mContext,
                contactItem.getSystemContactId());
        if (phoneItems == null || phoneItems.size() == 0) {
            return bzooPhoneItem;
        }

        for (PhoneItem item : phoneItems) {
            if (!item.isPushedFromServer() && item.getMgmType() == 1) {
                bzooPhoneItem = item;
                break;
            }
        }

        return bzooPhoneItem;
    }

    public List<String> getAllBusinessPhoneNumber() {
        return mLocalPhonesDao.queryListBusinessPhoneNumber(mContext);
    }

    /**
     * True when the DAO counts at least one message delivery for the recipient.
     */
    public boolean hasMessage(String recipient) {
        return mLocalPhonesDao.queryMessageDeliveryCountByNumber(mContext, recipient) > 0;
    }
}
