/*
 * Runs the main screen: a swipeable pager of contact, thread, optional channel and settings pages,
 * with a tab strip and three top bars for contact selection, contact search and thread deletion.
 * onCreate registers this activity as the database upgrade loader, opens the database, binds the
 * main service, wires the views, applies any notification extras and then builds the pages in a
 * background task. Actions from the service, the top bars and the fragments arrive in onChanged
 * and are passed on to the fragments through mActionObservable, while mHandler passes actions back
 * to the bound service. currentPage, the PageRecorder singleton and mBundle are shared by the
 * lifecycle callbacks, the page listener and the rebuild path. mBundle decides whether fragments
 * are read from the adapter or looked up by tag in the fragment manager.
 */
package com.dormeren.smartms.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.DatabaseOpenHelper;
import com.dormeren.smartms.data.db.schema.UpgradeHelper;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.CallbackVisibilityNotification;
import com.dormeren.smartms.data.notification.GroupStateNotification;
import com.dormeren.smartms.data.notification.NewMessageNotification;
import com.dormeren.smartms.data.notification.NewSubscriberNotification;
import com.dormeren.smartms.data.notification.QuotaExceededNotification;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.data.sync.ContactPictureDownloadManager;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.GeolocManager;
import com.dormeren.smartms.service.SmartMSSettingsManager;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.ui.adapter.BaseFragmentPagerAdapter;
import com.dormeren.smartms.ui.fragment.BaseFragment;
import com.dormeren.smartms.ui.fragment.ChannelFragment;
import com.dormeren.smartms.ui.fragment.ContactFragment;
import com.dormeren.smartms.ui.fragment.SettingListFragment;
import com.dormeren.smartms.ui.fragment.ThreadFragment;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.tools.PageRecorder;
import com.dormeren.smartms.ui.view.BaseTopBar;
import com.dormeren.smartms.ui.view.contact.ContactSearchView;
import com.dormeren.smartms.ui.view.contact.ContactSelectedView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.ui.view.pager.CustomViewPager;
import com.dormeren.smartms.ui.view.pager.FixedIconTabsAdapter;
import com.dormeren.smartms.ui.view.pager.FixedTabsView;
import com.dormeren.smartms.ui.view.pager.TabIcon;
import com.dormeren.smartms.ui.view.pager.TabsAdapter;
import com.dormeren.smartms.ui.view.thread.ThreadDeleteView;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.CompatibilityUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens to its top bars for show and hide events, and to the database helper for upgrade start
 * and finish, which delay building the pages.
 */
