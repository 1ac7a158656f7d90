/*
 * Shows one audio attachment inside a sent message. initView binds the layout's views and the
 * shared AudioManager. updateView then chooses by attachment status: once sending has succeeded,
 * it mounts the manager's AudioPlayerView for this attachment id in the container; otherwise it
 * shows the file size, title and artist. Tapping the icon stops that player and opens the file in
 * an external app.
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

/**
 * 媒体文件是发送后的view
 */
public class AudioAttachmentSendView extends
		BaseAttachmentTransactionSendView {
	private LinearLayout mShowContainer;
	private CustomFontTextView mAudioTitle;
	private CustomFontTextView mAudioArist;
	private AudioManager mAudioPlayManager;

	public AudioAttachmentSendView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioAttachmentSendView(Context context) {
		super(context);
	}

	@Override
	protected void initView() {
		inflate(getContext(), R.layout.attachment_audio_send, this);
		mImageView = (ImageView) this
				.findViewById(R.id.attachment_audio_imageview);
		mTransactionAttachTextSize = (CustomFontTextView) this
				.findViewById(R.id.attachment_audio_upload);
		mAudioTitle = (CustomFontTextView)this.findViewById(R.id.attachment_audio_title);
		mAudioArist = (CustomFontTextView)this.findViewById(R.id.attachment_audio_artist);
		mShowContainer = (LinearLayout)this.findViewById(R.id.attachment_audio_container);
		// updateView and onImageClick both look up the player through this manager by attachment
		// id.
		mAudioPlayManager = AudioManager.getInstance(getContext());
		mSeperationAttachmentContent = (LinearLayout) this
		.findViewById(R.id.attachment_image_separator_attachment_content);
		mTransactionProgressBar = (ProgressBar) this
				.findViewById(R.id.attachment_audio_progress);
	}

	@Override
	public void updateView() {
		AudioAttachment audio = (AudioAttachment) mAttachment;
		if(mAttachment.getAttachmentStatus() == BaseAttachment.STATUS_SUCCESS){
			// Clearing first keeps the container holding a single player when updateView runs
			// again.
			mShowContainer.removeAllViews();
			AudioPlayerView audioPlayerView = mAudioPlayManager.getAudioPlayerView(mAttachment.getAttachmentId());
			// The player may still sit in another container, and Android refuses to add a view
			// that already has a parent, so it is detached first.
			if (audioPlayerView.getParent() != null) {  
                ((ViewGroup)audioPlayerView.getParent()).removeView(audioPlayerView);  
            }  
			audioPlayerView.setAttachment(audio);
			mShowContainer.addView(audioPlayerView);
		}else{
			long size = ((AudioAttachment) mAttachment).getAttachmentSize();
			// Example: 524288 bytes gives 0.5, so intSize is 0 and the KB string shows 512.
			// 3145728 bytes gives 3.0, which is formatted as "3.00" with the MB string.
			double sizeDoubleValue = size / 1024.0 / 1024.0;
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			int intSize = (int) sizeDoubleValue;
			if (intSize == 0) {
				size = size / 1024;
				mTransactionAttachTextSize.setText(getResources()
						.getString(R.string.global_suffix_Ko, (int) size));
			} else {
				mTransactionAttachTextSize.setText(getResources()
						.getString(R.string.global_suffix_Mo,
								df.format(sizeDoubleValue)));
			}
			String title = audio.getTitle();
			// A value that StringUtil reports as empty or null is shown as blank text.
			if(StringUtil.isEmpty(title) || StringUtil.isNull(title)) {
				title = "";
			}
			mAudioTitle.setText(title);
			String artist = audio.getArtist();
			if(StringUtil.isEmpty(artist) || StringUtil.isNull(artist)) {
				artist = "";
			}
			mAudioArist.setText(artist);
			mShowContainer.setVisibility(LinearLayout.VISIBLE);
		}
	}

	@Override
	protected void initEvent() {
		super.initEvent();
		// super.initEvent runs first so the base class's handlers stay in place; this adds the tap
		// that opens the audio.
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
		File file = new File(attachmentPath);
		// A file that is no longer on storage gets a toast instead of an intent that cannot open
		// anything.
		if (!file.exists()) {
			Toast.makeText(getContext(), R.string.attachment_error_file_unexist,
					Toast.LENGTH_SHORT).show();
		} else {
			Uri uri = Uri.fromFile(file);
			AudioManager mAudioPlayManager = AudioManager.getInstance(getContext());
			AudioPlayerView audioPlayerView = mAudioPlayManager.getAudioPlayerView(mAttachment.getAttachmentId());
			// The in-list player is stopped before the file goes to another app, so the two do not
			// play at once.
			audioPlayerView.stopPlay();
			IntentUtil.openAttachement(getContext(), uri, "audio/*");
		}
	}

}
