/*
 * Base for settings screens. Each subclass supplies a title string resource, and onCreate applies
 * the stored language configuration to the fragment's resources.
 */
package com.dormeren.smartms.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.util.LanguageUtil;

public abstract class SettingFragment extends Fragment {


	public abstract int getTitleResourceId();

	private SmartMsPreference mBasePreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBasePreferences = SmartMsPreference.getInstance(getActivity());

		LanguageUtil.configLanguage(getResources(), mBasePreferences);

	}
}
