package com.dormeren.smartms.ui.view.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * One tab of FixedTabsView (layout tab_fixed_icon): its icon and badge are the top compound
 * drawable, and the selected tab is drawn in its selected state.
 */
public class ViewPagerTabButton extends Button {

	public ViewPagerTabButton(Context context) {
		super(context);
	}

	public ViewPagerTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewPagerTabButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
