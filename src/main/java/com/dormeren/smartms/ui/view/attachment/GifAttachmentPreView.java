/*
 * Shows a still thumbnail of a GIF attachment next to a delete button. updateView draws the cached
 * preview bitmap at its own pixel size, taps do nothing, and clearGifAnimation lets the owner
 * reset the GIF view.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;
import com.dormeren.smartms.ui.view.attachment.gif.GifImageView;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public class GifAttachmentPreView extends BaseAttachmentPreview {

    public GifAttachmentPreView(Context context) {
        super(context);
    }

    private static final String TAG = Logger.getTagForClass(GifAttachmentPreView.class);

    public GifAttachmentPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        View.inflate(getContext(), R.layout.attachment_gif_preview, this);
        mImageView = (ImageView) findViewById(R.id.attachment_gif_imageview);
        // Both fields are inherited; initEvent adds no handler of its own.
        mDeleteView = (ImageButton) findViewById(R.id.attachment_image_delete);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }



    @Override
    public void onImageClick() {
    }

    @Override
    public void updateView() {
        // Nothing is drawn when the thumbnail path is empty or the cached bitmap fails
        // BitmapUtil's check, leaving the view as inflated.
        if (!StringUtil.isEmpty(mAttachment.getThumbnailPath())) {
            Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessagePreviewBitmap(
                    mAttachment.getThumbnailPath());
            if (BitmapUtil.isValidBitmap(bitmap)) {
                // The image view takes the bitmap's pixel size, e.g. a 320x240 thumbnail gives a
                // 320x240 box.
                mImageView.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                mImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Requires the layout's attachment_gif_imageview to be a GifImageView, or the cast throws.
     */
    public void clearGifAnimation() {
        ((GifImageView) mImageView).clearGifAnimation();
    }
}
