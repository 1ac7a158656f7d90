/*
 * Runs as the long-lived Android service that holds the messaging, SIP, HTTP, VoIP, geolocation
 * and sync managers, fetching most as shared instances in initialize and wiring them together.
 * Those managers report events to onChanged, which reacts by retrying connections, starting
 * contact syncs, ending calls or launching geolocation, and then for most events republishes the
 * same event through mActionObservable to the UI and other observers. UI code binds through
 * MainBinder and calls the public wrappers, which mostly hand off to one manager. onCreate must
 * run initialize before registerObserver, and onDestroy undoes those registrations and cancels the
 * two daily timers.
 */
package com.dormeren.smartms.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.helper.VoipHelperTask;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.voip.VoipNotificationManager;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.VoipChannelDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.data.sync.SystemSyncManager;
import com.dormeren.smartms.data.sync.task.MessageSyncTask;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.http.HttpTransactionListener;
import com.dormeren.smartms.network.http.request.BaseTransaction;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.AttachmentDownloadedRequest;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.CancelAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.DeleteAttachmentRequest;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.receiver.SwHeadSetReceiver;
import com.dormeren.smartms.service.receiver.SystemSettingLocationProviderChangeReceiver;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.ui.view.setting.NetworkSettingsHelper;
import com.dormeren.smartms.util.AudioUtil;
import com.dormeren.smartms.util.CompatibilityUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ActionObserver so managers can push events into onChanged, and SmartMSSender.Isender
 * so the sender hands its built requests back through sendMessageToServer for routing.
 */
public class TOTRMainService extends Service implements ActionObserver, SmartMSSender.Isender {

	private static final String TAG = Logger.getTagForClass(TOTRMainService.class);
	private SystemSyncManager mDataSyncEngine;
	private SipManager mSipManager;
	private HttpManager mHttpManager;
	private NetworkManager mNetworkManager;
	private SipVoipManager mSipVoipManager;
	private VoipStackManager mVoipStackManager;
	private VoipNotificationManager mVoipNotificationManager;
	private WebChatSyncManager mWebChatSyncManager;
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	private ScreenOnOffManager mScreenOnOffManager;
	private SystemSettingLocationProviderChangeReceiver mSystemLocationProviderChangeReceiver;
	private SwHeadSetReceiver headsetReceiver;
	private GeolocManager mGeolocManager;
	// App Preferences
	private SmartMsPreference mPreferences;
	// App Action Manager
	private ActionObservable mActionObservable = new ActionObservable();
	/**
	 * Observed by this service in registerObserver and released in onDestroy, so its events reach
	 * onChanged only while the service is alive.
	 */
	private DeliveryManager mDeliveryCron;
	/**
	 * Unlike the other managers, built with new in initialize, so each service instance owns its
	 * own retry state.
	 */
	private RetryManager mRetryManager;

	private LoginManager mLoginManager;
	private SmartMSSender mSmartMSSender;
	private WaitingCallManager mWaitingCallManager;
	private SmartMSSettingsManager mSMSettingsManager;
	private VoipCallHandler mVoipCallHandler;
	// *************************************************************************
	// TIMER
	// *************************************************************************

	private boolean mShouldSyncContact;

	// timer to handle Contact full sync
	Timer mContactFullSyncTimer = new Timer();

	// Run check on latest contact full sync
	TimerTask mContactFullSyncTimerCheck = new TimerTask() {
		// Runs on the timer's own background thread, first right after scheduling in onCreate and
		// then once per day; doFullSyncIfNeeded decides whether anything is done.
		public void run() {
			// If contact full sync is needed, do it.
			doFullSyncIfNeeded();
		}
	};

	// timer to handle Message Auto Deletion
	Timer mMessageAutoDeletionTimer = new Timer();

	// Run check on latest message auto deletion
	TimerTask mMessageAutoDeletionTimerCheck = new TimerTask() {
		// Same daily cadence as the contact check; doMessageAutoDeletion compares against its own
		// stored timestamp, so a day-long period alone does not force a purge.
		public void run() {
			// If message auto deletion is needed, do it.
			doMessageAutoDeletion();
		}
	};

	/**
	 * Returns true and triggers the phone provider update only when more than the configured
	 * number of days has passed since the stored timestamp. Example: interval preference "7" gives
	 * 7 × DateUtil.ONE_DAY_MILL; a stored date 8 days old exceeds it, so the date is rewritten and
	 * the update runs, while 6 days returns false.
	 */
	private boolean doFullSyncIfNeeded() {

		Context c = SmartMsApplication.getContext();
		SmartMsPreference mPrefs = SmartMsPreference.getInstance(c);

		boolean fullSyncIsNeeded = false;
		// A missing preference reads as "0", making elapsedTime equal to the current time, so the
		// very first check always qualifies. A non-numeric stored value would throw
		// NumberFormatException on the timer thread.
		long lastFullSync = Long.parseLong(mPrefs.getString("contact_last_fullsync_date", "0"));
		Long syncInterval = DateUtil.ONE_DAY_MILL
				* Long.parseLong(mPrefs.getString("contacts_sync_interval",
						SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_CONTACTS_SYNC_INTERVAL));

		long mDateNow = DateUtil.getCurrentDateInMills();

		// Math.abs makes a stored date in the future, for instance after the device clock moved
		// back, count as elapsed time too, so it also triggers once the gap exceeds the interval.
		long elapsedTime = Math.abs(mDateNow - lastFullSync);

		Logger.d(TAG, "ContactsFullSync check : ellapsed=" + elapsedTime + " (last=" + lastFullSync + " | now="
				+ mDateNow + ") interval=" + syncInterval);

		if (elapsedTime > syncInterval) {
			// The timestamp is saved before the provider call, so the next check is measured from
			// now even if the update that follows fails.
			mPrefs.putString("contact_last_fullsync_date", "" + mDateNow);
			fullSyncIsNeeded = true;
			Logger.i(TAG, "ContactFullSync interval reached, proceed.");
			
			PhoneDataProvider mPhoneDataProvider = PhoneDataProvider.getInstance(getApplicationContext());
			mPhoneDataProvider.updateAllNotSynced();
		}
		return fullSyncIsNeeded;
	}

	/**
	 * Purges old messages at most once per configured interval, using a long preference for the
	 * last run and a string resource for the interval in days; no value is returned.
	 */
	private void doMessageAutoDeletion() {

		Context c = SmartMsApplication.getContext();
		SmartMsPreference mPrefs = SmartMsPreference.getInstance(c);

		long lastFullSync = mPrefs.getLong("last_auto_delete_time", 0);
		// The interval comes from an app resource, not a user preference; for example "30" becomes
		// 30 × DateUtil.ONE_DAY_MILL after parsing below.
		String configuration = c.getResources().getString(R.string.service_configuration_message_auto_deletion_interval);

		Long syncInterval = DateUtil.ONE_DAY_MILL * Long.parseLong(configuration);

		long mDateNow = DateUtil.getCurrentDateInMills();

		long elapsedTime = Math.abs(mDateNow - lastFullSync);

		Logger.d(TAG, "Message Auto Deletion check : ellapsed=" + elapsedTime + " (last=" + lastFullSync + " | now="
				+ mDateNow + ") interval=" + syncInterval);

		if (elapsedTime > syncInterval) {
			mPrefs.putLong("last_auto_delete_time", mDateNow);
			Logger.i(TAG, "Message Auto Deletion interval reached, proceed.");
			// mDataSyncEngine is set in initialize, which onCreate runs before the timer is
			// scheduled, so the field is already set when this task first fires.
			mDataSyncEngine.deleteMessagePeriodically();
		}

	}

