/*
 * Shows a received news attachment as a title, a line built from date, source and description, and
 * a thumbnail, and opens the article's web link when the title or thumbnail is tapped. updateView
 * binds the data from mAttachment. When there is no local thumbnail but there is a preview URL, it
 * downloads the image with Volley and saves it as a file. It then records the path and success
 * status in the database and on the attachment object before showing it. initEvent adds a
 * long-press handler on the title that defers to the shared long-click listener, plus the image
 * click handler.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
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
import com.dormeren.smartms.data.item.NewsAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.W3CDateFormat;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

public class NewsAttachmentReceiveView extends BaseAttachmentNonTransactionView {

	private LinearLayout mNewsShowContainer;
	private CustomFontTextView mNewsTitle;
	private CustomFontTextView mNewsContent;

	public NewsAttachmentReceiveView(Context context) {
		super(context);
	}

	public NewsAttachmentReceiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_news_receive, this);
		mImageView = (ImageView) findViewById(R.id.attachment_news_receive_thumbnail);
		mNewsShowContainer = (LinearLayout) findViewById(R.id.layout_news_receive_informations);
		mNewsTitle = (CustomFontTextView) findViewById(R.id.attachment_news_receive_title);
		mNewsContent = (CustomFontTextView) findViewById(R.id.attachment_news_receive_content);
		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
	}

	@Override
	public void updateView() {
		final NewsAttachment mNewsAttachment = (NewsAttachment) mAttachment;
		// The info container is set visible on every bind.
		mNewsShowContainer.setVisibility(View.VISIBLE);

		// The title's click listener is set on each bind, while the image's is set once in
		// initEvent; both lead to onImageClick.
		mNewsTitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onImageClick();

			}
		});
		mNewsTitle.setText(mNewsAttachment.getTitle());
		Date date = null;
		W3CDateFormat dateFormat = new W3CDateFormat();
		try {
			// An empty date skips parsing and a parse failure is swallowed; either way date stays
			// null.
			if (!StringUtil.isEmpty(mNewsAttachment.getDate())) {
				date = dateFormat.parse(mNewsAttachment.getDate());
			}
		} catch (ParseException ignored) {
		}
		// Each optional part carries its own dashes and collapses to an empty string when missing;
		// the formatted resource string is rendered as HTML.
		mNewsContent.setText(Html.fromHtml(getContext().getString(R.string.news_search_description,
				StringUtil.isEmpty(DateUtil.getDate(date)) ? "" : " - " + DateUtil.getDate(date), StringUtil
						.isEmpty(mNewsAttachment.getSource()) ? "" : " - " + mNewsAttachment.getSource() + " - ",
				mNewsAttachment.getDescription())));

		String path = mNewsAttachment.getThumbnailPath();
		// Only a missing thumbnail together with a non-empty preview URL triggers a download; with
		// neither, the image is left untouched.
		if (StringUtil.isEmpty(path)) {
			if (!StringUtil.isEmpty(mNewsAttachment.getPreviewUrl())) {

				// The request asks Volley for a bitmap of at most 450 by 450 pixels,
				// center-cropped, in ARGB_8888.
				ImageRequest imgRequest = new ImageRequest(mNewsAttachment.getPreviewUrl(),
						new Response.Listener<Bitmap>() {

							@Override
							public void onResponse(Bitmap bitmap) {
								// update the database with the
								// thumbnail_path and the status to 5
								File fileToSaveBitmap = new File(FileUtil.getThumbnailFolderPath(), UUID.randomUUID()
										.toString() + "_thumb.jpg");
								BitmapUtil.savePreviewBitmap(bitmap, fileToSaveBitmap);

								String thumbnailPath = fileToSaveBitmap.getAbsolutePath();

								// The attachment is fetched again by id, and updateAttachment
								// stores the new path and STATUS_SUCCESS on its row.
								BaseAttachment currentAttachment = AttachmentDataProvider.getInstance(getContext())
										.getAttachmentById(mNewsAttachment.getAttachmentId());

								ContentValues updateValues = new ContentValues();
								updateValues.put("thumbnail_path", thumbnailPath);
								updateValues.put("attachment_status", Integer.valueOf(LocalDB.TableAttachment.STATUS_SUCCESS));
								AttachmentDataProvider.getInstance(getContext()).updateAttachment(currentAttachment,
										updateValues);

								// Putting the path on the bound object means a later updateView of
								// the same object takes the local-file branch instead of
								// downloading again.
								mNewsAttachment.setThumbnailPath(thumbnailPath);

								mImageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));

							}
						}, 450, 450, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

							// Failed downloads are ignored and the thumbnail stays as it was.
							@Override
							public void onErrorResponse(VolleyError error) {
							}
						});
				SmartMsVolleySingleton.getInstance(getContext())
						.addToRequestQueue(imgRequest, false);
			}
		} else {
			mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
		}

	}

	@Override
	protected void initEvent() {
		super.initEvent();
		// The long press counts as consumed only when a listener is set and reports it handled;
		// with no listener it returns false.
		mNewsTitle.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Logger.d(TAG, "onLongClick");

				boolean handled = false;

				if (mLongClickAttachmentListener != null) {
					handled = mLongClickAttachmentListener.onLongClickAttachment();
				}

				return handled;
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
		// The article URL is parsed, and only http or https links, in any letter case, are opened
		// with ACTION_VIEW; any other scheme returns silently.
		String url = ((NewsAttachment) mAttachment).getUrl();
		Uri uri = Uri.parse(url);
		if (!isWebUri(uri)) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		getContext().startActivity(i);

	}

	/**
	 * A URI without a scheme gives a null scheme, and equalsIgnoreCase(null) returns false, so
	 * such a URI is rejected.
	 */
	private static boolean isWebUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
}
