/*
 * Keeps a local record of outgoing SIP requests so they can be retried, and removes that record
 * again through FailedRequestDataProvider. saveRequest looks at the concrete request type, makes
 * sure the request has a uuid, and turns the type's data into FailedRequest columns: comma-joined
 * recipient or id strings, or JSON text in the request extra. It then adds the row with a type
 * constant and the current time. deleteRequest removes the row by the same uuid, so it only finds
 * a row when the request carries the uuid that saveRequest stored. For subscriber data,
 * saveRequest also trims older stored entries, both from the SipManager queue and from the store,
 * to a count read from SmartMsPreference.
 */
package com.dormeren.smartms.data.provider;

import com.google.gson.JsonObject;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.network.sip.FailedRequest;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.request.outgoing.AttachmentDownloadedRequest;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.CancelAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteConversationRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteMessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.LeaveGroupRequest;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;
import com.dormeren.smartms.network.sip.request.outgoing.ReadMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.SubscriberDataRequest;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

public class RequestHelper {

    private static final String TAG = Logger.getTagForClass(RequestHelper.class);

    /**
     * Stores at most one row per uuid: each branch checks isExist before addRequest, so saving the
     * same request twice adds nothing. Some kinds return early when there is nothing to retry.
     */
    public static void saveRequest(RequestHolder<?, ?> requestHolder) {
        // The request comes from the holder. If it is null, both methods only log an error and
        // touch no stored row.
        BaseRequest request = requestHolder.getRequest();
        Logger.d(TAG, "Save Request " + (request != null ? request.getClass().getName() : null));
        FailedRequestDataProvider requestDataProvider = FailedRequestDataProvider
                .getInstance(SmartMsApplication.getContext());

        if (request == null) {
            Logger.e(TAG, "request is null");
        } else {
            // The MessageRequest, LeaveGroupRequest and DeleteAttachmentRequest checks are
            // separate ifs, so a request matching one is still tested against every later check.
            // Only from the AttachmentDownloadedRequest check on do the branches form one else-if
            // chain.
            if (request instanceof MessageRequest) {
                MessageRequest req = (MessageRequest) request;
                MgmMessage message = req.getMessage();
                String attachmentId = message.getAttachmentId();
                // A message with an attachment id is stored only if its attachment record is
                // missing or has status STATUS_SUCCESS. Any other status returns before a uuid is
                // set or a row is added, so the message is not queued for retry while its
                // attachment is not uploaded.
                if (!StringUtil.isEmpty(attachmentId)) {
                    Logger.d(TAG, "message has attachment no need to retry if attachment not uploded");
                    BaseAttachment attachment = AttachmentDataProvider.getInstance(SmartMsApplication.getContext())
                            .getAttachmentById(attachmentId);
                    if (attachment != null) {
                        int attachmentStatus = attachment.getAttachmentStatus();
                        if (attachmentStatus != BaseAttachment.STATUS_SUCCESS) {
                            return;
                        }
                    }

                }
                // The request takes the message uuid, so the request, the stored row and
                // deleteRequest, which deletes by the message uuid, all share one key.
                req.setUuid(message.getUuid());

                if (!requestDataProvider.isExist(message.getUuid())) {
                    Logger.d(TAG, "request " + message.getUuid() + " does not exist in local DB -> add it");
                    FailedRequest requestNeedInsert = new FailedRequest();
                    // The messageId column holds the message id here, but the LeaveGroupRequest
                    // branch stores a group id in the same column.
                    requestNeedInsert.setMessageId(message.getId());
                    requestNeedInsert.setUuid(message.getUuid());
                    requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_MESSAGE_REQUEST);
                    List<PhoneItem> phones = ((MessageRequest) request).getPhones();

                    // Builds the recipients as international numbers joined by commas, with no
                    // trailing comma. For example, three phones A, B and C give "A,B,C". A null
                    // list leaves recipients unset, and an empty list stores "".
                    StringBuffer sbNumbers = new StringBuffer();
                    if (phones != null) {
                        for (int i = 0; i < phones.size(); i++) {
                            PhoneItem phone = phones.get(i);
                            sbNumbers.append(phone.getInternationalNumber());
                            if ((i < phones.size() - 1)) {
                                sbNumbers.append(",");
                            }

                        }
                        requestNeedInsert.setRecipients(sbNumbers.toString());
                    }

                    // Business group recipients are joined the same way but by system contact id,
                    // whereas the LeaveGroupRequest branch joins group ids.
                    List<ContactItem> businessGroupRecipients = ((MessageRequest) request).getGroupsContactsList();

                    if (businessGroupRecipients != null) {
                        StringBuffer sbGoupIds = new StringBuffer();
                        for (int i = 0; i < businessGroupRecipients.size(); i++) {
                            ContactItem contactItem = businessGroupRecipients.get(i);

                            sbGoupIds.append(contactItem.getSystemContactId());
                            if ((i < businessGroupRecipients.size() - 1)) {
                                sbGoupIds.append(",");
                            }

                        }
                        requestNeedInsert.setGroupRecipients(sbGoupIds.toString());
                    }
                    requestNeedInsert.setStartDate(System.currentTimeMillis());
                    requestDataProvider.addRequest(requestNeedInsert);
                }
            }
            if (request instanceof LeaveGroupRequest) {
                LeaveGroupRequest req = (LeaveGroupRequest) request;
                List<ContactItem> contactGroupItems = req.getGroupContactRecipients();

                StringBuffer stringBuffer = new StringBuffer();
                StringBuffer stringGroupBuffer = new StringBuffer();
                ServiceMessage message = req.getServiceMessage();
                // Without a uuid, a random one is made and written back onto the request, because
                // deleteRequest later looks the row up by req.getUuid(). This happens even when
                // the row is then not stored because the service message is null.
                String uuid = req.getUuid();
                String phoneNumbers = "";
                String contactGroupIds = "";
                if(StringUtil.isEmpty(uuid)){
                    uuid = UUID.randomUUID().toString();
                    req.setUuid(uuid);
                }
                // The delimiter is empty before the first item and a comma after it, so two
                // recipients A and B give "A,B" with no leading comma.
                String delimiter = "";
                if (req.getRecipients() != null && req.getRecipients().size() > 0 ) {
                    for (int i = 0; i < req.getRecipients().size(); i++) {

                        PhoneItem phoneItem = req.getRecipients().get(i);
                        // Each number is passed again through
                        // PhoneNumberUtil.getInternationalNumber with the application context
                        // before it is joined. The MessageRequest branch uses
                        // getInternationalNumber as it is.
                        String phoneNumber = PhoneNumberUtil.getInternationalNumber(
                                SmartMsApplication.getContext(), phoneItem.getInternationalNumber());

                        stringBuffer.append(delimiter).append(phoneNumber);
                        delimiter = ",";
                    }
                    phoneNumbers = stringBuffer.toString();
                }

                // The delimiter is reset before the group loop. Otherwise the group id string
                // would start with a comma left over from the phone loop.
                delimiter = "";
                if(contactGroupItems != null && contactGroupItems.size() > 0){
                    for(ContactItem groupItem : contactGroupItems){
                        stringGroupBuffer.append(delimiter).append(groupItem.getGroupId());
                        delimiter = ",";
                    }
                    contactGroupIds = stringGroupBuffer.toString();
                }


                // A row is added only when the request has a service message; deleteRequest
                // likewise deletes only in that case. The messageId column gets the service
                // message's group id, and the log line prints the message uuid even though the row
                // is keyed by the request uuid.
                if (message != null && !requestDataProvider.isExist(uuid)) {
                    Logger.d(TAG, "request " + message.getUuid() + " does not exist in local DB -> add it");
                    FailedRequest requestNeedInsert = new FailedRequest();
                    requestNeedInsert.setMessageId(message.getGroupId());
                    requestNeedInsert.setUuid(uuid);
                    requestNeedInsert.setRecipients(phoneNumbers);
                    requestNeedInsert.setGroupRecipients(contactGroupIds);
                    requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_LEAVE_GROUP_REQUEST);
                    requestNeedInsert.setStartDate(System.currentTimeMillis());
                    requestDataProvider.addRequest(requestNeedInsert);
                }
            }
            if (request instanceof DeleteAttachmentRequest) {
                DeleteAttachmentRequest req = (DeleteAttachmentRequest) request;

                // A single server id on the request takes priority. Only when it is empty are the
                // ids from getAttachmentIdsNeedDelete joined, for example "s1,s2".
                String attachmentServerIds = req.getAttachmentServerId();
                if (StringUtil.isEmpty(attachmentServerIds)) {
                    List<String> attachmentIdsNeedToDelete = req.getAttachmentIdsNeedDelete();
                    StringBuffer stringBuffer = new StringBuffer();
                    String delimiter = "";
                    for (String serverId : attachmentIdsNeedToDelete) {
                        stringBuffer.append(delimiter).append(serverId);
                        delimiter = ",";
                    }
                    attachmentServerIds = stringBuffer.toString();
                }

                // If both sources give nothing, there is nothing to delete on the server. The
                // return leaves saveRequest completely, so no later type check runs.
                if (StringUtil.isEmpty(attachmentServerIds)) {
                    Logger.d(TAG, " attachment is empty or null, no need to retry");
                    return;
                }

                // Same uuid rule as above: generate one if missing and set it on the request, so
                // deleteRequest finds this row.
                String uuid = req.getUuid();
                if(StringUtil.isEmpty(uuid)){
                    uuid = UUID.randomUUID().toString();
                    req.setUuid(uuid);
                }

                if (!requestDataProvider.isExist(uuid)) {
                    Logger.d(TAG, "request " + uuid + " does not exist in local DB -> add it");
                    FailedRequest requestNeedInsert = new FailedRequest();
                    requestNeedInsert.setUuid(uuid);
                    requestNeedInsert.setAttachmentIds(attachmentServerIds);
                    requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_DELETE_ATTACHMENTS_REQUEST);
                    requestNeedInsert.setStartDate(System.currentTimeMillis());
                    requestDataProvider.addRequest(requestNeedInsert);
                }
            }

            // From here on, at most one branch runs for a given request.
            if (request instanceof AttachmentDownloadedRequest) {
                AttachmentDownloadedRequest req = (AttachmentDownloadedRequest) request;

                BaseAttachment attachment = req.getAttachment();
                String attachmentServerId = attachment.getServerId();
                // A downloaded attachment without a server id is only logged and no row is added.
                // Note that this branch and the ones below do not return, unlike the attachment
                // delete branch.
                if (StringUtil.isEmpty(attachmentServerId)) {
                    Logger.d(TAG, " attachment is empty or null, no need to retry");
                } else {
                    String uuid = req.getUuid();
                    if(StringUtil.isEmpty(uuid)){
                        uuid = UUID.randomUUID().toString();
                        req.setUuid(uuid);
                    }

                    if (!requestDataProvider.isExist(uuid)) {
                        Logger.d(TAG, "request " + uuid + " does not exist in local DB -> add it");
                        FailedRequest requestNeedInsert = new FailedRequest();
                        requestNeedInsert.setUuid(uuid);
                        // The single server id goes into the attachment ids column, the same
                        // column that delete requests fill with a comma-joined list.
                        requestNeedInsert.setAttachmentIds(attachmentServerId);
                        requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_ATTACHMENT_DOWNLOADED_REQUEST);
                        requestNeedInsert.setStartDate(System.currentTimeMillis());
                        requestDataProvider.addRequest(requestNeedInsert);
                    }
                }
            } else if (request instanceof DeleteMessageRequest) {
                DeleteMessageRequest req = (DeleteMessageRequest) request;

                MgmMessage message = req.getMessage();
                String uuid = req.getUuid();
                if(StringUtil.isEmpty(uuid)){
                    uuid = UUID.randomUUID().toString();
                    req.setUuid(uuid);
                }

                // The message's own uuid and box type go into a JSON extra, separate from the
                // request uuid that keys the row. For example:
                // {"extra_message_uuid":"m1","extra_box_type":2}.
                JsonObject requestExtraJsonObject = new JsonObject();
                requestExtraJsonObject.addProperty("extra_message_uuid", message.getUuid());
                requestExtraJsonObject.addProperty("extra_box_type", message.getBoxType());
                String requestExtra = requestExtraJsonObject.toString();

                if (!requestDataProvider.isExist(uuid)) {
                    Logger.d(TAG, "request " + uuid + " does not exist in local DB -> add it");

                    FailedRequest requestNeedInsert = new FailedRequest();
                    requestNeedInsert.setUuid(uuid);
                    requestNeedInsert.setRequestExtra(requestExtra);
                    requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_DELETE_MESSAGE_REQUEST);
                    requestNeedInsert.setStartDate(System.currentTimeMillis());
                    requestDataProvider.addRequest(requestNeedInsert);
                }
            } else if (request instanceof DeleteConversationRequest) {
                DeleteConversationRequest req = (DeleteConversationRequest) request;

                ThreadItem item = req.getThreadItem();
                String uuid = req.getUuid();
                if(StringUtil.isEmpty(uuid)){
                    uuid = UUID.randomUUID().toString();
                    req.setUuid(uuid);
                }

                // The thread uuid, group id, thread type and recipient ids are packed into a JSON
                // object. Its string form is stored as the request extra of the row.
                JsonObject requestExtraJsonObject = new JsonObject();
                requestExtraJsonObject.addProperty("extra_thread_uuid", item.getThreadUuid());
                requestExtraJsonObject.addProperty("extra_group_id", item.getGroupId());
                requestExtraJsonObject.addProperty("extra_thread_type", item.getThreadType());
                requestExtraJsonObject.addProperty("extra_recipient",
                        item.getRecipientIds());
                String requestExtra = requestExtraJsonObject.toString();

                if (!requestDataProvider.isExist(uuid)) {
                    Logger.d(TAG, "request " + uuid + " does not exist in local DB -> add it");
                    FailedRequest requestNeedInsert = new FailedRequest();
                    requestNeedInsert.setUuid(uuid);
                    requestNeedInsert.setRequestExtra(requestExtra);
                    requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_DELETE_CONVERSATION_REQUEST);
                    requestNeedInsert.setStartDate(System.currentTimeMillis());
                    requestDataProvider.addRequest(requestNeedInsert);
                }
            } else if (request instanceof ReadMessagesRequest) {
                ReadMessagesRequest req = (ReadMessagesRequest) request;

                String uuid = req.getUuid();
                if(StringUtil.isEmpty(uuid)){
                    uuid = UUID.randomUUID().toString();
                    req.setUuid(uuid);
                }

                // The stored extra is the text form of the client id JSON array, for example
                // ["c1","c2"].
                JSONArray messageClientIdJSONArray = req.getMessageClientsIds();
                String requestExtra = messageClientIdJSONArray.toString();

                if (!requestDataProvider.isExist(uuid)) {
                    Logger.d(TAG, "request " + uuid + " does not exist in local DB -> add it");
                    FailedRequest requestNeedInsert = new FailedRequest();
                    requestNeedInsert.setUuid(uuid);
                    requestNeedInsert.setRequestExtra(requestExtra);
                    requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_READ_MESSAGE_REQUEST);
                    requestNeedInsert.setStartDate(System.currentTimeMillis());
                    requestDataProvider.addRequest(requestNeedInsert);
                }
            } else if (request instanceof CancelAttachmentRequest) {
                CancelAttachmentRequest req = (CancelAttachmentRequest) request;

                String uuid = req.getUuid();
                if(StringUtil.isEmpty(uuid)){
                    uuid = UUID.randomUUID().toString();
                    req.setUuid(uuid);
                }

                // The server id is stored as given. Unlike the delete and downloaded branches,
                // there is no check here for an empty id.
                String attachmentServerId = req.getAttachmentServerId();

                if (!requestDataProvider.isExist(uuid)) {
                    Logger.d(TAG, "request " + uuid + " does not exist in local DB -> add it");
                    FailedRequest requestNeedInsert = new FailedRequest();
                    requestNeedInsert.setUuid(uuid);
                    requestNeedInsert.setAttachmentIds(attachmentServerId);
                    requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_CANCEL_ATTACHMENT_REQUEST);
                    requestNeedInsert.setStartDate(System.currentTimeMillis());
                    requestDataProvider.addRequest(requestNeedInsert);
                }
            } else if (request instanceof SubscriberDataRequest){
                // The cap comes from the preference "maximum_subscriber_data_to_save", which
                // defaults to -1 when unset. A value of -1 turns saving off: nothing is trimmed
                // and no row is added. A value of 0 skips trimming but still stores the new row.
                int maxGeolocPositionsToSave = SmartMsPreference.getInstance(
                        SmartMsApplication.getContext()).
                            getInt("maximum_subscriber_data_to_save", -1);
                if (maxGeolocPositionsToSave == -1) {
                    Logger.d(TAG, " saving position deactivated  ");
                } else {
                    if(maxGeolocPositionsToSave > 0){
                        Logger.d(TAG, "maxGeolocPositionsToSave = "+String.valueOf(maxGeolocPositionsToSave));
                        List<FailedRequest> failedSubscriberDataRequests = FailedRequestDataProvider
                                .getInstance(SmartMsApplication.getContext()).getFailedSubscriberDataRequests();

                        // Trimming starts once the stored count reaches the cap. Keeping only the
                        // first cap-1 entries leaves room for the row added below, so the total
                        // ends at the cap: with a cap of 3 and 5 stored rows, 2 are kept and the
                        // new one makes 3.
                        if (failedSubscriberDataRequests != null && failedSubscriberDataRequests.size() >= maxGeolocPositionsToSave) {
                            Logger.d(TAG,"delete FailedSubscriberDataRequests = "+String.valueOf(failedSubscriberDataRequests.size() -
                                    maxGeolocPositionsToSave + 1));
                            // This clears queue entries and stored rows from index cap-1 to the end. With a cap of
                            // 3 and 5 stored rows, that is indices 2, 3 and 4: three entries, the
                            // same count as the log line's 5 - 3 + 1.
                            for (int i = maxGeolocPositionsToSave-1; i < failedSubscriberDataRequests.size(); i++) {
                                // Each trimmed entry is removed from the SipManager queue by its
                                // uuid as well as deleted from the store, so the queue and the
                                // store drop the same entries.
                                SipManager.getInstance(SmartMsApplication.getContext()).removeRequestFromQueue(failedSubscriberDataRequests.get(i).getUuid());
                                FailedRequestDataProvider.getInstance(SmartMsApplication.getContext()).deleteFailedSubscriberDataRequest(failedSubscriberDataRequests.get(i));
                            }
                        }
                    }

                    SubscriberDataRequest req = (SubscriberDataRequest) request;

                    // Same uuid rule as the other branches, so deleteRequest can remove the row
                    // once the request succeeds.
                    String uuid = req.getUuid();
                    if(StringUtil.isEmpty(uuid)){
                        uuid = UUID.randomUUID().toString();
                        req.setUuid(uuid);
                    }

                    if (!requestDataProvider.isExist(uuid)) {
                        Logger.d(TAG, "request " + uuid + " does not exist in local DB -> add it");
                        FailedRequest requestNeedInsert = new FailedRequest();
                        requestNeedInsert.setUuid(uuid);
                        requestNeedInsert.setRequestType(LocalDB.TableFailedRequests.REQUEST_TYPE_SUBSCRIBER_DATA_REQUEST);
                        // The request's JSON form is kept as the extra for this row.
                        requestNeedInsert.setRequestExtra(req.getJsonSubscriberDataRequest());
                        requestNeedInsert.setStartDate(System.currentTimeMillis());
                        requestDataProvider.addRequest(requestNeedInsert);
                    }
                }
            }
        }
    }

    /**
     * Removes the stored row for a request by uuid. Every check is a separate if, and each of the
     * nine request types saveRequest handles has one here. Apart from MessageRequest, each branch
     * deletes by req.getUuid(). That matches the stored row only if the request already had a uuid
     * or went through saveRequest, which sets one.
     */
    public static void deleteRequest(RequestHolder<?, ?> requestHolder) {
        BaseRequest request = requestHolder.getRequest();
        Logger.d(TAG, "delete Request : " + (request != null ? request.getClass().getName() : null));
        FailedRequestDataProvider requestDataProvider = FailedRequestDataProvider
                .getInstance(SmartMsApplication.getContext());

        if (request == null) {
            Logger.e(TAG, "request is null");
        } else {
            if (request instanceof MessageRequest) {
                MessageRequest req = (MessageRequest) request;
                MgmMessage message = req.getMessage();
                String attachmentId = message.getAttachmentId();

                // saveRequest gave the request the message uuid, so deleting by the message uuid
                // removes that same row.
                requestDataProvider.deleteRequestByUUID(message.getUuid());
            }
            // Cancel and delete attachment rows are keyed by the request uuid that saveRequest
            // kept or generated.
            if (request instanceof CancelAttachmentRequest) {
                CancelAttachmentRequest req = (CancelAttachmentRequest) request;
                String uuid = req.getUuid();
                requestDataProvider.deleteRequestByUUID(uuid);
            }
            if (request instanceof DeleteAttachmentRequest) {
                DeleteAttachmentRequest req = (DeleteAttachmentRequest) request;
                String uuid = req.getUuid();
                requestDataProvider.deleteRequestByUUID(uuid);
            }
            if (request instanceof LeaveGroupRequest) {
                LeaveGroupRequest req = (LeaveGroupRequest) request;
                ServiceMessage serviceMessage = req.getServiceMessage();
                // This mirrors saveRequest, which adds a leave-group row only when a service
                // message is present.
                if (serviceMessage != null) {
                    // saveRequest stores it under the request uuid, which a retry carries too.
                    requestDataProvider.deleteRequestByUUID(req.getUuid());
                }
            }
            // Download, delete-message, delete-conversation and read-message rows are all removed
            // the same way, by request uuid.
            if (request instanceof AttachmentDownloadedRequest) {
                AttachmentDownloadedRequest req = (AttachmentDownloadedRequest) request;
                requestDataProvider.deleteRequestByUUID(req.getUuid());
            }
            if (request instanceof DeleteMessageRequest) {
                DeleteMessageRequest req = (DeleteMessageRequest) request;
                requestDataProvider.deleteRequestByUUID(req.getUuid());
            }
            if (request instanceof DeleteConversationRequest) {
                DeleteConversationRequest req = (DeleteConversationRequest) request;
                requestDataProvider.deleteRequestByUUID(req.getUuid());
            }
            if (request instanceof ReadMessagesRequest) {
                ReadMessagesRequest req = (ReadMessagesRequest) request;
                requestDataProvider.deleteRequestByUUID(req.getUuid());
            }
            // This removes only this request's own row. Older subscriber data rows are trimmed in
            // saveRequest instead.
            if (request instanceof SubscriberDataRequest) {
                SubscriberDataRequest req = (SubscriberDataRequest) request;
                requestDataProvider.deleteRequestByUUID(req.getUuid());
            }

        }
    }

}
