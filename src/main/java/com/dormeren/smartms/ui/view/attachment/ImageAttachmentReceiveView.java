/*
 * Displays a received image attachment with its size and a thumbnail, and opens the full file in
 * another app through onImageClick. initView binds the inherited image, size label, separator and
 * progress bar fields. updateView formats the size and loads a thumbnail from both the attachment
 * path and the thumbnail path, while updateOriginalImageView swaps in the full bitmap once the
 * file exists on disk. Each method casts mAttachment to ImageAttachment, so one must be set before
 * they run.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.text.DecimalFormat;

public class ImageAttachmentReceiveView extends
		BaseAttachmentTransactionReceiveView {

	public ImageAttachmentReceiveView(Context context) {
		super(context);
	}

	public ImageAttachmentReceiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_image_receive, this);
		mImageView = (ImageView) findViewById(R.id.attachment_image_imageview);
		mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_image_download);
		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
		mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_image_progress);
	}

	@Override
	protected void initEvent() {
		super.initEvent();
	}

	@Override
	public void updateView() {
		long size = ((ImageAttachment) mAttachment).getAttachmentSize();

		// size in megabytes
		double sizeDoubleValue = (size / 1048576.0);

		// The formatter is fixed at two decimals, and its separators follow the default locale.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		// Truncating the megabyte value picks the unit. For example, 524288 bytes gives 0.5, which
		// truncates to 0, so the Ko string gets 512. By contrast, 3670016 bytes gives 3.5, so the
		// Mo string gets "3.50".
		int intSize = (int) sizeDoubleValue;
		if (intSize == 0) {
			int sizeInKo = (int) (size / 1024);
			mTransactionAttachTextSize.setText(getResources().getString(
					R.string.global_suffix_Ko, sizeInKo));
		} else {
			mTransactionAttachTextSize.setText(getResources().getString(
					R.string.global_suffix_Mo, df.format(sizeDoubleValue)));
		}

		Bitmap bitmap = ThumbnailManager.getInstance(getContext())
				.getMessageBitmapOptimized(
						((ImageAttachment) mAttachment).getAttachmentPath(),
						((ImageAttachment) mAttachment).getThumbnailPath());

		if (bitmap != null) {
			mImageView.setImageBitmap(bitmap);
		}

	}

	public void updateOriginalImageView() {
		String path = ((ImageAttachment) mAttachment).getAttachmentPath();
		// Both a non-empty path and an existing file are required before decoding; otherwise, or
		// on a null bitmap, the current thumbnail stays.
		if (!StringUtil.isEmpty(path) && FileUtil.isExist(path)) {
			Bitmap bitmap = ThumbnailManager.getInstance(getContext())
					.getMessageBitmap(path);
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void onImageClick() {

		String attachmentPath = ((ImageAttachment) mAttachment)
				.getAttachmentPath();
		File file = new File(attachmentPath);
		if (!file.exists()) {
			// A missing file only shows a short toast, and nothing is opened.
			Toast.makeText(getContext(), R.string.attachment_error_file_unexist,
					Toast.LENGTH_SHORT).show();
		}
		else {
			// A content Uri from AttachmentUtil is preferred, with a file Uri as the fallback when
			// it returns null, and the result is handed to IntentUtil with the generic image MIME
			// type.
			Uri uri = AttachmentUtil.getImageContentUri(getContext(), file);
			if(uri == null)
				uri = Uri.fromFile(file);
			IntentUtil.openAttachement(getContext(), uri, "image/*");
		}

	}
}
