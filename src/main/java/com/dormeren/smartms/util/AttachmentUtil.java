/*
 * Picks and builds message attachments. The open* methods show a choice dialog when needed and
 * build a picker or capture intent. They hand each intent, with its own request code, to an
 * AttachmentCallback, which starts the activity. When a result comes back, the get*Attachment
 * methods turn the returned URI or intent into an attachment object. They do this by querying
 * MediaStore, by copying other content into the hidden attachments folder, and by writing
 * thumbnails. The camera flow shares the static cameraFilePath: prepareCameraFile sets it before
 * the capture intent is sent, getCameraFile reads it when the result arrives, and removeCameraFile
 * clears it.
 */
package com.dormeren.smartms.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images.Media;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.exception.UnknowPathException;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.activity.MapActivity;
import com.dormeren.smartms.ui.activity.VideoCameraActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * The KitKat target lets DocumentsContract be used without lint errors; each such call sits behind
 * CompatibilityUtil.isKitKatVersion() at run time.
 */
@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class AttachmentUtil {

    private static final String TAG = Logger.getTagForClass(AttachmentUtil.class);

    public static final int API_KITKAT_TARGET = 19;

    /**
     * Request codes handed to startAttachmentActivityForResult. Each value must stay distinct so a
     * result handler can tell which source produced a result.
     */
    public static final int REQUESTCODE_GALLERY = 0x1;
    public static final int REQUESTCODE_CAMERA = 0x2;
    public static final int REQUESTCODE_VIDEOGALLERY = 0x3;
    public static final int REQUESTCODE_VIDEOCAMERA = 0x4;
    public static final int REQUESTCODE_AUDIO = 0x5;
    public static final int REQUESTCODE_LOCATION = 0x6;
    public static final int REQUESTCODE_CALENDAR = 0x7;
    public static final int REQUESTCODE_FILE = 0x8;
    public static final int REQUESTCODE_CONTACT_VCARD = 0x9;
    public static final int REQUESTCODE_ALFRESCO_LOGIN = 0xA;
    public static final int REQUESTCODE_ALFRESCO_REPOSITORY = 0xB;

    /**
     * Wildcard MIME types set on ACTION_GET_CONTENT intents, so the picker offers any subtype of
     * the media kind.
     */
    public static final String ATTACHMENT_MIME_TYPE_AUDIO = "audio/*";
    public static final String ATTACHMENT_MIME_TYPE_VIDEO = "video/*";
    public static final String ATTACHMENT_MIME_TYPE_IMAGE = "image/*";

    /**
     * Holds only the file name of the pending camera output, relative to the hidden attachments
     * folder, or null when no capture is pending. Being static, it tracks one capture at a time,
     * and each prepareCameraFile call replaces it.
     */
    protected static String cameraFilePath;

    /**
     * Maps a MIME type to a drawable id for file attachment icons, filled once in the static block
     * below. A type that is not listed gives null from get().
     */
    public static final Map<String, Integer> IconFilekeyMap = new HashMap<String, Integer>();

    /**
     * Lets these static helpers start activities for a result without holding an Activity or
     * Fragment. The implementer receives every intent built here, together with the request code
     * to report back.
     */
    public interface AttachmentCallback {
        public void startAttachmentActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Computes the thumbnail byte budget from the sip_maximum_body_size preference: subtract 2,
     * raise to at least 4, then multiply by 1000. For example, "10" gives 8 and then 8000, while
     * "5" gives 3, which is raised to 4, giving 4000. A value that is not an integer makes
     * parseInt throw NumberFormatException.
     */
    public static int getMaxThumbnailByteCapacity() {
        String value = SmartMsPreference.getInstance(SmartMsApplication.getContext())
                .getString("sip_maximum_body_size",
                        SmartMsPreference.SmartMSPreferenceDefaultValues
                                .DEFAULT_SERVICE_CONFIGURATION_SIP_MAXIMUM_BODY_SIZE);
        int MAX_THUMBNAIL_BITMAP_SIZE_SIP_CONFIG =
                Integer.parseInt(value) - 2;
        // Floor that keeps the budget positive even when the configured size is 5 or less.
        if(MAX_THUMBNAIL_BITMAP_SIZE_SIP_CONFIG < 4){
            MAX_THUMBNAIL_BITMAP_SIZE_SIP_CONFIG = 4;
        }

        return MAX_THUMBNAIL_BITMAP_SIZE_SIP_CONFIG * 1000;
    }

    /**
     * Must be implemented by any callback passed to showProfilePictureOptions when the delete
     * option can appear, because the click handler casts to it.
     */
    public interface ProfilePictureCallback extends AttachmentCallback {
        public void deletePicture();
    }

    /**
     * Builds the option list at run time. Camera appears only if the device has one, gallery
     * always appears, and delete appears only when the own contact has a photo URI that is not a
     * content URI. A null context or callback only logs.
     */
    public static void showProfilePictureOptions(final Context context, final AttachmentCallback callback) {
        if (context != null && callback != null) {
            final ArrayList<String> optionList = new ArrayList<String>();
            if(CompatibilityUtil.hasCamera(context)){
                optionList.add(context.getString(R.string.message_dialog_send_attachment_camera));
            }
            optionList.add(context.getString(R.string.message_dialog_send_attachment_gallery));
            // This assumes the own phone exists; a null phone throws here. An own contact the
            // provider does not know gives no photo.
            PhoneItem myPhone = PhoneDataProvider.getInstance(context).getMyPhone();
            ContactItem meItem = ContactDataProvider.getInstance(context).getContactBySystemContactId(myPhone.getSystemContactId());
            String myPhotoUri = meItem != null ? meItem.getPhotoUri() : null;
            if(!StringUtil.isEmpty(myPhotoUri) && !myPhotoUri.contains("content://")){
                optionList.add(context.getString(R.string.setting_account_delete_picture_dialog_option));
            }
            // The labels are copied into an array so the click listener can map the clicked index
            // back to the label text.
            final String[] options = optionList.toArray(new String[optionList.size()]);
            AlertDialog dialog = DialogUtil.getListDialog(context,
                    context.getString(R.string.message_dialog_send_attachment_title),
                    options, 0, 0,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Matches on label text rather than index, because the positions shift
                            // with the optional camera entry. For example, without a camera the
                            // options are [gallery, delete], so which=1 means delete. Any label
                            // other than camera or gallery falls through to the
                            // ProfilePictureCallback cast.
                            if (context.getString(R.string.message_dialog_send_attachment_camera).equals(options[which])) {
                                openCamera(context, callback);
                            } else if (context.getString(R.string.message_dialog_send_attachment_gallery).equals(options[which])) {
                                openGallery(context, callback);
                            }else{
                                ((ProfilePictureCallback)callback).deletePicture();
                            }
                            dialog.dismiss();
                        }
                    }, null);
            // Lets a tap outside the list close the dialog with no action taken.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else {
            Logger.d(TAG, "openImage error !");
        }
    }

    /**
     * Skips the dialog and goes straight to the image picker when the device has no camera.
     * Otherwise it shows a two-entry choice, where the array order (gallery 0, camera 1) must
     * match the switch below.
     */
    public static void openImage(final Context context, final AttachmentCallback callback) {
        if (context != null && callback != null) {
            if (!CompatibilityUtil.hasCamera(context)) {
                openGallery(context, callback);
            } else {
                final String[] options = {
                        context.getString(R.string.message_dialog_send_attachment_gallery),
                        context.getString(R.string.message_dialog_send_attachment_camera),};
                DialogUtil.getListDialog(context,
                        context.getString(R.string.message_dialog_send_attachment_title),
                        options, 0, 0,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Indices follow the options array above; any other value just
                                // dismisses the dialog.
                                switch (which) {
                                    case 0:
                                        openGallery(context, callback);
                                        break;
                                    case 1:
                                        openCamera(context, callback);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        }, null).show();
            }
        } else {
            Logger.d(TAG, "openImage error !");
        }
    }

    /**
     * Creates the output file first, which also sets cameraFilePath, then passes its file URI as
     * EXTRA_OUTPUT so the camera app writes the full image there. The result is read later through
     * getCameraFile. If the file cannot be created, no intent is sent and only a warning is
     * logged.
     */
    protected static void openCamera(Context context, AttachmentCallback callback) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File outputFile = prepareCameraFile();
        if (outputFile == null) {
            Logger.w(TAG, "openCamera : failed to create a file to save image");
        } else {
            Uri outputFileUri = Uri.fromFile(outputFile);
            if (outputFileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                callback.startAttachmentActivityForResult(intent, REQUESTCODE_CAMERA);
            }
        }
    }

    /**
     * OPENABLE limits the picker to items that can be opened as a stream, which the get*Attachment
     * readers rely on. The result comes back under REQUESTCODE_GALLERY.
     */
    protected static void openGallery(Context context, AttachmentCallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(ATTACHMENT_MIME_TYPE_IMAGE);
        callback.startAttachmentActivityForResult(intent, REQUESTCODE_GALLERY);
    }

    /**
     * Same flow as openImage, for video: with no camera it goes straight to the video picker;
     * otherwise gallery is index 0 and camera is index 1.
     */
    public static void openVideo(final Context context, final AttachmentCallback callback) {
        if (context != null && callback != null) {
            if (!CompatibilityUtil.hasCamera(context)) {
                openVideoGallery(context, callback);
            } else {
                final String[] options = {
                        context.getString(R.string.message_dialog_send_attachment_video_gallery),
                        context.getString(R.string.message_dialog_send_attachment_video_camera)};
                DialogUtil.getListDialog(context,
                        context.getString(R.string.message_dialog_send_attachment_title),
                        options, 0, 0,
                        new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        openVideoGallery(context, callback);
                                        break;
                                    case 1:
                                        openVideoCamera(context, callback);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();
                            }
                        }, null).show();
            }
        } else {
            Logger.d(TAG, "openVideo error !");
        }
    }

    /**
     * Video counterpart of openGallery; the result comes back under REQUESTCODE_VIDEOGALLERY.
     */
    protected static void openVideoGallery(Context context, AttachmentCallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType(ATTACHMENT_MIME_TYPE_VIDEO);
        callback.startAttachmentActivityForResult(intent, REQUESTCODE_VIDEOGALLERY);
    }

    /**
     * Recording is refused while any call is in progress. The SIP stack must report STATUS_IDLE
     * and the audio mode must be none of in-call, in-communication or ringtone. Otherwise a short
     * toast is shown and nothing is launched.
     */
    protected static void openVideoCamera(Context context, AttachmentCallback callback) {
        int mSipCallState = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();
        AudioManager am = (AudioManager) SmartMsApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The non-short-circuit | evaluates all three getMode() checks, but the result is the same
        // as with ||.
        boolean mIsCallActive = ((am.getMode() == AudioManager.MODE_IN_CALL) | (am.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                | (am.getMode() == AudioManager.MODE_RINGTONE));
        // Recording uses the app's own VideoCameraActivity rather than a system capture intent, so
        // the result format depends on that activity.
        if (mSipCallState == VoipStackManager.STATUS_IDLE && !mIsCallActive) {
            Intent intent = new Intent();
            intent.setClass(context, VideoCameraActivity.class);
            callback.startAttachmentActivityForResult(intent, REQUESTCODE_VIDEOCAMERA);
        } else {
            Toast.makeText(SmartMsApplication.getContext(), context.getString(R.string.message_unable_record_video_during_call),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressWarnings("unused")
    public static void openLocation(Context context, AttachmentCallback callback) {
        if (context != null && callback != null) {
            Intent intent = new Intent();
            intent.setClass(context, MapActivity.class);
            callback.startAttachmentActivityForResult(intent, REQUESTCODE_LOCATION);
        } else {
            Logger.d(TAG, "openLocation error !");
        }
    }

    @SuppressWarnings("unused")
    public static void openCalendar(Context context, AttachmentCallback callback) {
        if (context == null || callback == null) {
            Logger.d(TAG, "openCalendar error !");
        }
    }

    /**
     * Opens an openable audio picker. Any exception thrown by the callback while starting it is
     * logged and swallowed, so the caller gets neither a result nor a crash.
     */
    public static void openAudio(Context context, AttachmentCallback callback) {
        if (context != null && callback != null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType(AttachmentUtil.ATTACHMENT_MIME_TYPE_AUDIO);
            try {
                callback.startAttachmentActivityForResult(intent, REQUESTCODE_AUDIO);
            }catch (Exception e){
                Logger.d(TAG, e.getMessage());
            }
        } else {
            Logger.d(TAG, "openAudio error !");
        }
    }

    public static void openFile(Context context, AttachmentCallback callback) {
        if (context != null && callback != null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

            if (CompatibilityUtil.isKitKatVersion()) {
                intent.setType("*/*");
            } else {
                intent.setType("file/*");
            }
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 1);
            int nbPacket = activities.size();
            if (nbPacket > 0) {
                callback.startAttachmentActivityForResult(intent, REQUESTCODE_FILE);
            } else {
                Toast.makeText(context, context.getString(R.string.attachment_file_browser_error), Toast.LENGTH_LONG).show();
            }
        } else {
            Logger.d(TAG, "openFile : context or  callback are null ");
        }
    }

    /**
     * **************************************
     * Get attachments of different types from a uri
     * **************************************
     */
    public static ImageAttachment getImageAttachment(Context context, String imageUri) {
        // Derives a MediaStore image id from the URI. For a documents URI whose last segment
        // contains "image", such as one ending in image%3A42, getDocumentId yields "image:42" and
        // the id is the part after the colon ("42"). Any other URI uses its last path segment, so
        // ".../images/media/42" also gives "42". The method returns null for an empty URI, an
        // empty id, a null cursor or no matching row.
        ImageAttachment imageAttachment = null;
        if (!StringUtil.isEmpty(imageUri)) {
            String imageId;
            if (CompatibilityUtil.isKitKatVersion()) {
                Uri uri = Uri.parse(imageUri);
                String finalpart = imageUri.substring(imageUri.lastIndexOf("/") + 1);
                if (finalpart.contains("image")) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // Assumes a document id shaped like type:id; an id without a colon makes the
                    // [1] index throw.
                    imageId = docId.split(":")[1];
                } else {
                    imageId = imageUri.substring(imageUri.lastIndexOf("/") + 1);
                }
            } else {
                imageId = imageUri.substring(imageUri.lastIndexOf("/") + 1);
            }
            if (!StringUtil.isEmpty(imageId)) {
                ContentResolver resolver = context.getContentResolver();
                String[] projection = {Media.MIME_TYPE, Media.DATA, Media.DATE_TAKEN, Media.DISPLAY_NAME,
                        Media.SIZE};
                // The id is bound as a selection argument rather than concatenated into the WHERE
                // clause.
                Cursor query = resolver.query(Media.EXTERNAL_CONTENT_URI, projection, Media._ID + "= ?",
                        new String[]{imageId}, null);
                if (query != null) {
                    // On a fresh cursor, moveToNext moves to the first row; only that row is used,
                    // since _ID is unique.
                    if (query.moveToNext()) {
                        String mimeType = query.getString(0);
                        String originPath = query.getString(1);
                        String date = query.getString(2);
                        String fileName = query.getString(3);
                        long fileSize = query.getLong(4);
                        imageAttachment = new ImageAttachment();
                        imageAttachment.setMimeType(mimeType);
                        imageAttachment.setAttachmentPath(originPath);
                        // This size comes from the MediaStore SIZE column and is replaced below by
                        // the on-disk size only when a thumbnail is produced.
                        imageAttachment.setAttachmentSize(fileSize);
                        Bitmap bmThumbnail = BitmapUtil.getDesiredThumbnailBitmap(imageId, context);
                        if (bmThumbnail != null) {
                            // Each call writes a new thumbnail under a random UUID name, so
                            // earlier attachments keep their own thumbnail files.
                            File fileThumbnail = FileUtil.createThumbnailFile(UUID.randomUUID().toString());
                            BitmapUtil.saveSipThumbnail(bmThumbnail, fileThumbnail);
                            Logger.d(TAG,
                                    "Image Attachment - Thumbnail size: " + (fileThumbnail.length() / 1024) + " KB");

                            long originSize = FileUtil.getFileSize(originPath);
                            imageAttachment.setAttachmentSize(originSize);
                            String thumbnailPath = fileThumbnail.getAbsolutePath();
                            imageAttachment.setThumbnailPath(thumbnailPath);
                        }
                    }
                    // Closed whether or not a row matched.
                    query.close();
                }
            }
        }

        return imageAttachment;
    }

    /**
     * Rebuilds the path from the hidden attachments folder and cameraFilePath. It returns null
     * when no capture is pending or the file is gone. prepareCameraFile already created the file
     * empty, so existence alone does not show that the camera wrote an image. cameraFilePath is
     * left set.
     */
    public static File getCameraFile() {
        if (cameraFilePath == null) {
            return null;
        } else {
            File outputFile = new File(FileUtil.getAttachmentsHideFolderPath(), cameraFilePath);
            return outputFile.exists() ? outputFile : null;
        }
    }

    /**
     * Deletes the pending camera file if present and always clears cameraFilePath, so later
     * getCameraFile calls return null. The boolean from delete() is not checked.
     */
    public static void removeCameraFile() {
        if (cameraFilePath != null) {
            File outputFile = new File(FileUtil.getAttachmentsHideFolderPath(), cameraFilePath);
            if (outputFile.exists()) {
                try {
                    outputFile.delete();
                } catch (Exception e) {
                    Logger.d(TAG, "Camera temporary file deletion failed");
                }
            }
            Logger.d(TAG, "Camera temporary file deleted");
            cameraFilePath = null;
        }
    }

    /**
     * Each call picks a fresh UUID-based .jpg name and stores it in cameraFilePath before creating
     * the file. After a failure the name therefore stays set, but getCameraFile still returns null
     * because no file exists. The parent folder is created if missing, and null is returned if
     * createNewFile reports false or throws.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File prepareCameraFile() {
        cameraFilePath = UUID.randomUUID().toString() + ".jpg";
        File outputFile = new File(FileUtil.getAttachmentsHideFolderPath(), cameraFilePath);
        try {
            outputFile.getParentFile().mkdirs();
            boolean isFileCreated = outputFile.createNewFile();
            Logger.d(TAG, "Camera temporary file created with result = " + isFileCreated);
            if (isFileCreated) {
                return outputFile;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Camera temporary file creation failed", e);
        }
        return null;
    }

    /**
     * Fills a missing MIME type from the ContentResolver, then delegates resolution and copying to
     * ShareReceiveFileManager. An UnknowPathException yields null with a warning; other exceptions
     * propagate to the caller.
     */
    public static FileAttachment getFileAttachment(Context context, Uri contentUri, String mimeType) {
        FileAttachment fa = null;
        if (contentUri != null && context != null) {
            Logger.d(TAG, "getFileAttachment : mimeType : " + mimeType);
            if (StringUtil.isEmpty(mimeType)) {
                mimeType = context.getContentResolver().getType(contentUri);
            }
            Logger.d(TAG, "getFileAttachment : parse uri " + contentUri.toString());

            ShareReceiveFileManager shareReceiveFileManager = new ShareReceiveFileManager(context, contentUri, mimeType);
            try {
                fa = shareReceiveFileManager.retrieveFileAttachment();
            } catch (UnknowPathException e) {
                Logger.w(TAG, "getFileAttachment : error to find attachement for uri" + contentUri);
            }

        } else {
            Logger.d(TAG, "getFileAttachment : uri is empty");
        }
        return fa;
    }

    public static BaseAttachment getAudioFileAttachment(Context context, Uri audioUri) {


        BaseAttachment fileAttachment = null;
        if (audioUri == null) {
            Logger.d(TAG, "getAudioFileAttachment : uri is empty");
        } else {

            String audioPath = audioUri.getPath();
            String filename = audioUri.getLastPathSegment();
            String extention = MimeTypeMap.getFileExtensionFromUrl(audioUri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extention);
            File audioFile = new File(audioPath);
            boolean fileExists = audioFile.exists();
            if (fileExists == false) {
                // The guessed MIME type may be null here; getFileAttachment then asks the
                // ContentResolver for it.
                return getFileAttachment(context, audioUri, mimeType);
            }

            AudioAttachment audioAttachment = new AudioAttachment();
            audioAttachment.setAttachmentPath(audioPath);
            audioAttachment.setAttachmentSize(FileUtil.getFileSize(audioPath));
            audioAttachment.setFileName(filename);
            // A local file gets no metadata read, so title repeats the file name and album and
            // artist are blank.
            audioAttachment.setTitle(filename);
            audioAttachment.setAlbum("");
            audioAttachment.setArtist("");
            audioAttachment.setMimeType(mimeType);
            fileAttachment = audioAttachment;
        }
        return fileAttachment;
    }

    public static VideoAttachment getVideoAttachment(Context context, String videoUri) {

        VideoAttachment videoAttachment = null;

        if (videoUri == null) {
            return null;
        }

        videoAttachment = null;
        try {
            videoAttachment = getNonLocalVideoAttachment(context, videoUri);
        } catch (Exception e) {
            Logger.w(TAG, "getVideoAttachment : error to retrieve VideoAttachment!");
        }
        if (videoAttachment != null) {
            return videoAttachment;
        }
        String videosId;
        if (CompatibilityUtil.isKitKatVersion()) {
            Uri uri = Uri.parse(videoUri);
            String finalpart = videoUri.substring(videoUri.lastIndexOf("/") + 1);
            if (finalpart.contains("video")) {
                String docId = DocumentsContract.getDocumentId(uri);
                videosId = docId.split(":")[1];
            } else {
                videosId = videoUri.substring(videoUri.lastIndexOf("/") + 1);
            }

        } else {
            videosId = videoUri.substring(videoUri.lastIndexOf("/") + 1);
        }

        // The id must be numeric, so a last segment such as a file name is rejected before
        // querying.
        if (!StringUtil.isEmpty(videosId) && StringUtil.isNumeric(videosId)) {

            ContentResolver resolver = context.getContentResolver();
            // The Images column constants name the same column strings that the Video table uses,
            // so this projection works on the video URI.
            String[] projection = {Media.MIME_TYPE, Media.DATA, Media.DATE_TAKEN,
                    Media.DISPLAY_NAME, Media.SIZE};

            Cursor query = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    Media._ID + "= ?", new String[]{videosId}, null);
            if (query != null) {
                if (query.moveToNext()) {
                    String mimeType = query.getString(0);
                    String originPath = query.getString(1);
                    String date = query.getString(2);
                    String fileName = query.getString(3);
                    long fileSize = query.getLong(4);
                    Logger.d(TAG, "mimeType : " + mimeType);
                    Logger.d(TAG, "originPath : " + originPath);
                    Logger.d(TAG, "date : " + date);
                    Logger.d(TAG, "fileName : " + fileName);
                    Logger.d(TAG, "size : " + fileSize);
                    videoAttachment = new VideoAttachment();
                    videoAttachment.setMimeType(mimeType);
                    videoAttachment.setAttachmentPath(originPath);
                    long originSize = FileUtil.getFileSize(originPath);
                    videoAttachment.setAttachmentSize(originSize);
                }
                query.close();
            }
            // Adds the first-frame thumbnails and can return null when the file cannot be read or
            // no scaled thumbnail results.
            videoAttachment = extractVideoFrame(videoAttachment);
        } else {
            Logger.w(TAG, "getVideoAttachment : videosId is null connot be extracted");
        }
        return videoAttachment;
    }

    /**
     * Builds a contact card from the result intent's extras and writes it to the single path
     * contact.vcf in the app's files directory; every call uses that same path. It returns null
     * when there are no extras or when the number list fails to parse.
     */
    public static VCardAttachment getVcardAttachment(Context context, Intent data) {
        String vcfPath = context.getFilesDir().getAbsolutePath() + File.separator + "contact.vcf";
        File vCardFile = new File(vcfPath);
        VCardAttachment vCardAttachment = retrieveVCardAttachmentFromFile(vCardFile);
        Bundle b = data.getExtras();
        if (b != null) {
            vCardAttachment.setFirstName(b.getString("first_name"));
            vCardAttachment.setLastName(b.getString("last_name"));
            vCardAttachment.setContactPhoto(b.getByteArray("photo_bytes"));
            vCardAttachment.setContactPhotoUri(b.getString("photo_uri"));
            vCardAttachment.setContactName(b.getString("contact_name"));
            vCardAttachment.setContactJobTitle(b.getString("contact_job_title"));
            vCardAttachment.setContactCompany(b.getString("contact_company"));
            // Must be a JSON array string; a missing or malformed value throws inside the try, and
            // the whole method returns null.
            String mobileNumbersJsonArrayStr = b.getString("contact_mobile_number");
            ArrayList<String> contactMobileNumberList = new ArrayList<String>();
            try {
                JSONArray mobileNumberArray = new JSONArray(mobileNumbersJsonArrayStr);
                for (int x = 0; x < mobileNumberArray.length(); x++) {
                    contactMobileNumberList.add(mobileNumberArray.get(x).toString());
                }
                vCardAttachment.setContactMobileNumberList(contactMobileNumberList);
            } catch (Exception e) {
                return null;
            }
            vCardAttachment.setContactEmail(b.getString("contact_email"));
            vCardAttachment.setContactWebsite(b.getString("contact_website"));
            try {
                // A failed write is only printed, and the attachment is still returned with
                // whatever length the file then has.
                VCardAttachment.insertVCardAttachmentIntoVcfFile(vCardAttachment, vcfPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // the size of the card just written into contact.vcf
            vCardAttachment.setAttachmentSize(vCardFile.length());
        } else {
            Logger.w(TAG, "getVcardAttachment bundle = null");
            vCardAttachment = null;
        }
        return vCardAttachment;
    }

    /**
     * Fills only the path and the MIME type guessed from the .vcf extension; the file does not
     * need to exist yet.
     */
    private static VCardAttachment retrieveVCardAttachmentFromFile(File vCardFile) {
        String absoluteFilePath = vCardFile.getAbsolutePath();
        String vcfFileName = vCardFile.getName();
        String extention = FileUtil.getExtensionFromFile(vcfFileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extention);
        VCardAttachment vCardAttachment = new VCardAttachment();
        vCardAttachment.setAttachmentPath(absoluteFilePath);
        vCardAttachment.setMimeType(mimeType);
        return vCardAttachment;
    }

    /**
     * ************* Get non local Video, Audio, File *****************
     */
    private static class NonLocalFile {
        public String destination_file;
        public String original_filename;
    }

    /**
     * Returns null when getNonLocalFile does, which covers MediaStore URIs and failed copies.
     * Otherwise it wraps the local copy or file path and adds thumbnails through
     * extractVideoFrame, which can also yield null.
     */
    private static VideoAttachment getNonLocalVideoAttachment(Context context, String videoUri) {
        VideoAttachment videoAttachment;
        NonLocalFile file = getNonLocalFile(context, videoUri);
        if (file == null) {
            videoAttachment = null;
        } else {
            videoAttachment = new VideoAttachment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("");
            videoAttachment.setMimeType(mimeType);
            videoAttachment.setAttachmentPath(file.destination_file);
            videoAttachment.setAttachmentSize(FileUtil.getFileSize(file.destination_file));
            videoAttachment = extractVideoFrame(videoAttachment);
        }
        return videoAttachment;
    }

    /**
     * Reads the frame at time 0 and saves it full size under one UUID name as the big thumbnail.
     * It then scales it and saves the scaled version under another UUID name. It returns null if
     * the data source cannot be set or the scaled bitmap is null; in that case the big thumbnail
     * file may already have been written.
     */
    private static VideoAttachment extractVideoFrame(VideoAttachment videoAttachment) {

        MediaMetadataRetriever md = new MediaMetadataRetriever();
        try {
            md.setDataSource(videoAttachment.getAttachmentPath());
        } catch (IllegalArgumentException ex) {
            Logger.w(TAG, "getVideoAttachment : the Attachment path is invalid or corrupt video! => " + ex);
            return null;
        } catch (Exception ex) {
            Logger.w(TAG, "getVideoAttachment : the Attachment path is invalid or corrupt video! => " + ex);
            return null;
        }

        Bitmap bmThumbnail = md.getFrameAtTime(0);

        String bigFileThumbnailName = UUID.randomUUID().toString() + "_thumb.jpg";
        File bigfile = new File(FileUtil.getThumbnailFolderPath(), bigFileThumbnailName);
        BitmapUtil.saveBitmap(bmThumbnail, bigfile);

        Bitmap thumbnailBitmap = BitmapUtil.getDesiredThumbnailBitmap(bmThumbnail);


        String fileThumbnailName = UUID.randomUUID().toString() + "_thumb.jpg";
        File fileThumbnail = new File(FileUtil.getThumbnailFolderPath(), fileThumbnailName);

        if (thumbnailBitmap != null) {
            BitmapUtil.saveSipThumbnail(thumbnailBitmap, fileThumbnail);
            String thumbNailPath = fileThumbnail.getAbsolutePath();
            String bigThumbNailPath = bigfile.getAbsolutePath();

            videoAttachment.setBigThumbnail(bigThumbNailPath);
            videoAttachment.setThumbnailPath(thumbNailPath);
        } else {
            videoAttachment = null;
        }
        return videoAttachment;
    }

    private static NonLocalFile getNonLocalFile(Context context, String mediaUri) {
        NonLocalFile result;

        // check if this is really a non-local URI
        String[] valid_contents = new String[]{"content://com.android.providers.media.documents/",
                "content://media/"};
        // Plain prefix checks; a MediaStore URI under any other prefix is treated as non-local and
        // copied.
        for (int i = 0; i < valid_contents.length; i++) {
            if (mediaUri.startsWith(valid_contents[i])) {
                return null;
            }
        }
        result = new NonLocalFile();

        if (!mediaUri.startsWith("file://")) {
            String type;
            InputStream in = null;
            OutputStream out = null;
            try {
                ContentResolver cr = context.getContentResolver();
                Uri uri = Uri.parse(mediaUri);
                type = cr.getType(uri);
                String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
                Cursor cursor = cr.query(uri, projection, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        result.original_filename = cursor.getString(0);
                    }
                    cursor.close();
                }
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                // The pattern ends with a dot, so the extension is appended straight after it,
                // giving <timestamp>.mp4 for a video/mp4 source.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss.");
                Date date = new Date(System.currentTimeMillis());
                String filepart = dateFormat.format(date);
                result.destination_file =
                        FileUtil.getAttachmentsHideFolderPath() + File.separator + filepart + extension;
                in = cr.openInputStream(uri);
                File f = new File(result.destination_file);
                out = new FileOutputStream(f);
                // Copies in 8 KB blocks until read() returns -1; a 0-byte read would also end the
                // loop.
                byte buf[] = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            } catch (Exception ex) {
                return null;
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                }
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                }
            }
        } else {
            result.destination_file = Uri.decode(mediaUri.substring("file://".length()));
            result.original_filename =
                    Uri.decode(result.destination_file
                            .substring(result.destination_file.lastIndexOf(File.separator) + 1));
        }

        return result;
    }

    /**
     * Returns null for MediaStore URIs or for a file that MediaMetadataRetriever cannot open. The
     * title falls back to the original file name and the artist to "<unknown>". The MIME type
     * comes from the file's own metadata.
     */
    public static AudioAttachment getNonLocalAudioAttachment(Context context, String audioUri) {
        NonLocalFile file = getNonLocalFile(context, audioUri);
        AudioAttachment audioAttachment = null;

        if (file != null) {
            MediaMetadataRetriever mediameta = new MediaMetadataRetriever();
            try {
                mediameta.setDataSource(file.destination_file);
            } catch (Exception e) {
                Logger.w(TAG, "getNonLocalAudioAttachment : error enable to retrieve AudioAttachment!");
                return audioAttachment;
            }

            File f = new File(file.destination_file);
            audioAttachment = new AudioAttachment();
            audioAttachment.setAttachmentPath(f.getAbsolutePath());
            audioAttachment.setAttachmentSize(FileUtil.getFileSize(f.getAbsolutePath()));
            audioAttachment.setFileName(file.original_filename);

            String title = mediameta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (StringUtil.isEmpty(title)) {
                title = file.original_filename;
            }
            audioAttachment.setTitle(title);
            audioAttachment.setAlbum(mediameta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            String artist = mediameta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (StringUtil.isEmpty(artist)) {
                artist = "<unknown>";
            }
            audioAttachment.setArtist(artist);
            audioAttachment.setMimeType(mediameta.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
        }
        return audioAttachment;
    }

    /**
     * Tries the non-local route first. If that yields an attachment without a MIME type, it
     * returns null rather than falling back to MediaStore. Otherwise it looks the id up in the
     * MediaStore audio table.
     */
    public static AudioAttachment getAudioAttachment(Context context, String audioUri) {
        AudioAttachment audioAttachment = null;
        if (StringUtil.isEmpty(audioUri)) {
            return null;
        }

        audioAttachment = getNonLocalAudioAttachment(context, audioUri);
        if (audioAttachment != null) {
            if (StringUtil.isEmpty(audioAttachment.getMimeType())) {
                audioAttachment = null;
                Logger.d(TAG, "getAudioAttachment error : mimeType is null!");
            }
            return audioAttachment;
        }

        Uri uri = Uri.parse(audioUri);

        String audioId;
        // Same id extraction as the image and video readers, here keyed on "audio", but with no
        // numeric check on the result.
        if (CompatibilityUtil.isKitKatVersion()) {
            String finalpart = audioUri.substring(audioUri.lastIndexOf("/") + 1);
            if (finalpart.contains("audio")) {
                String docId = DocumentsContract.getDocumentId(uri);
                audioId = docId.split(":")[1];
            } else {
                audioId = audioUri.substring(audioUri.lastIndexOf("/") + 1);
            }
        } else {
            audioId = audioUri.substring(audioUri.lastIndexOf("/") + 1);
        }
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                Audio.AudioColumns.TITLE,
                Audio.AudioColumns.ALBUM,
                Audio.AudioColumns.ARTIST,
                Audio.AudioColumns.DATA,
                Audio.AudioColumns.DISPLAY_NAME,
                Audio.AudioColumns.MIME_TYPE,
                Audio.AudioColumns.SIZE,
                Audio.AudioColumns.DATE_MODIFIED};
        Cursor query = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, projection,
                Audio.Media._ID + "= ?", new String[] {audioId}, null);
        if (query != null) {
            if (query.moveToNext()) {
                String title = query.getString(0);
                String album = query.getString(1);
                String artist = query.getString(2);
                String path = query.getString(3);
                String fileName = query.getString(4);
                String mimeType = query.getString(5);
                String lastModified = query.getString(7);

                audioAttachment = new AudioAttachment();
                audioAttachment.setAttachmentPath(path);
                // The size is taken from the file on disk, not from the SIZE column in the
                // projection.
                audioAttachment.setAttachmentSize(FileUtil.getFileSize(path));
                audioAttachment.setFileName(fileName);
                audioAttachment.setTitle(title);
                audioAttachment.setAlbum(album);
                audioAttachment.setArtist(artist);
                audioAttachment.setMimeType(mimeType);
            }
            query.close();
        }

        return audioAttachment;
    }

    /**
     * Builds a static map image request. latLonString sets both the center and the marker
     * position. Zoom and marker color come from string resources, and the width by height in
     * pixels from dimension resources. latLonString is appended without encoding, so it should
     * already be in the "lat,lon" form the query expects.
     */
    public static String getMapRequest(String latLonString) {
        Context context = SmartMsApplication.getContext();
        StringBuffer mStringBuffer = new StringBuffer();
        mStringBuffer.append("http://maps.googleapis.com/maps/api/staticmap?");
        mStringBuffer.append("center=");
        mStringBuffer.append(latLonString);
        mStringBuffer.append("&zoom=");
        mStringBuffer.append(context.getString(R.string.location_thumbnail_zoom));
        mStringBuffer.append("&size=");
        mStringBuffer.append(context.getResources().getDimensionPixelOffset(R.dimen.map_width));
        mStringBuffer.append("x");
        mStringBuffer.append(context.getResources().getDimensionPixelOffset(R.dimen.map_height));
        mStringBuffer.append("&maptype=roadmap&markers=color:");
        mStringBuffer.append(context.getString(R.string.map_flag_color));
        // %7C is an encoded '|', which separates the marker style fields from the marker location.
        mStringBuffer.append("%7Clabel:S%7C");
        mStringBuffer.append(latLonString);
        mStringBuffer.append("&sensor=true&format=jpg");
        return mStringBuffer.toString();
    }

    /**
     * Resizes the image behind the URI and saves it to a temporary image.jpg in the hidden
     * attachments folder. It then inserts it into the gallery and deletes the temporary file. It
     * returns the gallery entry's URI string from insertImage, or null when any step throws.
     */
    public static String processImageAttachment(Context mContext, Uri mUri) {
        String resultedFilePath = null;
        try {
            File resultedPathFile = new File(FileUtil.getAttachmentsHideFolderPath() + "/image.jpg");
            BitmapUtil.saveBitmap(BitmapUtil.resizeImage(mContext, mUri), resultedPathFile);
            // Save the picture in the gallery
            resultedFilePath = Media.insertImage(mContext.getContentResolver(),
                    resultedPathFile.getAbsolutePath(), resultedPathFile.getName(), resultedPathFile.getName());
            if (resultedPathFile != null && resultedPathFile.exists()) {
                resultedPathFile.delete();
            }
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage(), e);
        }

        return resultedFilePath;
    }

    /**
     * Replaces the attachment's thumbnail path with a fresh UUID-named copy, so the attachment no
     * longer points at the original file. On a failed copy the partial new file is deleted and the
     * old path is kept. An empty path does nothing.
     */
    public static void createCopyThumbnail(BaseAttachment attachmentContent) {
        //copy thumbnail
        String thumbnailPath = attachmentContent.getThumbnailPath();
        if (StringUtil.isEmpty(thumbnailPath)) {
            return;
        }

        File oldFile = FileUtil.getImageFile(thumbnailPath);
        if (oldFile != null) {
            Logger.d(TAG, "loadMessageToForword : old thumbnail path : " + oldFile.getAbsolutePath());
            File newThumbnailFile = FileUtil.createThumbnailFile(UUID.randomUUID().toString());
            boolean result = FileUtil.copyFile(oldFile, newThumbnailFile);
            if (result) {
                attachmentContent.setThumbnailPath(newThumbnailFile.getAbsolutePath());
                Logger.d(TAG, "loadMessageToForword : new thumbnail was created with path : " + newThumbnailFile.getAbsolutePath());
            } else {
                Logger.w(TAG, "loadMessageToForword : error copy old thumbnail to new");
                FileUtil.deleteFile(newThumbnailFile.getAbsolutePath());
            }
        }
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * its content URI; id 42 gives the images content URI with /42 appended. With no row, an
     * existing file is inserted as a new row holding only DATA, and the URI from that insert is
     * returned. A missing file gives null.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[]{Media._ID}, Media.DATA + "=? ",
                new String[]{filePath}, null);
        Uri imgUrl = null;
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            imgUrl = Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(Media.DATA, filePath);
                imgUrl = context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
            }
        }

        return imgUrl;
    }

    static {
        // Word-processing types, including OpenDocument text, map to the Word icon. The same key
        // can appear twice, since put() replaces the value.
        IconFilekeyMap.put("application/pdf", R.drawable.pdf_attachement);
        IconFilekeyMap.put("application/msword", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.ms-word.document.macroEnabled.12", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.ms-word.template.macroEnabled.12", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.oasis.opendocument.text", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.oasis.opendocument.text-master", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.oasis.opendocument.text-template", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.oasis.opendocument.text-web", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", R.drawable.word_attachement);
        IconFilekeyMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", R.drawable.word_attachement);

        // Presentation types map to the PowerPoint icon.
        IconFilekeyMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.ms-powerpoint", R.drawable.power_attachement);
        IconFilekeyMap.put("application/mspowerpoint", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.ms-powerpoint.addin.macroEnabled.12", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.ms-powerpoint.template.macroEnabled.12", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.oasis.opendocument.presentation", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.oasis.opendocument.presentation-template", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", R.drawable.power_attachement);
        IconFilekeyMap.put("application/vnd.openxmlformats-officedocument.presentationml.template", R.drawable.power_attachement);
        IconFilekeyMap.put("application/x-iwork-keynote-sffkey", R.drawable.power_attachement);

        // Spreadsheet types, including text/csv, map to the Excel icon.
        IconFilekeyMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/vnd.ms-excel", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/msexcel", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/vnd.ms-excel.addin.macroEnabled.12", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/vnd.ms-excel.sheet.binary.macroEnabled.12", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/vnd.ms-excel.sheet.macroEnabled.12", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/vnd.ms-excel.template.macroEnabled.12", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/vnd.oasis.opendocument.spreadsheet", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/vnd.oasis.opendocument.spreadsheet-template", R.drawable.excel_attachement);
        IconFilekeyMap.put("application/x-iwork-numbers-sffnumbers", R.drawable.excel_attachement);
        IconFilekeyMap.put("text/csv", R.drawable.excel_attachement);

        // RTF in both MIME spellings gets its own icon, and plain text gets the preview icon.
        IconFilekeyMap.put("application/rtf", R.drawable.wordrtf_atachement);
        IconFilekeyMap.put("text/rtf", R.drawable.wordrtf_atachement);
        IconFilekeyMap.put("text/plain", R.drawable.file_preview);
    }

}
