/*
 * Preview card for an audio attachment: it inflates its layout into itself, binds the inherited
 * image and delete views plus title and artist labels, and on update shows the AudioAttachment's
 * title and artist.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.ViewUtil;

public class AudioAttachmentPreView extends BaseAttachmentPreview {

	private CustomFontTextView mAudioTitle;
	private CustomFontTextView mAudioArist;

	public AudioAttachmentPreView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioAttachmentPreView(Context context) {
		super(context);
	}

	protected void initView() {
		View.inflate(getContext(), R.layout.attachment_audio_preview, this);
		mImageView = (ImageView) findViewById(R.id.attachment_audio_imageview);
		mDeleteView = (ImageButton) findViewById(R.id.attachment_audio_delete);
		// Sets the delete button's alpha to 0.5 through ViewUtil, after the button has been found
		// in the inflated layout.
		ViewUtil.setViewAlpha(mDeleteView, 0.5f);
		mAudioTitle = (CustomFontTextView) findViewById(R.id.attachment_audio_title);
		mAudioArist = (CustomFontTextView) findViewById(R.id.attachment_audio_artist);
	}

	@Override
	public void updateView() {
		// Assumes the attachment is an AudioAttachment; unlike the received view, a null or empty
		// title or artist is passed to setText as it is.
		AudioAttachment audioAttachment = (AudioAttachment) mAttachment;
		String artist = audioAttachment.getArtist();
		String title = audioAttachment.getTitle();
		mAudioTitle.setText(title);
		mAudioArist.setText(artist);
	}

	@Override
	public void onImageClick() {

	}

}
