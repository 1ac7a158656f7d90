/*
 * Settings-screen bar that inflates a layout with a back area, a back icon, an optional back label
 * and a title, and reports back taps to a single listener. The three-argument constructor inflates
 * the layout before wiring clicks, so the fields used by the click handlers are already set. The
 * surrounding back area and the icon both raise the same onBackClick callback, and a tap with no
 * listener set does nothing.
 */
package com.dormeren.smartms.ui.view.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;

public class SettingActionBar extends LinearLayout {
	private ImageButton mBackImageButton;
	private RelativeLayout mBackButton;
	private CustomFontTextView mTitle;
	private SettingActionBarListener mTopActionBarListener;
	private CustomFontTextView mBackTextView;

	public SettingActionBar(Context context) {
		this(context, null);
	}

	public SettingActionBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initView(context);
		initEvent();
	}

	public SettingActionBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initEvent() {
		mBackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTopActionBarListener != null) {
					mTopActionBarListener.onBackClick();
				}
			}
		});
		// The icon gets its own handler because a clickable child such as an ImageButton takes the
		// touch itself, so the enclosing area's listener would not fire for taps on the icon.
		mBackImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTopActionBarListener != null) {
					mTopActionBarListener.onBackClick();
				}
			}
		});
	}

	protected void initView(Context context) {
		View rootView = View.inflate(context, R.layout.action_bar_setting, this);
		mBackImageButton = (ImageButton) rootView.findViewById(R.id.ab_back_image);
		mBackTextView = (CustomFontTextView) findViewById(R.id.ab_back_text);
		mBackButton = (RelativeLayout) rootView.findViewById(R.id.ab_back_button);
		mTitle = (CustomFontTextView) rootView.findViewById(R.id.ab_title);
	}

	public void setSettingActionBarListener(SettingActionBarListener topActionBarListener) {
		this.mTopActionBarListener = topActionBarListener;
	}

	public interface SettingActionBarListener {
		void onBackClick();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * Expects a drawable resource id and replaces only the icon, leaving the back label as it is.
	 */
	public void setBackImageButton(int id) {
		mBackImageButton.setImageResource(id);
	}

	/**
	 * Expects a string resource id; also resets the icon to the default back drawable and makes
	 * the back label visible.
	 */
	public void setTextBack(int id) {
		mBackImageButton.setImageResource(R.drawable.action_bar_back);
		mBackTextView.setVisibility(View.VISIBLE);
		mBackTextView.setText(id);

	}
}