public class MainActivity extends BaseActivity implements BaseTopBar.TopBarListener,
		UpgradeHelper.IUpgradLoader {

	/**
	 * Pager indexes. The contact and thread pages are fixed at 0 and 1. Index 2 holds the channel
	 * page when walkie-talkie is enabled and the settings page otherwise, so index 3 exists only
	 * when there are four pages.
	 */
	private static final int THREAD_FRAGMENT_POSTION = 1;
	private static final int CHANNEL_FRAGMENT_POSTION = 2;
	private static final int SETTING_FRAGMENT_POSTION = 3;
	private static final int CONTACT_FRAGMENT_POSTION = 0;
	/**
	 * Not final because onCreate assigns it again with the same value.
	 */
	private static String TAG = Logger.getTagForClass(MainActivity.class);
	private ProgressBar mLoading;
	private CustomFontTextView mLoadingText;
	private ContactSelectedView mContactSelectedView;
	private BaseFragmentPagerAdapter mFragmentPagerAdapter;
	private ContactSearchView mContactSearchView;
	private ThreadDeleteView mThreadDeleteView;

	/**
	 * Saved state from onCreate. When it is non-null, fragments are looked up by their pager tags
	 * instead of through the adapter, and updateFragments restarts the activity instead of
	 * rebuilding in place.
	 */
	private Bundle mBundle;
	private int mStartDragX = -1;
	/**
	 * Latest list of newly added subscribers. It is handed to the contact fragment at index 0
	 * whenever the pages are built.
	 */
	private ArrayList<ContactItem> mAddedContactList;
	/**
	 * Fan-out channel to every registered fragment. updateFragments replaces it with a fresh
	 * instance, so removed fragments stop receiving actions.
	 */
	protected ActionObservable mActionObservable = new ActionObservable();
	private int mcountNotification;

	/**
	 * Connection for bindService in onCreate. Once bound, the activity keeps the service and
	 * registers itself as the service's observer.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mService = ((TOTRMainService.MainBinder) binder).getMainService();
			mService.registerObserver(MainActivity.this);
			// Runs the update check again here because onStart may run before the binding
			// completes, when mService is still null and entranceCheck returns early.
			entranceCheck();
		}
	};

	// forwards posted actions to the service
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mService != null) {
				mService.onChanged(msg.what, msg.obj);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the whole activity. It selects the fragment lookup in getFragment and the
		// restart path in updateFragments.
		mBundle = savedInstanceState;
		TAG = Logger.getTagForClass(MainActivity.class);
		setContentView(R.layout.activity_main);
		mLoadingText = (CustomFontTextView) findViewById(R.id.upgrade_waiting_text);
		FontUtil.initializeCustomFonts(getApplicationContext(), mLoadingText);

		// The loader must be set before getWritableDatabase, so an upgrade started by opening the
		// database reports onStartUpgrade and onFinishUpgrade to this activity.
		DatabaseOpenHelper.getInstance(getApplicationContext())
				.setUpgradeLoader(this);
		DatabaseOpenHelper.getInstance(getApplicationContext())
				.getWritableDatabase();
		bindService(mServiceConnection);
		initView();
		initEvent();
		Bundle bundle = getIntent().getExtras();
		// Runs before initFragment, so a "page" extra sets currentPage, which onPostExecute later
		// applies. At this point the pager has no adapter yet.
		handleReceivedNotification(bundle);

		// Builds nothing while the did_upgrade_finish preference is false. In that case
		// onFinishUpgrade calls it again.
		initFragment();

		Logger.d(TAG, "finished creating MainActivity");

	}

	/**
	 * Called at the end of page building. The progress bar becomes visible again in
	 * updateFragments.
	 */
	public void hideLoadingIcon() {
		mLoading.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// clear page record
		PageRecorder.getInstance().clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Leaving the screen exits delete mode. Clearing the bar also resets the thread list
		// margin to 0.
		if (mThreadDeleteView.getVisibility() == View.VISIBLE) {
			clearThreadDeleteBar();
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered again on every start, so upgrade callbacks keep reaching this instance after
		// it returns to the foreground.
		DatabaseOpenHelper.getInstance(getApplicationContext())
				.setUpgradeLoader(this);
		entranceCheck();
	}

	@Override
	protected void onResume() {
		super.onResume();

		CommonUtil.hideSoftInput(this);
		SmartMsPreference preference = SmartMsPreference.getInstance(this);
		final boolean isAppOpenedWithOldVersion;
		// Any stored CUG user sets first_cug to true for good. For example, a count of 3 writes
		// the flag, while 0 leaves whatever value is already stored.
		final int countCugUsers = ContactDataProvider.getInstance(this).getCountCUGUsers();
		if (countCugUsers > 0) {
			isAppOpenedWithOldVersion = true;
		} else {
			isAppOpenedWithOldVersion = false;
		}
		if (isAppOpenedWithOldVersion) {
			// existing CUG users keep the app usable
			preference.putBoolean("first_cug", true);
		}
		
		boolean canOpenApp = SmartMsPreference.getInstance(this).getBoolean("first_cug", false);

		// The app counts as usable only after first_cug has been set, either here or elsewhere.
		// Without it the user is sent back to login.
		if(!canOpenApp){
			Logger.i(TAG, "Application is not acitve since we don't have CUG Values!");
			returnLoginActivity();
		}
		
		boolean allowToShowNewContactsPopUp = false;
		// A pending, shown new-subscriber notification with at least one contact sends the list to
		// the fragments and switches to the contact page.
		if (NewSubscriberNotification.mData != null
				&& NewSubscriberNotification.mData.size() > 0
				&& NewSubscriberNotification.isShown()) {
			allowToShowNewContactsPopUp = true;
		}

		if (allowToShowNewContactsPopUp) {
			ArrayList<ContactItem> mAddedUser = NewSubscriberNotification.mData;
			mActionObservable.notifyChanged(Action.CONTACT_NOTIF_ADD_SUBSCRIBER, mAddedUser);
			mAddedContactList = mAddedUser;
			Logger.d(TAG, "new subscriber are added :" + mAddedUser.toString());
			currentPage = 0;
			mViewPager.setCurrentItem(currentPage);
		}

		// update page record
		PageRecorder pageRecord = PageRecorder.getInstance();
		PageRecorder.PageInfo pageInfo = null;
		// Records the visible page type and clears matching notification badges. A position
		// without a case, such as 3, leaves pageInfo null, and setPage then receives null.
		switch (currentPage) {
		case CONTACT_FRAGMENT_POSTION:
			pageInfo = pageRecord.build(PageRecorder.PageInfo.TYPE_CONTACT);
			clearContactSearchBar();
			clearContactSelectedBar();
			// clear number new subscriber
			GroupStateNotification.clear();
			break;
		case THREAD_FRAGMENT_POSTION:
			pageInfo = pageRecord.build(PageRecorder.PageInfo.TYPE_THREAD);
			NewMessageNotification.clear();
			GroupStateNotification.clear();
			break;
		case CHANNEL_FRAGMENT_POSTION:
			pageInfo = pageRecord.build(PageRecorder.PageInfo.TYPE_CHANNEL);
			clearContactSearchBar();
			break;
		}
		PageRecorder.getInstance().setPage(pageInfo);
		
		// reconnect if sip was disconnected for the webchat synchronization
		boolean disconnectedForSync = SmartMsPreference.getInstance(this).getBoolean("disconnected_for_webchat_synchronization", false);
		if (disconnectedForSync) {
			Logger.d("WEBCHAT_SYNCHRONIZATION_SHOULD_DISCONNECT|" + TAG, "set DISCONNECT_FOR_WEBCHAT_SYNCHRONIZATION preference to FALSE and reconnect");
			SmartMsPreference.getInstance(this).putBoolean("disconnected_for_webchat_synchronization", false);
			SipManager sipManager = SipManager.getInstance(getBaseContext());
			GetNewMessagesRequest request = new GetNewMessagesRequest(getBaseContext());
			ResultCallBack<String, String> callback = new ResultCallBack<String, String>();
			BaseParser<String, String> parser = new IdemParser();
			sipManager.addRequest(new RequestHolder<String, String>(request, callback, parser));
		} else {
			// Otherwise a reconnect event is sent, but only while the application is enabled. When
			// it is disabled, onResume simply returns.
			boolean isAppEnabled = SmartMsApplication.getInstance().isEnabled();
			Logger.d(TAG, "----------------> onResume : isAppEnabled = " +  isAppEnabled);
			if (!isAppEnabled) {
				return;
			}
			SipManager.getInstance(this).sendEvent(SipManager.Event.RECONNECT, null);
		}
		
	}

	/**
	 * Reads two optional int extras. "page" selects the pager page. "notification" picks the
	 * handling: 10 sends the public-visibility flag to the service, 11 clears group-state badges,
	 * 12 delivers added subscribers to the fragments, and 13 shows the quota dialog when
	 * quota_exceeded is true. Other codes are ignored.
	 */
	public void handleReceivedNotification(Bundle bundle) {
		Logger.d(TAG, "handlereceivedNotification");
		if (bundle != null) {
			int page;
			int notification;
			// Presence is checked first because getInt returns 0 for a missing key, which would
			// wrongly select the contact page.
			if (bundle.get("page") != null) {
				page = bundle.getInt("page");
				currentPage = page;

				mViewPager.setCurrentItem(currentPage);
			}
			if (bundle.get("notification") != null) {
				notification = bundle.getInt("notification");
				Message msg;
				ArrayList<ContactItem> mAddedUser;
				boolean quotaExceeded;
				switch (notification) {
				case 10:
					// The action is posted through mHandler, not called directly, so it is
					// delivered to the service only if the service is bound.
					msg = Message.obtain();
					msg.what = Action.ALLOW_CHANGE_PUBLIC_VISIBILITY;
					msg.obj = bundle.getBoolean(
							"public_visibility", false);
					mHandler.sendMessage(msg);
					CallbackVisibilityNotification.clear();
					break;
				case 11:
					GroupStateNotification.clear();
					break;
				case 12:
					 // Uses the same path as the new-subscriber popup in onResume: the fragments
					 // are notified, and the list is kept for the next page build.
					 mAddedUser = bundle.getParcelableArrayList("notification_added_user");
					 mActionObservable.notifyChanged(Action.CONTACT_NOTIF_ADD_SUBSCRIBER, mAddedUser);
					 mAddedContactList = mAddedUser;
					 Logger.d(TAG, "new subscriber are added :" + mAddedUser.toString());
					 NewSubscriberNotification.clear();
					break;
				case 13:
					quotaExceeded = bundle
							.getBoolean("quota_exceeded");
					if (quotaExceeded) {
						showDialogQuotaExceeded(R.string.quota_exceeded);
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle bundle = intent.getExtras();
		handleReceivedNotification(bundle);
	}

	/**
	 * Shows the update dialog through the service when need_version_update is set. It does nothing
	 * until the service is bound.
	 */
	private void entranceCheck() {
		if (mService == null) {
			return;
		}
		boolean needUpdateVersion = SmartMsPreference.getInstance(this)
				.getBoolean("need_version_update", false);
		if (needUpdateVersion) {
			mService.showUpdateClientDialog();
		}
	}

	// ////////////////////////////////////////
	// VIEWS
	// ////////////////////////////////////////

	private FixedTabsView mFixedTabs;
	private CustomViewPager mViewPager;
	private TabsAdapter mFixedTabsAdapter;

	/**
	 * Looks up the pager, the tab strip, the three top bars and the loading bar, and applies the
	 * custom fonts. It also asks the picture downloader to retry pending contact pictures.
	 */
	private void initView() {

		mViewPager = (CustomViewPager) findViewById(R.id.main_pager);
		mFixedTabs = (FixedTabsView) findViewById(R.id.fixed_icon_tabs);

		mContactSelectedView = (ContactSelectedView) findViewById(R.id.main_contact_selected);
		mContactSearchView = (ContactSearchView) findViewById(R.id.main_contact_search);
		mThreadDeleteView = (ThreadDeleteView) findViewById(R.id.main_thread_delete);
		mLoading = (ProgressBar) findViewById(R.id.main_loading);

		FontUtil.initializeCustomFonts(getApplicationContext(), mFixedTabs);
		FontUtil.initializeCustomFonts(getApplicationContext(),
				mContactSelectedView);
		FontUtil.initializeCustomFonts(getApplicationContext(),
				mContactSearchView);
		FontUtil.initializeCustomFonts(getApplicationContext(),
				mThreadDeleteView);
		ContactPictureDownloadManager.getInstance(this)
				.retryDownloadPicturesIfNeeded();
	}

	/**
	 * Builds the pages off the UI thread and attaches them in onPostExecute. Tab icons and
	 * fragments are added in the same order, so tab i matches page i.
	 */
	private void initFragment() {
		boolean did_upgrade = SmartMsPreference.getInstance(this).getBoolean(
				"did_upgrade_finish", true);
		if (did_upgrade) {
			new AsyncTask<Void, Void, List<BaseFragment>>() {
				boolean isVoipEnableWithDeviceVersion;
				boolean isWalkieTalkieAllowed;
				boolean isNewSubscribernotEmpty;
				@Override
				protected List<BaseFragment> doInBackground(Void... params) {

					// The channel page needs VoIP, which is disabled on Gingerbread, and the
					// AllowWalkieTalkie preference. Both checks are repeated in
					// handleUpdateVoipFeatureChanged and updateUnreadCount.
					isVoipEnableWithDeviceVersion = !CompatibilityUtil.isGingerBreadVersion();
					isWalkieTalkieAllowed = SmartMsPreference.getInstance(MainActivity.this).getBoolean("AllowWalkieTalkie", false);
					LinkedList<TabIcon> tabIconList = new LinkedList<TabIcon>();

					BaseFragment contactFragment = (BaseFragment) ContactFragment
							.instantiate(MainActivity.this,
									ContactFragment.class.getName());
					tabIconList.add(new TabIcon(
							R.drawable.selector_tab_contact));

					BaseFragment threadFragment = (BaseFragment) ThreadFragment
							.instantiate(MainActivity.this,
									ThreadFragment.class.getName());
					tabIconList.add(new TabIcon(R.drawable.selector_tab_thread));
					ChannelFragment channelFragment = null;
					if (isVoipEnableWithDeviceVersion && isWalkieTalkieAllowed) {
						channelFragment = (ChannelFragment) ChannelFragment.instantiate(
								MainActivity.this,
								ChannelFragment.class.getName());
						tabIconList.add(new TabIcon(R.drawable.selector_tab_channel));
					}

					BaseFragment settingFragment = (BaseFragment) SettingListFragment
							.instantiate(MainActivity.this,
									SettingListFragment.class.getName());
					tabIconList.add(new TabIcon(R.drawable.selector_tab_setting));
					// Assigned on the background thread and read in onPostExecute, which AsyncTask
					// runs after doInBackground returns.
					mFixedTabsAdapter = new FixedIconTabsAdapter(
							MainActivity.this, tabIconList);

					// With a channel page the list is [contact, thread, channel, settings].
					// Without one it is [contact, thread, settings], so settings takes index 2.
					List<BaseFragment> listFrags = new ArrayList<BaseFragment>();
					listFrags.add(CONTACT_FRAGMENT_POSTION, contactFragment);
					listFrags.add(THREAD_FRAGMENT_POSTION, threadFragment);
					if (channelFragment != null) {
						listFrags.add(CHANNEL_FRAGMENT_POSTION, channelFragment);
						listFrags.add(SETTING_FRAGMENT_POSTION, settingFragment);
					} else {
						listFrags.add(CHANNEL_FRAGMENT_POSTION, settingFragment);
					}
					isNewSubscribernotEmpty = NewSubscriberNotification.mData != null
							&& NewSubscriberNotification.mData.size() > 0
							&& NewSubscriberNotification.isShown();
					// A pending new-subscriber notification makes the contact page the starting
					// page.
					if (isNewSubscribernotEmpty) {
						currentPage = CONTACT_FRAGMENT_POSTION;
					}
					return listFrags;
				}

				@Override
				protected void onPostExecute(List<BaseFragment> listFrags) {
					// A new adapter is made on each build. This is why updateFragments can detach
					// the old one and call initFragment again.
					mFragmentPagerAdapter = new BaseFragmentPagerAdapter(getSupportFragmentManager());

					// With no saved state, the new fragment instances are used. After a
					// recreation, the fragment manager has already restored the fragments, so they
					// are looked up by tag and the new instances are dropped.
					if (mBundle == null) {
						Logger.d(TAG,
								"----- bundle is null ----->> add new instantiated fragments from list result");
						for (int i = 0; i < listFrags.size(); i++) {
							BaseFragment fragment = listFrags.get(i);
							// Index 0 is always the contact fragment, so the cast holds on both
							// paths.
							if (i == 0) {
								((ContactFragment) fragment).setAddedContact(mAddedContactList);
							}
							// Registration goes both ways: the fragment observes the activity's
							// actions, and the activity observes the fragment's actions.
							mActionObservable.registerObserver(fragment);
							fragment.registerActionObserver(MainActivity.this);
							mFragmentPagerAdapter.addFragment(fragment);
						}
					} else {
						Logger.d(TAG,
								"----- bundle is not null ----->> get fragments saved in suppot fragment manager");
						for (int i = 0; i < listFrags.size(); i++) {

							BaseFragment fragment = (BaseFragment) getFragment(i);
							if (i == 0) {
								((ContactFragment) fragment).setAddedContact(mAddedContactList);
							}
							mActionObservable.registerObserver(fragment);
							fragment.registerActionObserver(MainActivity.this);
							mFragmentPagerAdapter.addFragment(fragment);
						}
					}

					mFragmentPagerAdapter.notifyDataSetChanged();
					mViewPager.setAdapter(mFragmentPagerAdapter);
					// Keeps every page alive. For example, 4 pages give a limit of 3, so the tag
					// lookups in getFragment can find any page.
					mViewPager.setOffscreenPageLimit(mFragmentPagerAdapter
							.getCount() - 1);
					mFixedTabs.setAdapter(mFixedTabsAdapter);
					mFixedTabs.setViewPager(mViewPager);

					// The recorded page type overrides currentPage. TYPE_SETTING maps to the last
					// index, which is 3 with a channel page and 2 without. TYPE_CHANNEL has no
					// case, so currentPage stays as it is.
					PageRecorder pageRecord = PageRecorder.getInstance();
					PageRecorder.PageInfo pageInfo = pageRecord.getCurrentPage();
					if (pageInfo != null) {
						switch (pageInfo.getType()) {
						case PageRecorder.PageInfo.TYPE_CONTACT:
							currentPage = CONTACT_FRAGMENT_POSTION;
							break;
						case PageRecorder.PageInfo.TYPE_THREAD:
							currentPage = THREAD_FRAGMENT_POSTION;
							break;
						case PageRecorder.PageInfo.TYPE_SETTING:
							currentPage = mFragmentPagerAdapter.getCount() - 1;
							break;
						}
					}
					// Notification codes 11 and 12 in the launch intent force the contact page,
					// whatever page was recorded.
					Bundle bundle = getIntent().getExtras();
					int notification;
					if (bundle != null) {
						if (bundle.get("notification") != null) {
							notification = bundle
									.getInt("notification");
							switch (notification) {
							case 11:
							case 12:
								currentPage = CONTACT_FRAGMENT_POSTION;
								break;
							}
						}
					}
					Logger.d(TAG, "mViewPager -> setCurrentItem : "
							+ currentPage);
					mViewPager.setCurrentItem(currentPage);
					mFixedTabs.selectTab(currentPage);
					lastTabPageSelected = currentPage;
					// The listener is attached after setCurrentItem, so the initial selection does
					// not run onPageSelected and its badge clearing.
					mViewPager
							.setOnPageChangeListener(mPageChangeListener);
					hideLoadingIcon();
				}
			}.execute();
		}
	}

	private void initEvent() {
		mContactSelectedView.setTopBarListener(this);
		mContactSearchView.setTopBarListener(this);
		mThreadDeleteView.registerActionObserver(this);
		mContactSearchView.registerActionObserver(this);
		mContactSelectedView.registerActionObserver(this);
	}

	// ///////////////////////
	// LISTENER
	// ///////////////////////
	@Override
	public void onShow(View view) {
		mContactSelectedView.setVisibility(View.GONE);
		mContactSearchView.setVisibility(View.GONE);

		if (view == mContactSearchView) {
		}
	}

	@Override
	public void onHidden(View view) {
		// intentionally left blank
	}

	/**
	 * The thread page is the default start page. handleReceivedNotification, onResume, the build
	 * task and the page listener all write this field.
	 */
	private int currentPage = THREAD_FRAGMENT_POSTION;
	/**
	 * Page whose popup menu is dismissed when a scroll settles. It is then updated to the new
	 * current page.
	 */
	private int lastTabPageSelected = THREAD_FRAGMENT_POSTION;
	
	
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			// When scrolling stops, the previous page's popup menu is closed. While dragging or
			// settling, any visible top bar is cleared, so edit, search and delete modes never
			// carry over to another page.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				((BaseFragment) getFragment(lastTabPageSelected))
						.dismissPopupMenu();
				lastTabPageSelected = mViewPager.getCurrentItem();
			} else {

				if (mContactSelectedView.getVisibility() == View.VISIBLE) {
					Logger.d(TAG, "onPageScrolled ---> clearContactSelectedBar");
					clearContactSelectedBar();
				}
				if (mContactSearchView.getVisibility() == View.VISIBLE) {
					Logger.d(TAG, "onPageScrolled ---> clearContactSearchBar");
					clearContactSearchBar();
				}
				if (mThreadDeleteView.getVisibility() == View.VISIBLE) {
					Logger.d(TAG, "onPageScrolled ---> clearThreadDeleteBar");
					clearThreadDeleteBar();
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Only the contact and thread pages update the page record. Other positions store
			// null, as they do in onResume.
			currentPage = position;
			mFixedTabs.selectTab(currentPage);
			mStartDragX = -1;

			// update page record
			PageRecorder pageRecord = PageRecorder.getInstance();
			PageRecorder.PageInfo pageInfo = null;
			switch (position) {
			case CONTACT_FRAGMENT_POSTION:
				pageInfo = pageRecord.build(PageRecorder.PageInfo.TYPE_CONTACT);
				// clear number new subscriber
				GroupStateNotification.clear();
				break;
			case THREAD_FRAGMENT_POSTION:
				pageInfo = pageRecord.build(PageRecorder.PageInfo.TYPE_THREAD);
				NewMessageNotification.clear();
				GroupStateNotification.clear();
				break;

			}
			PageRecorder.getInstance().setPage(pageInfo);
		}

	};


	/**
	 * Shown only if the search bar is not already visible. An empty hint falls back to the default
	 * contact search text.
	 */
	public void showContactSearchView(String hintLabel) {
		Logger.d(TAG, "CONTACTS_CLICK_SEARCH receiver");
		if (mContactSearchView.getVisibility() != View.VISIBLE) {
			if (!StringUtil.isEmpty(hintLabel)) {
				updateSearchHintLabel(hintLabel);
			} else {
				updateSearchHintLabel(getString(R.string.contact_search_hint));
			}
			mContactSearchView.show();
		}
	}

	@Override
	public void onChanged(int action, Object data) {
		super.onChanged(action, data);
		switch (action) {
		case Action.CONTACTS_UPDATE_SELECTED_COUNT:
			updateSelectedCount(data);
			break;
		// Hides the search bar, which already notifies CONTACTS_CANCEL_SEARCH with null, and then
		// notifies again with the received data.
		case Action.CONTACTS_CANCEL_SEARCH:
			clearContactSearchBar();
			mActionObservable.notifyChanged(Action.CONTACTS_CANCEL_SEARCH, data);
			break;
		case Action.CONTACTS_SEARCH_CONTENT:
		case Action.CONTACTS_NEED_FRESH_DATA:
		case Action.NATIVE_CONTACTS_SYNC_COMPLETED:
		case Action.NATIVE_MESSAGES_SYNC_COMPLETED:
		case Action.INSERT_CUG_COMPLETED:
		case Action.CHOOSE_CHANGE_PUBLIC_VISIBILITY:
		case Action.NET_CONTACTS_SYNC_COMPLETED:
		case Action.NET_DELIVERY_REPORT_COMPLETED:
		case Action.NET_MESSAGE_RECEIVE_COMPLETED:
		case Action.MESSAGE_NEED_REFRESH:
		case Action.WALKIE_TALKIE_FINISH_DOWNLOAD_ATTACHMENT:
		case Action.THREAD_NEED_REFRESH:
		case Action.LEAVE_GROUP_REQUEST_COMPLETED:
		case Action.CHANGE_GEOLOCATION:
		case Action.COMPANY_INFORMATION_CHANGED:
			mActionObservable.notifyChanged(action, data);
			break;
		case Action.CONTACTS_DONE:
			mActionObservable.notifyChanged(Action.CONTACTS_DONE, data);
			break;
		case Action.ACTION_BAR_DELETE_SELECTED_ALL:
			mActionObservable.notifyChanged(Action.THREAD_DELETE_SELECTED_ALL, data);
			break;
		case Action.ACTION_BAR_DELETE_TRASH:
			mActionObservable.notifyChanged(Action.THREAD_DELETE_TRASH, data);
			break;
		case Action.ACTION_BAR_DELETE_MODE_MARGIN:
			mActionObservable.notifyChanged(Action.THREAD_DELETE_MODE_MARGIN, data);
			break;
		case Action.ACTION_BAR_HIDE:
			onBackPressOfThreads();
			break;
		// Enters delete mode and tells the thread fragment how far to shift its list: the delete
		// bar height minus the tab strip height. For example, 120 minus 96 pixels gives a margin
		// of 24.
		case Action.THREAD_CLICK_DELETE:
			if (mThreadDeleteView.getVisibility() != View.VISIBLE) {
				mThreadDeleteView.show();

				mThreadDeleteView.measure(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				int margin = mThreadDeleteView.getMeasuredHeight()
						- mFixedTabs.getMeasuredHeight();
				mActionObservable.notifyChanged(Action.THREAD_DELETE_MODE_MARGIN, margin);
			}
			break;
		case Action.THREAD_DELETE_SELECTED:
			// The data must be an Integer. Casting an Object to int unboxes it, and any other type
			// throws ClassCastException.
			int mType = (int) data;
			mThreadDeleteView.setSelectedStatus(mType);
			break;
		case Action.THREAD_DELETE_SELECTED_COUNT:
			int mCount = (int) data;
			mThreadDeleteView.setSelectedCount(mCount);
			break;
		case Action.ALLOW_VOIP_FEATURE_CHANGE:
			handleUpdateVoipFeatureChanged();
			mActionObservable.notifyChanged(action, data);
			break;
		case Action.THREAD_UNREAD_COUNT:
			updateUnreadCount((int) data);
			break;
		// A new-subscriber action only switches to the contact page. The contact fragment receives
		// the list itself.
		case Action.CONTACT_NOTIF_ADD_SUBSCRIBER:
			if (mViewPager.getCurrentItem() != CONTACT_FRAGMENT_POSTION) {
				mViewPager.setCurrentItem(CONTACT_FRAGMENT_POSTION);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the pages only when the channel page and the preference disagree, which is checked
	 * by whether index 2 holds a ChannelFragment. On Gingerbread nothing changes. Before the
	 * channel page is removed, any active channel session is stopped.
	 */
	private void handleUpdateVoipFeatureChanged() {
		boolean isVoipEnableWithDeviceVersion = !CompatibilityUtil.isGingerBreadVersion();
		if (isVoipEnableWithDeviceVersion) {
			boolean isWalkieTalkieAllowed = SmartMsPreference.getInstance(this).getBoolean("AllowWalkieTalkie", false);
			if (isWalkieTalkieAllowed && !(getFragment(CHANNEL_FRAGMENT_POSTION) instanceof ChannelFragment)) {
				Logger.d(TAG, "walkie talkie option become allowed : add fragment channel");
				updateFragments();
			} else if (!isWalkieTalkieAllowed && (getFragment(CHANNEL_FRAGMENT_POSTION) instanceof ChannelFragment)) {
				Logger.d(TAG, "walkie talkie option become not allowed : remove fragment channel and stop channel if exist one active");
				stopVoipChannelIfExist();
				updateFragments();
			}
		}
	}

	/**
	 * After a recreation, the fragments belong to the fragment manager's restored state, so the
	 * activity restarts instead of editing them. Otherwise it records the page type, detaches the
	 * pager and tabs, removes every fragment, clears the top bars, replaces the observable and
	 * builds again.
	 */
	private void updateFragments() {
		if (mBundle != null) {
			Logger.w(TAG, "updateFragments (for add or remove channel fragment)and bundle savedInstance is not null: finish and restart activity");
			finish();
			startActivity(new Intent(this, MainActivity.class));
		} else {
			PageRecorder pageRecord = PageRecorder.getInstance();
			int currentPageRecordPosition = mViewPager.getCurrentItem();
			PageRecorder.PageInfo pageInfo = null;
			// Positions 2 and 3 are both recorded as settings. After a rebuild, TYPE_SETTING
			// selects the last page.
			switch (currentPageRecordPosition) {
			case CONTACT_FRAGMENT_POSTION:
				pageInfo = pageRecord.build(PageRecorder.PageInfo.TYPE_CONTACT);
				break;
			case THREAD_FRAGMENT_POSTION:
				pageInfo = pageRecord.build(PageRecorder.PageInfo.TYPE_THREAD);
				break;
			case CHANNEL_FRAGMENT_POSTION:
			case SETTING_FRAGMENT_POSTION:
				pageInfo = pageRecord.build(PageRecorder.PageInfo.TYPE_SETTING);
				break;
			}
			PageRecorder.getInstance().setPage(pageInfo);
			if(mLoading != null){
				mLoading.setVisibility(View.VISIBLE);
			}
			if (mViewPager != null) {
				// The page listener is removed first, so the following item and adapter changes do
				// not run onPageSelected.
				mViewPager
						.setOnPageChangeListener(null);
				mViewPager.setCurrentItem(CONTACT_FRAGMENT_POSTION);
				mViewPager.setAdapter(null);
			}
			if (mFixedTabs != null) {
				mFixedTabs.setViewPager(null);
				mFixedTabs.setAdapter(null);
			}
			// The count comes from the old adapter. With no saved state, getFragment also reads
			// from that adapter, so each old fragment is found before removal.
			int count = mFragmentPagerAdapter.getCount();
			for (int i = 0; i < count; i++) {
				BaseFragment frag = (BaseFragment) getFragment(i);
				frag.dismissPopupMenu();
				// commitAllowingStateLoss lets the removal commit even after the activity state
				// has been saved, where commit would throw.
				this.getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
			}
			//clear action bar if needed
			if (mContactSelectedView != null
					&& mContactSelectedView.getVisibility() == View.VISIBLE) {
				clearContactSelectedBar();
			}
			if (mContactSearchView != null
					&& mContactSearchView.getVisibility() == View.VISIBLE) {
				clearContactSearchBar();
			}
			if (mThreadDeleteView != null
					&& mThreadDeleteView.getVisibility() == View.VISIBLE) {
				clearThreadDeleteBar();
			}
			// Created after the bars are cleared, so their clear notifications still reach the old
			// fragments and never reach the new ones.
			mActionObservable = new ActionObservable();
			initFragment();
		}
	}
	/**
	 * Without saved state, returns the adapter's own instance. Otherwise, or before an adapter
	 * exists, it looks the fragment up by pager tag, which returns null if no such fragment is
	 * attached.
	 */
	private synchronized Fragment getFragment(int index)
	{
		return mBundle == null && mFragmentPagerAdapter != null
				?
				mFragmentPagerAdapter.getItem(index)
				:
					getSupportFragmentManager().findFragmentByTag(getFragmentTag(index));
	}

	/**
	 * Matches the default tag format of the support library FragmentPagerAdapter, which is
	 * "android:switcher:" plus the pager id and the position.
	 */
	private String getFragmentTag(int index){
		return "android:switcher:" + R.id.main_pager + ":" + index;
	}

	/**
	 * Rebuilds the whole tab adapter with the unread count on the thread icon. The icon order must
	 * match the page order used in initFragment, including the same channel condition.
	 */
	private void updateUnreadCount(int count) {
		TabIcon mContactTab = new TabIcon(R.drawable.selector_tab_contact);
		TabIcon mThreadTab = new TabIcon(R.drawable.selector_tab_thread, count);
		TabIcon mStreamingSchemeTab = null;
		boolean isVoipEnableWithDeviceVersion = !CompatibilityUtil.isGingerBreadVersion();
		boolean isWalkieTalkieAllowed = SmartMsPreference.getInstance(this).getBoolean("AllowWalkieTalkie", false);
		if (isVoipEnableWithDeviceVersion && isWalkieTalkieAllowed) {
			mStreamingSchemeTab = new TabIcon(R.drawable.selector_tab_channel);
		}
		TabIcon mSettingTab = new TabIcon(R.drawable.selector_tab_setting);
		LinkedList<TabIcon> tabIconList = new LinkedList<TabIcon>();

		tabIconList.add(mContactTab);
		tabIconList.add(mThreadTab);
		if (mStreamingSchemeTab != null) {
			tabIconList.add(mStreamingSchemeTab);
		}
		tabIconList.add(mSettingTab);
		mFixedTabsAdapter = new FixedIconTabsAdapter(this, tabIconList);

		mFixedTabs.setAdapter(mFixedTabsAdapter);

	}

	/**
	 * While search is shown, the search bar displays the count. Otherwise the selection bar shows
	 * it, hiding for 0 and appearing for any other count, for example 3.
	 */
	private void updateSelectedCount(Object data) {
		int count = (int) data;

		if (mContactSearchView.getVisibility() == View.VISIBLE) {
			mContactSearchView.setSelectedCount(count);
		} else {
			mContactSelectedView.setSelectedCount(count);
			if (count == 0) {
				mContactSelectedView.hidden();
			} else {
				if (mContactSelectedView.getVisibility() == View.GONE) {
					mContactSelectedView.show();
				}
			}
		}
	}

	private void updateSearchHintLabel(String hintLabel) {
		mContactSearchView.setHintLabel(hintLabel);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The lookup may return null after a recreation if the tag is not found, hence the check
		// before forwarding onRestart.
		BaseFragment frag = (BaseFragment) getFragment(mViewPager.getCurrentItem());

		if (frag != null) {
			frag.onRestart();
		}
	}

	// //////////////////////////////////////////
	// KEY EVENTS
	// //////////////////////////////////////////

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is first offered to the current page's handler. Returning true consumes the key,
		// and otherwise super handles it. A settings page has no case, so back goes straight to
		// super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			switch (mViewPager.getCurrentItem()) {
			case CONTACT_FRAGMENT_POSTION:
				if (onBackPressOfContacts()) {
					return true;
				}
				break;
			case THREAD_FRAGMENT_POSTION:
				if (onBackPressOfThreads()) {
					return true;
				}
				break;
			case CHANNEL_FRAGMENT_POSTION:
				if (onBackPressOfChannels()) {
					return true;
				}
				break;
			}
			break;

		case KeyEvent.KEYCODE_SEARCH:
			switch (mViewPager.getCurrentItem()) {
			case CONTACT_FRAGMENT_POSTION:
				// The search key opens contact search only on the contact page. The event is still
				// passed to super.
				if (mContactSearchView.getVisibility() != View.VISIBLE) {
					mContactSearchView.show();
				}
				break;
			default:
				break;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Handle back pressed event when in contact page when click back button on
	 * device
	 * 
	 * @return True when the key has been handled and consumed, false instead
	 */
	private boolean onBackPressOfContacts() {
		Logger.d(TAG, "press back at contact page");
		boolean isContactItemSelected;

		// The selection bar takes priority over the search bar. While either is open, back is
		// consumed whatever the fragment returns.
		if (mContactSelectedView.getVisibility() == View.VISIBLE) {
			((BaseFragment) getFragment(CONTACT_FRAGMENT_POSTION))
					.onBackPressed();
			clearContactSelectedBar();
			isContactItemSelected = true;
		} else if (mContactSearchView.getVisibility() == View.VISIBLE) {
			((BaseFragment) getFragment(CONTACT_FRAGMENT_POSTION))
					.onBackPressed();
			clearContactSearchBar();
			isContactItemSelected = true;
		} else {
			isContactItemSelected = ((BaseFragment) getFragment(CONTACT_FRAGMENT_POSTION))
					.onBackPressed();
		}

		return isContactItemSelected;
	}

	/**
	 * Handle back pressed event when in thread page when click back button on
	 * device
	 * 
	 * @return True when the key has been handled and consumed, false instead
	 */
	private boolean onBackPressOfThreads() {
		Logger.d(TAG, "press back at thread page");
		boolean isThreadItemSelected = false;
		// Back is consumed only when the delete bar was visible and the thread fragment also
		// handles it. The bar is cleared before the fragment is asked.
		if (mThreadDeleteView.getVisibility() == View.VISIBLE) {
			clearThreadDeleteBar();
			isThreadItemSelected = ((BaseFragment) getFragment(THREAD_FRAGMENT_POSTION))
					.onBackPressed();
		}

		return isThreadItemSelected;
	}

	/**
	 * Handle back pressed event when in channel page when click back button on
	 * device
	 * 
	 * @return True when the key has been handled and consumed, false instead
	 */
	private boolean onBackPressOfChannels() {
		Logger.d(TAG, "press back at channel page");
		boolean isMessageBubbleSelected = false;
		// Back is consumed only when the contact search bar is visible on this page and the
		// channel fragment handles it.
		if (mContactSearchView.getVisibility() == View.VISIBLE) {
			clearContactSearchBar();
			isMessageBubbleSelected = ((BaseFragment) getFragment(CHANNEL_FRAGMENT_POSTION))
					.onBackPressed();
		}

		return isMessageBubbleSelected;
	}

	/**
	 * Hides the selection bar, resets its count to 0 and tells the fragments to leave contact edit
	 * mode.
	 */
	private void clearContactSelectedBar() {
		mContactSelectedView.hidden();
		mContactSelectedView.setSelectedCount(0);
		mActionObservable.notifyChanged(Action.CONTACTS_CLEAR_EDIT_MODE, null);
	}

	private void clearContactSearchBar() {
		mContactSearchView.hidden();
		// clear text at fragment
		mActionObservable.notifyChanged(Action.CONTACTS_CANCEL_SEARCH, null);
	}

	/**
	 * A margin of 0 returns the thread list to its normal layout after delete mode.
	 */
	private void clearThreadDeleteBar() {
		mThreadDeleteView.hidden();
		mActionObservable.notifyChanged(Action.THREAD_DELETE_MODE_MARGIN, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On continue, the quota notification is cleared and every message whose attachment was not
	 * downloaded is deleted. Cancel only closes the dialog.
	 */
	private void showDialogQuotaExceeded(int messageResId) {
		AlertDialog dialog = DialogUtil.getStandardDialog(this,
				R.string.global_confirm_title, messageResId,
				R.string.global_continue, R.string.global_negative,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogUtil.DIALOG_OK:
							dialog.dismiss();
							QuotaExceededNotification.clear();
							deleteAllNotDownloadedAttachment();
							break;
						case DialogUtil.DIALOG_CANCEL:
							dialog.dismiss();
							break;
						default:
							break;
						}
					}
				});
		dialog.show();
	}

	/**
	 * Shows a progress dialog, deletes in the background, then refreshes the message lists or
	 * shows a failure toast.
	 */
	private void deleteAllNotDownloadedAttachment() {
		new AsyncTask<Void, Void, Void>() {
			private Dialog dialog;
			private boolean isError;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = DialogUtil.getProgressDialog(MainActivity.this, 0, 0,
						null);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					List<BaseMessage> mAttachmentNotDownloadedMessages = MessageDataProvider
							.getInstance(getApplicationContext())
							.getAllMessagesNotDownloadedAttachment();
					if (mAttachmentNotDownloadedMessages == null) {
						return null;
					}
					// Attachment records are collected before any message is deleted, because
					// their ids are read from those messages.
					List<BaseAttachment> mAttachmentNotDownloaded = new ArrayList<BaseAttachment>();

					for (BaseMessage message : mAttachmentNotDownloadedMessages) {
						// The cast assumes each returned message is an MgmMessage. Any exception
						// in this block, including a failed cast, stops the work and sets isError.
						String attachmentId = ((MgmMessage) message)
								.getAttachmentId();
						if (!StringUtil.isEmpty(attachmentId)) {
							BaseAttachment mAttachmentItem = AttachmentDataProvider
									.getInstance(getApplicationContext())
									.getAttachmentById(attachmentId);
							if (mAttachmentItem != null) {
								mAttachmentNotDownloaded.add(mAttachmentItem);
							}
						}
					}
					if (mAttachmentNotDownloadedMessages != null) {
						for (BaseMessage message : mAttachmentNotDownloadedMessages) {
							long result = MessageDataProvider
									.getInstance(getApplicationContext())
									.deleteMessage(message, false);
							// A server delete request is sent only for a message whose local
							// delete removed at least one row.
							if ((result > 0)
									&& (message instanceof MgmMessage)) {
								mService.sendDeleteMessageRequest((MgmMessage) message);
							}
						}
						if ((mAttachmentNotDownloaded != null)
								&& (mAttachmentNotDownloaded.size() > 0)) {
							deleteNotDownloadedAttachment(mAttachmentNotDownloaded);
						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "delete thread error : " + e.getMessage());
					isError = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				dialog.dismiss();
				if (isError) {
					Resources resources = getResources();
					String title = resources
							.getString(R.string.thread_conversation_options_delete);
					String message = resources.getString(R.string.global_fail);
					// The failure text is the delete title followed by the generic failure string.
					Toast.makeText(MainActivity.this, title + message,
							Toast.LENGTH_SHORT).show();
				} else {
					mActionObservable.notifyChanged(Action.MESSAGE_NEED_REFRESH, null);
				}
			}
		}.execute();
	}

	/**
	 * Does nothing while the service is not bound.
	 */
	public void WakeUpContactSyncTask()

	{
		if (mService != null) {
			mService.WakeUpContactSync();
		}
	}

	/**
	 * Upgrade callbacks update views, so they run through runOnUiThread, which runs at once when
	 * already on the UI thread.
	 */
	@Override
	public void onStartUpgrade() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoadingText.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * initFragment built nothing while the upgrade was pending, so the pages are built here once
	 * the upgrade finishes.
	 */
	@Override
	public void onFinishUpgrade() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mLoadingText.setVisibility(View.GONE);
				initFragment();
			}
		});
	}

	/**
	 * Does nothing when the service is not bound.
	 */
	public void sendDeleteConversationRequest(final ThreadItem threadItem) {
		if (mService != null) {
			mService.sendDeleteThreadRequest(threadItem);
		}
	}

	/**
	 * Builds a service message of type 4 for the thread and group, stamped with the current time
	 * in milliseconds as both local and server date. It sends the message to the group's contacts
	 * and to the thread's single recipients, leaving out the user's own number.
	 */
	public void sendLeaveGroupRequest(ThreadItem currentThread) {
		if (currentThread == null) {
			Logger.e(TAG, "sendLeaveGroupMessage with currentThread null");
			return;
		}

		String groupId = currentThread.getGroupId();
		ServiceMessage mServiceMessage = new ServiceMessage();
		mServiceMessage._setThreadId(currentThread.getId());
		mServiceMessage._setGroupId(groupId);
		mServiceMessage._setLocalDate(String.valueOf(System
				.currentTimeMillis()));
		mServiceMessage._setServerDate(mServiceMessage.getLocalDate());
		mServiceMessage._setMessageType(4);
		List<ContactItem> listrecipientsContactGroup = ContactDataProvider
				.getInstance(getApplicationContext()).getContactByContactIds(
						currentThread.getGroupContactIds());

		// Recipient ids are stored space-separated. For example, "111 222" becomes ["111", "222"],
		// and each number is looked up or created as a PhoneItem.
		List<String> threadSingleRecipientsList = StringUtil.stringToList(
				currentThread.getRecipientIds(), " ");

		List<PhoneItem> recipients = PhoneDataProvider.getInstance(this)
				.getOrCreateRecipientByListOfPhoneNumber(
						threadSingleRecipientsList);

		if (mService != null) {
			// The user's own number comes from the user_name preference. Its international form is
			// what gets removed from the recipients.
			String myself = SmartMsPreference.getInstance(this).getString(
					"user_name", "");
			PhoneItem phoneItemMyself = PhoneDataProvider.getInstance(this)
					.getOrCreatePhoneWithRecipientByNumber(myself);
			List<PhoneItem> mRemoveMyselfRecipients = RecipientUtil
					.removeMeFromPhoneItemRecipients(recipients,
							phoneItemMyself.getInternationalNumber());

			mService.sendMessage(mRemoveMyselfRecipients,
					listrecipientsContactGroup, mServiceMessage, false, null);
		}
	}

	/**
	 * Checks each deleted thread id in turn with the single-id overload.
	 */
	public void stopVoipSessionIfExist(final List<String> deletedThreadIds) {
		for (String deletedThreadId : deletedThreadIds) {
			stopVoipSessionIfExist(deletedThreadId);
		}
	}

	/**
	 * Stops the current call only when three things hold: the call state is not idle, the database
	 * has an active session for the thread, and the session of the current configuration belongs
	 * to that same thread.
	 */
	public void stopVoipSessionIfExist(final String deletedThreadId) {
		int currentCallState = VoipStackManager.getInstance(this)
				.getCallStatus();
		boolean existVoipSessionByThreadId = VoipSessionDataProvider
				.getInstance(getApplicationContext())
				.hasActiveVoipSessionByThreadId(deletedThreadId);
		if ((currentCallState != VoipStackManager.STATUS_IDLE) && (existVoipSessionByThreadId)) { //there is a
																				//call
			if (mService != null) {
				Configuration currentConfig = VoipStackManager.getInstance(this)
						.getCurrentConfiguration();
				if (currentConfig != null) {
					String currentVoipSessionLocalId = currentConfig.localId;
					VoipSessionItem voipSessionItem = VoipSessionDataProvider
							.getInstance(this).getVoipSessionByLocalId(
									currentVoipSessionLocalId);
					if (voipSessionItem != null) {
						String threadId = voipSessionItem.getThreadId();
						if ((!StringUtil.isEmpty(threadId))
								&& (threadId.equals(deletedThreadId))) {
							mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
						}
					}
				}
			}
		}
	}

	/**
	 * Ends the call only when the current session is a channel session that is not idle.
	 * updateFragments uses this before it removes the channel page.
	 */
	public void stopVoipChannelIfExist() {
		int currentCallState = VoipStackManager.getInstance(this).getCallStatus();
		if (VoipStackManager.getInstance(this).isChannelSession() && (currentCallState != VoipStackManager.STATUS_IDLE)) { // there is a call
			mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
		}
	}
	
	/**
	 * Sends read receipts only when the service is bound and the list has at least one id.
	 */
	public void handleSendReadMessage(
			List<String> mgmUnreadMessagesUUIDList) {
		if ((mService != null) && (mgmUnreadMessagesUUIDList != null)
				&& (mgmUnreadMessagesUUIDList.size() != 0)) {
			mService.sendSynReadMessage(mgmUnreadMessagesUUIDList);
		}

	}

	/**
	 * Without a service, the callback is told false at once, so the caller is never left waiting
	 * for an answer.
	 */
	public void requestSipToChangeGeolocationUserAvailability(
			int newGeolocationUserAvailabilityValue,
			GeolocManager.IAllowToGeolocalizeCallBack allowToGeolocalizeCallBack) {
		if (mService != null) {
			mService.requestSipToChangeGeolocationUserAvailability(
					newGeolocationUserAvailabilityValue,
					allowToGeolocalizeCallBack);
		} else {
			if (allowToGeolocalizeCallBack != null) {
				allowToGeolocalizeCallBack
						.handleAllowToGeolocalizeChange(false);
			}
			Logger.d(TAG, "service is stopped");
		}
	}

	/**
	 * Without a service, the callback gets onFail at once, as in the geolocation request above.
	 */
	public void requestSipToResetSettings(SmartMSSettingsManager.ResetSettingsCallBack callBack) {
		if (mService != null) {
			mService.requestSipToResetSettings(callBack);
		} else {
			if (callBack != null) {
				callBack.onFail();
			}
			Logger.d(TAG, "service is stopped");
		}
	}

}
