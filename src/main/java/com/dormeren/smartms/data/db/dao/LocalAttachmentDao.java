/*
 * Maps message attachments between their model classes and the attachments table of the local
 * SQLite database. Writes go through getContentValues, which stores the columns shared by every
 * attachment, then picks a type code and packs the fields of that subclass into the extra column
 * as JSON, or for audio as an "@"-joined string. The two query methods read one row back, switch
 * on the stored type code, rebuild the matching subclass and unpack extra with the same keys, so
 * each write key and its read key must change together. The remaining methods update rows, delete
 * them by id or by thread, sum transferred sizes and list thumbnail paths; they link attachments
 * to messages through ref_attachment_id, and deletes by thread also join threads. No state is
 * shared between calls: each method obtains its database from the inherited BaseDao helpers.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.GifAttachment;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.LinkMetadataModel;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.LocationItem;
import com.dormeren.smartms.data.item.NewsAttachment;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.data.item.YoutubeAttachment;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state apart from the log tag, so callers pass only a context and model objects and each
 * call is independent of the ones before it.
 */
public class LocalAttachmentDao extends BaseDao {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = Logger.getTagForClass(LocalAttachmentDao.class);

    /**
     * insert an attachment in the database
     *
     * @param context    the activity context
     * @param attachment the attachment item that contains values to insert
     * @return the id of attachment inserted, Zero if attachment is null
     */
    public long insertAttachment(Context context, BaseAttachment attachment) {
        // A null attachment is rejected before any database access. Its return of 0 is distinct
        // from the -1 that SQLiteDatabase.insert reports when an insert fails.
        if (attachment == null) {
            Logger.d(TAG, "attachment is null");
            return 0L;
        }
        SQLiteDatabase db = getWritableDatabase(context);
        // All columns, including type and extra, come from getContentValues. No attachment_id is
        // put into values, so the id returned is the row id that the database assigns on insert.
        ContentValues values = getContentValues(attachment);
        return db.insert("attachments", null, values);
    }

