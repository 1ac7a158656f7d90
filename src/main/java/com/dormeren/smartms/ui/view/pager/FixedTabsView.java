/*
 * Keeps a row of tab views in step with a ViewPager. setAdapter and setViewPager both end in
 * initTabs, which rebuilds one child per adapter view and reselects mSelectedTab. A tap on a tab
 * moves the pager, and the pager's onPageSelected calls selectTab, so both directions meet in
 * selectTab. dispatchDraw paints the dividers and the underline after the children, so they lie on
 * top.
 */
package com.dormeren.smartms.ui.view.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;

/**
 * A row of equal-width tabs, one per TabsAdapter view, tied to a ViewPager: a tap on a tab shows
 * its page, and the tab of the shown page is selected and underlined (ViewPagerExtensions
 * attributes lineColorSelected, lineHeightSelected, dividerColor, dividerMarginTop/Bottom).
 */
public class FixedTabsView extends LinearLayout implements ViewPager.OnPageChangeListener {

	private TabsAdapter mAdapter;
	private ViewPager mPager;
	private int mSelectedTab;

	private final int mLineColorSelected;
	private final int mLineHeightSelected;
	private final int mDividerColor;
	private final int mDividerMarginTop;
	private final int mDividerMarginBottom;
	private final Paint mPaint = new Paint();

	public FixedTabsView(Context context) {
		this(context, null);
	}

	public FixedTabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerExtensions);
		// The line height defaults to 3 dp, e.g. 6 px at density 2.0; a dividerColor of 0 turns
		// the dividers off in dispatchDraw.
		mLineColorSelected = a.getColor(R.styleable.ViewPagerExtensions_lineColorSelected, 0xFF03A9F4);
		mLineHeightSelected = a.getDimensionPixelSize(R.styleable.ViewPagerExtensions_lineHeightSelected,
				(int) (3 * getResources().getDisplayMetrics().density));
		mDividerColor = a.getColor(R.styleable.ViewPagerExtensions_dividerColor, 0);
		mDividerMarginTop = a.getDimensionPixelSize(R.styleable.ViewPagerExtensions_dividerMarginTop, 0);
		mDividerMarginBottom = a.getDimensionPixelSize(R.styleable.ViewPagerExtensions_dividerMarginBottom, 0);
		a.recycle();
	}

	/**
	 * Rebuilds the tabs; null removes them. The selected tab is kept.
	 */
	public void setAdapter(TabsAdapter adapter) {
		mAdapter = adapter;
		initTabs();
	}

	/**
	 * Follows the pager's page changes; null detaches from the previous pager.
	 */
	public void setViewPager(ViewPager pager) {
		// Unregistering from the old pager stops it from still moving this row's selection.
		if (mPager != null) {
			mPager.removeOnPageChangeListener(this);
		}
		mPager = pager;
		if (mPager != null) {
			mPager.addOnPageChangeListener(this);
			// Taking the pager's current page before initTabs makes the rebuilt tabs select the
			// page already shown.
			mSelectedTab = mPager.getCurrentItem();
		}
		initTabs();
	}

	private void initTabs() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// The final copy gives each click listener its own index.
			final int position = i;
			View tab = mAdapter.getView(i);
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mPager != null) {
						mPager.setCurrentItem(position);
					}
					// Selecting here as well keeps the row right when no pager is attached.
					selectTab(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the row.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// mSelectedTab may lie outside the new count; selectTab then marks no child and no
		// underline is drawn.
		selectTab(mSelectedTab);
	}

	public void selectTab(int position) {
		mSelectedTab = position;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int count = getChildCount();
		if (mDividerColor != 0) {
			mPaint.setColor(mDividerColor);
			// Starting at 1 draws a 1-px divider at the left edge of each tab except the first, so
			// three tabs get two dividers.
			for (int i = 1; i < count; i++) {
				int x = getChildAt(i).getLeft();
				canvas.drawRect(x, mDividerMarginTop, x + 1, getHeight() - mDividerMarginBottom, mPaint);
			}
		}
		if (mSelectedTab >= 0 && mSelectedTab < count) {
			View tab = getChildAt(mSelectedTab);
			mPaint.setColor(mLineColorSelected);
			// The underline spans the tab's own bounds within the bottom mLineHeightSelected
			// pixels of the row.
			canvas.drawRect(tab.getLeft(), getHeight() - mLineHeightSelected, tab.getRight(), getHeight(), mPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
