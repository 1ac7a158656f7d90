/*
 * Renders a received link preview with a title, a description and a thumbnail, and opens the link
 * with an ACTION_VIEW intent when it is tapped. updateView fills the texts, then either decodes a
 * cached thumbnail file or downloads the thumbnail with Volley. A downloaded thumbnail is saved to
 * disk, and its path and a success status are recorded in the attachment's database row. initEvent
 * wires a long click on the title to the shared long-click listener and a tap on the image to
 * onImageClick, which updateView also attaches to the title.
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
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsVolleySingleton;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.LinkAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.util.UUID;

/**
 * Receive view common to the web and movie embedly links
 */
public class LinkAttachmentReceiveView extends
		BaseAttachmentNonTransactionView {
	private CustomFontTextView mDescriptionTextView;
	private TextView mTitleTextView;

	public LinkAttachmentReceiveView(Context context) {
		super(context);
	}

	public LinkAttachmentReceiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_link_receive, this);
		mImageView = (ImageView) findViewById(R.id.attachment_embedly_receive_thumbnail);
		mDescriptionTextView = (CustomFontTextView) findViewById(R.id.attachment_embedly_receive_description);
		mTitleTextView = (TextView) findViewById(R.id.attachment_embedly_receive_title);

		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
	}

	@Override
	public void updateView() {
		final LinkAttachment linkAttachment = (LinkAttachment) mAttachment;
		// An empty description leaves the text view as it was, while an empty title falls back to
		// showing the raw link.
		if (!StringUtil.isEmpty(linkAttachment.getDescription())) {
			mDescriptionTextView.setText(linkAttachment.getDescription());
		}

		if (!StringUtil.isEmpty(linkAttachment.getTitle())) {
			mTitleTextView.setText(linkAttachment.getTitle());
		} else {
			mTitleTextView.setText(linkAttachment.getLink());
		}
		// This listener is set on each updateView call, replacing any earlier one.
		mTitleTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onImageClick();
			}
		});

		// A stored thumbnail path means the image was already fetched, so it is decoded from disk
		// and no request is made.
		if (!StringUtil.isEmpty(linkAttachment.getThumbnailPath())) {
			String path = linkAttachment.getThumbnailPath();
			mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
		} else {

			// Volley is asked for a bitmap of at most 450 by 450 pixels in ARGB_8888, scaled with
			// CENTER_CROP.
			ImageRequest imgRequest = new ImageRequest(
					linkAttachment.getThumbnailUrl(),
					new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap bitmap) {
							// Each download gets a random UUID file name in the thumbnail folder,
							// so separate fetches do not collide.
							File file = new File(FileUtil.getThumbnailFolderPath(), UUID.randomUUID().toString() + "_thumb.jpg");
							BitmapUtil.savePreviewBitmap(bitmap, file);
							String thumbnailPath = file.getAbsolutePath();
							// The row is reloaded by id and updated with the new path and a
							// success status. The in-memory attachment gets the same path, so the
							// next updateView takes the disk branch.
							BaseAttachment baseAttachment = AttachmentDataProvider.getInstance(getContext()).getAttachmentById(linkAttachment.getAttachmentId());
							ContentValues contentValues = new ContentValues();
							contentValues.put("thumbnail_path", thumbnailPath);
							contentValues.put("attachment_status", LocalDB.TableAttachment.STATUS_SUCCESS);
							AttachmentDataProvider.getInstance(getContext()).updateAttachment(baseAttachment,contentValues);
							linkAttachment.setThumbnailPath(thumbnailPath);
							mImageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
						}

					}, 450, 450, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

						// On error nothing is stored, so the thumbnail path stays empty and the
						// next updateView queues the request again.
						@Override
						public void onErrorResponse(VolleyError arg0) {
							
						}
					});

			SmartMsVolleySingleton.getInstance(getContext()).addToRequestQueue(
					imgRequest, false);
		}
	}

	@Override
	protected void initEvent() {
		super.initEvent();
		mTitleTextView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				Logger.d(TAG, "onLongClick");

				// This returns false when no listener is set, so the long click is not consumed.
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

		String link = ((LinkAttachment) mAttachment).getLink();

		if (!StringUtil.isEmpty(link)) {
			try {
				// guessUrl adds a scheme when the link has none. Any exception, such as no app
				// handling the intent, is logged and shown as a toast.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(URLUtil.guessUrl(link)));
				getContext().startActivity(intent);
			} catch (Exception e) {
				Logger.w(TAG, " onImageClick :" + e.getMessage());
				Toast.makeText(getContext(),
						R.string.open_attachment_no_application_found,
						Toast.LENGTH_SHORT).show();
			}

		}

	}
}
