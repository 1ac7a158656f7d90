/*
 * A push-to-talk call screen that inflates its layout, finds its child views and turns each button
 * tap into a Message sent to the call handler. Outside code drives the screen through state
 * methods for outgoing, incoming, calling, in-call, ending and idle. Each of these methods sets
 * the info text, the push button state, which buttons show or are enabled, and which listener the
 * reject button runs. Participant changes go to the contact view container first. The
 * contact-detail button and the blurred background are then worked out again from the container's
 * new counts. The handler field is shared by every listener; until it is set, taps send nothing.
 */
package com.dormeren.smartms.ui.view.voip;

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
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.IncreaseWidthViewAnimation;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.timer.VoipCallTimer;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Compound view whose state lives in its child views plus two fields: the call handler and the
 * pending idle-finish Handler.
 */
public class VoipWalkieTalkieView extends RelativeLayout {

	private final static String TAG = Logger.getTagForClass(VoipWalkieTalkieView.class);

	private VoipWalkieTalkieContactViewContainer mContactViewContainer;

	private PushButtonView mPushButton;

	/**
	 * Null until setVoipWalkieTalkieHandler is called; every listener checks it, so taps made
	 * before then are dropped without any effect.
	 */
	private VoipCallHandler mVoipWalkieTalkieHandler;

	private ImageView mAcceptImageButton;

	private ImageView mRejectImageButton;

	private ImageButton mContactsDetailImageButton;

	private ImageButton mBackButton;

	int progress = 0;

	boolean positiveProgress = true;

	/**
	 * Non-null only while a delayed call-finish message is pending after actionIdle; it guards
	 * against scheduling a second one.
	 */
	private Handler handlerActionIdle = null;

	private ImageView mBlurredBackgroundView;

	private NetworkQualityIndicatorView mNetworkQualityIndicatorView;

	private VoipWalkieTalkieInfoTextView mInfoTextView;

	private ImageButton mAddContactButton;

	private ImageButton mGoToConversationButton;

