/*
 * Base for attachment views that pass a long press on the image to the long-click listener and let
 * callers show or hide the separator between the attachment and the message content. mImageView
 * must be set before initEvent runs, and mSeperationAttachmentContent before either separator
 * setter is called.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dormeren.smartms.util.Logger;

/**
 * 基类：处理附件长按事件和内容分隔线的显示
 */
public abstract class BaseAttachmentNonTransactionView extends
		BaseAttachmentView {
	protected static final String TAG = Logger
			.getTagForClass(BaseAttachmentNonTransactionView.class);
	protected LinearLayout mSeperationAttachmentContent;

	public BaseAttachmentNonTransactionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseAttachmentNonTransactionView(Context context) {
		this(context, null);
	}

	@Override
	protected void initEvent() {
		mImageView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Logger.d(TAG, "onLongClick");
				// With no listener this returns false, leaving the long press unconsumed so other
				// handling can still see it.
				return (mLongClickAttachmentListener != null) ? mLongClickAttachmentListener
						.onLongClickAttachment() : false;
			}
		});
	}

	public void setSeparatorVisible() {
		mSeperationAttachmentContent.setVisibility(LinearLayout.VISIBLE);
	}

	public void setSeparatorGone() {
		mSeperationAttachmentContent.setVisibility(LinearLayout.GONE);
	}
}
