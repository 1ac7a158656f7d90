/*
 * An image search result that can be stored as a database row and rebuilt from one. It adds
 * original and thumbnail URLs and an integer type to the external attachment. getContentValues
 * writes the two URLs into a JSON extra column under the private keys originalUrl and
 * thumbnailUrl, and the Cursor constructor parses those same keys back.
 */
package com.dormeren.smartms.data.item;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSearchItem extends ExternalBaseAttachment implements Serializable {

    public static final int RECENTLY_USED = 1;

    private static final long serialVersionUID = 1L;
    private static final String THUMBNAIL_URL = "thumbnailUrl";
    private static final String ORIGINAL_URL = "originalUrl";

    /**
     * mType is not part of the stored row.
     */
    private int mType;
    private String originalUrl;
    private String thumbnailUrl;

    public ImageSearchItem() {

    }

    /**
     * A JSONException from malformed extra text or a missing key is swallowed. Because originalUrl
     * is read first, its absence leaves both URLs null.
     */
    public ImageSearchItem(Cursor cursor) {
        super(cursor);

        int extraColumnIndex = cursor.getColumnIndex("extra");
        String extra = cursor.getString(extraColumnIndex);
        try {
            JSONObject extraJsonObject = new JSONObject(extra);
            originalUrl = extraJsonObject.getString(ImageSearchItem.ORIGINAL_URL);
            thumbnailUrl = extraJsonObject.getString(ImageSearchItem.THUMBNAIL_URL);
        } catch (JSONException e) {
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();

        JsonObject imageJsonObject = new JsonObject();

        imageJsonObject.addProperty(ImageSearchItem.ORIGINAL_URL, originalUrl);
        imageJsonObject.addProperty(ImageSearchItem.THUMBNAIL_URL, thumbnailUrl);

        String extra = imageJsonObject.toString();
        contentValues.put("extra", extra);

        return contentValues;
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

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }
}
