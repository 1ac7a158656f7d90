/*
 * Computes display names for conversation threads and keeps them per thread id in a process-wide
 * singleton. getThreadName returns a cached name or calls retrieveThreadName, which resolves names
 * by thread type. One-to-one threads look up the recipient's phone entry and then its contact,
 * group threads use the stored group name, and one-to-many threads list group names followed by
 * recipient names. The names are joined with StringUtil.arrayToCommaString. A cached entry stays
 * until invalidateRecipientName removes that thread or clearRecipientNameCache empties the map, so
 * a name only refreshes after one of those calls.
 */
package com.dormeren.smartms.data.provider.cache;

import android.content.Context;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ThreadRecipientNameCache {

    private static final String TAG = Logger.getTagForClass(ThreadRecipientNameCache.class);

    private final Context mContext;

    /**
     * Maps thread id to its computed display name; a concurrent map so getThreadName can run on
     * several threads at once.
     */
    private final ConcurrentMap<String, String> mRecipientNameCache;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ThreadRecipientNameCache mThreadRecipientNameCache;

    private ThreadRecipientNameCache(Context context) {
        mContext = context;
        mRecipientNameCache = new ConcurrentHashMap<String, String>();
    }

    /**
     * Only the context passed on the first call is stored; contexts passed on later calls are
     * ignored.
     */
    public static ThreadRecipientNameCache getInstance(Context context) {
        if (mThreadRecipientNameCache == null) {
            synchronized (ThreadRecipientNameCache.class) {
                if (mThreadRecipientNameCache == null) {
                    mThreadRecipientNameCache = new ThreadRecipientNameCache(context);
                }
            }
        }
        return mThreadRecipientNameCache;
    }

    /**
     * Returns the display name of the thread, computing and caching it when
     * it is not cached yet.
     */
    public String getThreadName(ThreadItem threadItem) {
        String threadName = null;
        if (threadItem != null) {
            String threadId = threadItem.getId();
            if (!StringUtil.isEmpty(threadId)) {
                threadName = mRecipientNameCache.get(threadId);
                // An empty cached name counts as a miss, so an empty result is recomputed on every
                // call rather than served from the map.
                if (StringUtil.isEmpty(threadName)) {
                    threadName = retrieveThreadName(threadItem);
                    mRecipientNameCache.put(threadId, threadName);
                }
            }
        }
        return threadName;
    }

    private String retrieveThreadName(ThreadItem threadItem) {
        List<String> threadRecipientNameList = new ArrayList<String>();
        List<String> groupIdList = new ArrayList<String>();
        List<String> recipientsList = new ArrayList<String>();
        String recipients = threadItem.getRecipientIds();
        String groupContactIds = threadItem.getGroupContactIds();
        
        if (threadItem.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
            List<String> recipientListUntrimmed = new ArrayList<String>();
            if (!StringUtil.isEmpty(recipients)) {
                String[] recipientsArray = null;
                
                // Numeric recipient strings are split on single spaces; any other string is kept
                // as one entry.
                if (RecipientUtil.isNumericRecipientNumbers(recipients)) {
                recipientsArray = recipients.split(" ");
                } else {
                    recipientsArray = new String[] {recipients};
                }
                recipientListUntrimmed = new ArrayList<String>(Arrays.asList(recipientsArray));
            }
            // The whole recipients string, not a split entry, is looked up as one number. The name
            // falls back from the contact name, to the phone's display number when there is no
            // contact id or no contact, to the anonymous string when no phone entry exists.
            PhoneItem phoneItem =
                    PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(recipients);
            if (phoneItem != null) {
                String contactId = phoneItem.getSystemContactId();
                if (!StringUtil.isEmpty(contactId)) {
                    ContactItem contactItem =
                            ContactDataProvider.getInstance(mContext)
                                    .getContactBySystemContactId(contactId);
                    if (contactItem != null) {
                        threadRecipientNameList.add(contactItem.getContactName());
                    } else {
                        threadRecipientNameList.add(phoneItem.getDisplayNumber());
                    }
                } else {
                    threadRecipientNameList.add(phoneItem.getDisplayNumber());
                }

            } else {
                threadRecipientNameList.add(mContext.getResources().getString(
                        R.string.thread_recipient_anonymous));
            }
        } else if (threadItem.getThreadType() == ThreadItem.THREAD_TYPE_GROUP) {
            // Group threads take their name directly from the thread item, with no phone or
            // contact lookup.
            threadRecipientNameList.add(threadItem.getGroupName());
        } else if (threadItem.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_MANY) {
            
            // Group ids
            if (!StringUtil.isEmpty(groupContactIds)) {
                // Group contact ids are comma-separated; for example "12,34" gives two ids, and
                // each is looked up below as a system contact id.
                String[] groupArray = groupContactIds.split(",");
                groupIdList = new ArrayList<String>(Arrays.asList(groupArray));
            }
            // Recipient numbers
            if (!StringUtil.isEmpty(recipients)) {
                String[] recipientsArray = null;
                
                if (RecipientUtil.isNumericRecipientNumbers(recipients)) {
                    recipientsArray = recipients.split(" ");
                } else {
                    recipientsArray = new String[] {recipients};
                }
                recipientsList = new ArrayList<String>(Arrays.asList(recipientsArray));
            }
            // Group names
            for (String group : groupIdList) {
                // Group names come first in the result, in id order; an id with no contact adds
                // the anonymous string, so each id contributes exactly one entry.
                ContactItem contactItem =
                        ContactDataProvider.getInstance(mContext).getContactBySystemContactId(group);
                if (contactItem != null) {
                    threadRecipientNameList.add(contactItem.getGroupName());
                } else {
                    // anonymous
                    threadRecipientNameList.add(mContext.getResources().getString(
                            R.string.thread_recipient_anonymous));
                }
            }
            // Recipient names
            for (String recipient : recipientsList) {
                // Each recipient contributes exactly one name, falling back from contact name to
                // display number to the anonymous string. A thread with two group ids and three
                // numbers therefore yields five comma-joined entries.
                PhoneItem phoneItem =
                        PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(recipient);
                if (phoneItem != null) {
                    String contactId = phoneItem.getSystemContactId();
                    if (StringUtil.isEmpty(contactId)) {
                        threadRecipientNameList.add(phoneItem.getDisplayNumber());
                    } else {
                        ContactItem contactItem =
                                ContactDataProvider.getInstance(mContext)
                                        .getContactBySystemContactId(contactId);
                        if (contactItem != null) {
                            threadRecipientNameList.add(contactItem.getContactName());
                        } else {
                            threadRecipientNameList.add(phoneItem.getDisplayNumber());
                        }
                    }
                } else {
                    // anonymous
                    threadRecipientNameList.add(mContext.getResources().getString(
                            R.string.thread_recipient_anonymous));
                }
            }
        }

        // Thread types other than the three handled above add nothing, so the list joined here is
        // empty for them.
        return StringUtil.arrayToCommaString(threadRecipientNameList);
    }

    public void clearRecipientNameCache() {
        Logger.d(TAG, "Clear RecipientNameCache");
        mRecipientNameCache.clear();
    }
    
    /**
     * Drops one thread's cached name so the next getThreadName recomputes it; empty ids are
     * ignored.
     */
    public void invalidateRecipientName(String threadId) {
        if (!StringUtil.isEmpty(threadId)) {
            Logger.d(TAG, "invalidateRecipientName : clear (threadId:" + threadId + ") from cache");
            mRecipientNameCache.remove(threadId);
        }
    }

}
