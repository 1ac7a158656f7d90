/*
 * Renders the channel screen of a walkie-talkie session: the participant container, the
 * push-to-talk button, an info line, a network-quality indicator, a blurred background of the
 * speaker, and back, leave and contact-details buttons. Construction inflates the layout, starts
 * with empty participant lists, and wires the timer's QoS callback and the button clicks. The back
 * and contact-details buttons post Messages to the VoipCallHandler given through
 * setVoipChannelHandler, while leave stops the session through the handler singleton's service. An
 * outside controller drives the rest through the public setters and action methods, which forward
 * to the child views and recheck the contact-details button after participant changes. On idle,
 * one delayed Runnable posts a finish message after two seconds unless cancelHandlerActionIdle
 * removes it first.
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
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.util.BitmapUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.timer.VoipCallTimer;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Channel view of a Walkie Talkie session.
 * Displaying the contacts on the channel, the contact who is talking,
 * the push button and the leave button.
 *
 */
public class VoipChannelView extends RelativeLayout {
    private static final String TAG = Logger.getTagForClass(VoipChannelView.class);
    int progress = 0;
    boolean positiveProgress = true;
    /**
     * Receives the Messages from the back and contact-details buttons and from the idle timer; all
     * three senders skip posting while it is null.
     */
    private VoipCallHandler mVoipChannelHandler;
    private ImageButton mBackButton;
    private ImageButton mContactsDetailImageButton;
    private Button mLeaveImageButton;
    private ImageView mBlurredBackgroundView;
    private PushButtonView mPushButton;
    private VoipWalkieTalkieContactViewContainer mContactViewContainer;
    private VoipWalkieTalkieInfoTextView mInfoTextView;
    private NetworkQualityIndicatorView mNetworkQualityIndicatorView;
    /**
     * Non-null only while a finish-after-idle Runnable is pending, which keeps actionIdle from
     * scheduling a second one.
     */
    private Handler handlerActionIdle = null;

