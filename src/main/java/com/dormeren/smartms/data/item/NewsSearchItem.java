/*
 * A single news search result that extends ExternalBaseAttachment and is also Serializable.
 * getContentValues adds the base values plus an "extra" column holding a JSON object of seven
 * fields. The cursor constructor reads the base columns and then six of those fields back. The
 * type field separates top news (TOP_NEWS, 0) from recently used items (RECENTLY_USED_TYPE, 1).
 */
package com.dormeren.smartms.data.item;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsSearchItem extends ExternalBaseAttachment implements Serializable{
	
	private String mTotalResult;

	private String mTitle;
	
	private String mUrl;
	
	private String mSource;
	
	private String mDescription;
	
	private String mDate;
	
	private String mThumbnailPath;
	
	private String mThumbnailUrl;
	
	/**
	 * Holds TOP_NEWS or RECENTLY_USED_TYPE.
	 */
	private int mType;
	
	public static final int TOP_NEWS = 0;
	public static final int RECENTLY_USED_TYPE = 1;
	
	private static final String THUMBNAIL_PATH="thumbnailPath";
	
	private static final String THUMBNAIL_URL="thumbnailUrl";
	
	private static final String TYPE="type";
	
	private static final String TITLE="title";
	
	private static final String URL="url";
	
	private static final String SOURCE="source";
	
	private static final String DATE="date";
	
	/**
	 * A fixed id, so serialized forms stay compatible as long as this value is unchanged.
	 */
	private static final long serialVersionUID = -4931953170827404962L;

	public NewsSearchItem() {
		
	}
	
	@Override
	public ContentValues getContentValues() {
		// Starts from the base class values, so the "extra" column is added alongside them rather
		// than replacing them.
		ContentValues values = super.getContentValues();
		
		JsonObject extra = new JsonObject();
		
		extra.addProperty(TITLE, mTitle);
		extra.addProperty(URL, mUrl);
		extra.addProperty(THUMBNAIL_PATH, mThumbnailPath);
		extra.addProperty(THUMBNAIL_URL, mThumbnailUrl);
		// Type is stored as a JSON number. All other properties are stored as strings.
		extra.addProperty(TYPE, mType);
		extra.addProperty(DATE, mDate);
		extra.addProperty(SOURCE, mSource);
		
		String jsonString = extra.toString();
		values.put("extra", jsonString);
		
		return values;
	}
	
	/**
	 * Reads back the "extra" JSON. mTotalResult and mDescription are not in it and mType is not
	 * read from it, so all three keep their defaults.
	 */
	public NewsSearchItem(Cursor cursor) {
		// Base columns are read first, then the "extra" column of the same row.
		super(cursor);
		int columnIndex = cursor.getColumnIndex("extra");
		String extra = cursor.getString(columnIndex);
		
		try {
			
			JSONObject extraJson = new JSONObject(extra);
			
			// getString throws when a key is absent, which ends reading at that point. For
			// example, if "date" is missing, the title, URL and source are set, while the date and
			// both thumbnail fields stay null.
			mTitle = extraJson.getString(TITLE);
			
			mUrl = extraJson.getString(URL);
			
			mSource = extraJson.getString(SOURCE);
			
			mDate = extraJson.getString(DATE);
			
			mThumbnailUrl = extraJson.getString(THUMBNAIL_URL);
			mThumbnailPath=extraJson.getString(THUMBNAIL_PATH);
		
		} catch (JSONException e) {
		}
	}

	public String getTotalResult() {
		return mTotalResult;
	}


	public void setTotalResult(String totalResult) {
		this.mTotalResult = totalResult;
	}
	

	public String getTitle() {
		return mTitle;
	}


	public void setTitle(String title) {
		this.mTitle = title;
	}


	public String getUrl() {
		return mUrl;
	}


	public void setUrl(String url) {
		this.mUrl = url;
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


	public String getThumbnailPath() {
		return mThumbnailPath;
	}


	public void setThumbnailPath(String thumbnailLink) {
		this.mThumbnailPath = thumbnailLink;
	}
	
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl = thumbnailUrl;
	}

	@Override
	public String toString() {
		// mType is not included in this text.
		return "NewsSearchItem [mTotalResult=" + mTotalResult + ", mTitle="+ mTitle + ", mUrl=" + mUrl + ", mSource=" + mSource + ", mDescription="+ mDescription + ", mDate=" + mDate + ", mThumbnailPath="+ mThumbnailPath + ", mThumbnailUrl=" + mThumbnailUrl + "]";
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}
	

}
