/*
 * Routes all SIP traffic of the app through one background HandlerThread: public calls post an
 * Event, and TaskHandler passes each one to a private handle method, so most changes to the
 * request map, the response list and the in-flight state happen on that thread. Outgoing requests
 * wait in an insertion-ordered map keyed by UUID and go out one at a time. trySendNextRequest
 * sends the first entry and records its UUID, and only an OUTGOING_REQUEST_COMPLETED for that UUID
 * removes it and lets the next one go. Replies to incoming requests queue the same way: the head
 * is sent, and the next one only after INCOMING_RESPONSE_COMPLETED. Callers learn results through
 * ResultCallBack on the main thread and through ActionObservable notifications.
 */
package com.dormeren.smartms.network.sip;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.JsonObject;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.ErrorCode;
import com.dormeren.smartms.data.provider.FailedRequestDataProvider;
import com.dormeren.smartms.data.provider.RequestHelper;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.incoming.BaseReceiveTask;
import com.dormeren.smartms.network.sip.request.incoming.ReceiveTaskBuilder;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.NewAccountRequest;
import com.dormeren.smartms.network.sip.request.outgoing.SubscriberDataRequest;
import com.dormeren.smartms.service.MessagesWaitingManager;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sip.RequestEvent;
import javax.sip.message.Response;

public class SipManager {

    private static final String ERROR_REFUSED_MESSAGE_KEY = "error";
    private static final String ERROR_REFUSED_MESSAGE_TRACE_KEY = "trace";
    private static final String ERROR_REFUSED_MESSAGE = "REFUSED_MESSAGE";
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile SipManager mInstance = null;
    private static final String TAG = Logger.getTagForClass(SipManager.class);

    private final Context mContext;
    private final HandlerThread mHandlerThread;
    private final TaskHandler mMyHandler;
    private final Handler mUiHandler;
    /**
     * Insertion order is send order. Because entries are keyed by request UUID, a UUID already
     * present is never added twice. Writes lock on the map because removeRequestFromQueue and
     * didQueueContainGeolocRequest can run on other threads.
     */
    private final LinkedHashMap<String, RequestHolder<?, ?>> mRequestQueue = new LinkedHashMap<String, RequestHolder<?, ?>>();
    /**
     * Only the head entry is being sent at any time; it is removed when
     * INCOMING_RESPONSE_COMPLETED arrives.
     */
    private final List<ResponseHolder> mResponseQueue = new ArrayList<ResponseHolder>();
    private final ActionObservable mActionObservable = new ActionObservable();
    private final SipConnection mSipConnection;
    /**
     * UUID of the single request in flight; while it is non-null, trySendNextRequest sends
     * nothing. Completion, ERROR, AUTHENTICATION_FAILED and reset clear it.
     */
    private String mCurrentSentRequestUuid;
    /**
     * A DISCONNECT event sets this flag, but it is acted on only when the request map is found
     * empty.
     */
    private boolean shouldDisconnect = false;
    /**
     * Written from receive-task callbacks on pool threads, hence volatile. It starts false, so the
     * first incoming request also takes the clearing branch in handleIncomingRequest.
     */
    private volatile boolean isLastIncomingRequestFinished;

    /**
     * Each constant's ordinal travels as Message.what and is turned back with values(), so any
     * message sent to TaskHandler must carry an ordinal of this enum.
     */
    public static enum Event {
        SUCCESS, AUTHENTICATION_FAILED, NORMAL_FAILED, ERROR, INCOMING_REQUEST, OUTGOING_REQUEST_COMPLETED, INCOMING_RESPONSE_COMPLETED, ADD_REQUEST, REMOVE_REQUEST, RESET, DISCONNECT, WAKEUP, FORCE_DISCONNECT, ADD_RESPONSE, AUTHENTIFICATION_REQUEST_SUCCESS_COMPLETED, RECONNECT
    }

    public boolean isAuthenticated() {
        return mSipConnection != null && mSipConnection.isAuthenticated();
    }