	/**
	 * The other two constructors chain into this one. initView must run before initEvent because
	 * the listeners are attached to views that initView looks up.
	 */
	public VoipWalkieTalkieView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initView();
		initEvent();
	}

	public VoipWalkieTalkieView(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoipWalkieTalkieView(final Context context) {
		this(context, null);
	}

	/**
	 * Inflates the layout into this view and caches each child. It starts with add-contact and
	 * go-to-conversation disabled; actionInCall and actionCalling enable them later.
	 */
	public void initView() {
		View.inflate(getContext(), R.layout.view_voip_walkie_talkie, this);

		mBlurredBackgroundView = (ImageView) findViewById(R.id.walkie_talkie_blurred_image_background);

		mContactViewContainer = (VoipWalkieTalkieContactViewContainer) findViewById(R.id.voip_contacts_view);
		// Tells the shared contact container to use its walkie-talkie presentation.
		mContactViewContainer.setUiType(VoipWalkieTalkieContactViewContainer.UI_TYPE_WALKIE_TALKIE);

		mPushButton = (PushButtonView) findViewById(R.id.walkie_talkie_push_button);

		mInfoTextView = (VoipWalkieTalkieInfoTextView) findViewById(R.id.walkie_talkie_info_text_view);

		mRejectImageButton = (ImageView) findViewById(R.id.walkie_talkie_reject_btn);

		mAcceptImageButton = (ImageView) findViewById(R.id.walkie_talkie_accept_btn);

		mAddContactButton = (ImageButton) findViewById(R.id.walkie_talkie_add_contact_btn);

		mBackButton = (ImageButton) findViewById(R.id.walkie_talkie_back_btn);

		mGoToConversationButton = (ImageButton) findViewById(R.id.walkie_talkie_go_to_conversation_btn);

		mContactsDetailImageButton = (ImageButton) findViewById(R.id.walkie_talkie_contact_details_btn);

		mNetworkQualityIndicatorView = (NetworkQualityIndicatorView) findViewById(R.id.walkie_talkie_network_quality_indicator);

		// Uses the container's current count, which is normally zero at this point, so the details
		// button starts disabled.
		checkContactDetailVisibility();

		disableAddContactButton();
		disableGoToConversationButton();

	}

	/**
	 * Binds the listeners that stay the same in every call state; the accept and reject listeners
	 * are bound later by the state methods.
	 */
	public void initEvent() {
		initTimerEvent();
		initContacDetailButtonEvent();
		initBackButtonEvent();
		initGoToConversationButtonEvent();
		initAddContactButtonEvent();

	}

	/**
	 * The message carries true as its object. How that flag is read is up to the handler.
	 */
	private void initGoToConversationButtonEvent() {
		View.OnClickListener goToConversationBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipWalkieTalkieHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_ACTION_GO_TO_CONVERSATION;
					msg.obj = true;
					mVoipWalkieTalkieHandler.sendMessage(msg);
				}
			}
		};
		mGoToConversationButton.setOnClickListener(goToConversationBtnClickListener);

	}

	/**
	 * Decides whether the contact-details button is enabled. More than one participant enables it,
	 * and zero disables it. With exactly one participant it follows the current stack
	 * configuration's localId to its session and then to that session's thread. It enables only
	 * when the thread type is not one-to-one. For example, one participant left in a group thread
	 * keeps the button enabled, while a one-to-one thread or any failed lookup disables it.
	 */
	private void checkContactDetailVisibility() {
		if (mContactViewContainer.getAllParticipantCount() > 1) {
			mContactsDetailImageButton.setEnabled(true);
		} else if (mContactViewContainer.getAllParticipantCount() == 1) {
			Configuration stackConfiguration = VoipStackManager.getInstance(getContext()).getCurrentConfiguration();
			if (stackConfiguration != null) {
				String localId = stackConfiguration.localId;
				VoipSessionItem voipSessionItem = VoipSessionDataProvider.getInstance(getContext()).getVoipSessionByLocalId(localId);
				if (voipSessionItem != null) {
					String threadId = voipSessionItem.getThreadId();
					ThreadItem threadItem = ThreadDataProvider.getInstance(getContext()).getThreadById(threadId);
					if (threadItem != null) {
						int threadType = threadItem.getThreadType();
						if (threadType != ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
							mContactsDetailImageButton.setEnabled(true);
						} else {
							mContactsDetailImageButton.setEnabled(false);
						}
					} else {
						mContactsDetailImageButton.setEnabled(false);
					}
				} else {
					mContactsDetailImageButton.setEnabled(false);
				}
			} else {
				mContactsDetailImageButton.setEnabled(false);
			}
		} else {
			mContactsDetailImageButton.setEnabled(false);
		}
	}

	/**
	 * Registers a listener on the shared call timer singleton; only the QoS check callback does
	 * work, the tick and start/stop callbacks are empty.
	 */
	private void initTimerEvent() {
		VoipCallTimer callTimer = VoipCallTimer.getInstance(getContext());
		callTimer.setListener(new VoipCallTimer.TimerListener() {

			@Override
			public void onTick(String formattedTime) {
			}

			@Override
			public void onCallTimeStop() {
			}

			@Override
			public void onCallTimeStart() {
			}

			// On each QoS check, reads the stack's current indicator value and passes it to the
			// network-quality view unchanged.
			@Override
			public void onCheckQos(long milliseconde) {
				int qosIndicator = VoipStackManager.getInstance(getContext()).getQosIndicator();
				Logger.d(TAG, "QOS: " + qosIndicator); 
				mNetworkQualityIndicatorView.updateQualityLevel(qosIndicator);
			}
		});

	}

	private void initContacDetailButtonEvent() {
		View.OnClickListener onContactDetailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipWalkieTalkieHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_ACTION_CONTACS_DETAIL;
					msg.obj = true;
					mVoipWalkieTalkieHandler.sendMessage(msg);
				}
			}
		};
		mContactsDetailImageButton.setOnClickListener(onContactDetailClickListener);
	}

	/**
	 * The back button sends the finish message with false, while the idle timer in actionIdle
	 * sends the same message with true.
	 */
	private void initBackButtonEvent() {
		View.OnClickListener backBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipWalkieTalkieHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_CALL_FINISH;
					msg.obj = false;
					mVoipWalkieTalkieHandler.sendMessage(msg);
				}
			}
		};
		mBackButton.setOnClickListener(backBtnClickListener);
	}

	/**
	 * Unlike the other actions, this message carries no object.
	 */
	private void initAddContactButtonEvent() {
		View.OnClickListener addContactButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipWalkieTalkieHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_ADD_CONTACT_ACTION;
					mVoipWalkieTalkieHandler.sendMessage(msg);
				}
			}
		};
		mAddContactButton.setOnClickListener(addContactButtonClickListener);
	}

	/**
	 * entranceType is captured in the closure, so the accept button reports the entrance type that
	 * was passed when startIncommingCall ran.
	 */
	private void initAcceptIncommingCallEvent(final int entranceType) {
		View.OnClickListener acceptCallBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipWalkieTalkieHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_START_CALL;
					msg.obj = new Pair<Integer, Integer>(0, entranceType);
					mVoipWalkieTalkieHandler.sendMessage(msg);
				}
			}
		};
		mAcceptImageButton.setOnClickListener(acceptCallBtnClickListener);
	}

	/**
	 * Rejecting an incoming call sends a decline message rather than a stop message.
	 */
	private void initRejectIncommingCallEvent() {
		View.OnClickListener rejectCallBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipWalkieTalkieHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_DECLINED_CALL;
					mVoipWalkieTalkieHandler.sendMessage(msg);
				}
			}
		};

		mRejectImageButton.setOnClickListener(rejectCallBtnClickListener);
	}

	/**
	 * Bound by actionCalling, and it replaces whatever reject listener was set before, because
	 * each setOnClickListener call drops the previous one.
	 */
	private void initRejectBtnEventCalling(final int comeFrom) {
		View.OnClickListener rejectBtnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipWalkieTalkieHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_STOP_ACTION;
					// comeFrom 12 is the same value startOutgoingCall puts in its start-call pair;
					// that case stops with STOP_CANCEL, and every other value stops with
					// STOP_DISCONNECTION.
					if (comeFrom == 12) {
						msg.obj = new Pair<Integer, Integer>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);
					} else {
						msg.obj = new Pair<Integer, Integer>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
					}
					mVoipWalkieTalkieHandler.sendMessage(msg);

					// Disables every button after the stop request so the stop is not sent twice;
					// this only happens when a handler is set.
					disableAllView();
				}
			}
		};
		mRejectImageButton.setOnClickListener(rejectBtnClickListener);
	}

	/**
	 * Reject listener for the outgoing state. It acts only while the stack status is STATUS_INIT,
	 * and it does nothing in any other status.
	 */
	private void initRejectBtn() {
		OnClickListener rejectButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(VoipStackManager.getInstance(getContext()).getCallStatus() == VoipStackManager.STATUS_INIT){
					String displayMsgUUID = VoipCallHandler.getInstance(VoipWalkieTalkieView.this.getContext()).getDisplayMessageUUID();
					// The display message UUID is cleared before the cancel is sent. A second tap
					// then finds it empty and only logs, so the cancel message goes out at most
					// once per UUID.
					if(!StringUtil.isEmpty(displayMsgUUID)){
						VoipCallHandler.getInstance(VoipWalkieTalkieView.this.getContext()).setDisplayMessageUUID(null);
						Logger.d(TAG, "Walkie-Talkie call canceled");
						if (mVoipWalkieTalkieHandler != null) {
							Message msg = new Message();
							msg.what = VoipCallHandler.VOIP_ACTION_CALL_CANCELED;
							mVoipWalkieTalkieHandler.sendMessage(msg);
						}	
					}else{
						Logger.d(TAG, "Walkie-Talkie already started");
					}
				}
				
			}
		};	
		mRejectImageButton.setOnClickListener(rejectButtonClickListener);					
	}

	/**
	 * Shows the calling text and keeps the push button disabled. The call is started from here
	 * only when the network is available, a handler is set and there is a single participant. In
	 * every other case only the UI changes.
	 */
	public void startOutgoingCall(boolean isSingleParticipant, boolean isNetworkAvailable) {
		Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI => ENTRANCE_TYPE_OUTGOING... ");
		setTextMessageInfo(null, getContext().getString(R.string.voip_status_calling), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
		setPushButtonState(PushButtonView.STATE_DISABLE);
		if (isNetworkAvailable && mVoipWalkieTalkieHandler != null && isSingleParticipant) {
			Message msg = new Message();
			msg.what = VoipCallHandler.VOIP_START_CALL;
			msg.obj = new Pair<Integer, Integer>(1, 12);
			mVoipWalkieTalkieHandler.sendMessage(msg);
		}

		mRejectImageButton.setVisibility(View.VISIBLE);
		mAcceptImageButton.setVisibility(View.GONE);

		// Makes the reject button cancel through the INIT-status path instead of the decline or
		// stop paths.
		initRejectBtn();

	}

	/**
	 * Sets up the incoming state. Whether the user must accept first comes from a preference that
	 * defaults to true, which means answering automatically.
	 */
	public void startIncommingCall(int entranceType) {
		Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI => ENTRANCE_TYPE_INCOMMING");
		setPushButtonState(PushButtonView.STATE_DISABLE);		
		setTextMessageInfo(null, getContext().getString(R.string.voip_status_incoming_walkie_talkie), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
		
		mRejectImageButton.setVisibility(View.VISIBLE);

		boolean isWalkieTalkieAutoresponse = SmartMsPreference.getInstance(getContext()).getBoolean("setting_walkie_talkie_autoresponse", true);
		// Manual answer: the handler is told to start the answer timer, and the accept button is
		// shown and bound to start the call.
		if (!isWalkieTalkieAutoresponse) {
            if (mVoipWalkieTalkieHandler != null) {
                Message msg = new Message();
                msg.what = VoipCallHandler.VOIP_START_SESSION_ANSWER_TIME;
                msg.obj = "PoC";
                mVoipWalkieTalkieHandler.sendMessage(msg);
            }
			mAcceptImageButton.setVisibility(View.VISIBLE);
			initAcceptIncommingCallEvent(entranceType);
		} else {
			mAcceptImageButton.setVisibility(View.GONE);
			if (mVoipWalkieTalkieHandler != null) {
				Message msg = new Message();
				msg.what = VoipCallHandler.VOIP_START_CALL;
				msg.obj = new Pair<Integer, Integer>(0, entranceType);
				mVoipWalkieTalkieHandler.sendMessage(msg);
			}
		}

		// Runs in both branches, so reject always declines while in this state.
		initRejectIncommingCallEvent();
	}

	/**
	 * Starts the call right away with a fixed 13 as the pair's second value. It does not rebind
	 * the reject button, so the reject listener already bound stays in effect.
	 */
	public void startAcceptedIncommingCall() {
		Logger.d("VOIP_Call|" + TAG, "updateUI => ENTRANCE_TYPE_SECOND_INCOMMING_ACCEPTED");
		setPushButtonState(PushButtonView.STATE_DISABLE);
		setTextMessageInfo(null, getContext().getString(R.string.voip_status_incoming_walkie_talkie), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
		mAcceptImageButton.setVisibility(View.GONE);
		mRejectImageButton.setVisibility(View.VISIBLE);
		if (mVoipWalkieTalkieHandler != null) {
			Message msg = new Message();
			msg.what = VoipCallHandler.VOIP_START_CALL;
			msg.obj = new Pair<Integer, Integer>(0, 13);
			mVoipWalkieTalkieHandler.sendMessage(msg);
		}
	}

	/**
	 * If the stack is already stopping, it shows the ending state instead and returns before any
	 * button is re-enabled.
	 */
	public void actionCalling(int comeFrom) {

		if (VoipStackManager.getInstance(getContext()).isStopping()) {
			actionEndingCallInProgress();
			return;
		}

		Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI => VOIP_CALL_STATUS_CALLING");
		setTextMessageInfo(null, getContext().getString(R.string.voip_status_calling), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
		mAcceptImageButton.setVisibility(View.GONE);
		mRejectImageButton.setVisibility(View.VISIBLE);
		// The conversation shortcut becomes usable from the calling state onward.
		enableGoToConversationButton();

		initRejectBtnEventCalling(comeFrom);
	}

	/**
	 * Same stopping guard as actionCalling. Otherwise it enables talking, add-contact and
	 * go-to-conversation, and rechecks contact details.
	 */
	public void actionInCall() {
		if (VoipStackManager.getInstance(getContext()).isStopping()) {
			actionEndingCallInProgress();
			return;
		}

		Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI => VOIP_CALL_STATUS_INCALL");

		setTextMessageInfo("", getContext().getString(R.string.voip_walkie_talkie_push_button_info), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
		setPushButtonState(PushButtonView.STATE_ENABLE);
		mAcceptImageButton.setVisibility(View.GONE);
		mRejectImageButton.setVisibility(View.VISIBLE);
		enableAddContactButton();
		checkContactDetailVisibility();
		enableGoToConversationButton();
		// In-call reject always stops with STOP_DISCONNECTION. Unlike the calling-state listener
		// it does not disable the views afterwards.
		mRejectImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVoipWalkieTalkieHandler != null) {
					Message msg = new Message();
					msg.what = VoipCallHandler.VOIP_STOP_ACTION;
					msg.obj = new Pair<Integer, Integer>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
					mVoipWalkieTalkieHandler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Everything is disabled. The reject button stays visible but cannot be tapped, so the layout
	 * keeps its shape while the stop completes.
	 */
	public void actionEndingCallInProgress() {
		Logger.d("VOIP_Call|" + TAG, "actionEndingCallInProgress ");

		setTextMessageInfo("", getContext().getString(R.string.voip_ending_call_in_progress), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
		disableAllView();
		mAcceptImageButton.setVisibility(View.GONE);
		mRejectImageButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Maps the end reason to an info message, disables all controls, then schedules the finish
	 * message. mediaPlayer is not used by this method.
	 */
	public void actionIdle(int reason, int comeFrom, MediaPlayer mediaPlayer) {
		Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI *****=> VOIP_CALL_STATUS_IDLE");
		setPushButtonState(PushButtonView.STATE_DISABLE);
		switch (reason) {
		case VoipSessionItem.DEFAULT_END_CALL_STATUS:
		case VoipSessionItem.UNKNOWN_SUBSCRIBER:
		case VoipSessionItem.INTERNAL_ERROR:
		case VoipSessionItem.END_CALL_STATUS_SUCCESS:
			setTextMessageInfo("", getContext().getString(R.string.voip_walkie_talkie_ended), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			break;
		case VoipSessionItem.UNANSWERING:
			setTextMessageInfo("", getContext().getString(R.string.voip_status_no_answer), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			break;
        case VoipSessionItem.DECLINED:
            // A decline shows the declined text only when comeFrom is 12; for any other value it
            // shows the plain ended text.
            if (comeFrom == 12) {
                setTextMessageInfo("", getContext().getString(R.string.voip_status_contact_declined), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
            } else {
                setTextMessageInfo("", getContext().getString(R.string.voip_walkie_talkie_ended), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
            }
            break;
		case VoipSessionItem.BUSY:
			setTextMessageInfo("", getContext().getString(R.string.voip_status_contact_busy), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			break;
		case VoipSessionItem.FEATURE_NOT_ALLOWED:
		case VoipSessionItem.CUG_DENIED:
			// The multiple-contacts text gets the invited count. With a null list or one invited
			// entry it falls back to the single-contact text with a fixed count of 1.
			if (mContactViewContainer.getInvitedPhoneList() != null && mContactViewContainer.getInvitedPhoneList().size() > 1) {
				setTextMessageInfo(getContext().getString(R.string.voip_walkie_talkie_multiple_contacts, mContactViewContainer.getInvitedPhoneList().size()),
						getContext().getString(R.string.voip_walkie_talkie_many_contacts_invited_not_allowed), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			} else {
				setTextMessageInfo(getContext().getString(R.string.voip_walkie_talkie_one_contact, 1),
						getContext().getString(R.string.voip_walkie_talkie_one_contact_invited_not_allowed), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			}
			break;
		case VoipSessionItem.NO_NETWORK:
			// The no-network text is appended straight after the ended text, with no separator
			// added here.
			setTextMessageInfo("", getContext().getString(R.string.voip_walkie_talkie_ended) + getContext().getString(R.string.voip_call_status_no_network), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			break;
		case VoipSessionItem.OUTGOING_CALL_UNAUTHORIZED_DU_TO_NO_NETWORK:
			setTextMessageInfo("", getContext().getString(R.string.voip_dialog_network_not_available_title), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			break;
		default:
			// Unlisted reasons clear both info fields.
			setTextMessageInfo("", "", VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			break;
		}

		disableAllView();

		// If a finish is already pending, a second idle call does not restart the delay, so the
		// first schedule decides when the finish happens. new Handler() binds to the calling
		// thread's Looper, so this must run on a thread that has one.
		if (handlerActionIdle == null) {
			// release the call view after a 2 second delay
			handlerActionIdle = new Handler();
			Runnable timerFinishIdleCallVoip = new Runnable() {
				@Override
				public void run() {
					if (mVoipWalkieTalkieHandler != null) {
						Message msg = new Message();
						msg.what = VoipCallHandler.VOIP_CALL_FINISH;
						msg.obj = true;
						mVoipWalkieTalkieHandler.sendMessage(msg);
					}
					// Cleared after firing so that a later idle can schedule again.
					handlerActionIdle = null;
				}
			};

			handlerActionIdle.postDelayed(timerFinishIdleCallVoip, 2000);
		}

	}

	/**
	 * Lets callers stop the pending finish, for example when a new call arrives within the delay.
	 */
	public void cancelHandlerActionIdle() {
		if (handlerActionIdle != null) {
			// Passing null removes every callback and message on this Handler; only the idle
			// runnable is ever posted to it.
			handlerActionIdle.removeCallbacksAndMessages(null);
			Logger.d(TAG, "cancelHandlerActionIdle : removeCallbacksAndMessages before the end of the 2sec delay");
			handlerActionIdle = null;
		}
	}

	/**
	 * Must be called before any tap or state method is expected to reach the call layer.
	 */
	public void setVoipWalkieTalkieHandler(VoipCallHandler voipWalkieTalkieHandler) {
		mVoipWalkieTalkieHandler = voipWalkieTalkieHandler;
	}

	/**
	 * View.setEnabled does not pass down to children, so each button is disabled one by one as
	 * well as the menu container. The push button is not touched here.
	 */
	public void disableAllView() {
		((LinearLayout) findViewById(R.id.walkie_talkie_menu_container)).setEnabled(false);
		mAcceptImageButton.setEnabled(false);
		mRejectImageButton.setEnabled(false);
		mBackButton.setEnabled(false);
		mAddContactButton.setEnabled(false);
		mGoToConversationButton.setEnabled(false);
		mContactsDetailImageButton.setEnabled(false);
	}

	/**
	 * Delegates to the visibility check, so the button may still end up disabled, for example with
	 * a one-to-one thread.
	 */
	public void enableContactDetailButton() {
		checkContactDetailVisibility();
	}

	public void disableContactDetailButton() {
		mContactsDetailImageButton.setEnabled(false);
	}

	public void enableGoToConversationButton() {
		mGoToConversationButton.setEnabled(true);
	}

	public void disableGoToConversationButton() {
		mGoToConversationButton.setEnabled(false);
	}

	public void enableAddContactButton() {
		mAddContactButton.setEnabled(true);
	}

	public void disableAddContactButton() {
		mAddContactButton.setEnabled(false);
	}

	/**
	 * Clears the accept button's listener so later taps do nothing.
	 */
	public void unregisterAcceptButtonListner() {
		mAcceptImageButton.setOnClickListener(null);
	}

	/**
	 * The caller's listener receives the push button's state changes; this view only passes it on.
	 */
	public void setPushButtonEvent(PushButtonView.OnChangeStateListener pushBtnChangeStateListner) {
		mPushButton.setOnChangeStateListener(pushBtnChangeStateListner);
	}

	/**
	 * Refreshes the names, background and container from a participant list; a null list changes
	 * nothing. Both lists are read without null checks, so the list object must return non-null
	 * lists.
	 */
	public void updateContactData(int entranceType, VoipParticipantList voipParticipantList, Configuration configuration) {
		if (voipParticipantList != null) {
			ArrayList<PhoneItem> invitedPhoneList = voipParticipantList.getVoipInvitedParticipant();
			ArrayList<PhoneItem> attendingPhoneList = voipParticipantList.getVoipAttendingParticipant();
			int stackCallStatus = VoipStackManager.getInstance(getContext()).getCallStatus();
			PhoneItem phoneItem;
			// Exactly one person in total: the invited entry is chosen when there is one,
			// otherwise the attending entry. That person's contact picture becomes the background.
			if ((invitedPhoneList.size() + attendingPhoneList.size()) == 1) {
				if (invitedPhoneList.size() == 1) {
					phoneItem = invitedPhoneList.get(0);
				} else {
					phoneItem = attendingPhoneList.get(0);
				}
				String systemContactId = phoneItem.getSystemContactId();
				// Without a system contact id there is no contact to look up, so the background is
				// left as it was.
				if (!StringUtil.isEmpty(systemContactId)) {
					ContactItem contactItem = ContactDataProvider.getInstance(getContext()).getContactBySystemContactId(systemContactId);
					setContactImageAsBlurredBackground(contactItem);
				}
				String participantNames = getParticiantNames(configuration);
				mInfoTextView.setInfos(participantNames, "", VoipWalkieTalkieInfoTextView.INSTANT_INFO);
			} else {
				// With several people the names are not rewritten during a call, so the in-call
				// push-button hint is not overwritten.
				if (stackCallStatus != VoipStackManager.STATUS_INCALL) {
					String participantNames = getParticiantNames(configuration);
					// When no names resolve, the text falls back to a count. For example, two
					// invited and three attending give the multiple-contacts text with "5".
					if (StringUtil.isEmpty(participantNames)) {
						int numberParticipant = (invitedPhoneList.size() + attendingPhoneList.size());
						participantNames = getContext().getString(R.string.voip_walkie_talkie_multiple_contacts, String.valueOf(numberParticipant));
					}
					mInfoTextView.setInfos(participantNames, null, VoipWalkieTalkieInfoTextView.INSTANT_INFO);
				}
			}
			// The container is always rebuilt, in both the single and the multiple branch, before
			// the details button is rechecked.
			mContactViewContainer.initParticipantList(attendingPhoneList, invitedPhoneList);
			checkContactDetailVisibility();

		}
	}

	/**
	 * Builds a name list from the configuration's swTo value. It returns an empty string when the
	 * configuration is null or swTo is empty. swTo is parsed into group ids and recipients, which
	 * are then resolved to group contacts and phone items.
	 */
	private String getParticiantNames(Configuration configuration) {
		String participantNames = "";
		if (configuration != null) {
			String swTo = configuration.swTo;
			if (!StringUtil.isEmpty(swTo)) {
				Pair<List<Long>, List<String>> groupPhonePair = MessageParseHelper.parseGroupIdAndRecipientFromServer(swTo);
				Pair<List<ContactItem>, List<PhoneItem>> groupContactAndRecipientPair = MessageParseHelper.retrieveGroupContactAndRecipient(getContext(),
						groupPhonePair);

				List<PhoneItem> mPhoneItems = groupContactAndRecipientPair.second;
				List<ContactItem> mContactGroupItems = groupContactAndRecipientPair.first;

				List<String> participantContactNameList = new ArrayList<String>();
				if (mContactGroupItems != null) {
					for (ContactItem contactItem : mContactGroupItems) {
						// Group entries with a blank or missing group name are skipped; each kept
						// name gets a leading space before joining.
						if (contactItem != null && !StringUtil.isEmpty(contactItem.getGroupName())) {
							participantContactNameList.add(" " + contactItem.getGroupName());
						}
					}
				}
				if (mPhoneItems != null) {
					for (PhoneItem phoneItem : mPhoneItems) {
						ContactItem contactItem = ContactDataProvider.getInstance(getContext()).getContactBySystemContactId(phoneItem.getSystemContactId());
						String contactName;
						if (contactItem != null) {
							contactName = contactItem.getContactName();
						} else {
							contactName = phoneItem.getDisplayNumber();
						}
						if (contactItem != null) {
							participantContactNameList.add(" " + contactName);
						}
					}
				}
				// Group names come before contact names in the joined result, following the
				// insertion order.
				participantNames = StringUtil.arrayToCommaString(participantContactNameList);
			}
		}
		return participantNames;
	}

	/**
	 * When no bitmap comes back, the current background is kept rather than cleared.
	 */
	private void setContactImageAsBlurredBackground(ContactItem contactItem) {
		Bitmap bitmap = SMImageLoader.getInstance().fetchSingleContactBitmap(getContext(), contactItem);
		if (bitmap != null) {
			Bitmap blurBitmap = BitmapUtil.fastblur(getContext(), bitmap, 3);
			Drawable drawable = new BitmapDrawable(getResources(), blurBitmap);
			mBlurredBackgroundView.setImageDrawable(drawable);
		}
	}

	/**
	 * Restores the stock background drawable, the same one used when nobody is talking in a group.
	 */
	public void setBackgroundDefaultBlurredImage() {
		Drawable drawable = getResources().getDrawable(R.drawable.voip_default_bg);
		mBlurredBackgroundView.setImageDrawable(drawable);
	}

	public void setTextMessageInfo(String contactName, String info, int priority) {
		mInfoTextView.setInfos(contactName, info, priority);
	}

	public void setPushButtonState(int state) {
		mPushButton.setPushButtonState(state);
	}

	public int getPushButtonState() {
		return mPushButton.getPushButtonState();
	}

	/**
	 * Background logic runs after the container update, so it sees the new participant in the
	 * count.
	 */
	public void setContactViewContainerParticipantJoined(PhoneItem newParticipant, boolean needUpdateUI) {
		mContactViewContainer.setParticipantJoined(newParticipant, needUpdateUI);
		checkContactDetailVisibility();
		handleOneParticipantRemaining();
	}

	/**
	 * A null talker hides the QoS indicator. With more than one participant, the background
	 * switches to the talker's blurred picture, or to the default when nobody talks. With a single
	 * participant the background is left alone.
	 */
	public void setContactViewContainerTalkingPhoneItem(PhoneItem talkingPhoneItem) {
		mContactViewContainer.setTalkingPhoneItem(talkingPhoneItem);
		int particpantCount = mContactViewContainer.getAllParticipantCount();
		if (talkingPhoneItem == null) {
			mNetworkQualityIndicatorView.setVisibility(View.INVISIBLE);
		} else {
			mNetworkQualityIndicatorView.setVisibility(View.VISIBLE);
		}
		if (particpantCount > 1) {
			if (talkingPhoneItem == null) {
				Drawable drawable = getResources().getDrawable(R.drawable.voip_default_bg);
				mBlurredBackgroundView.setImageDrawable(drawable);
			} else {
				ContactItem talkingContactItem = ContactDataProvider.getInstance(getContext()).getContactBySystemContactId(
						talkingPhoneItem.getSystemContactId());
				setContactImageAsBlurredBackground(talkingContactItem);
			}
		}

	}

	public void initContactViewContainerParticipantList(List<PhoneItem> participantList, List<PhoneItem> invitedList) {
		mContactViewContainer.initParticipantList(participantList, invitedList);
		checkContactDetailVisibility();
	}

	/**
	 * The details button is rechecked because the invited count feeds the total participant count.
	 */
	public void setContactViewContainerInvitedList(List<PhoneItem> invitedList, boolean needUpdateUI) {
		mContactViewContainer.setInvitedList(invitedList, needUpdateUI);
		checkContactDetailVisibility();
	}

	/**
	 * handleOneParticipantRemaining runs after the removal, so it sees the count without the
	 * leaving participant.
	 */
	public boolean setContactViewContainerParticipantLeft(PhoneItem participantLeft, boolean needUpdateUI) {
		boolean phoneRemoved = mContactViewContainer.setParticipantLeft(participantLeft, needUpdateUI);
		handleOneParticipantRemaining();
		checkContactDetailVisibility();
		return phoneRemoved;
	}

	/**
	 * These getters pass the container's sets through directly; callers see the container's own
	 * data.
	 */
	public int getContactViewContainerParticipantPhoneListSize() {
		return mContactViewContainer.getParticipantPhoneList().size();
	}

	public int getContactViewContainerInvitedPhoneListSize() {
		return mContactViewContainer.getInvitedPhoneList().size();
	}

	public int getContactViewContainerAllParticipantCount() {
		return mContactViewContainer.getAllParticipantCount();
	}

	public Set<PhoneItem> getContactViewContainerParticipantPhoneList() {
		return mContactViewContainer.getParticipantPhoneList();
	}

	public Set<PhoneItem> getContactViewContainerInvitedPhoneList() {
		return mContactViewContainer.getInvitedPhoneList();
	}

	/**
	 * Removes the refused entries from the container. It then shows a delayed notice worded for
	 * one or many, using the list's size. A null or empty list shows no notice.
	 */
	public void removeContactViewContainerFeatureNotAllowedList(List<PhoneItem> feautureNotAllowedList) {
		mContactViewContainer.removeParticipantNotAllowed(feautureNotAllowedList);

		if (feautureNotAllowedList != null && feautureNotAllowedList.size() > 0) {
			if (feautureNotAllowedList.size() == 1) {
				mInfoTextView.setInfos(getContext().getString(R.string.voip_walkie_talkie_one_contact, feautureNotAllowedList.size()),
						getContext().getString(R.string.voip_walkie_talkie_one_contact_invited_not_allowed), VoipWalkieTalkieInfoTextView.DELEYED_INFO);
			} else {
				mInfoTextView.setInfos(getContext().getString(R.string.voip_walkie_talkie_multiple_contacts, feautureNotAllowedList.size()),
						getContext().getString(R.string.voip_walkie_talkie_many_contacts_invited_not_allowed), VoipWalkieTalkieInfoTextView.DELEYED_INFO);

			}
		}
		checkContactDetailVisibility();
		handleOneParticipantRemaining();
	}

	/**
	 * Acts only when the total is exactly one and that one is in the participant set. A single
	 * person who is still only invited leaves the background unchanged.
	 */
	private void handleOneParticipantRemaining() {
		int countPhoneItem = mContactViewContainer.getAllParticipantCount();
		if (countPhoneItem == 1) {
			int size = mContactViewContainer.getParticipantPhoneList().size();
			PhoneItem participantPhoneItem = null;

			if (size == 1) {
				participantPhoneItem = mContactViewContainer.getParticipantPhoneList().iterator().next();
				if (participantPhoneItem != null) {
					ContactItem contactItem = ContactDataProvider.getInstance(getContext()).getContactBySystemContactId(
							participantPhoneItem.getSystemContactId());
					if (contactItem != null) {
						setContactImageAsBlurredBackground(contactItem);
					}
				}
			}
		}
	}

	/**
	 * A headset release has to reset the push button itself. In both cases the hint text returns
	 * and the talker is cleared, which also hides the QoS indicator.
	 */
	public void onTouchUp(boolean fromHeadSet) {
		if (fromHeadSet == true) {
			mPushButton.touchUp();
		}
		setTextMessageInfo("", getContext().getString(R.string.voip_walkie_talkie_push_button_info), VoipWalkieTalkieInfoTextView.INSTANT_INFO);
		setContactViewContainerTalkingPhoneItem(null);
	}

	public void onTouchDown() {
		mPushButton.touchDown();
	}

	/**
	 * Widens the reject button from its current width to the sum of both widths plus 15. For
	 * example, two 100-pixel buttons give 215 over 700 ms. Accept is disabled when the animation
	 * starts and removed from the layout when it ends.
	 */
	public void doAcceptCallAnimationButtons() {

		IncreaseWidthViewAnimation rejectButtonAnimate = new IncreaseWidthViewAnimation(mRejectImageButton, mRejectImageButton.getWidth(),
				(mAcceptImageButton.getWidth() + mRejectImageButton.getWidth() + 15));
		rejectButtonAnimate.setDuration(700);
		mRejectImageButton.startAnimation(rejectButtonAnimate);

		rejectButtonAnimate.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mAcceptImageButton.setEnabled(false);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mAcceptImageButton.setVisibility(View.GONE);
			}
		});
	}

	public boolean isPushButtonPushedOnTouchScreen() {
		return mPushButton.isPushedOnTouchScreen();
	}

	/**
	 * Lets outside code show or hide the quality indicator directly. Setting a talker later sets
	 * its visibility again.
	 */
	public void setQosIndicatorVisibility(int visibility) {
		mNetworkQualityIndicatorView.setVisibility(visibility);
	}

}
