/*
 * Holds a tab's icon resource and its badge text.
 */
package com.dormeren.smartms.ui.view.pager;

public class TabIcon {
	public static final String COUNT_NOT_VISIBLE = "COUNT_NOT_VISIBLE";	
	public static final int MAX_COUNT = 99;
	public int mDrawableResId;
	public String mCount;

	/**
	 * Constructor TabIcon
	 */
	public TabIcon(int drawableResId, String badgeCount) {
		// Badge text is stored as given, with no clamping.
		this.mDrawableResId = drawableResId;
		this.mCount = badgeCount;
	}

	/**
	 * Constructor TabIcon
	 */
	public TabIcon(int drawableResId, int count) {
		this.mDrawableResId = drawableResId;
		// Counts are turned into text here: 0 or less becomes the COUNT_NOT_VISIBLE marker and
		// anything above MAX_COUNT becomes "99", so 150 gives "99" and 7 gives "7".
		if (count <= 0){
			this.mCount = COUNT_NOT_VISIBLE;
		}
		else if(count > MAX_COUNT){
			this.mCount = String.valueOf(MAX_COUNT);
		}else {
			this.mCount = String.valueOf(count);
		}
		
	}

	/**
	 * Constructor TabIcon
	 */
	public TabIcon(int drawableResId) {
		this.mDrawableResId = drawableResId;
		this.mCount = COUNT_NOT_VISIBLE;		
	}
}