    /**
     * Only the context from the first call is kept; later arguments are ignored.
     */
    public static SipManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (SipManager.class) {
                if (mInstance == null) {
                    mInstance = new SipManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * The thread must be started before TaskHandler is built, because TaskHandler takes its
     * looper.
     */
    private SipManager(Context context) {
        mContext = context;
        mUiHandler = new Handler(Looper.getMainLooper());
        mHandlerThread = new HandlerThread("SipManager");
        mHandlerThread.start();
        mMyHandler = new TaskHandler(this);
        mSipConnection = new SipConnection(mContext, this);

    }

    /**
     * Returns at once. The event is handled later on the SipManager thread, in posting order.
     */
    public void sendEvent(Event what, Object obj) {
        Message msg = Message.obtain();
        msg.what = what.ordinal();
        msg.obj = obj;
        mMyHandler.sendMessage(msg);
    }

    /**
     * The timestamp is taken on the caller's thread when the request is enqueued, before the
     * handler sees it.
     */
    public void addRequest(RequestHolder<?, ?> requestHolder) {
        requestHolder.setStartRequestTimeStamp(System.currentTimeMillis());
        sendEvent(Event.ADD_REQUEST, requestHolder);
        Logger.d("SIP_REQUEST|" + TAG, "send event " + requestHolder.toString());
    }

    /**
     * An empty UUID is only logged and no event is posted.
     */
    public void removeRequest(String uuid) {
        if (StringUtil.isEmpty(uuid)) {
            Logger.d(TAG, " uuid is empty");
        } else {
            sendEvent(Event.REMOVE_REQUEST, uuid);
        }
    }

    public void resetSipConnection() {
        sendEvent(Event.RESET, null);
    }

    public void wakeup() {
        sendEvent(Event.WAKEUP, null);
    }

    /**
     * Handled exactly like RESET: both queues are dropped and the connection is closed.
     */
    public void handleBadDeviceId() {
        sendEvent(Event.FORCE_DISCONNECT, null);
    }

    public void registerObserver(ActionObserver observer) {
        mActionObservable.registerObserver(observer);
    }

    public void unregisterObserver(ActionObserver observer) {
        mActionObservable.unregisterObserver(observer);
    }

    /**
     * Observers are notified on the caller's thread, not on the SipManager thread.
     */
    public void broadcastAction(final int type, final Object object) {
        mActionObservable.notifyChanged(type, object);
    }

    public final static class TaskHandler extends Handler {
        private final SipManager mManager;

        public TaskHandler(SipManager manager) {
            super(manager.mHandlerThread.getLooper());
            mManager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            final Event event = Event.values()[msg.what];
            Logger.d(TAG, "Handle message " + event);
            // The queue listing is built only when debug logging is enabled.
            if (Logger.isLevelEqualOrGreaterThan(Logger.LogLevel.DEBUG)) {
                if (mManager.mRequestQueue.isEmpty()) {
                    Logger.d(TAG, "Request queue: (empty)");
                } else {
                    for (String key :
                            mManager.mRequestQueue.keySet()) {
                        final RequestHolder<?, ?> request = mManager.mRequestQueue.get(key);
                        Logger.d(TAG, "Request queue: [" + request.getRequest().getUuid()
                                + "] " + request.getRequest().getMethodName() + " "
                                + request.getRequest().getClass().getName());
                    }
                }
            }
            switch (event) {
                case ADD_REQUEST:
                    mManager.handleAddRequest(msg.obj);
                    break;
                case AUTHENTICATION_FAILED:
                    mManager.handleAuthenticationFailed(msg.obj);
                    break;
                case ERROR:
                    mManager.handleError(msg.obj);
                    break;
                case INCOMING_REQUEST:
                    mManager.handleIncomingRequest(msg.obj);
                    break;
                case INCOMING_RESPONSE_COMPLETED:
                    mManager.handleIncomingResponseCompleted(msg.obj);
                    break;
                case NORMAL_FAILED:
                    mManager.handleNormalFailed(msg.obj);
                    break;
                case OUTGOING_REQUEST_COMPLETED:
                    mManager.handleOutgoingRequestCompleted(msg.obj);
                    break;
                case REMOVE_REQUEST:
                    mManager.handleRemoveRequest(msg.obj);
                    break;
                case SUCCESS:
                    mManager.handleSuccess(msg.obj);
                    break;
                case RESET:
                    mManager.handleReset(msg.obj);
                    break;
                case DISCONNECT:
                    mManager.handleDisconnect(msg.obj);
                    break;
                case WAKEUP:
                    mManager.handleWakeup(msg.obj);
                    break;
                case ADD_RESPONSE:
                    mManager.handleAddResponse(msg.obj);
                    break;
                case FORCE_DISCONNECT:
                    mManager.handleReset(null);
                    break;
                case AUTHENTIFICATION_REQUEST_SUCCESS_COMPLETED:
                    mManager.handleAuthentificationRequestSuccessCompleted();
                    break;
                case RECONNECT:
                    mManager.handleReconnect();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The order of steps matters. A duplicate GetNewMessagesRequest is dropped before a UUID is
     * assigned or anything is saved, so it is never persisted. A request is saved even when the
     * application is disabled, so it can be stored without being queued.
     */
    private void handleAddRequest(final Object obj) {
        final RequestHolder<?, ?> holder = (RequestHolder<?, ?>) obj;
        final BaseRequest request = holder.getRequest();

         /* Ignore GetNewMsgRequest if there is already one present */
        if (request instanceof GetNewMessagesRequest) {
            for (final Map.Entry<String, RequestHolder<?, ?>> entry : mRequestQueue.entrySet()) {
                if (entry.getValue().getRequest() instanceof GetNewMessagesRequest) {
                    Logger.w(TAG, "Ignoring GetNewMessagesRequest because there already is one present");
                    return;
                }
            }
        }
        // A missing UUID is generated here, before saving, so the stored copy and the map key
        // share it.
        if (StringUtil.isEmpty(request.getUuid())) {
            request.setUuid(UUID.randomUUID().toString());
        }
        /*save request*/
        RequestHelper.saveRequest(holder);

        // NewAccountRequest is the one class exempt from this check. Other requests stay persisted
        // but are not queued.
        if (!SmartMsApplication.getInstance().isEnabled()
                && !(request instanceof NewAccountRequest)) {
            Logger.w(TAG, "Application is not active. Cannot send SIP message!");
            return;
        }
        final String uuid = request.getUuid();
        Logger.d(TAG,
                "handleAddRequest: {uuid:" + uuid + ", type:" + request.getRequestType() + ", method:" + request.getMethodName()
                        + ", class:" + request.getClass().getName() + "}");
        // A repeated UUID keeps the existing holder and its place, but trySendNextRequest still
        // runs.
        if (!mRequestQueue.containsKey(uuid)) {
            synchronized (mRequestQueue) {
                mRequestQueue.put(uuid, holder);
            }
        } else {
            Logger.d(TAG, "handleAddRequest: request already here uuid=" + uuid);
        }
        trySendNextRequest();
    }

    /**
     * Example: with the list empty, adding A sends A at once. Adding B while A is pending only
     * queues B, which goes out when A's completion event arrives.
     */
    private void handleAddResponse(Object obj) {
        final ResponseHolder responseHolder = (ResponseHolder) obj;
        mResponseQueue.add(responseHolder);
        if (mResponseQueue.size() == 1) {
            mSipConnection.sendResponse(responseHolder);
        }
    }

    /**
     * Unlike REMOVE_REQUEST, this removes the entry at once on the caller's thread and leaves the
     * persisted copy.
     */
    public void removeRequestFromQueue(String uuid) {
        synchronized (mRequestQueue) {
            mRequestQueue.remove(uuid);
        }
    }

    /**
     * Removes the request from the map and from the persisted store. If it was the request in
     * flight, mCurrentSentRequestUuid stays set, and clearCurrentRequest later logs it as not
     * found.
     */
    private void handleRemoveRequest(Object obj) {
        final String uuid = (String) obj;
        final RequestHolder<?, ?> remove;
        synchronized (mRequestQueue) {
            remove = mRequestQueue.remove(uuid);
        }
        if (remove != null) {
            Logger.d(TAG, "removed request from queue: uuid=" + uuid);
            FailedRequestDataProvider.getInstance(mContext).deleteRequestByUUID(uuid);
        } else {
            Logger.d(TAG, "not removed request from queue: uuid=" + uuid + " because not found");
        }
    }

    /**
     * The callback runs on the main thread. Observers receive AUTHENTICATION_SUCCESS with the
     * holder for every SUCCESS event, whatever the request type.
     */
    private void handleSuccess(Object obj) {
        final RequestHolder<?, ?> holder = (RequestHolder<?, ?>) obj;

        final ResultCallBack accessNetCallBack = holder.getAccessNetCallBack();
        if (accessNetCallBack != null) {
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    accessNetCallBack.paserResult(ResultCallBack.TYPE_SUCCESS, holder);
                }
            });
        }

        mActionObservable.notifyChanged(Action.AUTHENTICATION_SUCCESS, holder);
    }

    private void handleAuthentificationRequestSuccessCompleted() {
        mActionObservable.notifyChanged(Action.AUTHENTIFICATION_REQUEST_SUCCESS_COMPLETED, null);
    }

    /**
     * Returns true when any queued request is a SubscriberDataRequest. The check runs under the
     * map lock, so it can be called from any thread.
     */
    public boolean didQueueContainGeolocRequest() {
        synchronized (mRequestQueue) {
            if (mRequestQueue != null && mRequestQueue.size() > 0) {
                for (final Map.Entry<String, RequestHolder<?, ?>> entry : mRequestQueue.entrySet()) {
                    final BaseRequest baseRequest = entry.getValue().getRequest();
                    if (baseRequest instanceof SubscriberDataRequest) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * Frees the send slot but keeps the queue, so the same head request is sent again on the next
     * trySendNextRequest, for example after a WAKEUP.
     */
    private void handleAuthenticationFailed(Object obj) {
        mCurrentSentRequestUuid = null;
        mActionObservable.notifyChanged(Action.AUTHENTICATION_FAIL, obj);
    }

    /**
     * Reports the failure on the main thread and marks the persisted request as not started. The
     * map and mCurrentSentRequestUuid are left unchanged.
     */
    private void handleNormalFailed(Object obj) {

        final RequestHolder<?, ?> holder = (RequestHolder<?, ?>) obj;

        final ResultCallBack accessNetCallBack = holder.getAccessNetCallBack();
        if (accessNetCallBack != null) {
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    accessNetCallBack.paserResult(ResultCallBack.TYPE_FAIL, holder);
                }
            });
        }
        FailedRequestDataProvider.getInstance(mContext).updateRequestStatus(holder.getRequest().getUuid(),
                FailedRequest.REQUEST_STATUS_NOT_STARTED);
    }

    /**
     * obj must be a non-null UUID string, because clearCurrentRequest calls equals on it.
     */
    private void handleOutgoingRequestCompleted(Object obj) {
        final String currentUuid = (String) obj;
        clearCurrentRequest(currentUuid);
        trySendNextRequest();
    }

    /**
     * Drops pending responses and closes the connection, but queued requests stay for a later
     * send. A connection-closed error goes to observers as NETWORK_SIP_CONNECTION_CLOSED; any
     * other error code goes to the callback on the main thread. A null holder only causes the
     * reset and disconnect.
     */
    private void handleError(Object obj) {
        final RequestHolder<?, ?> holder = (RequestHolder<?, ?>) obj;
        mCurrentSentRequestUuid = null;
        mResponseQueue.clear();
        mSipConnection.disconnect();
        if (holder != null) {
            if (holder.getAccessNetCallBack() != null) {
                mUiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (holder.getErrorCode() != ErrorCode.NETWORK_SIP_CONNECTION_CLOSED) {
                            ((ResultCallBack) holder.getAccessNetCallBack()).paserResult(ResultCallBack.TYPE_ERROR, holder);
                        }
                    }
                });
            }
            if (holder.getErrorCode() == ErrorCode.NETWORK_SIP_CONNECTION_CLOSED) {
                mActionObservable.notifyChanged(Action.NETWORK_SIP_CONNECTION_CLOSED, null);
            }
        }
    }

