/*
 * Processes an incoming SIP delivery report for one sent MGM message and one recipient. The
 * recipient string is split into a number and an fqdn. A number of ANY fails every delivery row of
 * the message. Any other number is normalised, matched to a local phone or created as one, and
 * used to find that recipient's delivery row. Along the way, the phone's fqdn, MGM type or
 * installed flag may be corrected, and the message is moved to the sent box; the phone-changed
 * flag and the message found are handed out through getActionTag.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.service.DeliveryManager;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sip.RequestEvent;

public class DeliveryReportReceiveTask extends BaseReceiveTask {

	private static final String	TAG	                     = Logger
	                                                                 .getTagForClass(DeliveryReportReceiveTask.class);
	private static final String	MESSAGE_CLIENT_ID        = "MessageClientId";
	private static final String	RECIPIENT                = "Recipient";
	private static final String	DELIVERED                = "Delivered";
	private static final String	USER                     = "User";
	private static final String	REASON                   = "Reason";
	private static final String	MESSAGE_RECEPTION_TIME   = "messagereceptiontime";

	/**
	 * Number part that marks a report covering every recipient of the message.
	 */
	private static final String	DELIVERY_ANY             = "ANY";

	/**
	 * Set only when the phone row was written, so it stays false in the ANY path.
	 */
	private boolean	            shouldRefreshContacts;
	private Context	            mContext;
	private DeliveryManager	    mDeliveryCron;
	/**
	 * Set by whichever path looked the message up; it stays null when the number was empty or no
	 * message matched the UUID.
	 */
	private BaseMessage	        baseMessage;

	public DeliveryReportReceiveTask(Context context,
	        RequestEvent requestEvent, ReceiveCompletedListener listener) {
		super(context, requestEvent, listener);
		this.mContext = context;
		mDeliveryCron = DeliveryManager.getInstance(mContext);
	}

	@Override
	protected void doLogic(Map<String, String> headerMap,
	        Map<String, Object> bodyMap) {
		String messageClientId = (String) bodyMap.get(MESSAGE_CLIENT_ID);

		Logger.d(TAG,
		        "Processing delivery report for message with UUID="
		                + messageClientId);

		String recipient = (String) bodyMap.get(RECIPIENT);
		// Delivered and User must both be present as Booleans; if either is missing, unboxing it
		// throws NullPointerException.
		Boolean delivered = ((Boolean) bodyMap.get(DELIVERED)).booleanValue();
		Boolean isMgm = ((Boolean) bodyMap.get(USER)).booleanValue();
		String messageReceptionTime = headerMap.get(MESSAGE_RECEPTION_TIME);
		Date receiveDate = DateUtil.getW3CDate(messageReceptionTime);
		String failReason = (String) bodyMap.get(REASON);

		Pair<String, String> internationalNumberFqdnPair = RecipientUtil
		        .getInternationalNumberAndFqdnFromRecipient(recipient);

		String internationalNumber = internationalNumberFqdnPair.first;
		String fqdn = internationalNumberFqdnPair.second;

		// Handling {ANY} deliveryReports on the server side
		if (internationalNumber.equals(DELIVERY_ANY)) {

			handleAnyDeliveryReport(messageClientId, failReason, receiveDate);

		} else {
			// The number from the server is converted to the local international form before any
			// lookup; an empty result stops processing with only a log line.
			internationalNumber = PhoneNumberUtil
			        .getInternationalNumberFromServer(mContext,
			                internationalNumber);
			if (StringUtil.isEmpty(internationalNumber)) {
				Logger.d(TAG,
				        "doLogic : delivery report international number is empty");
			} else {
				PhoneItem phoneItem = PhoneDataProvider
				        .getInstance(mContext).getPhoneItemByNumber(
				                internationalNumber);
				// A report for an unknown number creates the phone, so the delivery can still be
				// recorded against it.
				if (phoneItem == null) {
					phoneItem = PhoneDataProvider
					        .getInstance(mContext)
					        .getOrCreatePhoneWithRecipientByNumber(
					                internationalNumber);
				}

				ContentValues values = new ContentValues();

				// fqdn is written only when it is present and differs from the stored one.
				if (!StringUtil.isEmpty(fqdn)) {
					if (!fqdn.equals(phoneItem.getFqdn())) {
						values.put("fqdn", fqdn);
					}
				}

				// Only phones of normal admin type are corrected, and only when User is false. An
				// MGM phone is downgraded to NORMAL; otherwise, a server-pushed phone marked as
				// having TOTR installed is marked not installed. Either change replaces the
				// server's reason with MESSAGE_USER_FALSE.
				if (phoneItem.getAdminType() == LocalDB.TablePhones.TYPE_NORMAL) {
					if (!isMgm && phoneItem.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
						values
						        .put(
						                "mgm_type",
						                Integer.valueOf(LocalDB.TablePhones.MGM_TYPE_NORMAL));
						failReason = "MESSAGE_USER_FALSE";
					} else if (!isMgm && phoneItem.isPushedFromServer()
					               && phoneItem.isTotrInstalled()) {
						values
						        .put(
						                "is_TOTR_installed",
						                Integer.valueOf(LocalDB.TablePhones.TOTR_NOT_INSTALLED));
						failReason = "MESSAGE_USER_FALSE";
					}
				}

				// A single update writes every collected change, and only then are contacts
				// flagged for refresh.
				if (values.size() > 0) {
					PhoneDataProvider.getInstance(mContext).updatePhoneItem(
					        phoneItem, values);
					shouldRefreshContacts = true;
				}

				baseMessage = MessageDataProvider.getInstance(mContext)
				        .getMessageByUUID(messageClientId);
				// A message of another type, or an unknown UUID, leaves every message and delivery
				// row unchanged.
				if (baseMessage != null
				        && baseMessage.getMessageType() == LocalDB.TableMessages.MESSAGE_TYPE_MGM) {
					ContentValues messageContentvalues = new ContentValues();
					MgmMessage mgmMessage = (MgmMessage) baseMessage;
					messageContentvalues
					        .put("box_type",
					                Integer.valueOf(LocalDB.TableMessages.BOX_TYPE_SENT));

					MessageDataProvider.getInstance(mContext).updateMessage(
					        mgmMessage, messageContentvalues, false);

					Logger.d(TAG,
					        "DLR status received (DLR=" + delivered
					                + ") for message with uuid="
					                + messageClientId);

					// The row lookup and the update or insert that follows run under the provider
					// instance's lock, so no other holder of that lock can act between the check
					// and the write.
					synchronized (MessageDeliveryDataProvider.getInstance(mContext)) {
					MessageDelivery messageDelivery = MessageDeliveryDataProvider
					        .getInstance(mContext).getDelivery(
					                baseMessage.getId(), internationalNumber);

					if (messageDelivery != null) {
						// delivery_server_date stores the report time as epoch milliseconds in a
						// string, and the fallback UUID is cleared.
						ContentValues deliveryValues = new ContentValues();
						deliveryValues
						        .put(
						                "delivery",
						                Integer.valueOf(delivered ? LocalDB.TableDelivery.DELIVERY_SUCCESS : LocalDB.TableDelivery.DELIVERY_FAIL));
						deliveryValues.put(
						        "fail_reason",
						        failReason);
						deliveryValues
						        .put(
						                "delivery_server_date",
						                String.valueOf(receiveDate.getTime()));
						deliveryValues
						        .put(
						                "delivery_fallback_uuid",
						                "");
						// Under the lock that the sender's check and update of the pending row hold.
						synchronized (MessageDeliveryDataProvider.getInstance(mContext)) {
						MessageDeliveryDataProvider.getInstance(mContext)
						        .updateMessageDelivery(messageDelivery,
						                deliveryValues);
						}
					} else {
						// No row exists yet for this recipient, so one is inserted with the same
						// outcome, reason and server date, plus the message's id and local date.
						MessageDelivery addedMessageDelivery = new MessageDelivery();
						addedMessageDelivery
						        .setDelivery(delivered ? MessageDelivery.DELIVERY_SUCCESS : MessageDelivery.DELIVERY_FAIL);
						addedMessageDelivery.setFailReason(failReason);
						addedMessageDelivery.setFallbackUuid("");
						addedMessageDelivery.setLocalDate(baseMessage
						        .getLocalDate());
						addedMessageDelivery
						        .setMessageId(baseMessage.getId());
						addedMessageDelivery
						        .setRecipientAddress(internationalNumber);
						addedMessageDelivery.setServerDate(String
						        .valueOf(receiveDate.getTime()));

						MessageDeliveryDataProvider.getInstance(mContext)
						        .addMessageDelivery(addedMessageDelivery);
					}
					}

					// Runs after the lock is released, and cancels the pending notification timer
					// for this message and recipient whatever the outcome.
					mDeliveryCron.cancelNotificationTimer(mgmMessage,
					        internationalNumber);
				}
			}
		}
	}

	/**
	 * Marks every delivery row of the message as failed with the given reason, whatever the
	 * report's Delivered value, then moves the message to the sent box. Non-MGM or unknown
	 * messages are left alone; a null delivery list skips only the row updates.
	 */
	private void handleAnyDeliveryReport(String messageUUID, String reason,
	        Date receiveDate) {
		baseMessage = MessageDataProvider.getInstance(mContext)
		        .getMessageByUUID(messageUUID);

		if (baseMessage != null
		        && baseMessage.getMessageType() == LocalDB.TableMessages.MESSAGE_TYPE_MGM) {

			ContentValues values = new ContentValues();
			MgmMessage mgmMessage = (MgmMessage) baseMessage;
			values.put("box_type",
			        Integer.valueOf(LocalDB.TableMessages.BOX_TYPE_SENT));

			ContentValues deliveryValues = new ContentValues();
			deliveryValues
			        .put(
			                "delivery",
			                Integer.valueOf(LocalDB.TableDelivery.DELIVERY_FAIL));
			deliveryValues.put(
			        "fail_reason", reason);
			deliveryValues
			        .put(
			                "delivery_server_date",
			                String.valueOf(receiveDate.getTime()));
			deliveryValues
			        .put(
			                "delivery_fallback_uuid",
			                "");

			List<MessageDelivery> messageDeliveryList = MessageDeliveryDataProvider
			        .getInstance(mContext).getDeliveryList(
			                baseMessage.getId());
			if (messageDeliveryList != null) {
				for (MessageDelivery messageDelivery : messageDeliveryList) {

					MessageDeliveryDataProvider.getInstance(mContext)
					        .updateMessageDelivery(messageDelivery,
					                deliveryValues);
				}
			}

			MessageDataProvider.getInstance(mContext).updateMessage(
			        mgmMessage, values, false);

		}
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		// The payload pairs the phone-changed flag with the message: (true, message) after an fqdn
		// change, or (false, null) for an ANY report whose UUID matched no message.
		Pair<Boolean, Object> messagePair = new Pair<Boolean, Object>(
		        shouldRefreshContacts, baseMessage);
		return new Pair<Integer, Object>(
		        Action.NET_DELIVERY_REPORT_COMPLETED, messagePair);
	}

}
