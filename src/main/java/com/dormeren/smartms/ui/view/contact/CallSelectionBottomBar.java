/*
 * Bottom bar for call selection with a search button and a menu button. Search clicks go to an
 * optional listener, and the menu button is exposed through getMenuView.
 */
package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.BaseBottomBar;

/**
 * View of the bottom bar displayed in the call selection fragment
 */

public class CallSelectionBottomBar extends BaseBottomBar {

	public CallSelectionBottomBar(Context context) {
		super(context);
	}

	public CallSelectionBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor attaches the search handler, so a bar made with the context-only
		// constructor does not forward search clicks.
		initEvent();
	}
	
	/**
	 * Listener triggered on interaction with the call selection bottom bar
	 */
	public interface CallSelectionBottomBarListener {
		public void onClickSearch(View view);
	}

	private CallSelectionBottomBarListener mBarListener;

	private ImageButton mSearch;
	private ImageButton mMenu;

	@Override
	protected void initView(Context context) {
		inflate(context, R.layout.call_selection_bottom_bar, this);
		mSearch = (ImageButton) findViewById(R.id.call_selection_bottom_search);
		mMenu = (ImageButton) findViewById(R.id.call_selection_bottom_menu);
	}

	private void initEvent() {
		mSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBarListener != null) {
					// The listener is checked at click time, so it may be set after construction.
					mBarListener.onClickSearch(mSearch);
				}
			}
		});
	}

	@Override
	protected View getMenuView() {
		return mMenu;
	}

	public void setCallSelectionBottomBarListener(CallSelectionBottomBarListener listener) {
		mBarListener = listener;
	}
}