    private void handleIncomingRequest(Object obj) {
        RequestEvent requestEvent = (RequestEvent) obj;
        // A previous incoming request still being processed means its pending responses are
        // discarded before the new one starts.
        if (!isLastIncomingRequestFinished) {
            Logger.w(TAG, "Previously received messages are stuck. Discard them");
            mResponseQueue.clear();
        }
        isLastIncomingRequestFinished = false;
        // The callbacks run on a pool thread. They post ADD_RESPONSE rather than touching
        // mResponseQueue, so the list is changed only on the SipManager thread.
        BaseReceiveTask receiveTask = ReceiveTaskBuilder.buildTask(mContext, requestEvent, new BaseReceiveTask.ReceiveCompletedListener() {

            @Override
            public void onSuccessed(int tag, RequestEvent requestEvent, Object data) {
                Logger.d(TAG, "do receive message successed");
                SipManager.this.addResponse(new ResponseHolder(requestEvent, Response.OK, null));
                isLastIncomingRequestFinished = true;
                // A tag of zero or below produces no observer notification.
                if (tag > 0) {
                    Logger.d(TAG, "Notify service with tag : " + tag);
                    mActionObservable.notifyChanged(tag, data);
                }
                // 165: the request was a VoIP session invitation (VoipSessionInvitationTask)
                if (tag == Action.VOIP_INCOMMING_CALL) {
                    MessagesWaitingManager mwm = MessagesWaitingManager.getInstance(mContext);
                    mwm.setShouldNotReleaseGCMWakelock(true);
                }

            }

            @Override
            public void onFailed(int tag, RequestEvent requestEvent, Exception e) {
                Logger.w(TAG, "do receive message failed with tag" + tag);
                isLastIncomingRequestFinished = true;
                final String stackTrace = Log.getStackTraceString(e);
                // The refusal body carries the stack trace of the failure, wrapped by
                // getErrorRefusedMessage.
                final String refusedMessageError = getErrorRefusedMessage(stackTrace);
                SipManager.this.addResponse(new ResponseHolder(requestEvent,
                        Response.NOT_ACCEPTABLE_HERE, refusedMessageError));
            }
        });
        // A request with no matching task is refused with 488 and a body that has no trace.
        if (receiveTask == null) {
            Logger.w(TAG, "Unrecognized request received : " + requestEvent.getRequest().toString());
            isLastIncomingRequestFinished = true;
            final String refusedMessageError = getErrorRefusedMessage(null);
            addResponse(new ResponseHolder(requestEvent, Response.NOT_ACCEPTABLE_HERE, refusedMessageError));
        } else {
            Logger.d(TAG, "ReceiveTask built succesfully. Execute it.");
            SmartMsApplication.getThreadPool().addTask(receiveTask);
        }
    }

