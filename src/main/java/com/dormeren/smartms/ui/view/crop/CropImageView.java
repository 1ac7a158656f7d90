/*
 * Interactive crop frame over a picture. setImage stores the bitmap, aspect ratio, shape and
 * outline colour and empties the frame, and the next onDraw fits the picture and places a default
 * frame. Touch events drag the frame, pinches resize it through setCropWidth, and moveCrop keeps
 * it inside the picture. getCropRect converts the frame from view coordinates back to bitmap
 * pixels.
 */
package com.dormeren.smartms.ui.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a picture fitted in the view with a crop frame of a fixed aspect ratio (a circle or a
 * rectangle). A drag moves the frame, a pinch resizes it; the frame stays on the picture.
 */
public class CropImageView extends View {

	private Bitmap mBitmap;
	/**
	 * Where the bitmap is drawn, in view coordinates.
	 */
	private final RectF mImageRect = new RectF();
	/**
	 * The frame in view coordinates; empty means it must be placed again on the next draw.
	 */
	private final RectF mCropRect = new RectF();
	/**
	 * Frame width divided by height.
	 */
	private float mAspect = 1f;
	private boolean mCircle;
	private final Paint mOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadePaint = new Paint();
	private final Path mPath = new Path();
	private float mLastX;
	private float mLastY;
	private final ScaleGestureDetector mScaleDetector;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mOutlinePaint.setStyle(Paint.Style.STROKE);
		mOutlinePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		mShadePaint.setColor(0x99000000);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float cx = mCropRect.centerX();
				float cy = mCropRect.centerY();
				setCropWidth(mCropRect.width() * detector.getScaleFactor(), cx, cy);
				return true;
			}
		});
	}

	public void setImage(Bitmap bitmap, int aspectX, int aspectY, boolean circle, int outlineColor) {
		mBitmap = bitmap;
		// Example: outputX 300 and outputY 200 give an aspect of 1.5; a zero or negative side
		// falls back to a square.
		mAspect = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 1f;
		mCircle = circle;
		mOutlinePaint.setColor(outlineColor);
		mCropRect.setEmpty();
		requestLayout();
		invalidate();
	}

	/**
	 * The frame in the picture's own pixels.
	 */
	public Rect getCropRect() {
		// It relies on onDraw having laid the image out; one factor is enough because fitting
		// keeps the bitmap's proportions.
		float scale = mBitmap.getWidth() / mImageRect.width();
		// Example: a 2000 px wide bitmap shown 500 px wide gives scale 4, so a frame edge 50 px
		// right of the image maps to pixel 200.
		Rect rect = new Rect(Math.round((mCropRect.left - mImageRect.left) * scale),
				Math.round((mCropRect.top - mImageRect.top) * scale),
				Math.round((mCropRect.right - mImageRect.left) * scale),
				Math.round((mCropRect.bottom - mImageRect.top) * scale));
		// Clipping to the bitmap keeps rounding from producing a rectangle outside the source.
		rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		return rect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Emptying the frame makes the next onDraw fit the picture to the new size.
		mCropRect.setEmpty();
	}

	private void layoutImage() {
		// Fit-center: example, a 2000x1000 bitmap in a 1000x800 view gets scale 0.5, drawn
		// 1000x500 with a top of 150.
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
		float w = mBitmap.getWidth() * scale;
		float h = mBitmap.getHeight() * scale;
		mImageRect.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		// The starting frame is 80% of the widest one that fits; in that example, with aspect 1,
		// that is 0.8 x 500 = 400.
		setCropWidth(Math.min(w, h * mAspect) * 0.8f, mImageRect.centerX(), mImageRect.centerY());
	}

	private void setCropWidth(float width, float cx, float cy) {
		float maxWidth = Math.min(mImageRect.width(), mImageRect.height() * mAspect);
		// Width is capped at the largest frame that fits the picture and kept at least 48dp,
		// unless the picture itself is smaller.
		width = Math.max(Math.min(width, maxWidth), Math.min(maxWidth, 48 * getResources().getDisplayMetrics().density));
		float height = width / mAspect;
		mCropRect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);
		// A zero move clamps the resized frame back inside the picture.
		moveCrop(0, 0);
	}

	private void moveCrop(float dx, float dy) {
		mCropRect.offset(dx, dy);
		// Pushes the frame right or down when it passes the left or top edge.
		mCropRect.offset(Math.max(0, mImageRect.left - mCropRect.left), Math.max(0, mImageRect.top - mCropRect.top));
		// Then pushes it left or up when it passes the right or bottom edge; since setCropWidth
		// keeps the frame no larger than the picture, it ends fully inside.
		mCropRect.offset(Math.min(0, mImageRect.right - mCropRect.right), Math.min(0, mImageRect.bottom - mCropRect.bottom));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || getWidth() == 0) {
			return;
		}
		if (mCropRect.isEmpty()) {
			// The placement waits until drawing, when the view size and bitmap are both known.
			layoutImage();
		}
		canvas.drawBitmap(mBitmap, null, mImageRect, null);
		mPath.reset();
		mPath.addRect(mImageRect, Path.Direction.CW);
		if (mCircle) {
			mPath.addOval(mCropRect, Path.Direction.CCW);
		} else {
			mPath.addRect(mCropRect, Path.Direction.CCW);
		}
		// EVEN_ODD shades the picture area but leaves a hole inside the frame.
		mPath.setFillType(Path.FillType.EVEN_ODD);
		canvas.drawPath(mPath, mShadePaint);
		if (mCircle) {
			canvas.drawOval(mCropRect, mOutlinePaint);
		} else {
			canvas.drawRect(mCropRect, mOutlinePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		// Every event is passed to the scale detector so that pinches are seen alongside drags.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				// The frame moves only for a single-pointer drag, not during a pinch.
				moveCrop(event.getX() - mLastX, event.getY() - mLastY);
			}
			// The last position is updated on every move so the frame does not jump when dragging
			// resumes after a pinch.
			mLastX = event.getX();
			mLastY = event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When one of two pointers lifts, tracking switches to the other one so the drag
			// continues from it.
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		default:
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