    public VoipChannelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // initView must run first because it finds the child views that initEvent then wires.
        initView();
        initEvent();
    }

    public VoipChannelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoipChannelView(Context context) {
        this(context, null);
    }

    public void initView() {
        // Attaches the layout to this view as root, so the findViewById calls below search its
        // children.
        View.inflate(getContext(), R.layout.view_voip_channel, this);

        mBlurredBackgroundView = (ImageView) findViewById(R.id.channel_blurred_image_background);

        mContactViewContainer = (VoipWalkieTalkieContactViewContainer) findViewById(R.id.channel_voip_contacts_view);
        mContactViewContainer.setUiType(VoipWalkieTalkieContactViewContainer.UI_TYPE_CHANNEL);
        // Starts the container with empty lists so checkContactDetailVisibility below sees zero
        // participants and disables the details button until a list arrives.
        mContactViewContainer.initParticipantList(new ArrayList<PhoneItem>(),
                new ArrayList<PhoneItem>());

        mPushButton = (PushButtonView) findViewById(R.id.channel_push_button);
        mInfoTextView = (VoipWalkieTalkieInfoTextView) findViewById(R.id.channel_info_text_view);
        mLeaveImageButton = (Button) findViewById(R.id.channel_leave_btn);
        mBackButton = (ImageButton) findViewById(R.id.channel_back_btn);
        mContactsDetailImageButton = (ImageButton) findViewById(R.id.channel_contact_details_btn);
        mNetworkQualityIndicatorView = (NetworkQualityIndicatorView) findViewById(R.id.channel_network_quality_indicator);

        checkContactDetailVisibility();

        // If the stack is already reconnecting when the view is built, the reconnect message is
        // shown and the details button stays disabled.
        if (VoipStackManager.getInstance(getContext()).isReconnecting()) {
            displayAutoreconnectMessage(true);
            disableContactDetailButton();
        } else {
            displayAutoreconnectMessage(false);
        }
    }

    public void initEvent() {
        initTimerEvent();
        initContacDetailButtonEvent();
        initBackButtonEvent();
        initRejectIncommingCallEvent();
    }

    private void initRejectIncommingCallEvent() {
        View.OnClickListener rejectCallBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the VoipCallHandler singleton rather than mVoipChannelHandler, so
                // leave works even before setVoipChannelHandler. It stops with a success end
                // status and a disconnection reason, then disables the buttons so they cannot be
                // pressed again while stopping.
                VoipCallHandler.getInstance(getContext()).getService()
                        .stopVoip(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
                disableAllView();
            }
        };
        mLeaveImageButton.setOnClickListener(rejectCallBtnClickListener);
    }

    private void checkContactDetailVisibility() {
        // Counts only the container's participant set, not the invited set, so invited-only
        // contacts leave the details button disabled.
        int attendingCount = mContactViewContainer.getParticipantPhoneList().size();
        if (attendingCount > 0) {
            mContactsDetailImageButton.setEnabled(true);
        } else {
            mContactsDetailImageButton.setEnabled(false);
        }
    }

    /*****************************************************Timer Events***********************************************/
    private void initTimerEvent() {
        // Registers on the shared timer instance; only the QoS callback does any work, and the
        // tick, start and stop callbacks are left empty.
        VoipCallTimer callTimer = VoipCallTimer.getInstance(getContext());

        callTimer.setListener(new VoipCallTimer.TimerListener() {

            @Override
            public void onTick(String tickTimes) {
            }

            @Override
            public void onCallTimeStop() {
            }

            @Override
            public void onCallTimeStart() {
            }

            @Override
            public void onCheckQos(long milliseconde) {
                // Each QoS check reads the current indicator from the stack and passes it straight
                // to the quality view.
                int qosIndicator = VoipStackManager.getInstance(getContext()).getQosIndicator();
                Logger.d(TAG, "QOS: " + qosIndicator);
                mNetworkQualityIndicatorView.updateQualityLevel(qosIndicator);
            }
        });
    }
    /*****************************************************End Timer Events***********************************************/

    /**
     * Init Contact Detail Button
     */
    private void initContacDetailButtonEvent() {
        View.OnClickListener onContactDetailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVoipChannelHandler != null) {
                    // Posts VOIP_ACTION_CONTACS_DETAIL carrying Boolean true as obj; what the flag
                    // means is up to the handler.
                    Message msg = new Message();
                    msg.what = VoipCallHandler.VOIP_ACTION_CONTACS_DETAIL;
                    msg.obj = true;
                    mVoipChannelHandler.sendMessage(msg);
                }
            }
        };
        mContactsDetailImageButton.setOnClickListener(onContactDetailClickListener);

    }

    /**
     * Initialize back button event
     */
    private void initBackButtonEvent() {
        View.OnClickListener backBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVoipChannelHandler != null) {
                    // Posts VOIP_CALL_FINISH with obj false, while the idle timer posts the same
                    // code with true, so the two senders differ only in this flag.
                    Message msg = new Message();
                    msg.what = VoipCallHandler.VOIP_CALL_FINISH;
                    msg.obj = false;
                    mVoipChannelHandler.sendMessage(msg);
                }
            }
        };
        mBackButton.setOnClickListener(backBtnClickListener);
    }

    public void setVoipChannelHandler(VoipCallHandler voipChannelHandler) {
        this.mVoipChannelHandler = voipChannelHandler;
    }

    public void disableAllView() {
        // Disables leave, back and details together; the push button is not touched here and is
        // set through setPushButtonState.
        mLeaveImageButton.setEnabled(false);
        mBackButton.setEnabled(false);
        mContactsDetailImageButton.setEnabled(false);
    }

    public void enableContactDetailButton() {
        mContactsDetailImageButton.setEnabled(true);
    }

    public void disableContactDetailButton() {
        mContactsDetailImageButton.setEnabled(false);
    }

    public void setPushButtonEvent(PushButtonView.OnChangeStateListener pushBtnChangeStateListner) {
        mPushButton.setOnChangeStateListener(pushBtnChangeStateListner);
    }

    private void setContactImageAsBlurredBackground(final ContactItem contactItem) {
        // The bitmap is passed through BitmapUtil.fastblur before it is shown; if no bitmap is
        // found, the current background stays.
        Bitmap bitmap = SMImageLoader.getInstance().fetchSingleContactBitmap(getContext(), contactItem);
        if (bitmap != null) {
            Bitmap blurBitmap = BitmapUtil.fastblur(SmartMsApplication.getContext(), bitmap, 3);
            Drawable drawable = new BitmapDrawable(getResources(), blurBitmap);
            mBlurredBackgroundView.setImageDrawable(drawable);
        }
    }

    public void setBackgroundDefaultBlurredImage() {
        Drawable drawable = getResources().getDrawable(R.drawable.voip_default_bg);
        mBlurredBackgroundView.setImageDrawable(drawable);
    }

    public void displayAutoreconnectMessage(boolean display) {
        // Showing the reconnect message also hides the quality indicator. Hiding the message does
        // not show it again; that is left to setContactViewContainerTalkingPhoneItem or
        // setQosIndicatorVisibility.
        if (display) {
            mInfoTextView.showAutoreconnectMessage();
            mNetworkQualityIndicatorView.setVisibility(View.INVISIBLE);
        } else {
            mInfoTextView.hideAutoreconnectMessage();
        }
    }

    /*****************************************************Communication with Walkie Talkie Widget***********************************************/

    /**
     * Update information of Contact
     *
     * @param contactName the name of the contact who is active on the channel (receiving the audio)
     * @param info        : Information to display on the textView info
     * @param priority    priority of the displayed information
     */
    public void setTextMessageInfo(String contactName, String info, int priority) {
        mInfoTextView.setInfos(contactName, info, priority);
    }

    public void setPushButtonState(int state) {
        mPushButton.setPushButtonState(state);
    }

    public void setContactViewContainerParticipantJoined(PhoneItem newParticipant, boolean needUpdateUI) {
        // Each participant change is forwarded to the container and then rechecks the details
        // button, because the button depends on the participant set size.
        mContactViewContainer.setParticipantJoined(newParticipant, needUpdateUI);
        checkContactDetailVisibility();
    }

    public void setContactViewContainerTalkingPhoneItem(PhoneItem talkingPhoneItem) {
        // The indicator is visible only while someone is talking. The background changes only when
        // the container counts more than one participant: with 3 participants and a talker, the
        // talker's blurred image is shown; with a null talker, the default background returns;
        // with 1 participant, the background is left as it is.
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

    public void setContactViewContainerInvitedList(List<PhoneItem> invitedList, boolean needUpdateUI) {
        mContactViewContainer.setInvitedList(invitedList, needUpdateUI);
        checkContactDetailVisibility();
    }

    public boolean setContactViewContainerParticipantLeft(PhoneItem participantLeft, boolean needUpdateUI) {
        // The container's removal result is returned to the caller unchanged. When the last
        // participant leaves, the no-active-user text is shown and the indicator is hidden.
        boolean phoneRemoved = mContactViewContainer.setParticipantLeft(participantLeft, needUpdateUI);
        if (getContactViewContainerParticipantPhoneListSize() == 0) {
            setTextMessageInfo(null, getContext().getString(R.string.voip_channel_no_active_user),
                    VoipWalkieTalkieInfoTextView.INSTANT_INFO);
            mNetworkQualityIndicatorView.setVisibility(View.INVISIBLE);
        }
        checkContactDetailVisibility();
        return phoneRemoved;
    }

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
     * touchUp on the push button runs only for a headset release; both cases reset the info text
     * to the push-button hint.
     */
    public void onTouchUp(boolean fromHeadSet) {
        // Make a small animation for the pushToTalkButton
        if (fromHeadSet) {
            mPushButton.touchUp();
        }
        // Display message after touchUp
        setTextMessageInfo(null, getContext().getString(R.string.voip_walkie_talkie_push_button_info),
                VoipWalkieTalkieInfoTextView.INSTANT_INFO);
    }

    public void onTouchDown() {
        // Make a small animation for the pushToTalkButton
        mPushButton.touchDown();
    }

    /**
     * Update the receiving contacts list and message text
     *
     * @param voipParticipantList list of contact who is participating on the current conversation
     */
    public void updateContactData(int entranceType, VoipParticipantList voipParticipantList) {
        // Only entranceType 12 is handled; any other value, or a null participant list, leaves the
        // view unchanged.
        if (voipParticipantList != null) {

            switch (entranceType) {
                case 12:
                    // The group name comes from looking up the current configuration's localId as
                    // a group. With no configuration or no matching group, the info text is not
                    // set here.
                    final Configuration configuration = VoipStackManager.getInstance(getContext()).getCurrentConfiguration();
                    if (configuration != null) {
                        ContactItem contactItem = ContactDataProvider.getInstance(getContext()).getContactByGroupId(
                                configuration.localId);
                        if (contactItem != null) {
                            mInfoTextView.setInfos(contactItem.getGroupName(), null,
                                    VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                        }
                    }
                    ArrayList<PhoneItem> invitedPhoneList = voipParticipantList.getVoipInvitedParticipant();
                    ArrayList<PhoneItem> attendingPhoneList = voipParticipantList.getVoipAttendingParticipant();

                    // Null lists from the participant list are replaced with empty ones before
                    // they reach the container.
                    if (invitedPhoneList == null) {
                        invitedPhoneList = new ArrayList<PhoneItem>();
                    }
                    if (attendingPhoneList == null) {
                        attendingPhoneList = new ArrayList<PhoneItem>();
                    }

                    mContactViewContainer.initParticipantList(attendingPhoneList, invitedPhoneList);

                    // call status 2: in call
                    if (VoipStackManager.getInstance(getContext()).getCallStatus() == VoipStackManager.STATUS_INCALL) {
                        // In call with no attending participant shows the no-active-user text, and
                        // in call with participants leaves the text as it is. Any other status
                        // shows the connecting text.
                        if (getContactViewContainerParticipantPhoneListSize() == 0) {
                            setTextMessageInfo(null, getContext().getString(R.string.voip_channel_no_active_user),
                                    VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                        }
                    } else {
                        setTextMessageInfo(null, getContext().getString(R.string.voip_channel_connecting),
                                VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                    }
                    checkContactDetailVisibility();
                    break;
            }
        }
    }

    /*****************************************************End Communication with Walkie Talkie Widget***********************************************/
    public void actionInCall() {
        // If the stack is already stopping, the ending state is shown instead, so an in-call
        // update that arrives during shutdown does not re-enable the push button.
        if (VoipStackManager.getInstance(getContext()).isStopping()) {
            actionEndingCallInProgress();
        } else {
            Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI => " + "VOIP_CALL_STATUS_INCALL");
            setTextMessageInfo(null, getContext()
                            .getString(R.string.voip_walkie_talkie_push_button_info),
                    VoipWalkieTalkieInfoTextView.INSTANT_INFO);
            setPushButtonState(PushButtonView.STATE_ENABLE);
            checkContactDetailVisibility();
        }
    }

    public void actionEndingCallInProgress() {
        // Shows the ending-call text and disables the buttons; the push button state is not
        // changed here.
        Logger.d("VOIP_Call|" + TAG, "actionEndingCallInProgress ");
        setTextMessageInfo("", getContext().getString(R.string.voip_ending_call_in_progress),
                VoipWalkieTalkieInfoTextView.INSTANT_INFO);
        disableAllView();
    }

    public void actionIdle(int detailedStatus, MediaPlayer mediaPlayer) {
        Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI *****=> " + "VOIP_CALL_STATUS_IDLE");
        // The push button is disabled first, whatever the detailed status turns out to be.
        setPushButtonState(PushButtonView.STATE_DISABLE);
        // Info text depends on the detailed status that ended the call
        switch (detailedStatus) {
            case VoipSessionItem.DEFAULT_END_CALL_STATUS:
            case VoipSessionItem.UNKNOWN_SUBSCRIBER:
            case VoipSessionItem.INTERNAL_ERROR:
            case VoipSessionItem.END_CALL_STATUS_SUCCESS:
                setTextMessageInfo("",
                        getContext().getString(R.string.voip_walkie_talkie_ended),
                        VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                break;
            case VoipSessionItem.UNANSWERING:
                setTextMessageInfo("",
                        getContext().getString(R.string.voip_status_no_answer),
                        VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                break;
            case VoipSessionItem.DECLINED:
                setTextMessageInfo("",
                        getContext().getString(R.string.voip_status_contact_not_available),
                        VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                break;
            case VoipSessionItem.BUSY:
                setTextMessageInfo("",
                        getContext().getString(R.string.voip_status_contact_busy),
                        VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                break;
            case VoipSessionItem.FEATURE_NOT_ALLOWED:
            case VoipSessionItem.CUG_DENIED:
                // More than one invited contact formats the plural label with the invited count,
                // e.g. 3 invited passes 3 to voip_walkie_talkie_multiple_contacts. Zero or one
                // invited contact uses the single-contact label formatted with 1.
                if (mContactViewContainer.getInvitedPhoneList() != null
                        && mContactViewContainer.getInvitedPhoneList().size() > 1) {
                    setTextMessageInfo(
                            getContext().getString(
                                    R.string.voip_walkie_talkie_multiple_contacts,
                                    mContactViewContainer.getInvitedPhoneList().size()),
                            getContext().getString(R.string.voip_walkie_talkie_many_contacts_invited_not_allowed),
                            VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                } else {
                    setTextMessageInfo(
                            getContext().getString(R.string.voip_walkie_talkie_one_contact, 1),
                            getContext().getString(R.string.voip_walkie_talkie_one_contact_invited_not_allowed),
                            VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                }

                break;

            case VoipSessionItem.NO_NETWORK:
                setTextMessageInfo("",
                        getContext().getString(R.string.voip_walkie_talkie_ended) + getContext().getString(R.string.voip_call_status_no_network),
                        VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                break;
            case VoipSessionItem.OUTGOING_CALL_UNAUTHORIZED_DU_TO_NO_NETWORK:
                setTextMessageInfo("",
                        getContext().getString(R.string.voip_dialog_network_not_available_title),
                        VoipWalkieTalkieInfoTextView.INSTANT_INFO);
                break;
            default:
                // Statuses not listed above clear the info text.
                setTextMessageInfo("", "", VoipWalkieTalkieInfoTextView.INSTANT_INFO);
        }

        disableAllView();

        // If a finish is already pending, a later idle call still changes the texts but does not
        // restart the two-second delay.
        if (handlerActionIdle == null) {
            // new Handler() binds to the calling thread's Looper, so actionIdle must be called on
            // a thread that has one.
            handlerActionIdle = new Handler();
            final Runnable timerFinishIdleCallVoip = new Runnable() {

                @Override
                public void run() {
                    if (mVoipChannelHandler != null) {
                        Message msg = new Message();
                        msg.what = VoipCallHandler.VOIP_CALL_FINISH;
                        msg.obj = true;
                        mVoipChannelHandler.sendMessage(msg);
                    }
                    // Clearing the field after posting lets a later idle state schedule a new
                    // finish.
                    handlerActionIdle = null;
                }
            };
            handlerActionIdle.postDelayed(timerFinishIdleCallVoip, 2000);
        }
    }

    public void cancelHandlerActionIdle() {
        if (handlerActionIdle != null) {
            // removeCallbacksAndMessages(null) removes everything posted to this handler. Only the
            // finish Runnable is ever posted to it, so the pending finish message is never sent.
            handlerActionIdle.removeCallbacksAndMessages(null);
            Logger.d(TAG, "cancelHandlerActionIdle : removeCallbacksAndMessages before the end of the 2sec delay");
            handlerActionIdle = null;
        }
    }

    public boolean isPushButtonPushedOnTouchScreen() {
        return mPushButton.isPushedOnTouchScreen();
    }

    public void setQosIndicatorVisibility(int visibility) {
        // Lets the controller override the indicator visibility that the talker and reconnect
        // logic set.
        mNetworkQualityIndicatorView.setVisibility(visibility);
    }
}
