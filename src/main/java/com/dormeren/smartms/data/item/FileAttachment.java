/*
 * Attachment that holds a file name on top of the base attachment state and reports the file
 * attachment type. It is Parcelable: writeBundleToParcel puts fileName into a Bundle, and the
 * Parcel constructor reads one Bundle back through readFromBundle. Both methods must use the same
 * key.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.data.db.schema.LocalDB;

public class FileAttachment extends BaseAttachment {

	private String fileName;

	public static final Creator<FileAttachment> CREATOR = new Parcelable.Creator<FileAttachment>() {

		@Override
		public FileAttachment[] newArray(int size) {
			return new FileAttachment[size];
		}

		@Override
		public FileAttachment createFromParcel(Parcel source) {
			return new FileAttachment(source);
		}
	};

	public FileAttachment() {
	}

	public FileAttachment(Parcel in) {
		readFromBundle(in.readBundle(FileAttachment.class.getClassLoader()));
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Runs the superclass read first, then reads fileName; a missing key leaves it null.
	 */
	@Override
	protected void readFromBundle(Bundle val) {
		super.readFromBundle(val);

		fileName = val.getString("fileName");
	}

	@Override
	public int attachmentType() {
		return LocalDB.TableAttachment.TYPE_FILE;
	}

	/**
	 * Returns null for both the extension and the MIME type, so generic files have no default.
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
		FileAttachment fileAttachement = new FileAttachment();
		fileAttachement.setFileName(fileName);
		return fileAttachement;
	}

	@Override
	public void writeBundleToParcel(Bundle val) {
		val.putString("fileName", fileName);
	}

	@Override
	public String toString() {
		return "FileAttachment [fileName=" + fileName + ", toString()=" + super.toString() + "]";
	}

}