    /**
     * First feeds the answered request to MessagesWaitingManager. It then drops the finished
     * response, sends the next head if any, and releases the GCM wakelock after every completed
     * response.
     */
    private void handleIncomingResponseCompleted(Object obj) {
        ResponseHolder resHolder = (ResponseHolder) obj;
        if (resHolder != null) {
            RequestEvent reqEvent = resHolder.getRequestEvent();
            if (reqEvent != null) {
                MessagesWaitingManager mwm = MessagesWaitingManager.getInstance(mContext);
                mwm.updateFromMessage(reqEvent.getRequest());
            }
        }

        mResponseQueue.remove(resHolder);
        if (!mResponseQueue.isEmpty()) {
            final ResponseHolder nextResponseHolder = mResponseQueue.iterator().next();
            mSipConnection.sendResponse(nextResponseHolder);
        }
        handleReleaseGCMWakelock();
    }

    /**
     * Clears both queues and the in-flight UUID, then disconnects. Persisted requests are not
     * deleted here.
     */
    private void handleReset(Object obj) {
        synchronized (mRequestQueue) {
            mRequestQueue.clear();
        }
        mCurrentSentRequestUuid = null;
        mResponseQueue.clear();
        mSipConnection.disconnect();
    }

    private void handleReleaseGCMWakelock() {
        MessagesWaitingManager mwm = MessagesWaitingManager.getInstance(SmartMsApplication.getContext());
        mwm.releaseGCMIntent();
    }