    /**
     * Storing value of the BaseAttachment class in the content values of the attachment table
     *
     * @param attachment the attachment item
     * @return ContentValues that contains values of the column to store
     */
    private ContentValues getContentValues(BaseAttachment attachment) {

        // insertAttachment already filters out null before calling, so this guard only matters for
        // other callers.
        if (attachment == null) {
            return null;
        }

        // These five columns are written for every attachment. If none of the instanceof branches
        // below matches, they are all that is stored and no type code is set, so neither query
        // method can rebuild the row later.
        String originalPath = attachment.getAttachmentPath();
        long attachmentSize = attachment.getAttachmentSize();
        int transferType = attachment.getTransferType();
        String netId = attachment.getServerId();
        String mimeType = attachment.getMimeType();

        ContentValues values = new ContentValues();
        values.put("original_path", originalPath);
        values.put("attachment_size", attachmentSize);
        values.put("transfer_type", transferType);
        values.put("server_id", netId);
        values.put("attachment_mime_type", mimeType);

        // The branches are tested in order and the first match wins, so each attachment goes
        // through at most one branch. The type code stored in each branch is the value
        // queryAttachment and queryAttachmentByServerId switch on to recreate the subclass.
        if (attachment instanceof ImageAttachment) {
            ImageAttachment attach = (ImageAttachment) attachment;
            values.put("bytes_transfered", attach.getBytesTransfered());
            values.put("thumbnail_path", attach.getThumbnailPath());
            values.put("type", LocalDB.TableAttachment.TYPE_IMAGE);
            values.put("attachment_status", attach.getAttachmentStatus());
        } else if (attachment instanceof VideoAttachment) {
            VideoAttachment attach = (VideoAttachment) attachment;
            values.put("bytes_transfered", attach.getBytesTransfered());
            values.put("thumbnail_path", attach.getThumbnailPath());
            values.put("type", LocalDB.TableAttachment.TYPE_VIDEO);
            values.put("attachment_status", attach.getAttachmentStatus());
            // extra is written only when a big thumbnail exists. The key "big_thumabnail_path" is
            // read back with the same spelling by both query methods and by
            // queryListAttachmentPathByThreadId, so all four places must change together.
            if (!StringUtil.isEmpty(attach.getBigThumbnail())) {
                JsonObject extraJsonObject = new JsonObject();
                extraJsonObject.addProperty("big_thumabnail_path", attach.getBigThumbnail());
                values.put("extra", extraJsonObject.toString());
            }
        } else if (attachment instanceof AudioAttachment) {
            // Title and artist are joined into one string, e.g. title Song and artist Band give
            // "Song@Band". The query methods split on "@" and take parts 0 and 1.
            AudioAttachment attach = (AudioAttachment) attachment;
            // Storing the tittle and artist in the extra field separated by
            // "@"
            String extra = attach.getTitle() + "@"
                    + attach.getArtist();
            values.put("type", LocalDB.TableAttachment.TYPE_AUDIO);
            values.put("attachment_status", attach.getAttachmentStatus());
            values.put("extra", extra);
        } else if (attachment instanceof LocationAttachment) {
            LocationAttachment attach = (LocationAttachment) attachment;
            values.put("type", LocalDB.TableAttachment.TYPE_LOCATION);
            values.put("attachment_status", attach.getAttachmentStatus());
            values.put("thumbnail_path", attach.getThumbnailPath());

            // Store address, latitude and longitude in the extra field as json Object
            LocationItem locationItem = new LocationItem();
            locationItem.setAddress(attach.getAddress());
            locationItem.setLatitude(attach.getLatitude());
            locationItem.setLongitude(attach.getLongitude());
            locationItem.setAddressType(attach.isAddressType());
            // Gson serializes the whole LocationItem, so the JSON field names come from that
            // class. The query methods deserialize extra into the same class, which keeps the
            // round trip symmetric only while LocationItem keeps its field names.
            Gson gson = new Gson();
            String extra = gson.toJson(locationItem);
            values.put("extra", extra);
        } else if (attachment instanceof FileAttachment) {
			FileAttachment attach = (FileAttachment) attachment;
			values.put("type", LocalDB.TableAttachment.TYPE_FILE);
			values.put("attachment_status", attach.getAttachmentStatus());

			// extra is set only when the file name is non-empty; a row stored without it is later
			// read back as a FileAttachment with no file name.
			JSONObject fileNameJSONObject = new JSONObject();
			try {
				if (!StringUtil.isEmpty(attach.getFileName())) {
					fileNameJSONObject.put("fileName", attach.getFileName());
					String extra = fileNameJSONObject.toString();
					values.put("extra", extra);
				}
			} catch (JSONException e) {
				Logger.w(TAG, "getContentValues : problem to fileName");
			}

		} else if (attachment instanceof VCardAttachment) {
			VCardAttachment attach = (VCardAttachment) attachment;
			values.put("type", LocalDB.TableAttachment.TYPE_CONTACT);
			values.put("attachment_status", attach.getAttachmentStatus());

			// Every contact field goes into one JSON object under the VCardAttachment key
			// constants. The query methods read them back with optString, so a key that is missing
			// or absent here becomes an empty string on read rather than an error.
			JSONObject contactVCardJSONObject = new JSONObject();
			try {
				contactVCardJSONObject.put(VCardAttachment.CONTACT_FIRST_NAME, attach.getFirstName());
				contactVCardJSONObject.put(VCardAttachment.CONTACT_LAST_NAME, attach.getLastName());
				contactVCardJSONObject.put(VCardAttachment.CONTACT_NAME, attach.getContactName());
				contactVCardJSONObject.put(VCardAttachment.CONTACT_PHOTO_URI, attach.getContactPhotoUri());
				contactVCardJSONObject.put(VCardAttachment.CONTACT_JOB_TITLE, attach.getContactJobTitle());
				contactVCardJSONObject.put(VCardAttachment.CONTACT_COMPANY, attach.getContactCompany());

				if (attach.getContactMobileNumberList() != null) {
					// The mobile number list becomes a JSON array and then its string form, so
					// extra holds a string value that itself contains an array. For example, the
					// list 111, 222 is stored as the text ["111","222"] and must be parsed a
					// second time on read.
					JSONArray contactNumberListJSONArray = new JSONArray(attach.getContactMobileNumberList());
					contactVCardJSONObject.put(VCardAttachment.CONTACT_MOBILE_NUMBER, contactNumberListJSONArray.toString());
				}

				contactVCardJSONObject.put(VCardAttachment.CONTACT_EMAIL, attach.getContactEmail());
				contactVCardJSONObject.put(VCardAttachment.CONTACT_WEBSITE, attach.getContactWebsite());

				String extra = contactVCardJSONObject.toString();
				values.put("extra", extra);
			} catch (JSONException e) {
				// values.put is reached only after every field is added, so a JSONException here
				// leaves no extra at all for the contact.
				Logger.w(TAG, "getContentValues : problem to fileName");
			}

		} else if (attachment instanceof CalendarAttachment) {
			CalendarAttachment attach = (CalendarAttachment) attachment;
			values.put("type", LocalDB.TableAttachment.TYPE_CALENDAR);
			values.put("attachment_status", attach.getAttachmentStatus());

			// The calendar event model is serialized whole by Gson. A null event item gives the
			// JSON text null, which is stored, and on read fromJson turns it back into a null
			// event item.
			Gson gson = new Gson();
			CalendarEventModel calendarEventItem = attach.getCalendarEventItem();
			String extra = gson.toJson(calendarEventItem);
			values.put("extra", extra);

		} else if (attachment instanceof YoutubeAttachment) {
			YoutubeAttachment attach = (YoutubeAttachment) attachment;
			values.put("bytes_transfered", attach.getBytesTransfered());
			// For YouTube the attachment path goes into thumbnail_path as well as original_path,
			// and the query methods copy thumbnail_path back into the attachment path.
			values.put("thumbnail_path", attach.getAttachmentPath());
			values.put("type", LocalDB.TableAttachment.TYPE_YOUTUBE);
			values.put("attachment_status", attach.getAttachmentStatus());
			// Each of the six keys is added here because the readers fetch every one with
			// getString before setting anything, and skip all YouTube fields when any one fails.
			JsonObject extraJsonObject = new JsonObject();
			extraJsonObject.addProperty("videoId", attach.getVideoId());
			extraJsonObject.addProperty("publishedAt", attach.getPublishedAt());
			extraJsonObject.addProperty("title", attach.getTitle());
			extraJsonObject.addProperty("duration", attach.getDuration());
			extraJsonObject.addProperty("thumbnailUrl", attach.getThumbnailUrl());
			extraJsonObject.addProperty("numberOfViews", attach.getViews());
			String extra = extraJsonObject.toString();
			values.put("extra", extra);

		} else if (attachment instanceof LinkAttachment) {
			LinkAttachment attach = (LinkAttachment) attachment;
			values.put("type", LocalDB.TableAttachment.TYPE_LINK);
			values.put("attachment_status", attach.getAttachmentStatus());
			values.put("thumbnail_path", attach.getThumbnailPath());
			// Store the attachment link info in the extra info as json object

			LinkMetadataModel linkMetadataModel = new LinkMetadataModel();
			// Link metadata is packed through LinkMetadataModel so Gson names the JSON fields. Its
			// thumbnail field holds the thumbnail URL, separate from the thumbnail_path column put
			// above.
			linkMetadataModel.setDescription(attach.getDescription());
			linkMetadataModel.setLink(attach.getLink());
			linkMetadataModel.setTitle(attach.getTitle());
			linkMetadataModel.setStatus(attach.getStatus());
			linkMetadataModel.setThumbnail(attach.getThumbnailUrl());
			Gson gson = new Gson();
			String extra = gson.toJson(linkMetadataModel);
			values.put("extra", extra);
		} else if (attachment instanceof GifAttachment) {
			GifAttachment attach = (GifAttachment) attachment;
			values.put("bytes_transfered", attach.getBytesTransfered());
			values.put("thumbnail_path", attach.getThumbnailPath());
			values.put("type", LocalDB.TableAttachment.TYPE_GIF);
			values.put("attachment_status", attach.getAttachmentStatus());
			// Without a low-frame path nothing goes into extra and only a warning is logged;
			// reading such a row later leaves the low-frame path unset.
			if (!StringUtil.isEmpty(attach.getLowGifFramePath())) {
				JsonObject extraJsonObject = new JsonObject();
				extraJsonObject.addProperty("lowGifFrameFile", attach.getLowGifFramePath());
				String extra = extraJsonObject.toString();
				values.put("extra", extra);
			} else {
				Logger.w(TAG, "getContentValues : problem with extraData for GifAttachment");
			}

		} else if (attachment instanceof NewsAttachment) {
			NewsAttachment attach = (NewsAttachment) attachment;
			values.put("thumbnail_path", attach.getThumbnailPath());
			values.put("type", LocalDB.TableAttachment.TYPE_NEWS);
			values.put("attachment_status", attach.getAttachmentStatus());
			// Saving the rest of link <a href> attachment field in the extra column as json object.
			JsonObject extraJsonObject = new JsonObject();
			// The keys "mUrl" and "mPreviewUrl" pair with the reads in the query methods. All six
			// keys must be present there, or none of the news fields is restored.
			extraJsonObject.addProperty("title", attach.getTitle());
			extraJsonObject.addProperty("source", attach.getSource());
			extraJsonObject.addProperty("description", attach.getDescription());
			extraJsonObject.addProperty("date", attach.getDate());
			extraJsonObject.addProperty("mUrl", attach.getUrl());
			extraJsonObject.addProperty("mPreviewUrl", attach.getPreviewUrl());
			String extra = extraJsonObject.toString();
			values.put("extra", extra);
		}

		// The values lack type and extra when the attachment matched no branch, and lack extra for
		// the optional cases above.
		return values;
	}

