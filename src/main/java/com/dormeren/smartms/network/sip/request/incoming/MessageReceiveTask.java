/*
 * Turns one parsed incoming chat message into a stored inbox message and keeps the related phone,
 * contact and thread records current. execute drives everything: it filters duplicates by UUID,
 * builds the MgmMessage and its attachment, updates the sender's phone row, registers group names
 * as hidden contacts, and resolves added users and the participant list. It then finds or creates
 * a group or one-to-one thread, writes service messages for group events, and inserts the message
 * with a delivery row before notifying. The helpers read state that execute fills first:
 * messageRecipientTime, the message field and the two added-recipient lists, so they are only
 * valid during execute.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.notification.NewMessageNotification;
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
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;
import java.util.UUID;

import javax.sip.InvalidArgumentException;

public class MessageReceiveTask {

	/**
	 * Server reception time of the incoming message, copied from the model at the start of execute
	 * and reused as the server date of every thread, message and delivery row created here.
	 */
	private static final String TAG = Logger.getTagForClass(MessageReceiveTask.class);
	private MessageReceiveModel mMessageReceiveModel;
	private MgmMessage message;
	private Context mContext;
	private String messageRecipientTime;
	/**
	 * Added-user lists, set by execute only when the model carries a group-added-user string;
	 * handleGroupAddedUsers and the notification read them, so they stay null for messages without
	 * added users.
	 */
	List<PhoneItem> groupAddedRecipients = null;
	List<ContactItem> groupContactAddedRecipients = null;

	/**
	 * Construct the sip chat message receive task . The message was captured
	 * from a server notify as incoming chat message.
	 * 
	 * @param context
	 * @param messageReceiveModel
	 */
	public MessageReceiveTask(Context context, MessageReceiveModel messageReceiveModel) {
		// Only stores its arguments; all database work happens in execute, which should run once
		// per instance because it fills the fields above.
		mMessageReceiveModel = messageReceiveModel;
		mContext = context;
	}

	/**
	 * Returns the stored MgmMessage, or the message field unchanged when an inbox copy with the
	 * same UUID already exists. Throws MessageNotReceivedException when a new group would have no
	 * recipients, and ReceiveTaskException when the insert returns -1.
	 */
	public BaseMessage execute() throws MessageNotReceivedException, ReceiveTaskException {

		String currentTimeStamp = String.valueOf(System.currentTimeMillis());
		List<PhoneItem> groupParticipants = null;
		List<ContactItem> groupContactGroupParticipants = null;
		messageRecipientTime = mMessageReceiveModel.getMessageReceptionTime();

		Logger.d(TAG, "doLogic : Processing incoming display message with UUID=" + mMessageReceiveModel.getMessageClientId());

		// If a message match the UUID that we received, it means that we have
		// already stored a message with this UUID
		BaseMessage baseMessage = MessageDataProvider.getInstance(mContext).getMessageByUUID(mMessageReceiveModel.getMessageClientId());
		// A stored message with the same client UUID means this notification was seen before, or
		// it echoes a message this device sent.
		if (baseMessage != null) {

			// If we have already received this message
			if (baseMessage.getBoxType() == BaseMessage.BOX_TYPE_INBOX) {
				// and that we have got a notification for an inbox message
				// Stop the task it is not needed here
				Logger.d(TAG, "Duplicate inbox message received (UUID=" + mMessageReceiveModel.getMessageClientId() + ").");
				// The message field is only built further down, so this early exit hands back
				// whatever the field holds, which is null on a fresh instance.
				return message;

			} else {
				// If we have got here, it means that we have have receive the
				// notification of one of our sent message
				// We need to add it in the database as a new inbox object.
				// Update the UUID to add '-dup' and accept the notification
				String messageClientId = mMessageReceiveModel.getMessageClientId();
				// The echo of a sent message must become a separate inbox row, so its UUID is made
				// distinct: "abc" becomes "abc-dup". This must happen before constructNewMessage,
				// which reads the client id from the model.
				messageClientId = messageClientId + "-dup";
				mMessageReceiveModel.setMessageClientId(messageClientId);

			}
		}
		// The local date is the time execute started, not the server time; the same string is
		// reused for the delivery row and, minus one, for service messages.
		message = constructNewMessage(currentTimeStamp);

		// handle the attachment type and get the baseattachment object
		SmartMSAttachmentReceiveHandler attachmentReceiveHandler = new SmartMSAttachmentReceiveHandler(mMessageReceiveModel);
		BaseAttachment attachment = attachmentReceiveHandler.handleAttachmentByType();

		// A null attachment means the model has nothing to download; otherwise the model's MIME
		// type is copied and the attachment is flagged for download.
		if (attachment != null) {
			attachment.setMimeType(mMessageReceiveModel.getMimeType());
			attachment.setTransferType(BaseAttachment.TRANSFER_TYPE_DOWNLOAD);
		}
		message._setAttachment(attachment);

		// The sender number is normalised to international form before lookup, so the same sender
		// always maps to one phone row, created if missing.
		PhoneItem from = PhoneDataProvider.getInstance(mContext).getOrCreatePhoneWithRecipientByNumber(
				PhoneNumberUtil.getInternationalNumber(mContext, mMessageReceiveModel.getInternationalNumber()));

		hanldeUpdateSenderPhoneItem(from);

		// getGroupNames
		if (mMessageReceiveModel.getGroupNames() != null && mMessageReceiveModel.getGroupNames().size() != 0) {
			handleReceivedGroupNames();
		}

		// handle getGroupAddedUser
		if (!StringUtil.isEmpty(mMessageReceiveModel.getGroupAddedUser())) {
			// The raw added-user string is split into group ids and recipient numbers, then
			// resolved into ContactItem and PhoneItem lists.
			Pair<List<Long>, List<String>> groupAddedUserPair = MessageParseHelper.parseGroupIdAndRecipientFromServer(mMessageReceiveModel
					.getGroupAddedUser());
			Pair<List<ContactItem>, List<PhoneItem>> groupAddedContactAndRecipientPair = MessageParseHelper.retrieveGroupContactAndRecipient(
					mContext, groupAddedUserPair);
			groupContactAddedRecipients = groupAddedContactAndRecipientPair.first;
			groupAddedRecipients = groupAddedContactAndRecipientPair.second;
		}

		// The full participant list is kept in locals; these lists are only used when building or
		// updating the group thread below.
		if (!StringUtil.isEmpty(mMessageReceiveModel.getGroupUsersList())) {
			// Handle getGroupUsersList
			Pair<List<Long>, List<String>> groupUserListPair = MessageParseHelper.parseGroupIdAndRecipientFromServer(mMessageReceiveModel
					.getGroupUsersList());

			Pair<List<ContactItem>, List<PhoneItem>> groupUserContactAndRecipientPair = MessageParseHelper.retrieveGroupContactAndRecipient(
					mContext, groupUserListPair);

			groupContactGroupParticipants = groupUserContactAndRecipientPair.first;
			groupParticipants = groupUserContactAndRecipientPair.second;
		}

		// The group flag arrives as a string and only a case-insensitive "true" selects the group
		// path; any other value, including null, is treated as one-to-one.
		if ("true".equalsIgnoreCase(mMessageReceiveModel.getGroupMessage())) {
			// check if group exist or no
			ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadByGroupId(mMessageReceiveModel.getGroupId());

			if (threadItem == null) {

				// create the group
				ContentValues values = new ContentValues();
				// The same values object is applied to every participant that is not yet MGM type
				// and was not pushed from the server.
				if (groupParticipants != null && groupParticipants.size() > 0) {
					values.put("mgm_type", LocalDB.TablePhones.MGM_TYPE_MGM);

					for (PhoneItem phone : groupParticipants) {
						if (phone.getMgmType() != LocalDB.TablePhones.MGM_TYPE_MGM && !phone.isPushedFromServer()) {
							PhoneDataProvider.getInstance(mContext).updatePhoneItem(phone, values);
						}
					}
				}

				PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
				// Phone recipients are joined with spaces and the own phone is excluded; system
				// contacts are joined with commas.
				String recipientIds = RecipientUtil.getOrderedRecipientSeparatedWithoutMe(groupParticipants, " ", myPhoneItem);

				String recipientContactIds = ContactUtil.getOrderedSystemContact(groupContactGroupParticipants, ",");

				// A group with neither phone nor contact recipients is refused. The sender row and
				// participant rows have already been updated by this point, but no thread or
				// message is written.
				if (StringUtil.isEmpty(recipientIds) && StringUtil.isEmpty(recipientContactIds)) {
					throw new MessageNotReceivedException();
				}

				threadItem = new ThreadItem();
				threadItem = constructGroupThreadItem(recipientIds, recipientContactIds);
				// The thread is marked business when every participant has TOTR installed or when
				// at least one group contact takes part.
				boolean isAllBuisness = RecipientUtil.isAllTOTRInstalledPhoneContact(groupParticipants);
				if (isAllBuisness || (groupContactGroupParticipants != null && groupContactGroupParticipants.size() > 0))
					threadItem._setIsBusiness(ThreadItem.BUSINESS);

				// The returned item carries the database id that the message and the service
				// messages need as their thread id.
				threadItem = ThreadDataProvider.getInstance(mContext).addOrUpdateThread(threadItem);
				message._setThreadId(threadItem.getId());

				// create user added
				handleGroupAddedUsers(false, currentTimeStamp, threadItem, from);

			} else {

				// Service messages for added users run before the thread's recipient list is
				// rewritten below, so isExitInRecipients still sees the old members and each
				// newcomer gets one entry.
				handleGroupAddedUsers(true, currentTimeStamp, threadItem, from);

				message._setThreadId(threadItem.getId());
				ContentValues values = new ContentValues();

				// reactivate the group if it is inactive
				boolean activeGroup = threadItem.isActiveGroup();
				if (!activeGroup) {
					values.put("active_group", LocalDB.TableThreads.GROUP_ACTIVE);
				}
				boolean isAllBuisnessRecipient = RecipientUtil.isAllTOTRInstalledPhoneContact(groupParticipants);
				if (isAllBuisnessRecipient || (groupContactGroupParticipants != null && groupContactGroupParticipants.size() > 0))
					values.put("is_business", LocalDB.TableThreads.BUSINESS);

				if (!StringUtil.isEmpty(mMessageReceiveModel.getGroupAddedUser())) {

					// Reset the group avatar
					values.put("composed_avatar", "");
					String threadId = threadItem.getId();
					if (!StringUtil.isEmpty(threadId))
						SMImageLoader.getInstance().invalidateCache(threadId);

					// update group participants
					PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
					// Added users are merged into the participant lists only when both lists
					// exist; otherwise the participant list is used as received.
					if (groupAddedRecipients != null && groupParticipants != null)
						groupParticipants.addAll(groupAddedRecipients);
					String recipientIds = RecipientUtil.getOrderedRecipientSeparatedWithoutMe(groupParticipants, " ", myPhoneItem);

					if (groupContactAddedRecipients != null && groupContactGroupParticipants != null)
						groupContactGroupParticipants.addAll(groupContactAddedRecipients);

					String recipientGroupIds = ContactUtil.getOrderedSystemContact(groupContactGroupParticipants, ",");

					boolean isAllAddedBuisnessRecipient = RecipientUtil.isAllTOTRInstalledPhoneContact(groupAddedRecipients);
					if (isAllAddedBuisnessRecipient || (groupContactAddedRecipients != null && groupContactAddedRecipients.size() > 0))
						values.put("is_business", LocalDB.TableThreads.BUSINESS);

					// Recipient columns are only overwritten with non-empty strings, so a message
					// without participant data keeps the existing members.
					if (!StringUtil.isEmpty(recipientIds)) {
						values.put("recipient_ids", recipientIds);
					}

					if (!StringUtil.isEmpty(recipientGroupIds)) {
						values.put("group_contact_ids", recipientGroupIds);
					}
				}
				// Runs even when values is empty, e.g. for an active, non-business group with no
				// added users.
				ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);
			}

		} else {

			// A one-to-one thread is keyed by the sender's normalised number with the no-group
			// marker, so it never matches a group thread.
			String recipientNumber = from.getInternationalNumber();

			ThreadItem threadItem = ThreadDataProvider.getInstance(mContext).getThreadByRecipientNumbers(recipientNumber, ThreadItem.NO_GROUP_THREAD);

			if (threadItem == null) {

				threadItem = new ThreadItem();
				// For one-to-one threads the business flag depends only on whether the sender has
				// TOTR installed.
				boolean isAllBuisness = from.isTotrInstalled();
				threadItem = constructOneToOneThread(recipientNumber);
				if (isAllBuisness)
					threadItem._setIsBusiness(ThreadItem.BUSINESS);

				threadItem = ThreadDataProvider.getInstance(mContext).addOrUpdateThread(threadItem);
				message._setThreadId(threadItem.getId());

			} else {
				message._setThreadId(threadItem.getId());
				ContentValues values = new ContentValues();

				boolean isAllBuisness = from.isTotrInstalled();
				if (isAllBuisness)
					values.put("is_business", LocalDB.TableThreads.BUSINESS);

				ThreadDataProvider.getInstance(mContext).updateThread(threadItem, values);
			}

		}

		// Sets the same timestamp that constructNewMessage already set.
		message._setLocalDate(currentTimeStamp);

		Logger.d(TAG, "Going to insert received message into local DB with (UUID=" + message.getUuid() + ")");

		// messages flagged as not to be displayed are not stored
		if (!mMessageReceiveModel.shouldNotDisplayMessage()) {

			long messageId = MessageDataProvider.getInstance(mContext).addMessage(message);

			// add message delivery for each message
			if (messageId > 0) {

				MessageDelivery messageDelivery = new MessageDelivery();
				messageDelivery.setDelivery(MessageDelivery.DELIVERY_SUCCESS);
				messageDelivery.setLocalDate(currentTimeStamp);
				messageDelivery.setRecipientAddress(mMessageReceiveModel.getInternationalNumber());
				messageDelivery.setServerDate(messageRecipientTime);
				messageDelivery.setMessageId(String.valueOf(messageId));
				MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(messageDelivery);
			}

			// If the message was not inserted into the local database, throw an
			// exception.
			if (messageId == -1) {
				throw new ReceiveTaskException("Error while inserting message into local database");
			}

			// display notification
			boolean isEnableNewMessageNotification = SmartMsPreference.getInstance(mContext).getBoolean("setting_notification_enable", true);

			if (isEnableNewMessageNotification) {
				try {
					// Messages already read elsewhere are stored silently, and a notification
					// failure is only logged so it cannot undo the stored message.
					if (!mMessageReceiveModel.getWasMessageRead()) {

						NewMessageNotification mNewMessageNotification = new NewMessageNotification(mContext, message, from, groupAddedRecipients);
						mNewMessageNotification.showNotification();
					}

				} catch (InvalidArgumentException e) {
					Logger.w(TAG, "Unable to show new message notification : " + e.getMessage());
				}
			}

		}

		Logger.d(TAG, "Message inserted succesfully (UUID=" + message.getUuid() + ")");

		return message;

	}

	/**
	 * Update PhoneItem(fqdn, mgm type, TOTR installed) (if needed)
	 * 
	 * @param from
	 *            sender {@link PhoneItem}
	 */
	private void hanldeUpdateSenderPhoneItem(PhoneItem from) {

		ContentValues fromValues = new ContentValues();
		// The fqdn is written only when the model supplies one that differs from the stored value.
		if (!StringUtil.isEmpty(mMessageReceiveModel.getFqdn()) && !mMessageReceiveModel.getFqdn().equals(from.getFqdn())) {
			fromValues.put("fqdn", mMessageReceiveModel.getFqdn());
		}

		if (from.getMgmType() != LocalDB.TablePhones.MGM_TYPE_MGM) {

			// Phones pushed from the server keep their fqdn and are only marked TOTR installed.
			// Other non-MGM phones become MGM type along with any fqdn change. MGM phones only get
			// the fqdn update. Example: a pushed, not-installed phone with a new fqdn ends up with
			// only is_TOTR_installed written.
			if (from.isPushedFromServer()) {
				if (fromValues.containsKey("fqdn")) {
					fromValues.remove("fqdn");
				}
				if (!from.isTotrInstalled()) {
					fromValues.put("is_TOTR_installed", LocalDB.TablePhones.TOTR_INSTALLED);
				}
			} else if (!from.isPushedFromServer()) {
				fromValues.put("mgm_type", LocalDB.TablePhones.MGM_TYPE_MGM);
			}

		}

		// Skips the database write when nothing changed.
		if (fromValues.size() > 0)
			PhoneDataProvider.getInstance(mContext).updatePhoneItem(from, fromValues);

	}

	/**
	 * Only group messages are handled. For hidden messages, a new group, or an existing group
	 * without added users, gets one init service message whose type follows the walkie-talkie
	 * preference. An existing group with added users gets per-user entries instead. Visible
	 * messages only get the per-user added entries.
	 */
	private void handleGroupAddedUsers(boolean exist, String currentTimeStamp, ThreadItem threadItem, PhoneItem from) {

		if ("true".equalsIgnoreCase(mMessageReceiveModel.getGroupMessage())) {

			if (mMessageReceiveModel.shouldNotDisplayMessage()) {

				// the group was just created
				if (!exist) {
					int serviceMessageType;
					// The walkie-talkie preference defaults to false, which selects the
					// not-allowed init type.
					boolean isWalkieTalkieAllowed = SmartMsPreference.getInstance(mContext).getBoolean("AllowWalkieTalkie", false);
					if (isWalkieTalkieAllowed) {
						serviceMessageType = LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED;

					} else {
						serviceMessageType = LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED;
					}
					createServiceMessage(currentTimeStamp, threadItem, from, serviceMessageType);
				} else {
					if (!StringUtil.isEmpty(mMessageReceiveModel.getGroupAddedUser())) {
						// check if need to add user to the
						// group
						checkIfNeedServiceMessageAddedUsers(exist, threadItem, groupContactAddedRecipients, groupAddedRecipients,
								Long.parseLong(currentTimeStamp));
					} else {
						int serviceMessageType;
						boolean isWalkieTalkieAllowed = SmartMsPreference.getInstance(mContext).getBoolean("AllowWalkieTalkie",
								false);
						if (isWalkieTalkieAllowed) {
							serviceMessageType = LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED;
						} else {
							serviceMessageType = LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED;
						}
						createServiceMessage(currentTimeStamp, threadItem, from, serviceMessageType);
					}
				}
			} else {
				// check if need service message added user for group
				checkIfNeedServiceMessageAddedUsers(exist, threadItem, groupContactAddedRecipients, groupAddedRecipients,
						Long.parseLong(currentTimeStamp));
			}
		}

	}

	/**
	 * Check if we need to create service message for all added user to the
	 * group
	 * 
	 * @param exist
	 * @param threadItem
	 * @param groupContactAddedRecipients
	 * @param groupAddedRecipients
	 * @param currentTimeStampValue
	 */
	private void checkIfNeedServiceMessageAddedUsers(boolean exist, ThreadItem threadItem,
			List<ContactItem> groupContactAddedRecipients, List<PhoneItem> groupAddedRecipients, long currentTimeStampValue) {

		// local date just before the received message
		String currentTimeStampStr = String.valueOf(currentTimeStampValue - 1);
		// check if must be add a service message users added to the
		// group
		if ((groupContactAddedRecipients != null && groupContactAddedRecipients.size() > 0)
				|| groupAddedRecipients != null && groupAddedRecipients.size() > 0) {
			// The exist flag is only passed on here, to decide how the own phone is reported.
			addServiceMessageAddedUsers(exist, groupAddedRecipients, groupContactAddedRecipients, threadItem, currentTimeStampStr);
		}

	}

	/**
	 * Add all service message added users for the created group
	 * 
	 * @param exist
	 * @param groupAddedUsers
	 * @param groupContactAddedUsers
	 * @param threadItem
	 * @param currentTimeStamp
	 */
	private void addServiceMessageAddedUsers(boolean exist, List<PhoneItem> groupAddedUsers, List<ContactItem> groupContactAddedUsers,
			ThreadItem threadItem, String currentTimeStamp) {
		long messageTimeStamp = Long.parseLong(currentTimeStamp);

		// Requires the message field, which execute sets before any call path reaches here, and at
		// least one non-empty added list.
		if (message != null && groupAddedUsers != null && groupAddedUsers.size() != 0 || message != null && groupContactAddedUsers != null
				&& groupContactAddedUsers.size() != 0) {

			if (groupAddedUsers != null && groupAddedUsers.size() > 0) {
				PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();
				for (PhoneItem item : groupAddedUsers) {
					if (item != null) {
						// Phones already in the thread's recipients are skipped, so repeated
						// notifications do not duplicate "added" entries.
						boolean alreadyInTheConversation = ThreadDataProvider.getInstance(mContext).isExitInRecipients(threadItem.getId(),
								item.getInternationalNumber());

						if (!alreadyInTheConversation) {

							ServiceMessage serviceMessage = new ServiceMessage();
							serviceMessage._setThreadId(threadItem.getId());
							serviceMessage._setGroupId(threadItem.getGroupId());
							serviceMessage._setLocalDate(String.valueOf(messageTimeStamp));
							serviceMessage._setServerDate(String.valueOf(messageRecipientTime));
							serviceMessage._setBoxType(BaseMessage.BOX_TYPE_INBOX);
							serviceMessage._setRead(true);

							// use the added user's international number
							String recipientAddress = item.getInternationalNumber();
							// When the added phone is this device: an existing, active group gets
							// an init entry addressed to the sender's number. Otherwise this
							// device is reported as added to the conversation.
							if (item.equals(myPhoneItem)) {
								if (exist && threadItem.isActiveGroup()) {
									int serviceMessageType;
									boolean isWalkieTalkieAllowed = SmartMsPreference.getInstance(mContext).getBoolean(
											"AllowWalkieTalkie", false);
									if (isWalkieTalkieAllowed) {
										serviceMessageType = LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED;
									} else {
										serviceMessageType = LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED;
									}
									serviceMessage._setMessageType(serviceMessageType);
									// use the sender number
									recipientAddress = mMessageReceiveModel.getInternationalNumber();
								} else {
									serviceMessage._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_CONVERSATION);
								}

							} else {
								// add user to the group
								serviceMessage._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD);

							}

							long messageId = MessageDataProvider.getInstance(mContext).addMessage(serviceMessage);
							if (messageId > 0) {
								// The counter goes down after each successful insert, and the
								// delivery takes the decremented value. Starting at 999: the first
								// service message is 999 with delivery 998, and the next message
								// is 998.
								messageTimeStamp = messageTimeStamp - 1;
								MessageDelivery messageDelivery = new MessageDelivery();
								messageDelivery.setDelivery(MessageDelivery.DELIVERY_PENDING);
								messageDelivery.setLocalDate(String.valueOf(messageTimeStamp));
								messageDelivery.setRecipientAddress(recipientAddress);
								messageDelivery.setServerDate(messageRecipientTime);
								messageDelivery.setMessageId(String.valueOf(messageId));
								MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(messageDelivery);
							}
						}

					}

				}

			}

			/*********** Handle service message added users **********/

			if (groupContactAddedUsers != null && groupContactAddedUsers.size() > 0) {
				// Contacts continue from the counter left by the phone loop and are not checked
				// against existing recipients.
				for (ContactItem item : groupContactAddedUsers) {
					if (item != null) {
						ServiceMessage serviceMessage = new ServiceMessage();
						serviceMessage._setThreadId(threadItem.getId());
						serviceMessage._setGroupId(threadItem.getGroupId());
						serviceMessage._setLocalDate(String.valueOf(messageTimeStamp));

						serviceMessage._setServerDate(messageRecipientTime);
						serviceMessage._setBoxType(BaseMessage.BOX_TYPE_INBOX);
						serviceMessage._setRead(true);
						serviceMessage._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD);

						long messageId = MessageDataProvider.getInstance(mContext).addMessage(serviceMessage);
						if (messageId > 0) {
							messageTimeStamp = messageTimeStamp - 1;
							MessageDelivery messageDelivery = new MessageDelivery();
							messageDelivery.setDelivery(MessageDelivery.DELIVERY_PENDING);
							messageDelivery.setLocalDate(String.valueOf(messageTimeStamp));
							// Contact deliveries are addressed by contact name, since a group
							// contact has no single number.
							messageDelivery.setRecipientAddress(item.getContactName());
							messageDelivery.setServerDate(messageRecipientTime);
							messageDelivery.setMessageId(String.valueOf(messageId));
							MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(messageDelivery);
						}

					}

				}
			}

		}

	}

	/**
	 * Construct newGroup thread item
	 * 
	 * @param recipientIds
	 * @param recipientContactIds
	 * @return
	 */
	private ThreadItem constructGroupThreadItem(String recipientIds, String recipientContactIds) {

		// A new group thread takes the server reception time as its date, marks this device as not
		// the owner, starts active with no unread count, and gets a random thread UUID.
		ThreadItem threadItem = new ThreadItem();
		threadItem._setDate(messageRecipientTime);
		threadItem._setFailedType(ThreadItem.failed_type_none);
		threadItem._setGroupId(mMessageReceiveModel.getGroupId());
		threadItem._setGroupName(mMessageReceiveModel.getGroupName());
		threadItem._setHasDraft(false);
		threadItem._setOwner(LocalDB.TableThreads.NOT_OWNER);

		if (!StringUtil.isEmpty(recipientIds))
			threadItem._setRecipientIds(recipientIds);

		threadItem._setSystemThreadId(null);
		threadItem._setThreadType(ThreadItem.THREAD_TYPE_GROUP);
		threadItem._setActiveGroup(true);
		threadItem._setUnreadCount(0);

		if (!StringUtil.isEmpty(recipientContactIds))
			threadItem._setGroupContactIds(recipientContactIds);

		String threadUUID = UUID.randomUUID().toString();
		threadItem._setThreadUuid(threadUUID);

		return threadItem;

	}

	/**
	 * The recipientIds argument is the sender's single international number. Group id and name are
	 * still copied from the model, whatever it carries for a one-to-one message.
	 */
	private ThreadItem constructOneToOneThread(String recipientIds) {

		ThreadItem threadItem = new ThreadItem();
		threadItem._setComposedAvatar(null);
		threadItem._setDate(messageRecipientTime);
		threadItem._setFailedType(ThreadItem.failed_type_none);
		threadItem._setGroupId(mMessageReceiveModel.getGroupId());
		threadItem._setGroupName(mMessageReceiveModel.getGroupName());
		threadItem._setHasDraft(false);

		if (!StringUtil.isEmpty(recipientIds))
			threadItem._setRecipientIds(recipientIds);

		threadItem._setSystemThreadId(null);
		threadItem._setThreadType(ThreadItem.THREAD_TYPE_ONE_TO_ONE);
		threadItem._setActiveGroup(true);
		threadItem._setUnreadCount(0);

		String threadUUID = UUID.randomUUID().toString();
		threadItem._setThreadUuid(threadUUID);

		return threadItem;

	}

	private MgmMessage constructNewMessage(String localDate) {

		// The id comes from the model's client id, which may already carry the "-dup" suffix. The
		// attachment is left null here and set by execute afterwards.
		MgmMessage message = new MgmMessage(mMessageReceiveModel.getMessageClientId());
		message._setAttachment(null);
		message._setAttachmentId(mMessageReceiveModel.getAttachmentServerId());
		message._setBody(mMessageReceiveModel.getContent());
		message._setBoxType(BaseMessage.BOX_TYPE_INBOX);
		message._setRead(mMessageReceiveModel.getWasMessageRead());
		message._setLocalDate(localDate);
		message._setServerDate(messageRecipientTime);
		message._setMessageType(LocalDB.TableMessages.MESSAGE_TYPE_MGM);

		return message;

	}

	/**
	 * Add ServiceMessage (all types) to the correct database
	 * 
	 * @param currentTimeStamp
	 * @param threadItem
	 * @param from
	 * @param typeServiceMessage
	 * @return
	 */
	private ServiceMessage createServiceMessage(String currentTimeStamp, ThreadItem threadItem, PhoneItem from, int typeServiceMessage) {

		// Service messages are stored as already read, so they do not count as unread.
		ServiceMessage serviceMessage = new ServiceMessage();
		serviceMessage._setBoxType(BaseMessage.BOX_TYPE_INBOX);
		serviceMessage._setGroupId(threadItem.getGroupId());
		serviceMessage._setThreadId(threadItem.getId());
		serviceMessage._setLocalDate(currentTimeStamp);
		serviceMessage._setServerDate(messageRecipientTime);
		serviceMessage._setRead(true);
		serviceMessage._setMessageType(typeServiceMessage);

		if (serviceMessage != null) {
			long messageId = MessageDataProvider.getInstance(mContext).addMessage(serviceMessage);
			if (messageId > 0) {
				// The pending delivery row is addressed to the sender's international number.
				MessageDelivery messageDelivery = new MessageDelivery();
				messageDelivery.setDelivery(MessageDelivery.DELIVERY_PENDING);
				messageDelivery.setLocalDate(currentTimeStamp);
				messageDelivery.setRecipientAddress(from.getInternationalNumber());
				messageDelivery.setServerDate(messageRecipientTime);
				messageDelivery.setMessageId(String.valueOf(messageId));
				MessageDeliveryDataProvider.getInstance(mContext).addMessageDelivery(messageDelivery);
			}
		}
		return serviceMessage;

	}

	/**
	 * Handle the received group names in the message
	 */
	private void handleReceivedGroupNames() {

		// Each pair holds a group id and a group name; groups without a matching contact get a new
		// hidden contact so they can be resolved as recipients.
		List<Pair<String, String>> listGroupNamesPair = MessageParseHelper.retrieveGroupNames(mMessageReceiveModel.getGroupNames());
		for (Pair<String, String> groupNamesPair : listGroupNamesPair) {
			String groupId = groupNamesPair.first;
			String groupName = groupNamesPair.second;

			ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactByGroupId(groupId);

			if (contactItem == null) {
				String systemContactId = ContactDataProvider.getInstance(mContext).generateInternalSystemContactId();

				ContactItem newConatctItem = new ContactItem(systemContactId);
				// Long.valueOf throws NumberFormatException for a non-numeric group id, which
				// aborts execute.
				newConatctItem._setGroupId(Long.valueOf(groupId));
				newConatctItem._setGroupName(groupName);
				newConatctItem._setContactName(groupName);
				newConatctItem._setTotrInstalled(true);
				newConatctItem._setHidden(true);
				newConatctItem._setPushedFromServer(true);
				// The sort key is the first letter upper-cased, "team" giving "T"; an empty group
				// name makes substring throw.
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
