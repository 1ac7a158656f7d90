/*
 * Audio attachment that adds file name, title, artist and album to the shared attachment fields,
 * and carries them through parcels and copies. The audio fields travel in the same Bundle as the
 * base fields under their own keys. Rows read from a database Cursor fill only the base columns,
 * so these four fields stay null in that case.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class AudioAttachment extends BaseAttachment {
	/**
	 * Android rebuilds instances from a Parcel through this creator, which calls the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<AudioAttachment> CREATOR = new Parcelable.Creator<AudioAttachment>() {
		@Override
		public AudioAttachment createFromParcel(Parcel in) {
			return new AudioAttachment(in);
		}

		@Override
		public AudioAttachment[] newArray(int size) {
			return new AudioAttachment[size];
		}
	};
	private String fileName;
	private String title;
	private String artist;
	private String album;

	public AudioAttachment() {
	}

	/**
	 * The Bundle must be read with this class's loader so the reads in readFromBundle find the
	 * values written by writeToParcel and writeBundleToParcel.
	 */
	public AudioAttachment(Parcel in) {
		readFromBundle(in.readBundle(AudioAttachment.class.getClassLoader()));
	}

	/**
	 * Only the base columns are read from the cursor, so file name, title, artist and album stay
	 * null here.
	 */
	public AudioAttachment(Cursor aCursor) {
		super(aCursor);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	@Override
	public int attachmentType() {
		return LocalDB.TableAttachment.TYPE_AUDIO;
	}

	@Override
	public String defaultExtension() {
		return "mp3";
	}

	@Override
	public String defaultMimeType() {
		// Returning null makes the base getMimeType store "" as the MIME type, and getExtension
		// then falls back to "mp3" from defaultExtension.
		return null;
	}

	@Override
	protected void readFromBundle(Bundle aParcel) {
		super.readFromBundle(aParcel);
		fileName = aParcel.getString("fileName");
		title = aParcel.getString("title");
		artist = aParcel.getString("artist");
		album = aParcel.getString("album");
	}

	@Override
	public BaseAttachment createCopy() {
		AudioAttachment lAudioAttachment = new AudioAttachment();
		lAudioAttachment.setFileName(fileName);
		lAudioAttachment.setTitle(title);
		lAudioAttachment.setArtist(artist);
		lAudioAttachment.setAlbum(album);
		return lAudioAttachment;
	}

	@Override
	public void writeBundleToParcel(Bundle aParcel) {
		aParcel.putString("fileName", fileName);
		aParcel.putString("title", title);
		aParcel.putString("artist", artist);
		aParcel.putString("album", album);
	}

	@Override
	public String toString() {
		return "AudioAttachment [fileName=" + fileName + ", title=" + title + ", artist=" + artist + ", album="
				+ album + ", toString()=" + super.toString() + "]";
	}
}
