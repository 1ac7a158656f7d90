/*
 * Keeps one process-wide holder of two contact cursors, non-business and business, which a
 * background thread fills from ContactDataProvider and which callers read through getters or
 * replace through setters. Construction starts that thread at once. Once it has loaded both
 * cursors, it walks the registered observer keys in sorted order, waiting five seconds before
 * calling each observer's onContactChanged, then clears its own reference so that a later
 * startRefreshTask can start another. Observers live in a static map plus a sorted key set that
 * registerObserver and removeObserver keep in step. The other methods build a fresh cursor on each
 * call, choosing the query and its integer arguments from the modes and search text.
 */
package com.dormeren.smartms.data.provider;

import android.content.Context;
import android.database.Cursor;

import com.dormeren.smartms.ui.observer.ContactChangeObserver;
import com.dormeren.smartms.ui.util.ContactSelectionUtil.ContactFilterMode;
import com.dormeren.smartms.ui.util.ContactSelectionUtil.ContactSelectionMode;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

public class ContactCursorManager {

    private static final String TAG = Logger.getTagForClass(ContactCursorManager.class);

    /**
     * Both cursor fields are volatile because the refresh thread writes them while other threads
     * read them through the getters. They stay null until the first refresh or setter assigns
     * them.
     */
    private volatile Cursor notBusinessContactsCursor;
    private volatile Cursor businessContactsCursor;

    /**
     * The double-checked locking in getInstance relies on this field being volatile, so that no
     * thread sees a partly built instance.
     */
    private static volatile ContactCursorManager mInstance = null;

    /**
     * Non-null while a refresh thread is running. startRefreshTask uses it to refuse a second
     * concurrent refresh, and the thread resets it to null at the end of run.
     */
    private volatile Thread msyncContactTask;
    /**
     * Static and set only by the constructor, so it holds the context passed to the first
     * getInstance call; contexts passed to later calls are ignored.
     */
    private static Context mContext;
    /**
     * Observers are keyed by a caller-chosen string, and registering again under the same key
     * replaces the earlier observer.
     */
    private static ConcurrentHashMap<String, ContactChangeObserver> mContactObserver;
    /**
     * Mirrors the map's keys in sorted order and sets the order in which the refresh thread
     * notifies observers. Both collections are created together on the first registration and stay
     * null until then.
     */
    private static ConcurrentSkipListSet<String> allKeys;

    private ContactCursorManager(Context context) {
        mContext = context;
        startRefreshTask();
    }
    /**
     * Creates the single instance lazily. Because the constructor calls startRefreshTask, the
     * first call here also starts the initial refresh.
     */
    public static ContactCursorManager getInstance(Context context) {

        if (mInstance == null) {
            synchronized (ContactCursorManager.class) {
                if (mInstance == null) {
                    mInstance = new ContactCursorManager(context);
                }
            }
        }

        return mInstance;
    }

