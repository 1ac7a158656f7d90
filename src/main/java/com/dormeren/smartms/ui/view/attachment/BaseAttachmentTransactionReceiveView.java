/*
 * A download-side attachment view that points its size label and image at start, pause or retry
 * click handlers, chosen by the bound attachment's status. Every tap is forwarded to the shared
 * transaction listener. configAttachmentStatus runs after each updateView in the parent and picks
 * the handler set. startDownloadAttachment checks external storage before it asks the listener to
 * download, and the pause handler asks it to pause. While mTransactionListener is null, taps on
 * the start and pause handlers do nothing.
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

public abstract class BaseAttachmentTransactionReceiveView extends
		BaseAttachmentTransactionView {

	private static final String TAG = Logger
			.getTagForClass(BaseAttachmentTransactionReceiveView.class);

	public BaseAttachmentTransactionReceiveView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseAttachmentTransactionReceiveView(Context context) {
		this(context, null);
	}

	@Override
	protected void initEvent() {
		super.initEvent();
		// initEvent runs inside the base constructor, before this class's field initializers, so
		// the listener fields below are still null here. These lambdas call the method directly
		// rather than reading those fields.
		mTransactionAttachTextSize.setOnClickListener(v -> startDownloadAttachment());

		mImageView.setOnClickListener(v -> startDownloadAttachment());

	}

	private OnClickListener mOnClickListnerStartDownload = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startDownloadAttachment();
		}
	};

	/**
	 * The storage check returns a message string. Only the two resource messages for a full or
	 * unavailable card block the download and show a toast. Any other result, including null,
	 * falls through to onDownload.
	 */
	public void startDownloadAttachment() {
		if (mTransactionListener != null) {
			Logger.d(TAG, "Download-- onClick");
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
			} else
				mTransactionListener.onDownload();
		}
	}

	private OnClickListener mOnClickListnerCancelDownload = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mTransactionListener != null) {
				Logger.d(TAG, "Download-- onCancel");
				mTransactionListener.onPauseDownload();
			}

		}
	};

	@Override
	protected void configAttachmentStatus() {
		// Example: WAITING, TRANSFER and PENDING all get the pause handler, FAILED gets retry and
		// SUCCESS gets the open-on-click image. Any other value leaves the current handlers in
		// place.
		int transactionState = mAttachment.getAttachmentStatus();
		Logger.d("RefreshConversation|", "update attachment status ="
				+ transactionState);
		switch (transactionState) {
		case BaseAttachment.STATUS_INITIAL:
			registerDownLoad();
			break;
		case BaseAttachment.STATUS_WAITING:
			registerCancelDownLoad();
			break;
		case BaseAttachment.STATUS_TRANSFER:
			registerCancelDownLoad();
			break;
		case BaseAttachment.STATUS_PENDING:
			registerCancelDownLoad();
			break;
		case BaseAttachment.STATUS_FAILED:
			registerRetryDownLoad();
			break;
		case BaseAttachment.STATUS_SUCCESS:
			mTransactionProgressBar.setVisibility(View.INVISIBLE);
			// unregisterDownLoad clears the image's click listener, so setEnableImageClick has to
			// come after it or the open handler would be wiped.
			unregisterDownLoad();
			setEnableImageClick();
			break;
		default:
			break;
		}
	}

	/**
	 * No drawable is set here, so the label keeps whichever compound drawable it already had.
	 */
	private void registerDownLoad() {
		Logger.d(TAG, "Download-- registerDownLoad");
		mTransactionAttachTextSize.setVisibility(View.VISIBLE);
		mTransactionAttachTextSize
				.setOnClickListener(mOnClickListnerStartDownload);
		mImageView.setOnClickListener(mOnClickListnerStartDownload);
	}

	private void registerCancelDownLoad() {
		Logger.d(TAG, "Download-- registerCancelDownLoad");
		mTransactionAttachTextSize.setVisibility(View.VISIBLE);
		Drawable img = getContext().getResources().getDrawable(
				R.drawable.ic_attachment_pause_download);
		mTransactionAttachTextSize.setCompoundDrawablesWithIntrinsicBounds(img,
				null, null, null);

		mTransactionAttachTextSize
				.setOnClickListener(mOnClickListnerCancelDownload);
		mImageView.setOnClickListener(mOnClickListnerCancelDownload);
	}

	/**
	 * The status is checked again here: if it is already SUCCESS, this does the same as the
	 * success branch of configAttachmentStatus instead of offering a retry.
	 */
	public void registerRetryDownLoad() {
		Logger.d(TAG, "Download-- registerRetryDownLoad");
		Logger.d(TAG, "attachment ====> " + mAttachment);
		if(mAttachment.getAttachmentStatus() != BaseAttachment.STATUS_SUCCESS) {
			mTransactionAttachTextSize.setVisibility(View.VISIBLE);
			Drawable img = getContext().getResources().getDrawable(
					R.drawable.ic_attachment_retry_download);

			mTransactionAttachTextSize.setCompoundDrawablesWithIntrinsicBounds(
					img, null, null, null);

			mTransactionAttachTextSize
					.setOnClickListener(mOnClickListnerStartDownload);
			mImageView.setOnClickListener(mOnClickListnerStartDownload);
		} else {
			unregisterDownLoad();
			setEnableImageClick();
		}
	}

	/**
	 * Hides the label and removes both click listeners, so neither view reacts to taps until
	 * another register method runs.
	 */
	private void unregisterDownLoad() {
		Logger.d(TAG, "Download-- unregisterDownLoad");
		mTransactionAttachTextSize.setVisibility(View.INVISIBLE);
		mTransactionAttachTextSize.setOnClickListener(null);
		mImageView.setOnClickListener(null);
	}

}
