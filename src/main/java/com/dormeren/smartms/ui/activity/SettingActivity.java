/*
 * Hosts one settings screen, chosen from the "fragment_key" intent extra, and keeps the action bar
 * title matched to whichever SettingFragment sits in the activity_setting container. Fragments
 * call its public methods to reach the bound service in mService, such as purging messages,
 * changing the profile picture or visibility, and logging out. Most of these methods skip the
 * call, or log it, while the service is not bound. It listens for back-stack changes from onResume
 * until onDestroy. Its onChanged handler refreshes the open account or options fragment when an
 * Action tag arrives. Back navigation pops the back stack, finishes at the root, or returns to the
 * main activity when the screen was opened from the visibility notification.
 */
package com.dormeren.smartms.ui.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.notification.CallbackVisibilityNotification;
import com.dormeren.smartms.service.GeolocManager;
import com.dormeren.smartms.service.SmartMSSettingsManager;
import com.dormeren.smartms.ui.fragment.SettingAccountFragment;
import com.dormeren.smartms.ui.fragment.SettingFragment;
import com.dormeren.smartms.ui.fragment.SettingNotificationAndAlertFragment;
import com.dormeren.smartms.ui.fragment.SettingOptionsFragment;
import com.dormeren.smartms.ui.fragment.SettingSimSecurityFragment;
import com.dormeren.smartms.ui.fragment.SettingSmsFallbackFragment;
import com.dormeren.smartms.ui.fragment.SettingStorageAndNetworkFragment;
import com.dormeren.smartms.ui.fragment.SettingsAboutAndHelpFragment;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.ui.util.LanguageUtil;
import com.dormeren.smartms.ui.view.actionbar.SettingActionBar;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;

import java.io.File;

public class SettingActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener, View.OnClickListener, ActionObserver, SettingActionBar.SettingActionBarListener {
	private static final String TAG = Logger.getTagForClass(SettingActivity.class);

	private SettingFragment mFragment;
	private FragmentManager mFragmentManager;
	private SettingActionBar mActionBar;
	/**
	 * Set only by handleReceivedNotification; when true, back navigation leaves through the main
	 * activity instead of the back stack.
	 */
	private boolean isFromVisibilityNotification;
	/**
	 * Handed to the settings manager in onCreate, so both share one observable channel.
	 */
	private ActionObservable mActionObservable = new ActionObservable();
	private SmartMSSettingsManager mCUGSettingsManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        SmartMsPreference mBasePreferences = SmartMsPreference.getInstance(this);
        // Runs before setContentView, so the resources are configured before the layout is
        // inflated.
        LanguageUtil.configLanguage(getResources(), mBasePreferences);
		setContentView(R.layout.activity_setting_list);
		bindService(null);
		mCUGSettingsManager = SmartMSSettingsManager.getInstance(this, mActionObservable);
		isFromVisibilityNotification = false;
		mActionBar = (SettingActionBar) findViewById(R.id.base_action_bar);
		mActionBar.setSettingActionBarListener(this);
		mFragmentManager = getSupportFragmentManager();

		// Each branch compares an exact, case-sensitive literal against the extra; calling equals
		// on the literal means a missing extra just matches nothing.
		String fragment = getIntent().getStringExtra("fragment_key");
		if ("account".equals(fragment)) {
			mFragment = new SettingAccountFragment();
		} else if ("options".equals(fragment)) {
			mFragment = new SettingOptionsFragment();
			Bundle extras = getIntent().getExtras();
			// Only the options screen reads notification extras, so only it can switch on the
			// visibility-notification back behaviour.
			handleReceivedNotification(extras);

		} else if ("sim_security".equals(fragment)) {
			mFragment = new SettingSimSecurityFragment();
		} else if ("smsfalback".equals(fragment)) {
			mFragment = new SettingSmsFallbackFragment();
		} else if ("storage_network".equals(fragment)) {
			mFragment = new SettingStorageAndNetworkFragment();
		} else if ("notification_alert".equals(fragment)) {
			mFragment = new SettingNotificationAndAlertFragment();
		} else if ("about_help".equals(fragment)) {
			mFragment = new SettingsAboutAndHelpFragment();
		}

		// On recreation the fragment manager restores the fragment that was already in the
		// container, so adding mFragment again would put a second one on top.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.add(R.id.activity_setting, mFragment);
			transaction.commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFragmentManager.addOnBackStackChangedListener(this);
		// Re-read from the container because, after a restore or back-stack change, the fragment
		// shown may not be the one built in onCreate.
		mFragment = (SettingFragment) mFragmentManager.findFragmentById(R.id.activity_setting);
		mActionBar.setTitle(getString(mFragment.getTitleResourceId()));
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * mService stays null until the service is bound, so each forwarding method checks it and does
	 * nothing, or logs, when it is missing.
	 */
	public void deleteMessages() {
		if (mService != null) {
			mService.purgeMessages();
		}
	}


	public void handleLocationCouldBeSent(){
		if (mService != null) {
			mService.handleLocationCouldBeSent();
		}
	}


	public void sendDeleteProfilePicture(SmartMSSettingsManager.ChangeProfilePictureCallback changeProfilePictureCallback) {
		if (mService != null) {
			mService.sendDeletePictureServiceMessage(changeProfilePictureCallback);
		} else {
			Logger.d(TAG,"service is stopped");
		}
	}