    public boolean isEmptyRequestResponseQueue() {
        return mRequestQueue.isEmpty() && mResponseQueue.isEmpty();
    }

    /**
     * The disconnect waits until the queued requests have been sent.
     */
    private void handleDisconnect(Object obj) {
        shouldDisconnect = true;
        trySendNextRequest();
    }

    private void handleWakeup(Object obj) {
        trySendNextRequest();
    }

    /**
     * A mismatched UUID changes nothing, so the request in flight keeps blocking the queue.
     */
    private void clearCurrentRequest(String uuid) {

        if (!uuid.equals(mCurrentSentRequestUuid)) {
            Logger.e(TAG, "clearCurrentRequest for an unknown request");
        } else {
            if (mRequestQueue.containsKey(mCurrentSentRequestUuid)) {
                // Delete the request through RequestHelper
                RequestHelper.deleteRequest(mRequestQueue.get(mCurrentSentRequestUuid));

                synchronized (mRequestQueue) {
                    mRequestQueue.remove(mCurrentSentRequestUuid);
                }
            } else {
                Logger.d(TAG, "Current request not found in queue for uuid=" + mCurrentSentRequestUuid);
            }
            mCurrentSentRequestUuid = null;
        }
    }

    /**
     * There are three outcomes. A request already in flight means wait. An empty map means a
     * possible pending disconnect is handled. Otherwise the oldest entry is sent and becomes the
     * current request.
     */
    private void trySendNextRequest() {
        if (mCurrentSentRequestUuid != null) {
            Logger.d(TAG, "trySendNextRequest could not send request there is one in the queue "
                    + mCurrentSentRequestUuid);
        } else if (mRequestQueue.isEmpty()) {
            Logger.d(TAG, "No more request to send");
            // Example: a DISCONNECT while the app is in front clears the flag with no disconnect.
            // The same event in the background disconnects and sets the preference.
            shouldDisconnect = shouldDisconnect && !CommonUtil.isApplicationFront(mContext);
            if (shouldDisconnect) {
                Logger.d("WEBCHAT_SYNCHRONIZATION_SHOULD_DISCONNECT|" + TAG,
                        "receive disconnect from server & application is in background ");
                mSipConnection.disconnect();
                shouldDisconnect = false;
                Logger.d("WEBCHAT_SYNCHRONIZATION_SHOULD_DISCONNECT|" + TAG,
                        "set DISCONNECT_FOR_WEBCHAT_SYNCHRONIZATION preference to TRUE ");
                SmartMsPreference.getInstance(mContext).putBoolean(
                        "disconnected_for_webchat_synchronization", true);
            }
        } else {
            // Get next request in the queue
            final RequestHolder<?, ?> holder = mRequestQueue.entrySet().iterator().next().getValue();
            // The LinkedHashMap iterator yields the oldest entry first.
            mCurrentSentRequestUuid = holder.getRequest().getUuid();
            Logger.d(TAG, "Sending next request uuid=" + mCurrentSentRequestUuid);
            /*update request state*/
            FailedRequestDataProvider.getInstance(mContext).updateRequestStatus(holder.getRequest().getUuid(),
                    FailedRequest.REQUEST_STATUS_RUNNING);
            mSipConnection.sendRequest(holder);
        }
    }