	/**
	 * update an attachment
	 * 
	 * @param context
	 * @param attachment
	 *            the attachment to update
	 * @return Zero if attachment is null, otherwise the number of affected
	 *         rows
	 */
	public long updateAttachment(Context context, BaseAttachment attachment) {
		// A null attachment returns 0 without touching the database.
		if (attachment == null) {
			Logger.d(TAG, "updateAttachment : attachment is null");
			return 0L;
		}

		SQLiteDatabase db = getWritableDatabase(context);
		// Only the six transfer-related columns are rewritten. type, thumbnail_path, extra and
		// attachment_mime_type keep their stored values, so changing a thumbnail or metadata needs
		// the ContentValues overload instead.
		ContentValues values = new ContentValues();
		values.put("original_path", attachment.getAttachmentPath());
		values.put("attachment_size", attachment.getAttachmentSize());
		values.put("transfer_type", attachment.getTransferType());
		values.put("server_id", attachment.getServerId());
		values.put("bytes_transfered", attachment.getBytesTransfered());
		values.put("attachment_status", attachment.getAttachmentStatus());
		String whereClause = "attachment_id" + "=?";
		// The row is matched by attachment_id; when no row has that id, update affects nothing and
		// 0 is returned.
		String[] whereArgs = new String[] { attachment.getAttachmentId() };
		return db.update("attachments", values, whereClause, whereArgs);
	}

	/**
	 * update an attachment.
	 * 
	 * @param context
	 * @param attachment
	 *            the attachment to update
	 * @param db
	 *            the database object
	 * @return -1 if attachment is null, otherwise the number of affected rows
	 */
	public long updateAttachment(Context context, BaseAttachment attachment, SQLiteDatabase db) {
		// Unlike the two-argument overload, a null attachment yields -1 here rather than 0.
		if (attachment == null) {
			Logger.d(TAG, "updateAttachment : attachment is null");
			return -1;
		}

		// The update runs on the database returned by getWritableDatabase(context), with the same
		// six columns and the same attachment_id match as the two-argument overload.
		SQLiteDatabase writableDatabase = getWritableDatabase(context);
		ContentValues values = new ContentValues();
		values.put("original_path", attachment.getAttachmentPath());
		values.put("attachment_size", attachment.getAttachmentSize());
		values.put("transfer_type", attachment.getTransferType());
		values.put("server_id", attachment.getServerId());
		values.put("bytes_transfered", attachment.getBytesTransfered());
		values.put("attachment_status", attachment.getAttachmentStatus());
		String whereClause = "attachment_id" + "=?";
		String[] whereArgs = new String[] { attachment.getAttachmentId() };
		return writableDatabase.update("attachments", values, whereClause, whereArgs);
	}

