/*
 * Runs the VoIP call screen on top of BaseVoipActivity. It supplies the layout and the
 * VoipCallView, and turns the action codes passed to updateUI into view changes such as ringing,
 * calling, in-call and idle states. It also manages the proximity wake lock. It takes the lock
 * when the session is outgoing, or incoming past STATUS_INIT, and neither headset nor speaker is
 * in use. It drops the lock on stop, on back, on headset plug-in and on Bluetooth connect. Headset
 * media button presses and speaker changes go to VoipCallHandler as messages instead of being
 * acted on here.
 */
package com.dormeren.smartms.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.voip.VoipCallView;
import com.dormeren.smartms.util.AudioUtil;
import com.dormeren.smartms.util.BluetoothManager;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ProximitySensorManager;
import com.dormeren.smartms.voip.Stack;

public class CallActivity extends BaseVoipActivity {

	private static final String TAG = Logger.getTagForClass(CallActivity.class);
	
	/**
	 * Set by initView; every use outside initView checks it for null.
	 */
	private VoipCallView mVoipCallView;
	
	@Override
	public int getContentLayout() {
		return R.layout.activity_voip_call;
	}

	@Override
	public void initView() {
		mVoipCallView = (VoipCallView) findViewById(R.id.view_voip_call);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// An existing instance receives the new intent here, so the view's initEvent runs again
		// for it.
		super.onNewIntent(intent);
		
		if(mVoipCallView != null) {
			mVoipCallView.initEvent();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created after super.onCreate and cleared in onDestroy. Most callbacks check it for null
		// before use.
		mProximitySensorManager = new ProximitySensorManager(getApplicationContext());
	}

	@Override
	public void initEvent() {
		if(mVoipCallView != null) {
			mVoipCallView.initEvent();
			mVoipCallView.setVoipCallHandler(VoipCallHandler.getInstance(this));
			
			Logger.d("VOIP_TIMER|" + TAG, " init Event => timer register");
			
			// The tap asks the service for the current mute state and switches it. The button
			// changes only when muteVoip or unMuteVoip returns true, so a failed switch leaves the
			// button as it was.
			mVoipCallView.registerMuteButtonListner(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mService != null) {
						if(mService.isMuteVoip()) {	
							if(mService.unMuteVoip()) {
								mVoipCallView.setSelectedMuteButton(false);
							}
						}else {
							if(mService.muteVoip()) {
								mVoipCallView.setSelectedMuteButton(true);
							}
						}
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		/** if headset is not plugged and speaker is off,
		 * then we enable ProximitySensorManager*/
		boolean isHeadsetPlugged = VoipCallHandler.getInstance(this).isHeadsetPlugged();
		boolean isSpeakerOn = AudioUtil.isSpeakerOn(this);
		
		if (mProximitySensorManager != null && !isHeadsetPlugged && !isSpeakerOn) 
		{
			int voipStackStatus = VoipStackManager.getInstance(this).getCallStatus();
			int voipIncomingOutgoingStatus = VoipStackManager.getInstance(this).getCurrentSessionIncomingOutgoingStatus();
			
			// Within that check, the lock is taken for an outgoing session, or for an incoming one
			// whose call status has left STATUS_INIT. An incoming call still at STATUS_INIT gets
			// no lock.
			if(voipIncomingOutgoingStatus == VoipStackManager.SESSION_OUTGOING ||
					(voipIncomingOutgoingStatus == VoipStackManager.SESSION_INCOMING && 
					voipStackStatus != VoipStackManager.STATUS_INIT)) {
				
				mProximitySensorManager.setProximityWakeLock(true,true);
			}
		}
	}
	
	@Override
	public void updateUI(int action, final Object data) {
		switch (action) {
		case 11:
			if(mVoipCallView != null) {
				updateContactData();
				mVoipCallView.startIncommingCall();
			}
			break;
			
		case 12: {
			
			// The extra defaults to true when it is absent. A false value sets the stack idle for
			// an outgoing session and shows the view's NO_NETWORK end state right after the
			// outgoing view starts.
			boolean isNetworkAvailable = getIntent().getExtras().getBoolean("outgoing_call_no_network", true);
			
			if(mVoipCallView != null) {
				updateContactData();
				
				mVoipCallView.startOutgoingCall(isNetworkAvailable);
			}
			
			if (!isNetworkAvailable) {
				VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_IDLE, VoipStackManager.SESSION_OUTGOING);
				
				if(mVoipCallView != null) {
					mVoipCallView.actionIdle(VoipSessionItem.NO_NETWORK, null);
				}
			}
		}
			break;
			
		case 13:
			
			if(mVoipCallView != null) {
				updateContactData();
				mVoipCallView.startAcceptedIncommingCall();
				
				// initEvent runs again so the mute listener and the call handler are attached to
				// the view in this case too.
				initEvent();
			}
			break;
		case Action.VOIP_CALL_STATUS_FIRST_JOINED:

			if(mVoipCallView != null) {
				// Applies the speaker state the button shows. There is no break, so this case
				// falls through to VOIP_CALL_STATUS_INCALL: the first join also refreshes the
				// contacts and shows the in-call view.
				AudioUtil.setSpeaker(mVoipCallView.isSelectedSpeakerButton(), this);
			}

		case Action.VOIP_CALL_STATUS_INCALL:
			
			if(mVoipCallView != null) {
				updateContactData();
				
				mVoipCallView.actionInCall();
			}
			break;

		case Action.VOIP_CALL_STATUS_IDLE:

					// The end reason defaults to success and is replaced only when data is an
					// Integer. The view receives it together with the media player.
					int reason = VoipSessionItem.END_CALL_STATUS_SUCCESS;
					
					if(data != null && data instanceof Integer) {
						reason = (Integer) data;
					}
					
					if(mVoipCallView != null) {
						mVoipCallView.actionIdle(reason, mediaPlayer);
					}

			break;
		case Action.VOIP_CALL_STATUS_CALLING:
			
			if(mVoipCallView != null) {
				updateContactData();
				
				mVoipCallView.actionCalling(this.comeFrom);
			}
			
			boolean isHeadsetPlugged = VoipCallHandler.getInstance(this).isHeadsetPlugged();
			boolean isSpeakerOn = AudioUtil.isSpeakerOn(this);
			
			// Unlike onResume, this check also requires comeFrom to be 11, as well as no headset
			// and no speaker.
			if(mProximitySensorManager != null && comeFrom == 11 && !isHeadsetPlugged && !isSpeakerOn) {
				mProximitySensorManager.setProximityWakeLock(true,true);
			}
			break;

		case Action.VOIP_CALL_VIEW_IDLE:
			
			if(mVoipCallView != null && data != null) {
				// data is cast directly, so it must be an Integer. A null data leaves the view
				// unchanged.
				Integer msg = (Integer) data;
				
				mVoipCallView.actionIdle(msg, mediaPlayer);
			}
			break;
			
		case Action.MUTE_ACTION:
			
			if(mVoipCallView != null && mService != null) {
				// The state the event carries was read before it got here and a tap may have
				// changed it since, so the button shows the engine's state now.
				mVoipCallView.setSelectedMuteButton(mService.isMuteVoip());
			}
			break;
		
		case Action.VOIP_CALL_OUTGOING_SESSIONID_RECEIVED:
			
			if(mVoipCallView != null) {
				mVoipCallView.enableMuteButton();
				mVoipCallView.enableSpeakerButton();
				mVoipCallView.enableGoToConversationButton();
			}
			break;
			
		case Action.VOIP_ENDING_CALL:
			
			if(mVoipCallView != null) {
				mVoipCallView.actionEndingCallInProgress();
			}
			break;
		}
	}
	
	@Override
	public void cancelHandlerActionIdle() {
		if(mVoipCallView != null) {
			mVoipCallView.cancelHandlerActionIdle();
		}
	}
	
	@Override
	public void updateContactData() {
		if(mVoipCallView != null) {
			
			// Chooses where the participants come from by stack status. While calling or in a call
			// it reads the stack's live list; otherwise it reads the service's configuration for
			// comeFrom. If neither gives a list, the view receives null.
			int voipStackStatus = VoipStackManager.getInstance(this).getCallStatus();
			VoipParticipantList voipParticipantList =null;
			
			if (voipStackStatus == VoipStackManager.STATUS_CALLING || voipStackStatus == VoipStackManager.STATUS_INCALL ) {

				voipParticipantList = VoipStackManager.getInstance(this).getVoipParticipantList();
				
			}else if(mService != null){
				
				VoipSessionConfiguration voipSessionConfiguration =mService.getCurrentVoipConfiguration(this.comeFrom);
				
				if (voipSessionConfiguration != null) {
					voipParticipantList = voipSessionConfiguration.getVoipParticipantList();
				}
			}
			mVoipCallView.updateContactData(this.comeFrom,voipParticipantList);
		}
	
}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is called, but false is always returned, so the key is reported as not handled.
		// The back and home keys also drop the proximity lock.
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			mProximitySensorManager.releaseWakeLock();		
		}	
		return false;
	}
		
