/*
 * Preview of a news attachment, with a delete button, showing its title, a line built from date,
 * source and description, and a thumbnail. When the attachment already has a thumbnail path the
 * file is decoded directly. Otherwise the preview URL is fetched with Volley, and the bitmap is
 * saved under a random name in the thumbnail folder. The attachment's database row is then updated
 * with that path and STATUS_SUCCESS, and the saved file is shown. Tapping the image does nothing
 * in this view.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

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
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.W3CDateFormat;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

public class NewsAttachmentPreView extends BaseAttachmentPreview {

	private CustomFontTextView mNewsAttachmentTitle;
	private CustomFontTextView mNewsAttachmentContent;

	public NewsAttachmentPreView(Context context) {
		super(context);
	}

	public NewsAttachmentPreView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_news_preview, this);
		mImageView = (ImageView) findViewById(R.id.attachment_news_image);
		mDeleteView = (ImageButton) findViewById(R.id.attachment_news_delete);
		mNewsAttachmentTitle = (CustomFontTextView) findViewById(R.id.news_attachment_title);
		mNewsAttachmentContent = (CustomFontTextView) findViewById(R.id.news_attachment_content);
	}

	/**
	 * No action is taken when the preview image is tapped.
	 */
	@Override
	public void onImageClick() {

	}

	@Override
	public void updateView() {
		final NewsAttachment newsAttachment = (NewsAttachment) mAttachment;
		mNewsAttachmentTitle.setText(newsAttachment.getTitle());
		// If parsing fails the exception is swallowed and date stays null, which is then passed to
		// DateUtil.getDate when the text is built.
		Date date = null;
		W3CDateFormat dateFormat = new W3CDateFormat();
		try {
			date = dateFormat.parse(newsAttachment.getDate());
		} catch (ParseException ignored) {
		}
		// Each optional part brings its own dashes and becomes an empty string when missing, so a
		// source of "X" adds " - X - " while an empty source adds nothing. The filled string
		// resource is rendered as HTML.
		mNewsAttachmentContent.setText(Html.fromHtml(getContext().getString(R.string.news_search_description,
				StringUtil.isEmpty(DateUtil.getDate(date)) ? "" : " - " + DateUtil.getDate(date), StringUtil
						.isEmpty(newsAttachment.getSource()) ? "" : " - " + newsAttachment.getSource() + " - ",
				newsAttachment.getDescription())));

		String path = newsAttachment.getThumbnailPath();

		// No stored thumbnail means the image has to be downloaded. The request is built even when
		// the preview URL is empty, but it is only queued when the URL is not empty.
		if (StringUtil.isEmpty(path)) {

			// Volley decodes the response in ARGB_8888, scaled to fit at most 450 by 450 pixels
			// with center crop.
			ImageRequest imgRequest = new ImageRequest(newsAttachment.getPreviewUrl(),
					new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap bitmap) {
							// update the database with the
							// thumbnail_path and the status to 5
							File fileToSaveBitmap = new File(FileUtil.getThumbnailFolderPath(), UUID.randomUUID()
									.toString() + "_thumb.jpg");
							BitmapUtil.savePreviewBitmap(bitmap, fileToSaveBitmap);

							String thumbnailPath = fileToSaveBitmap.getAbsolutePath();

							// The attachment is looked up again by id, and updateAttachment writes
							// the new thumbnail path and the success status to its row.
							BaseAttachment currentAttachment = AttachmentDataProvider.getInstance(getContext())
									.getAttachmentById(newsAttachment.getAttachmentId());

							ContentValues updateValues = new ContentValues();
							updateValues.put("thumbnail_path", thumbnailPath);
							updateValues.put("attachment_status", Integer.valueOf(LocalDB.TableAttachment.STATUS_SUCCESS));
							AttachmentDataProvider.getInstance(getContext()).updateAttachment(currentAttachment,
									updateValues);

							// The saved file is decoded again from disk rather than showing the
							// response bitmap directly, so the image shown is the stored copy.
							if (!StringUtil.isEmpty(thumbnailPath)) {
								mImageView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
							}

						}
					}, 450, 450, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

						// Download errors are ignored and the image is left as it was.
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});

			if (!StringUtil.isEmpty(newsAttachment.getPreviewUrl())) {
				SmartMsVolleySingleton.getInstance(getContext()).addToRequestQueue(imgRequest, false);
			}
		} else {
			mImageView.setImageBitmap(BitmapFactory.decodeFile(path));
		}

	}

}
