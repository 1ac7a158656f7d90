/*
 * Renders one VoIP call screen: a status line, the contact's name with a round photo over a
 * blurred copy, the accept, reject, mute, speaker, back and go-to-conversation buttons, and a
 * network quality indicator. Call control stays elsewhere: the back, go-to-conversation, accept
 * and reject buttons only post Messages to the VoipCallHandler given through setVoipCallHandler,
 * and each send is skipped while that handler is null. An outside caller drives the stages by
 * calling a start method first, then actionCalling, actionInCall, actionEndingCallInProgress or
 * actionIdle. Each stage swaps the reject button's click listener for one that sends the message
 * fitting that stage. The shared VoipCallTimer singleton pushes elapsed time and QoS checks into
 * the status line and the indicator. The Context must be an Activity, and for the speaker click a
 * BaseVoipActivity, because both are cast from getContext().
 */
package com.dormeren.smartms.ui.view.voip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.ui.activity.BaseVoipActivity;
import com.dormeren.smartms.ui.view.CircleImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.AudioUtil;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.IncreaseWidthViewAnimation;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.timer.VoipCallTimer;
import com.dormeren.smartms.voip.Stack;

import java.util.ArrayList;

public class VoipCallView extends RelativeLayout {

	private static final String TAG = Logger.getTagForClass(VoipCallView.class);

	private CustomFontTextView mMessageCallTextView;
	private ImageButton mAcceptCallButton, mRejectCallButton, mGoToConversationButton, mBackButton, mMuteButton, mSpeakerButton;
	private CustomFontTextView mNameContactTextView;
	private CircleImageView mOriginalImageView;
	private ImageView mBlurredImageView;
	private NetworkQualityIndicatorView mNetworkQualityIndicatorView;

	/**
	 * Side length of the square contact photo; it stays 0 until the posted layout runnable in
	 * initView measures the middle background.
	 */
	private int mHeightOriginalImageView;
	/**
	 * Target of every Message this view sends; while it is null, button clicks and start methods
	 * send nothing.
	 */
	private VoipCallHandler mVoipCallHandler;
	/**
	 * Non-null only while the delayed finish from actionIdle is pending; it acts as the guard
	 * against scheduling that finish twice.
	 */
	private Handler handlerActionIdle=null;

