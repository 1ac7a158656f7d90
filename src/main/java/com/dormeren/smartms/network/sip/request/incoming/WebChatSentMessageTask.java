/*
 * Turns a parsed server message into a sent-box message in the local store, together with its
 * thread and per-recipient delivery rows. The constructor resolves the recipients from the model
 * and picks the thread type once. Then execute() builds the message, attaches any attachment and
 * hands it to one of three handlers. Each handler finds or creates the thread, inserts the message
 * and adds delivery rows. The group path can also create hidden group contacts, update participant
 * phones and insert service messages for added users. The capture time in mLocalDate is shared
 * state: it dates every delivery row and sets the base time for those service messages.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.exception.MessageNotReceivedException;
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;
import com.dormeren.smartms.network.sip.parser.MessageReceiveModel;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one received model. The constructor fills the recipient lists and the thread
 * type, and every handler reads them, so execute() depends on construction having finished.
 */
public class WebChatSentMessageTask {

    private static final String TAG = Logger.getTagForClass(WebChatSentMessageTask.class);
    private Context mContext;
    private MessageReceiveModel mMessageReceiveModel;
    /**
     * Milliseconds since the epoch, captured once at construction. Every delivery row this task
     * writes carries this value as its local date, and the service messages for added users start
     * one millisecond below it.
     */
    private String mLocalDate;
    /**
     * Set once in initWebChatData to one of the group, one-to-one or one-to-many constants, and
     * read by execute to choose a handler.
     */
    private int mThreadType;
    /**
     * Phone recipients and contact (group) recipients resolved from the model's swTo field. Thread
     * construction and delivery creation read both lists.
     */
    private List<PhoneItem> mPhoneItemSwToList;
    private List<ContactItem> mContactItemSwToList;


    /**
     * The recipients are parsed and looked up in the database here, on the constructing thread,
     * before execute() is ever called.
     */
    public WebChatSentMessageTask(Context context, MessageReceiveModel messageReceiveModel) {
        mContext = context;
        mMessageReceiveModel = messageReceiveModel;
        mLocalDate = String.valueOf(System.currentTimeMillis());
        initWebChatData();
    }

    private void initWebChatData() {
        // Two steps: the raw swTo value is split into numeric ids and number strings, and that
        // pair is then resolved to stored contact items and phone items.
        Pair<List<Long>, List<String>> groupPhonePair = MessageParseHelper.parseGroupIdAndRecipientFromServer(mMessageReceiveModel.getSwTo()); 
        Pair<List<ContactItem>, List<PhoneItem>> groupContactAndRecipientPair = MessageParseHelper.retrieveGroupContactAndRecipient(mContext, groupPhonePair);

        mPhoneItemSwToList = groupContactAndRecipientPair.second;
        mContactItemSwToList = groupContactAndRecipientPair.first;

        // 0: one to one, 1: one to many, 2: group
        if (!StringUtil.isEmpty(mMessageReceiveModel.getGroupId())) {
            mThreadType = ThreadItem.THREAD_TYPE_GROUP;
        } else if ((mPhoneItemSwToList.size() == 1) && (mContactItemSwToList == null || mContactItemSwToList.size() == 0)) {
            mThreadType = ThreadItem.THREAD_TYPE_ONE_TO_ONE;
        } else {
            mThreadType = ThreadItem.THREAD_TYPE_ONE_TO_MANY;
        }
    }

    /**
     * The attachment is set before dispatch because each handler inserts the message. The default
     * branch stores nothing, and the same message object is returned in every case.
     */
    public MgmMessage execute() throws MessageNotReceivedException {
        MgmMessage message = constructSentMessage();
        SmartMSAttachmentReceiveHandler attachmentReceiveHandler = new SmartMSAttachmentReceiveHandler(mMessageReceiveModel);
        BaseAttachment attachment = attachmentReceiveHandler.handleAttachmentByType();
        message._setAttachment(attachment);

        switch (mThreadType) {
            case ThreadItem.THREAD_TYPE_ONE_TO_ONE:
                handleOneToOneSentMessage(message);
                break;
            case ThreadItem.THREAD_TYPE_ONE_TO_MANY:
                handleOneToManySentMessage(message);
                break;
            case ThreadItem.THREAD_TYPE_GROUP:
                handleGroupSentMessage(message);
                break;
            default:
                break;
        }
        
        return message;
    }

