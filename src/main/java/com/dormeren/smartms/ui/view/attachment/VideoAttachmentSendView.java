/*
 * Shows an outgoing video as a thumbnail with a size label, plus the upload progress widgets from
 * the send base class. updateView writes the size label and loads an optimized thumbnail, and
 * updateOriginalImageView can later load the full big thumbnail. A tap on the image, wired in
 * initEvent, goes to onImageClick, which hands the local file to a video app through an intent.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.text.DecimalFormat;

public class VideoAttachmentSendView extends BaseAttachmentTransactionSendView {

    public VideoAttachmentSendView(Context context) {
        super(context);
    }

    public VideoAttachmentSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        inflate(getContext(), R.layout.attachment_video_send, this);
        mImageView = (ImageView) findViewById(R.id.attachment_video_preview_imageview);
        mSeperationAttachmentContent = (LinearLayout) findViewById(
                R.id.attachment_video_separator_attachment_content);
        mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_video_progress);
        mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_video_upload);
    }

    @Override
    public void updateView() {
        long size = ((VideoAttachment) mAttachment).getAttachmentSize();
        // Bytes to binary megabytes: for example, 5,242,880 bytes gives exactly 5.0.
        double sizeInMo = size / (double) (1024 * 1024);

        // Fixed at two fraction digits, so 5.0 prints as "5.00"; the default format uses the
        // device locale's separators.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        int intSize = (int) sizeInMo;
        // Files under one megabyte show whole kilobytes instead: 204,800 bytes gives sizeInMo
        // about 0.195, intSize 0 and sizeInKo 200. Integer division rounds down, so 1023 bytes
        // shows 0.
        if (intSize == 0) {
            int sizeInKo = (int) (size / 1024);
            mTransactionAttachTextSize.setText(getResources()
                    .getString(R.string.global_suffix_Ko, sizeInKo));
        } else {
            mTransactionAttachTextSize.setText(getResources()
                    .getString(R.string.global_suffix_Mo, df.format(sizeInMo)));
        }

        // The manager receives both the big thumbnail path and the thumbnail path; if it returns
        // null, the existing image stays.
        Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmapOptimized(
                ((VideoAttachment) mAttachment).getBigThumbnail(),
                ((VideoAttachment) mAttachment).getThumbnailPath());
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Loads the full bitmap from the big thumbnail path; an empty path or a null bitmap leaves the
     * current image as it is.
     */
    public void updateOriginalImageView() {
        String path = ((VideoAttachment) mAttachment).getBigThumbnail();
        if (!StringUtil.isEmpty(path)) {
            Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmap(path);
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        // The base setup runs first, then the image tap is routed to onImageClick.
        mImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onImageClick();
            }
        });
    }

    @Override
    public void onImageClick() {
        String attachmentPath = mAttachment.getAttachmentPath();
        File file = new File(attachmentPath);
        // A file missing on disk only produces a short toast.
        if (!file.exists()) {
            Toast.makeText(getContext(),
                    R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
        } else {
            Uri uri = AttachmentUtil.getImageContentUri(getContext(), file);
            if (uri == null) {
                uri = Uri.fromFile(file);
            }

            IntentUtil.openAttachement(getContext(), uri, "video/*");
        }
    }
}
