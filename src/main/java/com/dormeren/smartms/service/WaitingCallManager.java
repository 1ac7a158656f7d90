/*
 * Shows a second incoming call as an overlay popup while another call is active, and resolves it
 * by accepting, rejecting or letting it end. Accepting first stops the current session through the
 * service and registers with VoipStackManager. Only when that manager reports the session stopped
 * does it open the call screen for the waiting session and remove the popup. Rejecting cancels the
 * waiting session as busy. The existWaitingCall flag, the popup view and its window manager are
 * shared state: showPopupWaitingCall sets them and dismissPopupWaitingCall clears them.
 */
package com.dormeren.smartms.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.activity.CallActivity;
import com.dormeren.smartms.ui.activity.WalkieTalkieActivity;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.ui.view.voip.VoipCallWaitingView;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

public class WaitingCallManager implements VoipCallWaitingView.OnClickButtonCallWaitingListener,
		VoipStackManager.StoppedVoipSessionCallback {

	/**
	 * volatile for the double-checked locking in getInstance.
	 */
	private static volatile WaitingCallManager mInstance;

	private static final String TAG = Logger.getTagForClass(WaitingCallManager.class);

	/**
	 * Window manager holding the popup; set by showPopupWaitingCall and reset to null by
	 * dismissPopupWaitingCall.
	 */
	private WindowManager mPopupWaitingCall;

	private VoipCallWaitingView mVoipCallWaitingView;

	/**
	 * Kept apart from the view so it outlives dismissPopupWaitingCall and can be replaced through
	 * updateWaitingVoipSession.
	 */
	private VoipSessionConfiguration mWaitingVoipSessionConfiguration;

	private TOTRMainService mService;

	private ActionObservable mActionObservable;

	/**
	 * Set by showPopupWaitingCall and cleared on dismissal; the accept button also clears it
	 * before the current call is stopped.
	 */
	private boolean existWaitingCall = false;

	private WaitingCallManager(TOTRMainService service, ActionObservable actionObservable) {
		mService = service;
		mActionObservable = actionObservable;
	}

	/**
	 * The service and observable from the first call are kept; later arguments are ignored.
	 */
	public static WaitingCallManager getInstance(TOTRMainService service,
			ActionObservable actionObservable) {
		if (mInstance == null) {
			synchronized (WaitingCallManager.class) {
				if (mInstance == null) {
					mInstance = new WaitingCallManager(service, actionObservable);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Returns true and removes the popup only when a waiting call exists and config names the same
	 * session id, so the caller can tell the ended session was the waiting one. config and its
	 * sessionId must be non-null while a waiting call exists.
	 */
	public boolean stopWaitingCall(Configuration config) {
		// check if call is a waiting call
		if (existWaitingCall) {
			String waitingSession = mVoipCallWaitingView.getVoipSessionCallWaiting().getSessionConfigaration().sessionId;

			if (config.sessionId.equals(waitingSession)) {
				Logger.d("VOIP_SIP|", "VOIP_SESSION_END_WAITING_CALL : config = "
						+ config);

				// if it's the case, dismiss the waiting call popup
				dismissPopupWaitingCall();
				return true;
			}
		}
		return false;
	}

	public void markedWaitingCallAsProcessed() {
		existWaitingCall = false;
	}

	/**
	 * Moves the stack to init for an incoming session and opens CallActivity for a "live" session
	 * type or WalkieTalkieActivity for any other, passing the entrance type as "data_call". Does
	 * nothing if no waiting view or session is present.
	 */
	public void acceptWaitingCall(int entranceType) {
		if (mVoipCallWaitingView != null
				&& mVoipCallWaitingView.getVoipSessionCallWaiting() != null) {
			Configuration configuration = mVoipCallWaitingView
					.getVoipSessionCallWaiting().getSessionConfigaration();

			Logger.d("VOIP_WAITING_CALL|" + TAG,
					"VOIP_INCOMMING_WAITING_CALL : handle incomming call...");
			VoipStackManager.getInstance(SmartMsApplication.getContext())
					.changeStackStatus(
							VoipStackManager.STATUS_INIT, VoipStackManager.SESSION_INCOMING);

			Intent intent = null;
			if (configuration.sessionType.equals("live"))
				intent = new Intent(SmartMsApplication.getContext(),
						CallActivity.class);
			else
				intent = new Intent(SmartMsApplication.getContext(),
						WalkieTalkieActivity.class);
			intent.putExtra("data_call", entranceType);
			// Needed because the activity is started from the application context rather than an
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			SmartMsApplication.getContext().startActivity(intent);

			dismissPopupWaitingCall();
		}
	}

	/**
	 * Can be called repeatedly: the view is removed only if both references are set, and all three
	 * fields are reset each time.
	 */
	public void dismissPopupWaitingCall() {
		if (null != mPopupWaitingCall && null != mVoipCallWaitingView)
			mPopupWaitingCall.removeView(mVoipCallWaitingView);
		mPopupWaitingCall = null;
		mVoipCallWaitingView = null;
		existWaitingCall = false;
	}

	public void showPopupWaitingCall(
			VoipSessionConfiguration voipSessionConfiguration) {
		existWaitingCall = true;

		mWaitingVoipSessionConfiguration = voipSessionConfiguration;

		// create view and update data
		mVoipCallWaitingView = new VoipCallWaitingView(SmartMsApplication.getContext());
		mVoipCallWaitingView.setClickButtonCallWaitingListener(this);
		mVoipCallWaitingView.setVoipSessionCallWaiting(voipSessionConfiguration);
		mVoipCallWaitingView.updateCallWaitingData();

		// Add the view to the window.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.TOP;

		mPopupWaitingCall = (WindowManager) SmartMsApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
		mPopupWaitingCall.addView(mVoipCallWaitingView, params);

	}

	/**
	 * Clearing the flag first makes stopWaitingCall and doWaitingCallBecomeCurrentCall ignore the
	 * waiting call while the current one is stopped. Registering as the stopped callback before
	 * stopping lets onVoipSessionStopped continue with acceptWaitingCall once the stack reports
	 * the old session stopped. A status not listed in the switch stops nothing.
	 */
	@Override
	public void onAcceptCallWaitingListener() {
		markedWaitingCallAsProcessed();

		// handle the case when it's the call is stopped by VoipStackManager
		Logger.d("VOIP_WAITING_CALL|" + TAG,
				"click onAcceptCallWaitingListener : setStoppedVoipSessionCallbackListener to receive callback from voipStackManager when current call has stopped and new call must started");
		VoipStackManager.getInstance(SmartMsApplication.getContext()).setStoppedVoipSessionCallbackListener(
				WaitingCallManager.this);

		switch (VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus()) {
		case VoipStackManager.STATUS_INIT:
			// A current outgoing session (1) is cancelled with step 2; an incoming one is
			// declined.
			if (VoipStackManager.getInstance(SmartMsApplication.getContext()).getCurrentSessionIncomingOutgoingStatus() == VoipStackManager.SESSION_OUTGOING) {
				mService.stopVoip(
						VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL); // stop
																			// current
																			// outgoing
																			// call
				Logger.d("VOIP_WAITING_CALL|" + TAG,
						"VOIP_INCOMMING_WAITING_CALL : outgoing status (stopVoip with Cancel)");
			} else {
				VoipSessionConfiguration oldVoipSession = mService.getCurrentVoipConfiguration(11);
				mService.cancelReceivedCallWithReasonDeclined(oldVoipSession);

				Logger.d("VOIP_WAITING_CALL|" + TAG,
						"VOIP_INCOMMING_WAITING_CALL : incoming status (decline)");
			}
			break;

		// While calling, an outgoing session is cancelled and an incoming one is disconnected.
		case VoipStackManager.STATUS_CALLING:
			if (VoipStackManager.getInstance(SmartMsApplication.getContext()).getCurrentSessionIncomingOutgoingStatus() == VoipStackManager.SESSION_OUTGOING) {
				mService.stopVoip(
						VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL); // stop
																			// current
																			// outgoing
																			// call
				Logger.d("VOIP_WAITING_CALL|" + TAG,
						"VOIP_INCOMMING_WAITING_CALL : calling status  outgoing (stopVoip with Cancel)");
			} else {
				mService.stopVoip(
						VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
				Logger.d("VOIP_WAITING_CALL|" + TAG,
						"VOIP_INCOMMING_WAITING_CALL : calling status  incomming (stopVoip with Disconnection)");
			}
			break;

		// An established call is disconnected whatever its direction.
		case VoipStackManager.STATUS_INCALL:
			mService.stopVoip(
					VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
			Logger.d("VOIP_WAITING_CALL|" + TAG,
					"VOIP_INCOMMING_WAITING_CALL : in-call status (stopVoip with Disconnection)");
			break;
		}
	}

	@Override
	public void onVoipSessionStopped() {
		Logger.d("VOIP_WAITING_CALL|" + TAG,
				"onVoipSessionStopped -> acceptWaitingCall");
		acceptWaitingCall(13);
	}

	/**
	 * @return the existWaitingCall
	 */
	public boolean existWaitingCall() {
		return existWaitingCall;
	}

	/**
	 * Cancels the waiting session as busy, then removes the popup; the popup view must still be
	 * present when this runs.
	 */
	@Override
	public void onRejectCallWaitingListener() {
		Logger.d("VOIP_WAITING_CALL|" ,"click onRejectCallWaitingListener");

		// reject call with reason busy then remove call waiting view
		mService.cancelReceivedCallWithReasonBusy(mVoipCallWaitingView
				.getVoipSessionCallWaiting());

		dismissPopupWaitingCall();
	}

	public VoipSessionConfiguration getWaitingVoipSession() {
		return mWaitingVoipSessionConfiguration;
	}
	
	public void updateWaitingVoipSession(VoipSessionConfiguration voipSessionConfiguration){
		mWaitingVoipSessionConfiguration = voipSessionConfiguration;
	}

	/**
	 * Only while a waiting call is flagged, hands the waiting session to the service as the new
	 * current incoming call and removes the popup.
	 */
	public void doWaitingCallBecomeCurrentCall() {
		if (existWaitingCall) {
			mService.handleWaitingCallBecomeCurrentIncommingCall(mWaitingVoipSessionConfiguration);
			dismissPopupWaitingCall();
		}
	}

}