    /**
     * Finds the thread in three steps: first by the model's thread UUID, then by the single
     * recipient number among non-group threads, and if both fail it creates a new one-to-one
     * thread. The recipient phone row is fetched or created before any of this.
     */
    private MgmMessage handleOneToOneSentMessage(MgmMessage message) {
        String internationalPhoneNumberSwTo = mPhoneItemSwToList.get(0).getInternationalNumber();
        PhoneItem recipientPhoneItem = PhoneDataProvider.getInstance(mContext).getOrCreatePhoneWithRecipientByNumber(internationalPhoneNumberSwTo);
        ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadByUUID(mMessageReceiveModel.getThreadUUID());

        if (threadItem != null) {
            message._setThreadId(threadItem.getId());
        } else {
            threadItem = ThreadDataProvider.getInstance(mContext).getThreadByRecipientNumbers(recipientPhoneItem.getInternationalNumber(), ThreadItem.NO_GROUP_THREAD);
            if (threadItem != null) {
                ContentValues contentValues = new ContentValues();
                // The UUID is written onto the thread found by number, so later messages in this
                // conversation match on the first, UUID-based lookup.
                contentValues.put("thread_uuid", mMessageReceiveModel.getThreadUUID());
                ThreadDataProvider.getInstance(mContext).updateThread(threadItem, contentValues);
                message._setThreadId(threadItem.getId());
            } else {
                threadItem = constructThread(recipientPhoneItem.getInternationalNumber(), null, ThreadItem.THREAD_TYPE_ONE_TO_ONE);
                long threadId = ThreadDataProvider.getInstance(mContext).addThread(threadItem);
                message._setThreadId(String.valueOf(threadId));
            }
        }


        // A delivery row is written only when the insert returns a positive id. addDelivery reads
        // message.getId() for the row's message id.
        if (MessageDataProvider.getInstance(mContext).addMessage(message) > 0) {
            addDelivery(recipientPhoneItem, message);
        }
        return message;
    }

    /**
     * Unlike the one-to-one path, this path does not search by recipient numbers. A missing UUID
     * match always creates a new thread. That thread's recipient ids are the ordered numbers
     * separated by spaces, and its contact ids are separated by commas.
     */
    private MgmMessage handleOneToManySentMessage(MgmMessage message) {
        ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadByUUID(mMessageReceiveModel.getThreadUUID());
        if (threadItem != null) {
            message._setThreadId(threadItem.getId());
        } else {
            String recipientContactIds = ContactUtil.getOrderedSystemContact(mContactItemSwToList, ",");
            String recipientsSwto = RecipientUtil.getOrderedRecipientSeparated(mPhoneItemSwToList, " ");
            threadItem = constructThread(recipientsSwto, recipientContactIds, ThreadItem.THREAD_TYPE_ONE_TO_MANY);
            long threadId = ThreadDataProvider.getInstance(mContext).addThread(threadItem);
            message._setThreadId(String.valueOf(threadId));
        }

        if (MessageDataProvider.getInstance(mContext).addMessage(message) > 0) {
            // There is one delivery row per phone recipient. Contact recipients get no delivery
            // row on this path.
            for (PhoneItem phoneitem : mPhoneItemSwToList) {
                addDelivery(phoneitem, message);
            }
        }
        return message;
    }
    
