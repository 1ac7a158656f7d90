/*
 * This is a TableLayout base whose constructors all lead to the three-argument one, which calls
 * the subclass's initView.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

@SuppressLint("NewApi")
public abstract class BaseFooterAttachments extends TableLayout {

	protected abstract void initView(Context context);

	public BaseFooterAttachments(Context context, AttributeSet attrs,
			int defStyle) {
		// defStyle is accepted, but only context and attrs reach TableLayout.
		super(context, attrs);
		initView(context);
	}

	public BaseFooterAttachments(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseFooterAttachments(Context context) {
		this(context, null);
	}
}
