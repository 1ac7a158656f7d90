/*
 * Common state and behaviour for message attachments: identifiers, paths, size, transfer progress,
 * status and MIME type, with subclasses giving the type code, default extension, default MIME type
 * and copy. Data enters from a database Cursor, a Parcel or setters, and leaves as ContentValues,
 * a Parcel or a copy. Parcelling is template-based: writeToParcel and readFromBundle handle the
 * base fields in one Bundle, and subclasses add their own keys through writeBundleToParcel and an
 * overriding readFromBundle that first calls this one. The getters for type and MIME type fill
 * their fields from the subclass defaults on read.
 */
package com.dormeren.smartms.data.item;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public abstract class BaseAttachment extends Item implements Parcelable {
	public static final int IMAGE_TYPE_PICTURE = 1;
	public static final int IMAGE_TYPE_LOGO = 2;

	/**
	 * Values for transferType: direction of the transfer, with a separate code for contact
	 * downloads.
	 */
	public static final int TRANSFER_TYPE_UPLOAD = 0;
	public static final int TRANSFER_TYPE_DOWNLOAD = 1;
	public static final int TRANSFER_TYPE_CONTACT_DOWNLOAD = 2;

	/**
	 * Values for attachmentStatus, from the initial state through waiting, transfer and pending to
	 * failed or success.
	 */
	public static final int STATUS_INITIAL = 0;
	public static final int STATUS_WAITING = 1;
	public static final int STATUS_TRANSFER = 2;
	public static final int STATUS_PENDING = 3;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_SUCCESS = 5;

	public static final String THUMBNAIL_EXTENSION = "_thumb.jpg";
	public static final String JPG_EXTENSION = ".jpg";
	public static final String GIF_EXTENSION = ".gif";
	/**
	 * Used by getExtension as the last fallback when neither the MIME type nor the subclass
	 * default gives an extension.
	 */
	private final static String TEMP_EXTENSION = "temp";

	private final static String TAG = Logger.getTagForClass(BaseAttachment.class);

	protected int imageType;
	protected String messageId;
	protected int transferType;
	protected String serverId;
	protected String mimeType;
	protected String thumbnailPath;
	protected String attachmentPath;
	protected long attachmentSize;
	protected int attachmentStatus;
	protected long bytesTransfered;
	protected String attachmentId;
	protected int attachmentType;
	protected String extra;

	public BaseAttachment() {
	}

	/**
	 * Looks up each column by name in the cursor's current row, so the query must select these
	 * columns; imageType, messageId and thumbnailPath are not read here and keep their defaults.
	 */
	public BaseAttachment(Cursor aCursor) {
		int lAttachmentServerIdIndex = aCursor.getColumnIndex("server_id");
		serverId = aCursor.getString(lAttachmentServerIdIndex);
		int lAttachmentIdIndex = aCursor.getColumnIndex("attachment_id");
		attachmentId = aCursor.getString(lAttachmentIdIndex);
		int lTransferTypeIndex = aCursor.getColumnIndex("transfer_type");
		transferType = aCursor.getInt(lTransferTypeIndex);
		int lAttachmentStatusIndex = aCursor.getColumnIndex("attachment_status");
		attachmentStatus = aCursor.getInt(lAttachmentStatusIndex);
		int lAttachmentPathIndex = aCursor.getColumnIndex("original_path");
		attachmentPath = aCursor.getString(lAttachmentPathIndex);
		int lAttachmentSizeIndex = aCursor.getColumnIndex("attachment_size");
		attachmentSize = aCursor.getLong(lAttachmentSizeIndex);
		int lBytesTransferedIndex = aCursor.getColumnIndex("bytes_transfered");
		bytesTransfered = aCursor.getLong(lBytesTransferedIndex);
		int lAttachmentTypeIndex = aCursor.getColumnIndex("type");
		attachmentType = aCursor.getInt(lAttachmentTypeIndex);
		int lExtraIndex = aCursor.getColumnIndex("extra");
		extra = aCursor.getString(lExtraIndex);
		int lMimeTypeIndex = aCursor.getColumnIndex("attachment_mime_type");
		mimeType = aCursor.getString(lMimeTypeIndex);
	}

	/**
	 * Builds the values for a database row through the getters rather than the fields. As a result
	 * the type comes from the subclass and the MIME type is never null.
	 */
	public ContentValues getContentValues() {
		ContentValues lValues = new ContentValues();
		lValues.put("type", getAttachmentType());
		lValues.put("thumbnail_path", getThumbnailPath());
		lValues.put("original_path", getAttachmentPath());
		lValues.put("attachment_size", getAttachmentSize());
		lValues.put("attachment_status", getAttachmentStatus());
		lValues.put("bytes_transfered", getBytesTransfered());
		lValues.put("transfer_type", getTransferType());
		lValues.put("server_id", getServerId());
		lValues.put("attachment_mime_type", getMimeType());
		return lValues;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}

	public long getAttachmentSize() {
		return attachmentSize;
	}

	public void setAttachmentSize(long attachmentSize) {
		this.attachmentSize = attachmentSize;
	}

	public int getAttachmentStatus() {
		return attachmentStatus;
	}

	public void setAttachmentStatus(int attachmentStatus) {
		this.attachmentStatus = attachmentStatus;
	}

	public long getBytesTransfered() {
		return bytesTransfered;
	}

	public void setBytesTransfered(long bytesTransfered) {
		this.bytesTransfered = bytesTransfered;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public int getAttachmentType() {
		// Overwrites the stored code with the subclass constant, so a value from a cursor, parcel
		// or setAttachmentType is replaced on the first read.
		attachmentType = attachmentType();
		return attachmentType;
	}

	public void setAttachmentType(int attachmentType) {
		this.attachmentType = attachmentType;
	}

	public abstract int attachmentType();

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public void setMessageId(String aMessageId) {
		messageId = aMessageId;
	}

	public String getMessageId() {
		return messageId;
	}

	public int getTransferType() {
		return transferType;
	}

	public void setTransferType(int transferType) {
		this.transferType = transferType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		// Falls back to the subclass default and caches it in the field; with no default it stores
		// "", so callers get a non-null string and later calls skip the lookup.
		if (StringUtil.isEmpty(mimeType)) {
			String lDefaultMimeType = defaultMimeType();
			if (StringUtil.isEmpty(lDefaultMimeType)) {
				mimeType = "";
			} else {
				mimeType = lDefaultMimeType;
			}
		}

		return mimeType;
	}

	/**
	 * Picks the extension in three steps. First it maps the MIME type through the platform
	 * MimeTypeMap, then it uses the subclass default, and last it uses "temp". For a calendar
	 * attachment with no stored type, "text/calendar" is tried first and "ics" is used only if the
	 * map has no entry.
	 */
	public String getExtension() {
		String lExtension = null;
		if (!StringUtil.isEmpty(getMimeType())) {
			lExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType());
		}
		if (StringUtil.isEmpty(lExtension)) {
			lExtension = defaultExtension();
			if (StringUtil.isEmpty(lExtension)) {
				lExtension = TEMP_EXTENSION;
			}
		}

		return lExtension;
	}

	public abstract String defaultMimeType();

	public abstract String defaultExtension();

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Puts the base fields into one Bundle, lets the subclass add its keys to the same Bundle, and
	 * writes it as a single parcel entry; a subclass key equal to a base key replaces the base
	 * value.
	 */
	@Override
	public void writeToParcel(Parcel aOut, int aFlags) {
		Bundle lBundle = new Bundle();

		lBundle.putInt("imageType", imageType);
		lBundle.putString("messageId", messageId);
		lBundle.putInt("transferType", transferType);
		lBundle.putString("serverId", serverId);
		lBundle.putString("mimeType", mimeType);
		lBundle.putString("thumbnailPath", thumbnailPath);
		lBundle.putString("attachmentPath", attachmentPath);
		lBundle.putLong("attachmentSize", attachmentSize);
		lBundle.putInt("attachmentStatus", attachmentStatus);
		lBundle.putLong("bytesTransfered", bytesTransfered);
		lBundle.putString("attachmentId", attachmentId);
		lBundle.putInt("attachmentType", attachmentType);

		writeBundleToParcel(lBundle);

		aOut.writeBundle(lBundle);
	}


	/**
	 * Mirrors writeToParcel key by key; missing keys give 0 or null, so any renamed key must
	 * change in both methods.
	 */
	protected void readFromBundle(Bundle aParcel) {
		imageType = aParcel.getInt("imageType");
		messageId = aParcel.getString("messageId");
		transferType = aParcel.getInt("transferType");
		serverId = aParcel.getString("serverId");
		mimeType = aParcel.getString("mimeType");
		thumbnailPath = aParcel.getString("thumbnailPath");
		attachmentPath = aParcel.getString("attachmentPath");
		attachmentSize = aParcel.getLong("attachmentSize");
		attachmentStatus = aParcel.getInt("attachmentStatus");
		bytesTransfered = aParcel.getLong("bytesTransfered");
		attachmentId = aParcel.getString("attachmentId");
		attachmentType = aParcel.getInt("attachmentType");
	}

	/**
	 * Creates a copy of the attachment, or returns this one if the subclass gives no copy
	 */
	public BaseAttachment copy() {
		// The subclass builds its instance and copies its own fields; the shared fields are then
		// copied here.
		BaseAttachment lCopy = createCopy();

		if (lCopy == null) {
			Logger.w(TAG, "copy : you must initialize your own object in createCopys method !");
		} else {
			lCopy.setImageType(imageType);
			lCopy.setMessageId(messageId);
			lCopy.setTransferType(transferType);
			lCopy.setServerId(serverId);
			lCopy.setMimeType(mimeType);
			lCopy.setThumbnailPath(thumbnailPath);
			lCopy.setAttachmentPath(attachmentPath);
			lCopy.setAttachmentSize(attachmentSize);
			lCopy.setAttachmentStatus(attachmentStatus);
			lCopy.setBytesTransfered(bytesTransfered);
			lCopy.setAttachmentId(attachmentId);
			lCopy.setAttachmentType(attachmentType);

			return lCopy;
		}

		// When the subclass returns null, the warning is logged and the same instance comes back,
		// so callers may end up sharing and changing the original.
		return this;
	}

	public abstract BaseAttachment createCopy();

	public abstract void writeBundleToParcel(Bundle aParcel);

	@Override
	public String toString() {
		return "BaseAttachment [imageType=" + imageType + ", messageId=" + messageId + ", transferType="
				+ transferType + ", serverId=" + serverId + ", mimeType=" + mimeType + ", thumbnailPath="
				+ thumbnailPath + ", attachmentPath=" + attachmentPath + ", attachmentSize=" + attachmentSize
				+ ", attachmentStatus=" + attachmentStatus + ", bytesTransfered=" + bytesTransfered
				+ ", attachmentId=" + attachmentId + ", attachmentType=" + attachmentType + ", extra=" + extra + "]";
	}


}