	/**
	 * query an attachment by id
	 * 
	 * @param context
	 * @param attachmentId
	 *            the attachment id
	 * @return the attachment found or null if nothing matches or attachmentId is
	 *         empty
	 */
	public BaseAttachment queryAttachment(Context context, String attachmentId) {
		BaseAttachment attachment = null;
		// An empty or null id returns null before any database access.
		if (StringUtil.isEmpty(attachmentId)) {
			Logger.d(TAG, "queryAttachment : attachment id is null");
			return attachment;
		}
		SQLiteDatabase db = getReadableDatabase(context);
		// The order of this select fixes the cursor indices read below, from 0 for server_id to 9
		// for attachment_mime_type. Adding or reordering a column means renumbering every getter
		// call on the cursor.
		StringBuffer sb = new StringBuffer();
		sb.append("select ").append("server_id");
		sb.append(",").append("transfer_type");
		sb.append(",").append("attachment_status");
		sb.append(",").append("original_path");
		sb.append(",").append("thumbnail_path");
		sb.append(",").append("attachment_size");
		sb.append(",").append("bytes_transfered");
		sb.append(",").append("type");
		sb.append(",").append("extra");
		sb.append(",").append("attachment_mime_type");
		sb.append(" from ").append("attachments");
		sb.append(" where ").append("attachment_id").append("=?");
		String sql = sb.toString();
		Logger.v(TAG, "queryAttachment--> " + sql);

		// The id is bound as a parameter; all other parts of the SQL are fixed column and table
		// names.
		Cursor cursor = db.rawQuery(sql, new String[] { attachmentId });
		if (cursor == null)
			return attachment;
		// Only the first matching row is read. When none exists the method closes the cursor and
		// returns null.
		if (cursor.moveToNext()) {

			String netId = cursor.getString(0);
			int transferType = cursor.getInt(1);
			int status = cursor.getInt(2);
			String attachmentPath = cursor.getString(3);
			String thumbnailPath = cursor.getString(4);
			long attachmentSize = cursor.getLong(5);
			long progress = cursor.getLong(6);
			int type = cursor.getInt(7);
			String extra = cursor.getString(8);
			String mimeType = cursor.getString(9);

			// Each case creates the subclass for the stored type code and unpacks extra with the
			// keys getContentValues wrote. An unknown code reaches default and leaves attachment
			// null, so null is returned even though a row was found.
			switch (type) {
			case LocalDB.TableAttachment.TYPE_IMAGE:
				attachment = new ImageAttachment();
				((ImageAttachment) attachment).setThumbnailPath(thumbnailPath);

				break;
			case LocalDB.TableAttachment.TYPE_VIDEO:
				attachment = new VideoAttachment();
				((VideoAttachment) attachment).setThumbnailPath(thumbnailPath);

				// A JSONException, from malformed extra or a missing key, is swallowed and leaves
				// only the big thumbnail unset.
				try {
					if (!StringUtil.isEmpty(extra)) {
						JSONObject extraVideoJsonObject = new JSONObject(extra);
						String bigThumbnailPath = extraVideoJsonObject.getString(
								"big_thumabnail_path");
						((VideoAttachment) attachment).setBigThumbnail(bigThumbnailPath);
					}
				} catch (JSONException e) {

				}
				break;
			case LocalDB.TableAttachment.TYPE_AUDIO:
				attachment = new AudioAttachment();
				AudioAttachment audio = (AudioAttachment) attachment;
				// For "Song@Band" the split gives Song and Band. An extra with no "@" gives one
				// part, so title and artist stay unset.
				if (!StringUtil.isEmpty(extra)) {
					String[] split = extra.split("@");
					if (split.length > 1) {
						audio.setTitle(split[0]);
						audio.setArtist(split[1]);
					}
				}

				break;
			case LocalDB.TableAttachment.TYPE_LOCATION:
				attachment = new LocationAttachment();
				LocationAttachment location = (LocationAttachment) attachment;
				((LocationAttachment) attachment).setThumbnailPath(thumbnailPath);

				// retrieve latitude and longitude data
				if (!StringUtil.isEmpty(extra)) {

					// fromJson rebuilds the stored LocationItem; its latitude, longitude, address
					// and address-type flag are then copied onto the attachment.
					Gson gson = new Gson();
					LocationItem locationItem = gson.fromJson(extra, LocationItem.class);
					location.setLatitude(locationItem.getLatitude());
					location.setLongitude(locationItem.getLongitude());
					location.setAddress(locationItem.getAddress());
					location.setIsAddressType(locationItem.isAddressType());
				}
				break;
			case LocalDB.TableAttachment.TYPE_FILE:
				attachment = new FileAttachment();
				try {

					// A missing fileName key throws JSONException, which is logged and leaves the
					// name unset.
					if (!StringUtil.isEmpty(extra)) {
						JSONObject fileNameJSONObject = new JSONObject(extra);
						String fileName = fileNameJSONObject.getString(
								"fileName");
						((FileAttachment) attachment).setFileName(fileName);
					}

				} catch (JSONException e) {
					Logger.w(TAG, "queryAttachment : error to retrieve file name");
				}

				break;
			case LocalDB.TableAttachment.TYPE_CONTACT:
				attachment = new VCardAttachment();
				try {
					if (!StringUtil.isEmpty(extra)) {
						// optString returns an empty string for any missing key, so a partial
						// contact JSON still yields an attachment, with blank fields instead of an
						// exception. Only malformed JSON or a bad number array reaches the catch.
						JSONObject contactVCardJSONObject = new JSONObject(extra);
						((VCardAttachment) attachment).setContactName(contactVCardJSONObject.optString(VCardAttachment.CONTACT_NAME));
						((VCardAttachment) attachment).setContactPhotoUri(contactVCardJSONObject.optString(VCardAttachment.CONTACT_PHOTO_URI));
						((VCardAttachment) attachment).setContactJobTitle(contactVCardJSONObject.optString(VCardAttachment.CONTACT_JOB_TITLE));
						((VCardAttachment) attachment).setContactCompany(contactVCardJSONObject.optString(VCardAttachment.CONTACT_COMPANY));
						((VCardAttachment) attachment).setFirstName(contactVCardJSONObject.optString(VCardAttachment.CONTACT_FIRST_NAME));
						((VCardAttachment) attachment).setLastName(contactVCardJSONObject.optString(VCardAttachment.CONTACT_LAST_NAME));

						// The number list was stored as a string holding a JSON array, so it is
						// parsed again here. When that value is absent or empty, the list setter
						// is never called.
						ArrayList<String> contactMobileNumberList = new ArrayList<String>();
						String mobileNumbersJsonArrayStr = contactVCardJSONObject.optString(VCardAttachment.CONTACT_MOBILE_NUMBER);
						if (!StringUtil.isEmpty(mobileNumbersJsonArrayStr)) {
							JSONArray mobileNumbersJsonArray = new JSONArray(mobileNumbersJsonArrayStr);
							for (int i = 0; i < mobileNumbersJsonArray.length(); i++) {
								contactMobileNumberList.add(mobileNumbersJsonArray.getString(i));
							}
							((VCardAttachment) attachment).setContactMobileNumberList(contactMobileNumberList);
						}
						((VCardAttachment) attachment).setContactEmail(contactVCardJSONObject.optString(VCardAttachment.CONTACT_EMAIL));
						((VCardAttachment) attachment).setContactWebsite(contactVCardJSONObject.optString(VCardAttachment.CONTACT_WEBSITE));
					}
				} catch (JSONException e) {
					Logger.w(TAG, "queryAttachment : error to retrieve file name");
				}

				break;
			case LocalDB.TableAttachment.TYPE_CALENDAR:
				attachment = new CalendarAttachment();
				if (!StringUtil.isEmpty(extra)) {

					Gson gson = new Gson();
					// A stored text of null deserializes to a null event item, which is set as is.
					CalendarEventModel calendarEventItem = gson.fromJson(extra, CalendarEventModel.class);
					((CalendarAttachment) attachment).setCalendarEventItem(calendarEventItem);
				}

				break;
			case LocalDB.TableAttachment.TYPE_YOUTUBE:
				attachment = new YoutubeAttachment();
				((YoutubeAttachment) attachment).setAttachmentPath(thumbnailPath);
				// The path set just above comes from thumbnail_path, where getContentValues wrote
				// it; it is replaced later only if original_path is non-empty. All six keys are
				// read before any setter runs, so one missing key leaves every YouTube field
				// unset.
				try {
					if (!StringUtil.isEmpty(extra)) {
						JSONObject extraJsonObject = new JSONObject(extra);
						String title = extraJsonObject.getString("title");
						String duration = extraJsonObject.getString("duration");
						String numberOfViews = extraJsonObject.getString("numberOfViews");
						String publishedAt = extraJsonObject.getString("publishedAt");
						String videoId = extraJsonObject.getString("videoId");
						String thumbnailUrl = extraJsonObject.getString("thumbnailUrl");
						((YoutubeAttachment) attachment).setVideoId(videoId);
						((YoutubeAttachment) attachment).setTitle(title);
						((YoutubeAttachment) attachment).setDuration(duration);
						((YoutubeAttachment) attachment).setViews(numberOfViews);
						((YoutubeAttachment) attachment).setPublishedAt(publishedAt);
						((YoutubeAttachment) attachment).setThumbnailUrl(thumbnailUrl);
					}
				} catch (JSONException e) {

				}
				break;
			case LocalDB.TableAttachment.TYPE_LINK:
				attachment = new LinkAttachment();
				((LinkAttachment) attachment).setThumbnailPath(thumbnailPath);
				// get the attachment link data from extra DB value
				if (!StringUtil.isEmpty(extra)) {
					Gson gson = new Gson();
					// Link fields come from the LinkMetadataModel rebuilt by Gson. Its thumbnail
					// becomes the thumbnail URL, kept apart from the thumbnail_path column set
					// above.
					LinkMetadataModel linkMetadataModel = gson.fromJson(extra, LinkMetadataModel.class);
					((LinkAttachment) attachment).setLink(linkMetadataModel.getLink());
					((LinkAttachment) attachment).setDescription(linkMetadataModel.getDescription());
					((LinkAttachment) attachment).setStatus(linkMetadataModel.getStatus());
					((LinkAttachment) attachment).setTitle(linkMetadataModel.getTitle());
					((LinkAttachment) attachment).setThumbnailUrl(linkMetadataModel.getThumbnail());
				}
				break;
			case LocalDB.TableAttachment.TYPE_GIF:
				attachment = new GifAttachment();
				((GifAttachment) attachment).setThumbnailPath(thumbnailPath);
				try {
					if (!StringUtil.isEmpty(extra)) {
						JSONObject extraDataJSONObject = new JSONObject(extra);
						// A row written without a low-frame path has no extra, so this block is
						// skipped and the path stays unset.
						String extraData = extraDataJSONObject.getString("lowGifFrameFile");
						((GifAttachment) attachment).setLowGifFramePath(extraData);
					}
				} catch (JSONException e) {
					Logger.w(TAG, "queryAttachment : error to retrieve extraData for GifAttachment");
				}

				break;
			case LocalDB.TableAttachment.TYPE_NEWS:
				attachment = new NewsAttachment();
				((NewsAttachment) attachment).setThumbnailPath(thumbnailPath);
				// getString runs for all six keys before any setter, so any missing key throws,
				// the exception is swallowed, and every news field stays unset.
				if (!StringUtil.isEmpty(extra)) {
					try {
						// get the attachment link data from extra DB value
						JSONObject extraNewsJsonObject = new JSONObject(extra);
						String title = extraNewsJsonObject.getString("title");
						String source = extraNewsJsonObject.getString("source");
						String description = extraNewsJsonObject.getString("description");
						String date = extraNewsJsonObject.getString("date");
						String url = extraNewsJsonObject.getString("mUrl");
						String previewUrl = extraNewsJsonObject
								.getString("mPreviewUrl");

						((NewsAttachment) attachment).setTitle(title);
						((NewsAttachment) attachment).setSource(source);
						((NewsAttachment) attachment).setDescription(description);
						((NewsAttachment) attachment).setDate(date);
						((NewsAttachment) attachment).setUrl(url);
						((NewsAttachment) attachment).setPreviewUrl(previewUrl);

					} catch (JSONException e) {

					}
				}
				break;
			default:
				break;
			}
			// The common columns are copied after the switch so they apply to whichever subclass
			// was built. The id passed in is reused because it was the query key.
			if (attachment != null) {
				attachment.setAttachmentId(attachmentId);
				attachment.setServerId(netId);
				attachment.setTransferType(transferType);
				attachment.setAttachmentStatus(status);

				// original_path is applied only when non-empty, which keeps the path the YouTube
				// case took from thumbnail_path. For example, thumbnail_path "t" with a null
				// original_path leaves the attachment path as "t".
				if (!StringUtil.isEmpty(attachmentPath))
					attachment.setAttachmentPath(attachmentPath);
				attachment.setAttachmentSize(attachmentSize);
				attachment.setBytesTransfered(progress);
				attachment.setMimeType(mimeType);
			}
		}
		// Closed after the row is read or when no row matched.
		cursor.close();
		return attachment;
	}