    private void addResponse(ResponseHolder responseHolder) {
        sendEvent(Event.ADD_RESPONSE, responseHolder);
    }

    /**
     * Example: null or an empty trace gives {"error":"REFUSED_MESSAGE"}. A non-empty trace adds a
     * "trace" property holding it.
     */
    public String getErrorRefusedMessage(String exceptionTrace) {
        final JsonObject errorMsgJsonObject = new JsonObject();
        errorMsgJsonObject.addProperty(ERROR_REFUSED_MESSAGE_KEY, ERROR_REFUSED_MESSAGE);
        if (!StringUtil.isEmpty(exceptionTrace)) {
            errorMsgJsonObject.addProperty(ERROR_REFUSED_MESSAGE_TRACE_KEY, exceptionTrace);
        }
        return errorMsgJsonObject.toString();
    }

    /**
     * Only a closed channel triggers a fetch. The duplicate check in handleAddRequest keeps a
     * second GetNewMessagesRequest from being queued if one already waits.
     */
    private void handleReconnect() {
        final boolean isChannelSipClosed = mSipConnection.isChannelSipClosed();
        Logger.d(TAG, "handleReconnect : isChannelSipClosed = " + isChannelSipClosed);
        if (isChannelSipClosed) {
            final GetNewMessagesRequest request = new GetNewMessagesRequest(SmartMsApplication.getContext());
            request.setIsFromGCM(false);
            ResultCallBack<String, String> netCallBack = new ResultCallBack<String, String>();
            BaseParser<String, String> parser = new IdemParser();
            RequestHolder<String, String> holder = new RequestHolder<String, String>(request, netCallBack, parser);
            addRequest(holder);
        }
    }

}
