/*
 * GIF attachment holding a path to a low-resolution frame, original and thumbnail URLs, and a GIF
 * identifier. State crosses Parcel boundaries as one Bundle. writeBundleToParcel puts the four
 * strings under fixed keys. The Parcel constructor passes the Bundle it reads to readFromBundle,
 * which calls the superclass first and then reads the same keys.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class GifAttachment extends BaseAttachment {

	private String lowGifFramePath;
	private String originalUrl;
	private String thumbnailUrl;
	private String gifIdentifier;

	/**
	 * Public key string whose value is lowGifFrameFile. The bundle methods here use
	 * lowGifFramePath instead, so the two keys are not interchangeable.
	 */
	public static final String LOW_GIF_FRAME_PATH = "lowGifFrameFile";

	public static final Creator<GifAttachment> CREATOR = new Parcelable.Creator<GifAttachment>() {

		@Override
		public GifAttachment[] newArray(int size) {
			return new GifAttachment[size];
		}

		@Override
		public GifAttachment createFromParcel(Parcel source) {
			return new GifAttachment(source);
		}
	};

	public GifAttachment() {
	}

	public GifAttachment(Parcel in) {
		readFromBundle(in.readBundle(GifAttachment.class.getClassLoader()));
	}

	public String getLowGifFramePath() {
		return lowGifFramePath;
	}

	public void setLowGifFramePath(String lowGifFramePath) {
		this.lowGifFramePath = lowGifFramePath;
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getGifIdentifier() {
		return gifIdentifier;
	}

	public void setGifIdentifier(String gifIdentifier) {
		this.gifIdentifier = gifIdentifier;
	}

	@Override
	public int attachmentType() {
		return LocalDB.TableAttachment.TYPE_GIF;
	}

	/**
	 * Gives GIFs the fixed defaults gif and image/gif.
	 */
	@Override
	public String defaultExtension() {
		return "gif";
	}

	@Override
	public String defaultMimeType() {
		return "image/gif";
	}

	/**
	 * A key absent from the bundle leaves the matching field null.
	 */
	@Override
	protected void readFromBundle(Bundle val) {
		super.readFromBundle(val);

		lowGifFramePath = val.getString("lowGifFramePath");
		originalUrl = val.getString("originalUrl");
		thumbnailUrl = val.getString("thumbnailUrl");
		gifIdentifier = val.getString("gifIdentifier");
	}

	@Override
	public BaseAttachment createCopy() {
		GifAttachment gifAttachment = new GifAttachment();
		gifAttachment.setLowGifFramePath(lowGifFramePath);
		gifAttachment.setOriginalUrl(originalUrl);
		gifAttachment.setThumbnailUrl(thumbnailUrl);
		gifAttachment.setGifIdentifier(gifIdentifier);
		return gifAttachment;
	}

	@Override
	public void writeBundleToParcel(Bundle val) {
		val.putString("lowGifFramePath", lowGifFramePath);
		val.putString("originalUrl", originalUrl);
		val.putString("thumbnailUrl", thumbnailUrl);
		val.putString("gifIdentifier", gifIdentifier);
	}
}
