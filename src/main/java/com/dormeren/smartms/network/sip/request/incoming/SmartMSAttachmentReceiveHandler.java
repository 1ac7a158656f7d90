/*
 * Turns the attachment fields of a parsed incoming message into a typed attachment object.
 * handleAttachmentByType chooses a builder by media type, ignoring case, and splits images into
 * GIF or still image by the extension mapped from the MIME type. Image, GIF and video builders
 * write the thumbnail bytes carried in the model's extra field to a file in the thumbnail folder
 * named from a name-based UUID of those bytes. The location builder downloads a map picture
 * instead, and the remaining builders only copy fields. The chosen attachment then gets the MIME
 * type and the download transfer type.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.GifAttachment;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.NewsAttachment;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.data.item.YoutubeAttachment;
import com.dormeren.smartms.network.http.HttpConnection;
import com.dormeren.smartms.network.sip.parser.MessageReceiveModel;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class SmartMSAttachmentReceiveHandler {

    private static final String TAG = null;
    /**
     * The parsed message every builder reads from; set once by the constructor.
     */
    private MessageReceiveModel mMessageReceiveModel;

    public SmartMSAttachmentReceiveHandler(MessageReceiveModel messageReceiveModel) {
        this.mMessageReceiveModel = messageReceiveModel;
    }

    /**
     * A media type matching none of the listed words, or a null one, leaves attachment null, and
     * null is returned.
     */
    public BaseAttachment handleAttachmentByType() {
        BaseAttachment attachment = null;
        if ("image".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {

            // Only an extension of exactly ".gif" selects the GIF builder; any other image MIME
            // type becomes a still image.
            if (FileUtil.getExtensionByMimeType(mMessageReceiveModel.getMimeType()).equals(".gif")) {
                attachment = handleGifAttachment();
            } else {
                attachment = handleImageAttachment();
            }

        } else if ("video".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleVideoAttachment();
        } else if ("contact".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleVCardAttachment();
        } else if ("file".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleFileAttachment();
        } else if ("event".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleEventAttachment();
        } else if ("audio".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleAudioAttachment();
        } else if ("location".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleLocationAttachment();
        } else if ("youtube".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleYoutubeAttachment();
        } else if ("link".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleLinkAttachment();
        } else if ("news".equalsIgnoreCase(mMessageReceiveModel.getMediaType())) {
            attachment = handleNewsAttachment();
        }

        // Fields common to every type are set after the builder runs, and only when a builder was
        // chosen.
        if (attachment != null) {
            attachment.setMimeType(mMessageReceiveModel.getMimeType());
            attachment.setTransferType(BaseAttachment.TRANSFER_TYPE_DOWNLOAD);
        }

        return attachment;
    }

    private ImageAttachment handleImageAttachment() {
        ImageAttachment imageAttachment = new ImageAttachment();
        imageAttachment.setServerId(mMessageReceiveModel.getAttachmentServerId());
        try {
            // ISO-8859-1 maps each character from 0 to 255 to one byte, so a string that holds raw
            // bytes as characters converts back to the same bytes.
            byte[] extra = mMessageReceiveModel.getExtra().getBytes("ISO-8859-1");

            String folderPath = FileUtil.getThumbnailFolderPath();

            // nameUUIDFromBytes derives the UUID from an MD5 hash of the bytes, so identical
            // thumbnails map to the same "<uuid>_thumb.jpg" file and the second write replaces the
            // first.
            String thumbnailPath = folderPath + File.separator + UUID.nameUUIDFromBytes(extra).toString() + "_thumb" + ".jpg";

            imageAttachment.setThumbnailPath(thumbnailPath);
            // The size must be a decimal number; a NumberFormatException from parseLong is not one
            // of the caught types and leaves the method. The path is set first, so if opening or
            // writing the file fails below, the attachment still carries a path whose file may be
            // missing.
            imageAttachment.setAttachmentSize(Long.parseLong(mMessageReceiveModel.getAttachmentSize()));

            FileOutputStream ops = new FileOutputStream(thumbnailPath);

            // The finally block closes the stream even when the write throws.
            try {
                ops.write(extra);
            } finally {
                ops.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imageAttachment;
    }

    /**
     * Follows the same steps as the still-image builder, including the ".jpg" thumbnail name, so a
     * GIF with the same thumbnail bytes as an image shares its file.
     */
    private GifAttachment handleGifAttachment() {
        GifAttachment gifAttachment = new GifAttachment();
        gifAttachment.setServerId(mMessageReceiveModel.getAttachmentServerId());
        try {
            byte[] extra = mMessageReceiveModel.getExtra().getBytes("ISO-8859-1");

            String folderPath = FileUtil.getThumbnailFolderPath();

            String thumbnailPath = folderPath + File.separator + UUID.nameUUIDFromBytes(extra).toString() + "_thumb" + ".jpg";

            gifAttachment.setThumbnailPath(thumbnailPath);
            gifAttachment.setAttachmentSize(Long.parseLong(mMessageReceiveModel.getAttachmentSize()));

            FileOutputStream ops = new FileOutputStream(thumbnailPath);

            try {
                ops.write(extra);
            } finally {
                ops.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return gifAttachment;
    }

    /**
     * No thumbnail is written; only the server id, file name and size are copied.
     */
    private FileAttachment handleFileAttachment() {
        FileAttachment fileAttachment = new FileAttachment();
        fileAttachment.setServerId(mMessageReceiveModel.getAttachmentServerId());
        fileAttachment.setFileName(mMessageReceiveModel.getFileName());
        fileAttachment.setAttachmentSize(Long.parseLong(mMessageReceiveModel.getAttachmentSize()));
        return fileAttachment;
    }

    private CalendarAttachment handleEventAttachment() {
        CalendarAttachment calendarAttachment = new CalendarAttachment();
        calendarAttachment.setServerId(mMessageReceiveModel.getAttachmentServerId());
        calendarAttachment.setAttachmentSize(Long.parseLong(mMessageReceiveModel.getAttachmentSize()));
        CalendarEventModel calendarEventItem = new CalendarEventModel();
        calendarEventItem.setTitle(mMessageReceiveModel.getTitle());
        // A date that converts to null is stored as -1 for the start time.
        Date date = DateUtil.convertIso8601toDate(mMessageReceiveModel.getDate());
        if (date != null) {
            calendarEventItem.setStartDatetimeStamp(date.getTime());
        } else {
            calendarEventItem.setStartDatetimeStamp(-1L);
        }
        calendarAttachment.setCalendarEventItem(calendarEventItem);
        return calendarAttachment;
    }

    private VideoAttachment handleVideoAttachment() {
        VideoAttachment videoAttachment = new VideoAttachment();
        videoAttachment.setServerId(mMessageReceiveModel.getAttachmentServerId());

        // Same thumbnail steps as the image builder; catching IOException also covers
        // FileNotFoundException, and the error is logged instead of printed.
        try {
            byte[] extra = mMessageReceiveModel.getExtra().getBytes("ISO-8859-1");

            String folderPath = FileUtil.getThumbnailFolderPath();

            String thumbnailPath = folderPath + File.separator + UUID.nameUUIDFromBytes(extra).toString() + "_thumb" + ".jpg";

            videoAttachment.setThumbnailPath(thumbnailPath);
            videoAttachment.setAttachmentSize(Long.parseLong(mMessageReceiveModel.getAttachmentSize()));

            FileOutputStream ops = new FileOutputStream(thumbnailPath);

            try {
                ops.write(extra);
            } finally {
                ops.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "Error while saving SIP attachment : " + e.getMessage(), e);
        }


        return videoAttachment;
    }

    private LocationAttachment handleLocationAttachment() {

        LocationAttachment locationAttachment = new LocationAttachment();

        // Both coordinates must be non-empty; otherwise an empty LocationAttachment is returned
        // with no thumbnail, coordinates or address.
        if (!StringUtil.isEmpty(mMessageReceiveModel.getLat()) && !StringUtil.isEmpty(mMessageReceiveModel.getLon())) {
            File folder = new File(FileUtil.getThumbnailFolderPath());
            // A random UUID gives each location a new thumbnail file, unlike the content-based
            // names used for images.
            File f = new File(folder, UUID.randomUUID().toString() + "_thumb" + ".jpg");

            String thumbnailPath = f.getAbsolutePath();

            HttpConnection conn = new HttpConnection();
            // The map request is built from "lat,lon", for example "52.1,4.3", and the picture is
            // downloaded into f, the same file whose path is stored below.
            conn.downloadMap(
                    AttachmentUtil.getMapRequest(mMessageReceiveModel.getLat() + "," + mMessageReceiveModel.getLon()),
                    f);

            locationAttachment.setThumbnailPath(thumbnailPath);
            locationAttachment.setLatitude(mMessageReceiveModel.getLat());
            locationAttachment.setLongitude(mMessageReceiveModel.getLon());
            locationAttachment.setAddress(mMessageReceiveModel.getAddress());
            locationAttachment.setIsAddressType(mMessageReceiveModel.isAddressType());

            // Called after the download, with the same path and coordinates as the stored
            // attachment.
            CommonUtil.putGps2Pic(thumbnailPath, mMessageReceiveModel.getLat(), mMessageReceiveModel.getLon());
        }

        return locationAttachment;
    }

    /**
     * The contact name is taken from the model's title field.
     */
    private VCardAttachment handleVCardAttachment() {
        VCardAttachment vcardAttachment = new VCardAttachment();
        vcardAttachment.setServerId(mMessageReceiveModel.getAttachmentServerId());
        vcardAttachment.setContactName(mMessageReceiveModel.getTitle());
        vcardAttachment.setAttachmentSize(Long.parseLong(mMessageReceiveModel.getAttachmentSize()));
        return vcardAttachment;
    }

    /**
     * Only the server id, title, artist and size are copied; no thumbnail is written.
     */
    private AudioAttachment handleAudioAttachment() {
        AudioAttachment audioAttachment = new AudioAttachment();

        audioAttachment.setServerId(mMessageReceiveModel.getAttachmentServerId());
        audioAttachment.setTitle(mMessageReceiveModel.getAudioTitle());
        audioAttachment.setArtist(mMessageReceiveModel.getAudioArtist());
        audioAttachment.setAttachmentSize(Long.parseLong(mMessageReceiveModel.getAttachmentSize()));

        return audioAttachment;
    }

    /**
     * No server id or size is read, so a missing size cannot throw here. The video id is extracted
     * from the URL by StringUtil.getYoutubeId.
     */
    private BaseAttachment handleYoutubeAttachment() {
        YoutubeAttachment youtubeAttachement = new YoutubeAttachment();

        String title = mMessageReceiveModel.getYoutubeTitle();
        String date = mMessageReceiveModel.getYoutubePublishedAt();
        String url = mMessageReceiveModel.getYoutubeURL();
        String thumbailUrl = mMessageReceiveModel.getYoutubePreviewUrl();

        youtubeAttachement.setTitle(title);
        youtubeAttachement.setPublishedAt(date);
        youtubeAttachement.setUrl(url);
        youtubeAttachement.setThumbnailUrl(thumbailUrl);
        youtubeAttachement.setTransferType(LocalDB.TableAttachment.TRANSFER_TYPE_YOUTUBE_DOWNLOAD);

        String id = StringUtil.getYoutubeId(url);
        youtubeAttachement.setVideoId(id);

        return youtubeAttachement;
    }

    /**
     * Copies text fields only; no size is parsed and no file is written.
     */
    private BaseAttachment handleNewsAttachment() {
        NewsAttachment newsAttachment = new NewsAttachment();

        String title = mMessageReceiveModel.getNewsTitle();
        String source = mMessageReceiveModel.getNewsSource();
        String description = mMessageReceiveModel.getNewsDetail();
        String date = mMessageReceiveModel.getNewsDate();
        String url = mMessageReceiveModel.getNewsUrl();
        String previewUrl = mMessageReceiveModel.getNewsPreviewUrl();

        newsAttachment.setTitle(title);
        newsAttachment.setSource(source);
        newsAttachment.setDescription(description);
        newsAttachment.setDate(date);
        newsAttachment.setUrl(url);
        newsAttachment.setPreviewUrl(previewUrl);
        newsAttachment.setTransferType(LocalDB.TableAttachment.TRANSFER_TYPE_NEWS_DOWNLOAD);

        return newsAttachment;
    }


    /**
     * The link is marked successful and download-finished at once, since no file is fetched for it
     * here.
     */
    private BaseAttachment handleLinkAttachment() {
        LinkAttachment linkAttachment = new LinkAttachment();

        linkAttachment.setLink(mMessageReceiveModel.getLinkUrl());
        linkAttachment.setDescription(mMessageReceiveModel.getLinkDetail());
        linkAttachment.setTitle(mMessageReceiveModel.getLinkTitle());
        linkAttachment.setThumbnailUrl(mMessageReceiveModel.getLinkPreviewUrl());
        linkAttachment.setTransferType(LocalDB.TableAttachment.TRANSFER_TYPE_LINK_DOWNLOAD);
        linkAttachment.setAttachmentStatus(BaseAttachment.STATUS_SUCCESS);
        linkAttachment.setStatus(LinkAttachment.STATUS_DOWNLOAD_FINISHED);

        return linkAttachment;
    }

}
