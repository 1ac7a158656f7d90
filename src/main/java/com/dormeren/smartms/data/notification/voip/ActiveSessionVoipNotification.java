/*
 * Keeps an ongoing notification for the current VoIP call up to date. The constructor copies the
 * local id, direction and call status from the holder. createView builds the call layout, fills in
 * contact or group data and installs a listener on the shared VoipCallTimer. Each tick rewrites
 * the timer text, re-reads the participants and re-posts the notification, with the local id as
 * tag. Observed actions pass from onChanged to a new AsyncTask, which updates mCurrentCallStatus
 * off the main thread and cancels the notification on the idle action; a tick that finds the stack
 * idle, or a timer stop, also cancels it.
 */
package com.dormeren.smartms.data.notification.voip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;
import android.widget.RemoteViews;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.notification.BaseNotification;
import com.dormeren.smartms.data.notification.NotificationConstant.NotificationKey;
import com.dormeren.smartms.data.notification.voip.holder.ActiveSessionVoipNoticationHolder;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.exception.InvalidNotificationArgumentException;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.ui.activity.NotificationActivity;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.observer.ActionObserver;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.timer.VoipCallTimer;
import com.dormeren.smartms.voip.Configuration;

/**
 * {@link BaseNotification} using this notification to display the current
 * voip active call session
 */