	public void sendUploadProfilePictureHttpRequest(SmartMSSettingsManager.ChangeProfilePictureCallback callback, File picture) {
		if (mService != null) {
			mService.sendUploadProfilePictureHttpRequest(callback, picture);
		} else {
			Logger.d(TAG,"service is stopped");
		}
	}

	public void sendChangeVisibilty(boolean publicVisibility, SmartMSSettingsManager.IchangeVisibilityCallBack callBack){
		if(mService != null){
			mService.changePublicVisibility(publicVisibility,callBack);
		} else {
			Logger.d(TAG,"service is stopped");
		}
	}

	/**
	 * Does not need the bound service; it goes through the GeolocManager singleton and reports
	 * back through the callback.
	 */
	public void requestSipToChangeGeolocationActivated(boolean newGeolocationActivated,GeolocManager.IAllowToGeolocalizeCallBack allowToGeolocalizeCallBack){
		GeolocManager.getInstance(this).requestSipToChangeGeolocationActivated(newGeolocationActivated,allowToGeolocalizeCallBack);
	}

	public void logOut() {
		if (mService != null) {
			// The activity is finished before logout is requested; with no bound service neither
			// happens.
			finish();
			mService.logOut();
		}else{
			Logger.d(TAG,"service is stopped");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFragmentManager.removeOnBackStackChangedListener(this);
	}

	@Override
	public void onBackStackChanged() {
		// Keeps the title in step after every push or pop, the same lookup that onResume does.
		mFragment = (SettingFragment) mFragmentManager.findFragmentById(R.id.activity_setting);
		mActionBar.setTitle(getString(mFragment.getTitleResourceId()));
	}

	@Override
	public void onChanged(int tag, Object data) {
		// Tags not listed here are ignored.
		switch (tag){
			case Action.INSERT_CUG_COMPLETED:
				Fragment fragment = mFragmentManager.findFragmentById(R.id.activity_setting);
				// The account fragment reloads only if it is the one currently shown.
				if (fragment != null && fragment instanceof SettingAccountFragment) {
					Logger.d(TAG, "Options Fragment is opened");
					((SettingAccountFragment) fragment).initData(true);
				}
				break;
			case Action.COMPANY_INFORMATION_CHANGED:
				// For this tag, data must be a Boolean; unboxing a null would throw.
				boolean accountNeedRefresh = (Boolean)data;
				if(accountNeedRefresh){
					fragment = mFragmentManager.findFragmentById(R.id.activity_setting);
					if (fragment != null && fragment instanceof SettingAccountFragment) {
						Logger.d(TAG, "Options Fragment is opened");
						((SettingAccountFragment) fragment).refreshAccountPictures();
					}
				}
				break;
			// All three tags fall through to the same refresh of the options fragment.
			case Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY:
			case Action.ALLOW_VOIP_FEATURE_CHANGE:
			case Action.CHANGE_GEOLOCATION:
				fragment = mFragmentManager.findFragmentById(R.id.activity_setting);
				if (fragment != null && fragment instanceof SettingOptionsFragment) {
					Logger.d(TAG, "Options Fragment is opened");
					((SettingOptionsFragment) fragment).refreshOptionsFragmentView();
				}
				break;
		}
	}


	@Override
	public void onBackClick() {
		if (isFromVisibilityNotification) {
			CommonUtil.backToMainActivity(this);
		} else {
			int count = mFragmentManager.getBackStackEntryCount();
			// No entries means the root settings fragment is showing, so back closes the activity.
			if (count == 0) {
				finish();
			} else {
				mFragmentManager.popBackStack();
			}
		}
	}

	public void WakeUpMessageSyncTask() {
		if(mService!=null){
			mService.WakeUpSystemMessage();
		}
	}

	@Override
	public void onBackPressed() {
		// The hardware back key follows the same rules as the action bar back button.
		onBackClick();
	}

	public void handleReceivedNotification(Bundle extras) {
		Logger.d(TAG, "handlereceivedNotification");
		// The key is checked with get first because getInt returns 0 for a missing key, which
		// could not be told apart from a real value.
		if (extras != null && extras.get("notification") != null) {
			int type = extras.getInt("notification");
			switch (type) {
				// This is the case the log labels as the visibility-notification entrance: it
				// shows the change dialog with the extra's value (false when absent), then clears
				// the pending visibility notification.
				case 10:
					Logger.d(TAG, "handlereceivedNotification - ENTRANCE_TYPE_NOTIFICATION_VISIBILITY");
					isFromVisibilityNotification = true;
					boolean publicVisibility = extras.getBoolean("public_visibility", false);
					mCUGSettingsManager.showChangePublicVisibilityDialog(publicVisibility);
					CallbackVisibilityNotification.clear();
					break;
				default:
					break;
			}
		}
	}


	public void handleRegisterScreenOnOffReceiver() {
		// Unlike the other forwarding methods, these two do not check mService, so they need the
		// service to be bound already.
		mService.registerScreenOnOffReceiver();
	}

	public void handleUnregisterScreenOnOffReceiver() {
		mService.unregisterScreenOnOffReceiver();
	}
}
