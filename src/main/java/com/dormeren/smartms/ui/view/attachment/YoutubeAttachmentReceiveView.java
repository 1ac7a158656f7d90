/*
 * Shows a received YouTube link as a thumbnail, title and publish date, and opens the link when
 * tapped. When the attachment has no local path, updateView downloads the thumbnail through the
 * Volley queue, saves it as a JPEG file, records its path and a success status in the attachment
 * store, and then shows it; later updates read the saved file directly. Taps on the image or the
 * title lead to onImageClick, which fires an ACTION_VIEW intent on the video URL. Long presses on
 * the title go to the attachment listener.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsVolleySingleton;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.YoutubeAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.util.UUID;

public class YoutubeAttachmentReceiveView extends BaseAttachmentNonTransactionView {

    private LinearLayout mYoutubeShowContainer;
    private CustomFontTextView mYoutubeTitle;
    private CustomFontTextView mYoutubeDate;

    public YoutubeAttachmentReceiveView(Context context) {
        super(context);
    }

    public YoutubeAttachmentReceiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        inflate(getContext(), R.layout.attachment_youtube_receive, this);
        mImageView = (ImageView) findViewById(R.id.attachment_youtube_receive_image);
        mYoutubeShowContainer = (LinearLayout) findViewById(R.id.layout_youtube_receive_informations);
        mYoutubeTitle = (CustomFontTextView) findViewById(R.id.attachment_youtube_receive_title);
        mYoutubeDate = (CustomFontTextView) findViewById(R.id.attachment_youtube_receive_date);
        mSeperationAttachmentContent = (LinearLayout) findViewById(
                R.id.attachment_image_separator_attachment_content);
    }

    @Override
    public void updateView() {
        final YoutubeAttachment mYoutubeAttachment = (YoutubeAttachment) mAttachment;
        mYoutubeShowContainer.setVisibility(View.VISIBLE);
        // The title's click listener is set again on every update, replacing the earlier one.
        mYoutubeTitle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onImageClick();
            }
        });
        mYoutubeTitle.setText(mYoutubeAttachment.getTitle());
        // With an empty publish date the date view is not touched, so it keeps any text it already
        // had.
        if (!StringUtil.isEmpty(mYoutubeAttachment.getPublishedAt())) {
            mYoutubeDate.setText(DateUtil.getDateInFormat(mYoutubeAttachment.getPublishedAt()));
        }

        // An empty attachment path is what triggers the download; once a path is set, updates skip
        // the network entirely.
        if (StringUtil.isEmpty(mYoutubeAttachment.getAttachmentPath())) {
            // No local thumbnail yet: download it, store it and mark the attachment as downloaded
            ImageRequest imgRequest = new ImageRequest(mYoutubeAttachment.getThumbnailUrl(),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // A random UUID in the file name gives each download its own file in
                            // the thumbnail folder.
                            File file = new File(FileUtil.getThumbnailFolderPath(),
                                    UUID.randomUUID().toString()
                                            + "_thumb.jpg");
                            BitmapUtil.savePreviewBitmap(bitmap, file);
                            String thumbnailPath = file.getAbsolutePath();
                            // The stored row is looked up by id, and the thumbnail path and
                            // success status are written together in one update.
                            BaseAttachment baseAttachment = AttachmentDataProvider
                                    .getInstance(getContext())
                                    .getAttachmentById(mYoutubeAttachment.getAttachmentId());
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("thumbnail_path",
                                    thumbnailPath);
                            contentValues.put("attachment_status",
                                    Integer.valueOf(LocalDB.TableAttachment.STATUS_SUCCESS));
                            AttachmentDataProvider.getInstance(getContext()).updateAttachment(
                                    baseAttachment, contentValues);
                            // Setting the path on the in-memory attachment makes the next
                            // updateView take the else branch instead of requesting the image
                            // again. The callback works on the attachment captured when the
                            // request was made.
                            mYoutubeAttachment.setAttachmentPath(thumbnailPath);
                            // The image is decoded again from the saved file, so what is shown
                            // matches what later updates will load.
                            mImageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));

                        }
                    }, 450,
                    450, ImageView.ScaleType.CENTER_CROP,
                    Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

                        // On failure nothing is saved and the path stays empty, so the next
                        // updateView sends the request again.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Ignored
                        }
                    });
            SmartMsVolleySingleton.getInstance(getContext()).addToRequestQueue(imgRequest, false);
        } else {
            // A missing or unreadable file makes decodeFile return null, which clears the image.
            mImageView.setImageBitmap(
                    BitmapFactory.decodeFile(mYoutubeAttachment.getAttachmentPath()));
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        // A long press on the title is logged and passed to the attachment listener; with no
        // listener, false leaves the press unconsumed.
        mYoutubeTitle.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Logger.d(TAG, "onLongClick");
                return mLongClickAttachmentListener != null ? mLongClickAttachmentListener
                        .onLongClickAttachment() : false;
            }
        });
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClick();
            }
        });
    }

    @Override
    public void onImageClick() {
        // The attachment's URL is parsed and sent as an ACTION_VIEW intent, leaving the choice of
        // app to the system.
        getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(((YoutubeAttachment) mAttachment).getUrl()))
        );
    }
}
