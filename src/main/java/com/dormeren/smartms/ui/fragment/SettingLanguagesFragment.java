/*
 * Lets the user pick English, French or Spanish with a radio group and stores the choice as int 0,
 * 1 or 2 under "language" in preferences. onCreateView binds the group, runs initData (which also
 * sets the preferences field) and then initEvent, whose listener needs that field.
 */
package com.dormeren.smartms.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;

public class SettingLanguagesFragment extends SettingFragment {

	public static final int SETTING_LANGUAGE_ENGLISH = 0;
	public static final int SETTING_LANGUAGE_FRENSH = 1;
	public static final int SETTING_LANGUAGE_SPANISH = 2;

	private RadioGroup mLanguageChoice;
	private SmartMsPreference mBasePreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public int getTitleResourceId() {
		return R.string.setting_language;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View settingLanguageFragmentView =View.inflate(getActivity(), R.layout.fragment_settings_languages, null);
		mLanguageChoice = (RadioGroup) settingLanguageFragmentView.findViewById(R.id.setting_language_choice);
		// initData runs before the listener is registered, so checking the saved button does not
		// write the preference back.
		initData();
		initEvent();
		return settingLanguageFragmentView;
	}

	private void initEvent() {
		mLanguageChoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
				if (checkedId == R.id.setting_french) {
					mBasePreferences.putInt("language", SETTING_LANGUAGE_FRENSH);
				} else if (checkedId == R.id.setting_english) {
					mBasePreferences.putInt("language", SETTING_LANGUAGE_ENGLISH);
				} else {
					mBasePreferences.putInt("language", SETTING_LANGUAGE_SPANISH);
				}
			}
		});
	}

	private void initData() {
		mBasePreferences = SmartMsPreference.getInstance(getActivity());
		// Defaults to English when nothing is stored. Any stored value other than 0 or 1 checks
		// Spanish.
		int language = mBasePreferences.getInt("language", SETTING_LANGUAGE_ENGLISH);
		if (language == SETTING_LANGUAGE_ENGLISH) {
			mLanguageChoice.check(R.id.setting_english);
		} else if (language == SETTING_LANGUAGE_FRENSH){
			mLanguageChoice.check(R.id.setting_french);
		} else mLanguageChoice.check(R.id.setting_spanish);
	}

}
