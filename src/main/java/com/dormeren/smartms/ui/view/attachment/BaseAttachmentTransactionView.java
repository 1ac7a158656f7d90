/*
 * This is the shared layer for attachment views that move data. It holds the progress bar, size
 * label, separator and the OnTransactionListener that subclasses call. updateView(attachment)
 * binds through the base class and then always calls the subclass's configAttachmentStatus.
 * publishProgress and setTransactionState update the progress bar as the transfer advances.
 * Clearing mTransactionListener in setTransactionState makes the subclasses' start and cancel taps
 * do nothing.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.network.http.request.TransactionState;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.Logger;

public abstract class BaseAttachmentTransactionView extends
		BaseAttachmentView {
	private static final String TAG = Logger
			.getTagForClass(BaseAttachmentTransactionView.class);

	protected OnTransactionListener mTransactionListener;
	protected ProgressBar mTransactionProgressBar;
	protected LinearLayout mSeperationAttachmentContent;
	protected CustomFontTextView mTransactionAttachTextSize;

	protected abstract void configAttachmentStatus();

	public BaseAttachmentTransactionView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseAttachmentTransactionView(Context context) {
		this(context, null);
	}

	@Override
	protected void initEvent() {
		// A long press returns false when no listener is set, so the event stays unconsumed.
		mImageView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Logger.d(TAG, "onLongClick");
				if(mLongClickAttachmentListener != null)
					return mLongClickAttachmentListener.onLongClickAttachment(); 
				else
					return false; 
			}
		});
	}

	public void setSeparatorVisible() {
		mSeperationAttachmentContent.setVisibility(View.VISIBLE);
	}

	/**
	 * Raw values 0, 1 and 2 only show the bar. Value 5 enables opening on click, hides the bar and
	 * drops the listener; all other values are ignored.
	 */
	public void setTransactionState(TransactionState transactionState) {
		int state = transactionState.getValue();
		switch (state) {
		case 0:
		case 1:
		case 2:
			mTransactionProgressBar.setVisibility(View.VISIBLE);
			break;
		case 5:
			setEnableImageClick();
			mTransactionProgressBar.setVisibility(View.INVISIBLE);
			mTransactionListener = null;
			break;
		}
	}
	
	protected void setEnableImageClick(){
		mImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onImageClick();
			}
		});
	}

	/**
	 * values must be an Object[] holding the transferred byte count and the file length as Long.
	 * The max is taken from the length only while it is 0, truncated to int. Example: max 0,
	 * {2048L, 10240L} sets max 10240 and progress 2048. A later {4096L, 10240L} leaves the max and
	 * sets progress 4096. The log prints the max read before it is set, so the first call logs 0.
	 */
	public void publishProgress(Object values) {
		if (values != null) {

			Object[] progressInfos = (Object[]) values;
			long bytesTransfered = (Long) progressInfos[0];
			int pbMax = mTransactionProgressBar.getMax();
			if (pbMax == 0) {
				long fileLength = (Long) progressInfos[1];
				mTransactionProgressBar.setMax((int) fileLength);
			}
			mTransactionProgressBar.setVisibility(View.VISIBLE);
			mTransactionProgressBar.setProgress((int) bytesTransfered);
			Logger.d("RefreshAttachmentView|", bytesTransfered+"/"+pbMax);
			// Is in case of the attachment view was not initialized
			if (mAttachment != null)
				mAttachment.setBytesTransfered(bytesTransfered);
		}
	}

	/**
	 * Setting max back to 0 makes the next publishProgress adopt the new file length.
	 */
	public void initProgressBar() {
		mTransactionProgressBar.setMax(0);
		mTransactionProgressBar.setProgress(0);
	};

	@Override
	public void updateView(BaseAttachment attachment) {
		super.updateView(attachment);
		configAttachmentStatus();
	}

	public interface OnTransactionListener {
		void onPauseDownload();

		void onDownload();

		void onUpload();

		void onCancelUpload();
	}
	
	public void setTransactionListener(OnTransactionListener downloadListener) {
		mTransactionListener = downloadListener;
	}
}
