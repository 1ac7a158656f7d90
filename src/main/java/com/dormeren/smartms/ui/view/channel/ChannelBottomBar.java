/*
 * Bottom bar for the channel screens that inflates a layout with one search button and forwards
 * its clicks to a registered listener. initView looks up the button, and setting the listener
 * wires the click handler, so the listener can only be set once initView has run.
 */
package com.dormeren.smartms.ui.view.channel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.BaseBottomBar;

/**
 * View of the bottom bar displayed in the channel fragments
 */
public class ChannelBottomBar extends BaseBottomBar {

	/**
	 * Listener triggered on interaction with the channel bottom bar
	 */
	public interface ChannelBottomBarListener {
		/**
		 * Receives the clicked search button itself as the view.
		 */
		public void onClickSearch(View view);
	}

	private ChannelBottomBarListener mListener;

	private ImageButton mSearchButton;

    public ChannelBottomBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChannelBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelBottomBar(Context context) {
        super(context);
    }

    @Override
    protected void initView(Context context) {
        inflate(context, R.layout.channel_bottom_bar, this);
        mSearchButton = (ImageButton) findViewById(R.id.channel_bottom_bar_search);
    }

	public void setChannelBottomBarListener(ChannelBottomBarListener listener) {
		mListener = listener;
		// Each call installs a fresh click handler on the search button, replacing the previous
		// one.
		initEvent();
	}

	private void initEvent() {
		mSearchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClickSearch(v);
				}
			}
		});
	}

	@Override
	protected View getMenuView() {
		// This bar supplies no menu view.
		return null;
	}
}