	@Override
	protected void onStop() {
		// The lock is released on every stop, before super.onStop runs.
		if (mProximitySensorManager != null) 
		{
			mProximitySensorManager.releaseWakeLock();					
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the reference makes the null checks in any later callbacks skip the lock work.
		mProximitySensorManager = null;
		super.onDestroy();
	}
	
	@Override
	public void onMediaButtonClicked(int action) {
	    
	    // Only key-up events act, so one press sends at most one message. Statuses other than
	    // calling, in-call and STATUS_INIT are ignored.
	    int status = VoipStackManager.getInstance(this).getCallStatus();
	    
		Logger.d(TAG, "action :" + action + " status : " + status);

		if ((status == VoipStackManager.STATUS_CALLING || status == VoipStackManager.STATUS_INCALL ) && action == KeyEvent.ACTION_UP) {
		    
		    // While calling or in a call, the press ends the call. The Pair carries the success
		    // end status, plus STOP_CANCEL when comeFrom is 12 and STOP_DISCONNECTION otherwise.
		    Message msg = new Message();
		    msg.what = VoipCallHandler.VOIP_STOP_ACTION;
		    
		    if(comeFrom == 12) {
		        msg.obj = new Pair<Integer, Integer>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);
		    }else {
		        msg.obj = new Pair<Integer, Integer>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
		    }
		    
			VoipCallHandler.getInstance(this).sendMessage(msg);
		}else if(status == VoipStackManager.STATUS_INIT && action == KeyEvent.ACTION_UP) {
			Logger.d(TAG, "action up ");

			// In STATUS_INIT the press sends VOIP_START_CALL, which the log records as accepting
			// the call from the headset.
			Message msg = new Message();
			msg.what = VoipCallHandler.VOIP_START_CALL;
			msg.obj = new Pair<Integer, Integer>(0, 11);
			VoipCallHandler.getInstance(this).sendMessage(msg);
			Logger.d(TAG, "Accept call from Headset");
		}
	}

