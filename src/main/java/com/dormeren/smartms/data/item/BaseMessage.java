/*
 * Common fields for messages: uuid, local and thread ids, box, recipient and message type codes,
 * read flag, server and local dates, a fallback uuid and delivery recipients. The fields are
 * protected and are set through methods prefixed with an underscore, while getters keep plain
 * names. Subclasses supply the parcel handling, since no CREATOR is declared here.
 */
package com.dormeren.smartms.data.item;

import android.annotation.SuppressLint;
import android.os.Parcelable;

import java.util.List;

/**
 * The lint rule that asks every Parcelable for a CREATOR field is suppressed because this class is
 * abstract and cannot be created from a parcel.
 */
@SuppressLint("ParcelCreator")
public abstract class BaseMessage extends Item implements Parcelable {

	public static final int BOX_TYPE_INBOX = 1;
	public static final int BOX_TYPE_SENT = 2;
	public static final int BOX_TYPE_DRAFT = 3;
	public static final int BOX_TYPE_OUTBOX = 4;
	public static final int BOX_TYPE_FAILED = 5;
	public static final int BOX_TYPE_QUEUED = 6;

	/**
	 * Values for mRecipientType: one-to-one or one-to-many recipients, in MGM, normal or, for
	 * one-to-many only, hybrid form.
	 */
	public static final int RECIPIENT_TYPE_ONE_TO_ONE_MGM = 0;
	public static final int RECIPIENT_TYPE_ONE_TO_ONE_NORMAL = 1;
	public static final int RECIPIENT_TYPE_ONE_TO_MANY_MGM = 2;
	public static final int RECIPIENT_TYPE_ONE_TO_MANY_NORMAL = 3;
	public static final int RECIPIENT_TYPE_ONE_TO_MANY_HYBRID = 4;

	/**
	 * Call event codes grouped by direction: incoming, outgoing and missed. Each group covers live
	 * and PoC calls, in audio and video.
	 */
	public static final int INCOMING_LIVE_AUDIO = 1;
	public static final int INCOMING_LIVE_VIDEO = 2;
	public static final int INCOMING_POC_AUDIO = 3;
	public static final int INCOMING_POC_VIDEO = 4;
	public static final int OUTGOING_LIVE_AUDIO = 5;
	public static final int OUTGOING_LIVE_VIDEO = 6;
	public static final int OUTGOING_POC_AUDIO = 7;
	public static final int OUTGOING_POC_VIDEO = 8;
	public static final int MISSED_CALL_LIVE_AUDIO = 9;
	public static final int MISSED_CALL_LIVE_VIDEO = 10;
	public static final int MISSED_CALL_POC_AUDIO = 11;
	public static final int MISSED_CALL_POC_VIDEO = 12;

	/**
	 * Suffix that marks a uuid as the one used by a duplicate of a message sent to oneself.
	 */
	public static final String UUID_SELF_DUPLICATE_SUFFIX = "-dup";

	protected int mRecipientType;

	protected String mUuid;

	protected String mId;

	protected String mThreadId;

	protected int mMessageType;

	protected String mFallbackUuid;
	/**
	 * Value might be one of: {@link #BOX_TYPE_INBOX} {@link #BOX_TYPE_SENT} {@link #BOX_TYPE_DRAFT}
	 * {@link #BOX_TYPE_OUTBOX} {@link #BOX_TYPE_FAILED} {@link #BOX_TYPE_QUEUED}
	 */
	protected int mBoxType;
	protected boolean mRead;

	protected String mServerDate;

	protected String mLocalDate;

	protected List<MessageDelivery> deliveryRecipients;

	public int getRecipientType() {
		return mRecipientType;
	}

	public void _setRecipientType(int aRecipientType) {
		mRecipientType = aRecipientType;
	}

	public String getUuid() {
		return mUuid;
	}

	public void _setUuid(String aUuid) {
		mUuid = aUuid;
	}

	public String getId() {
		return mId;
	}

	/**
	 * The parameter is the local id, stored in the same field that getId returns.
	 */
	public void _setId(String aLocalId) {
		this.mId = aLocalId;
	}

	public String getThreadId() {
		return mThreadId;
	}

	public void _setThreadId(String aThreadId) {
		mThreadId = aThreadId;
	}

	public int getBoxType() {
		return mBoxType;
	}

	public void _setBoxType(int aBoxType) {
		mBoxType = aBoxType;
	}

	public boolean isRead() {
		return mRead;
	}

	public void _setRead(boolean aRead) {
		mRead = aRead;
	}

	public String getServerDate() {
		return mServerDate;
	}

	public void _setServerDate(String aServerDate) {
		mServerDate = aServerDate;
	}

	public int getMessageType() {
		return mMessageType;
	}

	public void _setMessageType(int aMessageType) {
		mMessageType = aMessageType;
	}

	public void _setFallbackUuid(String aFallbackUuid) {
		mFallbackUuid = aFallbackUuid;
	}

	public String getFallbackUuid() {
		return mFallbackUuid;
	}

	public String getLocalDate() {
		return mLocalDate;
	}

	public void _setLocalDate(String aLocalDate) {
		mLocalDate = aLocalDate;
	}

	/**
	 * The list is kept by reference and is not copied.
	 */
	public void setDeliveryRecipients(List<MessageDelivery> aDeliveryRecipients) {
		this.deliveryRecipients = aDeliveryRecipients;
	}
}