public class ActiveSessionVoipNotification extends BaseNotification implements
		ActionObserver {

	/**
	 * Logging tag
	 */
	private static final String TAG =  Logger.getTagForClass(ActiveSessionVoipNotification.class);

	/**
	 * Built once in the constructor; each tick changes this same object's fields and posts it
	 * again.
	 */
	private Notification mNotification;
	
	/**
	 * Serves as the notification tag and as the group id for channel lookups; when it is empty,
	 * isValidToShow returns false and clear does nothing.
	 */
	private String mLocalId;
	
	private VoipSessionConfiguration mVoipSession;
	
	/**
	 * Sent on in the intent extras, and compared with 12 when a participant joins.
	 */
	private int mCurrentSessionIncomingOutgoingStatus;
	
	/**
	 * Written by the background task and read by configIntent, so a later intent carries the
	 * latest status.
	 */
	private int mCurrentCallStatus;
	
	/**
	 * Null until createView runs; updateContactData and retrieveNameAndImageFromPhoneItem write
	 * into it without checking, so they must run after createView.
	 */
	private RemoteViews viewVoipNotification ;
	
	/**
	 * Shared timer instance; createView installs the tick listener on it and the idle path sets
	 * that listener to null.
	 */
	private VoipCallTimer callTimer;
	
	/**
	 * Holds the task started last; each refreshView replaces it and onPostExecute resets it to
	 * null.
	 */
	private RefreshCallViewTask mRefreshCallViewTask;


	public ActiveSessionVoipNotification(Context ctx,
			ActiveSessionVoipNoticationHolder voipNoticationHolder) throws InvalidNotificationArgumentException {
		super(ctx);

		// Built from the application context, with the timestamp set to construction time and
		// chronometer use turned on.
		mNotification = new NotificationCompat.Builder(
				SmartMsApplication.getContext())
				.setUsesChronometer(true)
				.setWhen(System.currentTimeMillis()).build();
		
		mLocalId =voipNoticationHolder.getLocalId(); 
		mCurrentSessionIncomingOutgoingStatus = voipNoticationHolder.getSessionInOutStatus();
		mCurrentCallStatus = voipNoticationHolder.getCallStatus();
		callTimer = VoipCallTimer.getInstance(SmartMsApplication.getContext());
		mVoipSession = voipNoticationHolder.getVoipSession();
	}

	@Override
	protected boolean isValidToShow() {
		// An empty local id would leave the notification with no usable tag, so it is not shown.
		return (!StringUtil.isEmpty(mLocalId));
	}

	@Override
	protected int configTopIcon() {
		return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? R.drawable.notification_top_icon
				: R.drawable.notification_top_icon_lollipop);
	}

	@Override
	protected String configTopText() {
		return SmartMsApplication.getContext().getString(
				R.string.notification_active_call_title);
	}

	@Override
	protected RemoteViews createView() {
		viewVoipNotification = new RemoteViews(
				SmartMsApplication.getContext().getPackageName(),
				R.layout.notification_voip_call);
		String message = SmartMsApplication.getContext().getString(
				R.string.notification_active_call_title);
		viewVoipNotification.setTextViewText(R.id.notifcation_voip_call_message,
				message);
		// Runs after the view is assigned, because it writes name, icon and count into that view.
		updateContactData(mVoipSession);
		
		callTimer
				.setListener(new VoipCallTimer.TimerListener() {

					@Override
					public void onTick(String formattedTime) {
						Logger.d("VOIP_NOTIFICATION"
								+ "|" + TAG,
								"voip call in notification : timer onTick "+viewVoipNotification);
						// The stack's own status is checked on each tick, so the notification goes
						// away even if no idle action was observed.
						int callStatus = VoipStackManager.getInstance(
								SmartMsApplication.getContext()).getCallStatus();
						if (callStatus == VoipStackManager.STATUS_IDLE) {
							clear(mLocalId);
							// Detaching the listener stops later ticks from posting the cancelled
							// notification again.
							callTimer.setListener(null);
						} else if (viewVoipNotification != null) {
							// On a tick that arrives before createView has assigned the view, the
							// notification is not touched.
							viewVoipNotification
									.setTextViewText(
											R.id.notifcation_voip_call_timer,
											formattedTime);
							boolean isChannel = VoipStackManager.getInstance(
									SmartMsApplication.getContext()).isChannelSession();
							Configuration configuration = VoipStackManager.getInstance(
									SmartMsApplication.getContext()).getCurrentConfiguration();
							// Contact data is refreshed per tick only for non-channel calls whose
							// stack configuration has a non-empty local id; channel calls keep
							// what createView set.
							if (!isChannel && !StringUtil.isEmpty(configuration.localId)) {
								updateContactData(mVoipSession);
							}
							// Replaces all flags, making the notification ongoing and not
							// removable by clear-all.
							mNotification.flags = Notification.FLAG_ONGOING_EVENT| Notification.FLAG_NO_CLEAR;
							mNotification.tickerText = configTopText();
							mNotification.icon = configTopIcon();
							// Attach the view and the PendingIntent
							mNotification.contentView = viewVoipNotification;
							// The intent is rebuilt on each tick so its extras carry the current
							// mCurrentCallStatus.
							mNotification.contentIntent = configIntent();

							NotificationManager mgr = (NotificationManager) SmartMsApplication.getContext()
									.getSystemService(
											Context.NOTIFICATION_SERVICE);
							// Posting with the same tag and id replaces the existing notification
							// instead of adding a new one.
							mgr.notify(notificationTag(), notificationId(),
									mNotification);
						}
					}

					// QoS checks are ignored here.
					@Override
					public void onCheckQos(long milliseconde) {
					}

					@Override
					public void onCallTimeStop() {
						Logger.d("VOIP_NOTIFICATION"
								+ "|" + TAG,
								"voip call in notification : timer onCallTimeStop");
						// When the timer stops, the notification under the local id is cancelled.
						clear(mLocalId);
					}

					@Override
					public void onCallTimeStart() {
						Logger.d("VOIP_NOTIFICATION"
								+ "|" + TAG,
								"voip call in notification : timer onCallTimeStart");
					}
				});

		return viewVoipNotification;
	}
	
	/**
	 * A null session leaves the view unchanged. The participant data comes from mVoipSession or
	 * from the stack, not from the argument.
	 */
	public void updateContactData(VoipSessionConfiguration voipSession){
		if(voipSession!=null){
	        // The group count is blanked first so that a single-contact display does not keep a
	        // stale count.
	        viewVoipNotification.setTextViewText(R.id.notifcation_voip_contact_group_count, "");
			boolean isChannel = VoipStackManager.getInstance(SmartMsApplication.getContext()).isChannelSession();
			if ( isChannel) {
				ContactItem contactItem = ContactDataProvider.getInstance(SmartMsApplication.getContext()).getContactByGroupId(mLocalId);
				// With no contact for the group id, the name and icon keep their earlier values.
				if (contactItem != null) {
					viewVoipNotification.setTextViewText(R.id.notifcation_voip_call_name, contactItem.getGroupName());
					viewVoipNotification.setImageViewResource(R.id.notifcation_voip_call_icon, R.drawable.ic_notification_walkie_talkie_channel);
				}
			} 
			else {
				boolean isWalkieActiveParticipantsUpdated = false;
				VoipParticipantList voipParticipantList;
				// Outside those two states the list comes from mVoipSession; either way the list
				// and both of its sublists must be non-null.
				int  callStatus  = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCallStatus();
				// While calling (1) or in call (2) the stack holds the current participants
				if(callStatus == VoipStackManager.STATUS_CALLING || callStatus == VoipStackManager.STATUS_INCALL){
					voipParticipantList =  VoipStackManager.getInstance(SmartMsApplication.getContext()).getVoipParticipantList();
				}else{
					voipParticipantList = mVoipSession.getVoipParticipantList();
				}

	            // For example, 2 attending and 1 invited give 3, so the group label shows with
	            // count "3"; 1 and 0 give a single-contact display; 0 and 0 show the group label
	            // with "0".
	            int numberOfParticipant = voipParticipantList.getVoipAttendingParticipant().size() + voipParticipantList.getVoipInvitedParticipant().size();
	            
	            if (numberOfParticipant == 1) {
					PhoneItem phoneItem = null;
					// Attending participants are preferred; an invited one is used only when none
					// is attending.
					if(voipParticipantList.getVoipAttendingParticipant().size() > 0){
						phoneItem = voipParticipantList.getVoipAttendingParticipant().get(0);		
					}
					else{
						phoneItem = voipParticipantList.getVoipInvitedParticipant().get(0);
					}
					retrieveNameAndImageFromPhoneItem(phoneItem);
		            isWalkieActiveParticipantsUpdated = true ;
				}            
				if(!isWalkieActiveParticipantsUpdated){
					viewVoipNotification.setTextViewText(R.id.notifcation_voip_call_name,SmartMsApplication.getContext().getResources().getString(
									R.string.voip_walkie_talkie_conversation_type_group));
					viewVoipNotification.setTextViewText(R.id.notifcation_voip_contact_group_count,String.valueOf(numberOfParticipant));
					viewVoipNotification.setImageViewResource(R.id.notifcation_voip_call_icon, R.drawable.icon_group_with_me);
				}
			}

		}
	}
	
	/**
	 * A null item changes nothing. The default photo is set first, so it stays whenever no bitmap
	 * loads.
	 */
	private void retrieveNameAndImageFromPhoneItem(PhoneItem phoneItem){
		if(phoneItem !=null){
			String name = null;
			String systemContactId = phoneItem.getSystemContactId() ;
			if(!StringUtil.isEmpty(systemContactId)){
				ContactItem contactItem = ContactDataProvider.getInstance(SmartMsApplication.getContext()).getContactBySystemContactId(systemContactId);
				viewVoipNotification.setImageViewResource(R.id.notifcation_voip_call_icon, R.drawable.walkie_talkie_default_contact_photo);
				Bitmap photo = SMImageLoader.getInstance().fetchSingleContactBitmap(SmartMsApplication.getContext(), contactItem);
				if(photo != null)
				 	viewVoipNotification.setImageViewBitmap(R.id.notifcation_voip_call_icon, photo);
				name =ContactDataProvider.getInstance(SmartMsApplication.getContext()).getDisplayName(systemContactId);
			}
			else
				viewVoipNotification.setImageViewResource(R.id.notifcation_voip_call_icon, R.drawable.walkie_talkie_default_contact_photo);
			// The number is the fallback when there is no system contact id or the lookup gives an
			// empty name.
			if (StringUtil.isEmpty(name))
				name = phoneItem.getDisplayNumber();
			viewVoipNotification.setTextViewText(R.id.notifcation_voip_call_name,
					name);
		}
	}

	@Override
	protected int notificationId() {
		return NotificationKey.NOTIFICATION_VOIP_CALL;
	}

	/**
	 * With the fixed VoIP call id, the tag keeps one notification per local id.
	 */
	@Override
	protected String notificationTag() {
		return mLocalId;
	}

	protected void cancelNotification(Context ctx, String tag, int id) {
		NotificationManager mgr = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(tag, id);
	}

	/**
	 * Empty tags are skipped, so an unset local id never leads to a cancel call.
	 */
	public void clear(String tagNotification) {
		if(!StringUtil.isEmpty(tagNotification))
			cancelNotification(SmartMsApplication.getContext(), tagNotification,
					notificationId());
	}

	@Override
	protected PendingIntent configIntent() {
		// mVoipSession must be non-null here. With no session configuration, the session id falls
		// back to mLocalId and the type is null.
		Configuration configuration = mVoipSession.getSessionConfigaration();  
		String voipSessionId =mLocalId ;
		String sessionType =null;
		if(configuration !=null){
			voipSessionId = configuration.sessionId ;
			sessionType = configuration.sessionType ;
		}
		Intent intent = new Intent(
				SmartMsApplication.getContext(),NotificationActivity.class);
		intent.putExtra(NotificationKey.ACTIVITY_TYPE,
				NotificationKey.ACTIVITY_BASE_VOIP);
		intent.putExtra("voip_session_id",voipSessionId);
		intent.putExtra("voip_session_type",sessionType);
		intent.putExtra("data_call",
				14);
		intent.putExtra("data_notification_voip_session_in_out",
				mCurrentSessionIncomingOutgoingStatus);
		intent.putExtra("data_notification_voip_call_status",
				mCurrentCallStatus);
		// A distinct action per call makes each intent differ under intent matching, so the same
		// request code yields a new PendingIntent rather than one with stale extras.
		intent.setAction(Long.toString(System.currentTimeMillis()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return PendingIntent.getActivity(SmartMsApplication.getContext(),
				notificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * {@link ActionObserver} callback is called every times there's a action
	 * for this observer.
	 */
	@Override
	public void onChanged(int tag, Object data) {
		// Each observed action is handed to a new background task; on the default serial executor
		// these tasks run one at a time, in order.
		Logger.d("VOIP_NOTIFICATION" + "|" + TAG, "...onChanged(" + tag + ")");
		refreshView(tag, data);
	}

	/**
	 *             ************************** *
	 *             *                        * *
	 *             * REFRESH METHODS SECTION * *
	 *             *                        * *
	 *             ************************* *
	 */

	/**
	 * Do in background refresh
	 *
	 * @param action
	 * @param data
	 */
	public void refreshView(int action, Object data) {
		// Create a new RefreshCallViewTask
		mRefreshCallViewTask = new RefreshCallViewTask();
		// Execute the RefreshCallViewTask
		mRefreshCallViewTask.execute(action, data);
	}

	/**
	 * Private class {@link RefreshCallViewTask} responsible for handling the
	 * observed actions in background and clearing the notification when the
	 * call becomes idle
	 */
	private class RefreshCallViewTask extends AsyncTask<Object, Void, Pair<Integer, Object>> {

		/**
		 * The first param must be an Integer action and the second its data. Actions with no case,
		 * and filtered-out cases, return null and lead to no work after execution.
		 */
		@Override
		protected Pair<Integer, Object> doInBackground(Object... params) {
			// Raises the priority of the pool thread that runs this task.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			int action = (Integer) params[0];
			Object data = params[1];
			Pair<Integer, Object> pairResult = null;
			Logger.i(TAG, "Refreshing ui");
			switch (action) {
			  case 11:
				pairResult = new Pair<Integer, Object>(11, data);
			    break;
			  case 12:
				pairResult = new Pair<Integer, Object>(12, data);
				break;
			  case 13:
				pairResult = new Pair<Integer, Object>(13, data);
				break;
			case Action.VOIP_CALL_STATUS_IDLE:
				mCurrentCallStatus = VoipStackManager.STATUS_IDLE;
				Logger.d("VOIP_NOTIFICATION" + "|"+ TAG,"VOIP_CALL_STATUS_IDLE => update mCurrentCallStatus : "
										+mCurrentCallStatus);
				pairResult = new Pair<Integer, Object>(Action.VOIP_CALL_STATUS_IDLE, data);
			  break;
			// The data is replaced by an empty string for this action.
			case Action.VOIP_CALL_STATUS_CALLING:
				mCurrentCallStatus = VoipStackManager.STATUS_CALLING;
				Logger.d("VOIP_NOTIFICATION" + "|"+ TAG,"VOIP_CALL_STATUS_CALLING => update mCurrentCallStatus : "
										+mCurrentCallStatus);
				pairResult = new Pair<Integer, Object>(Action.VOIP_CALL_STATUS_CALLING, "");
			  break;
			case Action.VOIP_CALL_STATUS_INCALL:
				mCurrentCallStatus = VoipStackManager.STATUS_INCALL;
				Logger.d("VOIP_NOTIFICATION" + "|"+ TAG,"VOIP_CALL_STATUS_INCALL => update mCurrentCallStatus : "
										+mCurrentCallStatus);
				pairResult = new Pair<Integer, Object>(Action.VOIP_CALL_STATUS_INCALL,data);
			  break;
			case Action.VOIP_NEW_PUSH_TO_TALK_STATUS:
				// Push-to-talk changes are kept only while the stack reports a call in progress.
				if( VoipStackManager.getInstance(
	  					SmartMsApplication.getContext()).getCallStatus() == VoipStackManager.STATUS_INCALL){
					pairResult = new Pair<Integer, Object>(Action.VOIP_NEW_PUSH_TO_TALK_STATUS,data);
				}
			  break;
			case Action.VOIP_PUSH_TO_TALK_FAIL:
				pairResult = new Pair<Integer, Object>(Action.VOIP_PUSH_TO_TALK_FAIL,data);
			  break;
			case Action.VOIP_INCOMMING_PARTCIPANT_LIST:
				if(data != null){
					VoipParticipantList voipParticipantList = (VoipParticipantList)data;
					// A list is passed on only if it has at least one attending participant.
					if(voipParticipantList != null 
		                && voipParticipantList.getVoipAttendingParticipant() != null 
		                && voipParticipantList.getVoipAttendingParticipant().size()>0){
						pairResult = new Pair<Integer, Object>(Action.VOIP_INCOMMING_PARTCIPANT_LIST,data);
					}
				}
			  break;
			case Action.VOIP_PARTICIPANT_JOINED:
				if(data != null){
			  	Configuration sessionConfig = VoipStackManager.getInstance(SmartMsApplication.getContext()).getCurrentConfiguration();
			  	
			  	
					PhoneItem other =(PhoneItem)data;
					if(other != null ){
						// A single participant on an outgoing call (12) means the call is established
						if( VoipStackManager.getInstance(
			  					SmartMsApplication.getContext()).getCountParticipant() == 1
			              && mCurrentSessionIncomingOutgoingStatus == 12){
							// A joined participant becomes an in-call transition when exactly one
							// participant is counted on a session whose direction is 12; otherwise
							// it stays a join.
							mCurrentCallStatus = VoipStackManager.STATUS_INCALL;
							Logger.d("VOIP_NOTIFICATION" + "|"+ TAG,"VOIP_CALL_STATUS_INCALL => update mCurrentCallStatus : "
												+mCurrentCallStatus);
							pairResult = new Pair<Integer, Object>(Action.VOIP_CALL_STATUS_INCALL,data);	
						}
						else{
							pairResult = new Pair<Integer, Object>(Action.VOIP_PARTICIPANT_JOINED,data);
						}
					}
				}
			  break;
			case Action.VOIP_PARTCIPANT_LEFT:
				if(data != null){
					PhoneItem other =(PhoneItem)data;
					if(other != null){
						pairResult = new Pair<Integer, Object>(Action.VOIP_PARTCIPANT_LEFT,data);
					}
				}
			  break;
			case Action.VOIP_CALL_OUTGOING_SESSIONID_RECEIVED:
				pairResult = new Pair<Integer, Object>(Action.VOIP_CALL_OUTGOING_SESSIONID_RECEIVED,data);
				break;
			case Action.VOIP_PARTICIPANT_REFUSED: 
				// The data must be a Pair of PhoneItem and String; a null PhoneItem drops the
				// action.
				Pair<PhoneItem,String> reasonPair = (Pair<PhoneItem,String>)data;
				PhoneItem other = reasonPair.first;
				if(other!= null){
					pairResult = new Pair<Integer, Object>(Action.VOIP_PARTICIPANT_REFUSED,data);
				}
			    break;	
			}
			return pairResult;
		}

		/**
		 * Runs on the main thread. Only the idle action leads to work here, cancelling the
		 * notification under mLocalId; other actions only set status in doInBackground.
		 */
		@Override
		protected void onPostExecute(Pair<Integer, Object> pairResult) {
			super.onPostExecute(pairResult);
			if (pairResult != null) {
				int action = pairResult.first;
				Object data = pairResult.second;
				switch (action) {
				case Action.VOIP_CALL_STATUS_IDLE:
					clear(mLocalId);
					break;
				}
			}
			mRefreshCallViewTask = null;
		}
	}
}