	/**
	 * To query an attachment by servrer_id.
	 *
	 * @param context
	 *            the activity
	 * @param serverId
	 *            the server id
	 * @return the attachment object
	 */
	public BaseAttachment queryAttachmentByServerId(Context context, String serverId) {
		BaseAttachment attachment = null;
		// Same shape as queryAttachment, but keyed by server_id instead of attachment_id; an empty
		// or null server id returns null.
		if (StringUtil.isEmpty(serverId)) {
			Logger.d(TAG, "queryAttachment : attachment id is null");
			return attachment;
		}

		SQLiteDatabase db = getReadableDatabase(context);
		StringBuffer sb = new StringBuffer();
		sb.append("select ").append("server_id");
		sb.append(",").append("transfer_type");
		sb.append(",").append("attachment_status");
		sb.append(",").append("original_path");
		sb.append(",").append("thumbnail_path");
		sb.append(",").append("attachment_size");
		sb.append(",").append("bytes_transfered");
		sb.append(",").append("type");
		sb.append(",").append("extra");
		sb.append(",").append("attachment_mime_type");
		// attachment_id is selected as an eleventh column, index 10, because the caller supplies
		// only the server id and the local id must come from the row.
		sb.append(",").append("attachment_id");
		sb.append(" from ").append("attachments");
		sb.append(" where ").append("server_id").append("=?");
		String sql = sb.toString();
		Logger.v(TAG, "queryAttachment--> " + sql);

		Cursor cursor = db.rawQuery(sql, new String[] { serverId });
		if (cursor == null)
			return attachment;
		// When several rows share a server_id, only the first row returned is read; the query sets
		// no order.
		if (cursor.moveToNext()) {

			String netId = cursor.getString(0);
			int transferType = cursor.getInt(1);
			int status = cursor.getInt(2);
			String attachmentPath = cursor.getString(3);
			String thumbnailPath = cursor.getString(4);
			long attachmentSize = cursor.getLong(5);
			long progress = cursor.getLong(6);
			int type = cursor.getInt(7);
			String extra = cursor.getString(8);
			String mimeType = cursor.getString(9);
			String localId = cursor.getString(10);

			// The decoding for each type follows queryAttachment case by case, with the same extra
			// keys and the same swallowed or logged parse failures.
			switch (type) {
			case LocalDB.TableAttachment.TYPE_IMAGE:
				attachment = new ImageAttachment();
				((ImageAttachment) attachment).setThumbnailPath(thumbnailPath);

				break;
			case LocalDB.TableAttachment.TYPE_VIDEO:
				attachment = new VideoAttachment();
				((VideoAttachment) attachment).setThumbnailPath(thumbnailPath);

				try {
					if (!StringUtil.isEmpty(extra)) {
						JSONObject extraVideoJsonObject = new JSONObject(extra);
						String bigThumbnailPath = extraVideoJsonObject.getString(
								"big_thumabnail_path");
						((VideoAttachment) attachment).setBigThumbnail(bigThumbnailPath);
					}
				} catch (JSONException e) {

				}
				break;
			case LocalDB.TableAttachment.TYPE_AUDIO:
				attachment = new AudioAttachment();
				AudioAttachment audio = (AudioAttachment) attachment;
				if (!StringUtil.isEmpty(extra)) {
					String[] split = extra.split("@");
					if (split.length > 1) {
						audio.setTitle(split[0]);
						audio.setArtist(split[1]);
					}
				}

				break;
			case LocalDB.TableAttachment.TYPE_LOCATION:
				attachment = new LocationAttachment();
				LocationAttachment location = (LocationAttachment) attachment;
				((LocationAttachment) attachment).setThumbnailPath(thumbnailPath);

				// retrieve latitude and longitude data
				if (!StringUtil.isEmpty(extra)) {

					Gson gson = new Gson();
					LocationItem locationItem = gson.fromJson(extra, LocationItem.class);
					location.setLatitude(locationItem.getLatitude());
					location.setLongitude(locationItem.getLongitude());
					location.setAddress(locationItem.getAddress());
					location.setIsAddressType(locationItem.isAddressType());
				}
				break;
			case LocalDB.TableAttachment.TYPE_FILE:
				attachment = new FileAttachment();
				try {

					if (!StringUtil.isEmpty(extra)) {
						JSONObject fileNameJSONObject = new JSONObject(extra);
						String fileName = fileNameJSONObject.getString(
								"fileName");
						((FileAttachment) attachment).setFileName(fileName);
					}

				} catch (JSONException e) {
					Logger.w(TAG, "queryAttachment : error to retrieve file name");
				}

				break;
			case LocalDB.TableAttachment.TYPE_CONTACT:
				attachment = new VCardAttachment();
				try {
					if (!StringUtil.isEmpty(extra)) {
						JSONObject contactVCardJSONObject = new JSONObject(extra);
						((VCardAttachment) attachment).setContactName(contactVCardJSONObject.optString(VCardAttachment.CONTACT_NAME));
						((VCardAttachment) attachment).setContactPhotoUri(contactVCardJSONObject.optString(VCardAttachment.CONTACT_PHOTO_URI));
						((VCardAttachment) attachment).setContactJobTitle(contactVCardJSONObject.optString(VCardAttachment.CONTACT_JOB_TITLE));
						((VCardAttachment) attachment).setContactCompany(contactVCardJSONObject.optString(VCardAttachment.CONTACT_COMPANY));
						((VCardAttachment) attachment).setFirstName(contactVCardJSONObject.optString(VCardAttachment.CONTACT_FIRST_NAME));
						((VCardAttachment) attachment).setLastName(contactVCardJSONObject.optString(VCardAttachment.CONTACT_LAST_NAME));

						ArrayList<String> contactMobileNumberList = new ArrayList<String>();
						String mobileNumbersJsonArrayStr = contactVCardJSONObject.optString(VCardAttachment.CONTACT_MOBILE_NUMBER);
						if (!StringUtil.isEmpty(mobileNumbersJsonArrayStr)) {
							JSONArray mobileNumbersJsonArray = new JSONArray(mobileNumbersJsonArrayStr);
							for (int i = 0; i < mobileNumbersJsonArray.length(); i++) {
								contactMobileNumberList.add(mobileNumbersJsonArray.getString(i));
							}
							((VCardAttachment) attachment).setContactMobileNumberList(contactMobileNumberList);
						}
						((VCardAttachment) attachment).setContactEmail(contactVCardJSONObject.optString(VCardAttachment.CONTACT_EMAIL));
						((VCardAttachment) attachment).setContactWebsite(contactVCardJSONObject.optString(VCardAttachment.CONTACT_WEBSITE));
					}
				} catch (JSONException e) {
					Logger.w(TAG, "queryAttachmentByServerId : error to retrieve vCard");
				}

				break;
			case LocalDB.TableAttachment.TYPE_CALENDAR:
				attachment = new CalendarAttachment();
				if (!StringUtil.isEmpty(extra)) {

					Gson gson = new Gson();
					CalendarEventModel calendarEventItem = gson.fromJson(extra, CalendarEventModel.class);
					((CalendarAttachment) attachment).setCalendarEventItem(calendarEventItem);
				}

				break;
			case LocalDB.TableAttachment.TYPE_YOUTUBE:
				attachment = new YoutubeAttachment();
				((YoutubeAttachment) attachment).setAttachmentPath(thumbnailPath);
				try {
					// Any JSONException, from parsing or from a missing key, leaves all six
					// YouTube fields unset, because the setters come after every read.
					JSONObject extraJsonObject = new JSONObject(extra);
					String title = extraJsonObject.getString("title");
					String duration = extraJsonObject.getString("duration");
					String numberOfViews = extraJsonObject.getString("numberOfViews");
					String publishedAt = extraJsonObject.getString("publishedAt");
					String videoId = extraJsonObject.getString("videoId");
					String thumbnailUrl = extraJsonObject.getString("thumbnailUrl");
					((YoutubeAttachment) attachment).setVideoId(videoId);
					((YoutubeAttachment) attachment).setTitle(title);
					((YoutubeAttachment) attachment).setDuration(duration);
					((YoutubeAttachment) attachment).setViews(numberOfViews);
					((YoutubeAttachment) attachment).setPublishedAt(publishedAt);
					((YoutubeAttachment) attachment).setThumbnailUrl(thumbnailUrl);
				} catch (JSONException e) {

				}
				break;
			case LocalDB.TableAttachment.TYPE_LINK:
				attachment = new LinkAttachment();
				((LinkAttachment) attachment).setThumbnailPath(thumbnailPath);
				// get the attachment link data from extra DB value
				if (!StringUtil.isEmpty(extra)) {
					Gson gson = new Gson();
					LinkMetadataModel linkMetadataModel = gson.fromJson(extra, LinkMetadataModel.class);
					((LinkAttachment) attachment).setLink(linkMetadataModel.getLink());
					((LinkAttachment) attachment).setDescription(linkMetadataModel.getDescription());
					((LinkAttachment) attachment).setThumbnailPath(thumbnailPath);
					((LinkAttachment) attachment).setStatus(linkMetadataModel.getStatus());
					((LinkAttachment) attachment).setTitle(linkMetadataModel.getTitle());
					((LinkAttachment) attachment).setThumbnailUrl(linkMetadataModel.getThumbnail());
				}
				break;
			case LocalDB.TableAttachment.TYPE_GIF:
				attachment = new GifAttachment();
				((GifAttachment) attachment).setThumbnailPath(thumbnailPath);
				try {
					if (!StringUtil.isEmpty(extra)) {
						JSONObject extraDataJSONObject = new JSONObject(extra);
						String extraData = extraDataJSONObject.getString("lowGifFrameFile");
						((GifAttachment) attachment).setLowGifFramePath(extraData);
					}
				} catch (JSONException e) {
					Logger.w(TAG, "queryAttachment : error to retrieve extraData for GifAttachment");
				}

				break;
			case LocalDB.TableAttachment.TYPE_NEWS:
				attachment = new NewsAttachment();
				((NewsAttachment) attachment).setThumbnailPath(thumbnailPath);
				try {
					// get the attachment link data from extra DB value
					JSONObject extraNewsJsonObject = new JSONObject(extra);
					String title = extraNewsJsonObject.getString("title");
					String source = extraNewsJsonObject.getString("source");
					String description = extraNewsJsonObject.getString("description");
					String date = extraNewsJsonObject.getString("date");
					String url = extraNewsJsonObject.getString("mUrl");
					String previewUrl = extraNewsJsonObject
							.getString("mPreviewUrl");

					((NewsAttachment) attachment).setTitle(title);
					((NewsAttachment) attachment).setSource(source);
					((NewsAttachment) attachment).setDescription(description);
					((NewsAttachment) attachment).setDate(date);
					((NewsAttachment) attachment).setUrl(url);
					((NewsAttachment) attachment).setPreviewUrl(previewUrl);

				} catch (JSONException e) {

				}
				break;
			default:
				break;
			}
			if (attachment != null) {
				// The local id comes from the selected attachment_id column, since only the server
				// id was passed in.
				attachment.setAttachmentId(localId);
				attachment.setServerId(netId);
				attachment.setTransferType(transferType);
				attachment.setAttachmentStatus(status);

				if (!StringUtil.isEmpty(attachmentPath))
					attachment.setAttachmentPath(attachmentPath);
				attachment.setAttachmentSize(attachmentSize);
				attachment.setBytesTransfered(progress);
				attachment.setMimeType(mimeType);
			}
		}
		cursor.close();
		return attachment;
	}