    /**
     * The steps run in this order: store unknown group names as contacts, resolve the added users
     * and the full user list, then find the thread by group id. An unknown group gets a new
     * thread, while a known one is updated. After that the message is inserted with its delivery
     * rows, and finally the service messages for the added users are written.
     */
    private MgmMessage handleGroupSentMessage(MgmMessage message) throws MessageNotReceivedException {
        List<PhoneItem> groupParticipants = null;
        List<ContactItem> groupContactGroupParticipants = null;
        List<PhoneItem> groupAddedRecipients = null;
        List<ContactItem> groupContactAddedRecipients = null;

        // Creates local contacts for named groups that are not yet stored, before the user lists
        // below are resolved.
        if (mMessageReceiveModel.getGroupNames() != null && mMessageReceiveModel.getGroupNames().size() != 0) {
            handleReceivedGroupNames();
        }

        // When this field or the users-list field is empty, the matching lists stay null, and each
        // later use checks for null.
        if (!StringUtil.isEmpty(mMessageReceiveModel.getGroupAddedUser())) {
            Pair<List<Long>, List<String>> groupAddedUserPair = MessageParseHelper.parseGroupIdAndRecipientFromServer(mMessageReceiveModel.getGroupAddedUser());
            Pair<List<ContactItem>, List<PhoneItem>> groupAddedContactAndRecipientPair = MessageParseHelper.retrieveGroupContactAndRecipient(mContext, groupAddedUserPair);
            groupContactAddedRecipients = groupAddedContactAndRecipientPair.first;
            groupAddedRecipients = groupAddedContactAndRecipientPair.second;
        }

        if (!StringUtil.isEmpty(mMessageReceiveModel.getGroupUsersList())) {
            Pair<List<Long>, List<String>> groupUserListPair = MessageParseHelper.parseGroupIdAndRecipientFromServer(mMessageReceiveModel.getGroupUsersList());
            Pair<List<ContactItem>, List<PhoneItem>> groupUserContactAndRecipientPair = MessageParseHelper.retrieveGroupContactAndRecipient(mContext, groupUserListPair);
            groupContactGroupParticipants = groupUserContactAndRecipientPair.first;
            groupParticipants = groupUserContactAndRecipientPair.second;
        }

        ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadByGroupId(mMessageReceiveModel.getGroupId());

        if (threadItem == null) {
            ContentValues values = new ContentValues();
            // Participant phones of a new group are marked as MGM unless they already are or were
            // pushed from the server. The same single-entry values object is reused for each
            // update.
            if (groupParticipants != null && groupParticipants.size() > 0) {
                values.put("mgm_type", LocalDB.TablePhones.MGM_TYPE_MGM);
                for (PhoneItem phone : groupParticipants) {
                    if (phone.getMgmType() != LocalDB.TablePhones.MGM_TYPE_MGM && !phone.isPushedFromServer()) {
                        PhoneDataProvider.getInstance(mContext).updatePhoneItem(phone, values);
                    }
                }
            }

            PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
            // The recipient ids leave out the user's own phone.
            String recipientIds = RecipientUtil.getOrderedRecipientSeparatedWithoutMe(groupParticipants, " ", myPhoneItem);
            String recipientContactIds = ContactUtil.getOrderedSystemContact(groupContactGroupParticipants, ",");

            // No thread is created and no message is stored when nothing is left. For example, a
            // users list that holds only the user's own number and no group contacts throws here.
            if (StringUtil.isEmpty(recipientIds) && StringUtil.isEmpty(recipientContactIds)) {
                throw new MessageNotReceivedException();
            }

            threadItem = constructGroupThreadItem(recipientIds, recipientContactIds);
            boolean isAllBuisness = RecipientUtil.isAllTOTRInstalledPhoneContact(groupParticipants);

            if (isAllBuisness || (groupContactGroupParticipants != null && groupContactGroupParticipants.size() > 0)) {
                threadItem._setIsBusiness(ThreadItem.BUSINESS);
            }

            if (!StringUtil.isEmpty(mMessageReceiveModel.getThreadUUID())) {
                threadItem._setThreadUuid(mMessageReceiveModel.getThreadUUID());
            }

            // The item returned by addOrUpdateThread is kept because the message takes its id from
            // it.
            threadItem = ThreadDataProvider.getInstance(mContext).addOrUpdateThread(threadItem);

            message._setThreadId(threadItem.getId());

        } else {
            // The existing-thread path gathers every change into one values object and applies it
            // in a single updateThread call at the end.
            message._setThreadId(threadItem.getId());
            ContentValues values = new ContentValues();
            boolean activeGroup = threadItem.isActiveGroup();

            if (!activeGroup) {
                values.put("active_group", LocalDB.TableThreads.GROUP_ACTIVE);
            }

            boolean isAllBuisnessRecipient = RecipientUtil.isAllTOTRInstalledPhoneContact(groupParticipants);

            if (isAllBuisnessRecipient || (groupContactGroupParticipants != null && groupContactGroupParticipants.size() > 0)) {
                values.put("is_business", LocalDB.TableThreads.BUSINESS);
            }

            // Added users clear the composed avatar and drop the image cache entry for this
            // thread, so the avatar is rebuilt for the new member set. The added numbers are
            // merged into the stored space-separated recipient list, again without the user's own
            // phone.
            if (!StringUtil.isEmpty(mMessageReceiveModel.getGroupAddedUser())) {
                values.put("composed_avatar", "");
                SMImageLoader.getInstance().invalidateCache(threadItem.getId());

                String recipientIds = threadItem.getRecipientIds();

                String recipientGroupIds = ContactUtil.getOrderedSystemContact(groupContactGroupParticipants, ",");
                PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
                List<String> recipientList = StringUtil.stringToList(recipientIds, " ");

                recipientIds = RecipientUtil.getOrderedRecipientSeparatedWithoutMe(groupAddedRecipients, recipientList, " ", myPhoneItem);
                boolean isAllAddedBuisnessRecipient = RecipientUtil.isAllTOTRInstalledPhoneContact(groupAddedRecipients);

                if (isAllAddedBuisnessRecipient || groupContactAddedRecipients.size() > 0) {
                    values.put("is_business", LocalDB.TableThreads.BUSINESS);
                }

                values.put("composed_avatar", "");

                // Empty results leave the stored recipient ids and group contact ids unchanged
                // instead of blanking them.
                if (!StringUtil.isEmpty(recipientIds)) {
                    values.put("recipient_ids", recipientIds);
                }

                if (!StringUtil.isEmpty(recipientGroupIds)) {
                    values.put("group_contact_ids", recipientGroupIds);
                }
            }

            if (!StringUtil.isEmpty(mMessageReceiveModel.getThreadUUID())) {
                values.put("thread_uuid", mMessageReceiveModel.getThreadUUID());
            }

            ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);
        }