	/**
	 * Inflates and wires the speaker, timer, back and conversation listeners; accept and reject
	 * get no listener here, only later from the start and action methods.
	 */
	public VoipCallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		initEvent();
	}

	public VoipCallView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoipCallView(Context context) {
		this(context, null);
	}

	public void initView() {
		View.inflate(getContext(), R.layout.view_voip_call, this);
		mMessageCallTextView = (CustomFontTextView) findViewById(R.id.message_call);
		mNameContactTextView = (CustomFontTextView) findViewById(R.id.name_contact);
		mSpeakerButton = (ImageButton) findViewById(R.id.speaker_btn);
		mMuteButton = (ImageButton) findViewById(R.id.mute_btn);
		mBackButton = (ImageButton) findViewById(R.id.back_btn);
		mGoToConversationButton = (ImageButton) findViewById(R.id.go_to_conversation_btn);
		mAcceptCallButton = (ImageButton) findViewById(R.id.accept_call_btn);
		mRejectCallButton = (ImageButton) findViewById(R.id.reject_call_btn);
		mOriginalImageView = (CircleImageView) findViewById(R.id.original_image_contact_call);
		mBlurredImageView = (ImageView) findViewById(R.id.blurred_image_contact_call);

		final LinearLayout middleBackgroundLayout = (LinearLayout) findViewById(R.id.middle_background);
		// Heights are 0 until the first layout pass, so the size is read in a posted runnable; for
		// a 220 px middle background the photo becomes 200 x 200.
		middleBackgroundLayout.post(new Runnable() {

			@Override
			public void run() {
				mHeightOriginalImageView = middleBackgroundLayout.getHeight() - 20;
				mOriginalImageView.setLayoutParams(new LinearLayout.LayoutParams(mHeightOriginalImageView, mHeightOriginalImageView));
			}
		});

		// Mute, speaker and conversation stay disabled until actionInCall enables them.
		disableMuteButton();
		disableSpeakerButton();
		disableGoToConversationButton();

		mNetworkQualityIndicatorView = (NetworkQualityIndicatorView) findViewById(R.id.voip_call_network_quality_indicator);
		// INVISIBLE rather than GONE keeps the indicator's space in the layout while it is hidden.
		mNetworkQualityIndicatorView.setVisibility(View.INVISIBLE);

	}

	public void initEvent() {
		initSpeakerEvent();
		initTimerEvent();
		initBackButtonEvent();
		initGoToConversationButtonEvent();
	}

	private void initGoToConversationButtonEvent() {
		OnClickListener goToConversationBtnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The obj true flag travels with the action; the handler decides what it means.
				if (mVoipCallHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_ACTION_GO_TO_CONVERSATION;
					msg.obj = true;
					mVoipCallHandler.sendMessage(msg);
				}
			}
		};

		mGoToConversationButton.setOnClickListener(goToConversationBtnClickListener);

	}

	private void initBackButtonEvent() {
		OnClickListener backBtnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mVoipCallHandler != null) {
					Message msg = new Message();
					// The back button sends VOIP_CALL_FINISH with obj false, while the delayed
					// finish in actionIdle sends the same action with true.
					msg.what = VoipCallHandler.VOIP_CALL_FINISH;
					msg.obj = false;
					mVoipCallHandler.sendMessage(msg);
				}
			}
		};

		mBackButton.setOnClickListener(backBtnClickListener);
	}

	private void initTimerEvent() {
		VoipCallTimer callTimer = VoipCallTimer.getInstance(getContext());
		callTimer.setListener(new VoipCallTimer.TimerListener() {
			// Each tick shows the elapsed time with the respond drawable on the right and makes
			// the quality indicator visible.
			@Override
			public void onTick(String formattedTime) {
				mNetworkQualityIndicatorView.setVisibility(View.VISIBLE);
				setMessageCallText(formattedTime, getResources().getDrawable(R.drawable.btn_call_respond));
			}

			@Override
			public void onCallTimeStop() {
				// Stopping clears both the text and the drawable and hides the indicator again.
				mNetworkQualityIndicatorView.setVisibility(View.INVISIBLE);
				setMessageCallText("", null);
			}

			@Override
			public void onCallTimeStart() {
				setMessageCallText("", getResources().getDrawable(R.drawable.btn_call_respond));

			}

			@Override
			public void onCheckQos(long milliseconde) {
				mNetworkQualityIndicatorView.setVisibility(View.VISIBLE);
				// The QoS integer comes from the stack manager singleton and is handed unchanged
				// to the indicator.
				int qosIndicator = VoipStackManager.getInstance(getContext()).getQosIndicator();
				Logger.d(TAG, "QOS: " + qosIndicator);
				mNetworkQualityIndicatorView.updateQualityLevel(qosIndicator);
			}
		});
	}

	private void initSpeakerEvent() {
		// Throws ClassCastException if the view was inflated with a Context that is not an
		// Activity.
		if (AudioUtil.isSpeakerOn((Activity) getContext())) {
			mSpeakerButton.setSelected(true);
		} else {
			mSpeakerButton.setSelected(false);
		}

		mSpeakerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the real audio route; the proximity sensor is turned on for the earpiece
				// and off for the loudspeaker, so the screen is only blanked near the ear.
				if (AudioUtil.isSpeakerOn((Activity) getContext())) {
					AudioUtil.setSpeaker(false, (Activity) getContext());
					mSpeakerButton.setSelected(false);
					((BaseVoipActivity)getContext()).enableProximitySensor(true);
				} else {
					AudioUtil.setSpeaker(true, (Activity) getContext());
					mSpeakerButton.setSelected(true);
					((BaseVoipActivity)getContext()).enableProximitySensor(false);
				}
			}
		});
	}

	private void initAcceptIncommingCallEvent() {
		OnClickListener acceptCallBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipCallHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_START_CALL;
					// Incoming answers use 0 as the first value, while startOutgoingCall uses 1;
					// the second value 11 is also one of the entrance types for which
					// updateContactData shows the caller.
					msg.obj = new Pair<>(0, 11);
					mVoipCallHandler.sendMessage(msg);
					// Widens the reject button over the accept button and hides accept once the
					// animation ends.
					doAcceptCallAnimationButtons();
					// Reject becomes inert after accepting until actionCalling or actionInCall
					// installs a new listener.
					mRejectCallButton.setOnClickListener(null);
				}
			}
		};

		mAcceptCallButton.setOnClickListener(acceptCallBtnClickListener);
	}

	private void initRejectIncommingCallEvent() {
		OnClickListener rejectCallBtnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipCallHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_DECLINED_CALL;
					mVoipCallHandler.sendMessage(msg);
				}
			}
		};

		mRejectCallButton.setOnClickListener(rejectCallBtnClickListener);
	}

	/**
	 * Reject listener for the calling stage: comeFrom 12, the value startOutgoingCall sends, stops
	 * with STOP_CANCEL, and any other value stops with STOP_DISCONNECTION.
	 */
	private void initRejectBtnEventCalling(final int comeFrom) {

		OnClickListener rejectBtnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mVoipCallHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_STOP_ACTION;
					if (comeFrom == 12) {
						msg.obj = new Pair<>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);
					} else {
						msg.obj = new Pair<>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
					}
					mVoipCallHandler.sendMessage(msg);
					// Disabling every button right after sending stops a second stop request from
					// being sent.
					disableAllView();
				}
			}
		};

		mRejectCallButton.setOnClickListener(rejectBtnClickListener);
	}

	/**
	 * Hides accept and asks the handler to start an outgoing call only when the network is
	 * available; otherwise only the UI changes.
	 */
	public void startOutgoingCall(boolean isNetworkAvailable) {
		Logger.d("VOIP_Call|" + TAG, "updateUI => ENTRANCE_TYPE_OUTGOING...");
		setMessageCallText(getContext().getString(R.string.voip_status_calling), null);

		mAcceptCallButton.setVisibility(View.GONE);
		mRejectCallButton.setVisibility(View.VISIBLE);
		if (isNetworkAvailable && mVoipCallHandler != null) {
			Message msg = new Message();
			msg.what = VoipCallHandler.VOIP_START_CALL;
			msg.obj = new Pair<>(1, 12);

			mVoipCallHandler.sendMessage(msg);
		}
		// Reject has no listener here, so it does nothing until actionCalling installs one.
		mRejectCallButton.setOnClickListener(null);
	}

	public void startIncommingCall() {
		Logger.d("VOIP_Call|" + TAG, "updateUI => ENTRANCE_TYPE_INCOMMING");
		setMessageCallText(getContext().getString(R.string.voip_status_incoming_call), null);
        if (mVoipCallHandler != null) {
            Message msg = new Message();
            // Asks the handler to start the answer-time session before the accept and reject
            // listeners are installed below.
            msg.what = VoipCallHandler.VOIP_START_SESSION_ANSWER_TIME;
            msg.obj = "live";
            mVoipCallHandler.sendMessage(msg);
        }
		mAcceptCallButton.setVisibility(View.VISIBLE);
		mRejectCallButton.setVisibility(View.VISIBLE);
		initAcceptIncommingCallEvent();
		initRejectIncommingCallEvent();
	}

	/**
	 * For an incoming call already accepted, the call starts at once with entrance type 13; no
	 * reject listener is installed, so reject keeps whatever listener it already had.
	 */
	public void startAcceptedIncommingCall() {
		Logger.d("VOIP_Call|" + TAG, "updateUI => ENTRANCE_TYPE_SECOND_INCOMMING_ACCEPTED");
		setMessageCallText(getContext().getString(R.string.voip_status_incoming_call), null);
		mAcceptCallButton.setVisibility(View.GONE);
		mRejectCallButton.setVisibility(View.VISIBLE);

		if (mVoipCallHandler != null) {
			Message msg = new Message();
			msg.what = VoipCallHandler.VOIP_START_CALL;
			msg.obj = new Pair<>(0, 13);
			mVoipCallHandler.sendMessage(msg);
		}
	}

	public void actionCalling(int comeFrom) {
		// If the stack is already stopping, the ending-call state is shown instead of the calling
		// state.
		if (VoipStackManager.getInstance(getContext()).isStopping()) {
			actionEndingCallInProgress();
		} else {
			Logger.d("VOIP_Call|" + TAG, "updateUI => VOIP_CALL_STATUS_CALLING");
			setMessageCallText(getContext().getString(R.string.voip_status_calling), null);
			mAcceptCallButton.setVisibility(View.GONE);
			mRejectCallButton.setVisibility(View.VISIBLE);
			initRejectBtnEventCalling(comeFrom);
		}
	}

	public void actionInCall() {
		if (VoipStackManager.getInstance(getContext()).isStopping()) {
			actionEndingCallInProgress();
		} else {
			Logger.d("VOIP_Call|" + TAG, "updateUI => VOIP_CALL_STATUS_INCALL (show timer)");
			mAcceptCallButton.setVisibility(View.GONE);
			mRejectCallButton.setVisibility(View.VISIBLE);
			// Enabling mute also sends VOIP_UPDATE_MUTE_BTN_STATE to the handler.
			enableMuteButton();
			enableSpeakerButton();
			enableGoToConversationButton();

			// This listener stops with STOP_DISCONNECTION and, unlike the calling-stage listener,
			// leaves the buttons enabled.
			OnClickListener rejectBtnClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mVoipCallHandler != null) {
						Message msg = new Message();
						msg.what = VoipCallHandler.VOIP_STOP_ACTION;
						msg.obj = new Pair<>(VoipSessionItem.END_CALL_STATUS_SUCCESS,
								Stack.STOP_DISCONNECTION);
						mVoipCallHandler.sendMessage(msg);

					}
				}
			};
			mRejectCallButton.setOnClickListener(rejectBtnClickListener);

		}
	}

	public void actionEndingCallInProgress() {
		Logger.d("VOIP_Call|" + TAG, "actionEndingCallInProgress ");
		setMessageCallText(getContext().getString(R.string.voip_ending_call_in_progress), null);
		// Reject stays visible but disabled, so the layout keeps its end-call button without
		// letting it be pressed.
		disableAllView();
		mAcceptCallButton.setVisibility(View.GONE);
		mRejectCallButton.setVisibility(View.VISIBLE);
	}

	public void actionIdle(int reason, MediaPlayer mediaPlayer) {
		Logger.d("VOIP_Call|" + TAG, "actionIdle with reason " + reason);
		// Several end reasons share the "call ended" text, NO_NETWORK appends the no-network text
		// to it, and any reason not listed clears the status line.
		switch (reason) {
			case VoipSessionItem.UNKNOWN_SUBSCRIBER:
			case VoipSessionItem.INTERNAL_ERROR:
			case VoipSessionItem.END_CALL_STATUS_SUCCESS:
			case VoipSessionItem.DEFAULT_END_CALL_STATUS:
				setMessageCallText(getContext().getString(R.string.voip_status_call_ended), null);
				break;
			case VoipSessionItem.UNANSWERING:
				setMessageCallText(getContext().getString(R.string.voip_status_no_answer), null);
				break;
			case VoipSessionItem.DECLINED:
				setMessageCallText(getContext().getString(R.string.voip_status_contact_declined), null);
				break;
			case VoipSessionItem.BUSY:
				setMessageCallText(getContext().getString(R.string.voip_status_contact_busy), null);
				break;
			case VoipSessionItem.NO_NETWORK:
				setMessageCallText(getContext().getString(R.string.voip_status_call_ended) +
						getContext().getString(R.string.voip_call_status_no_network), null);
				break;

			case VoipSessionItem.FEATURE_NOT_ALLOWED:
			case VoipSessionItem.CUG_DENIED:
				setMessageCallText(getContext().getString(R.string.voip_call_one_contact_invited_not_allowed), null);
				break;

			default:
				setMessageCallText("", null);
				break;
		}

		// Only enabled states change here; visibility and listeners stay as the last stage left
		// them.
		disableAllView();

		// Notify the handler after a 2 second delay; cancelHandlerActionIdle() can cancel it
		if (handlerActionIdle == null) {
			// new Handler() binds to the calling thread's Looper, so this must run on a thread
			// that has one, normally the main thread.
			handlerActionIdle = new Handler();
			Runnable timerFinishIdleCallVoip = new Runnable() {
				@Override
				public void run() {
					if (mVoipCallHandler != null) {
						Logger.d(TAG, "actionIdle : timerFinishIdleCallVoip after 2sec");
						Message msg = new Message();
						msg.what = VoipCallHandler.VOIP_CALL_FINISH;
						msg.obj = true;
						mVoipCallHandler.sendMessage(msg);
					}
					// Resetting the field lets a later actionIdle schedule a new delayed finish.
					handlerActionIdle = null;
				}
			};
			handlerActionIdle.postDelayed(timerFinishIdleCallVoip, 2000);
		}
	}

	public void cancelHandlerActionIdle(){
		if(handlerActionIdle!=null){
			// Passing null removes every pending callback and message, so the delayed
			// VOIP_CALL_FINISH is not sent.
			handlerActionIdle.removeCallbacksAndMessages(null);
			Logger.d(TAG, "cancelHandlerActionIdle : removeCallbacksAndMessages before the end of the 2sec delay");
			handlerActionIdle = null;
		}
	}

	/**
	 * Only the enabled flag changes; the enable methods or a later stage must turn buttons back
	 * on.
	 */
	public void disableAllView() {
		mAcceptCallButton.setEnabled(false);
		mRejectCallButton.setEnabled(false);
		mBackButton.setEnabled(false);
		mMuteButton.setEnabled(false);
		mSpeakerButton.setEnabled(false);
		mGoToConversationButton.setEnabled(false);
	}

	public void enableMuteButton() {
		mMuteButton.setEnabled(true);
		if (mVoipCallHandler != null) {
			Message msg = new Message();
			msg.what = VoipCallHandler.VOIP_UPDATE_MUTE_BTN_STATE;
			mVoipCallHandler.sendMessage(msg);
		}
	}

	public void disableMuteButton() {
		mMuteButton.setEnabled(false);
	}

	/**
	 * The mute click listener comes from outside this view; no listener is set for it here.
	 */
	public void registerMuteButtonListner(OnClickListener clickListner) {
		mMuteButton.setOnClickListener(clickListner);
	}

	public void setSelectedMuteButton(boolean selected) {
		mMuteButton.setSelected(selected);
	}

	public void enableSpeakerButton() {
		// Syncs the selected state with the real speaker route before enabling, since it may have
		// changed while the button was disabled.
		if (AudioUtil.isSpeakerOn(getContext())) {
			mSpeakerButton.setSelected(true);
		} else {
			mSpeakerButton.setSelected(false);
		}
		mSpeakerButton.setEnabled(true);

	}

	public void disableSpeakerButton() {
		mSpeakerButton.setEnabled(false);
	}

	public void setSpeakerButtonStateNotSelected() {
		mSpeakerButton.setSelected(false);
	}

	public void enableGoToConversationButton() {
		mGoToConversationButton.setEnabled(true);
	}

	public void disableGoToConversationButton() {
		mGoToConversationButton.setEnabled(false);
	}

	/**
	 * Reflects the last sync or click, not a fresh read of the audio route.
	 */
	public boolean isSelectedSpeakerButton() {
		return (mSpeakerButton.isSelected()) ? true : false;
	}

	public void unregisterAcceptButtonListner() {
		mAcceptCallButton.setOnClickListener(null);
	}



	/**
	 * The drawable goes on the right of the text; null removes any drawable shown before.
	 */
	public void setMessageCallText(String messageCallText, Drawable rightDrawable) {
		mMessageCallTextView.setText(messageCallText);
		mMessageCallTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
	}

	public void updateContactData(int entranceType, VoipParticipantList voipParticipantList) {
		if (voipParticipantList != null) {

			PhoneItem phoneItem = null;
			ArrayList<PhoneItem> invitedPhoneList = voipParticipantList.getVoipInvitedParticipant();
			ArrayList<PhoneItem> attendingPhoneList = voipParticipantList.getVoipAttendingParticipant();
			// For entrance types 11 and 13 the caller is shown; otherwise the first invited
			// participant, falling back to the first attending one; with no match, name and photo
			// stay unchanged.
			if (entranceType == 11
					|| entranceType == 13) {
				phoneItem = voipParticipantList.getCallerPhoneItem();
			} else {
				if (invitedPhoneList != null && invitedPhoneList.size() > 0) {
					phoneItem = invitedPhoneList.get(0);
				} else if (attendingPhoneList != null && attendingPhoneList.size() > 0) {
					phoneItem = attendingPhoneList.get(0);
				}
			}
			if (phoneItem != null) {
				ContactItem contactItem = ContactDataProvider.getInstance(getContext())
						.getContactBySystemContactId(phoneItem.getSystemContactId());
				String contactName;
				// If no contact matches, the phone number's display form is shown as the name.
				if (contactItem != null) {
					contactName = contactItem.getContactName();
				} else {
					contactName = phoneItem.getDisplayNumber();
				}

				mNameContactTextView.setText(contactName);

				String systemContactId = phoneItem.getSystemContactId();
				// Photo loading runs only for a non-empty system contact id, even when contactItem
				// is null because the contacts lookup found no match.
				if (!StringUtil.isEmpty(systemContactId)) {
					SMImageLoader.getInstance().display(mOriginalImageView, contactItem,
							R.drawable.walkie_talkie_default_contact_photo);
					Bitmap bitmap = SMImageLoader.getInstance().fetchSingleContactBitmap(getContext(), contactItem);

					if (bitmap != null) {
						// The contact's bitmap is blurred with a radius of 3 to fill the
						// background image; without a bitmap the background image stays as it was.
						Bitmap blurBitmap = BitmapUtil.fastblur(getContext(), bitmap, 3);
						Drawable drawable = new BitmapDrawable(getResources(), blurBitmap);
						mBlurredImageView.setImageDrawable(drawable);

					}
				}
			}
		}
	}

	private void doAcceptCallAnimationButtons() {
		// The reject button grows to cover both buttons plus 15 px; with two 100 px buttons it
		// widens from 100 to 215 px over 700 ms.
		final IncreaseWidthViewAnimation rejectButtonAnimate = new IncreaseWidthViewAnimation(mRejectCallButton,
				mRejectCallButton.getWidth(), mAcceptCallButton.getWidth() + mRejectCallButton.getWidth() + 15);
		rejectButtonAnimate.setDuration(700);
		mRejectCallButton.startAnimation(rejectButtonAnimate);
		rejectButtonAnimate.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Accept is disabled as soon as the animation starts, so it cannot be pressed a
				// second time.
				mAcceptCallButton.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAcceptCallButton.setVisibility(View.GONE);

			}
		});
	}

	public boolean performRejectCallClick() {
		// Returns true when a click listener ran, so false means the current stage has left reject
		// without one.
		return mRejectCallButton.performClick();
	}

	public boolean performAcceptCallClick() {
		return mAcceptCallButton.performClick();
	}

	public VoipCallHandler getVoipCallHandler() {
		return mVoipCallHandler;
	}

	/**
	 * Must be set before the start methods are called, or their messages are skipped.
	 */
	public void setVoipCallHandler(VoipCallHandler voipCallHandler) {
		this.mVoipCallHandler = voipCallHandler;
	}
}
