/*
 * Coordinates VoIP call setup between incoming server notifications, the shared VoipStackManager
 * call state and the call screens. An incoming call is stored in mIncomingVoipSessionConfiguration
 * and moves the stack to INIT. The stack is then asked whether the session is still alive, and
 * onAliveResponse either opens the call screen through startIncomingCall or resets the stack to
 * IDLE. Outgoing calls and channel sessions build a Configuration, store it in
 * mOutgoingVoipSessionConfiguration, switch the stack to INIT/OUTGOING and start an activity.
 * Activities read the stored configuration back through getCurrentVoipSessionConfiguration with
 * key 11 for incoming or 12 for outgoing. Hidden MgmMessage "display messages" announce the
 * participants, creating or updating conversation threads as needed.
 */
package com.dormeren.smartms.service;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.helper.VoipHelperTask;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.VoipChannelDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipManager;
import com.dormeren.smartms.network.sip.parser.BaseParser;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.parser.MessageParser;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.GetNewMessagesRequest;
import com.dormeren.smartms.network.sip.request.outgoing.VoipSessionRefusedRequest;
import com.dormeren.smartms.network.voip.VoipEventParams;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.activity.CallActivity;
import com.dormeren.smartms.ui.activity.ChannelActivity;
import com.dormeren.smartms.ui.activity.WalkieTalkieActivity;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.util.CompatibilityUtil;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.ScreenLockManager;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Implements AliveListener so that the answer to the isSessionAlive request sent in
 * handleInCommingCall comes back to onAliveResponse.
 */
public class SipVoipManager implements VoipStackManager.AliveListener {
	private static final String TAG = Logger.getTagForClass(SipVoipManager.class);

	/**
	 * Used to start activities, send messages and network requests, and manage the waiting-call
	 * popup; it is fixed by the first getInstance call.
	 */
	private final TOTRMainService mService;
	private final ActionObservable mActionObservable;
	/**
	 * Last incoming session, assigned only in handleInCommingCall and
	 * handleWaitingCallBecomeCurrentIncommingCall. No method here clears it, so it keeps the
	 * previous call until the next incoming one overwrites it. startIncomingCall and
	 * onAliveResponse dereference it, so it must be set before they run.
	 */
	private VoipSessionConfiguration mIncomingVoipSessionConfiguration;
	/**
	 * Last outgoing call or channel session, assigned in handleOutGoingCall and connectToChannel
	 * and returned for entrance key 12.
	 */
	private VoipSessionConfiguration mOutgoingVoipSessionConfiguration;

	/**
	 * volatile so that the double-checked locking in getInstance never publishes a partly
	 * constructed instance to another thread.
	 */
	private static volatile SipVoipManager mInstance;

	/**
	 * SUCCESS is the code passed to VoipHelperTask when a session answered on another device is
	 * recorded.
	 */
	private static final int SUCCESS = 0;
	private static final int ERROR = 1;
	private static final int FAIL = 2;

	private SipVoipManager(TOTRMainService service, ActionObservable actionObservable) {
		mService = service;
		mActionObservable = actionObservable;
	}

	/**
	 * Double-checked locking: the lock is taken only while no instance exists. The arguments are
	 * used only by the first call; later calls return the existing instance and ignore whatever
	 * service and observable they pass.
	 */
	public static SipVoipManager getInstance(TOTRMainService service, ActionObservable actionObservable) {
		if (mInstance == null) {
			synchronized (SipVoipManager.class) {
				if (mInstance == null) {
					mInstance = new SipVoipManager(service, actionObservable);
				}
			}
		}

		return mInstance;
	}

