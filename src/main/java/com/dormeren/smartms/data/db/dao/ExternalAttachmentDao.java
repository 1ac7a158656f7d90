/*
 * Stores recently used external attachments in the external_attachments table and reads them back
 * by provider. The insert writes a row from the attachment's own ContentValues. Four query methods
 * share one SQL text and differ only in the provider key they bind and in the item type built from
 * each row, which they mark as recently used. A count query checks whether an identifier is
 * already stored for a provider, and a delete clears a provider's rows.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormeren.smartms.data.item.ExternalBaseAttachment;
import com.dormeren.smartms.data.item.GifSearchItem;
import com.dormeren.smartms.data.item.ImageSearchItem;
import com.dormeren.smartms.data.item.NewsSearchItem;
import com.dormeren.smartms.data.item.YoutubeVideo;
import com.dormeren.smartms.util.Logger;

import java.util.LinkedList;

public class ExternalAttachmentDao extends BaseDao {

    private static final String TAG = Logger.getTagForClass(ExternalAttachmentDao.class);

    public ExternalAttachmentDao() {
    }

    /**
     * Insert new external attachment
     *
     * @param externalBaseAttachment the attachment to insert
     * @return long the inserted external attachment id
     */
    public long insertAttachment(Context context, ExternalBaseAttachment externalBaseAttachment) {
        // Stays 0 for a null attachment; otherwise insert returns the new row id, or -1 if the
        // insert fails.
        long identifier = 0;
        if (externalBaseAttachment == null) {
            Logger.d(TAG, "externalBaseAttachment is null");
        } else {
            SQLiteDatabase database = getWritableDatabase(context);
            ContentValues contentAttachment = externalBaseAttachment
                    .getContentValues();
            // Column names and values come entirely from getContentValues, so that method must
            // match the table's columns.
            identifier = database.insert("external_attachments", null, contentAttachment);
        }
        return identifier;
    }


    public LinkedList<YoutubeVideo> queryRecentlyUsedYoutubeVideo(Context context) {
        SQLiteDatabase database = getReadableDatabase(context);
        // Highest attachment_id comes first, so the most recently inserted rows lead the list; the
        // provider key is bound as a parameter, not concatenated.
        String query = "select * from " + "external_attachments" +
                " where " + "attachment_provider" + "=?"
                + " Order BY " + "attachment_id" + " DESC";
        Logger.v(TAG, "queryAttachment--> " + query);
        Cursor cursor = database.rawQuery(query, new String[]{"Youtube"});
        LinkedList<YoutubeVideo> youtubeVideoList;
        // A null cursor gives a null list, while no matching rows give an empty one, so callers
        // must handle both.
        if (cursor == null) {
            youtubeVideoList = null;
        } else {
            youtubeVideoList = new LinkedList<YoutubeVideo>();
            while (cursor.moveToNext()) {
                YoutubeVideo youtubeVideo = new YoutubeVideo(cursor);
                // Every row read here is tagged as recently used, whatever was stored with it.
                youtubeVideo.setType(YoutubeVideo.RECENTLY_USED);
                youtubeVideoList.add(youtubeVideo);
            }
            cursor.close();
        }
        return youtubeVideoList;
    }

    public LinkedList<ImageSearchItem> queryRecentlyUsedImage(Context context) {
        SQLiteDatabase database = getReadableDatabase(context);
        String query = "select * from " + "external_attachments" +
                " where " + "attachment_provider" + "=?"
                + " Order BY " + "attachment_id" + " DESC";
        Logger.v(TAG, "queryAttachment--> " + query);
        // Same query as the video one, bound to the image provider key.
        Cursor cursor = database.rawQuery(query, new String[]{"BING_IMAGE"});
        LinkedList<ImageSearchItem> imageSearchList;
        if (cursor == null) {
            imageSearchList = null;
        } else {
            imageSearchList = new LinkedList<ImageSearchItem>();
            while (cursor.moveToNext()) {
                ImageSearchItem imageSearchItem = new ImageSearchItem(cursor);
                imageSearchItem.setType(ImageSearchItem.RECENTLY_USED);
                imageSearchList.add(imageSearchItem);
            }
            cursor.close();
        }
        return imageSearchList;
    }

    public LinkedList<GifSearchItem> queryRecentlyUsedGif(Context context) {
        SQLiteDatabase database = getReadableDatabase(context);
        String query = "select * from " + "external_attachments" +
                " where " + "attachment_provider" + "=?"
                + " Order BY " + "attachment_id" + " DESC";
        Logger.v(TAG, "queryAttachment--> " + query);
        // Same query again, bound to the GIF provider key.
        Cursor cursor = database.rawQuery(query, new String[]{"GIPHY"});
        LinkedList<GifSearchItem> gifSearchList;
        if (cursor == null) {
            gifSearchList = null;
        } else {
            gifSearchList = new LinkedList<GifSearchItem>();
            while (cursor.moveToNext()) {
                GifSearchItem gifSearchItem = new GifSearchItem(cursor);
                gifSearchItem.setType(GifSearchItem.RECENTLY_USED);
                gifSearchList.add(gifSearchItem);
            }
            cursor.close();
        }
        return gifSearchList;
    }

    public LinkedList<NewsSearchItem> queryRecentlyUsedNews(Context context) {
        SQLiteDatabase database = getReadableDatabase(context);
        String query = "select * from " + "external_attachments" +
                " where " + "attachment_provider" + "=?"
                + " Order BY " + "attachment_id" + " DESC";
        Logger.v(TAG, "queryAttachment--> " + query);
        // Same query, bound to the news provider key; this type marks recent items with
        // RECENTLY_USED_TYPE instead of RECENTLY_USED.
        Cursor cursor = database.rawQuery(query, new String[]{"BING_NEWS"});
        LinkedList<NewsSearchItem> newsSearchList;
        if (cursor == null) {
            newsSearchList = null;
        } else {
            newsSearchList = new LinkedList<NewsSearchItem>();
            while (cursor.moveToNext()) {
                NewsSearchItem newsSearchItem = new NewsSearchItem(cursor);
                newsSearchItem.setType(NewsSearchItem.RECENTLY_USED_TYPE);
                newsSearchList.add(newsSearchItem);
            }
            cursor.close();
        }
        return newsSearchList;
    }

    public int queryCountExternalAttachment(Context context, String identifier, String provider) {
        SQLiteDatabase database = getReadableDatabase(context);
        // The count comes back as a single aggregate row, so the ORDER BY does not change the
        // result.
        String query = "select   "+" count (" + "attachment_id" + ") from " + "external_attachments" +
                " where " + "attachment_provider" + "=?"+" and " + " identifier" + "=?"
                + " Order BY " + "attachment_id" + " ASC";
        Logger.v(TAG, "queryAttachment--> " + query);
        // Arguments are bound in placeholder order, provider first and then identifier.
        Cursor cursor = database.rawQuery(query, new String[]{provider,identifier});
        int count=0;
        // Returns 0 when the cursor is null or empty; a result above 0 means the identifier is
        // already stored for that provider.
        if (cursor != null) {
            if (cursor.moveToNext()) {
                count=cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public int deleteRecentlyUsed(Context context,String provider) {
        SQLiteDatabase database = getWritableDatabase(context);
        // LIKE in SQLite ignores ASCII case and treats % and _ in provider as wildcards; the
        // return value is the number of rows removed.
        return database.delete("external_attachments", "attachment_provider" + " LIKE ?", new String[]{String.valueOf(provider)});
    }
}