	// *************************************************************************
	// SERVICE METHODS
	// *************************************************************************

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh MainBinder, but every one returns this same service instance.
		return new MainBinder();
	}

	/**
	 * Lets a bound client obtain the running service object and call its public methods directly
	 * instead of going through intents.
	 */
	public class MainBinder extends Binder {
		public TOTRMainService getMainService() {
			return TOTRMainService.this;
		}
	}

	@Override
	public void onCreate() {
		// Order matters here: initialize fetches the managers, registerObserver subscribes to them
		// and only then the startup thread uses them.
		super.onCreate();
		Logger.d(TAG, "onCreate TOTRMainService");

		// Initialize variables
		initialize();
		// Register network Change receivers
		registerObserver();
		// set sound mode to normal
		AudioUtil.setNormalMode(getApplicationContext());
		// Start syncing data
		Thread mThread = new Thread() {
			// The startup work runs on a separate thread so onCreate returns quickly; everything
			// below touches databases, accounts and the network.
			@Override
			public void run() {
				// syncData runs on every service start, whether or not the application is enabled;
				// the steps below only run when it is.
				syncData();
				if (SmartMsApplication.getInstance().isEnabled()) {

					try {
						// --- Trigger content full sync if necessary.
						mContactFullSyncTimer.scheduleAtFixedRate(mContactFullSyncTimerCheck, 0, DateUtil.ONE_DAY_MILL);
						// --- Trigger Message purge if necessary.
						mMessageAutoDeletionTimer.scheduleAtFixedRate(mMessageAutoDeletionTimerCheck, 0, DateUtil.ONE_DAY_MILL);
					} catch (IllegalStateException e) {
						// onDestroy has already cancelled the timers
						return;
					}
					// --- Trigger a contacts partial sync

					if (!deviceAccountsSynced()) {
						// A network contact sync is started only while no system sync is running
						// for any device account, as reported by deviceAccountsSynced.
						mDataSyncEngine.netSyncContacts();
					}

					MessagesWaitingManager.getInstance(getApplicationContext()).setMessagesWaiting(true);

					// Treats startup like a network change so the retry manager tries to connect
					// right away instead of waiting for a real network event.
					mRetryManager.handleChangeNetworkState();

					mGeolocManager.launchGeolcation(GeolocManager.SELECT_MODE);
				}
			}
		};
		// Nothing waits on this thread; onDestroy may run while it is still working, which is why
		// the timer scheduling above catches IllegalStateException.
		mThread.start();
	}

	/**
	 * Fetches every collaborator; SmartMSSender, LoginManager, SipVoipManager, WaitingCallManager,
	 * SmartMSSettingsManager and RetryManager all receive mActionObservable, so events they post
	 * reach the same observers registered on this service.
	 */
	private void initialize() {
		mDataSyncEngine = SystemSyncManager.getInstance(this);
		mPreferences = SmartMsPreference.getInstance(this);
		mNetworkManager = NetworkManager.getInstance(this);
		mSipManager = SipManager.getInstance(this);
		mHttpManager = HttpManager.getInstance(this);
		mVoipStackManager = VoipStackManager.getInstance(this);
		mDeliveryCron = DeliveryManager.getInstance(this);
		mSmartMSSender = SmartMSSender.getInstance(this, mActionObservable);
		mLoginManager = LoginManager.getInstance(this, mActionObservable);
		mSipVoipManager = SipVoipManager.getInstance(this, mActionObservable);
		mVoipCallHandler = VoipCallHandler.getInstance(getApplicationContext());
		// VoipCallHandler gets a reference back to this service so it can call the service's VoIP
		// methods.
		mVoipCallHandler.init(this);
		mVoipNotificationManager = VoipNotificationManager.getInstance(getApplicationContext());
		mWebChatSyncManager = WebChatSyncManager.getInstance(this);
		mWaitingCallManager = WaitingCallManager.getInstance(this, mActionObservable);
		mSMSettingsManager = SmartMSSettingsManager.getInstance(this, mActionObservable);
		mRetryManager = new RetryManager(this, getApplicationContext(), mActionObservable);
		mGeolocManager = GeolocManager.getInstance(this);
		mScreenOnOffManager = ScreenOnOffManager.getInstance(this);
		// The screen on/off receiver is registered only when the stored setting equals
		// KEEP_WIFI_YES; with the default KEEP_WIFI_NO it is skipped here.
		if (SmartMsPreference.getInstance(getApplicationContext()).getInt(
				"keep_wifi_on_during_device_sleep", NetworkSettingsHelper.KEEP_WIFI_NO) == NetworkSettingsHelper.KEEP_WIFI_YES) {
			registerScreenOnOffReceiver();
		}

		// Only builds the GCM receiver; registerGCMBroadcastReceiver, called from
		// registerObserver, actually subscribes it.
		initilizeGCMBroadcastReceiver();

	}

	public void resetSipConnection() {
		mSipManager.resetSipConnection();
	}

	/**
	 * First purges messages, then starts the data sync with false as its flag, and finally queues
	 * the system message copy or sync on the thread pool, which returns without waiting.
	 */
	public void syncData() {
		mDataSyncEngine.deleteMessagePeriodically();
		mDataSyncEngine.syncData(false);
		WakeUpSystemMessage();
	}

	/**
	 * Subscribes this service to the sync engine, SIP, network, VoIP stack and delivery managers
	 * so their events arrive in onChanged; onDestroy must undo each of these.
	 */
	private void registerObserver() {
		Logger.d(TAG, "register observers on TOTRMainService");
		// registration of ContentObserver for the different needs (contacts,
		// messages, threads, calllogs, blacklist)
		mDataSyncEngine.registerContentObserver();
		mDataSyncEngine.registerObserver(this);
		mSipManager.registerObserver(this);
		mNetworkManager.registerNetworkObserver(this);
		mVoipStackManager.registerObserver(this);
		// The reverse direction: VoipNotificationManager listens to this service's observable, so
		// it receives events after onChanged forwards them.
		this.registerObserver(mVoipNotificationManager);
		mDeliveryCron.registerObserver(this);
		IntentFilter ifHeadset = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		IntentFilter ifBTConnect = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter ifBTDisconect = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// One receiver instance is registered under three filters, covering wired headset plugging
		// and Bluetooth ACL connect and disconnect; the single unregisterReceiver in onDestroy
		// removes all three.
		headsetReceiver = new SwHeadSetReceiver();
		registerReceiver(headsetReceiver, ifHeadset);
		registerReceiver(headsetReceiver, ifBTConnect);
		registerReceiver(headsetReceiver, ifBTDisconect);
		mSystemLocationProviderChangeReceiver = SystemSettingLocationProviderChangeReceiver.getInstance(this);
		mSystemLocationProviderChangeReceiver.registerReceiver();

		registerGCMBroadcastReceiver();
	}

	private void initilizeGCMBroadcastReceiver() {
		// Turns the local "registrationComplete" broadcast into an
		// Action.GCM_REGISTRATION_COMPLETED event for the service's observers; the intent's extras
		// are not read.
		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcastAction(Action.GCM_REGISTRATION_COMPLETED, null);
			}
		};
	}

	private void registerGCMBroadcastReceiver() {
		// LocalBroadcastManager only delivers broadcasts sent within this app's process, so the
		// registration intent must come from local code.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
				new IntentFilter("registrationComplete"));
	}

	private void unRegisterGCMBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
	}

	@Override
	public void onDestroy() {
		Logger.d(TAG, "unregister observers on TOTRMainService");
		mDataSyncEngine.unregisterContentObserver();
		mDataSyncEngine.unregisterObserver(this);
		mNetworkManager.unRegisterNetworkReceiver();
		mSipManager.unregisterObserver(this);
		mNetworkManager.unregisterNetworkObserver(this);
		unRegisterGCMBroadcastReceiver();
		AudioUtil.setNormalMode(this);
		// Stop the voip daemon when the service is destroyed
		if (mVoipStackManager.getCurrentSessionIncomingOutgoingStatus() == VoipStackManager.SESSION_OUTGOING
				&& mVoipStackManager.getCallStatus() == VoipStackManager.STATUS_CALLING) {
			// An outgoing call still ringing is cancelled with STOP_CANCEL; any other state,
			// including idle or an incoming call, is stopped with STOP_DISCONNECTION.
			mVoipStackManager.stopVoip(VoipSessionItem.INTERNAL_ERROR, Stack.STOP_CANCEL);
		} else {
			mVoipStackManager.stopVoip(VoipSessionItem.INTERNAL_ERROR, Stack.STOP_DISCONNECTION);
		}
		mVoipStackManager.unregisterObserver(this);
		mDeliveryCron.unregisterObserver(this);
		this.unregisterObserver(mVoipNotificationManager);
		unregisterScreenOnOffReceiver();
		mSystemLocationProviderChangeReceiver.unregisterReceiver();
		unregisterReceiver(headsetReceiver);
		// After cancel, scheduleAtFixedRate throws IllegalStateException, which the startup thread
		// catches if it reaches the scheduling step after this point.
		mContactFullSyncTimer.cancel();
		mMessageAutoDeletionTimer.cancel();
		Logger.d(TAG, "onDestroy TOTRMainService");
		super.onDestroy();
	}

	// *************************************************************************
	// Contact Service Messages
	// *************************************************************************
	public void WakeUpContactSync() {
		/*
		 * Wake Up contact sync task to continue contact sync
		 */
		mDataSyncEngine.wakeUpContactSyncTask();
	}

	// *************************************************************************
	// System Service Messages
	// *************************************************************************

	public void WakeUpSystemMessage() {
		// Runs on the application's shared thread pool so the caller, including syncData on the
		// startup thread, does not block on the copy or sync.
		SmartMsApplication.getThreadPool().addTask(new Runnable() {
			@Override
			public void run() {
				MessageSyncTask task = new MessageSyncTask();
				// The task decides between a first-time copy of system data into the local store
				// and an incremental sync of it; only one of the two runs per call.
				if (task.needCopySysData(TOTRMainService.this)) {
					task.copySysDataToLocal(TOTRMainService.this);
				} else {
					task.syncSysData(TOTRMainService.this);
				}
			}
		});
	}

	// *************************************************************************
	// SIP Service Messages
	// *************************************************************************

	public void sendNetMessage(RequestHolder holder) {
		// Routes a request by type: plain SIP requests go straight to the SIP queue, while
		// attachment requests first go through the HTTP manager and reach SIP only after the
		// transfer succeeds. Requests of any other type are dropped without logging.
		BaseRequest request = holder.getRequest();
		String tag = null;
		int requestType = request.getRequestType();
		BaseAttachment attachment = null;
		String uuid = null;

		switch (requestType) {
		// No HTTP step: the holder goes straight into the SIP manager's queue.
		case BaseRequest.TYPE_SIP_NORMAL:
			mSipManager.addRequest(holder);
			break;
		// Only MessageRequest and AttachmentDownloadedRequest set attachment and tag; both carry
		// the message uuid, used below as the HTTP transaction tag.
		case BaseRequest.TYPE_SIP_ATTACHMENT:
			if (request instanceof MessageRequest) {
				MessageRequest messageRequest = (MessageRequest) request;
				MgmMessage message = messageRequest.getMessage();
				uuid = message.getUuid();
				// The same tag is later passed to findTransaction to look up the running HTTP
				// transfer for this message.
				tag = uuid;
				attachment = messageRequest.getAttachment();
			} else if (request instanceof AttachmentDownloadedRequest) {
				AttachmentDownloadedRequest downloadedRequest = (AttachmentDownloadedRequest) request;
				uuid = downloadedRequest.getUuid();
				tag = uuid;
				attachment = downloadedRequest.getAttachment();
			}

			// Both upload and download reach the same addRequest call through the fall-through;
			// any other transfer type sends nothing over HTTP or SIP.
			int type = attachment.getTransferType();
			switch (type) {
			case BaseAttachment.TRANSFER_TYPE_UPLOAD:
				// upload: falls through to the shared transfer handling
				Logger.d(TAG, "sendAllQueuedBaseMessage TYPE_UPLOAD");
			case BaseAttachment.TRANSFER_TYPE_DOWNLOAD:

				Logger.d(TAG, "sendAllQueuedBaseMessage TYPE_DOWNLOAD");
				// The listener captures request from the enclosing method, so each callback refers
				// to the request passed in, whatever holder it is handed.
				mHttpManager.addRequest(tag, holder, null, type, 0, new HttpTransactionListener() {

					@Override
					public void onSuccessed(RequestHolder holder) {
						// On success the SIP message is sent only after the HTTP transfer, so the
						// server is told about an attachment once it has been moved.
						Logger.d(TAG, "sendAllQueuedBaseMessage http successed,send sip");
						handleHttpCallback(request);
						mSipManager.addRequest(holder);
					}

					@Override
					public void onFailed(RequestHolder holder, Object result) {
						Logger.d(TAG, "sendAllQueuedBaseMessage http failed");
						// On failure a MessageRequest's message is marked BOX_TYPE_FAILED in the
						// local database; an AttachmentDownloadedRequest only triggers the
						// refresh.
						if (request instanceof MessageRequest) {
							MessageRequest messageRequest = (MessageRequest) request;
							MgmMessage message = messageRequest.getMessage();
							ContentValues values = new ContentValues();
							values.put("box_type", LocalDB.TableMessages.BOX_TYPE_FAILED);
							MessageDataProvider mMessageDataProvider = MessageDataProvider.getInstance(getApplicationContext());
							mMessageDataProvider.updateMessage(message, values);
						}
						handleHttpCallback(request);
					}

					@Override
					public void onError(RequestHolder holder, Object error) {
						// Handled the same way as onFailed: mark an outgoing message as failed,
						// then refresh.
						Logger.d(TAG, "sendAllQueuedBaseMessage http error");
						if (request instanceof MessageRequest) {
							MessageRequest messageRequest = (MessageRequest) request;
							MgmMessage message = messageRequest.getMessage();
							ContentValues values = new ContentValues();
							values.put("box_type", LocalDB.TableMessages.BOX_TYPE_FAILED);
							MessageDataProvider mMessageDataProvider = MessageDataProvider.getInstance(getApplicationContext());
							mMessageDataProvider.updateMessage(message, values);
						}
						handleHttpCallback(request);
					}
				}, null);
				// Called once right after queuing and again from whichever listener outcome fires,
				// so observers can get REFRESH_MESSAGES_VISIBLE_ITEM more than once per transfer.
				handleHttpCallback(request);

				break;

			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only an AttachmentDownloadedRequest leads to a message lookup by attachment id; for a
	 * MessageRequest or when no message matches, message stays null and nothing is broadcast.
	 */
	private void handleHttpCallback(BaseRequest request) {
		BaseMessage message = null;
		if (request instanceof AttachmentDownloadedRequest) {
			AttachmentDownloadedRequest downloadedRequest = (AttachmentDownloadedRequest) request;
			BaseAttachment attachment = downloadedRequest.getAttachment();
			String attachmentId = null;
			if (attachment != null) {
				attachmentId = attachment.getAttachmentId();
			}
			// A null attachment passes a null id to the provider lookup.
			message = MessageDataProvider.getInstance(getApplicationContext()).getMessageByAttachmentId(attachmentId);
		}
		if (message != null) {
			Logger.d("RefreshConversation|", "REFRESH_MESSAGES_VISIBLE_ITEM");
			mActionObservable.notifyChanged(Action.REFRESH_MESSAGES_VISIBLE_ITEM, message);
		}
	}

	/**
	 * Through here to sendUploadProfilePictureHttpRequest, each wrapper passes the caller's
	 * callback to the settings or geolocation manager, which reports the result through it.
	 */
	public void changePublicVisibility(boolean visibility,
			SmartMSSettingsManager.IchangeVisibilityCallBack mChangeVisibilityCallBack) {

		// change the visibility via Sip request
		mSMSettingsManager.sendChangeVisibility(visibility, mChangeVisibilityCallBack);

	}

	public void requestSipToResetSettings(SmartMSSettingsManager.ResetSettingsCallBack mResetSettingsCallBack) {
		mSMSettingsManager.sendResetSettings(mResetSettingsCallBack);
	}

	public void requestSipToChangeGeolocationUserAvailability(int newUserAvailability,
			GeolocManager.IAllowToGeolocalizeCallBack mAllowToGeolocalizeCallBack) {
		mGeolocManager.requestSipToChangeGeolocationUserAvailability(newUserAvailability, mAllowToGeolocalizeCallBack);
	}

	public void sendDeletePictureServiceMessage(SmartMSSettingsManager.ChangeProfilePictureCallback mChangeProfilePictureCallback) {

		// delete the profile picture via Sip request
		mSMSettingsManager.sendDeletePictureRequest(mChangeProfilePictureCallback);
	}

	public void sendUploadProfilePictureHttpRequest(SmartMSSettingsManager.ChangeProfilePictureCallback mChangeProfilePictureCallback,
			File file) {
		mSMSettingsManager.sendUploadProfilePictureRequest(mChangeProfilePictureCallback, file);

	}

	/**
	 * Runs the installation purge while either first-purge flag is still true, both defaulting to
	 * true when never stored, then starts a contact sync that was deferred earlier.
	 */
	public void onAccountRegistered() {
		boolean mIsFirstPurgeUploads = mPreferences.getBoolean("first_purge_uploads_request", true);
		boolean mIsFirstPurgeAttachments = mPreferences.getBoolean("first_purge_attachments_request", true);

		if (mIsFirstPurgeUploads || mIsFirstPurgeAttachments) {
			mLoginManager.installationPurge();
		}

		// mShouldSyncContact is set by START_SYNC_CONTACT, NATIVE_CONTACTS_SYNC_COMPLETED and
		// RECEIVE_CLOSED_USER_GROUP_TASK when no sync was started for them; clearing it first
		// keeps the deferred sync from running twice.
		if (mShouldSyncContact) {
			mShouldSyncContact = false;
			mDataSyncEngine.netSyncContacts();
		}
	}

	@Override
	public void onChanged(int eventState, Object data) {

		switch (eventState) {

		case Action.COMPANY_INFORMATION_CHANGED:

			Logger.d(TAG, "------>> COMPANY_INFORMATION_CHANGED");

			break;
		// When a channel call is active, looks up the channel by the session's local id: if it no
		// longer exists the call is stopped, otherwise the participant list is refreshed. The data
		// sync runs whatever the call state.
		case Action.INSERT_CUG_COMPLETED: {
			int currentCallStatus = mVoipStackManager.getCallStatus();
			if (mVoipStackManager.isChannelSession() && currentCallStatus != VoipStackManager.STATUS_IDLE) {
				String localId = mVoipStackManager.getCurrentConfiguration().localId;
				if (!StringUtil.isEmpty(localId)) {
					VoipChannelDataProvider mVoipChannelDataProvider = VoipChannelDataProvider.getInstance(getApplicationContext());
					VoipChannelItem mVoipChannelItem = mVoipChannelDataProvider.getVoipChannelBySessionId(localId);
					// channel deleted while it is running
					if (mVoipChannelItem == null) {
						stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);

					} else {
						mVoipStackManager.handleChangeParticipantList();
					}
				}
			}
			mDataSyncEngine.syncData(false);
			break;
		}
		case Action.NET_CONTACTS_SYNC_COMPLETED:
			Logger.d(TAG, "Event 'NET_CONTACTS_SYNC_COMPLETED'");
			break;
		// No break, so this event runs the START_SYNC_CONTACT code below.
		case Action.NATIVE_CONTACTS_SYNC_COMPLETED:

		case Action.START_SYNC_CONTACT:
			Logger.d(TAG, "Event 'NATIVE_CONTACTS_SYNC_COMPLETED' OR 'START_SYNC_CONTACT'");

			mShouldSyncContact = true;

			// We sync contact only when account is ready
			if (SmartMsApplication.getInstance().isEnabled() && !deviceAccountsSynced()) {
				mShouldSyncContact = false;
				mDataSyncEngine.netSyncContacts();
			}

			break;
		case Action.AUTHENTICATION_SUCCESS:

			Logger.d(TAG, "Event 'AUTHENTICATION_SUCCESS'");
			// success on login, though we can consider that we have a
			// connection now

			mRetryManager.handleConnectionSuccess();
			break;
		case Action.NETWORK_SIP_CONNECTION_CLOSED: {
			Logger.d(TAG, "Event 'NETWORK_SIP_CONNECTION_CLOSED'");
			boolean soUIisStarted = SmartMsApplication.getInstance().isEnabled();
			boolean showPopup = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getBoolean(
					"bad_device_error", false);
			// Reconnection is tried only while the app is enabled and the stored
			// "bad_device_error" flag is false; otherwise the closed connection is just forwarded.
			if (soUIisStarted && !showPopup) {
				/*
				 * We check soUIisStarted and we are not showing the highest
				 * level error popup handling a recoverable error
				 */
				mRetryManager.handleConnectionError();
			}
			break;
		}
		case Action.AUTHENTICATION_FAIL:
			Logger.d(TAG, "Event 'AUTHENTICATION_FAIL'");
			handleFailedAuthentification(data);
			break;

		case Action.NETWORK_STATUS_CHANGE: {
			NetworkManager.NetworkStatus status = (NetworkManager.NetworkStatus) data;
			Logger.d(TAG, "Event 'NETWORK_STATUS_CHANGE' : ( status = " + status + " )");
			// Losing the SIM card sends the UI back to login through RETURN_TO_LOGIN; every other
			// status asks the retry manager to reconnect, but only when the app is enabled and IM
			// sending is available.
			if (NetworkManager.NetworkStatus.NO_SIM_CARD == status) {
				closeApplications(false);
			} else {
				/*
				 * Here, we handle the change network status. But, we must
				 * reset the existing connection before reconnecting
				 */
				boolean imSendingAvailable = mNetworkManager.imSendingAvailable();
				boolean soUIisStarted = SmartMsApplication.getInstance().isEnabled();
				if (soUIisStarted && imSendingAvailable) {
					mRetryManager.handleChangeNetworkState();
				}
			}

			break;
		}

		// Sets the contact-sync flag for onAccountRegistered and, when the app is enabled, starts
		// a data sync with true as its flag.
		case Action.RECEIVE_CLOSED_USER_GROUP_TASK:
			mShouldSyncContact = true;
			if (SmartMsApplication.getInstance().isEnabled()) {
				mDataSyncEngine.syncData(true);
			}

			break;

		// data must be an ArrayList, as for DELIVERY_NOTIFICATION_NOTIFY below; the raw casts
		// throw ClassCastException otherwise.
		case Action.SENDING_FALL_BACK_NOTIFY:
			mSmartMSSender.showSmsFallBackDialogDelayed((ArrayList) data);
			break;

		case Action.DELIVERY_NOTIFICATION_NOTIFY:
			mSmartMSSender.showNotificationSmsDialog((ArrayList) data);
			break;

		// Republished as CHANGE_GEOLOCATION instead of the received event, and return skips the
		// generic forwarding.
		case Action.GEOLOCATION_USER_AVAILABILTY_CHANGE:
			broadcastAction(Action.CHANGE_GEOLOCATION, null);
			return;

		case Action.ALLOW_CALL_OUT:
			mSMSettingsManager.showChangeCallOutDialog();
			break;

		case Action.ALLOW_CHANGE_PUBLIC_VISIBILITY:
			// data must be a non-null Boolean; a null would throw NullPointerException when
			// unboxed.
			boolean isVisible = (Boolean) data;
			mSMSettingsManager.showChangePublicVisibilityDialog(isVisible);
			break;

		case Action.WEB_CHAT_DELETE_MESSAGE:
			mWebChatSyncManager.handleDeleteMessage(data);
			return;

		case Action.WEB_CHAT_DELETE_CONVERSATION:
			mWebChatSyncManager.handleDeleteConversation(data);
			return;

		case Action.WEB_CHAT_READ_MESSAGE:
			mWebChatSyncManager.handleReadMessage(data);
			break;

		// A disconnect request from the server is passed to the SIP manager as a DISCONNECT event;
		// the event is then forwarded to observers as well.
		case Action.WEB_CHAT_RECEIVE_SHOULD_DISCONNECT:
			Logger.d("WEBCHAT_SYNCHRONIZATION_SHOULD_DISCONNECT|" + TAG, "disconnect received from server");
			mSipManager.sendEvent(SipManager.Event.DISCONNECT, null);
			break;

		case Action.VOIP_INCOMMING_CALL:
			mSipVoipManager.handleInCommingCall(data);
			return;

		// When the call goes idle, message views are refreshed and a waiting call, if any, is
		// promoted to the current call.
		case Action.VOIP_CALL_STATUS_IDLE:
			broadcastAction(Action.MESSAGE_NEED_REFRESH, null);
			mWaitingCallManager.doWaitingCallBecomeCurrentCall();
			break;

		case Action.VOIP_SESSION_END:
			// On the GingerBread check this event is ignored: the case returns at the end without
			// forwarding.
			if (!CompatibilityUtil.isGingerBreadVersion()) {
				Configuration voipConfigaration = (Configuration) data;
				if (voipConfigaration == null) {
					return;
				}
				String stoppedSessionId = voipConfigaration.sessionId;
				String currentSessionId = VoipStackManager.getInstance(getApplicationContext()).getCurrentSessionId();
				int callStatus = VoipStackManager.getInstance(getApplicationContext()).getCallStatus();
				String localIdPrivate = null;
				if (!StringUtil.isEmpty(currentSessionId)) {
					if (!StringUtil.isEmpty(stoppedSessionId)) {
						// The ended session is the active one: it is stopped, and the local id
						// used for refreshing comes from the stack's current configuration, which
						// must not be null.
						if (stoppedSessionId.equals(currentSessionId)) {
							stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);

							Configuration configuration = VoipStackManager.getInstance(getApplicationContext())
									.getCurrentConfiguration();
							if (configuration == null) {
								Logger.w(TAG, " stack configuration is null");
								return;
							}

							VoipNotificationManager.getInstance(getApplicationContext()).cancelActiveSessionNotification();
							localIdPrivate = configuration.localId;
						}
					}
				} else {
					// With no active session id, the ended session may be the waiting call; if the
					// waiting call manager stops it, nothing else is done or forwarded.
					boolean stopWaitingCauRes = mWaitingCallManager.stopWaitingCall(voipConfigaration);
					if (stopWaitingCauRes) {
						// the stopped session was the waiting call, nothing
						// more to do
						return;
					} else {
						// While the stack is calling or initializing, the configuration returned
						// for entrance 11 is compared with the ended session; a match means the
						// session ended before it was established, so it is stopped with
						// STOP_CANCEL.
						if (callStatus == VoipStackManager.STATUS_CALLING || callStatus == VoipStackManager.STATUS_INIT) {
							VoipSessionConfiguration mVoipSessionConfiguration = getCurrentVoipConfiguration(11);
							if (mVoipSessionConfiguration != null) {
								Configuration configustation = mVoipSessionConfiguration.getSessionConfigaration();
								if (configustation != null) {
									String tmpSessionId = configustation.sessionId;
									if (!StringUtil.isEmpty(tmpSessionId)) {
										if (tmpSessionId.equals(stoppedSessionId)) {
											// we are now between call trying
											// and session established
											stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);
										}
									}
								}
							}
						}
					}
					// In this branch the refresh below uses the ended session's own local id; if
					// the active session differs from the ended one, localIdPrivate stays null and
					// no view is refreshed.
					localIdPrivate = voipConfigaration.localId;
				}

				// refresh the views showing the stopped session
				if (!StringUtil.isEmpty(localIdPrivate)) {
					VoipSessionDataProvider mVoipSessionDataProvider = VoipSessionDataProvider.getInstance(getApplicationContext());
					VoipSessionItem mVoipSessionItem = mVoipSessionDataProvider.getVoipSessionByLocalId(localIdPrivate);
					if (mVoipSessionItem != null) {
						String threadID = mVoipSessionItem.getThreadId();
						broadcastAction(Action.THREAD_NEED_REFRESH, null);
						broadcastAction(Action.MESSAGE_NEED_REFRESH, threadID);
					}
				}

				// stop the waiting call too if it is the stopped session
				boolean stopWaitingCauRes = mWaitingCallManager.stopWaitingCall(voipConfigaration);
				if (stopWaitingCauRes) {
					return;
				}
				break;
			}
			return;
		// --------------start sip voip event--------------
		case Action.VOIP_REJECT_GROUP_CALL:
			// A null configuration or session configuration skips the decline; either way the case
			// returns without forwarding the event.
			VoipSessionConfiguration voipSessionConfiguration = (VoipSessionConfiguration) data;
			if (voipSessionConfiguration != null) {
				Configuration voipConfigaration = voipSessionConfiguration.getSessionConfigaration();
				if (voipConfigaration != null) {
					String sessionId = voipConfigaration.sessionId;
					String callingURL = voipConfigaration.remoteIp;
					String extraInfo = "DECLINED";
					VoipParticipantList voipParticipantList = voipSessionConfiguration.getVoipParticipantList();
					ArrayList<PhoneItem> invitedList = voipParticipantList.getVoipInvitedParticipant();
					ArrayList<PhoneItem> attendingList = voipParticipantList.getVoipAttendingParticipant();
					HashSet<PhoneItem> uniqueSet = new HashSet<PhoneItem>();
					uniqueSet.addAll(attendingList);
					uniqueSet.addAll(invitedList);
					// The group call is declined over SIP with the reason "DECLINED", using the
					// session id and the remote address from the configuration.
					mSipVoipManager.declineCall(sessionId, extraInfo, callingURL);
				}
			}

			return;

		case Action.AUTHENTIFICATION_REQUEST_SUCCESS_COMPLETED:
			// Geolocation is launched after authentication only when no geolocation request is
			// already queued in the SIP manager.
			if (!mSipManager.didQueueContainGeolocRequest()) {
				mGeolocManager.launchGeolcation(GeolocManager.ON_AUTHENTIFICATION_SUCCES_GEOLOCATION);
			}
			break;
		case Action.SUBSCRIBER_DATA_REQUEST_RECEIVED:
			mGeolocManager.launchGeolcation(GeolocManager.ON_REQUEST_GEOLOCATION);
			break;
		case Action.LOCATION_COULD_BE_SENT_CHANGE:
			handleLocationCouldBeSent();
			return;
		// Placement does not matter in a Java switch: the cases after default still match their
		// own values, and default only catches the rest.
		default:
			break;

		case Action.ANSWERED_VOIP_SESSION_RECEIVED:
			if (data != null) {
				// data must be a Pair of two strings, both passed to the VoIP manager; a null data
				// skips the call but still forwards the event.
				Pair<String, String> pair = (Pair<String, String>) data;
				mSipVoipManager.handleAnsweredSessionFromOtherDevice(pair.first, pair.second);
			}
			break;

		case Action.CONFIGURATION_REQUEST_RECEIVED:
			// Applies the global VoIP configuration and returns, so this event is never forwarded
			// to observers.
			mVoipStackManager.setGlobalConfiguration();
			return;
		}
		// we update the UI after handling the event
		mActionObservable.notifyChanged(eventState, data);

	}

	/**
	 * When the location may be sent, geolocation starts only if the stored SubscriberDataStatus
	 * equals ON_TRACKING; any other status does nothing. When it may not be sent, running
	 * geolocation is aborted.
	 */
	public void handleLocationCouldBeSent() {
		if (SmartMsPreference.getInstance(SmartMsApplication.getContext()).locationCouldBeSend()) {
			long currentSubscriberDataStatus = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getLong(
					"SubscriberDataStatus", 0);
			if (currentSubscriberDataStatus == CUGParameter.SubscriberDataStatusEnum.ON_TRACKING.getValue()) {
				mGeolocManager.launchGeolcation(GeolocManager.SELECT_MODE);
			}
		} else {
			// location may not be sent: stop geolocation
			mGeolocManager.abortGeoloc();
		}
	}

	public void handleOutgoingCall(ArrayList<PhoneItem> recipientList, ArrayList<ContactItem> contactRecipients, String type,
			String sessionHashInfo) {
		mSipVoipManager.handleOutGoingCall(recipientList, contactRecipients, type, sessionHashInfo);
	}

	public void connectToChannel(long channelId, SwToggleButton.ToggleCallBack mToggleCallBack) {

		// connect to channel via Sip request
		mSipVoipManager.startVoipChannel(channelId, mToggleCallBack);

	}

	/**
	 * Entrances 11 and 12 are passed through to the SIP VoIP manager, 13 returns the waiting
	 * call's session, and any other value logs and returns null.
	 */
	public VoipSessionConfiguration getCurrentVoipConfiguration(int entrance) {

		VoipSessionConfiguration mCurrentVoipSessionConfiguration = null;
		switch (entrance) {
		case 11:
		case 12:
			mCurrentVoipSessionConfiguration = mSipVoipManager.getCurrentVoipSessionConfiguration(entrance);

			break;
		case 13:
			mCurrentVoipSessionConfiguration = mWaitingCallManager.getWaitingVoipSession();
			break;

		default:
			Logger.d(TAG, "getCurrentVoipConfiguration return null because entranceType = " + entrance);
			break;
		}

		return mCurrentVoipSessionConfiguration;
	}

	public void rejectWaitingCall() {
		// The waiting call is declined as busy and logged as a missed call before its popup is
		// dismissed.
		cancelReceivedCallWithReasonBusy(mWaitingCallManager.getWaitingVoipSession());
		mWaitingCallManager.dismissPopupWaitingCall();
	}

	public boolean existWaitingCall() {
		return mWaitingCallManager.existWaitingCall();
	}

	public void dismissWaitingCallPopup() {
		mWaitingCallManager.dismissPopupWaitingCall();
	}

	public void showWaitingCallPopup(VoipSessionConfiguration mVoipSessionConfiguration) {
		mWaitingCallManager.showPopupWaitingCall(mVoipSessionConfiguration);
	}

	public void handleWaitingCallBecomeCurrentIncommingCall(VoipSessionConfiguration mVoipSessionConfiguration) {
		mSipVoipManager.handleWaitingCallBecomeCurrentIncommingCall(mVoipSessionConfiguration);
	}

	/**
	 * The SIP connection is reset before the login manager logs out, so no request goes out on the
	 * old connection after the account is cleared.
	 */
	public void logOut() {
		// Disallow connection to the Sip account
		mSipManager.resetSipConnection();

		// Disable sip account and clear preferences
		mLoginManager.logout();
	}

	public void handleFailedAuthentification(Object error) {
		/*
		 * We handle the authentication failure by canceling the automatic
		 * retry, and letting the login manager handle it
		 */
		mRetryManager.cancelRetry();
		// Retries are cancelled before the login manager sees the failure, so an automatic
		// reconnection cannot interfere with its handling.
		mLoginManager.handleAuthenticationFail(error);
	}

	public void purgeMessages() {
		/*
		 * Purge messages according to the actual preference
		 */
		mDataSyncEngine.deleteMessagePeriodically();
	}

	/**
	 * true broadcasts CLOSE_ALL_ACTIVITY; false broadcasts RETURN_TO_LOGIN, as
	 * NETWORK_STATUS_CHANGE does when the SIM card is missing.
	 */
	public void closeApplications(boolean isClosingApplication) {
		if (isClosingApplication) {
			mActionObservable.notifyChanged(Action.CLOSE_ALL_ACTIVITY, null);
		} else {
			mActionObservable.notifyChanged(Action.RETURN_TO_LOGIN, null);
		}
	}

	/**
	 * Observers registered here receive every event that onChanged forwards and every
	 * broadcastAction call.
	 */
	public void registerObserver(ActionObserver observer) {
		mActionObservable.registerObserver(observer);
	}

	public void unregisterObserver(ActionObserver observer) {
		mActionObservable.unregisterObserver(observer);
	}

	public void broadcastAction(int state, Object data) {
		// Notify registered observers about the state change
		mActionObservable.notifyChanged(state, data);
	}

	/**
	 * Verifies if the device accounts synced.
	 *
	 * @return true, if the device accounts synced
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public boolean deviceAccountsSynced() {

		boolean synced = false;

		List<SyncInfo> synks;

		// Returns true as soon as any account on the device matches the account of a sync
		// currently running, otherwise false, including when there are no accounts.
		AccountManager accMgr = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = accMgr.getAccounts();

		if (accounts != null && accounts.length > 0) {

			for (Account account : accounts) {

				// Before Honeycomb the platform reports at most one current sync, so the list is
				// built from getCurrentSync; it is rebuilt for every account in the loop.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					synks = new ArrayList<SyncInfo>(1);
					SyncInfo si = ContentResolver.getCurrentSync();
					if (si != null) {
						synks.add(si);
					}
				} else {
					synks = ContentResolver.getCurrentSyncs();
				}

				if (!synks.isEmpty()) {

					for (SyncInfo si : synks) {
						String synkedAccName = si.account.name;

						Logger.d(TAG, "Sync account name = " + synkedAccName);

						// Only account names are compared, not account types.
						if (account.name.equals(synkedAccName)) {
							return true;
						}
					}
				}

			}

		}
		return synced;
	}

	// *************************************************************************
	// Compose SipEvent wrapper methods
	// *************************************************************************

	public BaseTransaction findTransaction(String tag) {
		// Looks up an HTTP transfer by the tag sendNetMessage used, which is the message uuid.
		return mHttpManager.getTransaction(tag);
	}

	public void sendMessage(List<PhoneItem> phoneRecipients, List<ContactItem> businessGroupRecipients,
			BaseMessage message, boolean isHighPriority, String replaceMgm) {
		Logger.d(TAG, "sendMessage " + isHighPriority + " " + replaceMgm);
		mSmartMSSender.sendMessage(phoneRecipients, businessGroupRecipients, message, isHighPriority, replaceMgm);
	}

	public void showUpdateClientDialog() {
		mLoginManager.handleUpdateClientDialog();

	}

	public void resendMessage(BaseMessage mgmMessage, List<PhoneItem> phoneRecipients, List<ContactItem> businessGroupRecipients) {
		mSmartMSSender.resendMessage(mgmMessage, phoneRecipients, businessGroupRecipients);
	}

	public void getNewMessages() {
		mSmartMSSender.requestNewMessages();
	}

	public void deleteAttachments(List<BaseAttachment> pendingDeleteList) {
		mSmartMSSender.requestDeleteAttachments(pendingDeleteList);
	}

	@Override
	public void sendMessageToServer(RequestHolder holder) {
		// SmartMSSender hands its built requests back here, so all its traffic goes through the
		// same routing in sendNetMessage.
		sendNetMessage(holder);
	}

	public void sendDeleteMessageRequest(MgmMessage message) {
		// A null message is ignored; the thread and read-status wrappers below pass their
		// arguments through unchecked.
		if (message != null) {
			mWebChatSyncManager.sendDeleteMessageRequest(message);
		}
	}

	public void sendDeleteThreadRequest(ThreadItem threadItem) {
		mWebChatSyncManager.sendDeleteThreadRequest(threadItem);
	}

	public void sendSynReadMessage(List<String> MgmMessagesUUIDList) {
		mWebChatSyncManager.sendSynReadMessage(MgmMessagesUUIDList);
	}

	public void sendDeleteAttachmentRequest(String attachmentServerId) {
		if (StringUtil.isEmpty(attachmentServerId)) {
			Logger.d(TAG, "sendDeleteAttachmentRequest : attachmentServerId is empty");
			return;
		}

		// A null or empty server id is logged and dropped before this point. The delete holder
		// carries no callback or parser, while the cancel request below gets a ResultCallBack with
		// an IdemParser.
		DeleteAttachmentRequest request = new DeleteAttachmentRequest(this, attachmentServerId);
		RequestHolder<?, ?> holder = new RequestHolder<String, String>(request, null, null);
		mSipManager.addRequest(holder);
	}

	public void sendCancelAttachmentRequest(String attachmentServerId) {
		if (StringUtil.isEmpty(attachmentServerId)) {
			Logger.d(TAG, "sendCancelAttachmentRequest : attachmentServerId is empty");
			return;
		}

		CancelAttachmentRequest request = new CancelAttachmentRequest(this, attachmentServerId);
		ResultCallBack<String, String> netCallBack = new ResultCallBack<String, String>();
		BaseParser<String, String> parser = new IdemParser();
		RequestHolder<?, ?> holder = new RequestHolder<String, String>(request, netCallBack, parser);
		mSipManager.addRequest(holder);
	}

	/**
	 * Starts a call from the configuration returned for entranceType: entrances 11 and 13 are
	 * handled as incoming sessions, every other value as outgoing. Either way a call-log entry is
	 * written, its thread views are refreshed and the stack is started.
	 */
	public void startVoip(int entranceType) {

		// get current voip configuration
		VoipSessionConfiguration mVoipSessionConfiguration = getCurrentVoipConfiguration(entranceType);
		// The configuration is used without a null check, so callers must pass an entrance type
		// for which getCurrentVoipConfiguration returns a configuration.
		Configuration configuration = mVoipSessionConfiguration.getSessionConfigaration();
		VoipParticipantList participants = mVoipSessionConfiguration.getVoipParticipantList();
		String receptionTime = mVoipSessionConfiguration.getRecipientTime();
		int incomingOutgoingStatus = -1;

		// determining the type of the call
		if (entranceType != 11 && entranceType != 13) {
			incomingOutgoingStatus = VoipStackManager.SESSION_OUTGOING;
			// Writes the outgoing call entry and returns its local id; when that id is non-empty
			// it is stored on the configuration before the stack receives it.
			String voipLocalId = new VoipHelperTask(getApplicationContext(), null, configuration).execute(VoipMessage.OUTGOING);
			if (!StringUtil.isEmpty(voipLocalId)) {
				configuration.localId = voipLocalId;
				mVoipSessionConfiguration.setSessionConfigaration(configuration);
				VoipSessionDataProvider mVoipSessionDataProvider = VoipSessionDataProvider.getInstance(getApplicationContext());
				VoipSessionItem mVoipSessionItem = mVoipSessionDataProvider.getVoipSessionByLocalId(voipLocalId);
				String threadID = mVoipSessionItem.getThreadId();
				broadcastAction(Action.THREAD_NEED_REFRESH, null);
				broadcastAction(Action.MESSAGE_NEED_REFRESH, threadID);

			}
		} else {
			incomingOutgoingStatus = VoipStackManager.SESSION_INCOMING;
			// For incoming sessions the reception time is passed to the helper task, and the
			// returned local id is stored even when empty.
			String localId = new VoipHelperTask(getApplicationContext(), receptionTime, configuration).execute(VoipMessage.INCOMING);
			configuration.localId = localId;
			VoipSessionDataProvider mVoipSessionDataProvider = VoipSessionDataProvider.getInstance(getApplicationContext());
			VoipSessionItem mVoipSessionItem = mVoipSessionDataProvider.getVoipSessionByLocalId(localId);
			if (mVoipSessionItem != null) {
				String threadID = mVoipSessionItem.getThreadId();
				broadcastAction(Action.THREAD_NEED_REFRESH, null);
				broadcastAction(Action.MESSAGE_NEED_REFRESH, threadID);
			}

		}

		// Both branches above assign a status, so the stack is always started.
		if (incomingOutgoingStatus != -1) {
			mVoipStackManager.voipCall(configuration, participants, incomingOutgoingStatus, receptionTime);
		} else {
			Logger.w(TAG, " could not start voip with entrance type =" + incomingOutgoingStatus);
		}

	}

	/**
	 * @param UiStopState
	 *            the client stop reason
	 * @param stackStopReason
	 *            the stack stop reason
	 */
	public void stopVoip(int UiStopState, int stackStopReason) {
		Logger.d("VOIP_Call|" + TAG, "Stop from MainService with stack reason : " + stackStopReason);
		mVoipStackManager.stopVoip(UiStopState, stackStopReason);
	}

	/**
	 * Records the current outgoing call, taken from entrance 12, with END_CALL_STATUS_SUCCESS and
	 * refreshes its thread views; nothing is recorded when the helper task returns an empty id.
	 */
	public void saveCanceledOutgoinCall() {
		// get current voip configuration
		VoipSessionConfiguration mVoipSessionConfiguration = getCurrentVoipConfiguration(12);
		Configuration configuration = mVoipSessionConfiguration.getSessionConfigaration();
		String voipLocalId = new VoipHelperTask(getApplicationContext(), null, configuration).execute(VoipMessage.OUTGOING);
		if (!StringUtil.isEmpty(voipLocalId)) {
			VoipSessionDataProvider mVoipSessionDataProvider = VoipSessionDataProvider.getInstance(getApplicationContext());
			VoipSessionItem mVoipSessionItem = mVoipSessionDataProvider.getVoipSessionByLocalId(voipLocalId);
			ContentValues mContentValues = new ContentValues();
			mContentValues.put("end_call_status", VoipSessionItem.END_CALL_STATUS_SUCCESS);
			VoipSessionDataProvider.getInstance(this).updateVoipSession(mVoipSessionItem, mContentValues);
			String threadID = mVoipSessionItem.getThreadId();
			broadcastAction(Action.THREAD_NEED_REFRESH, null);
			broadcastAction(Action.MESSAGE_NEED_REFRESH, threadID);
		}
	}

	public String getFloorOwner() {
		return mVoipStackManager.getPocFloorOwner();
	}

	public boolean isPocTalking() {
		return mVoipStackManager.isPocTalking();
	}

	public PhoneItem retrievePocFloorOwnerPhoneItem() {
		return mVoipStackManager.retrievePocFloorOwnerPhoneItem();
	}

	public boolean sendPocMessage() {
		return mVoipStackManager.requestMediaBurst();
	}

	public boolean endPocMessage() {
		return mVoipStackManager.releaseMediaBurst();
	}

	/**
	 * @return a boolean indicating the mute state :
	 *         <ul>
	 *         <li>true if the microphone is muted</li>
	 *         <li>false if not</li>
	 *         </ul>
	 */
	public boolean isMuteVoip() {
		return mVoipStackManager.isMute();
	}

	/**
	 * Call this method to make call silent.
	 */
	public boolean muteVoip() {
		return mVoipStackManager.mute();
	}

	/**
	 * Call this method to make call normal.
	 */
	public boolean unMuteVoip() {
		return mVoipStackManager.unMute();
	}

	/**
	 * Declines the incoming call over SIP as "DECLINED", logs it as an incoming entry, points the
	 * stack at that entry's local id, stops the stack with DECLINED and then promotes any waiting
	 * call.
	 */
	public void cancelReceivedCallWithReasonDeclined(VoipSessionConfiguration mVoipSessionConfiguration) {
		if (mVoipSessionConfiguration != null) {
			Configuration voipConfigaration = mVoipSessionConfiguration.getSessionConfigaration();
			if (voipConfigaration != null) {
				String sessionId = voipConfigaration.sessionId;
				String callingURL = voipConfigaration.remoteIp;
				String extraInfo = "DECLINED";
				mSipVoipManager.declineCall(sessionId, extraInfo, callingURL);
				String localId = new VoipHelperTask(getApplicationContext(), mVoipSessionConfiguration.getRecipientTime(),
						mVoipSessionConfiguration.getSessionConfigaration()).execute(VoipMessage.INCOMING);
				VoipSessionDataProvider mVoipSessionDataProvider = VoipSessionDataProvider.getInstance(getApplicationContext());
				VoipSessionItem mVoipSessionItem = mVoipSessionDataProvider.getVoipSessionByLocalId(localId);
				if (mVoipSessionItem != null) {
					String threadID = mVoipSessionItem.getThreadId();
					broadcastAction(Action.THREAD_NEED_REFRESH, null);
					broadcastAction(Action.MESSAGE_NEED_REFRESH, threadID);
				}
				mVoipStackManager.setLocalId(localId);
				mVoipStackManager.stopVoip(VoipSessionItem.DECLINED, Stack.STOP_DISCONNECTION);
				mWaitingCallManager.doWaitingCallBecomeCurrentCall();
			}
		}
	}
	
	/**
	 * Declines over SIP as "BUSY" and logs the call as missed. If the stack is still initializing
	 * this same incoming session, it is first reset to idle, the call screen is closed and the
	 * stack is stopped.
	 */
	public void cancelReceivedCallWithReasonBusy(VoipSessionConfiguration mVoipSessionConfiguration) {
		if (mVoipSessionConfiguration != null) {
			Configuration voipConfigaration = mVoipSessionConfiguration.getSessionConfigaration();
			if (voipConfigaration != null) {
				String extraInfo = "BUSY";
				String sessionId = voipConfigaration.sessionId;
				String callingURL = voipConfigaration.remoteIp;
				mSipVoipManager.declineCall(sessionId, extraInfo, callingURL);
				if (mVoipStackManager.getCallStatus() == VoipStackManager.STATUS_INIT
						&& mVoipStackManager.getCurrentSessionIncomingOutgoingStatus() == VoipStackManager.SESSION_INCOMING) {
					VoipSessionConfiguration mResultVoipSessionConfiguration = getCurrentVoipConfiguration(11);
					if (mResultVoipSessionConfiguration != null) {
						Configuration voipConfigarationGetedFromService = mResultVoipSessionConfiguration.getSessionConfigaration();
						if (voipConfigarationGetedFromService != null) {
							// if the user is still trying to call this one,
							// close trying
							if (sessionId.equals(voipConfigarationGetedFromService.sessionId)) {
								// The stack status is forced to idle before the screen closes, so
								// observers reading the status afterwards do not see a live call.
								mVoipStackManager.changeStackStatus(VoipStackManager.STATUS_IDLE, VoipStackManager.SESSION_INCOMING);
								broadcastAction(Action.CLOSE_VOIP_ACTIVITY, null);
								mVoipStackManager.stopVoipStackNotAlive();
							}
						}
					}
				}
				String localId = new VoipHelperTask(getApplicationContext(), mVoipSessionConfiguration.getRecipientTime(),
						mVoipSessionConfiguration.getSessionConfigaration()).execute(VoipMessage.MISSED_CALL);
				VoipSessionDataProvider mVoipSessionDataProvider = VoipSessionDataProvider.getInstance(getApplicationContext());
				VoipSessionItem mVoipSessionItem = mVoipSessionDataProvider.getVoipSessionByLocalId(localId);
				if (mVoipSessionItem != null) {
					String threadID = mVoipSessionItem.getThreadId();
					broadcastAction(Action.THREAD_NEED_REFRESH, null);
					broadcastAction(Action.MESSAGE_NEED_REFRESH, threadID);
				}
			}
		}
	}

	public boolean inviteNewParticipants(String newNumbers, String sessionId) {
		return mVoipStackManager.inviteNewParticipants(newNumbers, sessionId);
	}

	/**
	 * Send add contact to the conversation to the display sip server
	 * 
	 * @param phoneList
	 * @param businessGroupList
	 * @param addFromVoipConversation
	 */
	public void sendAddContactDisplayMessage(List<PhoneItem> phoneList, List<ContactItem> businessGroupList,
			boolean addFromVoipConversation) {
		mSipVoipManager
				.sendAddContactDisplayMessage(phoneList, businessGroupList, addFromVoipConversation);
	}

	/**
	 * Called from initialize when the keep-Wi-Fi setting is on; onDestroy calls the matching
	 * unregister in all cases.
	 */
	public void registerScreenOnOffReceiver() {
		mScreenOnOffManager.initScreenOnOffReceiver();
	}

	public void unregisterScreenOnOffReceiver() {
		mScreenOnOffManager.unregisterScreenOnOffReceiver();
	}

}
