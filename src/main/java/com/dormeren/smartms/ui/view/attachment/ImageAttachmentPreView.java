/*
 * Shows a removable preview of an image attachment: initView inflates the preview layout and binds
 * the image and delete controls, and updateView loads a bitmap for the attachment's file through
 * the shared ThumbnailManager.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;

public class ImageAttachmentPreView extends BaseAttachmentPreview {
	
	public ImageAttachmentPreView(Context context) {
		super(context);
	}

	public ImageAttachmentPreView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_image_preview, this);
		mImageView = (ImageView) findViewById(R.id.attachment_image_imageview);
		mDeleteView = (ImageButton) findViewById(R.id.attachment_image_delete);
	}

	@Override
	public void onImageClick() {
	}

	@Override
	public void updateView() {
		// The attachment is cast to ImageAttachment, so this view must only be given image
		// attachments; a null bitmap leaves whatever image is already shown.
		String path = ((ImageAttachment) mAttachment).getAttachmentPath();
		Bitmap bitmap = ThumbnailManager.getInstance(getContext())
				.getMessagePreviewBitmap(path);

		if (bitmap != null) {
			mImageView.setImageBitmap(bitmap);
		}
	}
}
