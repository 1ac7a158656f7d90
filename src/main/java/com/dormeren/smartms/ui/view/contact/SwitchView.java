/*
 * Builds a two-tab switch from two TextViews. It tracks the selected side in mSelected, swaps the
 * selected and normal backgrounds, and reports every switch to an optional listener. Tab labels
 * are format string resources that must be set first with setLeftText and setRightText; the
 * setLeftTabNum and setRightTabNum methods then fill in a count. mSwitchable can lock the switch
 * on the left tab.
 */
package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

/**
 * customize TAB bar view
 */
public class SwitchView extends RelativeLayout {
	public static final int SWITCH_LEFT = 0;
	public static final int SWITCH_RIGHT = 1;
	public static final int SWITCH_NONE = 2;

	private static final String TAG = Logger.getTagForClass(SwitchView.class);

	private TextView mTextLeft;
	private TextView mTextRight;

	private OnSwitchListener mSwitchListener;

	/**
	 * Defaults to 0, which is SWITCH_LEFT, matching initAttr marking the left tab selected.
	 */
	private int mSelected;

	/**
	 * When false, taps on either tab are ignored, but switchToTab can still be called directly.
	 */
	private boolean mSwitchable = true;

	/**
	 * String resource ids; they stay 0 until setLeftText or setRightText is called.
	 */
	private int mLeftResourceText;
	private int mRightResourceText;


	public SwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public SwitchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwitchView(Context context) {
		this(context, null);
	}

	private void initView(Context context) {
		View view = View.inflate(context, R.layout.view_switch, this);
		FontUtil.initializeCustomFonts(context, view);
		mTextLeft = (TextView) findViewById(R.id.switch_left);
		mTextRight = (TextView) findViewById(R.id.switch_right);
		initAttr();
		initEvent();
	}

	private void initAttr() {
		mTextRight.setBackgroundResource(R.drawable.switch_right_normal_bg);
		mTextRight.setSelected(false);
		mTextLeft.setSelected(true);
	}

	private void initEvent() {
		mTextLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the tab that is already selected does nothing, so the listener is not
				// notified again.
				if (mSelected != SWITCH_LEFT && mSwitchable) {
					switchToTab(SWITCH_LEFT);
				}
			}
		});

		mTextRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelected != SWITCH_RIGHT && mSwitchable) {
					switchToTab(SWITCH_RIGHT);
				}
			}
		});

	}

	/**
	 * manually switch to specified tab
	 * 
	 * @param selected
	 *            SWITCH_LEFT or SWITCH_RIGHT
	 */
	public void switchToTab(int selected) {
		// Any value other than SWITCH_LEFT, including SWITCH_NONE, draws the right tab as
		// selected, while mSelected keeps the exact value passed in.
		mSelected = selected;
		if (mSelected == SWITCH_LEFT) {
			mTextLeft.setBackgroundResource(R.drawable.switch_left_selected_bg);
			mTextRight.setBackgroundResource(R.drawable.switch_right_normal_bg);
			mTextLeft.setSelected(true);
			mTextRight.setSelected(false);
		} else {
			mTextLeft.setBackgroundResource(R.drawable.switch_left_normal_bg);
			mTextRight
					.setBackgroundResource(R.drawable.switch_right_selected_bg);
			mTextLeft.setSelected(false);
			mTextRight.setSelected(true);
		}
		// Fires on manual calls too, not only on taps.
		if (mSwitchListener != null) {
			mSwitchListener.onSwitch(mSelected);
		}

	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mSwitchListener = listener;
	}

	/**
	 * True only when both tabs have empty text; if either view is null, it returns false.
	 */
	public boolean areCountersEmpty(){
		return mTextLeft != null && mTextRight != null &&
				StringUtil.isEmpty(mTextLeft.getText().toString()) &&
				StringUtil.isEmpty(mTextRight.getText().toString());
	}

	public void setLeftTabNum(int groupCount) {
		setLeftTabNum(String.valueOf(groupCount));
	}

	public void setLeftTabNum(String value) {
		// getString needs mLeftResourceText to have been set with setLeftText; the value is
		// inserted into that format string, so 5 is formatted as "5".
		String s = getContext().getString(mLeftResourceText);
		s = String.format(s, value);
		Logger.i(TAG, "all count is " + value);
		mTextLeft.setText(s);
	}

	public void setRightTabNum(int contactCount) {
		setRightTabNum(String.valueOf(contactCount));
	}

	public void setRightTabNum(String value) {
		// Same as the left tab, but uses mRightResourceText.
		String s = getContext().getString(mRightResourceText);
		s = String.format(s, value);
		Logger.i(TAG, "mgm count is " + value);
		mTextRight.setText(s);
	}

	public void setGroupOnly(){
		// Switches before locking; switchToTab notifies the listener, and then clicks can no
		// longer change the tab.
		switchToTab(SWITCH_LEFT);
		mSwitchable = false;
	}

	public void setMGMView(){
		switchToTab(SWITCH_LEFT);
	}

	public void setLeftText(int stringResource) {
		mLeftResourceText = stringResource;
	}

	public void setRightText(int stringResource) {
		mRightResourceText = stringResource;
	}

	public interface OnSwitchListener {
		void onSwitch(int position);
	}

	public int getSelected(){
		return mSelected;
	}

	/**
	 * Disabling forces the left tab (notifying the listener) before locking; enabling only unlocks
	 * and leaves the current tab unchanged.
	 */
	public void enableSwitchView(boolean isSwitchable) {
		if (!isSwitchable) {
			switchToTab(SWITCH_LEFT);
		}
		mSwitchable = isSwitchable;
	}
}
