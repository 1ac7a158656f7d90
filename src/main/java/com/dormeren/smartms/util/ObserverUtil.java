package com.dormeren.smartms.util;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.ServiceMessage;

public class ObserverUtil {

    private final static String TAG                             = Logger.getTagForClass(ObserverUtil.class);

    private static final int    MIN_WAIT_FOR_SINGLE_RECIPIENT   = 80;
    private static final int    MAX_WAIT_TIME                   = 2000;
    private static final int    WAIT_TIME_ONE_TO_ONE_CONVERSATION = 100;

    /**
     * Return the waiting time before refreshing the conversation view, so that
     * a burst of received messages does not refresh the view each time.
     * Thread type 0 waits a short time, thread types 1 and 2 wait the maximum
     * time.
     * 
     * @param threadType
     * @param recipientNber
     * @return waiting time before refresh corresponding conversation view
     */
    public static int getWaitRefreshConversationTime(int threadType, int recipientNber) {
        // recipientNber does not change the result. Types 1 and 2 get 2000, while type 0 and any
        // other value get 100.
        Logger.d(TAG, "ObserverUtil : call to getRefreshConversationTime");
        int waitTime = WAIT_TIME_ONE_TO_ONE_CONVERSATION;// default
        switch (threadType) {
            case LocalDB.TableThreads.THREAD_TYPE_ONE_TO_ONE:
                waitTime = WAIT_TIME_ONE_TO_ONE_CONVERSATION;
                break;
            case LocalDB.TableThreads.THREAD_TYPE_ONE_TO_MANY:
            case LocalDB.TableThreads.THREAD_TYPE_GROUP:
                waitTime = MAX_WAIT_TIME;
                break;
        }
        return waitTime;
    }

    /**
     * Allow to refresh conversation view screen if we receive successfully a
     * message
     * 
     * @param item
     * @param currentConversationId
     * @return True if can refresh conversation view, otherwise False
     */
    public static boolean allowMessageReceiveRefreshView(Object item, String currentConversationId) {
        // An empty conversation id or a null item never allows a refresh, and both are logged as
        // warnings.
        if (StringUtil.isEmpty(currentConversationId)) {
            Logger.w(TAG, "allowMessageReceiveRefreshView : currentThreadId is empty");
        } else if (item == null) {
            Logger.w(TAG, "allowMessageReceiveRefreshView : data is empty");
        } else {

            // Only MgmMessage and ServiceMessage items are filtered by thread id. Any other
            // non-null item always allows the refresh.
            if ((item instanceof MgmMessage) || (item instanceof ServiceMessage)) {
                BaseMessage message = (BaseMessage) item;
                String threadId = message.getThreadId();
                // Equality is checked on the current id, so a null thread id simply means no
                // refresh.
                if (!currentConversationId.equals(threadId)) {
                    // Concerned conversation not open on the screen
                    Logger.d(TAG,
                            "allowMessageReceiveRefreshView : NET_MESSAGE_RECEIVE_COMPLETED ignored");
                } else
                    return true;
            } else
                return true;
        }
        return false;
    }

    /**
     * Allow to refresh conversation view screen if we receive successfully
     * delivery report
     * 
     * @param item
     * @param currentConversationId
     * @return True if can refresh conversation view, otherwise False
     */
    public static boolean allowDeliveryReportRefreshView(Object item, String currentConversationId) {
        // Here any BaseMessage is filtered by thread id, and non-BaseMessage items allow a
        // refresh. An empty conversation id returns false without a log.
        if (!StringUtil.isEmpty(currentConversationId)) {
            if (item == null) {
                Logger.w(TAG, "allowDeliveryReportRefreshView : data is empty");
            } else {
                if (item != null && item instanceof BaseMessage) {
                    BaseMessage message = (BaseMessage) item;
                    String threadId = message.getThreadId();
                    if (!currentConversationId.equals(threadId)) {
                        // Concerned conversation not open on the screen
                        Logger.d(TAG,
                                "allowDeliveryReportRefreshView : NET_DELIVERY_REPORT_COMPLETED ignored");
                    } else
                        return true;
                } else
                    return true;
            }
        }
        return false;
    }
}
