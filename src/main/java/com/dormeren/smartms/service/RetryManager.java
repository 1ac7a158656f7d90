/*
 * Drives reconnection and the replay of stored failed requests. Connection callbacks feed a
 * back-off delay: an error multiplies it up to a configured cap, a network change forces a
 * two-second wait, and a success cancels any pending timer and restores the initial delay. When
 * the timer fires, its task is posted to a Handler, so handleRetry runs on the thread that built
 * this object. That pass marks stray pending messages failed, purges old stored requests and wakes
 * SipManager. It then rebuilds each stored request by type and either queues it with SipManager or
 * sends it through the main service.
 */
package com.dormeren.smartms.service;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.BulkTransactionHelper;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.FailedRequestDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.sip.FailedRequest;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.request.outgoing.AttachmentDownloadedRequest;
import com.dormeren.smartms.network.sip.request.outgoing.CancelAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteConversationRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteMessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.ReadMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.SubscriberDataRequest;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RetryManager {

    private static final String TAG = Logger.getTagForClass (RetryManager.class);

    /**
     * Receives sendMessage and getNewMessages calls when a retry needs the full message pipeline
     * rather than a raw SIP request.
     */
    private final TOTRMainService mMainService;
    private final Context mContext;
    private final ActionObservable mActionObservable;

    /**
     * Must run on a thread with a Looper, because the mRetryHandler field initializer creates a
     * Handler bound to the constructing thread.
     */
    public RetryManager (TOTRMainService mainService, Context context, ActionObservable actionObservable) {
        mMainService = mainService;
        mContext = context;
        mActionObservable = actionObservable;
        // Starts the back-off at the configured initial delay, so the first error multiplies from
        // that value.
        resetRetryDelay ();
    }

    public void handleChangeNetworkState () {
        Logger.d (TAG, "handleChangeNetworkState");
        // A network change uses a fixed two-second delay and leaves currentRetryDelay untouched,
        // so a later error keeps growing the back-off from where it was.
        scheduleRetry (2);
    }

    public void handleConnectionError () {
        Logger.d (TAG, "handleConnectionError");
        // The delay grows before scheduling, so the first error after a reset already waits
        // initial times multiplier: with an initial delay of 5 and a multiplier of 2, the waits
        // run 10, 20, 40 and so on up to the maximum.
        updateRetryDelay ();
        scheduleRetry (currentRetryDelay);
    }

    public void handleConnectionSuccess () {
        Logger.d (TAG, "handleConnectionSuccess");
        // A successful connection clears both stored error flags; the check below only skips
        // writing the version flag when it is already false.
        SmartMsPreference.getInstance (mContext).putBoolean ("bad_device_error", false);
        if (SmartMsPreference.getInstance (mContext)
                .getBoolean ("need_version_update", false)) {
            SmartMsPreference.getInstance (mContext).putBoolean ("need_version_update", false);
        }
        // Cancelling before the reset keeps a pending retry from firing once the connection is
        // already up.
        cancelRetry ();
        resetRetryDelay ();
    }

    protected void cancelRetry () {
        // TimerTask.cancel on a task that already ran or was cancelled just returns false, so
        // repeated calls are harmless; the field keeps the old task until the next schedule
        // replaces it.
        if (mRetryTimerTask != null) {
            mRetryTimerTask.cancel ();
            Logger.d (TAG, "SIP reconnect timer cancelled...");
        }
    }

    protected void scheduleRetry (int delay) {
        // At most one retry is pending: any earlier task is cancelled before the new one replaces
        // it, so the latest delay wins.
        cancelRetry ();
        mRetryTimerTask = new TimerTask () {
            @Override
            public void run () {
                // Timer runs tasks on its own background thread; posting to mRetryHandler moves
                // handleRetry onto the handler's Looper thread, so retries run one at a time
                // there.
                mRetryHandler.post (new Runnable () {
                    @Override
                    public void run () {
                        handleRetry ();
                    }
                });
            }
        };
        // The delay is in seconds and Timer.schedule takes milliseconds, so a delay of 10 becomes
        // 10000.
        mRetryTimer.schedule (mRetryTimerTask, delay * 1000);
        Logger.d (TAG, "SIP reconnect timer initialized to " + delay + " seconds");
    }

    /**
     * The single pending retry task, replaced by scheduleRetry and cancelled by cancelRetry; null
     * until the first schedule.
     */
    TimerTask mRetryTimerTask;
    final Handler mRetryHandler = new Handler ();
    /**
     * One Timer background thread is shared by every scheduled retry of this object.
     */
    Timer mRetryTimer = new Timer ();
    /**
     * Current back-off in seconds: set to the initial delay on construction and success,
     * multiplied on each connection error.
     */
    int currentRetryDelay;

    private void resetRetryDelay () {
        // Falls back to the built-in default when the preference was never written.
        currentRetryDelay =
                SmartMsPreference.getInstance (mContext).getInt ("retry_initial_delay",
                        SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_RETRY_INTIAL_DELAY);
        Logger.d (TAG, "retry delay is reset to " + currentRetryDelay + " seconds");
    }

    private void updateRetryDelay () {
        int retryMaxDelay =
                SmartMsPreference.getInstance (mContext).getInt ("retry_max_delay",
                        SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_RETRY_MAX_DELAY);
        int retryMultiplier =
                SmartMsPreference.getInstance (mContext).getInt ("retry_multiplier",
                        SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_RETRY_MULTIPLIER);
        // Example: with a delay of 20, a multiplier of 2 and a maximum of 30, the product 40 is
        // clamped to 30, and every later error stays at 30.
        currentRetryDelay = currentRetryDelay * retryMultiplier;
        if (currentRetryDelay > retryMaxDelay) {
            currentRetryDelay = retryMaxDelay;
        }
        Logger.d (TAG, "retry delay is updated to " + currentRetryDelay + " seconds");
    }

    private void handleRetry () {
        Logger.d (TAG, "start retry mechanism");
        int retryRequestTimeout =
                SmartMsPreference.getInstance (mContext).getInt ("retry_request_timeout",
                        SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_RETRY_REQUEST_TIMEOUT);
        // The loop below replays only stored failed requests, so pending messages that have none
        // are moved to the failed box here instead.
        updatePendingMessageNotAddedInSipLayer ();
        Logger.d (TAG, "cleaning requests older than " + retryRequestTimeout + " seconds");
        // retryRequestTimeout is in seconds; the int product is widened to long, so 3600 gives
        // 3600000 milliseconds.
        long expiredTime = retryRequestTimeout * 1000;
        // The deletion runs before getAllFailedRequest below, so whatever it removes is not
        // replayed in this pass.
        BulkTransactionHelper.deleteRequests (mContext, expiredTime);
        SipManager.getInstance (mContext).wakeup ();
        List<FailedRequest> requestsNeedingRetry =
                FailedRequestDataProvider.getInstance (mContext).getAllFailedRequest ();
        boolean messagesWaiting = MessagesWaitingManager.getInstance (mContext).getMessagesWaiting ();
        // The network receiver is kept only while work remains, either messages waiting or stored
        // requests; a null list means none are stored, while any non-null list, even an empty one,
        // counts as work.
        if (messagesWaiting || requestsNeedingRetry != null) {
            NetworkManager.getInstance (mContext).registerNetworkReceiver ();
        }
        else {
            NetworkManager.getInstance (mContext).unRegisterNetworkReceiver ();
        }
        // Stored requests take priority: when both kinds of work exist, getNewMessages is not
        // called in this pass.
        if (requestsNeedingRetry != null) {
            resendRequest (requestsNeedingRetry);
        }
        else if (messagesWaiting) {
            mMainService.getNewMessages ();
        }
    }

    private void resendRequest (List<FailedRequest> requestsNeedingRetry) {
        // Each case rebuilds one outgoing request from its stored columns; cases that return
        // instead of break end the whole loop, so later entries in the list are not handled in
        // this pass.
        for (FailedRequest request : requestsNeedingRetry) {
            int requestType = request.getRequestType ();
            Logger.d (TAG, "Retry Request " + request.getClass ().getName () + " retrieved from Local DB");
            switch (requestType) {

                case LocalDB.TableFailedRequests.REQUEST_TYPE_MESSAGE_REQUEST:
                    List<PhoneItem> recipientPhones = null;
                    MgmMessage message =
                            (MgmMessage) MessageDataProvider.getInstance (mContext).getMessageById (
                                    request.getMessageId ());
                    // The message no longer exists locally, so its stored request is dropped.
                    // Stored attachment requests with no attachment ids are dropped as well.
                    if (message == null) {
                        FailedRequestDataProvider.getInstance (mContext).deleteRequest (request);
                        break;
                    }
                    // Recipients are stored as comma-separated numbers; numbers with no known
                    // PhoneItem are skipped, and recipientPhones stays null when none resolve.
                    String recipients = request.getRecipients ();
                    if (!StringUtil.isEmpty (recipients)) {
                        String[] numbers = recipients.split (",");
                        PhoneItem phoneItem;
                        for (String number : numbers) {
                            phoneItem = PhoneDataProvider.getInstance (mContext).getPhoneItemByNumber (number);
                            if (phoneItem != null) {
                                if (recipientPhones == null) {
                                    recipientPhones = new ArrayList<PhoneItem> ();
                                }
                                recipientPhones.add (phoneItem);
                            }
                        }
                    }

                    // The attachment is set only if its row still exists; otherwise the message is
                    // resent without it.
                    String attachmentId = message.getAttachmentId ();
                    if (!StringUtil.isEmpty (attachmentId)) {
                        BaseAttachment relatedAttachment =
                                AttachmentDataProvider.getInstance (mContext).getAttachmentById (attachmentId);
                        if (relatedAttachment != null) {
                            message._setAttachment (relatedAttachment);
                        }
                    }

                    List<ContactItem> businessContactGroups = null;

                    // Group recipients are comma-separated system contact ids, resolved the same
                    // way and left null when none match.
                    String recipientIds = request.getGroupRecipients ();
                    if (!StringUtil.isEmpty (recipientIds)) {
                        String[] recipientGroupIdArray = recipientIds.split (",");
                        for (int i = 0; i < recipientGroupIdArray.length; i++) {
                            ContactItem contactItem =
                                    ContactDataProvider.getInstance (mContext)
                                            .getContactBySystemContactId (recipientGroupIdArray[i]);
                            if (contactItem != null) {
                                if (businessContactGroups == null) {
                                    businessContactGroups = new ArrayList<ContactItem> ();
                                }
                                businessContactGroups.add (contactItem);
                            }
                        }
                    }

                    Logger.d (TAG, "send retry message request");
                    // Unlike most other cases, which queue a SIP request directly, this one hands
                    // the message back to the main service and passes no uuid from the stored row.
                    mMainService.sendMessage (recipientPhones, businessContactGroups, message, true, null);
                    break;

                case LocalDB.TableFailedRequests.REQUEST_TYPE_LEAVE_GROUP_REQUEST:
                    // Reuses variables declared in the message case, since all cases share one
                    // switch scope.
                    recipients = request.getRecipients ();

                    // Here the phone list is always non-null and is empty when no number resolves,
                    // unlike recipientPhones in the message case.
                    List<PhoneItem> phoneList = new ArrayList<PhoneItem> ();
                    if (!StringUtil.isEmpty (recipients)) {
                        String[] recipientArray = recipients.split (",");
                        for (int i = 0; i < recipientArray.length; i++) {
                            PhoneItem phoneItem =
                                    PhoneDataProvider.getInstance (mContext).getPhoneItemByNumber (recipientArray[i]);
                            if (phoneItem != null) {
                                phoneList.add (phoneItem);
                            }
                        }
                    }

                    ServiceMessage serviceMessage = new ServiceMessage ();
                    // For this request type, the stored message id column holds the group id.
                    serviceMessage._setGroupId (request.getMessageId ());
                    serviceMessage._setMessageType (LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE);

                    businessContactGroups = null;

                    recipientIds = request.getGroupRecipients ();
                    if (!StringUtil.isEmpty (recipientIds)) {
                        String[] recipientIdArray = recipientIds.split (",");
                        for (int i = 0; i < recipientIdArray.length; i++) {
                            ContactItem contactItem =
                                    ContactDataProvider.getInstance (mContext)
                                            .getContactBySystemContactId (recipientIdArray[i]);
                            if (contactItem != null) {
                                if (businessContactGroups == null) {
                                    businessContactGroups = new ArrayList<ContactItem> ();
                                }
                                businessContactGroups.add (contactItem);
                            }
                        }
                    }

                    Logger.d (TAG, " send retry message request");
                    // The stored request's uuid is passed on here, whereas the message case passes
                    // null.
                    mMainService.sendMessage (phoneList, businessContactGroups, serviceMessage, false,
                            request.getUuid ());
                    break;

                case LocalDB.TableFailedRequests.REQUEST_TYPE_DELETE_ATTACHMENTS_REQUEST:

                    String attachmentIdsStr = request.getAttachmentIds ();
                    // A null id string drops the stored request. An empty string still reaches the
                    // split and produces one empty id.
                    if (attachmentIdsStr == null) {
                        Logger.d (TAG, "attachmentIds doesn't exist in db, no need to retry request");
                        // removes the request and moves on to the next one
                        FailedRequestDataProvider.getInstance (mContext).deleteRequest (request);
                        break;
                    }

                    // Example: "s1" takes the single-id constructor below, while "s1,s2" is
                    // gathered into a list of two ids.
                    String[] attachmentIdsArray = attachmentIdsStr.split (",");

                    DeleteAttachmentRequest deleteAttachmentRequest;

                    if (attachmentIdsArray.length == 1) {
                        String attachmentServerId = attachmentIdsArray[0];
                        ImageAttachment attachment = new ImageAttachment ();
                        attachment.setServerId (attachmentServerId);
                        deleteAttachmentRequest = new DeleteAttachmentRequest (mContext, attachmentServerId);
                        // Every replayed request reuses the uuid of its stored row, set before it
                        // is wrapped in a RequestHolder and queued.
                        deleteAttachmentRequest.setUuid (request.getUuid ());
                        RequestHolder<?, ?> requestHolder = new RequestHolder<> (
                                deleteAttachmentRequest, null, null);
                        SipManager.getInstance (mContext).addRequest (requestHolder);
                    }
                    else {

                        List<String> attachmentServerIds = new ArrayList<String> ();
                        for (int i = 0; i < attachmentIdsArray.length; i++) {
                            String attachmentServerId = attachmentIdsArray[i];
                            attachmentServerIds.add (attachmentServerId);
                        }
                        deleteAttachmentRequest = new DeleteAttachmentRequest (mContext, attachmentServerIds);
                        deleteAttachmentRequest.setUuid (request.getUuid ());
                        RequestHolder<?, ?> requestHolder = new RequestHolder<> (
                                deleteAttachmentRequest, null, null);
                        SipManager.getInstance (mContext).addRequest (requestHolder);
                    }

                    break;

                case LocalDB.TableFailedRequests.REQUEST_TYPE_CANCEL_ATTACHMENT_REQUEST:
                    attachmentIdsStr = request.getAttachmentIds ();
                    if (attachmentIdsStr == null) {
                        FailedRequestDataProvider.getInstance (mContext).deleteRequest (request);
                        break;
                    }
                    // Only the first id is used, so a stored "a,b" cancels just "a".
                    attachmentId = attachmentIdsStr.split (",")[0];

                    CancelAttachmentRequest cancelAttachmentRequest = new CancelAttachmentRequest (mContext,
                            attachmentId);
                    cancelAttachmentRequest.setUuid (request.getUuid ());
                    RequestHolder<?, ?> requestHolder = new RequestHolder<> (
                            cancelAttachmentRequest, null, null);
                    SipManager.getInstance (mContext).addRequest (requestHolder);
                    break;

                case LocalDB.TableFailedRequests.REQUEST_TYPE_ATTACHMENT_DOWNLOADED_REQUEST:

                    attachmentIdsStr = request.getAttachmentIds ();
                    if (attachmentIdsStr == null) {
                        FailedRequestDataProvider.getInstance (mContext).deleteRequest (request);
                        break;
                    }
                    // As with cancel, only the first id counts; it is wrapped in an
                    // ImageAttachment that carries just the server id.
                    attachmentId = attachmentIdsStr.split (",")[0];
                    ImageAttachment attachment = new ImageAttachment ();
                    attachment.setServerId (attachmentId);
                    AttachmentDownloadedRequest attachmentDownloadedRequest =
                            new AttachmentDownloadedRequest (mContext, attachment);
                    attachmentDownloadedRequest.setUuid (request.getUuid ());
                    requestHolder = new RequestHolder<> (attachmentDownloadedRequest, null, null);
                    SipManager.getInstance (mContext).addRequest (requestHolder);
                    break;

                case LocalDB.TableFailedRequests.REQUEST_TYPE_DELETE_MESSAGE_REQUEST:
                    // The extra is a JSON object; a missing uuid makes optString return an empty
                    // string and nothing is queued, and a missing box type becomes 0.
                    String requestExtra = request.getRequestExtra ();
                    if (!StringUtil.isEmpty (requestExtra)) {
                        try {
                            // Malformed JSON throws JSONException, which the empty catch absorbs,
                            // so nothing is queued and the loop moves on.
                            JSONObject requestExtraJson = new JSONObject (requestExtra);
                            String uuid = requestExtraJson.optString ("extra_message_uuid");
                            int boxType = requestExtraJson.optInt ("extra_box_type");
                            if (!StringUtil.isEmpty (uuid)) {
                                MgmMessage mgmMessage = new MgmMessage ();
                                mgmMessage._setUuid (uuid);
                                mgmMessage._setBoxType (boxType);

                                DeleteMessageRequest deleteMessageRequest = new DeleteMessageRequest (mContext,
                                        mgmMessage);
                                deleteMessageRequest.setUuid (request.getUuid ());
                                requestHolder = new RequestHolder<> (deleteMessageRequest, null, null);
                                SipManager.getInstance (mContext).addRequest (requestHolder);
                            }
                        }
                        catch (JSONException e) {
                        }
                    }
                    else {
                        // An empty extra returns from resendRequest entirely, not just from this
                        // case.
                        return;
                    }
                    break;

                case LocalDB.TableFailedRequests.REQUEST_TYPE_DELETE_CONVERSATION_REQUEST:
                    requestExtra = request.getRequestExtra ();
                    if (!StringUtil.isEmpty (requestExtra)) {
                        try {
                            // Missing keys still produce a request: absent strings become empty
                            // and an absent thread type becomes 0.
                            JSONObject requestExtraJson = new JSONObject (requestExtra);
                            String threadUuid =
                                    requestExtraJson
                                            .optString ("extra_thread_uuid");
                            String groupId =
                                    requestExtraJson
                                            .optString ("extra_group_id");
                            String recipient =
                                    requestExtraJson
                                            .optString ("extra_recipient");
                            int threadType =
                                    requestExtraJson
                                            .optInt ("extra_thread_type");
                            ThreadItem threadItem = new ThreadItem ();
                            threadItem._setThreadUuid (threadUuid);
                            threadItem._setGroupId (groupId);
                            threadItem._setRecipientIds (recipient);
                            threadItem._setThreadType (threadType);

                            DeleteConversationRequest deleteConversationRequest = new DeleteConversationRequest (
                                    mContext, threadItem);
                            deleteConversationRequest.setUuid (request.getUuid ());
                            requestHolder = new RequestHolder<> (deleteConversationRequest, null, null);
                            SipManager.getInstance (mContext).addRequest (requestHolder);

                        }
                        catch (JSONException e) {
                        }
                    }
                    else {
                        return;
                    }
                    break;

                case LocalDB.TableFailedRequests.REQUEST_TYPE_READ_MESSAGE_REQUEST:
                    requestExtra = request.getRequestExtra ();
                    if (!StringUtil.isEmpty (requestExtra)) {
                        List<String> unreadMgmMessageUUIDList = null;
                        try {
                            // This extra is a JSON array of message ids, not an object; an empty
                            // array leaves the list null, so nothing is sent.
                            JSONArray requestExtraJsonArray = new JSONArray (requestExtra);
                            for (int i = 0; i < requestExtraJsonArray.length (); i++) {
                                String messageClientId = requestExtraJsonArray.getString (i);
                                if (unreadMgmMessageUUIDList == null) {
                                    unreadMgmMessageUUIDList = new ArrayList<String> ();
                                }
                                unreadMgmMessageUUIDList.add (messageClientId);
                            }
                            if (unreadMgmMessageUUIDList != null && unreadMgmMessageUUIDList.size () > 0) {
                                ReadMessagesRequest readMessagesRequest = new ReadMessagesRequest (mContext,
                                        unreadMgmMessageUUIDList);
                                readMessagesRequest.setUuid (request.getUuid ());
                                requestHolder = new RequestHolder<> (readMessagesRequest, null, null);
                                SipManager.getInstance (mContext).addRequest (requestHolder);
                            }
                        }
                        catch (JSONException e) {
                        }
                    }
                    else {
                        return;
                    }
                    break;

                case LocalDB.TableFailedRequests.REQUEST_TYPE_SUBSCRIBER_DATA_REQUEST:

                    requestExtra = request.getRequestExtra ();

                    if (StringUtil.isEmpty (requestExtra)) {
                        Logger.d (TAG, "requestExtra in subscriberDataRequest is empty");
                        // Returns instead of breaking, so the rest of the list is skipped as well.
                        return;
                    }
                    SubscriberDataRequest subscriberDataRequest = SubscriberDataRequest
                            .getSubscriberDataRequestfromJSON (requestExtra, mContext);
                    subscriberDataRequest.setUuid (request.getUuid ());
                    requestHolder = new RequestHolder<> (subscriberDataRequest, null, null);
                    SipManager.getInstance (mContext).addRequest (requestHolder);
                    break;

                default:
                    // Unknown request types are passed over without any change.
                    break;
            }
        }
    }

    private void updatePendingMessageNotAddedInSipLayer () {
        List<MgmMessage> pendingNotFailedMgmMessageList =
                MessageDataProvider.getInstance (mContext).getPendingMgmMessageNotSavedForRetry ();
        // A null list means there is nothing to update; otherwise only the box type column of each
        // message changes, to the failed box.
        if (pendingNotFailedMgmMessageList == null) {
            Logger.d (TAG, "updatePendingMessageNotAddedInSipLayer : no pending messages");
        }
        else {
            for (MgmMessage mgmMessage : pendingNotFailedMgmMessageList) {
                ContentValues contentValues = new ContentValues ();
                contentValues.put ("box_type", Integer.valueOf (LocalDB.TableMessages.BOX_TYPE_FAILED));
                MessageDataProvider.getInstance (mContext).updateMessage (mgmMessage, contentValues, false);
            }

        }
    }

}