        // Deliveries are written only when the insert returns a positive id. Phone participants
        // other than the user's own phone each get a row first.
        long sendMessageId = MessageDataProvider.getInstance(mContext).addMessage(message);
        if (sendMessageId > 0) {
            PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
            if (groupParticipants != null && !groupParticipants.isEmpty()) {
                for (PhoneItem phoneItem : groupParticipants) {
                    if (!myPhoneItem.equals(phoneItem)) {
                        addDelivery(phoneItem, message);
                    }
                }
            }

            if (groupContactGroupParticipants != null && !groupContactGroupParticipants.isEmpty()) {
                // Group contacts are expanded to distinct phones ordered by the install criteria.
                // A phone is skipped when it is the user's own or already appears in the
                // participant list, so that number gets no second row here.
                List<PhoneItem> listPhoneItemByContactItem = RecipientUtil.getAllDistinctPhoneItemsFromContactGroup(mContext, null, groupContactGroupParticipants);
                listPhoneItemByContactItem = RecipientUtil.getRecipientOrderByIsTotrInstalledCriteria(listPhoneItemByContactItem);
                if (listPhoneItemByContactItem == null || listPhoneItemByContactItem.isEmpty()) {
                    Logger.d(TAG, "no phoneItem found for the current business group");
                } else {
                    for (PhoneItem item : listPhoneItemByContactItem) {
                        if (!myPhoneItem.equals(item) && (groupParticipants == null || !groupParticipants.contains(item))) {
                            addDelivery(item, message);
                        }
                    }
                }
            }
        }

