/*
 * Represents a YouTube video stored as a row of the external attachment table. The inherited
 * columns are handled by ExternalBaseAttachment, and the title, duration, view count, publish date
 * and thumbnail are packed into a JSON string in the extra column. The Cursor constructor unpacks
 * that JSON with org.json, and getContentValues packs it again with Gson under the same keys, so
 * the two must stay in step. The path and type values live only in memory and are not written to
 * the row.
 */
package com.dormeren.smartms.data.item;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.dormeren.smartms.util.StringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideo extends ExternalBaseAttachment implements Serializable {
    public static final int TOP_VIDEO = 0, RECENTLY_USED = 1;
    private static final long serialVersionUID = 4689852760440869005L;
    private static final String TITLE = "title", THUMBNAIL = "thumbnail", DURATION = "duration", NUMBER_OF_VIEWS = "numberOfViews", PUBISHING_DATE = "pubishingDate";
    private String mTitle, mThumbnailUrl, mPublishedAt, mDuration, mNumberOfViews;
    private String mPath;
    private int mType;

    public YoutubeVideo(Cursor cursor) {
        // The base constructor reads the shared columns; this constructor then decodes the extra
        // column. A JSONException abandons decoding at the key that failed, so fields read before
        // it are kept and the rest stay null.
        super(cursor);
        int extraIndex = cursor.getColumnIndex("extra");
        String extra = cursor.getString(extraIndex);
        try {
            JSONObject jsonExtra = new JSONObject(extra);
            mTitle = getNullableString(jsonExtra, TITLE);
            mDuration = getNullableString(jsonExtra, DURATION);
            mNumberOfViews = getNullableString(jsonExtra, NUMBER_OF_VIEWS);
            mPublishedAt = getNullableString(jsonExtra, PUBISHING_DATE);
            mThumbnailUrl = getNullableString(jsonExtra, THUMBNAIL);
        } catch (JSONException e) {
        }
    }

    /**
     * JSONObject.get throws when the key is absent, which aborts the caller's decoding. An
     * explicit JSON null maps to a Java null instead of the string that getString would return.
     */
    private static String getNullableString(JSONObject json, String key) throws JSONException {
        Object value = json.get(key);
        return JSONObject.NULL.equals(value) ? null : json.getString(key);
    }

    public YoutubeVideo() {
    }

    /**
     * Gson's addProperty stores a null field as JSON null, which getNullableString turns back into
     * null when the row is read, so null fields survive a store-and-load round trip.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        JsonObject jsonExtra = new JsonObject();
        jsonExtra.addProperty(TITLE, mTitle);
        jsonExtra.addProperty(DURATION, mDuration);
        jsonExtra.addProperty(NUMBER_OF_VIEWS, mNumberOfViews);
        jsonExtra.addProperty(PUBISHING_DATE, mPublishedAt);
        jsonExtra.addProperty(THUMBNAIL, mThumbnailUrl);
        String extra = jsonExtra.toString();
        values.put("extra", extra);
        return values;
    }

    /**
     * The result depends on how StringUtil.isEmpty treats the id, title, thumbnail and publish
     * date together; the duration and view count play no part.
     */
    public boolean isValid() {
        return !StringUtil.isEmpty(mId, mTitle, mThumbnailUrl, mPublishedAt);
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        this.mId = id;
    }

    public String getPublishedAt() {
        return mPublishedAt;
    }

    public void setPublishedAt(String publishedAt) {
        this.mPublishedAt = publishedAt;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        this.mDuration = duration;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getViews() {
        return mNumberOfViews;
    }

    public void setViews(String nbViews) {
        this.mNumberOfViews = nbViews;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }
}
