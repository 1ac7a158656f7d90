/*
 * Gives the app one access point for stored contacts. It pairs LocalContactDao queries with a
 * shared in-memory cache keyed by system contact id, and it keeps phones, VoIP channels and avatar
 * images in step whenever a contact changes. Reads go through getContactBySystemContactId, which
 * loads from the DAO on a cache miss. Writes hit the DAO first, and only a positive result updates
 * the cache and then runs the group-channel handling. Subscribers pushed by the server enter
 * through addTOTRUser and updateTOTRUser. These write the phone row through PhoneDataProvider
 * before the contact row, then pass old and new picture timestamps to
 * ContactPictureDownloadManager.
 */
package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.data.db.dao.BulkTransaction;
import com.dormeren.smartms.data.db.dao.LocalContactDao;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.KeywordItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.Subscriber;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.notification.NewSubscriberNotification;
import com.dormeren.smartms.data.provider.cache.ItemCache;
import com.dormeren.smartms.data.sync.ContactPictureDownloadManager;
import com.dormeren.smartms.data.sync.task.ClosedUserGroupSyncTask;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A process-wide singleton whose caches and context are static, so every caller sees the same
 * cached contacts.
 */
public class ContactDataProvider extends BaseDataProvider<ContactItem> {

    private static final String TAG = Logger.getTagForClass(ContactDataProvider.class);

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile ContactDataProvider mInstance;
    /**
     * Set only by the constructor, so the context given on the first getInstance call is used for
     * every DAO and provider call afterwards.
     */
    private static Context mContext;
    /**
     * Maps system contact id to ContactItem and is shared by every read and write path here; the
     * CachedItemsCursor wrappers also resolve rows through it by the "system_contact_id" column.
     */
    private static ItemCache<ContactItem> mContactCache = new ItemCache<ContactItem>(ContactItem.class, 1000L);
    /**
     * Maps a group id, as a decimal string, to the system contact id of its group contact. Only
     * updateContactCache(item) adds entries, and only the transaction variant of deleteContact
     * removes them; resetCache and clearCache leave this map untouched.
     */
    private static ConcurrentMap<String, String> mGroupContactCache = new ConcurrentHashMap<String, String>();
    private LocalContactDao mLocalContactDao;

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * instances; later context arguments are ignored.
     */
    public static ContactDataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ContactDataProvider.class) {
                if (mInstance == null) {
                    mInstance = new ContactDataProvider(context);
                }

            }
        }
        return mInstance;
    }

    private ContactDataProvider(Context context) {
        mContext = context;
        mLocalContactDao = new LocalContactDao();
    }

    /**
     * Resets only the item cache; the group-id map keeps its entries.
     */
    public void resetCache() {
        mContactCache.reset();
    }

    /**
     * Counts business contacts straight from the database, with no cache involved.
     */
    public int getCountCUGUsers() {
        return mLocalContactDao.queryCountBusinessContacts(mContext);
    }

    /**
     * Merges a freshly loaded or inserted item into the cache; a null item is ignored.
     */
    private void updateContactCache(ContactItem item) {
        if (item != null) {
            ContactItem oldContactItem = mContactCache.get(item.getSystemContactId());
            // For a cached item that came from the server, the cached object is kept and only its
            // version is taken from the new item. Otherwise the new item simply replaces it.
            if (oldContactItem != null) { // already there
                if (!oldContactItem.isPushedFromServer()) {
                    // This replace branch does not record a group-id mapping; only the two other
                    // branches do.
                    mContactCache.put(item.getSystemContactId(), item);
                } else {
                    // Example: cached pushed item with version "launch", new item with version
                    // "7": the cache keeps the pushed object, now at version "7".
                    oldContactItem._setVersion(item.getVersion());
                    mContactCache.put(item.getSystemContactId(), oldContactItem);
                    if (item.isGroup()) {
                        mGroupContactCache.put(String.valueOf(item.getGroupId()), item.getSystemContactId());
                    }
                }
            } else {
                // First time this id is seen: cache it and, for a group, map its group id to the
                // system contact id so getContactByGroupId(String) can find it later.
                mContactCache.put(item.getSystemContactId(), item);
                if (item.isGroup()) {
                    mGroupContactCache.put(String.valueOf(item.getGroupId()), item.getSystemContactId());
                }
            }
        }
    }

    /**
     * Applies every key present in the ContentValues to the cached copy of the contact, so the
     * cache matches the row the DAO just wrote. Keys absent from values leave the field unchanged.
     * Integer flags count as true only when equal to 1. Callers run this only after a DAO update
     * returned a positive result, so the contact is expected to exist.
     */
    private void updateContactCache(ContactItem item, ContentValues values) {
        if (item != null) {
            // Fetches through the cache-first lookup, which falls back to the DAO when the id is
            // not cached.
            ContactItem oldItem = getContactBySystemContactId(item.getSystemContactId());
            if (values.containsKey("display_name"))
                oldItem._setContactName(values.getAsString("display_name"));
            if (values.containsKey("type_mgm"))
                oldItem._setType(values.getAsInteger("type_mgm"));
            if (values.containsKey("photo_uri")) {
                oldItem._setPhotoUri(values.getAsString("photo_uri"));
                // Called with the passed-in item rather than oldItem, so the image loader
                // invalidates that object's photo URI and its related threads.
                handleThreadAvatars(item);
            }
            if (values.containsKey("sort_key"))
                oldItem._setSortKey(values.getAsString("sort_key"));
            if (values.containsKey("version"))
                oldItem._setVersion(values.getAsString("version"));
            if (values.containsKey("admin"))
                oldItem._setAdminType(values.getAsInteger("admin"));
            if (values.containsKey("hidden")) {
                // Any stored value other than 1, for example 0 or 2, leaves the contact visible.
                oldItem._setHidden(1 == values.getAsInteger("hidden"));
            }
            if (values.containsKey("email"))
                oldItem._setEmail(values.getAsString("email"));
            if (values.containsKey("position"))
                oldItem._setPosition(values.getAsString("position"));
            if (values.containsKey("first_name"))
                oldItem._setFirstName(values.getAsString("first_name"));
            if (values.containsKey("last_name"))
                oldItem._setLastName(values.getAsString("last_name"));
            if (values.containsKey("picture_timestamp"))
                oldItem._setPictureTimeStamp(values.getAsLong("picture_timestamp"));
            if (values.containsKey("contact_group_name"))
                oldItem._setGroupName(values.getAsString("contact_group_name"));
            if (values.containsKey("contact_group_id"))
                oldItem._setGroupId(values.getAsLong("contact_group_id"));
            if (values.containsKey("contact_ids"))
                oldItem._setContactIds(values.getAsString("contact_ids"));
            if (values.containsKey("is_TOTR_installed")) {
                // Unboxed into an int, so the key must map to a non-null integer.
                int isTotrInstalled = values.getAsInteger("is_TOTR_installed");
                oldItem._setTotrInstalled(isTotrInstalled == 1);
            }
            if (values.containsKey("is_group")) {
                int isGroup = values.getAsInteger("is_group");
                oldItem._setGroup(isGroup == 1);
            }
            if (values.containsKey("is_pushed")) {
                int isPushedFromServer = values.getAsInteger("is_pushed");
                oldItem._setPushedFromServer(isPushedFromServer == 1);
            }
            if (values.containsKey("group_phone_numbers")) {
                oldItem._setGroupPhoneNumbers(values.getAsString("group_phone_numbers"));
            }
            if (values.containsKey("allow_voip")) {
                int allowVoip = values.getAsInteger("allow_voip");
                oldItem._setAllowVoip(allowVoip == 1);
            }
            if (values.containsKey("allow_walkie_talkie")) {
                int allowWalkieTalkie = values.getAsInteger("allow_walkie_talkie");
                oldItem._setAllowWalkieTalkie(allowWalkieTalkie == 1);
            }
            if (values.containsKey("allow_call_out")) {
                int allowCallOut = values.getAsInteger("allow_call_out");
                oldItem._setAllowCallOut(allowCallOut == 1);
            }

            // Writes the patched object back under the same system contact id.
            mContactCache.put(item.getSystemContactId(), oldItem);
        }
    }

    /**
     * Notify the conversations to change their images
     */
    private void handleThreadAvatars(ContactItem contactItem) {

        // Invalidates the image loader entry for the contact's photo URI and then the entry for
        // each thread id linked to any of the contact's phones. Conversations are found by each
        // phone's international number, so a contact with two phones can invalidate threads for
        // both numbers.
        if (contactItem != null) {

            SMImageLoader.getInstance().invalidateCache(contactItem.getPhotoUri());

            String systemContactId = contactItem.getSystemContactId();
            // A null list means no phones are linked, so only the photo URI entry is invalidated.
            List<PhoneItem> relatedPhones = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(systemContactId);

            if (relatedPhones != null) {
                for (PhoneItem phoneItem : relatedPhones) {
                    List<ThreadItem> relatedThreads = ThreadDataProvider.getInstance(mContext).getRelatedThreadsByPhoneNumber(
                            phoneItem.getInternationalNumber());

                    if (relatedThreads != null) {
                        for (ThreadItem thread : relatedThreads) {
                            // Thread avatars are keyed by thread id, separately from the contact's
                            // photo URI.
                            SMImageLoader.getInstance().invalidateCache(thread.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the item cache entry is dropped; any group-id mapping for the contact stays.
     */
    private void removefromContactCache(String systemcontactId) {
        mContactCache.remove(systemcontactId);
    }

    /**
     * Provide a cursor for contacts that are not business ones
     */
    public CachedItemsCursor<ContactItem> getNotBusinessContactsCursor() {

        // A null cursor from the DAO yields null instead of a wrapper, so callers must check for
        // null.
        Cursor cursor = mLocalContactDao.queryCursorOfNotBusinessContact(mContext);
        return (cursor == null) ? null : new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");
    }

    /**
     * Provide a cursor for All bzoo contacts
     */
    public CachedItemsCursor<ContactItem> getCursorOfAllBzoo() {

        // No null check here: whatever cursor the DAO returns is wrapped directly.
        Cursor cursor = mLocalContactDao.queryCursorOfAllBzoo(mContext);
        return new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");

    }

    /**
     * Provide a cursor for all contacts filtering the selection part
     *
     * @param selection the selection part
     */
    public CachedItemsCursor<ContactItem> getCursorOfAllBySelection(String selection) {

        // The selection text is handed to the DAO unchanged, unlike the variants below that first
        // run it through StringUtil.removeStartZero.
        Cursor cursor = mLocalContactDao.queryCursorOfAllBySelection(mContext, selection);
        return new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");

    }

    /**
     * Provide a cursor for contacts that are business ones
     */
    public CachedItemsCursor<ContactItem> getBusinessContactsCursor(int isGroup, int isTotrInstalled) {

        // isGroup and isTotrInstalled are int flags passed straight to the DAO query; null cursors
        // give null.
        Cursor cursor = mLocalContactDao.queryCursorOfBusinessContact(mContext, isGroup, isTotrInstalled);
        return (cursor == null) ? null : new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");
    }

    /**
     * Provide a cursor for contacts that are business and allow Voip ones
     */
    public CachedItemsCursor<ContactItem> getBusinessContactsAllowedVoipCursor(int isGroup) {

        // Same null handling as getBusinessContactsCursor, filtered by the DAO to contacts allowed
        // VoIP.
        Cursor cursor = mLocalContactDao.queryBusinessContactsAllowedVoipCursor(mContext, isGroup);
        return (cursor == null) ? null : new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");
    }

    /**
     * Provide a cursor for contacts that are business and allow Poc ones
     */
    public CachedItemsCursor<ContactItem> getBusinessContactsAllowedPocCursor(int isGroup) {

        // Same null handling, filtered by the DAO to contacts allowed Poc.
        Cursor cursor = mLocalContactDao.queryBusinessContactsAllowedPocCursor(mContext, isGroup);
        return (cursor == null) ? null : new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");
    }

    /**
     * Provide a cursor for not business contacts filtering the selection part
     *
     * @param selection the selection part
     */

    public CachedItemsCursor<ContactItem> getAllNotBusinessContactsCursorBySelection(String selection) {

        // The DAO receives the result of StringUtil.removeStartZero, not the raw selection; the
        // returned cursor is wrapped without a null check.
        String cleanSelection = StringUtil.removeStartZero(selection);
        Cursor cursor = mLocalContactDao.queryNotBusinessContactsCursorBySelection(mContext, cleanSelection);
        return new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");

    }

    /**
     * Provide a cursor for all bzoo contacts filtering the selection part
     *
     * @param selection the selection part
     */

    public CachedItemsCursor<ContactItem> getAllBzooContactsCursorBySelection(String selection) {

        // Same preprocessing as the not-business search, but for the DAO's Bzoo contact query.
        String cleanSelection = StringUtil.removeStartZero(selection);
        Cursor cursor = mLocalContactDao.queryBzooContactsCursorBySelection(mContext, cleanSelection);
        return new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");

    }

    /**
     * Provide a cursor for All contacts that are business and allow Voip filtering the selection part
     *
     * @param selection the selection part
     */

    public CachedItemsCursor<ContactItem> getContactsAllowedVoipCursorBySelection(String selection, int isGroup) {

        // The cleaned selection and the isGroup flag both go to the DAO.
        String cleanSelection = StringUtil.removeStartZero(selection);
        Cursor cursor = mLocalContactDao.queryContactsAllowedVoipCursorBySelection(mContext, cleanSelection, isGroup);
        return new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");

    }

    /**
     * Provide a cursor for All contacts that are business and allow Poc filtering the selection part
     *
     * @param selection the selection part
     */

    public CachedItemsCursor<ContactItem> getContactsAllowedPocCursorBySelection(String selection, int isGroup) {

        // Mirrors the VoIP search, using the DAO's Poc-allowed query.
        String cleanSelection = StringUtil.removeStartZero(selection);
        Cursor cursor = mLocalContactDao.queryContactsAllowedPocCursorBySelection(mContext, cleanSelection, isGroup);
        return new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");

    }

    /**
     * Provide a cursor for all contacts filtering the selection part
     *
     * @param selection the selection part
     */
    public CachedItemsCursor<ContactItem> getContactsCursorBySelection(String selection, int isGroup, int isTotrInstalled) {

        // The broadest search: cleaned selection plus group and installed filters, all applied by
        // the DAO.
        String cleanSelection = StringUtil.removeStartZero(selection);
        Cursor cursor = mLocalContactDao.queryContactsCursorBySelection(mContext, cleanSelection, isGroup, isTotrInstalled);
        return new CachedItemsCursor<ContactItem>(cursor, mContactCache,
                "system_contact_id");

    }

    public ContactItem getContactByUri(Uri mUri) {
        return null;
    }

    /**
     * Update a contact, then refresh the cache and the CUG channel
     */
    public long updateContact(ContactItem oldContactItem, ContentValues values) {

        // The DAO returns a positive value only when the row was updated; nothing else runs
        // otherwise, and that value is returned unchanged.
        long updateId = mLocalContactDao.updateContact(mContext, oldContactItem, values);
        if (updateId > 0) {

            // Log when MGM type is changed to 1
            Integer type = values.getAsInteger("type_mgm");
            // A null type means "type_mgm" was not in values; the log fires only on a change from
            // another type to 1.
            if (type != null) {
                int newMgmType = type;
                if (newMgmType == 1 && oldContactItem.getType() != 1) {
                    Logger.i(TAG, "Contact with id=" + oldContactItem.getSystemContactId() + " is now subscribed to the service");
                }
            }

            // The cache must be patched first, because handleUpdateCUGChannel reloads the contact
            // through the cache and needs the new group flag, members and hidden state.
            updateContactCache(oldContactItem, values);
            // Passes the pre-update object, but the handler reads the fresh cached copy by its
            // system contact id.
            handleUpdateCUGChannel(oldContactItem);

        }
        return updateId;
    }

    /**
     * Reconciles the group's VoIP channel, whose session id is the group id, with the updated
     * group. If the user is a member and no channel exists, an inactive channel is created unless
     * the contact count is 1. If the user is not a member and a channel exists, it is deleted. If
     * the user is a member and a channel exists, it is deleted when the count is 1 or the group is
     * hidden. Non-group contacts are left alone.
     */
    private void handleUpdateCUGChannel(ContactItem contactItem) {
        ContactItem updatedContactItem = getContactBySystemContactId(contactItem.getSystemContactId());
        if (updatedContactItem.isGroup()) {
            // Membership is judged by the user's own international number found in the group's
            // data.
            PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
            boolean existInGroupBusiness = ContactUtil.userExistInContactGroup(updatedContactItem,
                    myPhoneItem.getInternationalNumber());
            VoipChannelItem voipChannelItem = VoipChannelDataProvider.getInstance(mContext).getVoipChannelBySessionId(
                    String.valueOf(updatedContactItem.getGroupId()));
            if (voipChannelItem != null && !existInGroupBusiness) {
                VoipChannelDataProvider.getInstance(mContext).deleteVoipChannel(String.valueOf(updatedContactItem.getGroupId()));
            } else if (voipChannelItem == null && existInGroupBusiness) {
                // A group whose contact count is 1 gets no channel; any other count creates one,
                // marked inactive.
                if (updatedContactItem.getContactCount() != 1) {
                    voipChannelItem = new VoipChannelItem();
                    voipChannelItem._setChannelSessionId(updatedContactItem.getGroupId());
                    voipChannelItem._setActiveChannel(VoipChannelItem.CHANNEL_INACTIVE);
                    VoipChannelDataProvider.getInstance(mContext).addVoipChannel(voipChannelItem);
                }
            } else if (voipChannelItem != null && existInGroupBusiness) {
                if (updatedContactItem.getContactCount() == 1 || updatedContactItem.isHidden()) {
                    VoipChannelDataProvider.getInstance(mContext).deleteVoipChannel(String.valueOf(updatedContactItem.getGroupId()));
                }
            }
        }
    }

    /**
     * Same as updateContact Item but in the batch mode
     */
    public long updateContact(ContactItem item, ContentValues values, BulkTransaction transaction) {

        // Unlike the single-row variant, the cache is refreshed from the item itself, so the
        // caller must already have put the new values on it. No CUG channel handling runs here.
        long updateId = mLocalContactDao.updateContact(item, values, transaction.getDataBase());
        if (updateId > 0) {
            updateContactCache(item);
            // After each successful row the transaction may yield to other database users while it
            // is contended.
            transaction.batchYieldIfContendedSafely();
        } else {
            // A failed row marks the whole bulk transaction failed.
            transaction.setFailed();
        }
        return updateId;
    }

    /**
     * Returns null for an empty id. Otherwise the cache answers first; on a miss the row is read
     * from the DAO and cached. A missing row returns null and is not cached.
     */
    public ContactItem getContactBySystemContactId(String sysContactId) {
        Logger.d(TAG, "call to getContactBySystemContactId ");

        if (StringUtil.isEmpty(sysContactId)) {
            Logger.w(TAG, "getContactBySysId with id as null");
            return null;
        }

        ContactItem item = mContactCache.get(sysContactId);
        if (item == null) {
            item = mLocalContactDao.queryContactBySystemContactId(mContext, sysContactId);
            updateContactCache(item);
        }
        return item;
    }

    /**
     * Falls back to the first linked phone's display number when the stored name is empty.
     * Example: a contact with no name and phones [+100, +200] yields +100's display number. A
     * missing contact or empty id yields null.
     */
    public String getDisplayName(String systemContactId) {
        if (TextUtils.isEmpty(systemContactId)) {
            Logger.e(TAG, "Checking one contact object doesn't have system contact id!");
            return null;
        }
        ContactItem item = getContactBySystemContactId(systemContactId);
        String name = null;
        if (item != null) {
            name = item.getContactName();

            if (StringUtil.isEmpty(name)) {

                List<PhoneItem> phones = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(systemContactId);
                // A contact with neither a name nor phones keeps the empty or null name it had.
                if (phones != null && phones.size() > 0) {
                    PhoneItem firstPhoneItem = phones.get(0);
                    if (firstPhoneItem != null) {
                        name = firstPhoneItem.getDisplayNumber();
                    }
                }
            }
        }
        return name;
    }

    /**
     * update an existing TO-TR user
     *
     * @return true if no matching phone or contact was found
     */
    public boolean updateTOTRUser(Subscriber subscriber, boolean isTOTRInstalled,
            ClosedUserGroupSyncTask.OnCUGListener onCUGListene) {
        // Returns false for a null subscriber, the same value returned after a complete update.
        if (subscriber == null) {
            Logger.d(TAG, "updateTOTRUser : Subscriber is null ");
            return false;
        }

        // Stays at PICTURE_TIMESTAMP_NOT_UPDATED unless the server values carry
        // "picture_timestamp".
        long newPictureTimeStamp = Subscriber.PICTURE_TIMESTAMP_NOT_UPDATED;
        String number = subscriber.getMsisnd();
        String fqdn = subscriber.getFqdn();
        ContentValues contactValues = subscriber.getContactValues();

        // updating phone item
        PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(number);
        // The number is unknown locally, so nothing is written and the caller is told through
        // true.
        if (phoneItem == null) {
            return true;
        }

        // Phone-level values: fqdn, pushed flag, the installed flag for this number and device
        // type always, plus each permission flag only when the server sent it.
        ContentValues values = new ContentValues();
        values.put("fqdn", fqdn);
        values.put("is_pushed", 1);
        values.put("is_TOTR_installed", isTOTRInstalled ? 1 : 0);
        values.put("device_type", subscriber.getSubscriberType().getType());
        if (contactValues.containsKey("allow_voip")) {
            values.put("allow_voip",
                    contactValues.getAsInteger("allow_voip"));
        }
        if (contactValues.containsKey("allow_walkie_talkie")) {
            values.put("allow_walkie_talkie",
                    contactValues.getAsInteger("allow_walkie_talkie"));
        }
        if (contactValues.containsKey("allow_call_out")) {
            values.put("allow_call_out",
                    contactValues.getAsInteger("allow_call_out"));
        }
        // The phone row is updated before the contact is looked up, so it is already updated even
        // if the contact turns out missing.
        PhoneDataProvider.getInstance(mContext).updatePhoneItem(phoneItem, values);

        // updating contact item
        String systemContactId = phoneItem.getSystemContactId();
        // The contact is reached through the phone's system contact id; a phone with no contact
        // also returns true.
        ContactItem contactItem = getContactBySystemContactId(systemContactId);
        if (contactItem == null) {
            Logger.d(TAG, "updateTOTRUser : Contact is null ");
            return true;
        }
        long oldPictureTimeStamp = contactItem.getPictureTimeStamp();

        if (contactValues.containsKey("picture_timestamp")) {
            String newPictureTimeStampStr = contactValues.getAsString("picture_timestamp");
            // Sent as a string and parsed, so a non-numeric value makes Long.parseLong throw.
            newPictureTimeStamp = Long.parseLong(newPictureTimeStampStr);
        }
        String firstName = null, lastName = null;
        if (contactValues.containsKey("first_name")) {
            firstName = contactValues.getAsString("first_name");
        }

        if (contactValues.containsKey("last_name")) {
            lastName = contactValues.getAsString("last_name");
        }
        // The display name is rebuilt only when the server sent at least one name part; a missing
        // part falls back to the stored one. Example: server first "Ann", no last name, stored
        // last "Lee" gives "Ann Lee" with sort key "A".
        if (!StringUtil.isEmpty(lastName) || !StringUtil.isEmpty(firstName)) {

            if (StringUtil.isEmpty(firstName))
                firstName = contactItem.getFirstName();
            if (StringUtil.isEmpty(lastName))
                lastName = contactItem.getLastName();

            StringBuffer stringBufferDisplayName = new StringBuffer();

            stringBufferDisplayName.append(StringUtil.isEmpty(firstName) ? "" : firstName);
            if (!StringUtil.isEmpty(firstName) && !StringUtil.isEmpty(lastName))
                stringBufferDisplayName.append(" ");
            stringBufferDisplayName.append(StringUtil.isEmpty(lastName) ? "" : lastName);
            String displayName = stringBufferDisplayName.toString();

            contactValues.put("display_name", displayName);

            // set sorting key
            String sortKey = displayName.substring(0, 1).toUpperCase();
            contactValues.put("sort_key", sortKey);

        }

        // general setting for every type of contacts
        contactValues.put("is_pushed", 1);

        // the contact counts as installed if any of its other phones is installed
        boolean isContactTotrInstalled = isTOTRInstalled;
        // With only one phone it can only be the phone being updated, so the other phones are
        // checked only when there are more than one.
        List<PhoneItem> phoneList = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(systemContactId);
        if (phoneList != null && phoneList.size() > 1) {
            // Removes the updated phone from the list, by equals, so only the contact's other
            // phones are checked for an install.
            phoneList.remove(phoneItem);
            if (RecipientUtil.isPhoneListHasInstalledContact(phoneList)) {
                isContactTotrInstalled = true;
            }
        }
        contactValues.put("is_TOTR_installed", isContactTotrInstalled ? 1 : 0);

        // When the server sent 0 for a contact that had a nonzero timestamp and a stored photo,
        // the local file is deleted, the image cache is cleared, and the row is reset to no
        // picture.
        if (oldPictureTimeStamp != 0 && newPictureTimeStamp == 0 && !StringUtil.isEmpty(contactItem.getPhotoUri())) {
            // delete any existed pictures

            FileUtil.deleteFile(contactItem.getPhotoUri());
            SMImageLoader.getInstance().invalidateCache(contactItem.getPhotoUri());

            contactValues.put("picture_timestamp", 0);
            contactValues.put("photo_uri", "");
        }

        // The single-row updateContact also refreshes the cache and the CUG channel. The picture
        // download runs only when the row really changed, using the timestamp read before the
        // update.
        if (updateContact(contactItem, contactValues) > 0) {
            ContactPictureDownloadManager.getInstance(mContext).loadTOTRPicture(contactItem, oldPictureTimeStamp, newPictureTimeStamp,
                    number, onCUGListene);
        }

        // False means the subscriber was matched and processed, even if the picture step was
        // skipped.
        return false;
    }

    /**
     * remove the given phone number and its contact id from the group fields of its contact
     */
    public void deletePhoneNumberFromGroup(PhoneItem phoneItem) {
        // Removes this phone's international number from the comma-separated "group_phone_numbers"
        // of the contact that owns the phone. It also removes the phone's system contact id from
        // that contact's space-separated "contact_ids". Example: numbers "+1,+2,+3", ids "4 9"
        // with phone +2 of contact 9 gives "+1,+3" and "4".
        if (phoneItem != null) {
            String systemContactId = phoneItem.getSystemContactId();
            if (!StringUtil.isEmpty(systemContactId)) {
                ContactItem contactItem = getContactBySystemContactId(systemContactId);
                if (contactItem != null) {
                    String groupPhoneNumbers = contactItem.getGroupPhoneNumbers();
                    String groupContactIds = contactItem.getContactIds();
                    // Both lists must be non-empty; otherwise nothing is written.
                    if (!StringUtil.isEmpty(groupPhoneNumbers) && !StringUtil.isEmpty(groupContactIds)) {
                        String[] arrayGroupPhoneNumbers = groupPhoneNumbers.split(",");
                        String[] arrayContactIds = groupContactIds.split(" ");
                        if (arrayGroupPhoneNumbers.length != 0 && arrayContactIds.length != 0) {
                            StringBuffer phoneNumbersStringBuffer = new StringBuffer();
                            StringBuffer contactIdsStringBuffer = new StringBuffer();
                            for (String phoneNumber : arrayGroupPhoneNumbers) {
                                if (!phoneNumber.equals(phoneItem.getInternationalNumber())) {
                                    phoneNumbersStringBuffer.append(phoneNumber);
                                    phoneNumbersStringBuffer.append(",");
                                }
                            }
                            String phoneNumbers = phoneNumbersStringBuffer.toString();
                            // Drops the trailing comma left by the loop; if every number was
                            // removed the stored value becomes the empty string.
                            if (!StringUtil.isEmpty(phoneNumbers)) {
                                phoneNumbers = phoneNumbers.substring(0, phoneNumbers.length() - 1);
                            }

                            for (String contactId : arrayContactIds) {
                                // Compared against the phone's own system contact id, the same id
                                // used to find the contact above.
                                if (!contactId.equals(phoneItem.getSystemContactId())) {
                                    contactIdsStringBuffer.append(contactId);
                                    contactIdsStringBuffer.append(" ");
                                }
                            }
                            String contactIds = contactIdsStringBuffer.toString();
                            if (!StringUtil.isEmpty(contactIds)) {
                                contactIds = contactIds.substring(0, contactIds.length() - 1);
                            }
                            ContentValues values = new ContentValues();
                            values.put("group_phone_numbers", phoneNumbers);
                            values.put("contact_ids", contactIds);
                            // Goes to the DAO directly instead of updateContact, so no CUG channel
                            // handling runs, and the cache is patched only when a row changed.
                            if (mLocalContactDao.updateContact(mContext, contactItem, values) > 0) {
                                updateContactCache(contactItem, values);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * get phone numbers inside group contact
     */
    public List<PhoneItem> getPhoneNumbersInGroup(ContactItem groupContact, boolean isTOTRInstalled) {
        // Resolves each comma-separated member number to a local phone, skipping numbers with no
        // phone row. When isTOTRInstalled is true, only phones flagged installed are kept. Returns
        // null for a null or non-group contact, an empty number list, or when no number resolves.
        if (groupContact == null || !groupContact.isGroup()) {
            Logger.w(TAG, "getPhoneNumbersInGroup : groupContact is null or not group ");
            return null;
        }
        List<PhoneItem> realtedPhones = null;
        String phoneNumbers = groupContact.getGroupPhoneNumbers();
        if (StringUtil.isEmpty(phoneNumbers)) {
            Logger.w(TAG, "getPhoneNumbersInGroup : phoneNumbers is  null  ");
            return null;
        }

        // Re-reads the getter instead of reusing phoneNumbers; split never returns null, so the
        // checks only guard the loop.
        String[] arrayphoneNumbers = groupContact.getGroupPhoneNumbers().split(",");
        if (arrayphoneNumbers != null && arrayphoneNumbers.length > 0) {
            for (int i = 0; i < arrayphoneNumbers.length; i++) {
                PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(arrayphoneNumbers[i]);
                if (phoneItem != null) {

                    // Created lazily, which is why the method returns null rather than an empty
                    // list when no number resolves.
                    if (realtedPhones == null) {
                        realtedPhones = new ArrayList<PhoneItem>();
                    }
                    // it can't be null after this
                    if (isTOTRInstalled) {
                        if (phoneItem.isTotrInstalled()) {
                            realtedPhones.add(phoneItem);
                        }
                    } else {
                        realtedPhones.add(phoneItem);
                    }
                }
            }
        }
        return realtedPhones;
    }

    /**
     * get group contact item related to given contact item
     */
    public List<ContactItem> getRelatedGroupByContact(ContactItem contactItem) {

        // Returns every group, hidden ones included, whose resolved members include the contact's
        // first phone by equals. The contact's other phones are not checked. The result is never
        // null: it is empty when the contact has no phones or no group matches.
        List<ContactItem> relatedGroupContact = new ArrayList<ContactItem>();
        List<ContactItem> allContactGroups = mLocalContactDao.queryAllGroup(mContext);
        List<PhoneItem> contactPhones = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(contactItem.getSystemContactId());
        if (contactPhones == null || contactPhones.isEmpty()) {
            return relatedGroupContact;
        }
        PhoneItem phoneItem = contactPhones.get(0);
        if (allContactGroups != null && allContactGroups.size() > 0) {
            for (ContactItem contactitem : allContactGroups) {
                // Each group costs one phone lookup per member number, so the work grows with the
                // total member count of all groups.
                List<PhoneItem> listrelatedPhoneItem = getPhoneNumbersInGroup(contactitem, false);
                if (listrelatedPhoneItem != null && listrelatedPhoneItem.size() > 0) {
                    for (PhoneItem relatedphoenItem : listrelatedPhoneItem) {
                        if (relatedphoenItem.equals(phoneItem)) {
                            relatedGroupContact.add(contactitem);
                            // Stops scanning this group's members once matched, so a group is
                            // added at most once.
                            break;
                        }
                    }
                }
            }
        }
        return relatedGroupContact;
    }

    public List<ContactItem> getRelatedGroupByContactWithoutHidden(ContactItem contactItem) {

        List<ContactItem> relatedGroupContact = new ArrayList<ContactItem>();
        // Identical matching to getRelatedGroupByContact, but the DAO query leaves out hidden
        // groups.
        List<ContactItem> allContactGroups = mLocalContactDao.queryAllGroupWithoutHidden(mContext);
        List<PhoneItem> contactPhones = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(contactItem.getSystemContactId());
        if (contactPhones == null || contactPhones.isEmpty()) {
            return relatedGroupContact;
        }
        PhoneItem phoneItem = contactPhones.get(0);
        if (allContactGroups != null && allContactGroups.size() > 0) {
            for (ContactItem contactitem : allContactGroups) {
                List<PhoneItem> listrelatedPhoneItem = getPhoneNumbersInGroup(contactitem, false);
                if (listrelatedPhoneItem != null && listrelatedPhoneItem.size() > 0) {
                    for (PhoneItem relatedphoenItem : listrelatedPhoneItem) {
                        if (relatedphoenItem.equals(phoneItem)) {
                            relatedGroupContact.add(contactitem);
                            break;
                        }
                    }
                }
            }
        }
        return relatedGroupContact;
    }

    /**
     * get group contact item by specific groupId
     */
    public ContactItem getContactByGroupId(long groupId) {
        // Reads the DAO directly, without the cache or the group-id map, unlike the String
        // overload.
        return mLocalContactDao.queryContactByGroupId(mContext, groupId);
    }

    /**
     * get group contact item by specific group name
     */
    public ContactItem getContactByGroupName(String groupName) {
        // Looks the group up by name through the DAO; the cache is not consulted or filled.
        return mLocalContactDao.queryContactByGroupName(mContext, groupName);
    }

    /**
     * get list of contacts by group ids
     */
    public List<ContactItem> getListContactByGroupIds(List<Long> groupIdList) {
        // A null list gives null; ids without a matching contact are skipped, so the result may be
        // shorter than the input or empty.
        if (groupIdList == null) {
            Logger.d(TAG, "getListContactByGroupIds : groupIdList is null");
            return null;
        }

        List<ContactItem> contactList = new ArrayList<ContactItem>();
        for (Long groupId : groupIdList) {
            // Each id is a separate DAO query with no caching.
            ContactItem contactItem = mLocalContactDao.queryContactByGroupId(mContext, groupId.longValue());
            if (contactItem != null) {
                contactList.add(contactItem);
            }
        }

        return contactList;
    }

    public void addTOTRUser(Subscriber subscriber, boolean isTOTRInstalled, boolean isFullCug) {
        // Creates or re-links the phone and contact for a server-pushed subscriber, then may
        // notify and starts the picture download. "picture_timestamp" must be present and numeric,
        // since Long.parseLong throws on null or non-numeric text.
        if (subscriber == null) {
            return;
        }

        final String number = subscriber.getMsisnd();
        final String fqdn = subscriber.getFqdn();
        String lastName = subscriber.getContactValues().getAsString("last_name");
        String firstName = subscriber.getContactValues().getAsString("first_name");
        String email = subscriber.getContactValues().getAsString("email");
        String position = subscriber.getContactValues().getAsString("position");
        String pictureTimeStamp = subscriber.getContactValues().getAsString("picture_timestamp");
        int allowVoip = 0;
        int allowWalkieTalkie = 0;
        int allowCallOut = 0;
        // Permission flags default to 0 when absent; present values are unboxed and must be
        // non-null.
        if (subscriber.getContactValues().containsKey("allow_voip")) {
            allowVoip = subscriber.getContactValues().getAsInteger("allow_voip");
        }
        if (subscriber.getContactValues().containsKey("allow_walkie_talkie")) {
            allowWalkieTalkie = subscriber.getContactValues().getAsInteger("allow_walkie_talkie");
        }
        if (subscriber.getContactValues().containsKey("allow_call_out")) {
            allowCallOut = subscriber.getContactValues().getAsInteger("allow_call_out");
        }

        // -1 is passed to the picture download when there is no reusable old picture.
        long oldPictureTimeStamp = -1;
        long newPictureTimeStamp = Long.parseLong(pictureTimeStamp);

        // set display name
        StringBuffer sb = new StringBuffer();
        // Example: first "Ann", last empty gives "Ann"; both empty gives "", which leaves a null
        // sort key further down.
        sb.append(StringUtil.isEmpty(firstName) ? "" : firstName);
        if (!StringUtil.isEmpty(firstName) && !StringUtil.isEmpty(lastName))
            sb.append(" ");
        sb.append(StringUtil.isEmpty(lastName) ? "" : lastName);
        String name = sb.toString();

        String oldPhotoUri = null;

        String generatedSystemContactId;
        PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(subscriber.getMsisnd());
        // A known number keeps its phone row, which is re-linked to a contact id as needed and
        // marked pushed.
        if (phoneItem != null) {

            ContentValues values = new ContentValues();
            generatedSystemContactId = phoneItem.getSystemContactId();
            String oldSystemContactId = phoneItem.getSystemContactId();
            boolean changeSystemContactId = false;
            // A phone with no contact always gets a new internal system contact id.
            if (StringUtil.isEmpty(oldSystemContactId)) {
                changeSystemContactId = true;
            } else {
                ContactItem oldContactItem = getContactBySystemContactId(oldSystemContactId);
                if (oldContactItem != null) {
                    // Only a nonzero old timestamp is kept; zero is turned into -1.
                    if (oldContactItem.getPictureTimeStamp() != 0) {
                        oldPictureTimeStamp = oldContactItem.getPictureTimeStamp();
                    } else {
                        oldPictureTimeStamp = -1;
                    }

                    oldPhotoUri = oldContactItem.getPhotoUri();
                    if (!StringUtil.isEmpty(oldPhotoUri)) {
                        // The old photo is reused only when its path contains
                        // BaseConstant.APP_NAME_NORMALIZED and the file name after "Attachments/",
                        // up to its first dot, equals the number without "+". Example:
                        // ".../Attachments/15550001.jpg" with number "+15550001" is kept. Any
                        // other URI is cleared and the timestamp reset to -1.
                        if (oldPhotoUri.contains(BaseConstant.APP_NAME_NORMALIZED)) {
                            String fullFileName = oldPhotoUri.split("Attachments" + File.separator)[1];
                            String fileName = fullFileName.split("\\.")[0];
                            if (!fileName.equals(number.replace("+", ""))) {
                                oldPhotoUri = "";
                                oldPictureTimeStamp = -1;
                            }
                        } else {
                            oldPhotoUri = "";
                            oldPictureTimeStamp = -1;
                        }

                    }
                }

                // Any old id that parses to a value above 0 is replaced by a new internal id; ids
                // parsing to 0 or less are kept, and non-numeric ids make Integer.parseInt throw.
                if (Integer.parseInt(oldSystemContactId) > 0) {
                    changeSystemContactId = true;
                }
            }

            if (changeSystemContactId) {
                generatedSystemContactId = mLocalContactDao.getNextInternalSystemContactId(mContext);
                // Writing the new id onto the phone moves it from the old contact to the one
                // created below.
                values.put("system_contact_id", generatedSystemContactId);
            }
            values.put("fqdn", subscriber.getFqdn());
            values.put("mgm_type", 0);
            values.put("is_pushed", 1);
            values.put("is_TOTR_installed", isTOTRInstalled ? 1 : 0);
            values.put("device_type", subscriber.getSubscriberType().getType());
            values.put("allow_voip", allowVoip);
            values.put("allow_walkie_talkie", allowWalkieTalkie);
            values.put("allow_call_out", allowCallOut);
            PhoneDataProvider.getInstance(mContext).updatePhoneItem(phoneItem, values);

            // After the move, the old contact is deleted when no phones remain under it or when
            // RecipientUtil reports the remaining list as not pushed from the server. Deleting it
            // may also delete or detach its other phones through handleDeleteContact.
            if (!StringUtil.isEmpty(oldSystemContactId)) {
                List<PhoneItem> phoneList = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(oldSystemContactId);
                if (phoneList == null || phoneList.size() == 0) {
                    deleteContact(oldSystemContactId);
                } else if (!RecipientUtil.isPhoneListPushedFromServer(phoneList)) {
                    deleteContact(oldSystemContactId);
                }
            }
        } else {
            // An unknown number gets a new phone row under a new internal id, flagged pushed and
            // valid.
            PhoneItem newPhoneItem = new PhoneItem();
            generatedSystemContactId = mLocalContactDao.getNextInternalSystemContactId(mContext);
            newPhoneItem._setSystemContactId(generatedSystemContactId);
            newPhoneItem._setFqdn(fqdn);
            newPhoneItem._setMgmType(0);
            newPhoneItem._setInternationalNumber(number);
            newPhoneItem._setIsValidPhoneNumber(true);
            newPhoneItem._setPushedFromServer(true);
            newPhoneItem._setTotrInstalled(isTOTRInstalled);
            newPhoneItem._setDeviceType(subscriber.getSubscriberType().getType());
            newPhoneItem._setAllowVoip(1 == allowVoip);
            newPhoneItem._setAllowWalkieTalkie(1 == allowWalkieTalkie);
            newPhoneItem._setAllowCallOut(1 == allowCallOut);
            PhoneDataProvider.getInstance(mContext).addPhoneItem(newPhoneItem);
        }

        // add or update contact item
        ContactItem contactItem = new ContactItem(generatedSystemContactId);
        contactItem._setContactName(name);

        // Unlike the keyword and update paths, an empty name is allowed here and gives a null sort
        // key instead of failing on substring.
        String sortKey = name.length() > 0 ? name.substring(0, 1).toUpperCase() : null;
        contactItem._setSortKey(sortKey);
        contactItem._setVersion("launch");
        // Null when there was no previous contact, "" when its photo was rejected, otherwise the
        // reused path.
        contactItem._setPhotoUri(oldPhotoUri);
        contactItem._setFirstName(firstName);
        contactItem._setLastName(lastName);
        contactItem._setEmail(email);
        contactItem._setGroup(false);
        contactItem._setHidden(false);
        contactItem._setPosition(position);
        contactItem._setTotrInstalled(isTOTRInstalled);
        contactItem._setPushedFromServer(true);
        contactItem._setAllowVoip(1 == allowVoip);
        contactItem._setAllowWalkieTalkie(1 == allowWalkieTalkie);
        contactItem._setAllowCallOut(1 == allowCallOut);

        addContact(contactItem);

        boolean isNewContactNotificationEnabled = SmartMsPreference.getInstance(mContext).getBoolean(
                "setting_notification_enable_contact_notification",
                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION);
        // During a full CUG sync no per-subscriber notification is shown, even with the preference
        // on.
        if (isNewContactNotificationEnabled && !isFullCug) {
            NewSubscriberNotification newSubscriberNotification = new NewSubscriberNotification(mContext, contactItem);
            newSubscriberNotification.showNotification();
        }

        ContactPictureDownloadManager.getInstance(mContext)
                .loadTOTRPicture(contactItem, oldPictureTimeStamp, newPictureTimeStamp, number, null);

    }

    /**
     * Routed through updateContact, so the cache and group channel handling run as for any other
     * update; a null contact is ignored.
     */
    public void updateContactPictureTimeStamp(ContactItem contactItem, long newPictureTimeStamp) {
        if (contactItem == null) {
            Logger.w(TAG, "updateContactPictureTimeStamp: contactItem is null");
            return;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("picture_timestamp", newPictureTimeStamp);
        updateContact(contactItem, contentValues);
    }

    public void getOrCreateKeywordContact() {

        // The preference holds a JSON array of KeywordItem; the empty default skips all work.
        String keywordJson = SmartMsPreference.getInstance(mContext).getString("keyword_list", "");

        if (!StringUtil.isEmpty(keywordJson)) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<KeywordItem>>() {
            }.getType();
            List<KeywordItem> keywordList = gson.fromJson(keywordJson, type);

            for (KeywordItem keywordItem : keywordList) {
                // Each keyword goes through updateDBwithKeyword, which ignores entries missing a
                // number, name or fqdn.
                updateDBwithKeyword(keywordItem.getNumber(), keywordItem.getName(), keywordItem.getFqdn());
            }

        }

    }

    /**
     * generate unique internal system contact id
     */
    public String generateInternalSystemContactId() {
        // Delegates id generation to the DAO, the same source addTOTRUser and the keyword path
        // use.
        return mLocalContactDao.getNextInternalSystemContactId(mContext);
    }

    private void updateDBwithKeyword(String number, String name, String fqdn) {
        // All three fields are required, which also makes the name non-empty for the substring
        // calls below.
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(name) || TextUtils.isEmpty(fqdn)) {
            return;
        }

        boolean isPhoneExist = false;
        String generatedSystemContactId;

        PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(number);
        // A phone with a null contact id gets a new id and admin fields, and a contact is inserted
        // afterwards. Only null is tested, so an empty id takes the other branch.
        if (phoneItem != null) {
            generatedSystemContactId = phoneItem.getSystemContactId();
            if (generatedSystemContactId == null) {
                generatedSystemContactId = mLocalContactDao.getNextInternalSystemContactId(mContext);
                ContentValues values = new ContentValues();
                values.put("admin", 1);
                values.put("system_contact_id", generatedSystemContactId);
                values.put("fqdn", fqdn);
                values.put("mgm_type", 1);
                PhoneDataProvider.getInstance(mContext).updatePhoneItem(phoneItem, values);
            } else {
                // The phone already has a contact: the phone and that contact are both updated as
                // admin, and no new contact is inserted.
                isPhoneExist = true;
                ContentValues values = new ContentValues();
                values.put("admin", 1);
                values.put("fqdn", fqdn);
                values.put("mgm_type", 1);
                PhoneDataProvider.getInstance(mContext).updatePhoneItem(phoneItem, values);

                ContactItem contactItem = getContactBySystemContactId(generatedSystemContactId);
                ContentValues contactValues = new ContentValues();
                contactValues.put("admin", 1);
                contactValues.put("display_name", name);

                String sortKey = name.substring(0, 1);
                sortKey = sortKey.toUpperCase();
                contactValues.put("sort_key", sortKey);
                contactValues.put("type_mgm", 1);
                // Routed through updateContact so the cache and CUG channel handling stay
                // consistent.
                updateContact(contactItem, contactValues);
            }

        } else {

            // An unknown keyword number gets a new phone under a new internal id; the matching
            // contact is inserted below.
            PhoneItem newPhoneItem = new PhoneItem();
            generatedSystemContactId = mLocalContactDao.getNextInternalSystemContactId(mContext);
            // contact item columns
            newPhoneItem._setSystemContactId(generatedSystemContactId);
            newPhoneItem._setAdminType(1);
            newPhoneItem._setFqdn(fqdn);
            newPhoneItem._setMgmType(1);
            // phone item columns
            newPhoneItem._setInternationalNumber(number);
            newPhoneItem._setIsValidPhoneNumber(true);
            PhoneDataProvider.getInstance(mContext).addPhoneItem(newPhoneItem);
        }

        // ! if phone item updated there is no need to insert a contact item for that
        // add or update contact item
        if (!isPhoneExist) {
            // New keyword contacts are admin contacts with type 1 and version "1"; addContact
            // inserts only if the id is not cached.
            ContactItem contactItem = new ContactItem(generatedSystemContactId);
            contactItem._setAdminType(1);
            contactItem._setContactName(name);

            String sortKey = name.substring(0, 1);
            sortKey = sortKey.toUpperCase();
            contactItem._setSortKey(sortKey);
            contactItem._setVersion("" + 1);
            contactItem._setType(1);
            addContact(contactItem);
        }
    }

    /**
     * The insert is skipped when the id is already cached, so the cache acts as a duplicate guard.
     * -1 is returned for a cached id or a failed insert. On success the row id is set on the item
     * before caching, and a group gets its VoIP channel.
     */
    public long addContact(ContactItem item) {

        long insertResult = -1;
        if (mContactCache.get(item.getSystemContactId()) == null) {
            insertResult = mLocalContactDao.addContact(mContext, item);
            if (insertResult > 0) {
                item._setId(String.valueOf(insertResult));
                updateContactCache(item);
                handleAddCUGChannel(item);
            }

        }
        return insertResult;
    }

    private void handleAddCUGChannel(ContactItem contactItem) {
        // Reloads the contact through the cache, which now holds the inserted item.
        ContactItem updatedContactItem = getContactBySystemContactId(contactItem.getSystemContactId());
        if (updatedContactItem.isGroup()) {
            PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
            boolean existInGroupBusiness = ContactUtil.userExistInContactGroup(updatedContactItem,
                    myPhoneItem.getInternationalNumber());
            // Only creates channels: a member group with a contact count other than 1 gets an
            // inactive one; nothing is ever deleted here.
            if (existInGroupBusiness) {
                if (updatedContactItem.getContactCount() != 1) {
                    VoipChannelItem voipChannelItem = new VoipChannelItem();
                    voipChannelItem._setChannelSessionId(updatedContactItem.getGroupId());
                    voipChannelItem._setActiveChannel(VoipChannelItem.CHANNEL_INACTIVE);
                    VoipChannelDataProvider.getInstance(mContext).addVoipChannel(voipChannelItem);
                }
            }
        }
    }

    public Map<String, String> getVersionMap() {
        // The DAO builds the map; the cache is not involved.
        return mLocalContactDao.queryVersionMap(mContext);
    }

    public int getTotalNumberOfContacts() {
        // The total comes straight from the DAO.
        return mLocalContactDao.queryTotal(mContext);
    }

    /**
     * get ContactItem By Id
     */
    public ContactItem getContactById(String id) {
        // Looks up by row id in the DAO; the cache is keyed by system contact id, so it cannot
        // answer this.
        return mLocalContactDao.queryContactById(mContext, id);
    }

    /**
     * get ContactItem By Group Id
     */
    public ContactItem getContactByGroupId(String groupId) {
        // An empty id gives null; a known group id goes through the group-id map and the
        // cache-first lookup.
        if (StringUtil.isEmpty(groupId)) {
            Logger.d(TAG, "getContactByGroupId : groupId is empty");
            return null;
        }

        if (mGroupContactCache.get(groupId) != null) {
            Logger.d(TAG, "getContactByGroupId : retrieve contact item from cache");
            String systemContactId = mGroupContactCache.get(groupId);
            return getContactBySystemContactId(systemContactId);
        }

        // On a miss the DAO result is cached, which also records the group-id mapping when it is a
        // group. A null result is passed on and caches nothing.
        ContactItem contactItem = mLocalContactDao.queryContactByGroupId(mContext, groupId);
        updateContactCache(contactItem);
        return contactItem;
    }

    /**
     * delete contact by its system contact_id
     */

    public boolean deleteContact(String systemContactId) {
        // Refuses empty ids and returns false without touching anything.
        if (StringUtil.isEmpty(systemContactId)) {
            Logger.d(TAG, " deleteContact : could not proceed operation cause system contact id is empty");
            return false;
        }

        // Loaded before the row is deleted because the channel handler needs the group data, which
        // the database no longer has afterwards.
        ContactItem contactItem = getContactBySystemContactId(systemContactId);

        boolean result = mLocalContactDao.deleteContactBySysId(mContext, systemContactId);

        // Runs even if the DAO delete returned false; a null contact makes the handler do nothing.
        handleDeleteCUGChannel(contactItem);

        // Only the item cache entry is removed; the group-id map still points at this id.
        removefromContactCache(systemContactId);

        // Phone cleanup comes last; its result does not change the returned value.
        handleDeleteContact(systemContactId);

        return result;
    }

    /**
     * Deletes the group's VoIP channel only when the user's own number is a member of the group;
     * other contacts are ignored.
     */
    private void handleDeleteCUGChannel(ContactItem contactItem) {
        if (contactItem != null) {
            if (contactItem.isGroup()) {
                PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
                boolean existInGroupBusiness = ContactUtil.userExistInContactGroup(contactItem,
                        myPhoneItem.getInternationalNumber());
                if (existInGroupBusiness) {
                    VoipChannelDataProvider.getInstance(mContext).deleteVoipChannel(String.valueOf(contactItem.getGroupId()));
                }
            }
        }
    }

    /**
     * Phones without messages are deleted. Phones with messages keep their rows but lose their
     * contact link, so conversations keep their numbers.
     */
    private void handleDeleteContact(String SystemContactId) {
        List<PhoneItem> relatedPhones = PhoneDataProvider.getInstance(mContext).getPhonesBySystemContactId(SystemContactId);
        if (relatedPhones != null) {
            for (PhoneItem phoneItem : relatedPhones) {
                String internationalNumber = phoneItem.getInternationalNumber();
                if (!PhoneDataProvider.getInstance(mContext).hasMessage(internationalNumber)) {
                    PhoneDataProvider.getInstance(mContext).deletePhoneItem(phoneItem);
                } else {
                    // keep the phone that has messages, only detach it from the contact
                    ContentValues values = new ContentValues();
                    values.putNull("system_contact_id");
                    PhoneDataProvider.getInstance(mContext).updatePhoneItem(phoneItem, values);
                }
            }
        }
    }

    public long deleteContact(ContactItem item, BulkTransaction transaction) {
        // A positive result means the row was deleted; both cache maps are then cleared for this
        // contact.
        long result = mLocalContactDao.deleteContact(item, transaction.getDataBase());
        if (result > 0) {
            mContactCache.remove(item.getSystemContactId());
            if (item.isGroup()) {
                mGroupContactCache.remove(String.valueOf(item.getGroupId()));
            }
            // Yields between rows, then detaches or deletes the contact's phones; no VoIP channel
            // is touched in this path.
            transaction.batchYieldIfContendedSafely();
            handleDeleteContact(item.getSystemContactId());
        } else {
            // A failed delete marks the whole bulk transaction failed and leaves caches unchanged.
            transaction.setFailed();
        }
        return result;
    }

    public boolean checkDuplicatedGroups() {
        // True only when the DAO count is above 1.
        return mLocalContactDao.checkDuplicatedGroups(mContext) > 1;
    }

    public List<ContactItem> getDuplicateGroupContacts() {
        return mLocalContactDao.queryDuplicateGroupId(mContext);
    }

    public void clearCache() {
        // Clears only the item cache; the group-id map keeps its entries.
        mContactCache.clear();
    }

    public List<ContactItem> getContactByContactIds(String systemContactIds) {
        // Takes a comma-separated list of ids; empty input gives null.
        if (StringUtil.isEmpty(systemContactIds)) {
            Logger.d(TAG, "getContactByContactIds : contactIds is empty");
            return null;
        }

        String[] systemContactIdArray = systemContactIds.split(",");
        List<ContactItem> contactList = null;
        // Any non-empty input yields a list, possibly empty, holding the contacts found in order;
        // each lookup goes through the cache.
        for (int i = 0; i < systemContactIdArray.length; i++) {
            String systemContactId = systemContactIdArray[i];
            ContactItem contactItem = getContactBySystemContactId(systemContactId);
            if (contactList == null) {
                contactList = new ArrayList<ContactItem>();
            }
            if (contactItem != null) {
                contactList.add(contactItem);
            }
        }
        return contactList;
    }

    public ArrayList<ContactItem> getContactsHavingPhotoInCUG(String cugSystemContactId) {
        // Collects group members that have a photo, in member order, and stops early. An empty id
        // or a missing group gives an empty list.
        ArrayList<ContactItem> listContactItem = new ArrayList<ContactItem>();

        if (StringUtil.isEmpty(cugSystemContactId)) {
            return new ArrayList<ContactItem>();
        }

        ContactItem groupContactItem = getContactBySystemContactId(cugSystemContactId);

        if (groupContactItem != null) {
            String recipientIds = groupContactItem.getGroupPhoneNumbers();
            if (!StringUtil.isEmpty(recipientIds)) {
                String[] splitNumbers = recipientIds.trim().split(",");

                for (String recipientId : splitNumbers) {
                    // Members without a local phone row are skipped.
                    PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(recipientId);
                    if (phoneItem != null) {
                        ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(
                                phoneItem.getSystemContactId());
                        if (contactItem != null && !StringUtil.isEmpty(contactItem.getPhotoUri()))
                            listContactItem.add(contactItem);
                    }

                    // Checked after each member, so the list stops growing once it holds more than
                    // 3, returning at most 4 contacts.
                    if (listContactItem.size() > 3) {
                        return listContactItem;
                    }
                }
            }
        }

        return listContactItem;
    }

    public List<Long> getAllGroupIdsNotHidden() {
        // The DAO returns the ids of all groups that are not hidden.
        return mLocalContactDao.queryAllGroupIdNotHidden(mContext);
    }

    public void resetContactsPictures() {
        Logger.d(TAG, "resetContactsPictures");
        mLocalContactDao.resetContactsPictures(mContext);
        // The cache is cleared after the database reset so cached items do not keep the old photo
        // fields.
        clearCache();
    }
}
