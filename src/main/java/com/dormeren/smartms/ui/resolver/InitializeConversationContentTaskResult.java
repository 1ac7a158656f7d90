/*
 * Bundles what a conversation-content initialization yields: the thread, its recipient phones, the
 * group contacts, a processing flag and the params the task started from. The constructor sets
 * every field once, and the getters only read them, since there are no setters.
 */
package com.dormeren.smartms.ui.resolver;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;

import java.util.ArrayList;

public class InitializeConversationContentTaskResult {

    /**
     * These null and false initializers are always overwritten by the constructor's arguments.
     */
    ThreadItem mThread = null;
    ArrayList<PhoneItem> mRecipients = null;
    InitializeConversationContentTaskParams mParams = null;
    Boolean mNeedProcessing = false;
    ArrayList<ContactItem> mGroupContactList;

    /**
     * The lists are stored as the passed references, so later changes by the caller show up
     * through the getters.
     */
    public InitializeConversationContentTaskResult(InitializeConversationContentTaskParams params, Boolean needProcessing, ThreadItem thread,
                                                   ArrayList<PhoneItem> recipients, ArrayList<ContactItem> listGroupContact) {
        this.mThread = thread;
        this.mRecipients = recipients;
        this.mParams = params;
        this.mNeedProcessing = needProcessing;
        this.mGroupContactList = listGroupContact;

    }

    public ThreadItem getThreadItem() {
        return mThread;
    }

    public ArrayList<PhoneItem> getRecipients() {
        return mRecipients;
    }


    public InitializeConversationContentTaskParams getInitDataTaskParams() {
        return mParams;
    }

    /**
     * Returns the boxed flag as given, so if the constructor received null, unboxing it in a
     * condition throws NullPointerException.
     */
    public Boolean needProcessing() {
        return mNeedProcessing;
    }

    public ArrayList<ContactItem> getListGroupContact() {
        return mGroupContactList;
    }
}
