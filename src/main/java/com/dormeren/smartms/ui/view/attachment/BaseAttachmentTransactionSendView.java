/*
 * An upload-side attachment view with the same status-driven handler switching as the download
 * view. A web-chat flag turns "start" into a download request and swaps the icon set. The
 * waitForCancelUploadCallback flag holds back the retry state after the user taps cancel. The
 * retry state only appears once registerRetryTransactionAfterUploadCanceled is called.
 * configAttachmentStatus, called from the parent's updateView, chooses among the register methods.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;

public abstract class BaseAttachmentTransactionSendView extends
		BaseAttachmentTransactionView {

	private static final String TAG = Logger
			.getTagForClass(BaseAttachmentTransactionSendView.class);

	/**
	 * Set only by the cancel handler; while true, registerRetryTransaction does nothing. Every
	 * other register and unregister method resets it, except registerRetryTransaction itself.
	 * Example: tap cancel, a FAILED status arrives (non-web-chat progress is reset to 0, no retry
	 * icon shown), then registerRetryTransactionAfterUploadCanceled clears the flag and shows
	 * retry.
	 */
	private boolean waitForCancelUploadCallback = false;

	/**
	 * When true, start calls onDownload instead of onUpload and download-style icons are used. A
	 * failure then does not reset the progress bar.
	 */
	private boolean isWebChatSendAttachment;

	public BaseAttachmentTransactionSendView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseAttachmentTransactionSendView(Context context) {
		this(context, null);
	}

	@Override
	protected void initEvent() {
		super.initEvent();
		// These lambdas call the method directly because the listener fields are not yet
		// initialized while the base constructor runs initEvent.
		mTransactionAttachTextSize.setOnClickListener(v -> startTransactionAttachment());

		mImageView.setOnClickListener(v -> startTransactionAttachment());
	}

	private OnClickListener mOnClickListnerStartTransaction = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startTransactionAttachment();
		}
	};

	/**
	 * The storage check applies to uploads too. A full or unavailable card shows a toast instead
	 * of contacting the listener. Any other result, including null, proceeds.
	 */
	public void startTransactionAttachment() {
		if (mTransactionListener != null) {
			Logger.d(TAG, "Upload-- onClick");
			String sdcardError = FileUtil.checkExternalStorageDirectory(true);
			String sdCardFullMessage = getContext().getResources().getString(
					R.string.global_sdcard_full);
			String sdNotAvailable = getContext().getResources().getString(
					R.string.global_sdcard_not_available);
			//dismiss operation when sd card not readable or full
			if (sdCardFullMessage.equals(sdcardError)
					|| sdNotAvailable.equals(sdcardError)) {
				Toast.makeText(getContext(), sdcardError, Toast.LENGTH_SHORT)
						.show();
			} else {
				if (isWebChatSendAttachment)
					mTransactionListener.onDownload();
				else
					mTransactionListener.onUpload();
			}

		}
	}

	private OnClickListener mOnClickListnerCancelTransaction = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// onCancelUpload is called in both modes. The label is hidden and the image loses its
			// click listener, so nothing can be tapped until a status update re-registers
			// handlers.
			if (mTransactionListener != null) {
				mTransactionListener.onCancelUpload();
				waitForCancelUploadCallback = true;
				mTransactionAttachTextSize.setVisibility(View.INVISIBLE);
				mImageView.setOnClickListener(null);
			}
		}
	};

	@Override
	protected void configAttachmentStatus() {
		int transactionState = mAttachment.getAttachmentStatus();
		Logger.d("RefreshConversation|", "update attachment status ="
				+ transactionState);
		switch (transactionState) {
		case BaseAttachment.STATUS_INITIAL:
			registerStartTransaction();
			break;
		case BaseAttachment.STATUS_WAITING:
			registerCancelTransaction();
			break;
		case BaseAttachment.STATUS_TRANSFER:
			registerCancelTransaction();
			break;
		case BaseAttachment.STATUS_PENDING:
			registerCancelTransaction();
			break;
		case BaseAttachment.STATUS_FAILED:
			// Web-chat transfers keep their progress on failure; others restart from 0.
			if(!isWebChatSendAttachment)
				mTransactionProgressBar.setProgress(0);
			registerRetryTransaction();
			break;
		case BaseAttachment.STATUS_SUCCESS:
			mTransactionProgressBar.setVisibility(View.INVISIBLE);
			unregisterTransaction();
			setEnableImageClick();
			break;
		default:
			break;
		}
	}

	/**
	 * Clearing the flag here means any new status cycle starts from a clean cancel state.
	 */
	private void registerStartTransaction() {
		waitForCancelUploadCallback = false;
		Logger.d(TAG, "-- registerStartTransaction");
		Drawable img;
		if(isWebChatSendAttachment)
			img = getContext().getResources().getDrawable(
				R.drawable.ic_attachment_download);
		else
			img = getContext().getResources().getDrawable(
					R.drawable.ic_attachment_upload);
		mTransactionAttachTextSize.setCompoundDrawablesWithIntrinsicBounds(img,
				null, null, null);
		mTransactionAttachTextSize.setVisibility(View.VISIBLE);
		mTransactionAttachTextSize
				.setOnClickListener(mOnClickListnerStartTransaction);
		mImageView.setOnClickListener(mOnClickListnerStartTransaction);
	}

	private void registerCancelTransaction() {
		waitForCancelUploadCallback = false;
		Logger.d(TAG, "-- registerCancelTransaction");
		Drawable img;
		if(isWebChatSendAttachment)
			img = getContext().getResources().getDrawable(
				R.drawable.ic_attachment_pause_download);
		else
			img = getContext().getResources().getDrawable(
					R.drawable.ic_attachment_stop_upload);
		mTransactionAttachTextSize.setCompoundDrawablesWithIntrinsicBounds(img,
				null, null, null);
		mTransactionAttachTextSize.setVisibility(View.VISIBLE);
		mTransactionAttachTextSize
				.setOnClickListener(mOnClickListnerCancelTransaction);
		mImageView.setOnClickListener(mOnClickListnerCancelTransaction);
	}

	/**
	 * Also rechecks the status: if it is already SUCCESS, this falls back to the finished state.
	 */
	private void registerRetryTransaction() {
		if (!waitForCancelUploadCallback) {
			Logger.d(TAG, "-- registerRetryTransaction");
			if(mAttachment.getAttachmentStatus() != BaseAttachment.STATUS_SUCCESS) {
				Drawable img;
				if(isWebChatSendAttachment)
					img = getContext().getResources()
						.getDrawable(R.drawable.ic_attachment_retry_download);
				else
					img = getContext().getResources().getDrawable(
							R.drawable.ic_attachment_upload);

				mTransactionAttachTextSize
						.setCompoundDrawablesWithIntrinsicBounds(img, null, null,
								null);
				mTransactionAttachTextSize.setVisibility(View.VISIBLE);
				mTransactionAttachTextSize
						.setOnClickListener(mOnClickListnerStartTransaction);
				mImageView.setOnClickListener(mOnClickListnerStartTransaction);
			} else {
				unregisterTransaction();
				setEnableImageClick();
			}

		}
	}

	/**
	 * This is the public entry point for completing a cancel. It clears the wait flag first so
	 * that registerRetryTransaction actually runs.
	 */
	public void registerRetryTransactionAfterUploadCanceled() {
		waitForCancelUploadCallback = false;
		if(!isWebChatSendAttachment)
			mTransactionProgressBar.setProgress(0);
		registerRetryTransaction();
	}

	/**
	 * Resets the cancel flag and disables both tap targets; the caller re-enables image opening
	 * via setEnableImageClick.
	 */
	private void unregisterTransaction() {
		waitForCancelUploadCallback = false;
		Logger.d(TAG, "-- unregisterTransaction");
		mTransactionAttachTextSize.setVisibility(View.INVISIBLE);
		mTransactionAttachTextSize.setOnClickListener(null);
		mImageView.setOnClickListener(null);
	}

	public boolean isWebChatSendAttachment() {
		return isWebChatSendAttachment;
	}

	public void setWebChatSendAttachment(boolean isWebChatSendAttachment) {
		this.isWebChatSendAttachment = isWebChatSendAttachment;
	}
}