	@Override
	public void onHeadsetPlugChanged(boolean isPluggedOn) {
		// When a headset is plugged in, the lock is released. If the speaker is on,
		// VOIP_CHANGE_SPEAKER_STATE is sent with false and the speaker button is shown unselected.
		if (isPluggedOn) {

			if (mProximitySensorManager != null)
			{
				mProximitySensorManager.releaseWakeLock();
			}
			if(AudioUtil.isSpeakerOn(SmartMsApplication.getContext())){
				Message msg = new Message();
				msg.what = VoipCallHandler.VOIP_CHANGE_SPEAKER_STATE;
				msg.obj = false;
				VoipCallHandler.getInstance(SmartMsApplication.getContext()).sendMessage(msg);
				if (mVoipCallView != null){
					mVoipCallView.setSpeakerButtonStateNotSelected();
				}
			}
		} else {
			// On unplug the onResume rule is applied again, without the headset test: the session
			// must be outgoing, or incoming past STATUS_INIT, with the speaker off.
			if (mProximitySensorManager != null)
			{
				int voipStackStatus =  VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();
				int voipIncomingOutgoingStatus = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCurrentSessionIncomingOutgoingStatus();
				boolean isSpeakerOn =	AudioUtil.isSpeakerOn(this);

				if((voipIncomingOutgoingStatus == VoipStackManager.SESSION_OUTGOING || (voipIncomingOutgoingStatus == VoipStackManager.SESSION_INCOMING &&
						voipStackStatus != VoipStackManager.STATUS_INIT )) && !(isSpeakerOn) ) {
					mProximitySensorManager.setProximityWakeLock(true,true);
				}
			}
		}
	}

	@Override
	public void onBluetoothConnectionChanged(boolean isConnected){
		// A Bluetooth connection handles the lock and the speaker the same way a headset plug-in
		// does, then runs checkModeBlueTooth, whose result is only logged.
		if(isConnected){
			if (mProximitySensorManager != null) {
				mProximitySensorManager.releaseWakeLock();
			}
			if(AudioUtil.isSpeakerOn(SmartMsApplication.getContext())){
				Message msg = new Message();
				msg.what = VoipCallHandler.VOIP_CHANGE_SPEAKER_STATE;
				msg.obj = false;
				VoipCallHandler.getInstance(SmartMsApplication.getContext()).sendMessage(msg);
				if (mVoipCallView != null){
					mVoipCallView.setSpeakerButtonStateNotSelected();
				}
			}
			boolean connectBluetooth = BluetoothManager.checkModeBlueTooth(SmartMsApplication.getContext());
			Logger.d(TAG, "checkModeBlueTooth return " + connectBluetooth);
		} else{
			// On disconnect, the Bluetooth play mode is reset before the same lock rule as a
			// headset unplug is checked.
			BluetoothManager.resetModeBlueToothPlay(SmartMsApplication.getContext());
			if (mProximitySensorManager != null)
			{
				int voipStackStatus =  VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();
				int voipIncomingOutgoingStatus = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCurrentSessionIncomingOutgoingStatus();
				boolean isSpeakerOn =	AudioUtil.isSpeakerOn(this);

				if((voipIncomingOutgoingStatus == VoipStackManager.SESSION_OUTGOING || (voipIncomingOutgoingStatus == VoipStackManager.SESSION_INCOMING &&
						voipStackStatus != VoipStackManager.STATUS_INIT )) && !(isSpeakerOn)) {
					mProximitySensorManager.setProximityWakeLock(true,true);
				}
			}
		}
	}
}