	/**
	 * Query the total size of transferred attachments.
	 *
	 * @param context the context
	 * @return long
	 */
	public long queryAttachmentSize(Context context, boolean isSent, long lastResetStatisticDate) {
		// Sums attachment_size over attachments joined to their messages, counting only rows whose
		// status is the success code. isSent true keeps rows whose box_type differs from the inbox
		// value; false keeps only inbox rows.
		long total = 0;

		SQLiteDatabase db = getReadableDatabase(context);
		StringBuffer sb = new StringBuffer();
		sb.append("select SUM(").append("attachment_size").append(") ");

		sb.append(" from ");
		sb.append("attachments");
		sb.append(" , ");
		sb.append("messages");
		sb.append(" where ").append("attachment_id").append("=")
				.append("ref_attachment_id");
		sb.append(" and ").append("box_type");
		if (isSent) {
			sb.append(" != ");
		} else {
			sb.append(" = ");
		}
		sb.append(LocalDB.TableMessages.BOX_TYPE_INBOX);

		// A reset date of 0 means no date filter. Any other value keeps only messages whose
		// local_date is at or after it; for example, 0 covers all time, while a nonzero value
		// appends local_date>= followed by that number.
		if (lastResetStatisticDate != 0) {
			sb.append(" and ").append("local_date").append(">=")
					.append(Long.toString(lastResetStatisticDate));
		}
		sb.append(" and ").append("attachment_status").append(" = ")
				.append(LocalDB.TableAttachment.STATUS_SUCCESS);
		String sql = sb.toString();
		Logger.v(TAG, "queryAttachment--> " + sql);

		// No bind arguments are needed, because every value in this SQL is a constant or a long
		// rendered by Long.toString.
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				// SUM gives a single row. total stays 0 when the cursor is null or has no row.
				total += cursor.getLong(0);
			}
			cursor.close();
		}
		return total;
	}

	/**
	 * delete messages attachements
	 *
	 * @param context
	 *            the acticity
	 * @param threadIds
	 *            the list of the thread id
	 */
	public void deleteAttachmentsByThreadIds(Context context, List<String> threadIds) {
		SQLiteDatabase db = getWritableDatabase(context);

		// A null or empty list returns before any transaction begins; the database has already
		// been obtained by then.
		if (threadIds == null || threadIds.size() == 0) {
			return;
		}

		// The deletes for all threads run inside one transaction. endTransaction in finally
		// commits only if setTransactionSuccessful was reached, so an exception escaping the loop
		// ends the transaction without marking it successful. deleteAttachmentsByThreadId swallows
		// its own SQL errors, so one failing thread does not stop the loop.
		try {
			beginNonExclusiveTransactionIfPossible(db);

			for (String id : threadIds) {
				deleteAttachmentsByThreadId(context, id);
				// Called once per thread, after that thread's delete statement has run.
				batchYieldIfContendedSafely(db);
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * delete messages attachements
	 *
	 * @param context
	 *            the acticity
	 * @param threadId
	 *            the thread id
	 * @return -1 if the transaction fail, otherwise 1
	 */

	public long deleteAttachmentsByThreadId(Context context, String threadId) {
		// Starts at -1 and becomes 1 only when execSQL returns without throwing. It reports
		// success, not a row count, so 1 is returned even for a thread with no attachments.
		long isDeleted = -1;
		SQLiteDatabase db = getWritableDatabase(context);

		StringBuilder sqlDeleteAttachmentsStatement = new StringBuilder();
		// Builds DELETE FROM attachments WHERE attachments.attachment_id in (SELECT
		// messages.ref_attachment_id FROM messages INNER JOIN threads ON (messages.ref_thread_id =
		// threads.thread_id) WHERE messages.ref_thread_id = ?). Because of the inner join,
		// messages whose thread row no longer exists contribute no ids.
		sqlDeleteAttachmentsStatement.append("DELETE FROM ").append("attachments").append(" WHERE ");
		sqlDeleteAttachmentsStatement.append("attachments").append(".").append("attachment_id");
		sqlDeleteAttachmentsStatement.append(" in (");
		sqlDeleteAttachmentsStatement.append("SELECT ").append("messages").append(".").append("ref_attachment_id").append(" FROM ").
				append("messages").append(" INNER JOIN ").append("threads");
		sqlDeleteAttachmentsStatement.append(" ON ").append("(").append("messages").append(".").append("ref_thread_id").
				append(" = ").append("threads").append(".").append("thread_id").append(")");
		sqlDeleteAttachmentsStatement.append(" WHERE ").append("messages").append(".").append("ref_thread_id").
				append(" = ").append("?").append(")");
		String sql = sqlDeleteAttachmentsStatement.toString();
		Logger.v(TAG, "deleteAttachmentsByThreadId --> " + sql);
		try
		{
			// The thread id is bound as the single parameter; String.valueOf turns a null id into
			// the text "null" rather than binding null. Any exception is swallowed and -1 is
			// returned.
			db.execSQL(sql, new Object[] { String.valueOf(threadId) });
			isDeleted = 1;
		} catch (Exception e)
		{

		}

		return isDeleted;
	}

	/**
	 * delete an attachment by id
	 * 
	 * @param context
	 * @param localId
	 *            the attachment id
	 * @return -1 if identifier is empty, otherwise the number of affected
	 *         rows.
	 */
	public long deleteAttachementById(Context context, String localId) {
		// An empty or null id returns -1 with no delete. Otherwise the result is the count from
		// delete, which is 0 when no row has that id.
		if (StringUtil.isEmpty(localId)) {
			Logger.d(TAG, "deleteAttachement : localId is null");
			return -1;
		}
		Logger.v(TAG, "deleteAttachement with id=" + localId);
		SQLiteDatabase db = getWritableDatabase(context);
		String whereClause = "attachment_id" + "=?";
		return db.delete("attachments", whereClause, new String[] { localId });
	}

	/**
	 * Update an attachment
	 * 
	 * @param context
	 *            the activity context
	 * @param attachment
	 *            the attachment to update
	 * @param values
	 *            ContentValues to update
	 * @return Zero if attachment is null,otherwise the number of affected rows.
	 */
	public long updateAttachment(Context context, BaseAttachment attachment, ContentValues values) {
		// A null attachment returns 0. The caller's values are applied unchanged, so their keys
		// must be attachments column names; only attachment_id is taken from the attachment.
		if (attachment == null) {
			Logger.d(TAG, "updateAttachment : attachment is null");
			return 0;
		}

		SQLiteDatabase db = getWritableDatabase(context);

		String whereClause = "attachment_id" + "=?";
		String[] whereArgs = new String[] { attachment.getAttachmentId() };
		return db.update("attachments", values, whereClause, whereArgs);

	}

	/**
	 * Query the list of attachment paths of a thread
	 * 
	 * @param context
	 * @param maxResult
	 *            limit on candidates
	 * @param threadId
	 *            thread id / Not null
	 * @return the list of all attachment paths
	 */
	public List<Pair<String, String>> queryListAttachmentPathByThreadId(Context context, int maxResult, String threadId) {
		// Stays null only when rawQuery gives no cursor; a query with no rows returns an empty
		// list.
		List<Pair<String, String>> attachmentPathList = null;

		StringBuilder sqlQueryListAttachmentPath = new StringBuilder();
		sqlQueryListAttachmentPath.append("select ").append("thumbnail_path").append(",");
		sqlQueryListAttachmentPath.append("original_path").append(",").append("extra")
				.append(",").append("type").append(" from ");
		sqlQueryListAttachmentPath.append("attachments").append(",")
				.append("messages");
		sqlQueryListAttachmentPath.append(" where ").append("attachment_id")
				.append("=").append("ref_attachment_id");
		sqlQueryListAttachmentPath.append(" and ").append("ref_thread_id")
				.append("=").append("?");
		// Retrieve image attachments having a path and video attachments.
		sqlQueryListAttachmentPath.append(" and ").append("((")
				.append("original_path")
				.append(" is not null ").append(" and ")
				.append("type").append("=")
				.append(LocalDB.TableAttachment.TYPE_IMAGE);
		// Together with the previous append this gives ((original_path is not null and
		// type=TYPE_IMAGE) or type=TYPE_VIDEO). Images therefore need a stored path, while videos
		// are included with or without one.
		sqlQueryListAttachmentPath.append(")").append(" or ")
				.append("type").append("=")
				.append(LocalDB.TableAttachment.TYPE_VIDEO)
				.append(")");
		// Newest ids come first, capped at maxResult, which is appended into the SQL as a number
		// rather than bound.
		sqlQueryListAttachmentPath.append(" order by ").append("attachment_id")
				.append(" DESC ");
		sqlQueryListAttachmentPath.append(" LIMIT ").append(maxResult);

		SQLiteDatabase db = getWritableDatabase(context);
		Logger.v(TAG, "queryAttachment--> " + sqlQueryListAttachmentPath.toString());
		// threadId is the only bound argument; String.valueOf turns a null into the text "null".
		Cursor cursor = db.rawQuery(sqlQueryListAttachmentPath.toString(), new String[] { String.valueOf(threadId) });
		if (cursor == null) {
			return attachmentPathList;
		}
		attachmentPathList = new ArrayList<Pair<String, String>>();
		while (cursor.moveToNext()) {
			String attachmentThumbPath = cursor.getString(0);
			String attachmentPath = cursor.getString(1);
			String extra = cursor.getString(2);
			int type = cursor.getInt(3);
			Pair<String, String> attachmentPathPair = null;

			// For images the pair is (thumbnail path, original path). For videos it is (thumbnail
			// path, big thumbnail path from extra), with the second element null when extra is
			// empty or lacks the key.
			switch (type) {
			case LocalDB.TableAttachment.TYPE_IMAGE:
				attachmentPathPair = new Pair<String, String>(attachmentThumbPath, attachmentPath);
				break;
			case LocalDB.TableAttachment.TYPE_VIDEO:
				String bigThumbnailPath = null;
				if (!StringUtil.isEmpty(extra)) {
					try {
						JSONObject extraVideoJsonObject = new JSONObject(extra);
						bigThumbnailPath = extraVideoJsonObject.getString("big_thumabnail_path");
					} catch (JSONException e) {

					}
				}
				attachmentPathPair = new Pair<String, String>(attachmentThumbPath, bigThumbnailPath);
				break;
			default:
				break;
			}
			// Only image and video rows pass the where clause, so each row reaches one of the two
			// cases above before its pair is added.
			attachmentPathList.add(attachmentPathPair);
		}
		// The list keeps the query order: newest attachment_id first, at most maxResult entries.
		cursor.close();
		return attachmentPathList;
	}
}