    /**
     * Synchronized on the instance so that two callers cannot both see a null task and start two
     * threads. A call made while a refresh is running does nothing, and no further refresh is
     * queued.
     */
    public synchronized void startRefreshTask() {
        if (msyncContactTask == null) {
            msyncContactTask = new Thread() {
                @Override
                public void run() {
                    ContactDataProvider mContactsProvider = ContactDataProvider.getInstance(mContext);
                    // Both queries run on this background thread, and each assignment replaces the
                    // reference the field held before.
                    notBusinessContactsCursor = mContactsProvider.getNotBusinessContactsCursor();
                    businessContactsCursor = mContactsProvider.getBusinessContactsCursor(-1, -1);

                    // Observers are notified only once at least one has been registered. The key
                    // set is iterated without a lock, which ConcurrentSkipListSet allows while
                    // other threads add or remove keys.
                    if (mContactObserver != null && allKeys != null && allKeys.size() > 0) {
                        Iterator<String> iter = allKeys.iterator();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // A key can still be in the set with no map entry if removeObserver
                            // runs between its two removals, so a null observer is skipped.
                            ContactChangeObserver observer = mContactObserver.get(key);
                            if (observer != null) {
                                try {
                                    // Each observer is preceded by a 5000 ms pause, so with three
                                    // observers the last one is called about 15 seconds after the
                                    // cursors load. If the sleep is interrupted, onContactChanged
                                    // is skipped for that key and the loop moves to the next one.
                                    sleep(5000);
                                    observer.onContactChanged();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // This reset happens outside the synchronized method; once it runs, the next
                    // startRefreshTask call can start a new thread.
                    msyncContactTask = null;
                }
            };
            msyncContactTask.start();
        }
    }

    /**
     * Returns whatever the last refresh or setter stored, possibly null before the first refresh
     * finishes. No query runs here.
     */
    public Cursor getAllContactsCursor() {
        return notBusinessContactsCursor;
    }

    public Cursor getAllMGMContactsCursor() {
        return businessContactsCursor;
    }

    /**
     * Creates both collections on first use. The key then goes into the map, and into the sorted
     * set if absent, so re-registering a key replaces its observer while the set keeps a single
     * copy.
     */
    public void registerObserver(String key, ContactChangeObserver observer) {
        if (mContactObserver == null) {
            mContactObserver = new ConcurrentHashMap<>();
            allKeys = new ConcurrentSkipListSet<>();
        }
        mContactObserver.put(key, observer);
        if (!allKeys.contains(key)) {
            allKeys.add(key);
        }
    }

    /**
     * Removes the key from both collections; an unknown key, or a call before any registration,
     * changes nothing. Once observers exist, key must not be null, because both concurrent
     * collections reject null keys.
     */
    public void removeObserver(String key) {
        if (mContactObserver != null) {
            mContactObserver.remove(key);
        }
        if (allKeys != null && allKeys.contains(key)) {
            Iterator<String> iter = allKeys.iterator();
            while (iter.hasNext()) {
                String toBeRemoved = iter.next();
                if (key.equals(toBeRemoved)) {
                    iter.remove();
                    break;
                }
            }
        }
    }

    /**
     * Replaces the cached cursor, which the next refresh thread overwrites again.
     */
    public void setAllContactsCursor(Cursor cursor) {
        this.notBusinessContactsCursor = cursor;
    }

    public void setAllMGMContactsCursor(Cursor cursor) {
        this.businessContactsCursor = cursor;
    }

    /**
     * Runs a new business-contact query on each call. The selection mode picks a case group and a
     * fixed second integer, 0 or 2. The filter mode picks the first integer: 1 for
     * GROUP_MODE_FILTER, 0 for SINGLE_MODE_FILTER and -1 otherwise. Empty search text chooses
     * getBusinessContactsCursor instead of getContactsCursorBySelection. For example,
     * MODE_NEW_REGULAR_CALL with SINGLE_MODE_FILTER and "ann" calls
     * getContactsCursorBySelection("ann", 0, 2).
     */
    public Cursor getBusinessContactTab(int selectMode, int filterMode, String searchContent) {
        Cursor businessContactCursor = null;
        switch (selectMode) {
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT:
            case ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT:
            case ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_WITH_SINGLE_TOTR:
                if (filterMode == ContactFilterMode.GROUP_MODE_FILTER) {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsCursor(1, 0);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsCursorBySelection(searchContent, 1, 0);
                } else if (filterMode == ContactFilterMode.SINGLE_MODE_FILTER) {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsCursor(0, 0);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsCursorBySelection(searchContent, 0, 0);
                } else {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsCursor(-1, 0);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsCursorBySelection(searchContent, -1, 0);
                }
                break;
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_WITH_SINGLE_TOTR:
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT:
            case ContactSelectionMode.MODE_EXISTING_CONVERSATION_WITH_SINGLE_TOTR:
            case ContactSelectionMode.MODE_NEW_REGULAR_CALL:
                if (filterMode == ContactFilterMode.GROUP_MODE_FILTER) {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsCursor(1, 2);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsCursorBySelection(searchContent, 1, 2);
                } else if (filterMode == ContactFilterMode.SINGLE_MODE_FILTER) {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsCursor(0, 2);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsCursorBySelection(searchContent, 0, 2);
                } else {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsCursor(-1, 2);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsCursorBySelection(searchContent, -1, 2);
                }
                break;
            // These modes ignore filterMode and always pass 0 as the first integer and 2 as the
            // second.
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT:
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_NORMAL_CONTACT:
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_NOT_INSTALLED:
            case ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT:
            case ContactSelectionMode.MODE_EXISTING_CONVERSATION_CONTAINS_NOT_INSTALLED:
                if (StringUtil.isEmpty(searchContent))
                    businessContactCursor = ContactDataProvider.getInstance(mContext)
                            .getBusinessContactsCursor(0, 2);
                else
                    businessContactCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsCursorBySelection(searchContent, 0, 2);
                break;
            // VoIP queries take a single integer, fixed at 0 whatever the filter mode.
            case ContactSelectionMode.MODE_NEW_VOIP_CONVERSATION:
                if (StringUtil.isEmpty(searchContent))
                    businessContactCursor = ContactDataProvider.getInstance(mContext)
                            .getBusinessContactsAllowedVoipCursor(0);
                else
                    businessContactCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsAllowedVoipCursorBySelection(searchContent, 0);
                break;
            // PoC queries take only the filter-derived integer, 1, 0 or -1, chosen as in the
            // text-conversation groups.
            case ContactSelectionMode.MODE_NEW_POC_CONVERSATION:
            case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION:
            case ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_GROUP_CONTACT:
            case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_GROUP_CONTACT:
                if (filterMode == ContactFilterMode.GROUP_MODE_FILTER) {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsAllowedPocCursor(1);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsAllowedPocCursorBySelection(searchContent, 1);
                } else if (filterMode == ContactFilterMode.SINGLE_MODE_FILTER) {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsAllowedPocCursor(0);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsAllowedPocCursorBySelection(searchContent, 0);
                } else {
                    if (StringUtil.isEmpty(searchContent))
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getBusinessContactsAllowedPocCursor(-1);
                    else
                        businessContactCursor = ContactDataProvider.getInstance(mContext)
                                .getContactsAllowedPocCursorBySelection(searchContent, -1);
                }

                break;
            // Here the filter mode is ignored and the integer is always 0.
            case ContactSelectionMode.MODE_NEW_POC_CONVERSATION_CONTAINS_BZOO_CONTACT:
            case ContactSelectionMode.MODE_EXISTING_POC_CONVERSATION_CONTAINS_BZOO_CONTACT:
                if (StringUtil.isEmpty(searchContent))
                    businessContactCursor = ContactDataProvider.getInstance(mContext)
                            .getBusinessContactsAllowedPocCursor(0);
                else
                    businessContactCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsAllowedPocCursorBySelection(searchContent, 0);
                break;

            // An unlisted mode leaves the cursor null, so callers must handle a null result.
            default:
                break;
        }
        return businessContactCursor;
    }

    /**
     * Chooses among four ContactDataProvider queries. The flag switches between the general
     * non-business set and the Bzoo-only set, and empty search text selects the unfiltered query
     * of that set instead of its search query. Unlike getAllContactsCursor, each call runs a fresh
     * query.
     */
    public Cursor getNotBusinessContactTab(boolean shouldDisplayOnlyBzoo, String searchContent) {
        Cursor notBusinessContactCursor;
        if (!shouldDisplayOnlyBzoo) {
            if (StringUtil.isEmpty(searchContent))
                notBusinessContactCursor = ContactDataProvider.getInstance(mContext)
                        .getNotBusinessContactsCursor();
            else
                notBusinessContactCursor = ContactDataProvider.getInstance(mContext)
                        .getAllNotBusinessContactsCursorBySelection(searchContent);
        } else {
            if (StringUtil.isEmpty(searchContent))
                notBusinessContactCursor = ContactDataProvider.getInstance(mContext).getCursorOfAllBzoo();
            else
                notBusinessContactCursor = ContactDataProvider.getInstance(mContext).getAllBzooContactsCursorBySelection(searchContent);
        }
        return notBusinessContactCursor;
    }

    /**
     * Always uses a selection query, even for empty search text, and returns null for unlisted
     * modes. Each mode fixes the first integer. When isVisibilityOn is true, the second integer
     * rises from 2 to 5 or from 0 to 4. For example,
     * MODE_EXISTING_GROUP_TEXT_CONVERSATION_WITH_SINGLE_TOTR gives (-1, 4) with visibility on and
     * (-1, 0) with it off.
     */
    public Cursor getCursorOfSearchContact(int searchMode, String searchContent, boolean isVisibilityOn) {
        Cursor searchCursor = null;
        switch (searchMode) {
            // These two modes ignore isVisibilityOn.
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT:
            case ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT:
                searchCursor = ContactDataProvider.getInstance(mContext).
                        getContactsCursorBySelection(searchContent, -1, 0);
                break;
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_WITH_SINGLE_TOTR:
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT:
            case ContactSelectionMode.MODE_EXISTING_CONVERSATION_WITH_SINGLE_TOTR:
                if (isVisibilityOn)
                    searchCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsCursorBySelection(searchContent, -1, 5);
                else
                    searchCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsCursorBySelection(searchContent, -1, 2);
                break;
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT:
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_NORMAL_CONTACT:
            case ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_NOT_INSTALLED:
                if (isVisibilityOn)
                    searchCursor = ContactDataProvider.getInstance(mContext).
                            getContactsCursorBySelection(searchContent, 0, 5);
                else
                    searchCursor = ContactDataProvider.getInstance(mContext).
                            getContactsCursorBySelection(searchContent, 0, 2);
                break;
            case ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_WITH_SINGLE_TOTR:
                if (isVisibilityOn)
                    searchCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsCursorBySelection(searchContent, -1, 4);
                else
                    searchCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsCursorBySelection(searchContent, -1, 0);
                break;
            case ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT:
                if (isVisibilityOn)
                    searchCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsCursorBySelection(searchContent, 0, 4);
                else
                    searchCursor = ContactDataProvider.getInstance(mContext)
                            .getContactsCursorBySelection(searchContent, 0, 0);
                break;
            // Ignores isVisibilityOn and is the only case that passes -1 as the second integer.
            case ContactSelectionMode.MODE_ALL_SINGLE_CONTACTS:
                searchCursor = ContactDataProvider.getInstance(mContext).
                        getContactsCursorBySelection(searchContent, 0, -1);
                break;
            default:
                break;
        }
        return searchCursor;
    }
}
