/*
 * Bottom bar for the contact lists, holding filter buttons, a filter switch, and call, search,
 * menu, new conversation, multiselect and check buttons, each forwarding to one listener. The
 * two-argument constructor attaches every handler, and clicks made while no listener is set do
 * nothing. setMode shows a fixed set of buttons for each mode. setVoipBtnVisibility decides the
 * call button from preferences and device version, and the other setters show, hide, enable or
 * disable single buttons.
 */
package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.view.BaseBottomBar;
import com.dormeren.smartms.util.CompatibilityUtil;

/**
 * View of the bottom bar displayed in the business fragments
 */
public class ContactBottomBar extends BaseBottomBar {
    /**
     * Listener triggered on interaction with the business bottom bar
     */
	public interface ContactBottomBarListener {
		/**
		 * Filter callbacks get the pressed filter button first and the opposite filter button
		 * second.
		 */
		public void onClickFilterSingleContactBusiness(View view, View selectedFilterBtn);

		public void onClickFilterGroupContactBusiness(View view, View selectedFilterBtn);

		public void onClickSearch(View view);

		public void onClickMenu(View view);

		public void onClickOpenConversation(View view);

		public void onClickCall(View view);

		public void onClickDone(View view);

		public void onClickOpenMultiselectMode(View view);

		public void displayAllBusiness();
	}

	private ContactBottomBarListener mBarListener;

	private ContactFilterView mContactFilter;

	private ImageButton mFilterGroupBusinessBtn;
	private ImageButton mFilterSingleBusinessBtn;
	private ImageButton mVoipCallBtn;
	private ImageButton mSearchBtn;
	private ImageButton mMenuBtn;
	private ImageButton mOpenNewConversationBtn;
	private ImageButton mMultiselectBtn;
	private ImageButton mCheckBtn;

	/**
	 * Modes accepted by setMode; other values are ignored.
	 */
	public static final int MODE_MULTISELECT = 0;
	public static final int MODE_CALL = 1;
	public static final int MODE_SEARCH = 2;

	/**
	 * Constructor
	 *
	 * @param context
     *         the Context used to init the view
	 */
	public ContactBottomBar(Context context) {
		super(context);
	}

