/*
 * This is the root of the attachment view hierarchy. Its constructor calls initView, initFont and
 * initEvent in that order, so subclass hooks run before the subclasses' own field initializers.
 * updateView(attachment) stores a non-null attachment and then calls the subclass's no-arg
 * updateView. A null attachment is logged and leaves the view as it was.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;

public abstract class BaseAttachmentView extends LinearLayout {

	protected ImageView mImageView;
	
	protected OnLongClickAttachmentListener mLongClickAttachmentListener;
	protected BaseAttachment mAttachment;

	protected abstract void initView();

	protected abstract void initEvent();

	public abstract void updateView();

	public abstract void onImageClick();

	private static final String TAG = Logger
			.getTagForClass(BaseAttachmentView.class);

	public BaseAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initView must create the child views before fonts are applied to them and before
		// initEvent attaches listeners.
		initView();
		initFont();
		initEvent();
	}

	public BaseAttachmentView(Context context) {
		this(context, null);
	}

	public void updateView(BaseAttachment attachment) {
		// On null, mAttachment keeps the previously bound attachment and no redraw happens.
		if (attachment == null)
			Logger.d(TAG, "updatetView : attachment is empty");
		else {
			mAttachment = attachment;
			updateView();
		}
	}

	public BaseAttachment getAttachment() {
		return mAttachment;
	}
	
	/**
	 * Throws NullPointerException if no attachment has been bound yet.
	 */
	public int getAttachmentType(){
		return mAttachment.getAttachmentType();
	}

	// Intiliasing custom font on all child views
	private void initFont() {
		FontUtil.initializeCustomFonts(getContext(), this);
	}
	
	public interface OnLongClickAttachmentListener{
		boolean onLongClickAttachment();
	}
	
	public void setLongClickAttachmentListener(OnLongClickAttachmentListener longClickAttachmentListener) {
		Logger.d(TAG, "setLongClickAttachmentListener");
		mLongClickAttachmentListener = longClickAttachmentListener;
	}
	
}
