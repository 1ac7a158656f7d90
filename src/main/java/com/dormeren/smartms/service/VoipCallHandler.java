/*
 * Routes VoIP call commands posted as Android messages to the main service. It also handles the
 * channel connect toggle and a timeout that gives up on an unanswered incoming session. One
 * process-wide instance comes from getInstance, and init must supply the service first, because
 * handleMessage drops every message while the service is null. Several cases cast msg.obj to the
 * type that case expects, then forward to the service or broadcast an Action to the UI. Messages 9
 * and 10 start and stop the answer timer; when it fires, it resets the stack to idle and updates
 * the UI.
 */
package com.dormeren.smartms.service;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.VoipChannelItem;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.notification.voip.VoipNotificationManager;
import com.dormeren.smartms.data.provider.VoipChannelDataProvider;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.activity.BaseVoipActivity;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.util.AudioUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Stack;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class VoipCallHandler extends Handler {

	/**
	 * Values of msg.what understood by handleMessage. Each case expects its own msg.obj type: a
	 * Pair<Integer,Integer> for VOIP_START_CALL and VOIP_STOP_ACTION, a Boolean for
	 * VOIP_CALL_FINISH and VOIP_CHANGE_SPEAKER_STATE, and a String for the two answer-time
	 * messages.
	 */
	public static final int VOIP_CALL_FINISH = 1;
	public static final int VOIP_START_CALL = 2;
	public static final int VOIP_STOP_ACTION = 3;
	public static final int VOIP_DECLINED_CALL = 4;
	public static final int VOIP_UPDATE_MUTE_BTN_STATE = 5;
	public static final int VOIP_ADD_CONTACT_ACTION = 6;
	public static final int VOIP_ACTION_CONTACS_DETAIL = 7;
	public static final int VOIP_ACTION_GO_TO_CONVERSATION = 8;
	public static final int VOIP_START_SESSION_ANSWER_TIME = 9;
	public static final int VOIP_STOP_SESSION_ANSWER_TIME = 10;
	public static final int VOIP_CHANGE_SPEAKER_STATE = 11;
	public static final int VOIP_ACTION_CALL_CANCELED = 12;

	/**
	 * Minimum gap between two channel toggle clicks in handleConnectToChannel; a click closer than
	 * this to the previous one is refused.
	 */
	private static final long MIN_DELAY_MS = 500;
	/**
	 * volatile so the double-checked locking in getInstance publishes a fully constructed instance
	 * to other threads.
	 */
	private static volatile VoipCallHandler mInstance;
	private static final String TAG = Logger.getTagForClass(VoipCallHandler.class);
	private TOTRMainService mService;
	private Context mContext;
	/**
	 * Handler that owns the pending answer timeout; null means no timeout is pending, which the
	 * start and stop methods check before removing callbacks.
	 */
	private Handler mDelayedSessionAnswerTimerHandler = null;
	private String mSessionType = null;

	private AtomicBoolean processClick = new AtomicBoolean(true);
	/**
	 * Time of the last toggle click, updated on every click including refused ones.
	 */
	private AtomicLong mLastClickTime = new AtomicLong(0);
	private String mDisplayMessageUUID = null;

	private BaseVoipActivity mBaseVoipActivity;
	/**
	 * Static, so the headset state belongs to the class rather than to an instance.
	 */
	private static boolean isHeadsetPlugged = false;

	private VoipCallHandler(Context context) {
		mContext = context;
	}

	/**
	 * The context from the first call is kept for the life of the instance; contexts passed later
	 * are ignored.
	 */
	public static VoipCallHandler getInstance(Context context) {
		if (mInstance == null) {
			synchronized (VoipCallHandler.class) {
				if (mInstance == null)
					mInstance = new VoipCallHandler(context);
			}
		}
		return mInstance;
	}

	/**
	 * Must be called before messages are handled, since handleMessage does nothing while the
	 * service is unset.
	 */
	public void init(TOTRMainService service) {
		mService = service;
	}

	@Override
	public void handleMessage(Message msg) {
		if (mService != null) {
			VoipStackManager voipStackmanager;

			switch (msg.what) {
			// An obj of false closes the call screen at once. An obj of true closes it only if the
			// stack is idle when the message runs, so the screen stays open while the stack is
			// still busy. A null obj throws on unboxing.
			case VOIP_CALL_FINISH:
				Boolean isDelayedActionIdle = (Boolean) msg.obj;
				if (!isDelayedActionIdle) {
					mService.broadcastAction(Action.CLOSE_VOIP_ACTIVITY,
							null);
				} else {
					voipStackmanager = VoipStackManager.getInstance(mContext);
					int stackCallStatus = voipStackmanager.getCallStatus();
					if (stackCallStatus == VoipStackManager.STATUS_IDLE) {
						mService.broadcastAction(
								Action.CLOSE_VOIP_ACTIVITY, null);
					}
				}
				break;

			// obj is a Pair whose second value, the entrance type, is passed to startVoip;
			// entrance type 11 also stops ring tones after the start.
			case VOIP_START_CALL:
				if (mService != null) {
					@SuppressWarnings("unchecked")
					Pair<Integer, Integer> incomingOutgoingPair = (Pair<Integer, Integer>) msg.obj;
					int entityType = incomingOutgoingPair.first;
					int entranceType = incomingOutgoingPair.second;

					mService.startVoip(entranceType);

					if (entranceType == 11)
						mService.broadcastAction(
								Action.STOP_RING_TONES, null);
				}
				break;

			// Ring tones are stopped first, then obj is read as a Pair of (reason, step) and
			// handed to stopVoip.
			case VOIP_STOP_ACTION:
				mService.broadcastAction(Action.STOP_RING_TONES, null);
				if (mService != null) {
					@SuppressWarnings("unchecked")
					Pair<Integer, Integer> reasonPair = (Pair<Integer, Integer>) msg
					.obj;
					int reason = reasonPair.first;
					int step = reasonPair.second;

					mService.stopVoip(reason, step);
				} else
					mService.broadcastAction(Action.VOIP_CALL_VIEW_IDLE, VoipSessionItem.END_CALL_STATUS_SUCCESS);

				break;

				// Fetches the current configuration with argument 11, cancels it as declined,
				// stops ring tones and returns the call view to idle.
				case VOIP_DECLINED_CALL:
				if (mService != null) {
					VoipSessionConfiguration currentVoipSession = mService.getCurrentVoipConfiguration(11);
					mService.cancelReceivedCallWithReasonDeclined(currentVoipSession);
					mService.broadcastAction(Action.STOP_RING_TONES, null);
					mService.broadcastAction(Action.VOIP_CALL_VIEW_IDLE, VoipSessionItem.END_CALL_STATUS_SUCCESS);
				}
				break;

				// Re-broadcasts the mute state so the button matches the service's own mute flag.
				case VOIP_UPDATE_MUTE_BTN_STATE:
					if (mService != null && mService.isMuteVoip())
						mService.broadcastAction(Action.MUTE_ACTION, true);
					else
						mService.broadcastAction(Action.MUTE_ACTION, false);
					break;

					case VOIP_ADD_CONTACT_ACTION:
						mService.broadcastAction(Action.INVITE_TO_WALKIE_TALKIE_SESSION, null);
						break;

						case VOIP_ACTION_CONTACS_DETAIL:
							mService.broadcastAction(Action.WALKIE_TALKIE_SHOW_CONTACT_DETAIL_ACTION, true);
							break;

							case VOIP_ACTION_GO_TO_CONVERSATION:
								mService.broadcastAction(Action.GO_TO_CONVERSATION_ACTION, null);
								break;

								// obj is the session type, which picks between the PoC and live
								// answer-time preferences.
								case VOIP_START_SESSION_ANSWER_TIME:
									String sessionType = (String) msg.obj;
									startDelayedSessionAnswerTimer(sessionType);
									break;

									case VOIP_STOP_SESSION_ANSWER_TIME:
										String sessionId = (String) msg.obj;
										stopDelayedSessionAnswerTimer(sessionId);
										break;

										// A null obj is ignored, leaving the speaker unchanged.
										case VOIP_CHANGE_SPEAKER_STATE:
											Boolean turnSpeakerOn = (Boolean) msg.obj;
											if (turnSpeakerOn != null)
												AudioUtil.setSpeaker(turnSpeakerOn, mContext);
											break;
										// Records the canceled outgoing call, forces the stack to
										// idle for an outgoing session, then tells the UI the call
										// status is idle.
										case VOIP_ACTION_CALL_CANCELED:
											if (mService != null) {
												mService.saveCanceledOutgoinCall();
												VoipStackManager.getInstance(mContext).changeStackStatus(VoipStackManager.STATUS_IDLE,
														VoipStackManager.SESSION_OUTGOING);
												mService.broadcastAction(Action.VOIP_CALL_STATUS_IDLE,
														VoipSessionItem.END_CALL_STATUS_SUCCESS);
											}
										}
		}

	}

	public TOTRMainService getService() {
		return mService;
	}

	/**
	 * Reads the answer time in seconds from preferences, using the PoC key for "PoC" and the live
	 * key for any other type, then schedules the timeout. For example, a stored "30" gives 30 *
	 * 1000L = 30000 ms. An empty or null type does nothing, and a non-numeric stored value makes
	 * parseInt throw.
	 */
	private void startDelayedSessionAnswerTimer(String sessionType) {
		if (!StringUtil.isEmpty(sessionType)) {
			this.mSessionType = sessionType;
			String delaySessionAnswerTime;
			if ("PoC".equals(sessionType)) {
				delaySessionAnswerTime = SmartMsPreference.getInstance(mContext)
						.getString(
								"voip_session_answer_time_poc",
								SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_VOIP_SESSION_ANSWER_TIME_POC);
			} else {
				delaySessionAnswerTime = SmartMsPreference.getInstance(mContext)
						.getString(
								"voip_session_answer_time_live",
								SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_VOIP_SESSION_ANSWER_TIME_LIVE);
			}
			// Cancels any pending timeout first so only one is scheduled; otherwise an older timer
			// could still fire and reset the stack during a newer session.
			if (mDelayedSessionAnswerTimerHandler != null) {
				mDelayedSessionAnswerTimerHandler
				.removeCallbacks(delayedSessionAnswerTimerTimerFinish);
				mDelayedSessionAnswerTimerHandler = null;
			}
			// Bound to the thread calling this method, which is this handler's thread when reached
			// through handleMessage, so the timeout runs there too.
			mDelayedSessionAnswerTimerHandler = new Handler();
			// The long factor makes the product a long, so large second counts cannot overflow
			// int.
			long delaySessionAnswerTimeMillis = Integer.parseInt(delaySessionAnswerTime) * 1000L;
			boolean startedTimer = mDelayedSessionAnswerTimerHandler
					.postDelayed(delayedSessionAnswerTimerTimerFinish,
							delaySessionAnswerTimeMillis);

			Logger.d(TAG, "startDelayedSessionAnswerTimer : is started = "
					+ startedTimer
					+ " with delaySessionAnswerTimeMillis = "
					+ delaySessionAnswerTimeMillis);
		}
	}

	/**
	 * Runs when the answer time elapses. It clears the timer reference, cancels the active session
	 * notification, marks the stack idle for an incoming session, stops the stack and broadcasts
	 * idle status to the UI.
	 */
	private void stoppedDelayedSessionAnswerTimeOut() {
		if (mDelayedSessionAnswerTimerHandler != null) {
			mDelayedSessionAnswerTimerHandler
			.removeCallbacks(delayedSessionAnswerTimerTimerFinish);
			mDelayedSessionAnswerTimerHandler = null;
		}
		VoipNotificationManager.getInstance(SmartMsApplication.getContext())
		.cancelActiveSessionNotification();
		VoipStackManager.getInstance(SmartMsApplication.getContext())
		.changeStackStatus(VoipStackManager.STATUS_IDLE,
				VoipStackManager.SESSION_INCOMING);
		// stop stack if still alive
		VoipStackManager.getInstance(SmartMsApplication.getContext())
		.stopVoipStackNotAlive();

		// update UI
		mService.broadcastAction(Action.VOIP_CALL_STATUS_IDLE, null);
		Logger.d(TAG, "stoppedDelayedSessionAnswerTimeOut");
	}

	/**
	 * Cancels any pending timeout without the idle teardown that a fired timeout performs; does
	 * nothing if none is pending.
	 */
	private void stopDelayedSessionAnswerTimer(String sessionId) {
		if (mDelayedSessionAnswerTimerHandler != null) {
			mDelayedSessionAnswerTimerHandler
			.removeCallbacks(delayedSessionAnswerTimerTimerFinish);
			mDelayedSessionAnswerTimerHandler = null;
			Logger.d(TAG, "stopDelayedSessionAnswerTimer");
		}
	}

	/**
	 * One shared Runnable, so removeCallbacks matches the exact instance that was posted.
	 */
	private final Runnable delayedSessionAnswerTimerTimerFinish = new Runnable() {
		@Override
		public void run() {
			stoppedDelayedSessionAnswerTimeOut();
		}
	};

	/**
	 * Debounces toggle clicks, then connects when checked or disconnects when unchecked, asking
	 * first unless the user has switched that question off. The callback receives false when the
	 * toggle should revert and true when a disconnect went ahead. Example: clicks at 1000 and 1300
	 * ms are 300 apart, under 500, so the second is refused; the stored time becomes 1300, so a
	 * third click at 1700 (400 apart) is refused too.
	 */
	public void handleConnectToChannel(final long channelSessionId,
			boolean isChecked, final SwToggleButton.ToggleCallBack toggleCallBack) {
		long lastClickTime = mLastClickTime.get();
		long now = System.currentTimeMillis();
		mLastClickTime.set(now);

		if (now - lastClickTime < MIN_DELAY_MS) {
			Logger.d(TAG, "handleConnectToChannel : < 500ms");
			// too fast click
			// return back toggle status
			if (toggleCallBack != null)
				toggleCallBack.onResponse(false);
			return;
		} else {
			// propagate click event
			processClick.set(false);


			if (isChecked) {
				mService.connectToChannel(channelSessionId, toggleCallBack);
			}else {
				// The preference defaults to true, so the confirmation shows until the user ticks
				// the dialog's box.
				if (SmartMsPreference.getInstance(SmartMsApplication.getContext())
						.getBoolean("setting_ask_me_again_before_leave_channel", true)) {
					AlertDialog dialogLeaveChannel = DialogUtil.getMessageCheckDialog(
							mContext, mContext.getString(R.string.dialog_leave_channel_title),
							mContext.getString(R.string.dialog_leave_channel_message),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogUtil.DIALOG_OK:
								disconnectChannelSession(channelSessionId);
								if (toggleCallBack != null)
									toggleCallBack.onResponse(true);
								break;
							case DialogUtil.DIALOG_CANCEL:
								if (toggleCallBack != null)
									toggleCallBack.onResponse(false);
								break;

							default:
								break;
							}
						}
					},
					new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Ticking the box stores false, so later disconnects skip the dialog
							// and go straight to disconnectChannelSession.
							SmartMsPreference
							.getInstance(SmartMsApplication.getContext())
							.putBoolean(
									"setting_ask_me_again_before_leave_channel",
									!isChecked);
						}
					});
					// A system alert window type lets the dialog appear without an activity window
					// behind it.
					dialogLeaveChannel.getWindow().setType(
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					// Not cancelable, so the dialog closes only through OK or cancel, and each of
					// those answers the toggle callback.
					dialogLeaveChannel.setCancelable(false);
					dialogLeaveChannel.show();
				}else {
					disconnectChannelSession(channelSessionId);
					if (toggleCallBack != null)
						toggleCallBack.onResponse(true);
				}
			}
		}
	}

	/**
	 * Stops the live VoIP session only when the stack is busy, the session is a channel session,
	 * and the stored last active channel id equals this id as a string (stored "42" matches id
	 * 42). Otherwise the channel's stored row, if found, is marked inactive with the current time
	 * as its end date. The stored id is cleared only when it named this channel.
	 */
	private void disconnectChannelSession(long channelSessionId) {
		VoipChannelItem voipChannelItem;
		String channelSessionIdPreference = SmartMsPreference.getInstance(SmartMsApplication.getContext())
				.getString("setting_last_active_channel_session_id", "");
		boolean isSameChannelIdInPreference = (!StringUtil.isEmpty(channelSessionIdPreference) &&
				channelSessionIdPreference.equals(String.valueOf(channelSessionId)));
		VoipStackManager voipStackManager = VoipStackManager.getInstance(SmartMsApplication.getContext());
		if (voipStackManager.getCallStatus() != VoipStackManager.STATUS_IDLE &&
				voipStackManager.isChannelSession() &&
				isSameChannelIdInPreference) {
			mService.stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS,
					Stack.STOP_DISCONNECTION);
			Logger.d("VOIP_Channel|" + TAG, "disconnect from channel with channelSessionId = " + channelSessionId);
		} else {
			Logger.w("VOIP_Channel|" + TAG, "try to disconnect from not active channel ! "
					+ "(set to inactive channel with channelSessionId = " + channelSessionId + ")");
			voipChannelItem = VoipChannelDataProvider.getInstance(mContext).getVoipChannelBySessionId(String.valueOf(channelSessionId));
			if(voipChannelItem != null){
				ContentValues contentValues = new ContentValues();
				contentValues.put("last_activation_end_date", String.valueOf(System.currentTimeMillis()));
				contentValues.put("active_channel", VoipChannelItem.CHANNEL_INACTIVE);
				VoipChannelDataProvider.getInstance(mContext).updateVoipChannel(voipChannelItem, contentValues);
				if(isSameChannelIdInPreference)
					SmartMsPreference.getInstance(mContext)
					.putString("setting_last_active_channel_session_id", "");
			}
		}
	}

	/**
	 * @return the isHeadsetPlugged
	 */
	public boolean isHeadsetPlugged() {
		return isHeadsetPlugged;
	}

	/**
	 * @param isHeadsetPlugged
	 *            the isHeadsetPlugged to set
	 */
	public void _setHeadsetPlugged(boolean isHeadsetPlugged) {
		VoipCallHandler.isHeadsetPlugged = isHeadsetPlugged;
	}

	/**
	 * @return the mDisplayMessageUUID
	 */
	public String getDisplayMessageUUID() {
		return mDisplayMessageUUID;
	}

	/**
	 * @param displayMessageUUID
	 *            the mDisplayMessageUUID to set
	 */
	public void setDisplayMessageUUID(String displayMessageUUID) {
		this.mDisplayMessageUUID = displayMessageUUID;
	}

	public BaseVoipActivity getBaseVoipActivity() {
		return mBaseVoipActivity;
	}

	public void setBaseVoipActivity(BaseVoipActivity mBaseVoipActivity) {
		this.mBaseVoipActivity = mBaseVoipActivity;
	}

}
