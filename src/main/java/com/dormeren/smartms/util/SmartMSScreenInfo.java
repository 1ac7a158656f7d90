package com.dormeren.smartms.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/**
 * Screen size is read once, by the first getInstance call, and kept for the life of the process;
 * later rotations do not update width or height.
 */
public class SmartMSScreenInfo {

	private static volatile SmartMSScreenInfo mInstance = null;

	private int width;
	private int height;
	/**
	 * 1 is Configuration.ORIENTATION_PORTRAIT, so isLandscapeOrientation is false until
	 * setOrientation is called.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private int maxWidth;
	private int imageMaxWidth;
	private int imageMaxHeight;
	private int imageMaxPreviewWidth;
	private int imageMaxPreviewHeight;

	public static SmartMSScreenInfo getInstance(Context context) {
		if (mInstance == null) {
			synchronized (SmartMSScreenInfo.class) {
				if (mInstance == null) {
					mInstance = initialize(context);
				}
			}
		}
		return mInstance;
	}

	@SuppressLint("NewApi")
	private static SmartMSScreenInfo initialize(Context context) {

		int width = 0;
		int height = 0;

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE); //$NON-NLS-1$
		Display display = windowManager.getDefaultDisplay();

		// Display.getSize exists only from API 13, so older devices use the deprecated
		// getWidth/getHeight.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			width = display.getWidth();
			height = display.getHeight();
		} else {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		}

		return new SmartMSScreenInfo(width, height);
	}

	private SmartMSScreenInfo(int width, int height) {
		this.width = width;
		this.height = height;
		// For 720x1280: image max 576x384, preview max 360x256, maxWidth 1280.
		this.imageMaxWidth = (int) (width * 0.8);
		this.imageMaxHeight = (int) (height * 0.3);
		// The longer side is kept, so the size bucket does not depend on orientation at creation.
		this.maxWidth = (width > height) ? width : height;
		this.imageMaxPreviewWidth = (int) (width * 0.5);
		this.imageMaxPreviewHeight = (int) (height * 0.2);
	}

	/**
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return the width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Returns a dimension to get the optimal image size on the server
	 * 
	 * @return String that represents the maximum size width used on the device
	 */
	public String getWidthParam() {
		return "_".concat(getWidthParamNoUnderScore()); //$NON-NLS-1$
	}

	/**
	 * Returns a dimension to get the optimal image size on the server
	 * 
	 * @return String that represents the maximum size width used on the device
	 */
	public String getWidthParamNoUnderScore() {

		// Buckets: up to 320 gives "320", 321-480 gives "480", 481-800 gives "800", anything
		// larger "1024" (a 1280 screen gets "1024").
		if (maxWidth <= 320) {
			return "320"; //$NON-NLS-1$
		} else if (maxWidth <= 480) {
			return "480"; //$NON-NLS-1$
		} else if (maxWidth <= 800) {
			return "800"; //$NON-NLS-1$
		} else {
			return "1024"; //$NON-NLS-1$
		}
	}

	/**
	 * @return the isLandscapeOrientation
	 */
	public boolean isLandscapeOrientation() {
		return orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * @param orientation
	 *            the orientation to set
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getImageMaxWidth() {
		return imageMaxWidth;
	}

	public int getImageMaxHeight() {
		return imageMaxHeight;
	}

	public int getImageMaxPreviewWidth() {
		return imageMaxPreviewWidth;
	}

	public int getImageMaxPreviewHeight() {
		return imageMaxPreviewHeight;
	}

}
