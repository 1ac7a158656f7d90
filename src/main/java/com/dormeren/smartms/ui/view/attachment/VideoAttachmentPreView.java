/*
 * Shows a video attachment in the compose preview as a single thumbnail, with a delete button that
 * the preview base class handles. updateView asks the shared thumbnail manager for a preview
 * bitmap built from the video's big thumbnail path.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;

public class VideoAttachmentPreView extends BaseAttachmentPreview {

    public VideoAttachmentPreView(Context context) {
        super(context);
    }

    public VideoAttachmentPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        inflate(getContext(), R.layout.attachment_video_preview, this);
        mImageView = (ImageView) findViewById(R.id.attachment_video_preview_imageview);
        mDeleteView = (ImageButton) findViewById(R.id.attachment_video_preview_delete);
    }

    @Override
    public void updateView() {
        String thumbnailPath = ((VideoAttachment) mAttachment).getBigThumbnail();
        Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessagePreviewBitmap(
                thumbnailPath);
        // When the manager returns no bitmap, the image view keeps whatever it showed before,
        // whether a stale thumbnail or the layout's default.
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
