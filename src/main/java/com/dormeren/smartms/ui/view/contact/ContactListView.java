package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.adapter.ContactCursorAdapter;

/**
 * Contact list with a section header (layout contact_item_header) pinned at the top. The header
 * shows the letter of the first visible row and is pushed up by the next section. As the list
 * scrolls, the letter of the first visible row is passed to the OnLetterChangedListener (the
 * letter index). In search mode no header is pinned and no letter is passed.
 */
public class ContactListView extends ListView {

	/**
	 * Implemented by the adapter. Header states: 0 no header, 1 header at the top, 2 header
	 * pushed up by the next section (the row is the last of its section).
	 */
	public interface ContactHeaderAdapter {
		int getContactHeaderState(int position);

		void configureContactHeader(View header, int position, int alpha);

		String getCurrentLetter(int firstVisibleItem);
	}

	public interface OnLetterChangedListener {
		void onLetterChanged(String letter);
	}

	private static final int MAX_ALPHA = 255;

	private ContactHeaderAdapter mHeaderAdapter;
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;
	private OnLetterChangedListener mOnLetterChangedListener;
	private String mCurrentLetter;
	private boolean mSearchMode;

	public ContactListView(Context context) {
		this(context, null);
	}

	public ContactListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public ContactListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.contact_item_header, this, false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		mHeaderAdapter = adapter instanceof ContactHeaderAdapter ? (ContactHeaderAdapter) adapter : null;
		// The adapter's onScroll calls configureHeaderView for the first visible row.
		if (adapter instanceof AbsListView.OnScrollListener) {
			setOnScrollListener((AbsListView.OnScrollListener) adapter);
		}
		mCurrentLetter = null;
	}

	public void setOnLetterChangedListener(OnLetterChangedListener listener) {
		mOnLetterChangedListener = listener;
	}

	/**
	 * Sections are hidden while searching with some text.
	 */
	public void setSearchMode(boolean searchMode, String content) {
		mSearchMode = searchMode;
		if (getAdapter() instanceof ContactCursorAdapter) {
			((ContactCursorAdapter) getAdapter()).setSearchMode(searchMode && !TextUtils.isEmpty(content));
		}
		mCurrentLetter = null;
		configureHeaderView(getFirstVisiblePosition());
		invalidate();
	}

	public boolean getSearchMode() {
		return mSearchMode;
	}

	public void configureHeaderView(int position) {
		if (mHeaderAdapter == null || getCount() == 0) {
			mHeaderViewVisible = false;
			return;
		}
		if (!mSearchMode) {
			String letter = mHeaderAdapter.getCurrentLetter(position);
			// The first letter after a (re)load is only remembered; later changes come from
			// scrolling and are passed on.
			if (letter != null && !letter.equals(mCurrentLetter)) {
				boolean scrolled = mCurrentLetter != null;
				mCurrentLetter = letter;
				if (scrolled && mOnLetterChangedListener != null) {
					mOnLetterChangedListener.onLetterChanged(letter);
				}
			}
		}
		switch (mHeaderAdapter.getContactHeaderState(position)) {
		case 1:
			mHeaderAdapter.configureContactHeader(mHeaderView, position, MAX_ALPHA);
			if (mHeaderView.getTop() != 0) {
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		case 2:
			View firstView = getChildAt(0);
			if (firstView == null) {
				break;
			}
			int bottom = firstView.getBottom();
			int headerHeight = mHeaderView.getHeight();
			int y = 0;
			int alpha = MAX_ALPHA;
			if (bottom < headerHeight) {
				y = bottom - headerHeight;
				alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
			}
			mHeaderAdapter.configureContactHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y) {
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderViewVisible = true;
			break;
		default:
			mHeaderViewVisible = false;
			break;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		mHeaderViewWidth = mHeaderView.getMeasuredWidth();
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
		configureHeaderView(getFirstVisiblePosition());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderViewVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
