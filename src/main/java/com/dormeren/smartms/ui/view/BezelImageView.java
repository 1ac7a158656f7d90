/*
 * Draws an ImageView picture clipped to a mask, optionally greyed while pressed, with a border
 * drawable on top. The constructor reads the three attributes and prepares an SRC_IN paint and a
 * zero-saturation filter. onDraw stacks two layers: the mask goes into the outer one, and the
 * picture goes into an inner one that is blended back through the SRC_IN paint.
 * drawableStateChanged and verifyDrawable let the mask and border follow the view's state and
 * redraw themselves.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dormeren.smartms.R;

/**
 * ImageView whose picture is cut to the shape of a mask drawable (a circle when none is given),
 * with an optional border drawable drawn on top. With desaturateOnPress the picture turns grey
 * while pressed.
 */
public class BezelImageView extends ImageView {

	private Drawable mMaskDrawable;
	private Drawable mBorderDrawable;
	private boolean mDesaturateOnPress;

	/**
	 * Left at its default opaque colour, this paint's oval becomes the circular mask used when no
	 * mask drawable is set.
	 */
	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ColorMatrixColorFilter mDesaturateFilter;

	public BezelImageView(Context context) {
		this(context, null);
	}

	public BezelImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BezelImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BezelImageView, defStyle, 0);
		mMaskDrawable = a.getDrawable(R.styleable.BezelImageView_maskDrawable);
		mBorderDrawable = a.getDrawable(R.styleable.BezelImageView_borderDrawable);
		mDesaturateOnPress = a.getBoolean(R.styleable.BezelImageView_desaturateOnPress, false);
		a.recycle();
		if (mMaskDrawable != null) {
			// The callback, together with verifyDrawable accepting these drawables, lets their
			// invalidateSelf redraw this view.
			mMaskDrawable.setCallback(this);
		}
		if (mBorderDrawable != null) {
			mBorderDrawable.setCallback(this);
		}
		mImagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		ColorMatrix grey = new ColorMatrix();
		grey.setSaturation(0);
		mDesaturateFilter = new ColorMatrixColorFilter(grey);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// A zero-sized view has nothing to draw and would only create empty layers.
		if (width == 0 || height == 0) {
			return;
		}
		int outer = canvas.saveLayer(0, 0, width, height, null);
		if (mMaskDrawable != null) {
			mMaskDrawable.setBounds(0, 0, width, height);
			mMaskDrawable.draw(canvas);
		} else {
			canvas.drawOval(0, 0, width, height, mMaskPaint);
		}
		// The picture is drawn in a layer composited SRC_IN, so only the mask's pixels keep it.
		mImagePaint.setColorFilter(mDesaturateOnPress && isPressed() ? mDesaturateFilter : null);
		int inner = canvas.saveLayer(0, 0, width, height, mImagePaint);
		super.onDraw(canvas);
		// The inner layer must be restored before the outer one, so the picture is blended onto
		// the mask before the result reaches the canvas.
		canvas.restoreToCount(inner);
		canvas.restoreToCount(outer);
		// The border is drawn after both layers are restored, so the mask does not clip it.
		if (mBorderDrawable != null) {
			mBorderDrawable.setBounds(0, 0, width, height);
			mBorderDrawable.draw(canvas);
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (mBorderDrawable != null && mBorderDrawable.isStateful()) {
			// The drawables receive the view's state, such as pressed, so stateful masks and
			// borders can change appearance.
			mBorderDrawable.setState(getDrawableState());
		}
		if (mMaskDrawable != null && mMaskDrawable.isStateful()) {
			mMaskDrawable.setState(getDrawableState());
		}
		// The redraw also picks up the pressed state for the grey filter chosen in onDraw.
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mMaskDrawable || who == mBorderDrawable || super.verifyDrawable(who);
	}
}
