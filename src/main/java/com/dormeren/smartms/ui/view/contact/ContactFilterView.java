/*
 * Provides a two-tab filter switch that can also have no tab selected. A click on either label
 * goes through switchToTab, which toggles between one selected tab and none. It updates the
 * selected state of that label and its image, colours or clears the separator, and reports the new
 * state to the registered listener. mSelected is the one state every method reads;
 * enableSwitchView blocks clicks but not direct calls.
 */
package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.Logger;

/**
 * <p>This view is switcher used to Filter the contacts</p>
 *
 */

public class ContactFilterView extends RelativeLayout {

	private static final String TAG = Logger.getTagForClass(ContactFilterView.class);

	/**
	 * These are the values held by mSelected and the values passed to OnSwitchListener.onSwitch.
	 */
	public static final int SWITCH_LEFT = 0;
	public static final int SWITCH_RIGHT = 1;
	public static final int SWITCH_NONE = 2;

	private CustomFontTextView mButtonLeft;
	private CustomFontTextView mButtonRight;
	private View mSeparator;

	private ImageView mImageLeft;
	private ImageView mImageRight;

	// Default value is none selected
	private int mSelected = SWITCH_NONE;
	private boolean mSwitchable = true;

	private OnSwitchListener mSwitchListener;

	/**
	 * Works as a toggle rather than a selector: from NONE it selects the given side, and from
	 * either selected side any call, whatever the index, clears back to NONE. So a click on the
	 * right label while the left is selected leaves both unselected, and a second click is needed
	 * to select the right.
	 */
	public void switchToTab(int index) {
		// An index other than LEFT or RIGHT still colours the separator and reports NONE to the
		// listener, with nothing selected.
		if (mSelected == SWITCH_NONE) {
			if (index == SWITCH_LEFT) {
				mButtonLeft.setSelected(true);
				mImageLeft.setSelected(true);
				mSelected = SWITCH_LEFT;
			} else if (index == SWITCH_RIGHT) {
				mButtonRight.setSelected(true);
				mImageRight.setSelected(true);
				mSelected = SWITCH_RIGHT;
			}
			mSeparator.setBackgroundColor(getResources().getColor(R.color.switcher_gb_color));
			if (mSwitchListener != null) {
				mSwitchListener.onSwitch(mSelected);
			}
		} else if (mSelected == SWITCH_RIGHT) {
			// Reset right tab
			mButtonRight.setSelected(false);
			mImageRight.setSelected(false);
			mSelected = SWITCH_NONE;
			mSeparator.setBackgroundColor(Color.TRANSPARENT);
			if (mSwitchListener != null) {
				mSwitchListener.onSwitch(mSelected);
			}
		} else if (mSelected == SWITCH_LEFT) {
			// Reset left tab
			mButtonLeft.setSelected(false);
			mImageLeft.setSelected(false);
			mSelected = SWITCH_NONE;
			mSeparator.setBackgroundColor(Color.TRANSPARENT);
			if (mSwitchListener != null) {
				mSwitchListener.onSwitch(mSelected);
			}
		}

		Logger.d(TAG, "switchToTab from " + mSelected + " to " + index);
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mSwitchListener = listener;
	}

	public ContactFilterView(Context context) {
		this(context, null);
	}

	public ContactFilterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContactFilterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		View view = View.inflate(context, R.layout.view_contact_filter, this);
		mButtonLeft = (CustomFontTextView) view.findViewById(R.id.filter_left);
		mButtonRight = (CustomFontTextView) view.findViewById(R.id.filter_right);

		mSeparator = view.findViewById(R.id.filter_separator);

		mImageLeft = (ImageView) view.findViewById(R.id.filter_image_left);
		mImageRight = (ImageView) view.findViewById(R.id.filter_image_right);
		initAttr();
		initEvent();
	}

	private void initAttr() {
		mImageLeft.setSelected(false);
		mImageRight.setSelected(false);

		this.mButtonRight.setSelected(false);
		this.mButtonLeft.setSelected(false);

	}

	private void initEvent() {
		mButtonLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mSwitchable) {
					return;
				}
				switchToTab(SWITCH_LEFT);
			}
		});
		mButtonRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mSwitchable) {
					return;
				}
				switchToTab(SWITCH_RIGHT);
			}
		});
	}

	/**
	 * Returns one of SWITCH_LEFT, SWITCH_RIGHT or SWITCH_NONE.
	 */
	public int getSelected() {
		return mSelected;
	}

	/**
	 * enable or disable the switch; disabling switches to the left tab
	 */
	public void enableSwitchView(boolean isSwitchable) {
		// switchToTab does not check mSwitchable, so this call runs whatever the flag is. It
		// selects the left tab only if nothing is selected; otherwise it clears the current tab
		// back to NONE.
		if (!isSwitchable) {
			switchToTab(SWITCH_LEFT);
		}
		this.mSwitchable = isSwitchable;
	}

	public interface OnSwitchListener {
		public void onSwitch(int tab);
	}

}
