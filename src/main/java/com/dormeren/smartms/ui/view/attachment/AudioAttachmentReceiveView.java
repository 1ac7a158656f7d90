/*
 * Incoming-message view for an audio attachment that shows either a player or a download
 * placeholder, depending on the attachment's status. Once the file is fully received, the
 * container holds the player view that AudioManager keeps for this attachment id. Before that, the
 * view shows the file size in Ko or Mo together with the title and artist. Tapping the image opens
 * the stored file in another app with an audio MIME type, after stopping the in-app player for
 * that attachment.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.provider.AudioManager;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.text.DecimalFormat;

public class AudioAttachmentReceiveView extends BaseAttachmentTransactionReceiveView {
	private LinearLayout mAudioShowContainer;
	private AudioManager mAudioPlayManager;
	private CustomFontTextView mAudioTitle, mAudioArist;

	public AudioAttachmentReceiveView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioAttachmentReceiveView(Context context) {
		super(context);
	}

	protected void initView() {
		View.inflate(getContext(), R.layout.attachment_audio_receive, this);
		mTransactionAttachTextSize = (CustomFontTextView) findViewById(R.id.attachment_audio_download);
		mImageView = (ImageView) findViewById(R.id.attachment_audio_imageview);
		mAudioShowContainer = (LinearLayout) findViewById(R.id.attachment_audio_container);
		// Player views are taken from this manager by attachment id in updateView rather than
		// created by this view.
		mAudioPlayManager = AudioManager.getInstance(getContext());
		mAudioTitle = (CustomFontTextView) findViewById(R.id.attachment_audio_title);
		mAudioArist = (CustomFontTextView) findViewById(R.id.attachment_audio_artist);
		mSeperationAttachmentContent = (LinearLayout) findViewById(R.id.attachment_image_separator_attachment_content);
		mTransactionProgressBar = (ProgressBar) findViewById(R.id.attachment_audio_progress);
	}

	@Override
	public void updateView() {
		AudioAttachment audioAttachment = (AudioAttachment) mAttachment;
		// Status 5: the audio file has been fully received
		if (mAttachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS) {
			// Clears any earlier content so only the current player remains in the container.
			mAudioShowContainer.removeAllViews();
			AudioPlayerView audioPlayerView = mAudioPlayManager.getAudioPlayerView(mAttachment.getAttachmentId());
			// A View can have only one parent, so the player is detached from its current parent
			// before being added here; otherwise addView would throw an IllegalStateException.
			if (audioPlayerView.getParent() != null) {
				((ViewGroup) audioPlayerView.getParent()).removeView(audioPlayerView);
			}
			audioPlayerView.setAttachment(audioAttachment);
			mAudioShowContainer.addView(audioPlayerView);
		}
		else {
			long attachmentSize = ((AudioAttachment) mAttachment).getAttachmentSize();
			double sizeDouble = attachmentSize / (1024.0 * 1024.0);
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			// Whole megabytes, by truncation. For 524288 bytes sizeDouble is 0.5, so size is 0 and
			// 524288 / 1024 shows 512 Ko. For 3670016 bytes sizeDouble is 3.5, shown as 3.50 Mo
			// with exactly two decimals and the default locale's separator. Files under 1024 bytes
			// show 0 Ko.
			int size = (int) sizeDouble;
			if (size == 0) {
				size = (int) (attachmentSize / (1024));
				mTransactionAttachTextSize.setText(getResources().getString(R.string.global_suffix_Ko, size));
			}
			else {
				mTransactionAttachTextSize.setText(getResources().getString(R.string.global_suffix_Mo, df.format(sizeDouble)));
			}

			String title = audioAttachment.getTitle();
			// A null or empty value, as StringUtil judges it, is shown as an empty label; the
			// artist below is handled the same way.
			if (StringUtil.isEmpty(title) || StringUtil.isNull(title)) {
				title = "";
			}
			mAudioTitle.setText(title);
			String audioArtist = audioAttachment.getArtist();
			if (StringUtil.isEmpty(audioArtist) || StringUtil.isNull(audioArtist)) {
				audioArtist = "";
			}
			mAudioArist.setText(audioArtist);
			mAudioShowContainer.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void initEvent() {
		super.initEvent();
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
		File attachmentFile = new File(attachmentPath);

		// A missing file only shows a toast; neither the player nor any Intent is touched.
		if (!attachmentFile.exists()) {
			Toast.makeText(getContext(), R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
		} else {
			Uri attachmentUri = Uri.fromFile(attachmentFile);
			// Stops the in-app player for this attachment before the file is handed to another
			// app.
			AudioManager.getInstance(getContext()).getAudioPlayerView(mAttachment.getAttachmentId()).stopPlay();

			IntentUtil.openAttachement(getContext(), attachmentUri, "audio/*");
		}

	}

}
