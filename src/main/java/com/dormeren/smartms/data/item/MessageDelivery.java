/*
 * A per-recipient delivery record for a message. It is either built empty and filled through
 * setters, or read from one database cursor row whose columns are named in the cursor constructor.
 * The status is kept as one of four int codes. The stored fail-reason key is turned into
 * user-facing text only when getDisplayFailReason is called with a Context.
 */
package com.dormeren.smartms.data.item;

import android.content.Context;
import android.database.Cursor;

import com.dormeren.smartms.network.sip.SipMessageError;

public class MessageDelivery {

	/**
	 * Status codes stored in the "delivery" column. A new object starts at DELIVERY_PENDING (-1)
	 * until a setter or the cursor row sets another code.
	 */
	public static final int DELIVERY_PENDING    = -1;
	public static final int DELIVERY_SUCCESS    = 0;
	public static final int DELIVERY_FAIL       = 1;
	public static final int DELIVERY_SERVER_SUCCESS       = 2;
	private String id;

	private String messageId;
	
	private String recipientAddress;
	
	private String localDate;
	
	private String serverDate;
	
	private int delivery = DELIVERY_PENDING;
	
	private String failReason;
	
	private String fallbackUuid;
		
	public MessageDelivery(){
		
	}
	
	/**
	 * The cursor must already be positioned on a row that has all eight columns named below.
	 * Columns are found by name, so their order in the query does not matter.
	 */
	public MessageDelivery(Cursor cursor) {
		int idColumnIndex = cursor.getColumnIndex("delivery_id");
		String id = cursor.getString(idColumnIndex);

		int messageIdColumnIndex = cursor.getColumnIndex("ref_message_id");
		// The message reference is read as a number and kept as text, so a stored 42 becomes the
		// string "42".
		long messageId = cursor.getLong(messageIdColumnIndex);

		int recipientColumnIndex = cursor.getColumnIndex("address");
		String recipientAddress = cursor.getString(recipientColumnIndex);

		int deliveryColumnIndex = cursor.getColumnIndex("delivery");
		int delivery = cursor.getInt(deliveryColumnIndex);

		int serverDateColumnIndex = cursor.getColumnIndex("delivery_server_date");
		String serverDate = cursor.getString(serverDateColumnIndex);
		
		int failReasonIndex = cursor.getColumnIndex("fail_reason");
		String failReason = cursor.getString(failReasonIndex);
		
		int localDateColumnIndex = cursor.getColumnIndex("delivery_local_date");
		String localDate = cursor.getString(localDateColumnIndex);
		
		int fallBackUUIDColumnIndex = cursor.getColumnIndex("delivery_fallback_uuid");
		String fallBackUUID = cursor.getString(fallBackUUIDColumnIndex);
		
		this.recipientAddress = recipientAddress;
		this.id = id;
		this.serverDate = serverDate;
		this.localDate = localDate;
		this.delivery = delivery;
		this.failReason = failReason;
		this.fallbackUuid = fallBackUUID;
		
		this.messageId = String.valueOf(messageId);
	
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getRecipientAddress() {
		return recipientAddress;
	}

	public void setRecipientAddress(String recipientAddress) {
		this.recipientAddress = recipientAddress;
	}

	public String getLocalDate() {
		return localDate;
	}

	public void setLocalDate(String localDate) {
		this.localDate = localDate;
	}

	public String getServerDate() {
		return serverDate;
	}

	public void setServerDate(String serverDate) {
		this.serverDate = serverDate;
	}


	public int getDelivery() {
		return delivery;
	}

	public void setDelivery(int delivery) {
		this.delivery = delivery;
	}

	public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	public String getFallbackUuid() {
		return fallbackUuid;
	}

	public void setFallbackUuid(String fallbackUuid) {
		this.fallbackUuid = fallbackUuid;
	}

	@Override
	public String toString() {
		// fallbackUuid is not included in this text.
		return "MessageDelivery [id=" + id + ", messageId=" + messageId + ", recipientAddress=" + recipientAddress
				+ ", localDate=" + localDate + ", serverDate=" + serverDate + ", delivery=" + delivery + ", failReason="
				+ failReason + "]";
	}
	
	public String getDisplayFailReason(Context context){
		// The stored reason is used as a key into the SIP error map, which yields a string
		// resource id. A reason with no entry in the map gives an empty string instead of a lookup
		// failure.
		Integer failReasonResId = SipMessageError.ErrorkeyMap.get(failReason);
		return failReasonResId==null ? "" : context.getString(failReasonResId);
	}

}
