/*
 * Applies deletions and read marks to the local message store, and reports the same kinds of
 * change to the server. The handle methods cast an untyped argument, change rows through
 * MessageDataProvider and then broadcast an Action through the service so observers can refresh.
 * The send methods act only when the SynchronizeWithOtherDevices preference is true; each wraps a
 * request, a callback that only logs and a MessageParser in a RequestHolder and passes it to the
 * service. The only shared state is the service captured by the first getInstance call.
 */
package com.dormeren.smartms.service;

import android.content.ContentValues;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.notification.NewMessageNotification;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.parser.MessageParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteConversationRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteMessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.ReadMessagesRequest;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;

public class WebChatSyncManager {

    protected static final String TAG = Logger.getTagForClass(WebChatSyncManager.class);
    /**
     * Volatile so that a thread which sees a non-null instance in the unlocked check also sees its
     * fully built fields.
     */
    private static volatile WebChatSyncManager mInstance;
    /**
     * Captured once at construction; every method uses it as context, preference source,
     * broadcaster and sender.
     */
    private TOTRMainService mService;


    private WebChatSyncManager(TOTRMainService service) {
        this.mService = service;

    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads from each building one. Only the first call's service is kept;
     * later calls get the existing instance whatever service they pass.
     */
    public static WebChatSyncManager getInstance(TOTRMainService service) {
        if (mInstance == null) {
            synchronized (WebChatSyncManager.class) {
                if (mInstance == null) {
                    mInstance = new WebChatSyncManager(service);
                }
            }
        }
        return mInstance;
    }

    /**
     * Null is ignored; any non-null argument that is not an MgmMessage throws ClassCastException.
     * The broadcast carries the message's thread id so listeners know which conversation changed.
     */
    public void handleDeleteMessage(Object obj) {
        if (obj != null) {
            MgmMessage mgmMessage = (MgmMessage) obj;
            String threadId = mgmMessage.getThreadId();
            MessageDataProvider.getInstance(mService.getApplicationContext()).deleteMessage(mgmMessage, false);
            mService.broadcastAction(Action.WEB_CHAT_DELETE_MESSAGE, threadId);
        }
    }

    /**
     * When the user has not allowed sync this does nothing. The callbacks only log, so the caller
     * never learns whether the server accepted the deletion.
     */
    public void sendDeleteMessageRequest(MgmMessage mgmMessage) {
        boolean isWebChatSyncAllowed = SmartMsPreference.getInstance(mService).getBoolean("SynchronizeWithOtherDevices", false);
        if (isWebChatSyncAllowed) {
            DeleteMessageRequest deleteMessageRequest = new DeleteMessageRequest(mService, mgmMessage);
            ResultCallBack<Boolean, String> netCallBack = new ResultCallBack<Boolean, String>() {
                @Override
                public void onSuccessed(Boolean aBoolean) {
                    Logger.d(TAG, "msg");
                }

                @Override
                public void onFailed(String msg) {
                    Logger.d(TAG, "fail");
                }

                @Override
                public void onError(BaseRequest request, int errorCode) {
                    Logger.d(TAG, "error");
                }
            };
            MessageParser parser = new MessageParser();
            // Holder, callback and parser share one type pair: Boolean is the success result and
            // String the failure message.
            RequestHolder<Boolean, String> requestHolder = new RequestHolder<>(deleteMessageRequest, netCallBack, parser);

            mService.sendMessageToServer(requestHolder);
        }
    }

    /**
     * Same flow as sendDeleteMessageRequest, but the request names a whole conversation instead of
     * one message.
     */
    public void sendDeleteThreadRequest(ThreadItem item) {
        boolean isWebChatSyncAllowed = SmartMsPreference.getInstance(mService).getBoolean("SynchronizeWithOtherDevices", false);
        if (isWebChatSyncAllowed) {
            DeleteConversationRequest deleteConversationRequest = new DeleteConversationRequest(mService, item);
            ResultCallBack<Boolean, String> netCallBack = new ResultCallBack<Boolean, String>() {
                @Override
                public void onSuccessed(Boolean aBoolean) {
                    Logger.d(TAG, "msg");
                }

                @Override
                public void onFailed(String msg) {
                    Logger.d(TAG, "fail");
                }

                @Override
                public void onError(BaseRequest request, int errorCode) {
                    Logger.d(TAG, "error");
                }
            };
            MessageParser parser = new MessageParser();
            RequestHolder<Boolean, String> requestHolder = new RequestHolder<>(deleteConversationRequest,
                    netCallBack, parser);

            mService.sendMessageToServer(requestHolder);
        }
    }

    /**
     * Expects a ThreadItem. It removes the thread's messages locally, then sends two broadcasts: a
     * thread-list refresh with no payload and a conversation-deletion event carrying the thread
     * id.
     */
    public void handleDeleteConversation(Object obj) {
        if (obj != null) {
            ThreadItem threadItem = (ThreadItem) obj;
            String threadId = threadItem.getId();
            MessageDataProvider.getInstance(mService).deleteSMMessageByThreadId(threadItem.getId());
            mService.broadcastAction(Action.THREAD_NEED_REFRESH, null);
            mService.broadcastAction(
                    Action.WEB_CHAT_DELETE_CONVERSATION,
                    threadId);
        }
    }

    /**
     * Expects a List of BaseMessage; an element of another type fails with ClassCastException
     * inside the loop. A single refresh broadcast follows the whole loop, and an empty list still
     * sends it.
     */
    public void handleReadMessage(Object obj) {
        if (obj != null) {
            List<BaseMessage> messageList = (List<BaseMessage>) obj;
            for (
                    BaseMessage baseMessage : messageList) {
                String threadID = baseMessage.getThreadId();
                // A message without a thread id has no notification to clear, but it is still
                // marked read below.
                if (!StringUtil.isEmpty(threadID)) {
                    NewMessageNotification.clear(threadID);
                }
                // A new ContentValues per message that holds only the read column.
                ContentValues cv = new ContentValues();
                cv.put("read", LocalDB.TableMessages.READ_TRUE);
                MessageDataProvider
                        .getInstance(mService)
                        .updateMessage(baseMessage, cv, true);
            } // end for read message
            mService.broadcastAction(Action.THREAD_NEED_REFRESH, null);
        }
    }

    /**
     * All ids go out in one request rather than one request per message, and only when sync is
     * allowed.
     */
    public void sendSynReadMessage(List<String> mgmMessageUUIDList) {
        boolean isWebChatSyncAllowed = SmartMsPreference.getInstance(mService).getBoolean("SynchronizeWithOtherDevices", false);
        if (isWebChatSyncAllowed) {
            ReadMessagesRequest request = new ReadMessagesRequest(mService, mgmMessageUUIDList);
            ResultCallBack<Boolean, String> netCallBack = new ResultCallBack<Boolean, String>() {
                @Override
                public void onSuccessed(Boolean aBoolean) {
                    Logger.d(TAG, "msg");
                }

                @Override
                public void onFailed(String msg) {
                    Logger.d(TAG, "fail");
                }

                @Override
                public void onError(BaseRequest request, int errorCode) {
                    Logger.d(TAG, "error");
                }
            };
            MessageParser parser = new MessageParser();
            RequestHolder<Boolean, String> requestHolder = new RequestHolder<>(
                    request, netCallBack, parser);

            mService.sendMessageToServer(requestHolder);
        }
    }
}
