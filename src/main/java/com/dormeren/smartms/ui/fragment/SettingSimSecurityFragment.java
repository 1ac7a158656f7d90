/*
 * Shows the SIM security toggle, or hides its row when preferences record that no SIM card is
 * installed. The toggle starts from the stored sim_security_activated value, and each change is
 * written at once and followed by a refresh of the application status.
 */
package com.dormeren.smartms.ui.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.util.Logger;

public class SettingSimSecurityFragment extends SettingFragment {

	private static final String TAG = Logger.getTagForClass(SettingSimSecurityFragment.class);

	private SwToggleButton mToggleButton;
	private LinearLayout mSettingNetworkSimSecurityLayout;
	
	/**
	 * Loaded in initData and updated by the toggle listener; it defaults to false when nothing is
	 * stored.
	 */
	private boolean mSimSecurityActivated = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_setting_sim_security, null);

		mSettingNetworkSimSecurityLayout = (LinearLayout) view.findViewById(R.id.setting_network_sim_security_layout);

		mToggleButton = (SwToggleButton) view.findViewById(R.id.setting_network_sms_sim_security_activated);

		// initData must come before initView, because initView sets the toggle from the loaded
		// flag.
		initData();
		initView();
		initEvent();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getTitleResourceId() {
		return R.string.setting_sim_security;
	}

	protected void initData() {

		mSimSecurityActivated = SmartMsPreference.getInstance(getActivity()).getBoolean(
				"sim_security_activated", false);
	}

	protected void initView() {
		boolean isNoSimCard =
				SmartMsPreference.getInstance(getActivity()).getBoolean("no_sim_card_installation",
						false);
		// When the row is hidden, the toggle's state, gravity and padding are left as inflated.
		if (isNoSimCard) {
			mSettingNetworkSimSecurityLayout.setVisibility(View.GONE);
		} else {
			mSettingNetworkSimSecurityLayout.setVisibility(View.VISIBLE);
			setToggleChecked(mSimSecurityActivated);
		}
	}

	protected void initEvent() {
		mToggleButton.setOnCheckedChangeListener(new SwToggleButton.OnToggleChangeStateListener() {

			@Override
			public void onChecked(boolean isChecked, SwToggleButton.ToggleCallBack toggleCallBack) {
				// The preference is written before refreshApplicationStatus is called, so the
				// refresh sees the new value; the toggle is then answered true.
				mSimSecurityActivated = isChecked;

				SmartMsPreference.getInstance(getActivity())
						.putBoolean("sim_security_activated", mSimSecurityActivated);

				SmartMsApplication.getInstance().refreshApplicationStatus();
				toggleCallBack.onResponse(true);
			}
		});
	}

	/**
	 * Sets both the checked state and the layout: on aligns to the right with 20 px of right
	 * padding, and off aligns to the left with 17 px of left padding.
	 */
	private void setToggleChecked(boolean state) {
		if (state) {
			mToggleButton.setChecked(true);
			mToggleButton.setGravity(Gravity.RIGHT);
			mToggleButton.setPadding(0, 0, 20, 0);
		} else {
			mToggleButton.setChecked(false);
			mToggleButton.setGravity(Gravity.LEFT);
			mToggleButton.setPadding(17, 0, 0, 0);
		}
	}
}