	/**
	 * handle in comming call received from server
	 * 
	 * @param data
	 *          VoipSessionConfiguration
	 */
	public void handleInCommingCall(Object data) {
		// On Gingerbread devices no incoming call is processed: the only action is dropping the
		// wake-lock hold, so the call is ignored.
		if (CompatibilityUtil.isGingerBreadVersion())
			// allow the GCM wake lock to be released
			MessagesWaitingManager.getInstance(SmartMsApplication.getContext()).setShouldNotReleaseGCMWakelock(false);
		else {
			// The caller must pass a VoipSessionConfiguration; any other type fails here with a
			// ClassCastException.
			final VoipSessionConfiguration voipSessionConfiguration = (VoipSessionConfiguration) data;

			VoipParticipantList voipParticipantList = voipSessionConfiguration.getVoipParticipantList();
			Configuration conf = voipSessionConfiguration.getSessionConfigaration();
			Logger.d("VOIP_SIP|" + TAG + "-swTo", "handleInCommingCall : conf.swTo = " + conf.swTo);
			String receptionTime = voipSessionConfiguration.getRecipientTime();

			int callStatus = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();
			// Only an idle stack starts a fresh incoming setup. Any other status means a call is
			// already being set up or running, and the new one becomes a waiting call.
			if (callStatus == VoipStackManager.STATUS_IDLE) {

				Logger.d("VOIP_SIP|" + TAG, "handleInCommingCall when status IDLE => check is alive request");

				// The status goes to INIT before the alive request is sent, so a second invitation
				// arriving meanwhile sees a non-idle stack and takes the waiting-call branch.
				VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_INIT, VoipStackManager.SESSION_INCOMING);
				// A new configuration object is stored because onAliveResponse and
				// startIncomingCall read it later, after this method has returned.
				mIncomingVoipSessionConfiguration = new VoipSessionConfiguration(conf, voipParticipantList, receptionTime);
				VoipStackManager.getInstance(SmartMsApplication.getContext()).clearEventHandler();
				// ask the stack whether the session is still alive
				boolean isAliveRequestSent = VoipStackManager.getInstance(SmartMsApplication.getContext()).isSessionAlive(conf,
						this);
				Logger.d(TAG, "isAliveRequestSent : " + isAliveRequestSent);
				// When the request could not be sent, no onAliveResponse will ever arrive, so
				// everything set above is undone: the wake lock is released and the stack returns
				// to IDLE.
				if (!isAliveRequestSent) {
					// allow the GCM wake lock to be released
					MessagesWaitingManager.getInstance(SmartMsApplication.getContext()).setShouldNotReleaseGCMWakelock(false);
					VoipStackManager.getInstance(SmartMsApplication.getContext()).clearEventHandler();
					VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_IDLE, VoipStackManager.SESSION_INCOMING);
				}

				// another incomming / outgoing call in progress
			} else {
				// allow the GCM wake lock to be released
				MessagesWaitingManager.getInstance(SmartMsApplication.getContext()).setShouldNotReleaseGCMWakelock(false);
				// At most one waiting call is kept: a second one is refused as busy, otherwise the
				// first is offered in the waiting-call popup.
				if (mService.existWaitingCall()) {
					Logger.d("VOIP_WAITING_CALL|" + TAG,
							"VOIP_INCOMMING_WAITING_CALL : another waiting call => reject call ");
					mService.cancelReceivedCallWithReasonBusy(voipSessionConfiguration);
				} else {
					mService.showWaitingCallPopup(voipSessionConfiguration);
				}
			}
		}
	}

	/**
	 * Promotes a waiting call to the current incoming call. Unlike handleInCommingCall, it skips
	 * the alive check and goes straight to startIncomingCall. It does nothing on Gingerbread
	 * devices or when the stack is not IDLE.
	 */
	public void handleWaitingCallBecomeCurrentIncommingCall(Object data) {

		if (!CompatibilityUtil.isGingerBreadVersion()) {
			final VoipSessionConfiguration voipSessionConfiguration = (VoipSessionConfiguration) data;

			VoipParticipantList voipParticipantList = voipSessionConfiguration.getVoipParticipantList();
			Configuration conf = voipSessionConfiguration.getSessionConfigaration();
			String receptionTime = voipSessionConfiguration.getRecipientTime();

			int callStatus = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();
			if (callStatus == VoipStackManager.STATUS_IDLE) {

				VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_INIT, VoipStackManager.SESSION_INCOMING);
				mIncomingVoipSessionConfiguration = new VoipSessionConfiguration(conf, voipParticipantList, receptionTime);
				startIncomingCall();
			}
		}
	}

	/**
	 * handle call received from server
	 */
	private void startIncomingCall() {
		// The audio mode reveals a call held by another app, such as a cellular call. Ringing,
		// in-call and in-communication modes all count as busy.
		AudioManager audioManager = (AudioManager) SmartMsApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
		int modeAudioManager = audioManager.getMode();
		Logger.d("VOIP_AUDIO|" + TAG, "startIncomingCall : modeAudioManager = " + modeAudioManager);
		boolean isAnotherCallInProgress = (modeAudioManager == AudioManager.MODE_IN_COMMUNICATION
				|| modeAudioManager == AudioManager.MODE_IN_CALL || modeAudioManager == AudioManager.MODE_RINGTONE);

		// Reads the configuration stored by the caller of this method; it must be non-null here.
		VoipParticipantList voipParticipantList = mIncomingVoipSessionConfiguration.getVoipParticipantList();
		PhoneItem caller = voipParticipantList.getCallerPhoneItem();
		Configuration conf = mIncomingVoipSessionConfiguration.getSessionConfigaration();
		// A call without a caller phone item opens no screen and refuses nothing; only the wake
		// lock is released below.
		if (caller != null) {
			String number = caller.getInternationalNumber();

			// The stack is still in INIT from the caller and no other audio call is active, so the
			// call is shown on screen.
			if (VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus() == VoipStackManager.STATUS_INIT
					&& !isAnotherCallInProgress) {
				Logger.d(TAG, "received a call from : " + number);
				ScreenLockManager.getInstance(SmartMsApplication.getContext()).turnScreenOn();
				// A "live" session uses CallActivity; any other session type, e.g. "PoC", uses
				// WalkieTalkieActivity.
				Intent intent = new Intent(mService, conf.sessionType.equals("live") ? CallActivity.class
						: WalkieTalkieActivity.class);
				// 11 is the same key that getCurrentVoipSessionConfiguration maps to the incoming
				// configuration.
				intent.putExtra("data_call", 11);
				// NEW_TASK is needed because the activity is started from a service context, not
				// from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mService.startActivity(intent);
			} else if (VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus() == VoipStackManager.STATUS_INIT
					&& isAnotherCallInProgress) {
				Logger.d("VOIP_AUDIO|" + TAG, "startIncomingCall : another call is in progress => reject call ");
				mService.cancelReceivedCallWithReasonBusy(mIncomingVoipSessionConfiguration);
			} else {
				Logger.d("VOIP_WAITING_CALL|" + TAG, "VOIP_INCOMMING_CALL : is a waiting call");
				if (mService.existWaitingCall()) {
					Logger.d("VOIP_WAITING_CALL|" + TAG,
							"VOIP_INCOMMING_WAITING_CALL : another waiting call => reject call ");
					mService.cancelReceivedCallWithReasonBusy(mIncomingVoipSessionConfiguration);
				} else {
					mService.showWaitingCallPopup(mIncomingVoipSessionConfiguration);
				}
			}

		} else {
			Logger.e(TAG, "startIncomingCall : Received a call from anonymous number !");
		}
		// allow the GCM wake lock to be released
		MessagesWaitingManager.getInstance(SmartMsApplication.getContext()).setShouldNotReleaseGCMWakelock(false);
	}

	/**
	 * connect to remote side ( recipient or group)
	 * 
	 * @param phoneList
	 * @param contactList
	 * @param sessionType
	 * @param threadId
	 */
	public void handleOutGoingCall(ArrayList<PhoneItem> phoneList, ArrayList<ContactItem> contactList, String sessionType,
			String threadId) {

		// Null lists are treated as empty so that the size checks below work.
		if (phoneList == null) phoneList = new ArrayList<PhoneItem>();
		if (contactList == null) contactList = new ArrayList<ContactItem>();

		// With no recipient and no group, nothing happens.
		if (phoneList.size() != 0 || contactList.size() != 0) {
			int callStatus = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();

			int countPhoneItem = phoneList.size();
			int countGroupContact = contactList.size();

			if (callStatus == VoipStackManager.STATUS_IDLE) {
				// live calls are only allowed with a single recipient
				if (!"live".equals(sessionType) || (countPhoneItem + countGroupContact) <= 1) {
					ThreadItem voipDisplayMessageThread = null;
					MgmMessage voipDisplayMessage = null;
					String threadGroupId = null;

					// A group conversation is used when more than one phone or any contact group
					// is called. The counts are taken before the local user is removed below, so
					// they may include the local user.
					if (countPhoneItem > 1 || countGroupContact > 0) {
						Pair<MgmMessage, ThreadItem> mgmMessageGroupIdPair = initVoipDisplayMessage(phoneList,
								contactList, threadId);
						voipDisplayMessage = mgmMessageGroupIdPair.first;
						voipDisplayMessageThread = mgmMessageGroupIdPair.second;
						// The thread's group id becomes the session group id; it stays null for a
						// single-recipient call.
						threadGroupId = voipDisplayMessageThread.getGroupId();
					}

					String fqdn = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getString(
							"current_fqdn",
							SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);

					// create an outgoing config
					Configuration configuration = new Configuration();
					// An outgoing session starts without a session id.
					configuration.sessionId = null;
					configuration.sessionType = sessionType;
					configuration.sessionMedia = "audio";
					configuration.remoteIp = fqdn;
					if (!StringUtil.isEmpty(threadGroupId)) configuration.sessionGroupId = threadGroupId;

					PhoneItem myPhoneItem = PhoneDataProvider.getInstance(SmartMsApplication.getContext()).getMyPhone();
					// This removes the local user from the caller's own list object, unless that
					// list was null on entry.
					phoneList.remove(myPhoneItem);
					String phoneFqdnList = RecipientUtil.getPhoneNumberWithFQDNSeparated(SmartMsApplication.getContext(),
							phoneList, ",");
					String contactGroupList = RecipientUtil.getGroupIdsWithSeparator(SmartMsApplication.getContext(),
							contactList, ",");
					// The comma goes between the phone part and the group part only when both are
					// non-empty. Example: "111@host" and "g1" give "111@host,g1"; "111@host" and
					// an empty group part give "111@host".
					String separator = ",";
					if (StringUtil.isEmpty(phoneFqdnList)) {
						phoneFqdnList = "";
						separator = "";
					}
					if (StringUtil.isEmpty(contactGroupList)) {
						contactGroupList = "";
						separator = "";
					}
					configuration.swTo = phoneFqdnList + separator + contactGroupList;

					VoipParticipantList voipParticipantList = new VoipParticipantList();

					// add the caller ( Me)
					voipParticipantList.setCallerPhoneItem(myPhoneItem);

					// add all invited recipients from group contact
					Set<PhoneItem> allInvitedPhoneItemSet = new HashSet<PhoneItem>(phoneList);
					for (ContactItem contactItem : contactList) {
						List<PhoneItem> phoneInGroupList = ContactDataProvider.getInstance(SmartMsApplication.getContext())
								.getPhoneNumbersInGroup(contactItem, false);
						if (phoneInGroupList != null) allInvitedPhoneItemSet.addAll(phoneInGroupList);
					}

					ArrayList<PhoneItem> allInvitedPhoneItemList = new ArrayList<PhoneItem>(allInvitedPhoneItemSet);

					// remove me
					allInvitedPhoneItemList.remove(myPhoneItem);

					// set the voip Participant invited
					voipParticipantList.setVoipInvitedParticipant(allInvitedPhoneItemList);

					// Outgoing sessions carry no reception time, unlike the incoming
					// configuration.
					mOutgoingVoipSessionConfiguration = new VoipSessionConfiguration(configuration, voipParticipantList,
							null);

					// get network status
					boolean isNetworkAvailable = NetworkManager.getInstance(SmartMsApplication.getContext())
							.imSendingAvailable();

					// notify there are messagesWaiting => call is waiting the delivery of missing
					// messages
					if (isNetworkAvailable) {
						MessagesWaitingManager messagesWaitingManager = MessagesWaitingManager
								.getInstance(SmartMsApplication.getContext());
						messagesWaitingManager.setMessagesWaiting(true);

						// call getNewMessages
						SipManager sipManager = SipManager.getInstance(SmartMsApplication.getContext());
						GetNewMessagesRequest request = new GetNewMessagesRequest(SmartMsApplication.getContext());
						request.setIsFromGCM(true);

						ResultCallBack<String, String> netCallBack = new ResultCallBack<String, String>();
						BaseParser<String, String> parser = new IdemParser();
						sipManager.addRequest(new RequestHolder<String, String>(request, netCallBack, parser));
					} else if (!isNetworkAvailable && "live".equals(sessionType) && phoneList.size() == 1) {
						showDialogUnauthorizedVoipCallDuToNoNetwork(phoneList.get(0));
						return;
					}
					// change sip mode with out going
					VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_INIT, VoipStackManager.SESSION_OUTGOING);

					Intent outgoingIntent = new Intent(SmartMsApplication.getContext(),
							("live".equals(sessionType)) ? CallActivity.class : WalkieTalkieActivity.class);
					// 12 is the key that getCurrentVoipSessionConfiguration maps to the outgoing
					// configuration.
					outgoingIntent.putExtra("data_call", 12);
					// The extra carries the isNetworkAvailable result computed above.
					outgoingIntent.putExtra("outgoing_call_no_network", isNetworkAvailable);
					outgoingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SmartMsApplication.getContext().startActivity(outgoingIntent);

					if (isNetworkAvailable && (countPhoneItem > 1 || countGroupContact > 0)) {
						// send display message that contains all participant number
						List<PhoneItem> threadphoneList = ThreadDataProvider
								.getInstance(SmartMsApplication.getContext().getApplicationContext())
								.getPhonesItemInThread(voipDisplayMessageThread.getId());

						Logger.d("VOIP_DISPLAY_MESSAGE|" + TAG, "send display message init voip to recipients : "
								+ threadphoneList + " - and contacts : " + contactList);
						String displayMessageUUID = voipDisplayMessage.getUuid();
						// The display message UUID is recorded in VoipCallHandler before sending.
						VoipCallHandler.getInstance(mService).setDisplayMessageUUID(displayMessageUUID);
						Logger.d(TAG, "handleOutGoingCall sendDisplayMessage ==> displayMessageUUID= "
								+ displayMessageUUID);
						mService.sendMessage(threadphoneList, contactList, voipDisplayMessage, false, null);
					}

				}
			} else {
				// A call already in progress only produces a toast; no state changes.
				Toast.makeText(SmartMsApplication.getContext(),
						SmartMsApplication.getContext().getString(R.string.voip_already_in_call), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Show an informative dialog to user informing that the network link is not available
	 * 
	 * @param firstPhoneItem
	 */
	private void showDialogUnauthorizedVoipCallDuToNoNetwork(final PhoneItem firstPhoneItem) {
		// The OK button starts a regular phone call to the given number. The other button only
		// dismisses the dialog.
		AlertDialog dialog = DialogUtil.getStandardDialog(mService, R.string.voip_dialog_network_not_available_title,
				R.string.voip_call_dialog_network_not_available_content, R.string.global_positive,
				R.string.global_negative, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogUtil.DIALOG_OK:
							// start the call activity
							IntentUtil.startCallActivity(SmartMsApplication.getContext(), firstPhoneItem);

							break;

						default:
							break;
						}
					}
				});
		// TYPE_SYSTEM_ALERT lets the dialog appear over other apps, since it is built with the
		// service as context and has no activity window.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();

	}

	/**
	 * Joins a group channel. An idle stack connects at once. An active channel goes through
	 * handleConnectToAnotherChannel. Any other session is stopped first, and the connection is
	 * retried after a delay.
	 */
	public void startVoipChannel(final long groupId, final SwToggleButton.ToggleCallBack toggleCallBack) {
		final int callStatus = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();

		if (callStatus == VoipStackManager.STATUS_IDLE) {
			connectToChannel(groupId, toggleCallBack);
		} else {
			// check if we are already on a voip channel session.
			boolean isAlreadyConnectedToAnotherChannel = VoipStackManager.getInstance(SmartMsApplication.getContext())
					.isChannelSession();
			if (isAlreadyConnectedToAnotherChannel) {

				handleConnectToAnotherChannel(groupId, toggleCallBack);

			} else {
				// if waiting call reject it
				if (mService.existWaitingCall()) {
					mService.rejectWaitingCall();
				}
				switch (callStatus) {
				case VoipStackManager.STATUS_INIT:

					// Outgoing (1) sessions still in setup are stopped. An incoming one is
					// answered as declined.
					if (VoipStackManager.getInstance(SmartMsApplication.getContext()).getCurrentSessionIncomingOutgoingStatus() == VoipStackManager.SESSION_OUTGOING) {
						mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);
					} else {
						// Entrance 11 returns the incoming configuration that is being declined.
						VoipSessionConfiguration oldVoipSession = mService.getCurrentVoipConfiguration(11);
						mService.cancelReceivedCallWithReasonDeclined(oldVoipSession);
					}
					break;
				// An outgoing call still ringing is cancelled, while an incoming one that is being
				// set up is disconnected.
				case VoipStackManager.STATUS_CALLING:
					if (VoipStackManager.getInstance(SmartMsApplication.getContext()).getCurrentSessionIncomingOutgoingStatus() == VoipStackManager.SESSION_OUTGOING) {
						mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);
					} else {
						mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
					}

					break;
				case VoipStackManager.STATUS_INCALL:
					mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
					break;
				default:
					break;
				}
				// Runs connectToChannel on the handler's thread after the delay.
				Runnable timerWaiting = new Runnable() {

					@Override
					public void run() {
						connectToChannel(groupId, toggleCallBack);
					}
				};

				// connect to the channel once the current session has been stopped
				Handler handler = new Handler();
				handler.postDelayed(timerWaiting, 1000L);
			}

		}
	}

	/**
	 * Builds a "PoC" session for a contact group and opens ChannelActivity. Example: groupId 42
	 * gives sessionId and swTo "group:42" and localId "42". handleConnectToAnotherChannel later
	 * reads that localId back as the group id.
	 */
	private void connectToChannel(final long groupId, final SwToggleButton.ToggleCallBack toggleCallBack) {

		String fqdn = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getString(
				"current_fqdn",
				SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_CURRENT_FQDN);
		String channelSessionId = "group:" + String.valueOf(groupId);
		// create an outgoing config
		Configuration configuration = new Configuration();
		configuration.sessionId = channelSessionId;
		// store groupId in local id
		configuration.localId = String.valueOf(groupId);

		configuration.swTo = channelSessionId;
		configuration.autoReconnect = true;

		configuration.sessionType = "PoC";
		configuration.sessionMedia = "audio";
		configuration.remoteIp = fqdn;

		PhoneItem myPhoneItem = PhoneDataProvider.getInstance(SmartMsApplication.getContext()).getMyPhone();
		VoipParticipantList voipParticipantList = new VoipParticipantList();

		// add the caller ( Me)
		voipParticipantList.setCallerPhoneItem(myPhoneItem);

		// The group contact is looked up by id, and its member phones are fetched from it.
		ContactItem contactItem = ContactDataProvider.getInstance(SmartMsApplication.getContext()).getContactByGroupId(
				groupId);

		List<PhoneItem> listPhoneItems = ContactDataProvider.getInstance(SmartMsApplication.getContext())
				.getPhoneNumbersInGroup(contactItem, false);
		// When the provider returns no list, nothing happens, and toggleCallBack is not called.
		if (listPhoneItems != null) {
			// The local user is removed from the list returned by the provider before copying, so
			// the local user is never invited.
			listPhoneItems.remove(myPhoneItem);
			ArrayList<PhoneItem> participantList = new ArrayList<PhoneItem>(listPhoneItems);

			// Example: a group whose only member is the local user leaves an empty list, and the
			// toggle is told false.
			if (participantList.size() > 0) {
				// set the voip Participant invited
				voipParticipantList.setVoipInvitedParticipant(participantList);

				mOutgoingVoipSessionConfiguration = new VoipSessionConfiguration(configuration, voipParticipantList, null);

				// The activity is started before the stack status switches to INIT/OUTGOING below.
				Intent intent = new Intent(SmartMsApplication.getContext(), ChannelActivity.class);
				intent.putExtra("data_call", 12);

				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				SmartMsApplication.getContext().startActivity(intent);

				// change sip mode with out going
				VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_INIT, VoipStackManager.SESSION_OUTGOING);

				// update isActive field.
				VoipChannelItem voipChannelItem = VoipChannelDataProvider.getInstance(SmartMsApplication.getContext())
						.getVoipChannelBySessionId(String.valueOf(groupId));
				ContentValues contentValues = new ContentValues();
				contentValues.put("active_channel", VoipChannelItem.CHANNEL_ACTIVE);
				VoipChannelDataProvider.getInstance(SmartMsApplication.getContext()).updateVoipChannel(voipChannelItem,
						contentValues);

				if (toggleCallBack != null) {
					toggleCallBack.onResponse(true);
				}
			} else {
				if (toggleCallBack != null) {
					// notify toggleListener that channel has no attended phone number
					toggleCallBack.onResponse(false);
				}
			}
		}
	}

	/**
	 * handle the start of channel session when there is already a running channel session
	 */
	private void handleConnectToAnotherChannel(final long groupId, final SwToggleButton.ToggleCallBack toggleCallBack) {
		// Defaults to true, so the confirmation dialog is shown until the user ticks its checkbox.
		boolean askMeAgain = SmartMsPreference.getInstance(SmartMsApplication.getContext()).getBoolean(
				"setting_ask_me_again_before_switch_channel", true);

		if (askMeAgain) {
			// if set ask me again then show an alert to confirm end of channel
			// to switch to second one
			Configuration configuration = VoipStackManager.getInstance(SmartMsApplication.getContext())
					.getCurrentConfiguration();
			// The current channel's localId holds its group id, set by connectToChannel;
			// Long.valueOf fails if it is not a number.
			String oldGroupId = configuration.localId;

			// When the old id is empty or either group contact is missing, no dialog is shown and
			// toggleCallBack is never called.
			if (!StringUtil.isEmpty(oldGroupId)) {
				ContactItem oldContactGroup = ContactDataProvider.getInstance(SmartMsApplication.getContext())
						.getContactByGroupId(Long.valueOf(oldGroupId));
				ContactItem newContactGroup = ContactDataProvider.getInstance(SmartMsApplication.getContext())
						.getContactByGroupId(groupId);

				if (oldContactGroup != null && newContactGroup != null) {
					String oldContactName = oldContactGroup.getContactName();
					String newContactName = newContactGroup.getContactName();
					// OK stops the current channel and connects at once, without the 1000 ms delay
					// used in startVoipChannel. Cancel tells the toggle false.
					AlertDialog dialogLeaveChannel = DialogUtil.getMessageCheckDialog(
							SmartMsApplication.getContext(),
							SmartMsApplication.getContext().getString(R.string.dialog_leave_channel_title),
							SmartMsApplication.getContext().getString(R.string.dialog_switch_to_other_channel_message,
									oldContactName, newContactName), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogUtil.DIALOG_OK:
										mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
										connectToChannel(groupId, toggleCallBack);
										break;
									case DialogUtil.DIALOG_CANCEL:
										if (toggleCallBack != null) {
											toggleCallBack.onResponse(false);
										}
										break;
									default:
										break;
									}

								}
							}, new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
									// Ticking the box means "don't ask again". The choice is saved
									// as soon as the box changes, whichever button is pressed
									// afterwards.
									boolean askAgain = !isChecked;
									SmartMsPreference.getInstance(SmartMsApplication.getContext()).putBoolean(
											"setting_ask_me_again_before_switch_channel",
											askAgain);
								}
							});
					dialogLeaveChannel.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					// Not cancelable, so the dialog closes only through a button, and the toggle
					// callback runs for both OK and cancel.
					dialogLeaveChannel.setCancelable(false);
					dialogLeaveChannel.show();

				}
			}
		} else {
			// leave channel and switch automatically
			mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
			connectToChannel(groupId, toggleCallBack);
		}
	}

	/**
	 * Return current voip session configuration
	 * 
	 * @param entrance
	 * @return
	 */
	public VoipSessionConfiguration getCurrentVoipSessionConfiguration(int entrance) {
		VoipSessionConfiguration configuration = null;

		switch (entrance) {
		case 11:
			configuration = mIncomingVoipSessionConfiguration;
			break;
		case 12:
			configuration = mOutgoingVoipSessionConfiguration;
			break;
		default:
		}
		return configuration;
	}

	/**
	 * Sends a refusal for the given session through the service's network queue. The callbacks
	 * only log the outcome.
	 */
	public void declineCall(String sessionId, String reason, String remoteIp) {

		Logger.d("VOIP_SIP|" + TAG, "VoipSessionRefusedRequest : outgoing VoipSessionRefused with reason " + reason);

		VoipSessionRefusedRequest request = new VoipSessionRefusedRequest(SmartMsApplication.getContext(), sessionId,
				reason, remoteIp);
		ResultCallBack<Boolean, String> netCallBack = new ResultCallBack<Boolean, String>() {

			@Override
			public void onSuccessed(Boolean result) {
				Logger.d("VOIP_SIP|" + TAG, "send VoipSessionRefusedRequest success");
			}

			@Override
			public void onFailed(String reason) {
				Logger.d("VOIP_SIP|" + TAG, "send VoipSessionRefusedRequest failed");
			}

			@Override
			public void onError(BaseRequest request, int error) {
				Logger.d("VOIP_SIP|" + TAG, "send VoipSessionRefusedRequest error");
			}
		};
		MessageParser parser = new MessageParser();
		RequestHolder<Boolean, String> requestHolder = new RequestHolder<Boolean, String>(request, netCallBack, parser);
		mService.sendNetMessage(requestHolder);
	}

	/**
	 * Sends a display message announcing the participants added to the ongoing voip session. When
	 * added from the voip conversation, a phone with phone thread is replaced by a new group thread
	 * and a group thread gets the new recipients.
	 */
	public void sendAddContactDisplayMessage(List<PhoneItem> addedPhoneList, List<ContactItem> addedContactGroupList,
			boolean addedFromVoipConversation) {

		// Null lists are treated as empty.
		if (addedPhoneList == null) addedPhoneList = new ArrayList<PhoneItem>();
		if (addedContactGroupList == null) addedContactGroupList = new ArrayList<ContactItem>();

		int callStatus = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();

		// Only a session already past INIT, such as a call ringing or in progress, can have
		// participants added.
		if (callStatus != VoipStackManager.STATUS_INIT && callStatus != VoipStackManager.STATUS_IDLE) {
			Configuration configuration = VoipStackManager.getInstance(SmartMsApplication.getContext())
					.getCurrentConfiguration();
			if (configuration != null) {

				// The stack configuration's localId leads to the stored session record, whose
				// threadId identifies the conversation.
				String localId = configuration.localId;
				VoipSessionItem oldVoipSessionItem = VoipSessionDataProvider
						.getInstance(SmartMsApplication.getContext()).getVoipSessionByLocalId(localId);
				if (oldVoipSessionItem != null) {

					String threadId = oldVoipSessionItem.getThreadId();
					ThreadItem oldThreadItem = ThreadDataProvider.getInstance(SmartMsApplication.getContext())
							.getThreadById(threadId);

					if (oldThreadItem != null) {

						// detect phone list
						VoipParticipantList voipParticipantList = VoipStackManager.getInstance(
								SmartMsApplication.getContext()).getVoipParticipantList();
						List<PhoneItem> invitedPhoneList = voipParticipantList.getVoipInvitedParticipant();
						List<PhoneItem> attendingPhoneList = voipParticipantList.getVoipAttendingParticipant();
						// Invited and attending participants are merged, and any added phone
						// already in the session is dropped from the caller's list. Example: added
						// [A, B] with A attending leaves [B].
						Set<PhoneItem> participantSet = new HashSet<PhoneItem>();
						participantSet.addAll(invitedPhoneList);
						participantSet.addAll(attendingPhoneList);

						addedPhoneList.removeAll(participantSet);

						// Added contact groups are not filtered against existing participants.
						if (addedPhoneList.size() != 0 || addedContactGroupList.size() != 0) {

							// The message goes to the session's current thread unless the block
							// below switches to another one.
							String newThreadId = oldThreadItem.getId();

							// if added from conversation change activity group to which
							// message is linked
							if (addedFromVoipConversation) {
								int threadType = oldThreadItem.getThreadType();
								switch (threadType) {

								// in case we are connected to Phone With Phone conv
								case ThreadItem.THREAD_TYPE_ONE_TO_ONE:
									List<PhoneItem> existingPhones = ThreadDataProvider.getInstance(
											SmartMsApplication.getContext()).getPhonesItemInThread(threadId);
									if (existingPhones == null) existingPhones = new ArrayList<PhoneItem>();

									List<PhoneItem> newPhoneParticipants = new ArrayList<PhoneItem>();
									newPhoneParticipants.addAll(existingPhones);
									newPhoneParticipants.addAll(addedPhoneList);

									// Phone ids are joined with spaces, while group contact ids
									// are joined with commas.
									String newRecipientIds = RecipientUtil.getOrderedRecipientSeparated(
											newPhoneParticipants, " ");
									String contactGroupCommaSeperated = ContactUtil.getOrderedSystemContact(
											addedContactGroupList, ",");

									// create new group conversation
									ThreadItem newThread = constructGroupThread(newRecipientIds,
											contactGroupCommaSeperated);
									newThreadId = newThread.getId();

									break;

								// in case we are connected to a group conversation
								case ThreadItem.THREAD_TYPE_GROUP:

									List<PhoneItem> existingGroupPhones = ThreadDataProvider.getInstance(
											SmartMsApplication.getContext()).getPhonesItemInThread(threadId);
									List<ContactItem> existingGroupContactGroups = ThreadDataProvider.getInstance(
											SmartMsApplication.getContext()).getContactsItemInThread(threadId);

									if (existingGroupPhones == null) existingGroupPhones = new ArrayList<PhoneItem>();
									if (existingGroupContactGroups == null)
										existingGroupContactGroups = new ArrayList<ContactItem>();

									List<PhoneItem> newGroupPhoneParticipants = new ArrayList<PhoneItem>();
									List<ContactItem> newGroupcontactGroupParticipants = new ArrayList<ContactItem>();

									newGroupPhoneParticipants.addAll(existingGroupPhones);
									newGroupcontactGroupParticipants.addAll(existingGroupContactGroups);

									newGroupPhoneParticipants.addAll(addedPhoneList);
									newGroupcontactGroupParticipants.addAll(addedContactGroupList);

									String recipientIds = RecipientUtil.getOrderedRecipientSeparated(
											newGroupPhoneParticipants, " ");
									String recipientContactCommaSeperated = ContactUtil.getOrderedSystemContact(
											newGroupcontactGroupParticipants, ",");

									// values to set on the group Thread
									ContentValues values = new ContentValues();

									// An empty result is not written, so the existing column value
									// stays.
									if (!StringUtil.isEmpty(recipientIds)) {
										values.put("recipient_ids", recipientIds);
									}

									if (!StringUtil.isEmpty(recipientContactCommaSeperated))
										values.put("group_contact_ids", recipientContactCommaSeperated);

									ThreadDataProvider.getInstance(SmartMsApplication.getContext()).updateThread(
											oldThreadItem, values);

									// The thread is read back after the update; its id is the same
									// threadId.
									newThreadId = ThreadDataProvider.getInstance(SmartMsApplication.getContext())
											.getThreadById(threadId).getId();
									break;
								default:
									break;
								}
							}

							Logger.d(TAG, "added phone list " + addedPhoneList);
							Logger.d(TAG, "added contact group list " + addedContactGroupList);

							// Groups come first, then phones. Example: "g1" and "111@host" give
							// "g1,111@host"; when one part is empty, the other is used alone.
							String groupBusinessIds = ContactUtil.getGroupBusinessIds(addedContactGroupList, ",");
							String phoneNumberWithFQDN = RecipientUtil.getPhoneNumberWithFQDNSeparated(mService,
									addedPhoneList, ",");
							String addedUsers = null;
							if (StringUtil.isEmpty(groupBusinessIds)) {
								addedUsers = phoneNumberWithFQDN;
							} else if (StringUtil.isEmpty(phoneNumberWithFQDN)) {
								addedUsers = groupBusinessIds;
							} else {
								addedUsers = groupBusinessIds + "," + phoneNumberWithFQDN;

							}

							String uuid = UUID.randomUUID().toString();
							long currentTimeMillis = System.currentTimeMillis();
							String date = String.valueOf(currentTimeMillis);

							// Hidden, already-read outbox message of type VOIP_ADD_CONTACT; both
							// dates are set to the same local time.
							MgmMessage mgmMessage = new MgmMessage();
							mgmMessage._setUuid(uuid);
							mgmMessage._setBoxType(BaseMessage.BOX_TYPE_OUTBOX);
							mgmMessage._setBody(SmartMsApplication.getContext().getString(
									R.string.voip_display_message_update_recipient));
							mgmMessage._setLocalDate(date);
							mgmMessage._setServerDate(date);
							mgmMessage._setThreadId(newThreadId);
							mgmMessage._setVoipDisplayMessageType(MgmMessage.VOIP_ADD_CONTACT);
							mgmMessage._setHidden(true);
							mgmMessage._setRead(true);
							mgmMessage._setAddedUsers(addedUsers);

							// The receivers are the phones and groups stored on the target thread
							// after the changes above, not only the added ones.
							List<PhoneItem> phoneList = ThreadDataProvider.getInstance(
									SmartMsApplication.getContext()).getPhonesItemInThread(newThreadId);
							ArrayList<ContactItem> contactList = ThreadDataProvider.getInstance(
									SmartMsApplication.getContext()).getContactsItemInThread(newThreadId);

							String displayMessageUUID = mgmMessage.getUuid();
							// The UUID is recorded in VoipCallHandler before the message is sent.
							VoipCallHandler.getInstance(mService).setDisplayMessageUUID(displayMessageUUID);
							Logger.d(TAG, "sendAddContactDisplayMessage sendDisplayMessage ==> displayMessageUUID= "
									+ displayMessageUUID);
							mService.sendMessage(phoneList, contactList, mgmMessage, false, null);

						} else {
							// Logged when every added phone was already a participant and no group
							// was added.
							Logger.w(TAG, "problem to send voip invitation => empty phones");
						}
					}
				}
			}
		}
	}

	/**
	 * Method that construct a new group thread
	 * 
	 * @param recipientIds
	 * @param contactGroupCommaSeperated
	 */
	private ThreadItem constructGroupThread(String recipientIds, String contactGroupCommaSeperated) {
		String threadUuid = UUID.randomUUID().toString();
		String groupId = UUID.randomUUID().toString();
		String creationDate = String.valueOf(System.currentTimeMillis());
		ThreadItem threadItem = new ThreadItem();
		threadItem._setComposedAvatar(null);
		threadItem._setDate(creationDate);
		threadItem._setFailedType(ThreadItem.failed_type_none);
		threadItem._setGroupId(groupId);
		threadItem._setGroupName(mService.getString(R.string.voip_walkie_talkie_group_conversation_name));
		threadItem._setHasDraft(false);
		threadItem._setFailedType(ThreadItem.failed_type_none);
		threadItem._setOwner(LocalDB.TableThreads.OWNER);
		if (!StringUtil.isEmpty(recipientIds)) {
			threadItem._setRecipientIds(recipientIds);
		}
		if (!StringUtil.isEmpty(contactGroupCommaSeperated)) {
			threadItem._setGroupContactIds(contactGroupCommaSeperated);
		}
		threadItem._setSystemThreadId(null);
		threadItem._setThreadType(ThreadItem.THREAD_TYPE_GROUP);
		threadItem._setActiveGroup(true);
		threadItem._setUnreadCount(0);
		threadItem._setThreadUuid(threadUuid);
		threadItem._setIsBusiness(ThreadItem.BUSINESS);
		threadItem._setLastMessageId(-1L);

		return ThreadDataProvider.getInstance(SmartMsApplication.getContext()).addOrUpdateThread(threadItem);
	}

	/**
	 * method that prepare a spec display message VOIP_INIT_CONVERSATION that will be send to pariticpant
	 * in parameter and will be linked to specified thread id
	 * 
	 * @param invitedPhoneList
	 *          receiver phone list
	 * @param contactList
	 *          receiver contact list
	 * @param currentThreadId
	 *          the thread which the message display will be linked
	 * @return a pair that contains the display message and the thread it is linked to
	 */
	public Pair<MgmMessage, ThreadItem> initVoipDisplayMessage(ArrayList<PhoneItem> invitedPhoneList,
			ArrayList<ContactItem> contactList, String currentThreadId) {

		if (invitedPhoneList == null) invitedPhoneList = new ArrayList<PhoneItem>();

		if (contactList == null) contactList = new ArrayList<ContactItem>();

		String uuid = UUID.randomUUID().toString();
		long currentTimeMillis = System.currentTimeMillis();
		String date = String.valueOf(currentTimeMillis);

		PhoneItem myPhoneItem = PhoneDataProvider.getInstance(SmartMsApplication.getContext()).getMyPhone();
		// The recipient ids are ordered and exclude the local user, so they match the form used to
		// look up a one-to-one thread below.
		String orderedRecipientIds = RecipientUtil.getOrderedRecipientSeparatedWithoutMe(invitedPhoneList, " ",
				myPhoneItem);
		String recipientContactIds = ContactUtil.getOrderedSystemContact(contactList, ",");

		ThreadItem threadItem = ThreadDataProvider.getInstance(mService).getThreadById(currentThreadId);

		// for a single recipient, look for an existing thread with this recipient
		if (threadItem == null && invitedPhoneList.size() == 1 && contactList.size() == 0) {
			threadItem = ThreadDataProvider.getInstance(SmartMsApplication.getContext()).getThreadByRecipientNumbers(
					orderedRecipientIds, ThreadItem.NO_GROUP_THREAD);
		}

		String threadId;

		if (threadItem == null) {
			int threadType;
			// check we have group ids
			if (invitedPhoneList.size() <= 1 && contactList.size() <= 0) {
				threadType = ThreadItem.THREAD_TYPE_ONE_TO_ONE;
			} else {
				threadType = ThreadItem.THREAD_TYPE_GROUP;
			}

			String threadUuid = UUID.randomUUID().toString();
			String groupId = UUID.randomUUID().toString();
			threadItem = new ThreadItem();
			threadItem._setComposedAvatar(null);
			threadItem._setDate(String.valueOf(currentTimeMillis));
			threadItem._setFailedType(ThreadItem.failed_type_none);
			// Only group threads get a group id and the walkie-talkie group name.
			if (threadType == ThreadItem.THREAD_TYPE_GROUP) {
				threadItem._setGroupId(groupId);
				threadItem._setGroupName(SmartMsApplication.getContext().getString(
						R.string.voip_walkie_talkie_group_conversation_name));
			}
			threadItem._setHasDraft(false);
			threadItem._setFailedType(ThreadItem.failed_type_none);
			threadItem._setHasDraft(false);
			threadItem._setOwner(LocalDB.TableThreads.OWNER);
			if (!StringUtil.isEmpty(orderedRecipientIds)) {
				threadItem._setRecipientIds(orderedRecipientIds);
			}
			if (!StringUtil.isEmpty(recipientContactIds)) {
				threadItem._setGroupContactIds(recipientContactIds);
			}
			threadItem._setSystemThreadId(null);
			threadItem._setThreadType(threadType);
			threadItem._setActiveGroup(true);
			threadItem._setUnreadCount(0);
			threadItem._setThreadUuid(threadUuid);
			threadItem._setIsBusiness(ThreadItem.BUSINESS);
			threadItem._setLastMessageId(-1L);

			// threadId comes from addThread's return value, not from threadItem.
			long id = ThreadDataProvider.getInstance(SmartMsApplication.getContext()).addThread(threadItem);
			threadId = String.valueOf(id);
		} else {
			threadId = threadItem.getId();
		}

		MgmMessage mgmMessage = new MgmMessage();
		mgmMessage._setUuid(uuid);
		mgmMessage._setBoxType(BaseMessage.BOX_TYPE_OUTBOX);
		mgmMessage._setBody(SmartMsApplication.getContext().getString(R.string.voip_display_message_start_voip));
		mgmMessage._setLocalDate(date);
		mgmMessage._setServerDate(date);
		mgmMessage._setThreadId(threadId);
		mgmMessage._setHidden(true);
		mgmMessage._setRead(true);
		// The message is hidden and marked read in the outbox, with type
		// VOIP_INIT_CONVERSATION_WALKIE_TALKIE and the start-voip body.
		mgmMessage._setVoipDisplayMessageType(MgmMessage.VOIP_INIT_CONVERSATION_WALKIE_TALKIE);
		return new Pair<MgmMessage, ThreadItem>(mgmMessage, threadItem);
	}

	/**
	 * @see VoipStackManager.AliveListener#onAliveResponse(java.lang.String, java.lang.String)
	 */
	@Override
	public void onAliveResponse(String status, String content) {
		if ("SW_SIP_VOIP_ALIVE_OK".equalsIgnoreCase(status)) {
			Logger.d("VOIP_IS_ALIVE|" + TAG, "onAliveResponse : session is alive");

			String stackSessionId = VoipStackManager.getInstance(SmartMsApplication.getContext())
					.getCurrentSessionId();
			if (!StringUtil.isEmpty(stackSessionId)) {
				Logger.d("VOIP_IS_ALIVE|" + TAG, "onAliveResponse : stackSessionId = " + stackSessionId);

				// Uses the configuration stored by handleInCommingCall before the alive request
				// was sent.
				String receivedSessionId = mIncomingVoipSessionConfiguration.getSessionConfigaration().sessionId;
				if (receivedSessionId.equals(stackSessionId)) {
					startIncomingCall();
					return;
				} else {
					Logger.e("VOIP_IS_ALIVE|" + TAG,
							"onAliveResponse : stack sessionId is different to received invitation sessionId ( "
									+ receivedSessionId + " )");
				}
			} else {
				Logger.e("VOIP_IS_ALIVE|" + TAG, "onAliveResponse : stackSessionId is null !");
			}
		} else {
			Logger.d("VOIP_IS_ALIVE|" + TAG, "onAliveResponse : session is NOT alive");
		}
		// The reset returns the stack to IDLE and drops the hold on the wake lock, leaving the
		// same state as a failed alive request.
		Logger.d("VOIP_IS_ALIVE|" + TAG, "onAliveResponse : clearEventHandler and stopVoipStackNotAlive");
		VoipStackManager.getInstance(SmartMsApplication.getContext()).clearEventHandler();
		VoipStackManager.getInstance(SmartMsApplication.getContext()).stopVoipStackNotAlive();
		VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_IDLE, VoipStackManager.SESSION_INCOMING);

		// allow the GCM wake lock to be released
		MessagesWaitingManager.getInstance(SmartMsApplication.getContext()).setShouldNotReleaseGCMWakelock(false);
	}

	/**
	 * 
	 * handle voip Session that is answered on another device
	 * 
	 * @param sessionId
	 *          the session id answered
	 * @param reason
	 *          the reason of voip session end
	 */
	public void handleAnsweredSessionFromOtherDevice(String sessionId, String reason) {
		boolean answeredSessionIsCurrentIncommingCall = handleAnsweredSessionForCurrentIncommingCall(sessionId,
				reason);
		if (!answeredSessionIsCurrentIncommingCall) {
			handleAnsweredSessionForWaitingIncommingCall(sessionId);
		}
	}

	/**
	 * 
	 * handle voip Session that is answered on another device and correspond to current icomming local
	 * call
	 * 
	 * @param sessionId
	 *          the session id answered
	 * @param reason
	 *          the reason of voip session end
	 * @return TRUE if the answered session is the same for currentHandledCall FAlse else
	 */
	private boolean handleAnsweredSessionForCurrentIncommingCall(String sessionId, String reason) {
		// Stays false unless the answered id equals the stored incoming session id.
		boolean handled = false;

		if (StringUtil.isEmpty(sessionId)) {
			Logger.e(TAG, "could not proccess aswered session since session id is  empty");
		} else if (mIncomingVoipSessionConfiguration == null) {
			Logger.d(TAG, "no local session received then answered session will be proceeded at reception"
					+ " of sessionEnd request");
		} else {
			Configuration configuration = mIncomingVoipSessionConfiguration.getSessionConfigaration();
			if (configuration != null) {
				String localSessionId = configuration.sessionId;
				if (StringUtil.isEmpty(localSessionId)) {
					Logger.d(TAG, "local sessionId is empty");
				} else {
					if (sessionId.equals(localSessionId)) {
						Logger.d(TAG, "local sessionId is  equal to answered " + "session id  proceed the request");

						// Stops the local ringing session and returns the stack to IDLE, as in the
						// not-alive path of onAliveResponse.
						VoipStackManager.getInstance(SmartMsApplication.getContext()).clearEventHandler();
						VoipStackManager.getInstance(SmartMsApplication.getContext()).stopVoipStackNotAlive();
						VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_IDLE, VoipStackManager.SESSION_INCOMING);

						// The local broadcast tells in-app receivers that the session was answered
						// on another device.
						Intent intent = new Intent("BASE_VOIP_INTENT_FILTER_LOCAL_BROADCAST");
						intent.putExtra("BASE_VOIP_ACTION_EXTRA_LOCAL_BROADCAST", Action.VOIP_SESSION_ANSWERED_FROM_OTHER_DEVICE);
						LocalBroadcastManager.getInstance(SmartMsApplication.getContext()).sendBroadcast(intent);

						// VoipHelperTask is called with SUCCESS and returns a local id. That id is
						// written into the configuration and used to look up the stored session
						// record.
						String newVoiplocalId = new VoipHelperTask(SmartMsApplication.getContext(),
								mIncomingVoipSessionConfiguration.getRecipientTime(), configuration).execute(
								SUCCESS);
						configuration.localId = newVoiplocalId;

						VoipSessionItem mVoipSessionItem = VoipSessionDataProvider
								.getInstance(SmartMsApplication.getContext()).getVoipSessionByLocalId(newVoiplocalId);

						// DECLINED and BUSY are converted through CLIENT_STACK_REASON_MAP and
						// stored as the session's end_call_status; other reasons leave the record
						// unchanged.
						if (reason.equals("DECLINED")
								|| reason.equals("BUSY")) {
							// also update the local db value for the same session
							Logger.d(TAG, " reason : " + reason);
							int clientReasonInteger = VoipEventParams.VoipStopClientReason.CLIENT_STACK_REASON_MAP
									.get(reason).intValue();

							ContentValues values = new ContentValues();
							values.put("end_call_status", clientReasonInteger);

							VoipSessionDataProvider.getInstance(SmartMsApplication.getContext()).updateVoipSession(
									mVoipSessionItem, values);
						}

						// For BUSY, the waiting-call popup is also dismissed when a service is
						// available.
						if (reason.equals("BUSY")) {
							// dismiss the waiting call popup if it is shown
							TOTRMainService mainService = VoipCallHandler.getInstance(SmartMsApplication.getContext())
									.getService();
							if (mainService != null) {
								mainService.dismissWaitingCallPopup();
							}
						}

						// Asks observers to refresh the thread list and the messages of the
						// session's thread.
						if (mVoipSessionItem != null) {
							// refresh thread if needed
							String threadId = mVoipSessionItem.getThreadId();
							mActionObservable.notifyChanged(Action.THREAD_NEED_REFRESH, null);
							mActionObservable
									.notifyChanged(Action.MESSAGE_NEED_REFRESH, threadId);
						}

						handled = true;
					} else {
						Logger.d(TAG, "local sessionId is not equal to answered " + "session id");
					}
				}
			} else {
				Logger.d(TAG, "local configuration is null");
			}
		}
		return handled;
	}

	/**
	 * handle voip Session that is answered on another device and != local current incomming call
	 * 
	 * @param sessionId
	 *          the session id answered
	 */
	private void handleAnsweredSessionForWaitingIncommingCall(String sessionId) {
		// Entrance 13 returns the waiting call's configuration. The popup is dismissed only when
		// that call's session id equals the answered one.
		TOTRMainService mainService = VoipCallHandler.getInstance(SmartMsApplication.getContext()).getService();
		if (mainService != null && mainService.existWaitingCall()) {
			VoipSessionConfiguration waitingVoipSessionConfiguration = mainService
					.getCurrentVoipConfiguration(13);
			if (waitingVoipSessionConfiguration != null) {
				Configuration waitingConfiguration = waitingVoipSessionConfiguration.getSessionConfigaration();
				if (waitingConfiguration != null) {
					String waitingSessionId = waitingConfiguration.sessionId;
					if (!StringUtil.isEmpty(waitingSessionId) && waitingSessionId.equals(sessionId)) {
						Logger.d(TAG, "waiting call sessionId is  equal to answered " + "session id  proceed "
								+ "the request : dismiss waiting call popup!");
						mainService.dismissWaitingCallPopup();
					}
				}
			}
		}
	}
}
