/*
 * Hosts one of three text fragments (terms of use, privacy policy or help), chosen by the
 * EXTRA_KEY extra, under a settings action bar whose back button finishes the activity. The
 * fragment is added to its container only when the container is empty. onResume and back stack
 * changes read whatever fragment the container holds and set the action bar title from its
 * getTitleResourceId.
 */
package com.dormeren.smartms.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.fragment.HelpFragment;
import com.dormeren.smartms.ui.fragment.PrivacyPolicyFragment;
import com.dormeren.smartms.ui.fragment.SettingFragment;
import com.dormeren.smartms.ui.fragment.TermsOfUseFragment;
import com.dormeren.smartms.ui.view.actionbar.SettingActionBar;
import com.dormeren.smartms.util.Logger;

public class PrivacyPolicyAndTermsOfUseActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener,
		SettingActionBar.SettingActionBarListener {

	private static final String TAG = Logger.getTagForClass(PrivacyPolicyAndTermsOfUseActivity.class);

	/**
	 * Intent extra names; EXTRA_KEY carries one of the three fragment values declared below.
	 */
	public static final String EXTRA_KEY = "extra_key";
	public static final String EXTRA_TYPE = "extra_type";
	public static final String FROM_SETTING = "from_setting";
	public static final String FROM_LOGIN = "from_login";

	/**
	 * Values for EXTRA_KEY, compared with equals, so case must match exactly: "HELP" but
	 * "privacy_policy".
	 */
	public static final String HELP = "HELP";
	public static final String PRIVACY_POLICY = "privacy_policy";
	public static final String TERMS_OF_USE = "terms_of_use";

	private SettingActionBar mActionBar;

	private SettingFragment mFragment;
	private FragmentManager mFragmentManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy_policy_and_terms_of_use);
		Intent intent = getIntent();
		String key = intent.getStringExtra(EXTRA_KEY);
		String type = intent.getStringExtra(EXTRA_TYPE);

		// initView must run first, because initData sets a title on mActionBar for the privacy
		// policy.
		initView();
		initData(key, type);
	}

	private void initView() {
		mActionBar = (SettingActionBar) findViewById(R.id.login_privacy_terms_of_use_action_bar);
		mActionBar.setSettingActionBarListener(this);
	}

	private void initData(String key, String type) {
		mFragmentManager = getSupportFragmentManager();

		if (TERMS_OF_USE.equals(key)) {
			mFragment = new TermsOfUseFragment();
		} else if (PRIVACY_POLICY.equals(key)) {
			mFragment = new PrivacyPolicyFragment();
			// onResume replaces this title with the one from the fragment's own title resource.
			mActionBar.setTitle(getString(R.string.privacy_policy_title));
		} else if (HELP.equals(key)) {
			mFragment = new HelpFragment();
		}

		// Adding only to an empty container avoids a second copy when the framework has already
		// restored the fragment after recreation; the new mFragment is then dropped, and onResume
		// reads the restored one.
		if (mFragmentManager.findFragmentById(R.id.login_privacy_terms_of_use_fragment) == null) {
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.add(R.id.login_privacy_terms_of_use_fragment, mFragment);
			transaction.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFragmentManager.addOnBackStackChangedListener(this);
		// The fragment is re-read from the container rather than taken from mFragment, so after
		// recreation the title comes from the restored instance.
		mFragment = (SettingFragment) mFragmentManager.findFragmentById(R.id.login_privacy_terms_of_use_fragment);
		mActionBar.setTitle(getString(mFragment.getTitleResourceId()));
	}

	@Override
	public void onBackStackChanged() {
		// The title follows whichever fragment is now in the container, so moving back through the
		// stack updates it.
		mFragment = (SettingFragment) mFragmentManager.findFragmentById(R.id.login_privacy_terms_of_use_fragment);
		mActionBar.setTitle(getString(mFragment.getTitleResourceId()));
	}

	@Override
	public void onBackClick() {
		finish();
	}
}
