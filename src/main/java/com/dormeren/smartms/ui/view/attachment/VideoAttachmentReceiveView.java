/*
 * Shows a received video as a thumbnail with a size label, plus the transfer progress widgets from
 * the receive base class. updateView writes the size label and loads an optimized thumbnail.
 * updateOriginalImageView can later swap in the full big thumbnail, and onImageClick opens the
 * downloaded file in a video app chosen by the system. initEvent adds no listeners beyond those of
 * the base class.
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

public class VideoAttachmentReceiveView extends BaseAttachmentTransactionReceiveView {

    public VideoAttachmentReceiveView(Context context) {
        super(context);
    }

    public VideoAttachmentReceiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        inflate(getContext(), R.layout.attachment_video_receive, this);
        mImageView = (ImageView) findViewById(R.id.attachment_video_preview_imageview);
        mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_video_download);
        mSeperationAttachmentContent = (LinearLayout) findViewById(
                R.id.attachment_video_separator_attachment_content);
        mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_video_progress);
    }

    @Override
    public void updateView() {
        long size = ((VideoAttachment) mAttachment).getAttachmentSize();
        // Converts bytes to binary megabytes: for example, 3,670,016 bytes gives 3.5.
        double sizeInMo = size / (double) (1024 * 1024);

        // Exactly two fraction digits, so 3.5 is shown as "3.50"; the default DecimalFormat
        // follows the device locale, so the decimal separator can be a comma.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);

        int intSize = (int) sizeInMo;
        // Below one megabyte the label switches to whole kilobytes: 524,288 bytes gives sizeInMo
        // 0.5, intSize 0 and sizeInKo 512. Integer division drops the remainder, so a file under
        // 1024 bytes shows 0.
        if (intSize == 0) {
            int sizeInKo = (int) (size / 1024);
            mTransactionAttachTextSize.setText(getResources()
                    .getString(R.string.global_suffix_Ko, sizeInKo));
        } else {
            mTransactionAttachTextSize.setText(getResources()
                    .getString(R.string.global_suffix_Mo, df.format(sizeInMo)));
        }

        // Both the big thumbnail path and the thumbnail path go to the manager; a null result
        // leaves the current image in place.
        Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmapOptimized(
                ((VideoAttachment) mAttachment).getBigThumbnail(),
                ((VideoAttachment) mAttachment).getThumbnailPath());
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Replaces the thumbnail with the full bitmap from the big thumbnail path. An empty path or a
     * failed load leaves the image unchanged.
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
    }

    @Override
    public void onImageClick() {
        String attachmentPath = mAttachment.getAttachmentPath();
        File file = new File(attachmentPath);
        // A missing file only shows a short toast; nothing is opened.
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
