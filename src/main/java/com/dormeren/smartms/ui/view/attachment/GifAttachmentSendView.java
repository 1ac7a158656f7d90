/*
 * Shows an outgoing GIF attachment as an animation decoded from the local file, with the cached
 * thumbnail as a fallback, and a size label in Ko or Mo. Unlike the receive view, updateView
 * starts the animation as soon as the file's bytes are read, with no status check, and the
 * thumbnail then only fixes the image size. The loading spinner shows until GifImageView reports
 * that playback started. initEvent sends image taps to onImageClick, which opens the file in the
 * GIF viewer, while stopGifAnimation and clearGifAnimation let the owner halt or reset playback.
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

public class GifAttachmentSendView extends BaseAttachmentTransactionSendView {

    private static final String TAG = Logger.getTagForClass(GifAttachmentSendView.class);

    /**
     * Spinner shown while the animation starts, separate from the inherited transfer progress bar.
     */
    private ProgressBar mProgressBar;

    public GifAttachmentSendView(Context context) {
        super(context);
    }

    public GifAttachmentSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {
        View.inflate(getContext(), R.layout.attachment_gif_send, this);
        mImageView = (ImageView) findViewById(R.id.attachment_gif_imageview);
        mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_gif_upload);
        mProgressBar = (ProgressBar) findViewById(R.id.attachment_gif_loading);
        mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
        mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_gif_progress);
    }

    @Override
    protected void initEvent() {
        super.initEvent();
        // Image taps go to onImageClick; super.initEvent sets up the parent's events first.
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
        // The viewer gets the path string, not a URI, and is opened only after the file is found
        // on disk.
        File file = new File(attachmentPath);
        if (!file.exists()) {
            Toast.makeText(getContext(), R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
        } else if (file != null) {
            IntentUtil.openGifAttachementViewer(getContext(), attachmentPath);
        }
    }

    @Override
    public void updateView() {
        String path = ((GifAttachment) mAttachment).getAttachmentPath();
        if (!StringUtil.isEmpty(path)) {
            File file = new File(path);
            try {
                // The whole file is read into memory because GifImageView decodes from bytes; an
                // IOException falls back to the thumbnail in the catch.
                byte[] bytes = FileUtil.readFileToByteArray(file);
                if (bytes != null) {
                    // A thumbnail, when present, only sets the image box to its pixel size before
                    // playback starts.
                    if (!StringUtil.isEmpty(mAttachment.getThumbnailPath())) {
                        Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmap(
                                mAttachment.getThumbnailPath());
                        if (BitmapUtil.isValidBitmap(bitmap)) {
                            mImageView.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
                        }
                    }
                    // Skipping when already animating keeps repeated updateView calls from
                    // restarting playback; the listener hides the spinner once playback begins.
                    if (!((GifImageView) mImageView).isGifAnimating()) {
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
                    // When the read gives null, the static thumbnail is shown; a non-null bitmap
                    // is drawn even if isValidBitmap rejects it, but only a valid one resizes the
                    // view.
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
            } catch (IOException e) {
                Logger.w(TAG, "error occured when read file byte array");
                e.printStackTrace();
                // Same thumbnail fallback after a failed read.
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
            // With no file path there is nothing to animate, so only the cached thumbnail is used.
            Bitmap bitmap = ThumbnailManager.getInstance(getContext()).getMessageBitmap(mAttachment.getThumbnailPath());
            if (BitmapUtil.isValidBitmap(bitmap)) {
                mImageView.setLayoutParams(new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
            }
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
            }
        }

        long size = ((GifAttachment) mAttachment).getAttachmentSize();
        // Bytes to Mo via 1048576 (1024 × 1024): 2097152 bytes shows 2.00 Mo, while 307200 bytes
        // gives intSize 0 and shows 300 Ko.
        double sizeDoubleValue = (size / 1048576.0);
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        int intSize = (int) sizeDoubleValue;
        if (intSize == 0) {
            int sizeInKo = (int) (size / 1024L);
            mTransactionAttachTextSize.setText(getResources().getString(R.string.global_suffix_Ko, sizeInKo));
        } else {
            mTransactionAttachTextSize.setText(getResources().getString(R.string.global_suffix_Mo,
                    df.format(sizeDoubleValue)));
        }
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
}
