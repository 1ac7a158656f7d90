/*
 * A news-link attachment holding a title, source, description, date, URL and preview image URL. It
 * is usually copied from a NewsSearchItem. It reports the news attachment type and has no file
 * extension or MIME type. For parceling, writeBundleToParcel writes six string keys and
 * readFromBundle reads the same six keys after the base class has read its own.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class NewsAttachment extends BaseAttachment {

	/**
	 * The bundle methods below use literal keys, not these constants. Only URL and PREVIEW_URL
	 * have the same value as the keys used there.
	 */
	public static final String TITLE           = "title";
	public static final String SOURCE          = "source";
	public static final String DESCRIPTION     = "description";
	public static final String DATE            = "date";
	public static final String URL             = "mUrl";
	public static final String PREVIEW_URL     = "mPreviewUrl";


	private String mTitle;
	private String mSource;
	private String mDescription;
	private String mDate;
	private String mUrl;
	private String mPreviewUrl;

	public NewsAttachment() {

	}

	public NewsAttachment(NewsSearchItem newsSearchItem) {
		// no item: leave the attachment empty
		if(newsSearchItem==null){
			return;
		}
		// The search item's thumbnail URL becomes the preview URL. Its thumbnail path and type are
		// not carried over.
		this.mTitle = newsSearchItem.getTitle();
		this.mSource = newsSearchItem.getSource();
		this.mDescription = newsSearchItem.getDescription();
		this.mDate = newsSearchItem.getDate();
		this.mUrl = newsSearchItem.getUrl();
		this.mPreviewUrl = newsSearchItem.getThumbnailUrl();
	}

	/**
	 * Used by CREATOR. The class loader is handed to the Bundle when it is read.
	 */
	public NewsAttachment(Parcel in) {
		Bundle bundle = in.readBundle(NewsAttachment.class.getClassLoader());
		readFromBundle(bundle);
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getSource() {
		return mSource;
	}

	public void setSource(String source) {
		this.mSource = source;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		this.mDate = date;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public String getPreviewUrl() {
		return mPreviewUrl;
	}

	public void setPreviewUrl(String previewUrl) {
		this.mPreviewUrl = previewUrl;
	}

	@Override
	protected void readFromBundle(Bundle bundle) {
		// The base class reads its fields first, then the six news keys written by
		// writeBundleToParcel are read.
		super.readFromBundle(bundle);

		mTitle = bundle.getString("mTitle");
		mSource = bundle.getString("mSource");
		mDescription = bundle.getString("mDescription");
		mDate = bundle.getString("mDate");
		mUrl = bundle.getString("mUrl");
		mPreviewUrl = bundle.getString("mPreviewUrl");

	}

	@Override
	public int attachmentType() {
		return LocalDB.TableAttachment.TYPE_NEWS;
	}

	@Override
	public String defaultExtension() {
		// News attachments have no file, so both the extension and the MIME type are null.
		return null;
	}

	@Override
	public String defaultMimeType() {
		return null;
	}

	@Override
	public BaseAttachment createCopy() {
		NewsAttachment copy = new NewsAttachment();
		copy.setTitle(mTitle);
		copy.setSource(mSource);
		copy.setDescription(mDescription);
		copy.setDate(mDate);
		copy.setUrl(mUrl);
		copy.setPreviewUrl(mPreviewUrl);
		return copy;
	}

	@Override
	public void writeBundleToParcel(Bundle out) {
		out.putString("mTitle", mTitle);
		out.putString("mSource", mSource);
		out.putString("mDescription", mDescription);
		out.putString("mDate", mDate);
		out.putString("mUrl", mUrl);
		out.putString("mPreviewUrl", mPreviewUrl);

	}

	/**
	 * Android requires this public static creator to rebuild parceled attachments.
	 */
	public static final Parcelable.Creator<NewsAttachment> CREATOR = new Parcelable.Creator<NewsAttachment>() {

		public NewsAttachment[] newArray(int size) {
			return new NewsAttachment[size];
		}

		public NewsAttachment createFromParcel(Parcel in) {
			return new NewsAttachment(in);
		}
	};


}
