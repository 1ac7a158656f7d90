/*
 * Link attachment holding a URL, a thumbnail, a description, a title and a download status. The
 * status starts at STATUS_DOWNLOAD_NOT_STARTED because an int field defaults to 0. Parceling goes
 * through one Bundle: writeBundleToParcel stores the five fields under keys named after the
 * fields, and readFromBundle reads the same keys after the superclass read.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class LinkAttachment extends BaseAttachment {

	/**
	 * Values for mStatus; setStatus accepts any integer without checking.
	 */
	public static final int STATUS_DOWNLOAD_NOT_STARTED = 0;
	public static final int STATUS_DOWNLOAD_FINISHED = 1;

	private String mLink;
	private String mThumbnailUrl;
	private String mDescription;
	private String mTitle;
	private int mStatus;

	public static final Creator<LinkAttachment> CREATOR = new Parcelable.Creator<LinkAttachment>() {

		@Override
		public LinkAttachment[] newArray(int size) {
			return new LinkAttachment[size];
		}

		@Override
		public LinkAttachment createFromParcel(Parcel source) {
			return new LinkAttachment(source);
		}
	};

	public LinkAttachment() {
	}

	public LinkAttachment(Parcel in) {
		readFromBundle(in.readBundle(LinkAttachment.class.getClassLoader()));
	}


	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		mThumbnailUrl = thumbnailUrl;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	/**
	 * getInt returns 0 for a missing key, so a bundle without mStatus reads as not started;
	 * missing strings become null.
	 */
	@Override
	protected void readFromBundle(Bundle val) {
		super.readFromBundle(val);

		mLink = val.getString("mLink");
		mThumbnailUrl = val.getString("mThumbnailUrl");
		mDescription = val.getString("mDescription");
		mTitle = val.getString("mTitle");
		mStatus = val.getInt("mStatus");
	}

	@Override
	public int attachmentType() {
		return LocalDB.TableAttachment.TYPE_LINK;
	}

	/**
	 * Links have no default extension or MIME type.
	 */
	@Override
	public String defaultExtension() {
		return null;
	}

	@Override
	public String defaultMimeType() {
		return null;
	}

	@Override
	public BaseAttachment createCopy() {

		LinkAttachment linkAttachment = new LinkAttachment();
		linkAttachment.setLink(mLink);
		linkAttachment.setThumbnailUrl(mThumbnailUrl);
		linkAttachment.setDescription(mDescription);
		linkAttachment.setTitle(mTitle);
		linkAttachment.setStatus(mStatus);

		return linkAttachment;
	}

	@Override
	public void writeBundleToParcel(Bundle val) {
		val.putString("mLink", mLink);
		val.putString("mThumbnailUrl", mThumbnailUrl);
		val.putString("mDescription", mDescription);
		val.putString("mTitle", mTitle);
		val.putInt("mStatus", mStatus);
	}
}
