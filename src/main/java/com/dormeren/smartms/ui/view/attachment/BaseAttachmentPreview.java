/*
 * Base for attachment previews that carry a delete button. initEvent makes this view the button's
 * click handler, and each click is passed on to the OnRemoveListener. Tapping the image does
 * nothing here.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.dormeren.smartms.util.Logger;

/**
 * 显示一个删除按钮，点击后通知 OnRemoveListener
 */
public abstract class BaseAttachmentPreview extends BaseAttachmentView
		implements View.OnClickListener {
	private static final String TAG = Logger
			.getTagForClass(BaseAttachmentPreview.class);
	protected ImageButton mDeleteView;
	protected OnRemoveListener mRemoveListener;

	public BaseAttachmentPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseAttachmentPreview(Context context) {
		this(context, null);
	}

	public void setRemoveListener(OnRemoveListener mRemoveListener) {
		this.mRemoveListener = mRemoveListener;
	}

	@Override
	protected void initEvent() {
		// mDeleteView must be bound by the subclass before this runs.
		mDeleteView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Expects setRemoveListener to have been called before the first click.
		mRemoveListener.onRemove();
	}

	@Override
	public void onImageClick() {

	};

	public interface OnRemoveListener {
		void onRemove();
	}
}
