/*
 * Reads and writes attachment rows through LocalAttachmentDao and LocalThreadDao, and keeps a
 * static cache of attachment objects keyed by attachment id. Writes go to the DAO first, and the
 * cache is refreshed only when a row id or update count above zero comes back. Lookups by id try
 * the cache before the database. Adding a YouTube, GIF or image attachment also records an
 * external attachment entry through ExternalAttachmentDataProvider. A failed attachment status
 * moves its message to the failed box through MessageDataProvider, and a delete also removes the
 * cache entry and local files.
 */
package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.dormeren.smartms.constant.BaseConstant;
import com.dormeren.smartms.data.db.dao.LocalAttachmentDao;
import com.dormeren.smartms.data.db.dao.LocalThreadDao;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.GifAttachment;
import com.dormeren.smartms.data.item.GifSearchItem;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.ImageSearchItem;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.LinkMetadataModel;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.LocationItem;
import com.dormeren.smartms.data.item.NewsAttachment;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.data.item.YoutubeAttachment;
import com.dormeren.smartms.data.item.YoutubeVideo;
import com.dormeren.smartms.data.provider.cache.ItemCache;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentDataProvider {

    private static final String TAG = Logger.getTagForClass(AttachmentDataProvider.class);

    private Context mContext;

    private LocalAttachmentDao mAttachmentDao;

    private LocalThreadDao mThreadDao;

    /**
     * Static, so it is shared by every caller of the single instance; resetCache empties it.
     */
    private static ItemCache<BaseAttachment> mAttachementCache = new ItemCache<BaseAttachment>(
            BaseAttachment.class,
            100L);

    /**
     * volatile makes the double-checked locking in getInstance work, so a thread that skips the
     * synchronized block never sees a half-built instance.
     */
    private static volatile AttachmentDataProvider mInstance = null;

    private AttachmentDataProvider(Context context) {
        mContext = context;
        mAttachmentDao = new LocalAttachmentDao();
        mThreadDao = new LocalThreadDao();
    }

    /**
     * Only the context of the first call is kept; contexts passed on later calls are ignored once
     * the instance exists.
     */
    public static AttachmentDataProvider getInstance(Context context) {
        if (mInstance == null) {
            synchronized (AttachmentDataProvider.class) {
                if (mInstance == null) {
                    mInstance = new AttachmentDataProvider(context);
                }
            }
        }

        return mInstance;
    }

    public void resetCache() {
        mAttachementCache.reset();
    }

    public long addAttachement(BaseAttachment baseAttachement) {
        // Stays 0 when baseAttachement is null; any id not above zero leaves the item's id and the
        // cache untouched.
        long idItem = 0;
        if (baseAttachement == null) {
            Logger.w(TAG, "addAttachment : baseAttachment is null");
        } else {
            Logger.d(TAG, "addAttachment with argument baseAttachment =>" + baseAttachement.toString());
            // The external entries below are recorded whatever this insert returns, because they
            // are not gated on idItem.
            idItem = mAttachmentDao.insertAttachment(mContext, baseAttachement);
            if (baseAttachement instanceof YoutubeAttachment) {
                YoutubeAttachment youtubeAttachment = (YoutubeAttachment) baseAttachement;
                YoutubeVideo youtubeVideo = new YoutubeVideo();
                youtubeVideo.setDuration(youtubeAttachment.getDuration());
                youtubeVideo.setTitle(youtubeAttachment.getTitle());
                youtubeVideo.setViews(youtubeAttachment.getViews());
                youtubeVideo.setPublishedAt(youtubeAttachment.getPublishedAt());
                youtubeVideo.setThumbnailUrl(youtubeAttachment.getThumbnailUrl());
                youtubeVideo.setPath(youtubeAttachment.getAttachmentPath());
                youtubeVideo.setProvider("Youtube");
                youtubeVideo.setType(YoutubeVideo.RECENTLY_USED);
                youtubeVideo.setIdentifier(youtubeAttachment.getVideoId());
                // Recorded only when the video has a non-empty path; the id returned by the
                // external provider is only logged.
                if (!StringUtil.isEmpty(youtubeAttachment.getAttachmentPath()))
                    Logger.d(TAG, "external attachment insert with id " + ExternalAttachmentDataProvider.getInstance(mContext).addExternalAttachment(youtubeVideo));
            } else if (baseAttachement instanceof GifAttachment) {
                GifAttachment gifAttachment = (GifAttachment) baseAttachement;
                GifSearchItem gifSearchItem = new GifSearchItem();
                gifSearchItem.setProvider("GIPHY");
                gifSearchItem.setGifOriginalUrl(gifAttachment.getOriginalUrl());
                // The single thumbnail URL serves as both the fixed-width animated and still URL.
                gifSearchItem.setFixedWidthDownUrl(((GifAttachment) baseAttachement).getThumbnailUrl());
                gifSearchItem.setFixedWidthStillUrl(((GifAttachment) baseAttachement).getThumbnailUrl());
                gifSearchItem.setIdentifier(((GifAttachment) baseAttachement).getGifIdentifier());
                // Skipped when the original URL is empty, as for the image branch below.
                if (!StringUtil.isEmpty(gifAttachment.getOriginalUrl()))
                    ExternalAttachmentDataProvider.getInstance(mContext).addExternalAttachment(gifSearchItem);
            } else if (baseAttachement instanceof ImageAttachment) {
                ImageAttachment imageAttachment = (ImageAttachment) baseAttachement;
                ImageSearchItem imageSearchItem = new ImageSearchItem();
                imageSearchItem.setProvider("BING_IMAGE");
                imageSearchItem.setOriginalUrl(imageAttachment.getOriginalUrl());
                imageSearchItem.setThumbnailUrl(((ImageAttachment) baseAttachement).getThumbnailUrl());
                imageSearchItem.setType(ImageSearchItem.RECENTLY_USED);
                imageSearchItem.setIdentifier(((ImageAttachment) baseAttachement).getExternalAttachmentId());
                if (!StringUtil.isEmpty(imageAttachment.getOriginalUrl()))
                    ExternalAttachmentDataProvider.getInstance(mContext).addExternalAttachment(imageSearchItem);
            }
            if (idItem > 0) {
                // The database id becomes the string id the cache is keyed by; an insert returning
                // 42 stores attachmentId "42" and caches the item under "42".
                baseAttachement.setAttachmentId(String.valueOf(idItem));
                updateCaches(baseAttachement);
            }
        }

        return idItem;
    }

    public long updateAttachment(BaseAttachment attachment) {
        long updateRows = 0;
        if (attachment == null)
            Logger.w(TAG, "updateAttachment : attachment is null");
        else {
            Logger.d(TAG, "updateAttachment with argument baseAttachment =>" + attachment.toString());
            // The whole attachment object is written; the cache then holds this same object in
            // place of any earlier one.
            updateRows = mAttachmentDao.updateAttachment(mContext, attachment);
            if (updateRows > 0) {
                // A failed attachment marks its message failed: the message is looked up by the
                // attachment's message id and its box_type set to BOX_TYPE_FAILED, and nothing
                // happens if no message is found.
                if (attachment.getAttachmentStatus() == BaseAttachment.STATUS_FAILED) {
                    BaseMessage baseMessage = MessageDataProvider.getInstance(mContext).getMessageById(attachment.getMessageId());
                    if (baseMessage != null) {
                        ContentValues mValue = new ContentValues();
                        mValue.put("box_type", Integer.valueOf(BaseMessage.BOX_TYPE_FAILED));
                        MessageDataProvider.getInstance(mContext).updateMessage(baseMessage, mValue, false);
                    }
                }
                updateCaches(attachment);
            }
        }
        return updateRows;
    }

    public BaseAttachment getAttachmentById(String attachmentId) {
        BaseAttachment baseAttachment = null;
        if (StringUtil.isEmpty(attachmentId))
            Logger.w(TAG, "getAttachmentById => attachmentId is empty" + " or null");
        else {
            // A cached entry is used as is; a missing or null entry falls through to the database.
            if (mAttachementCache.containsKey(attachmentId)) {
                baseAttachment = mAttachementCache.get(attachmentId);
            }
            if (baseAttachment == null) {
                baseAttachment = mAttachmentDao.queryAttachment(mContext, attachmentId);
                // A null result from the DAO is not cached, since updateCaches ignores null, so
                // the next call queries again.
                updateCaches(baseAttachment);
            }
        }
        return baseAttachment;
    }

    public long deleteAttachementById(String attachmentId) {
        // The attachment is read before the row is deleted, because its file paths are still
        // needed once the row is gone; attachmentId is not checked for empty here.
        BaseAttachment attachment = mAttachementCache.get(attachmentId);
        if (attachment == null)
            attachment = mAttachmentDao.queryAttachment(mContext, attachmentId);
        long deletedRows = mAttachmentDao.deleteAttachementById(mContext, attachmentId);
        if (deletedRows > 0) {
            // The cache entry is dropped only when the DAO reports at least one deleted row.
            mAttachementCache.remove(attachmentId);
            if (attachment != null) {
                String thumbnailPath = attachment.getThumbnailPath();
                // The thumbnail file is deleted whenever a path is set.
                if (!StringUtil.isEmpty(thumbnailPath))
                    FileUtil.deleteFile(thumbnailPath);
                String attachmentPath = attachment.getAttachmentPath();
                // The main file is deleted only when its path contains APP_NAME_NORMALIZED; any
                // other path is left on disk.
                if (!StringUtil.isEmpty(attachmentPath) && attachmentPath.contains(BaseConstant.APP_NAME_NORMALIZED)) {
                    FileUtil.deleteFile(attachmentPath);
                }
            }
        }
        return deletedRows;
    }

    /**
     * Updates all entries in the cache with the value of the given item
     *
     * @param item The item to add to the cache
     */
    private void updateCaches(BaseAttachment item) {
        // Keyed by the item's current attachment id; null items are ignored, so failed lookups
        // never enter the cache.
        if (item != null)
            mAttachementCache.put(item.getAttachmentId(), item);
    }

    public BaseAttachment getAttachmentByServerId(String serverId) {
        BaseAttachment attachment = null;
        if (StringUtil.isEmpty(serverId))
            Logger.w(TAG, "getAttachmentByServerId => serverId is empty or null");
        else {

            // Goes straight to the DAO: this lookup neither reads nor fills the id cache.
            attachment = mAttachmentDao.queryAttachmentByServerId(mContext, serverId);
        }
        return attachment;
    }

    public List<BaseAttachment> getNotDownloadedAttachmentByThread(String threadId) {
        // Delegates to the thread DAO; threadId is passed on without any empty check, as in the
        // next method.
        return mThreadDao.queryAttachmentNotDownloadedByThreadById(mContext, threadId);
    }

    public List<BaseAttachment> getNotUploadedAttachmentByThread(String threadId) {
        return mThreadDao.queryAttachmentNotUploadedByThreadById(mContext, threadId);
    }

    public long getAttachmentSize(boolean isSent, long lastResetStatisticDate) {
        // Both arguments pass unchanged to the DAO, which computes the size.
        return mAttachmentDao.queryAttachmentSize(mContext, isSent, lastResetStatisticDate);
    }

    /**
     * The DAO writes only the given values, then the passed item is patched with the same keys so
     * the cache matches the row. The status check reads the attachment_status of contentValues
     * when it holds one, else the item's status; the new value is copied onto the item
     * afterwards, in updateCaches.
     */
    public long updateAttachment(BaseAttachment attachment, ContentValues contentValues) {
        long updateRows = 0;
        if (attachment == null)
            Logger.w(TAG, "updateAttachment : attachment is null");
        else {
            Logger.d(TAG, "updateAttachment with argument baseAttachment =>" + attachment.toString());
            // Only the keys in contentValues are written, unlike the single-argument
            // updateAttachment which writes the whole object.
            updateRows = mAttachmentDao.updateAttachment(mContext, attachment, contentValues);
            if (updateRows > 0) {
                // getAsInteger gives null when the key is absent, so an update holding only
                // bytes_transfered falls back to the item's current status.
                Integer newStatus = contentValues.getAsInteger("attachment_status");
                if ((newStatus != null ? newStatus : attachment.getAttachmentStatus()) == BaseAttachment.STATUS_FAILED) {
                    BaseMessage baseMessage = MessageDataProvider.getInstance(mContext).getMessageById(attachment.getMessageId());
                    if (baseMessage != null) {
                        ContentValues mValue = new ContentValues();
                        mValue.put("box_type", Integer.valueOf(BaseMessage.BOX_TYPE_FAILED));
                        MessageDataProvider.getInstance(mContext).updateMessage(baseMessage, mValue, false);
                    }
                }
                // Patches the passed object with the same keys and re-caches it.
                updateCaches(attachment, contentValues);
            }
        }
        return updateRows;
    }

    /**
     * Updates all entries in the cache with the value of the given item
     * with only the changed values in the ContentValues
     *
     * @param item          The item to add to the cache
     * @param contentValues The changed values
     */
    private void updateCaches(BaseAttachment item, ContentValues contentValues) {
        // A null item is logged and returns before the cache is touched.
        if (item == null) {
            Logger.d(TAG, "updateCaches : BaseAttachment is null");
            return;
        }
        // The id is applied first so that the put at the end keys the item by the new id when
        // contentValues changes it.
        if (contentValues.containsKey("attachment_id")) {
            item.setAttachmentId(contentValues.getAsString("attachment_id"));
        }
        if (contentValues.containsKey("server_id")) {
            item.setServerId(contentValues.getAsString("server_id"));
        }
        if (contentValues.containsKey("type")) {
            item.setAttachmentType(contentValues.getAsInteger("type"));
        }
        if (contentValues.containsKey("transfer_type")) {
            item.setTransferType(contentValues.getAsInteger("transfer_type"));
        }
        if (contentValues.containsKey("original_path")) {
            item.setAttachmentPath(contentValues.getAsString("original_path"));
        }
        if (contentValues.containsKey("attachment_size")) {
            item.setAttachmentSize(contentValues.getAsLong("attachment_size"));
        }
        if (contentValues.containsKey("bytes_transfered")) {
            item.setBytesTransfered(contentValues.getAsLong("bytes_transfered"));
        }
        if (contentValues.containsKey("attachment_status")) {
            item.setAttachmentStatus(contentValues.getAsInteger("attachment_status"));
        }
        if (contentValues.containsKey("attachment_mime_type")) {
            item.setMimeType(contentValues.getAsString("attachment_mime_type"));
        }
        if (contentValues.containsKey("thumbnail_path")) {
            item.setThumbnailPath(contentValues.getAsString("thumbnail_path"));
        }
        // extra is parsed according to the item's type; only the first matching instanceof branch
        // runs, and other types ignore extra.
        if (contentValues.containsKey("extra")) {
            String extra = contentValues.getAsString("extra");
            if (item instanceof VCardAttachment) {
                try {
                    if (!StringUtil.isEmpty(extra)) {
                        JSONObject vCardJSONObject = new JSONObject(extra);
                        ((VCardAttachment) item).setContactName(vCardJSONObject.getString(VCardAttachment.CONTACT_NAME));
                        ((VCardAttachment) item).setContactPhotoUri(vCardJSONObject.optString(VCardAttachment.CONTACT_PHOTO_URI));
                        ((VCardAttachment) item).setContactJobTitle(vCardJSONObject.optString(VCardAttachment.CONTACT_JOB_TITLE));
                        ((VCardAttachment) item).setContactCompany(vCardJSONObject.optString(VCardAttachment.CONTACT_COMPANY));
                        ((VCardAttachment) item).setFirstName(vCardJSONObject.optString(VCardAttachment.CONTACT_FIRST_NAME));
                        ((VCardAttachment) item).setLastName(vCardJSONObject.optString(VCardAttachment.CONTACT_LAST_NAME));
                        ArrayList<String> contactMobileNumberList = new ArrayList<String>();
                        // The numbers are a JSON array stored as a string inside the object and
                        // parsed a second time; the string ["a","b"] yields a list of two numbers.
                        String mobileNumbersJsonArrayStr = vCardJSONObject.getString(VCardAttachment.CONTACT_MOBILE_NUMBER);
                        JSONArray mobileNumbersJsonArray = new JSONArray(mobileNumbersJsonArrayStr);
                        for (int i = 0; i < mobileNumbersJsonArray.length(); i++)
                            contactMobileNumberList.add(mobileNumbersJsonArray.getString(i));
                        ((VCardAttachment) item).setContactMobileNumberList(contactMobileNumberList);
                        ((VCardAttachment) item).setContactMobileNumberList(contactMobileNumberList);
                        ((VCardAttachment) item).setContactEmail(vCardJSONObject.optString(VCardAttachment.CONTACT_EMAIL));
                        ((VCardAttachment) item).setContactWebsite(vCardJSONObject.optString(VCardAttachment.CONTACT_WEBSITE));

                    }
                } catch (JSONException e) {
                    // Fields set before the error keep their new values, and the item is still
                    // cached below.
                    Logger.w(TAG, "updateCaches : error to retrieve file name");
                }

            } else if (item instanceof FileAttachment) {
                try {
                    if (!StringUtil.isEmpty(extra)) {
                        JSONObject fileNameJSONObject = new JSONObject(extra);
                        // extra is expected to look like {"fileName": "..."}; a missing key leaves
                        // the file name unchanged.
                        String fileName = fileNameJSONObject.getString("fileName");
                        ((FileAttachment) item).setFileName(fileName);
                    }
                } catch (JSONException e) {
                    Logger.w(TAG, "updateCaches : error to retrieve file name");
                }
            } else if (item instanceof LocationAttachment) {
                if (!StringUtil.isEmpty(extra)) {
                    Gson gson = new Gson();
                    // Gson maps the JSON straight onto LocationItem; its parse errors are not
                    // caught here and reach the caller.
                    LocationItem locationItem = gson.fromJson(extra, LocationItem.class);
                    ((LocationAttachment) item).setLatitude(locationItem.getLatitude());
                    ((LocationAttachment) item).setLongitude(locationItem.getLongitude());
                    ((LocationAttachment) item).setAddress(locationItem.getAddress());
                    ((LocationAttachment) item).setIsAddressType(locationItem.isAddressType());
                }
            } else if (item instanceof AudioAttachment) {
                if (!StringUtil.isEmpty(extra)) {
                    // extra holds title and artist joined by "@": "Song@Band" sets title "Song"
                    // and artist "Band", a value with no "@" sets neither, and any third part is
                    // ignored.
                    String[] split = extra.split("@");
                    if (split.length > 1) {
                        ((AudioAttachment) item).setTitle(split[0]);
                        ((AudioAttachment) item).setArtist(split[1]);
                    }
                }
            } else if (item instanceof CalendarAttachment) {
                if (!StringUtil.isEmpty(extra)) {
                    Gson gson = new Gson();
                    CalendarEventModel calendarEventItem = gson.fromJson(extra, CalendarEventModel.class);
                    ((CalendarAttachment) item).setCalendarEventItem(calendarEventItem);
                }
            } else if (item instanceof YoutubeAttachment) {
                try {
                    // Unlike most branches there is no empty check, so an empty extra makes the
                    // JSONObject constructor throw JSONException, which is logged.
                    JSONObject extraJsonObject = new JSONObject(extra);
                    // All six keys are read with getString before any setter runs, so one missing
                    // key leaves every YouTube field unchanged.
                    String title = extraJsonObject.getString("title");
                    String duration = extraJsonObject.getString("duration");
                    String numberOfViews = extraJsonObject.getString("numberOfViews");
                    String publishedAt = extraJsonObject.getString("publishedAt");
                    String videoId = extraJsonObject.getString("videoId");
                    String thumbnailUrl = extraJsonObject.getString("thumbnailUrl");
                    ((YoutubeAttachment) item).setVideoId(videoId);
                    ((YoutubeAttachment) item).setTitle(title);
                    ((YoutubeAttachment) item).setDuration(duration);
                    ((YoutubeAttachment) item).setViews(numberOfViews);
                    ((YoutubeAttachment) item).setPublishedAt(publishedAt);
                    ((YoutubeAttachment) item).setThumbnailUrl(thumbnailUrl);
                } catch (JSONException e) {
                    Logger.w(TAG, "updateCaches : error to retrieve extra data from YoutubeAttachment");
                }
            } else if (item instanceof LinkAttachment) {
                if (!StringUtil.isEmpty(extra)) {
                    Gson gson = new Gson();
                    LinkMetadataModel linkMetadataModel = gson.fromJson(extra, LinkMetadataModel.class);
                    ((LinkAttachment) item).setLink(linkMetadataModel.getLink());
                    ((LinkAttachment) item).setDescription(linkMetadataModel.getDescription());
                    ((LinkAttachment) item).setStatus(linkMetadataModel.getStatus());
                    ((LinkAttachment) item).setTitle(linkMetadataModel.getTitle());
                }
            } else if (item instanceof GifAttachment) {
                try {
                    if (!StringUtil.isEmpty(extra)) {
                        JSONObject extraDataJSONObject = new JSONObject(extra);
                        // Only the low frame file path is read from extra for GIFs.
                        String extraData = extraDataJSONObject.getString("lowGifFrameFile");
                        ((GifAttachment) item).setLowGifFramePath(extraData);
                    }
                } catch (JSONException e) {
                    Logger.w(TAG, "updateCaches : error to retrieve extraData for GifAttachment");
                }
            } else if (item instanceof NewsAttachment) {
                try {
                    // As for YouTube, all six keys, including mUrl and mPreviewUrl, must be
                    // present before any field is set; an empty extra throws and is logged.
                    JSONObject extraNewsJsonObject = new JSONObject(extra);
                    String title = extraNewsJsonObject.getString("title");
                    String source = extraNewsJsonObject.getString("source");
                    String description = extraNewsJsonObject.getString("description");
                    String date = extraNewsJsonObject.getString("date");
                    String url = extraNewsJsonObject.getString("mUrl");
                    String previewUrl = extraNewsJsonObject.getString("mPreviewUrl");

                    ((NewsAttachment) item).setTitle(title);
                    ((NewsAttachment) item).setSource(source);
                    ((NewsAttachment) item).setDescription(description);
                    ((NewsAttachment) item).setDate(date);
                    ((NewsAttachment) item).setUrl(url);
                    ((NewsAttachment) item).setPreviewUrl(previewUrl);
                } catch (JSONException e) {
                    Logger.w(TAG, "updateCaches : error to retrieve extraData for NewsAttachment");
                }
            } else if (item instanceof VideoAttachment) {
                try {
                    if (!StringUtil.isEmpty(extra)) {
                        JSONObject extraDataJSONObject = new JSONObject(extra);
                        // Only the big thumbnail path is read from extra for videos.
                        String extraData = extraDataJSONObject.getString("big_thumabnail_path");
                        ((VideoAttachment) item).setBigThumbnail(extraData);
                    }
                } catch (JSONException e) {
                    Logger.w(TAG, "updateCaches : error to retrieve extraData for VideoAttachment");
                }
            }
        }
        // The patched item is cached under its current id whichever keys were present.
        mAttachementCache.put(item.getAttachmentId(), item);
    }

    public List<Pair<String, String>> getListAttachmentPathByThreadId(int maxResult, String threadId) {
        // maxResult and threadId pass unchanged to the DAO, which builds the list of path pairs.
        return mAttachmentDao.queryListAttachmentPathByThreadId(mContext, maxResult, threadId);
    }
}
