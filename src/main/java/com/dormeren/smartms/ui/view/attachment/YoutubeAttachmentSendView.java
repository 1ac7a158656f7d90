/*
 * Shows a YouTube attachment in the sending view as a title, a formatted publish date and a
 * thumbnail, and a tap on the title or the image opens the video link. If the attachment has a
 * stored path, updateView decodes the thumbnail from it. Otherwise it downloads the thumbnail
 * through the shared Volley queue, saves it as a JPEG in the thumbnail folder, writes the path and
 * a success status to the attachment's database row, and then shows it. The path is also set on
 * the in-memory attachment, so later updateView calls read the file instead of downloading again.
 * initView must run before updateView or initEvent, because both use the views it looks up.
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

public class YoutubeAttachmentSendView extends BaseAttachmentNonTransactionView {
    private CustomFontTextView mYoutubeDate;
    private CustomFontTextView mYoutubeTitle;
    private LinearLayout mYoutubeShowContainer;

    public YoutubeAttachmentSendView(Context context) {
        super(context);
    }

    public YoutubeAttachmentSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        // Inflates the layout into this view itself, then binds the base class's image and
        // separator fields along with this class's title, date and container views.
        inflate(getContext(), R.layout.attachment_youtube_send, this);

        mImageView = (ImageView) findViewById(R.id.attachment_youtube_send_image);
        mYoutubeShowContainer = (LinearLayout) findViewById(R.id.layout_youtube_send_informations);
        mYoutubeTitle = (CustomFontTextView) findViewById(R.id.attachment_youtube_send_title);
        mYoutubeDate = (CustomFontTextView) findViewById(R.id.attachment_youtube_send_date);
        mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
    }

    @Override
    public void updateView() {
        // mAttachment must hold a YoutubeAttachment here, because any other subtype makes this
        // cast throw.
        final YoutubeAttachment mYoutubeAttachment = (YoutubeAttachment) mAttachment;
        mYoutubeShowContainer.setVisibility(VISIBLE);
        // The title listener is set again on each update, so tapping the title opens the same link
        // as tapping the image.
        mYoutubeTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClick();
            }
        });
        mYoutubeTitle.setText(mYoutubeAttachment.getTitle());
        mYoutubeDate.setText(DateUtil.getDateInFormat(mYoutubeAttachment.getPublishedAt()));
        // An empty path means no thumbnail has been saved yet, so it is requested from the
        // thumbnail URL. The bitmap is decoded to at most 450 by 450 pixels, center-cropped, in
        // ARGB_8888, and the error listener does nothing, so the image is left unchanged on
        // failure.
        if (StringUtil.isEmpty(mYoutubeAttachment.getAttachmentPath())) {
            ImageRequest imgRequest = new ImageRequest(mYoutubeAttachment.getThumbnailUrl(),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // A random UUID in the name keeps each saved thumbnail in its own
                            // file, so repeated downloads do not overwrite one another.
                            File file = new File(FileUtil.getThumbnailFolderPath(),
                                    UUID.randomUUID().toString() + "_thumb.jpg");
                            BitmapUtil.savePreviewBitmap(bitmap, file);
                            String thumbnailPath = file.getAbsolutePath();
                            // The stored attachment is read again by id, so updateAttachment gets
                            // that row object along with the new thumbnail path and the success
                            // status.
                            BaseAttachment baseAttachment = AttachmentDataProvider.getInstance(getContext())
                                    .getAttachmentById(mYoutubeAttachment.getAttachmentId());
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("thumbnail_path", thumbnailPath);
                            contentValues.put("attachment_status", LocalDB.TableAttachment.STATUS_SUCCESS);
                            AttachmentDataProvider.getInstance(getContext()).updateAttachment(baseAttachment,
                                    contentValues);
                            // Storing the path on the attachment object makes the next updateView
                            // take the else branch and decode from disk.
                            mYoutubeAttachment.setAttachmentPath(thumbnailPath);
                            mImageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
                        }
                    }, 450, 450, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            SmartMsVolleySingleton.getInstance(getContext()).addToRequestQueue(imgRequest, false);
        } else {
            mImageView.setImageBitmap(BitmapFactory.decodeFile(mYoutubeAttachment.getAttachmentPath()));
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        mYoutubeTitle.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Logger.d(TAG, "onLongClick");
                // Returns false when no listener is set, so the long press is not consumed.
                return mLongClickAttachmentListener != null ? mLongClickAttachmentListener.onLongClickAttachment()
                        : false;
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
        // Passes the attachment URL to whatever app handles ACTION_VIEW for it. As in updateView,
        // mAttachment must be a YoutubeAttachment.
        getContext().startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(((YoutubeAttachment) mAttachment).getUrl())));
    }

}
