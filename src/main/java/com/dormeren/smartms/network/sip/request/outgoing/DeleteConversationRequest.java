/*
 * Builds the SIP MESSAGE that tells the server a conversation thread was deleted. fillBodyParam
 * identifies the thread according to its type: a one-to-one thread by the recipient's number and
 * FQDN, looked up through PhoneDataProvider, a one-to-many thread by its thread UUID, and a group
 * thread by its group id. JSON errors are logged rather than thrown.
 */
package com.dormeren.smartms.network.sip.request.outgoing;

import android.content.Context;

import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Generates a DeleteConversation SIP request.
 * </p>
 */

public class DeleteConversationRequest extends BaseRequest {
    private static final String TAG = Logger
            .getTagForClass(DeleteConversationRequest.class);
    private ThreadItem mThreadItem;

    /**
     * Constructor for this request
     *
     * @param context     The current application context
     * @param deletedThread The deleted thread
     */
    public DeleteConversationRequest(Context context,
            ThreadItem deletedThread) {
        super(context);
        mThreadItem = deletedThread;
    }

    @Override
    public String getMethodName() {
        return "MESSAGE";
    }

    @Override
    protected void fillHeaderParam(Map<String, String> headerMap) {
        headerMap.put("MessageType",
                "SERVICE");
        headerMap.put("ServiceMessageType",
                "DeleteConversation");
    }

    @Override
    protected void fillBodyParam(JSONObject bodyMap) {
        // A null thread, or a thread type other than the three handled below, leaves the body as
        // {}.
        if (mThreadItem != null) {
            String threadUUID = mThreadItem.getThreadUuid();
            String groupId = mThreadItem.getGroupId();
            String msisdn = null;
            int threadType = mThreadItem.getThreadType();
            // 0: one-to-one thread, 1: discussion, 2: group discussion
            if (threadType == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
                // The recipient ids string is passed whole to getPhoneItemByNumber as a single
                // number.
                String recipientid = mThreadItem.getRecipientIds();
                PhoneItem phoneItem = PhoneDataProvider.getInstance(mContext)
                        .getPhoneItemByNumber(recipientid);
                if (phoneItem != null) {
                    // The address is the international number without any plus sign joined to the
                    // FQDN, e.g. +111 on f1 gives 111@f1.
                    String number = phoneItem.getInternationalNumber()
                            .replace("+", "");
                    String fqdn = phoneItem.getFqdn();
                    if (!StringUtil.isEmpty(fqdn)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(number);
                        sb.append("@");
                        sb.append(fqdn);
                        msisdn = sb.toString();
                    }
                }
                // msisdn stays null when the phone is unknown or has no FQDN, and then no Msisdn
                // entry is sent, leaving the body as {}.
                if (!StringUtil.isEmpty(msisdn)) {
                    try {
                        bodyMap.put("Msisdn", msisdn);
                    } catch (JSONException e) {
                        Logger.e(TAG, e.toString());
                    }
                }
            } else if (threadType == ThreadItem.THREAD_TYPE_ONE_TO_MANY) {
                try {
                    bodyMap.put("ThreadId", threadUUID);
                } catch (JSONException e) {
                    Logger.e(TAG, e.toString());
                }
            } else if (threadType == ThreadItem.THREAD_TYPE_GROUP) {
                try {
                    // Group threads are identified only by GroupId; threadUUID is read for every
                    // type but used only in the one-to-many branch.
                    bodyMap.put("GroupId", groupId);
                } catch (JSONException e) {
                    Logger.e(TAG, e.toString());
                }
            }
        }
    }

    public ThreadItem getThreadItem() {
        return mThreadItem;
    }

    @Override
    public int getRequestType() {
        return TYPE_SIP_NORMAL;
    }
}
