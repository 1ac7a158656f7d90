/*
 * Tab strip whose indicator colour comes from the indicatorColor attribute of the
 * CustomPagerTabStrip styleable, falling back to white when the layout sets none.
 */
package com.dormeren.smartms.ui.view.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.view.PagerTabStrip;
import android.util.AttributeSet;

import com.dormeren.smartms.R;

public class CustomPagerTabStrip extends PagerTabStrip {

	public CustomPagerTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomPagerTabStrip);
		setTabIndicatorColor(array.getColor(R.styleable.CustomPagerTabStrip_indicatorColor, Color.WHITE));
		// The colour has already been read, so the typed array can be recycled here; reading from
		// it after recycle is not allowed.
		array.recycle();
    }
}
