/*
 * Builds one tab button per TabIcon, each showing a copy of the badge layer template as its top
 * drawable. In that copy the icon layer is swapped for the tab's own icon and the tab's badge text
 * is applied through ViewUtil. getCount reports the list size, or zero for a null list.
 */
package com.dormeren.smartms.ui.view.pager;

import android.app.Activity;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.ViewUtil;

import java.util.LinkedList;

public class FixedIconTabsAdapter implements TabsAdapter {
	
	private Activity mContext;

	private LinkedList<TabIcon> mTabIconList;

	private LayerDrawable mCountDrawable;
	
	public FixedIconTabsAdapter(Activity ctx, LinkedList<TabIcon> tabIconList) {
		mContext = ctx;
		this.mTabIconList = tabIconList;
		// The template is loaded once here and copied for every tab in getView.
		mCountDrawable = (LayerDrawable) mContext.getResources().getDrawable(R.drawable.badge_icon);
	}

	@Override
	public View getView(int position) {
		ViewPagerTabButton tab = (ViewPagerTabButton) mContext
				.getLayoutInflater().inflate(R.layout.tab_fixed_icon, null);
		// Each tab gets a new drawable built from the template's constant state instead of sharing
		// mCountDrawable itself.
		LayerDrawable countDrawable = (LayerDrawable) mCountDrawable
				.getConstantState().newDrawable();
		countDrawable
				.setDrawableByLayerId(
						R.id.ic_badge_icon,
						mContext.getResources().getDrawable(
								mTabIconList.get(position).mDrawableResId));
		countDrawable.invalidateSelf();

		// mCount may be the COUNT_NOT_VISIBLE marker rather than a number.
		ViewUtil.setBadgeCount(mContext, countDrawable, mTabIconList.get(position).mCount);
		tab.setCompoundDrawablesWithIntrinsicBounds(null, countDrawable, null,
				null);
		return tab;
	}
	
	@Override
	public int getCount() {
		return mTabIconList != null ? mTabIconList.size() : 0;
	}
}