        // This runs whether or not the message insert succeeded, and it uses the task's capture
        // time as the base.
        checkIfNeedServiceMessageAddedUsers(message, threadItem, groupContactAddedRecipients, groupAddedRecipients, Long.valueOf(mLocalDate));

        return message;
    }

    /**
     * The base time is one millisecond below the given value. For example, a capture time of 1000
     * gives 999. Nothing is written unless at least one added phone or contact exists.
     */
    private void checkIfNeedServiceMessageAddedUsers(BaseMessage message, ThreadItem threadItem, List<ContactItem> groupContactAddedRecipients, List<PhoneItem> groupAddedRecipients, long currentTimeStampValue) {
        String currentTimeStampStr;
        currentTimeStampStr = String.valueOf(currentTimeStampValue - 1);
        if ((groupContactAddedRecipients != null && groupContactAddedRecipients.size() > 0) || (groupAddedRecipients != null && groupAddedRecipients.size() > 0)) {
            addServiceMessageAddedUsers(message, groupAddedRecipients, groupContactAddedRecipients, threadItem, currentTimeStampStr);
        }
    }

    /**
     * Writes one read, inbox-box group-add service message per non-null added user. Each one gets
     * a pending delivery row addressed to the phone number, or to the contact name for contacts.
     * Every successful insert lowers the time by one. With base 999 and two phone users, the first
     * message is 999 with its delivery at 998, and the second is 998 with its delivery at 997. The
     * contact users then continue from 997. A failed insert does not lower the time.
     */
    private void addServiceMessageAddedUsers(BaseMessage message, List<PhoneItem> groupAddedUsers, List<ContactItem> groupContactAddedUsers,
                                             ThreadItem threadItem, String currentTimeStamp) {
        long messageTimeStamp = Long.parseLong(currentTimeStamp);
        if ((message != null && groupAddedUsers != null && groupAddedUsers.size() != 0) || (message != null && groupContactAddedUsers != null && groupContactAddedUsers.size() != 0)) {
            if (groupAddedUsers != null && groupAddedUsers.size() > 0) {
                for (PhoneItem item : groupAddedUsers) {
                    if (item != null) {
                        ServiceMessage serviceMessage = new ServiceMessage();
                        serviceMessage._setThreadId(threadItem.getId());
                        serviceMessage._setGroupId(threadItem.getGroupId());
                        serviceMessage._setLocalDate(String.valueOf(messageTimeStamp));
                        // Phone-user service messages take the decremented local time as their
                        // server date. Contact-user ones take the model's reception time.
                        serviceMessage._setServerDate(String.valueOf(messageTimeStamp));
                        serviceMessage._setBoxType(BaseMessage.BOX_TYPE_INBOX);
                        serviceMessage._setRead(true);
                        serviceMessage._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD);

                        long messageId = MessageDataProvider.getInstance(mContext).addMessage(serviceMessage);
                        if (messageId > 0) {
                            messageTimeStamp = messageTimeStamp - 1;
                            MessageDelivery messageDelivery = new MessageDelivery();
                            messageDelivery.setDelivery(MessageDelivery.DELIVERY_PENDING);
                            messageDelivery.setLocalDate(String.valueOf(messageTimeStamp));
                            messageDelivery.setRecipientAddress(item.getInternationalNumber());
                            messageDelivery.setServerDate(mMessageReceiveModel.getMessageReceptionTime());
                            messageDelivery.setMessageId(String.valueOf(messageId));
                            MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(messageDelivery);
                        }
                    }
                }

            }
            if (groupContactAddedUsers != null && groupContactAddedUsers.size() > 0) {
                for (ContactItem item : groupContactAddedUsers) {
                    if (item != null) {
                        ServiceMessage serviceMessage = new ServiceMessage();
                        serviceMessage._setThreadId(threadItem.getId());
                        serviceMessage._setGroupId(threadItem.getGroupId());
                        serviceMessage._setLocalDate(String.valueOf(messageTimeStamp));
                        serviceMessage._setServerDate(mMessageReceiveModel.getMessageReceptionTime());
                        serviceMessage._setBoxType(BaseMessage.BOX_TYPE_INBOX);
                        serviceMessage._setRead(true);
                        serviceMessage._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD);

                        long messageId = MessageDataProvider.getInstance(mContext).addMessage(serviceMessage);
                        if (messageId > 0) {
                            messageTimeStamp = messageTimeStamp - 1;
                            MessageDelivery messageDelivery = new MessageDelivery();
                            messageDelivery.setDelivery(MessageDelivery.DELIVERY_PENDING);
                            messageDelivery.setLocalDate(String.valueOf(messageTimeStamp));
                            messageDelivery.setRecipientAddress(item.getContactName());
                            messageDelivery.setServerDate(mMessageReceiveModel.getMessageReceptionTime());
                            messageDelivery.setMessageId(String.valueOf(messageId));
                            MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(messageDelivery);
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the recipient as successfully delivered by the server. The row takes its local date
     * from the task's capture time and its server date from the model's reception time. The
     * fallback UUID is copied only when the message has one.
     */
    private void addDelivery(PhoneItem item, MgmMessage message) {
        String number = item.getInternationalNumber();
        MessageDelivery delivery = new MessageDelivery();
        delivery.setDelivery(MessageDelivery.DELIVERY_SERVER_SUCCESS);
        delivery.setMessageId(String.valueOf(message.getId()));
        delivery.setRecipientAddress(number);
        delivery.setLocalDate(mLocalDate);
        delivery.setServerDate(mMessageReceiveModel.getMessageReceptionTime());
        String fallBackUuid = message.getFallbackUuid();
        if (fallBackUuid != null) {
            delivery.setFallbackUuid(fallBackUuid);
        }

        MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(delivery);
    }


    /**
     * Builds the sent-box MGM message from the model but does not store it. The local and server
     * dates are both the reception time, and the hidden flag comes from the model.
     */
    private MgmMessage constructSentMessage() {
        MgmMessage message = new MgmMessage(mMessageReceiveModel.getMessageClientId());
        message._setAttachmentId(mMessageReceiveModel.getAttachmentServerId());
        message._setBody(mMessageReceiveModel.getContent());
        message._setRead(mMessageReceiveModel.getWasMessageRead());
        message._setLocalDate(mMessageReceiveModel.getMessageReceptionTime());
        message._setServerDate(mMessageReceiveModel.getMessageReceptionTime());
        message._setBoxType(BaseMessage.BOX_TYPE_SENT);
        message._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_MGM);
        message._setHidden(mMessageReceiveModel.shouldNotDisplayMessage());
        return message;
    }

    /**
     * Builds an unsaved one-to-one or one-to-many thread that copies the group id, group name and
     * UUID from the model. Any contact recipient makes it business. Otherwise the business flag
     * comes from a copy of the phone list. When both lists are null, the flag is left unset.
     */
    private ThreadItem constructThread(String recipient, String recipientContactIds, int threadType) {
        ThreadItem threadItem = new ThreadItem();
        threadItem._setComposedAvatar(null);
        threadItem._setDate(mMessageReceiveModel.getMessageReceptionTime());
        threadItem._setFailedType(ThreadItem.failed_type_none);
        threadItem._setGroupId(mMessageReceiveModel.getGroupId());
        threadItem._setGroupName(mMessageReceiveModel.getGroupName());
        threadItem._setHasDraft(false);

        if (!StringUtil.isEmpty(recipient)) {
            threadItem._setRecipientIds(recipient);
        }

        threadItem._setSystemThreadId(null);
        threadItem._setThreadType(threadType);
        threadItem._setActiveGroup(true);
        threadItem._setUnreadCount(0);
        threadItem._setThreadUuid(mMessageReceiveModel.getThreadUUID());

        if (!StringUtil.isEmpty(recipientContactIds)) {
            threadItem._setGroupContactIds(recipientContactIds);
        }

        if (mContactItemSwToList != null && mContactItemSwToList.size() != 0) {
            threadItem._setIsBusiness(ThreadItem.BUSINESS);
        } else {
            if (mPhoneItemSwToList != null) {
                ArrayList<PhoneItem> recipients = new ArrayList<>();
                recipients.addAll(mPhoneItemSwToList);
                boolean isBusiness = ContactUtil.isBusiness(recipients);
                threadItem._setIsBusiness(isBusiness ? ThreadItem.BUSINESS : ThreadItem.NOT_BUSINESS);
            }
        }
        return threadItem;
    }

    /**
     * Builds an unsaved group thread marked business and not owned. The thread UUID is not set
     * here; the caller adds it when the model has one.
     */
    private ThreadItem constructGroupThreadItem(String recipientIds, String recipientContactIds) {
        ThreadItem threadItem = new ThreadItem();
        threadItem._setDate(mMessageReceiveModel.getMessageReceptionTime());
        threadItem._setFailedType(ThreadItem.failed_type_none);
        threadItem._setGroupId(mMessageReceiveModel.getGroupId());
        threadItem._setGroupName(mMessageReceiveModel.getGroupName());
        threadItem._setHasDraft(false);
        threadItem._setOwner(LocalDB.TableThreads.NOT_OWNER);
        threadItem._setIsBusiness(ThreadItem.BUSINESS);

        if (!StringUtil.isEmpty(recipientIds)) {
            threadItem._setRecipientIds(recipientIds);
        }

        threadItem._setSystemThreadId(null);
        threadItem._setThreadType(ThreadItem.THREAD_TYPE_GROUP);
        threadItem._setActiveGroup(true);
        threadItem._setUnreadCount(0);
        if (!StringUtil.isEmpty(recipientContactIds)) {
            threadItem._setGroupContactIds(recipientContactIds);
        }
        return threadItem;
    }

    /**
     * For each (group id, name) pair, a hidden, server-pushed group contact is created under a
     * newly generated system contact id, but only if no contact exists yet for that group id.
     */
    private void handleReceivedGroupNames() {
        List<Pair<String, String>> listGroupNamesPair = MessageParseHelper.retrieveGroupNames(mMessageReceiveModel.getGroupNames());

        for (Pair<String, String> groupNamesPair : listGroupNamesPair) {
            String groupId = groupNamesPair.first;
            String groupName = groupNamesPair.second;
            ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactByGroupId(groupId);
            if (contactItem == null) {
                String systemContactId = ContactDataProvider.getInstance(mContext).generateInternalSystemContactId();
                ContactItem newConatctItem = new ContactItem(systemContactId);
                newConatctItem._setGroupId(Long.valueOf(groupId));
                newConatctItem._setGroupName(groupName);
                newConatctItem._setContactName(groupName);
                newConatctItem._setTotrInstalled(true);
                newConatctItem._setHidden(true);
                newConatctItem._setPushedFromServer(true);
                // The sort key is the first character of the uppercased name, so a group named
                // "team" gets the key "T".
                newConatctItem._setSortKey(groupName.toUpperCase().substring(0, 1));
                newConatctItem._setGroup(true);
                newConatctItem._setVersion("");
                newConatctItem._setGroupPhoneNumbers(null);
                newConatctItem._setPhotoUri("");
                ContactDataProvider.getInstance(mContext).addContact(newConatctItem);
            }
        }
    }


}
