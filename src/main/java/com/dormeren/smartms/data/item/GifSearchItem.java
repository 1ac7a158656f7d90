/*
 * A GIF search result that can be stored as a row and read back. It extends the external
 * attachment with original, downsampled and still URLs plus an integer type. getContentValues adds
 * an extra column holding a JSON object with the original and thumbnail URLs, and the Cursor
 * constructor parses that same JSON. The public tag constants are JSON key names; this class uses
 * only ORIGINAL_URL and THUMBNAIL_URL.
 */
package com.dormeren.smartms.data.item;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

import java.io.Serializable;

import org.json.JSONObject;

public class GifSearchItem extends ExternalBaseAttachment implements Serializable {

    public static final int RECENTLY_USED = 1;
    public static final String DATA_TAG = "data";
    public static final String OFFSET_TAG = "offset";
    public static final String TOTAL_COUNT_TAG = "total_count";
    public static final String COUNT_TAG = "count";
    public static final String PAGINATION_TAG = "pagination";
    public static final String STATUS_TAG = "status";
    public static final String IMAGES_TAG = "images";
    public static final String FIXED_WIDTH_DOWNSAMPLED_TAG = "fixed_width_downsampled";
    public static final String FIXED_WIDTH_STILL_TAG = "fixed_width_still";
    public static final String ORIGINAL_TAG = "original";
    public static final String ID_TAG = "id";
    public static final String THUMBNAIL_URL = "thumbnail_url";
    public static final String META_TAG = "meta";
    public static final String URL_TAG = "url";

    public static final String ORIGINAL_URL = "original_url";
    private static final long serialVersionUID = -2037075100098935127L;
    /**
     * URL du contenu de la GIF
     */
    private String gifOriginalUrl;
    private String fixedWidthDownUrl;
    private String fixedWidthStillUrl;
    private int type;

    public GifSearchItem() {
    }

    /**
     * Any exception while parsing is swallowed, whether from a null or malformed extra or a
     * missing key, and fields not yet assigned stay null. Keys are read in order, so a missing
     * original_url leaves all three URLs null.
     */
    public GifSearchItem(Cursor cursor) {
        super(cursor);

        int extraColumnIndex = cursor.getColumnIndex("extra");
        String extra = cursor.getString(extraColumnIndex);
        try {
            JSONObject extraJsonObject = new JSONObject(extra);
            gifOriginalUrl = extraJsonObject.getString(GifSearchItem.ORIGINAL_URL);
            // Only the thumbnail URL is stored, so it serves for both fixed width URLs
            fixedWidthDownUrl = extraJsonObject.getString(GifSearchItem.THUMBNAIL_URL);
            fixedWidthStillUrl = extraJsonObject.getString(GifSearchItem.THUMBNAIL_URL);
        } catch (Exception e) {
        }
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues contentValues = super.getContentValues();

        JsonObject imageJsonObject = new JsonObject();

        imageJsonObject.addProperty(GifSearchItem.ORIGINAL_URL, gifOriginalUrl);
        imageJsonObject.addProperty(GifSearchItem.THUMBNAIL_URL, fixedWidthDownUrl);

        String extra = imageJsonObject.toString();
        contentValues.put("extra", extra);

        return contentValues;
    }

    public String getGifOriginalUrl() {
        return gifOriginalUrl;
    }

    public void setGifOriginalUrl(String gifOriginalUrl) {
        this.gifOriginalUrl = gifOriginalUrl;
    }

    public String getFixedWidthDownUrl() {
        return fixedWidthDownUrl;
    }

    public void setFixedWidthDownUrl(String fixedWidthDownUrl) {
        this.fixedWidthDownUrl = fixedWidthDownUrl;
    }

    public String getFixedWidthStillUrl() {
        return fixedWidthStillUrl;
    }

    public void setFixedWidthStillUrl(String fixedWidthStillUrl) {
        this.fixedWidthStillUrl = fixedWidthStillUrl;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
