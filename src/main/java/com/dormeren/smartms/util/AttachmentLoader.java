/*
 * Turns the result intent of a pick, capture or share into an attachment object and hands it to an
 * IAttachmentLoader. The file, video, vCard, image and audio loads each resolve the URI and call
 * AttachmentUtil on an AsyncTask, then report in onPostExecute on the main thread. They call
 * onSetAttachment for a non-null result and onAttachmentLoadingError otherwise. Calendar
 * attachments are instead written synchronously to an .ics file in the visible attachments folder
 * and reported at once. The only state the loaders share is the context given at construction,
 * which every helper call uses.
 */
package com.dormeren.smartms.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import com.dormeren.smartms.data.helper.CalendarParseHelper;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.item.VideoAttachment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public class AttachmentLoader {

    /**
     * VCARD_TYPE_PREFIX holds a complete MIME type, not a prefix ending in a slash.
     */
    public static final String VIDEO_TYPE_PREFIX = "video/";
    public static final String VCARD_TYPE_PREFIX = "text/x-vcard";
    public static final String IMAGE_TYPE_PREFIX = "image/";
    public static final String APPLICATION_TYPE_PREFIX = "application/";
    public static final String AUDIO_TYPE_PREFIX = "audio/";
    private Context mContext;
    private String TAG = Logger.getTagForClass(AttachmentLoader.class);


    public AttachmentLoader(Context context) {
        mContext = context;
    }

    /**
     * A null intent is only logged and no callback is made. Otherwise the URI comes from
     * EXTRA_STREAM first and the intent's data string second. With neither of these, or when
     * AttachmentUtil returns null, the callback gets onAttachmentLoadingError.
     */
    public void loadFileAttachment(final Intent data, final IAttachmentLoader callback) {
        if (data == null) {
            Logger.w(TAG, "loadFileAttachment : intent is null");
        } else {
            AsyncTask<Intent, Void, FileAttachment> loadFileAttachment = new AsyncTask<Intent, Void, FileAttachment>() {
                private Uri mUri;

                @Override
                protected FileAttachment doInBackground(Intent... params) {
                    // The intent's declared MIME type is passed through unchanged and may be null.
                    String mimeType = params[0].getType();
                    mUri = params[0].getParcelableExtra(Intent.EXTRA_STREAM);
                    String dataString = params[0].getDataString();
                    FileAttachment fileAttach = null;
                    if (mUri != null) {
                        fileAttach = AttachmentUtil.getFileAttachment(mContext, mUri, mimeType);
                    } else if (dataString != null) {
                        mUri = Uri.parse(dataString);
                        fileAttach = AttachmentUtil.getFileAttachment(mContext, mUri, mimeType);
                    }
                    return fileAttach;
                }

                @Override
                protected void onPostExecute(FileAttachment result) {
                    super.onPostExecute(result);
                    if (result == null) {
                        callback.onAttachmentLoadingError();
                    } else {
                        callback.onSetAttachment(result);
                    }
                }
            };
            loadFileAttachment.execute(data);
        }
    }


    /**
     * The URI is resolved on the calling thread, EXTRA_STREAM before the data string, and only its
     * string form goes to the background task. With no URI the error callback runs synchronously
     * before returning. With a null intent no task runs and no callback is made.
     */
    public void loadVideoAttachment(final Intent data, final IAttachmentLoader callback) {

        AsyncTask<String, Void, VideoAttachment> loadVideoAttachment = new AsyncTask<String, Void, VideoAttachment>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected VideoAttachment doInBackground(String... params) {
                return AttachmentUtil.getVideoAttachment(mContext, params[0]);
            }

            @Override
            protected void onPostExecute(VideoAttachment result) {
                super.onPostExecute(result);
                if (result == null) {
                    callback.onAttachmentLoadingError();
                } else {
                    callback.onSetAttachment(result);
                }
            }
        };
        if (data != null) {
            Uri mUri = data.getParcelableExtra(Intent.EXTRA_STREAM);
            if (mUri == null && data.getDataString() != null)
                mUri = Uri.parse(data.getDataString());
            if (mUri == null) {
                callback.onAttachmentLoadingError();
                return;
            }
            Logger.d(TAG, " data uri =  " + mUri.toString());
            loadVideoAttachment.execute(mUri.toString());
        }
    }


    /**
     * Tries to read the intent as a vCard first. If AttachmentUtil yields no vCard, the same
     * EXTRA_STREAM-then-data-string lookup as loadFileAttachment builds a generic file attachment
     * instead, so the callback may receive either type.
     */
    public void loadVcardAttachment(final Intent data, final IAttachmentLoader callback) {
        if (data == null) {
            Logger.w(TAG, "loadFileAttachment : intent is null");
        } else {
            AsyncTask<Intent, Void, BaseAttachment> loadVcardAttachment = new AsyncTask<Intent, Void, BaseAttachment>() {
                private Uri mUri;

                @Override
                protected BaseAttachment doInBackground(Intent... params) {
                    VCardAttachment vcardAttach = AttachmentUtil.getVcardAttachment(mContext, params[0]);
                    BaseAttachment fileAttachment = null;
                    // Fall back to a plain file attachment when the vCard cannot be read
                    if (vcardAttach == null) {
                        String mimeType = params[0].getType();
                        mUri = params[0].getParcelableExtra(Intent.EXTRA_STREAM);
                        String dataString = params[0].getDataString();
                        if (mUri != null) {
                            fileAttachment = AttachmentUtil.getFileAttachment(mContext, mUri, mimeType);
                        } else if (dataString != null) {
                            mUri = Uri.parse(dataString);
                            fileAttachment = AttachmentUtil.getFileAttachment(mContext, mUri, mimeType);
                        }
                    } else {
                        fileAttachment = vcardAttach;
                    }
                    return fileAttachment;
                }

                @Override
                protected void onPostExecute(BaseAttachment result) {
                    super.onPostExecute(result);
                    if (result == null) {
                        callback.onAttachmentLoadingError();
                    } else {
                        callback.onSetAttachment(result);
                    }
                }
            };
            loadVcardAttachment.execute(data);
        }
    }


    /**
     * This loader accepts a null intent, which stands for a camera capture: the image is then read
     * from AttachmentUtil's camera file.
     */
    public void loadImageAttachment(final Intent intent, final IAttachmentLoader callback) {
        AsyncTask<Intent, Void, BaseAttachment> shareLoaderAsynchTask = new AsyncTask<Intent, Void, BaseAttachment>() {

            private Uri mUri = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected BaseAttachment doInBackground(Intent... params) {
                // For a non-null intent the lookup order is data string, then EXTRA_STREAM, then
                // the camera file. For example, an intent with neither data nor extra falls
                // through to the camera file and sets cameraFileUsed.
                boolean intentReceived = params[0] != null;
                boolean cameraFileUsed = false;
                Logger.d(TAG, "Image Attachment - start background processing");
                if (intentReceived) {
                    String datastring = params[0].getDataString();

                    if (!StringUtil.isEmpty(datastring)) {
                        mUri = Uri.parse(datastring);
                    }
                    if (mUri == null) {
                        Logger.d(TAG, "Image Attachment - URI extraction: trying alternate method");
                        mUri = params[0].getParcelableExtra(Intent.EXTRA_STREAM);
                        if (mUri == null) {
                            Logger.d(TAG, "Image Attachment - URI extraction: trying camera capture method");
                            File cameraFile = AttachmentUtil.getCameraFile();
                            if (cameraFile == null) {
                                Logger.w(TAG, "Image Attachment - failed to create a file to save image");
                            } else {
                                mUri = Uri.fromFile(cameraFile);
                                cameraFileUsed = true;
                            }
                        }
                    }
                } else {
                    Logger.d(TAG, "Image Attachment - URI extraction: trying camera capture method");
                    File cameraFile = AttachmentUtil.getCameraFile();
                    if (cameraFile == null) {
                        Logger.w(TAG, "Image Attachment - failed to create a file to save image");
                    } else {
                        mUri = Uri.fromFile(cameraFile);
                    }
                }
                // With no URI from any source, or when processing throws, the method logs and
                // returns null, so onPostExecute reports an error.
                if (mUri != null) {
                    Logger.d(TAG, "Image Attachment - Processing image...");
                    try {
                        // The image is processed before removeCameraFile runs, because the URI may
                        // point at that camera file. The attachment is then built from the
                        // returned path, not from the URI.
                        String filePath = AttachmentUtil.processImageAttachment(mContext, mUri);
                        // The temporary camera file is removed whenever it was the image source
                        if (!intentReceived || cameraFileUsed)
                            AttachmentUtil.removeCameraFile();
                        return AttachmentUtil.getImageAttachment(mContext, filePath);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Logger.e(TAG, "Image Attachment - Image processing failed");
                return null;
            }

            @Override
            protected void onPostExecute(BaseAttachment result) {
                super.onPostExecute(result);
                if (result == null) {
                    callback.onAttachmentLoadingError();
                } else {
                    callback.onSetAttachment(result);
                }
            }
        };
        shareLoaderAsynchTask.execute(intent);
    }

    /**
     * Only EXTRA_STREAM and the data string are tried. A null intent starts no task and makes no
     * callback.
     */
    public void loadAudioAttachment(final Intent data, final IAttachmentLoader callback) {
        if (data != null) {
            AsyncTask<Intent, Void, BaseAttachment> audioAttachmentTask = new AsyncTask<Intent, Void, BaseAttachment>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected BaseAttachment doInBackground(Intent... params) {
                    BaseAttachment audioAttach = null;
                    Uri mUri = params[0].getParcelableExtra(Intent.EXTRA_STREAM);
                    if (mUri != null) {
                        String path = mUri.getPath();
                        if (!StringUtil.isEmpty(path)) {
                            // A numeric last path segment is loaded by path, anything else as a file URI
                            String fileName = path.substring(path.lastIndexOf("/") + 1);
                            // For example, a path ending in /1234 gives fileName "1234" and is
                            // loaded by its whole path, while one ending in /song.mp3 gives
                            // "song.mp3" and is loaded from the URI.
                            if (NumberUtil.isNumericString(fileName)) {
                                audioAttach = AttachmentUtil.getAudioAttachment(mContext, path);
                            } else {
                                audioAttach = AttachmentUtil.getAudioFileAttachment(mContext, mUri);
                            }
                        }
                    } else {
                        // Without EXTRA_STREAM the data string itself is used as the audio path.
                        String data = params[0].getDataString();
                        if (!StringUtil.isEmpty(data)) {
                            audioAttach = AttachmentUtil.getAudioAttachment(mContext, data);
                        }
                    }
                    // Reject audio without a usable duration
                    if (audioAttach != null) {
                        // An empty duration discards the attachment, and so does a numeric
                        // duration of 0. A non-empty, non-numeric duration keeps the attachment.
                        String duration = CompatibilityUtil.getMediaAttachementDuration(mContext, audioAttach);
                        if (StringUtil.isEmpty(duration)) {
                            audioAttach = null;
                        } else if (StringUtil.isNumeric(duration)) {
                            if (Integer.parseInt(duration) == 0)
                                audioAttach = null;
                        }
                    }
                    return audioAttach;
                }

                @Override
                protected void onPostExecute(BaseAttachment result) {
                    super.onPostExecute(result);
                    if (result == null) {
                        callback.onAttachmentLoadingError();
                    } else {
                        callback.onSetAttachment(result);
                    }
                }
            };
            if (data != null) {
                audioAttachmentTask.execute(data);
            }
        }
    }

    /**
     * Runs entirely on the calling thread. The event model is read from the intent extras under
     * CalendarEventModel.TAG and converted to iCalendar text. That text is written to a new file
     * named by a random UUID with an .ics extension, so each call gets its own file name. The MIME
     * type is looked up from that extension through MimeTypeMap, and onSetAttachment receives the
     * path, type, size and event model.
     */
    public void loadCalendarAttachment(Intent data, IAttachmentLoader loader) {
        CalendarEventModel calendarEventItem = (CalendarEventModel) data.getExtras()
                .get(CalendarEventModel.TAG);

        String uuid = UUID.randomUUID().toString();
        String content = CalendarParseHelper.convertToICSContent(calendarEventItem);
        File file = new File(FileUtil.getAttachmentsVisibleFolderPath(), uuid + ".ics");

        try {
            file.createNewFile();
            FileWriter writer = new FileWriter(file);
            // The inner finally closes the writer even when append or flush throws, before the
            // outer catch sees the exception.
            try {
                writer.append(content);
                writer.flush();
            } finally {
                writer.close();
            }
            String filePath = file.getAbsolutePath();
            String fileName = file.getName();
            String extension = FileUtil.getExtensionFromFile(fileName);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            CalendarAttachment calendarAttachement = new CalendarAttachment();
            calendarAttachement.setAttachmentPath(filePath);
            calendarAttachement.setMimeType(mimeType);
            calendarAttachement.setAttachmentSize(FileUtil.getFileSize(filePath));
            calendarAttachement.setCalendarEventItem(calendarEventItem);
            loader.onSetAttachment(calendarAttachement);

        } catch (IOException e) {

        }

    }

    /**
     * For the AsyncTask-based loaders both methods are called from onPostExecute, on the main
     * thread. loadCalendarAttachment calls onSetAttachment directly on the caller's thread.
     */
    public interface IAttachmentLoader {

        void onSetAttachment(BaseAttachment attachment);

        void onAttachmentLoadingError();

    }

}
