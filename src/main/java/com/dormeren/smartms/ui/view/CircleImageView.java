/*
 * Draws an ImageView's picture center-cropped inside a circle, with an optional stroked ring
 * around it. onDraw gets a bitmap from the drawable through toBitmap, fits the largest circle
 * inside the padded content area, and paints it with a BitmapShader whose matrix scales and
 * centres the bitmap. The border width and color come from attributes or the setters, and each
 * setter triggers a redraw.
 */
package com.dormeren.smartms.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dormeren.smartms.R;

/**
 * ImageView showing its picture center-cropped in a circle, ringed by a border of
 * image_circle_border_width in image_circle_border_color.
 */
public class CircleImageView extends ImageView {

	private int mBorderWidth;
	private int mBorderColor;
	/**
	 * The shader on this paint is replaced on every draw, so it always matches the current
	 * drawable and size.
	 */
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mShaderMatrix = new Matrix();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_image_circle_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_image_circle_border_color, Color.WHITE);
		a.recycle();
		// The border is only stroked, so a ring is drawn rather than a filled disc.
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setBorderWidth(int borderWidth) {
		mBorderWidth = borderWidth;
		invalidate();
	}

	public void setBorderColor(int borderColor) {
		mBorderColor = borderColor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = toBitmap(getDrawable());
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (bitmap == null || width <= 0 || height <= 0) {
			// With no drawable, or no room inside the padding, the view falls back to plain
			// ImageView drawing.
			super.onDraw(canvas);
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float outer = Math.min(width, height) / 2f;
		// The picture circle shrinks by the border width so the ring fits inside the bounds; for
		// example, 100x60 content with a 4 px border gives outer 30 and radius 26.
		float radius = outer - mBorderWidth;

		// Center crop: the bitmap is scaled to cover the circle's square, then centred on it.
		float side = radius * 2;
		// Continuing that example, a 200x100 bitmap against side 52 gives scale max(0.26, 0.52) =
		// 0.52, so it becomes 104x52 and overflows only horizontally.
		float scale = Math.max(side / bitmap.getWidth(), side / bitmap.getHeight());
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mShaderMatrix);
		mBitmapPaint.setShader(shader);
		canvas.drawCircle(cx, cy, radius, mBitmapPaint);

		if (mBorderWidth > 0) {
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// The stroke is centred on its path, so a radius of outer minus half the width puts
			// its outer edge exactly on outer.
			canvas.drawCircle(cx, cy, outer - mBorderWidth / 2f, mBorderPaint);
		}
	}

	private static Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// The size is at least 1 pixel per side because drawables without an intrinsic size report
		// -1.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		// Any drawable that is not a BitmapDrawable is rendered into a new bitmap on every call.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
