/*
 * Shows a received GIF attachment: a still thumbnail until the file is fully received, then an
 * animation decoded from the file's bytes, plus a size label in Ko or Mo. updateView chooses
 * between animation and thumbnail from the file path, the thumbnail path and the attachment
 * status, and always ends by writing the size label. The loading spinner shows while the animation
 * starts and is hidden by GifImageView's start callback. stopGifAnimation and clearGifAnimation
 * let the owner halt or reset playback, and onImageClick opens the stored file in the GIF viewer.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.GifAttachment;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.attachment.gif.GifImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

public class GifAttachmentReceiveView extends BaseAttachmentTransactionReceiveView {

    private static final String TAG = Logger.getTagForClass(GifAttachmentReceiveView.class);

    /**
     * Spinner for the animation start, separate from the inherited transfer progress bar.
     */
    private ProgressBar mProgressBar;

    public GifAttachmentReceiveView(Context context) {
        super(context);
    }

    public GifAttachmentReceiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        View.inflate(getContext(), R.layout.attachment_gif_receive, this);
        mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_gif_download);
        mImageView = (ImageView) findViewById(R.id.attachment_gif_imageview);
        mProgressBar = (ProgressBar) findViewById(R.id.attachment_gif_loading);
        mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
        mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_gif_progress);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
    }

    /**
     * Stops only a running animation, so calling it when idle does nothing.
     */
    public void stopGifAnimation() {
        if (((GifImageView) mImageView).isGifAnimating()) {
            ((GifImageView) mImageView).stopGifAnimation();
        }
    }

    public void clearGifAnimation() {
        ((GifImageView) mImageView).clearGifAnimation();
    }

    @Override
    public void updateView() {
        // An empty path means no file to decode, so the last else branch shows the thumbnail
        // alone.
        String path = ((GifAttachment) mAttachment).getAttachmentPath();
        if (!StringUtil.isEmpty(path)) {
            File file = new File(path);
            try {
                // The whole file is read into memory because GifImageView decodes from a byte
                // array; a read failure lands in the catch, which shows the thumbnail instead.
                byte[] bytes = FileUtil.readFileToByteArray(file);
                if (bytes != null) {
                    // Animating needs both a thumbnail path and the success status; otherwise the
                    // else branch shows the static thumbnail.
                    if (!StringUtil.isEmpty(mAttachment.getThumbnailPath())
                            && ((GifAttachment) mAttachment).getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) {
                        Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmap(
                                mAttachment.getThumbnailPath());
                        if (BitmapUtil.isValidBitmap(bitmap)) {
                            // Here the thumbnail only sets the box size, so the animation plays at
                            // the thumbnail's pixel dimensions; the bitmap itself is not drawn.
                            mImageView.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                        }
                        // status 5: attachment fully received
                        if (((GifAttachment) mAttachment).getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS
                                && !((GifImageView) mImageView).isGifAnimating()) {
                            // The isGifAnimating check keeps repeated updateView calls from
                            // restarting playback; the spinner stays up until onStartAnimation
                            // runs.
                            mProgressBar.setVisibility(View.VISIBLE);
                            ((GifImageView) mImageView).setBytes(bytes);
                            ((GifImageView) mImageView).startGifAnimation();
                            ((GifImageView) mImageView).setStartAnimationListener(new GifImageView.IStartAnimation() {
                                @Override
                                public void onStartAnimation() {
                                    mProgressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        if (!StringUtil.isEmpty(mAttachment.getThumbnailPath())) {
                            Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmap(
                                    mAttachment.getThumbnailPath());
                            if (BitmapUtil.isValidBitmap(bitmap)) {
                                mImageView.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                            }
                            // A non-null bitmap is drawn even when isValidBitmap rejects it; only
                            // the resize depends on that check.
                            if (bitmap != null) {
                                mImageView.setImageBitmap(bitmap);
                            }
                        }
                    }

                }
            } catch (IOException e) {
                Logger.w(TAG, "error occured when read file byte array");
                e.printStackTrace();
                // Same thumbnail fallback, used when reading the file threw.
                if (!StringUtil.isEmpty(mAttachment.getThumbnailPath())) {
                    Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmap(
                            mAttachment.getThumbnailPath());
                    if (BitmapUtil.isValidBitmap(bitmap)) {
                        mImageView.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                    }
                    if (bitmap != null) {
                        mImageView.setImageBitmap(bitmap);
                    }
                }
            }
        } else {
            Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmap(mAttachment.getThumbnailPath());
            if (BitmapUtil.isValidBitmap(bitmap)) {
                mImageView.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
            }
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }
        long size = ((GifAttachment) mAttachment).getAttachmentSize();
        // Converts bytes to Mo by dividing by 1048576 (1024 × 1024); the DecimalFormat always
        // shows two fraction digits in the default locale.
        double sizeDoubleValue = (size / 1048576.0);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        int intSize = (int) sizeDoubleValue;
        // Below 1 Mo the label uses whole Ko: 524288 bytes gives 0.5, so intSize 0 and 512 Ko;
        // 1048575 bytes still gives 1023 Ko; 3670016 bytes gives 3.5 and shows 3.50 Mo.
        if (intSize == 0) {
            int sizeInKo = (int) (size / 1024L);
            mTransactionAttachTextSize.setText(getResources().getString(R.string.global_suffix_Ko, sizeInKo));
        } else {
            mTransactionAttachTextSize.setText(getResources().getString(R.string.global_suffix_Mo,
                    df.format(sizeDoubleValue)));
        }
    }

    @Override
    public void onImageClick() {
        String attachmentPath = mAttachment.getAttachmentPath();
        // An empty path maps to null, so the check below gives the same toast for a missing path
        // and a missing file.
        File file = StringUtil.isEmpty(attachmentPath) ? null : new File(attachmentPath);
        if (file == null || !file.exists()) {
            Toast.makeText(getContext(), R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
        } else if (file != null) {
            IntentUtil.openGifAttachementViewer(getContext(), attachmentPath);
        }
    }
}
