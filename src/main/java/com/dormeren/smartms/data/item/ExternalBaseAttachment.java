/*
 * Holds the state of an attachment from an external provider: a row id, a provider and an
 * identifier. Subclasses build an instance from a database cursor row through the Cursor
 * constructor, and getContentValues turns it back into column values for writing. Subclasses
 * extend both to add their own columns.
 */
package com.dormeren.smartms.data.item;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public abstract class ExternalBaseAttachment implements Serializable{

	private static final long serialVersionUID = -9053895993915606145L;
	protected String mId;
	protected String mProvider;
	protected String mIdentifier;

	public ExternalBaseAttachment() {

	}

	/**
	 * Columns are looked up by name, so the cursor's query must include attachment_id,
	 * attachment_provider and identifier.
	 */
	public ExternalBaseAttachment(Cursor cursor) {
		int idColumnIndex = cursor.getColumnIndex("attachment_id");
		mId = cursor.getString(idColumnIndex);

		int providerColumnIndex = cursor.getColumnIndex("attachment_provider");
		mProvider = cursor.getString(providerColumnIndex);

		int identifierColumnIndex = cursor.getColumnIndex("identifier");
		mIdentifier = cursor.getString(identifierColumnIndex);
	}

	/**
	 * The id read from attachment_id is not put here; only provider and identifier are written.
	 */
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put("attachment_provider", mProvider);
		contentValues.put("identifier", mIdentifier);
		return contentValues;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setProvider(String provider) {
		mProvider = provider;
	}

	public String getProvider() {
		return mProvider;
	}

	public void setIdentifier(String identifier) {
		mIdentifier = identifier;
	}

	public String getIdentifier() {
		return mIdentifier;
	}
}