	/**
	 * Constructor
	 *
	 * @param context
     *         the Context used to init the view
	 * @param attrs
	 */
	public ContactBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor attaches the handlers, so a bar made with the context-only
		// constructor forwards no clicks.
		initEvent();
	}

	@Override
	protected void initView(Context context) {
		inflate(context, R.layout.contact_bottom_bar, this);
		mFilterGroupBusinessBtn = (ImageButton) findViewById(R.id.bottom_bar_filter_group_business);
		mFilterSingleBusinessBtn = (ImageButton) findViewById(R.id.bottom_bar_filter_single_business);
		mVoipCallBtn = (ImageButton) findViewById(R.id.bottom_voip_call);
		mSearchBtn = (ImageButton) findViewById(R.id.bottom_search);
		mMenuBtn = (ImageButton) findViewById(R.id.bottom_menu);
		mOpenNewConversationBtn = (ImageButton) findViewById(R.id.bottom_open_new_conversation);
		mMultiselectBtn = (ImageButton) findViewById(R.id.bottom_multiselect);
		mCheckBtn = (ImageButton) findViewById(R.id.bottom_check);
		mContactFilter = (ContactFilterView) findViewById(R.id.contact_filter);
	}

	private void initEvent() {
		// Sets the call button's visibility from preferences and enables it before any handler is
		// attached.
		enableVoipBtn(true);
		mContactFilter.setOnSwitchListener(new ContactFilterView.OnSwitchListener() {

			@Override
			public void onSwitch(int state) {
				if (mBarListener != null) {
					// The switch's left position maps to the group filter, right to the single
					// filter, and none to showing all contacts; any other state is ignored.
					if (state == ContactFilterView.SWITCH_LEFT) {
						mBarListener.onClickFilterGroupContactBusiness(mFilterGroupBusinessBtn,
								mFilterSingleBusinessBtn);
					} else if (state == ContactFilterView.SWITCH_RIGHT) {
						mBarListener.onClickFilterSingleContactBusiness(mFilterSingleBusinessBtn,
								mFilterGroupBusinessBtn);
					} else if (state == ContactFilterView.SWITCH_NONE) {
						mBarListener.displayAllBusiness();
					}

				}
			}
		});

		mFilterGroupBusinessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBarListener != null) {
					mBarListener.onClickFilterGroupContactBusiness(mFilterGroupBusinessBtn, mFilterSingleBusinessBtn);
				}
			}
		});
		mFilterSingleBusinessBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBarListener != null) {
					mBarListener.onClickFilterSingleContactBusiness(mFilterSingleBusinessBtn, mFilterGroupBusinessBtn);
				}
			}
		});

		mSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBarListener != null) {
					mBarListener.onClickSearch(mSearchBtn);
				}
			}
		});

		mMenuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBarListener != null) {
					// Menu, new conversation, call, multiselect and done pass the whole bar as the
					// view, while the filter and search handlers pass the button itself.
					mBarListener.onClickMenu(ContactBottomBar.this);
				}
			}
		});

		mOpenNewConversationBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mBarListener != null) {
					mBarListener.onClickOpenConversation(ContactBottomBar.this);
				}
			}
		});

		mVoipCallBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mBarListener != null) {
					mBarListener.onClickCall(ContactBottomBar.this);
				}
			}
		});

		mMultiselectBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mBarListener != null) {
					mBarListener.onClickOpenMultiselectMode(ContactBottomBar.this);
				}
			}
		});
		
		mCheckBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mBarListener != null) {
					mBarListener.onClickDone(ContactBottomBar.this);
				}
			}
		});
	}

	public void enableVoipBtn(boolean isEnabled) {
		// Enabling also re-runs the visibility check, so the button may stay hidden when
		// preferences forbid calls. Disabling leaves it shown but inactive when preferences allow
		// calls.
		setVoipBtnVisibility(true);
		mVoipCallBtn.setEnabled(isEnabled);
	}

	public void setVoipBtnVisibility(boolean isVisible) {
        if (!isVisible) {
            mVoipCallBtn.setVisibility(View.GONE);
        } else {
            // Calls are treated as unsupported on Gingerbread devices, as reported by
            // CompatibilityUtil.
            boolean isVoipEnableWithDeviceVersion = !CompatibilityUtil.isGingerBreadVersion();
            SmartMsPreference pref = SmartMsPreference.getInstance(getContext());
            // Each permission defaults to false when the preference is absent.
            boolean isVoipCallAllowed = pref.getBoolean("AllowVoip", false);
            boolean isWlakieTalkieAllowed =
                    pref.getBoolean("AllowWalkieTalkie", false);
            boolean isCallOutAllowed = pref.getBoolean("AllowCallOut", false);

            // The button shows if any one of the three permissions is on and the device version
            // allows calls. For example, AllowWalkieTalkie true with the other two false still
            // shows it.
            if ((!isVoipCallAllowed && !isWlakieTalkieAllowed && !isCallOutAllowed)
                    || !isVoipEnableWithDeviceVersion) {
                mVoipCallBtn.setVisibility(View.GONE);
            } else {
                mVoipCallBtn.setVisibility(View.VISIBLE);
            }
        }
	}

	public void enableOpenNewConversationBtn(boolean isEnabled) {
		mOpenNewConversationBtn.setEnabled(isEnabled);
	}

	public void setOpenNewConversationBtnVisibility(boolean isVisible) {
		if (isVisible) {
			mOpenNewConversationBtn.setVisibility(View.VISIBLE);
		} else {
			mOpenNewConversationBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * Enables or disables the check button, whose clicks reach onClickDone.
	 */
	public void enableCheckContactBtn(boolean isEnabled) {
		mCheckBtn.setEnabled(isEnabled);
	}

	public void setCheckBtnVisibility(boolean isVisible) {
		if (isVisible) {
			mCheckBtn.setVisibility(View.VISIBLE);
		} else {
			mCheckBtn.setVisibility(View.GONE);
		}
	}

	public void setMultiselectBtnVisibility(boolean isVisible) {
		if (isVisible) {
			mMultiselectBtn.setVisibility(View.VISIBLE);
		} else {
			mMultiselectBtn.setVisibility(View.GONE);
		}
	}

	public ContactBottomBarListener getBarListener() {
		// Null until a listener is set.
		return mBarListener;
	}

	@Override
	protected View getMenuView() {
		// Exposes the menu button as the bar's menu view.
		return mMenuBtn;
	}

	public void showFilter() {
		mContactFilter.setVisibility(View.VISIBLE);
	}

	public void enableGroupBusinessFilter(boolean isEnabled) {
		// Changes only this button's enabled state, not the filter switch.
		mFilterGroupBusinessBtn.setEnabled(isEnabled);
	}

	public void hideFilter() {
		// Hiding uses GONE, so the filter view takes no space in the layout.
		mContactFilter.setVisibility(View.GONE);
	}

	public void setContactBottomBarListener(ContactBottomBarListener listener) {
		mBarListener = listener;
	}

	public void setMode(int mode) {
		// Each mode sets all six action buttons; the filter view and the two filter buttons are
		// left as they are.
		switch (mode) {
		case MODE_MULTISELECT:
			mSearchBtn.setVisibility(View.VISIBLE);
			mMenuBtn.setVisibility(View.GONE);
			mOpenNewConversationBtn.setVisibility(View.GONE);
			mMultiselectBtn.setVisibility(View.GONE);
			mVoipCallBtn.setVisibility(View.GONE);
			// Multiselect mode swaps the menu and call buttons for search and the check button
			// wired to onClickDone.
			mCheckBtn.setVisibility(View.VISIBLE);
			break;
		case MODE_CALL:
			mSearchBtn.setVisibility(View.VISIBLE);
			mMenuBtn.setVisibility(View.GONE);
			mOpenNewConversationBtn.setVisibility(View.GONE);
			mMultiselectBtn.setVisibility(View.VISIBLE);
			// Call mode shows the call button directly, without the preference and version check
			// in setVoipBtnVisibility.
			mVoipCallBtn.setVisibility(View.VISIBLE);
			mCheckBtn.setVisibility(View.GONE);
			break;
		case MODE_SEARCH:
			mSearchBtn.setVisibility(View.VISIBLE);
			mMenuBtn.setVisibility(View.GONE);
			mOpenNewConversationBtn.setVisibility(View.GONE);
			// Search mode leaves only the search button visible.
			mMultiselectBtn.setVisibility(View.GONE);
			mVoipCallBtn.setVisibility(View.GONE);
			mCheckBtn.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	/**
	 * Exposes the filter buttons so callers can change their state directly.
	 */
	public ImageButton getGroupFilterBtn() {
		return mFilterGroupBusinessBtn;
	}

	public ImageButton getSingleFilterBtn() {
		return mFilterSingleBusinessBtn;
	}
}
