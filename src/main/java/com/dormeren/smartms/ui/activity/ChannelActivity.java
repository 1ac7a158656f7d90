/*
 * Drives a push-to-talk channel screen. It turns floor presses from the touch button, a headset or
 * media keys into calls on the VoIP service, and it mirrors stack events onto a VoipChannelView.
 * Events arrive through updateUI as a status plus a payload whose type depends on that status.
 * Each branch casts the payload, updates the participant containers, sets the push button state
 * and shows a short info message. Before acting on a press, the code reads the floor owner and
 * talking flag from VoipStackManager or the call handler's service to decide whether the press
 * requests or releases the floor. Headset and Bluetooth changes, media-key stops and starts post
 * Messages to the shared VoipCallHandler instead of acting directly.
 */
package com.dormeren.smartms.ui.activity;

import android.content.Intent;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.ui.fragment.WalkieTalkieContactsDetailDialogFragment;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.voip.PushButtonView;
import com.dormeren.smartms.ui.view.voip.VoipChannelView;
import com.dormeren.smartms.util.AudioUtil;
import com.dormeren.smartms.util.BluetoothManager;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Registers itself as the push button listener in initEvent. It holds the channel view and the
 * contacts detail dialog, which is created on demand and receives join and leave events while it
 * is visible.
 */
public class ChannelActivity extends BaseVoipActivity implements PushButtonView.OnChangeStateListener {

    private static final String TAG = Logger.getTagForClass(ChannelActivity.class);
    /**
     * Null until initView finds it and null again after onDestroy. Every updateUI branch that
     * touches it checks for null first, so late events leave the screen alone.
     */
    private VoipChannelView mVoipChannelView;
    /**
     * Replaced only when there is no dialog or the current one is not visible, so a visible dialog
     * stays and keeps receiving updates.
     */
    private WalkieTalkieContactsDetailDialogFragment mWalkieTalkieContactsDetailDialogFragment;

    @Override
    public int getContentLayout() {
        return R.layout.activity_channel;
    }

    @Override
    public void initView() {
        // findViewById returns null when the layout lacks this id, and the later null checks then
        // skip all view work.
        mVoipChannelView = (VoipChannelView) findViewById(R.id.view_voip_channel);
    }

    @Override
    public void initEvent() {
        if (mVoipChannelView != null) {
            // The view gets the shared VoipCallHandler singleton and this activity as its button
            // listener before its own initEvent runs.
            mVoipChannelView.setVoipChannelHandler(VoipCallHandler.getInstance(this));
            mVoipChannelView.setPushButtonEvent(this);
            mVoipChannelView.initEvent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is reused with a new intent, only the view's own event setup is rerun.
        // The handler and listener set in initEvent stay in place.
        if (mVoipChannelView != null) {
            mVoipChannelView.initEvent();
        }
    }

    @Override
    public boolean onActionDown(boolean fromHeadSet) {
        /** no one in talking */
        String pocFloorOwner = VoipStackManager.getInstance(this).getPocFloorOwner();
        // Only a null owner counts as a free floor here. onMediaButtonClicked also treats an empty
        // owner string as free. When someone holds the floor, the press returns false without
        // touching the view.
        if (pocFloorOwner == null) {
            Logger.d("VOIP_Walkie_Talkie|" + TAG, "sendPocMessage");
            boolean resultPocMessage = false;
            // A headset press with a view present goes through the view's onTouchDown and leaves
            // the result false. The request is sent straight to the service only when there is no
            // view. A touch press always sends the request itself and then shows the "you talk"
            // message.
            if (fromHeadSet) {
                if (mVoipChannelView != null) {
                    mVoipChannelView.onTouchDown();
                    mVoipChannelView.setQosIndicatorVisibility(View.VISIBLE);
                } else {
                    resultPocMessage = VoipCallHandler.getInstance(this).getService().sendPocMessage();
                }
            } else {
                resultPocMessage = VoipCallHandler.getInstance(this).getService().sendPocMessage();
                if (mVoipChannelView != null) {
                    mVoipChannelView.setTextMessageInfo(null,
                            getString(R.string.voip_walkie_talkie_user_talk), Toast.LENGTH_SHORT);
                    mVoipChannelView.setQosIndicatorVisibility(View.VISIBLE);
                }
            }
            return resultPocMessage;
        }
        return false;
    }

    @Override
    public boolean onActionUp(boolean fromHeadSet) {
        // The service is always asked to end the POC message. The view goes back to released and
        // hides the QoS indicator only when the service reports success, so a failed release
        // leaves the button as it was.
        boolean resultPocMessage = VoipCallHandler.getInstance(this).getService().endPocMessage();
        if (resultPocMessage && mVoipChannelView != null) {
            mVoipChannelView.onTouchUp(fromHeadSet);
            mVoipChannelView.setQosIndicatorVisibility(View.INVISIBLE);
        }
        return resultPocMessage;
    }

    @Override
    public void onTokenRelease() {
        // Releases the floor through the service only. The result is ignored and the view is not
        // changed.
        VoipCallHandler.getInstance(this).getService().endPocMessage();
    }

    @Override
    public void updateUI(int status, Object object) {
        // The payload type depends on the status: a VoipParticipantList, an Integer reason, a
        // VoipSessionConfiguration or a PhoneItem. Statuses not listed here are ignored.
        switch (status) {
            // VOIP_INCOMMING_PARTCIPANT_LIST
            case Action.VOIP_INCOMMING_PARTCIPANT_LIST:
                if (mVoipChannelView != null) {
                    Logger.d("VOIP_Walkie_Talkie|" + TAG,
                            "updateUI => VOIP_INCOMMING_PARTCIPANT_LIST");
                    // A fresh participant list hides any auto-reconnect message that
                    // VOIP_CHANNEL_AUTORECONNECT showed.
                    mVoipChannelView.displayAutoreconnectMessage(false);
                    if (object != null) {
                        VoipParticipantList participantList = (VoipParticipantList) object;
                        List<PhoneItem> declinedList = participantList.getVoipDeclinedParticipant();
                        List<PhoneItem> invitedList = participantList.getVoipInvitedParticipant();
                        List<PhoneItem> attendingList = participantList.getVoipAttendingParticipant();
                        Logger.d("VOIP_Walkie_Talkie|", "update ui VOIP_INCOMMING_PARTCIPANT_LIST");

                        // Attending and invited phones are loaded first so that each declined
                        // phone can then be removed. The declined message appears only for phones
                        // the container actually held, that is when isRemoved is true. The name
                        // shown is the contact name found by system contact id, falling back to
                        // the display number, the same lookup used in the other branches.
                        mVoipChannelView.initContactViewContainerParticipantList(attendingList, invitedList);
                        for (PhoneItem declinedPhone : declinedList) {
                            boolean isRemoved = mVoipChannelView.setContactViewContainerParticipantLeft(declinedPhone,
                                    true);
                            if (isRemoved) {
                                ContactItem contactItem = ContactDataProvider.getInstance(this)
                                        .getContactBySystemContactId(declinedPhone.getSystemContactId());
                                String number;
                                if (contactItem != null) {
                                    number = contactItem.getContactName();
                                } else {
                                    number = declinedPhone.getDisplayNumber();
                                }
                                mVoipChannelView.setTextMessageInfo(number,
                                        getString(R.string.voip_status_contact_declined), Toast.LENGTH_LONG);
                            }
                        }

                        // An empty, non-null attending list disables the push button. A null list
                        // leaves the button state unchanged.
                        if (attendingList != null && attendingList.size() == 0) {
                            mVoipChannelView.setPushButtonState(PushButtonView.STATE_DISABLE);
                        }
                        // Reloads contacts from VoipStackManager's current list, not from the
                        // payload that was just read.
                        updateContactData();
                    }
                }
                break;
            // call answered
            case Action.VOIP_CALL_STATUS_INCALL:
                if (mVoipChannelView != null) {
                    // The payload is only checked for null here. Any non-null value triggers a
                    // contact refresh, and its contents are never read.
                    mVoipChannelView.actionInCall();
                    if (object != null) {
                        updateContactData();
                    }
                    /** no one in channel */
                    Set<PhoneItem> attendingPhoneList = mVoipChannelView.getContactViewContainerParticipantPhoneList();
                    if (attendingPhoneList != null && attendingPhoneList.size() == 0) {
                        mVoipChannelView.setPushButtonState(PushButtonView.STATE_DISABLE);
                    }

                    boolean pocTalking = VoipCallHandler.getInstance(this).getService().isPocTalking();
                    // Restores a floor that is already in use when the call is answered. A talking
                    // session with no owner phone item is shown as this user's own talk: no
                    // highlighted talker, pushed button and visible QoS. With an owner, that
                    // participant is highlighted, named in the message and the button switches to
                    // listening.
                    if (pocTalking) {
                        PhoneItem pocFloorTalking = VoipCallHandler.getInstance(this).getService()
                                .retrievePocFloorOwnerPhoneItem();
                        if (pocFloorTalking == null) {
                            mVoipChannelView.setContactViewContainerTalkingPhoneItem(null);
                            mVoipChannelView.setTextMessageInfo("",
                                    getString(R.string.voip_walkie_talkie_user_talk), Toast.LENGTH_SHORT);
                            mVoipChannelView.setPushButtonState(PushButtonView.STATE_PUSHED);
                            mVoipChannelView.setQosIndicatorVisibility(View.VISIBLE);
                        } else {
                            ContactItem contactItem = ContactDataProvider.getInstance(this).getContactBySystemContactId(
                                    pocFloorTalking.getSystemContactId());
                            String number;
                            if (contactItem != null) {
                                number = contactItem.getContactName();
                            } else {
                                number = pocFloorTalking.getDisplayNumber();
                            }
                            mVoipChannelView.setContactViewContainerTalkingPhoneItem(pocFloorTalking);
                            mVoipChannelView.setTextMessageInfo(number,
                                    getString(R.string.voip_walkie_talkie_other_user_talk), Toast.LENGTH_SHORT);
                            mVoipChannelView.setPushButtonState(PushButtonView.STATE_LISTENING);
                        }

                    }
                }
                break;
            // back to idle, data carries the reason
            case Action.VOIP_CALL_STATUS_IDLE:
                // Defaults to success. A payload that is not an Integer throws ClassCastException,
                // which the empty catch swallows, so the default stays. For example, an Integer 3
                // gives reason 3 and a String leaves success.
                int reason = VoipSessionItem.END_CALL_STATUS_SUCCESS;
                if (object != null) {
                    try {
                        reason = (Integer) object;
                    } catch (Exception e) {
                    }
                }
                if (mVoipChannelView != null) {
                    // mediaPlayer and comeFrom are inherited from BaseVoipActivity.
                    mVoipChannelView.actionIdle(reason, mediaPlayer);
                }
                break;
            // participant list of a session configuration
            case Action.VOIP_CALL_STATUS_CALLING:
                // Only a VoipSessionConfiguration payload refreshes the contacts. Any other
                // payload leaves the screen unchanged.
                if (object != null && object instanceof VoipSessionConfiguration) {
                    VoipSessionConfiguration voipSession = (VoipSessionConfiguration) object;
                    VoipParticipantList voipParticpantList = voipSession.getVoipParticipantList();
                    if (mVoipChannelView != null) {
                        mVoipChannelView.updateContactData(comeFrom, voipParticpantList);
                    }
                }
                break;
            // VOIP_NEW_PUSH_TO_TALK_STATUS
            case Action.VOIP_NEW_PUSH_TO_TALK_STATUS:
                if (mVoipChannelView != null) {
                    Logger.d("VOIP_Walkie_Talkie|" + TAG,
                            "updateUI => VOIP_NEW_PUSH_TO_TALK_STATUS ");
                    // A PhoneItem payload names the new talker. That phone is highlighted, its
                    // name is put before the "other user talk" text, and the button switches to
                    // listening.
                    if (object != null) {
                        PhoneItem phone = (PhoneItem) object;
                        mVoipChannelView.setContactViewContainerTalkingPhoneItem(phone);
                        ContactItem contactItem = ContactDataProvider.getInstance(this).getContactBySystemContactId(
                                phone.getSystemContactId());
                        String number;
                        if (contactItem != null) {
                            number = contactItem.getContactName();
                        } else {
                            number = phone.getDisplayNumber();
                        }
                        mVoipChannelView.setTextMessageInfo(null,
                                number + " " + getString(R.string.voip_walkie_talkie_other_user_talk), Toast.LENGTH_SHORT);
                        mVoipChannelView.setPushButtonState(PushButtonView.STATE_LISTENING);

                    } else {
                        // With a null payload, the talker is cleared and the button re-enabled
                        // only when the service is not talking and at least one participant still
                        // attends. An empty channel therefore stays disabled.
                        boolean pocTalking = VoipCallHandler.getInstance(this).getService().isPocTalking();
                        if (!pocTalking) {
                            Set<PhoneItem> attendingPhoneList = mVoipChannelView
                                    .getContactViewContainerParticipantPhoneList();
                            if (attendingPhoneList != null && attendingPhoneList.size() > 0) {
                                mVoipChannelView.setTextMessageInfo(null,
                                        getString(R.string.voip_walkie_talkie_push_button_info), Toast.LENGTH_SHORT);
                                mVoipChannelView.setPushButtonState(PushButtonView.STATE_ENABLE);
                                mVoipChannelView.setContactViewContainerTalkingPhoneItem(null);
                            }
                        }
                    }
                }
                break;
            // participant joined
            case Action.VOIP_PARTICIPANT_JOINED:
                if (mVoipChannelView != null && object != null) {
                    PhoneItem participant = (PhoneItem) object;
                    // The joined phone is added to the attending container before the
                    // announcement. The dialog then gets the same status and payload, but only
                    // while it is visible. A hidden dialog gets nothing and is rebuilt the next
                    // time it is shown.
                    mVoipChannelView.setContactViewContainerParticipantJoined(participant, true);
                    ContactItem contactItem = ContactDataProvider.getInstance(this).getContactBySystemContactId(
                            participant.getSystemContactId());
                    String number;
                    if (contactItem != null) {
                        number = contactItem.getContactName();
                    } else {
                        number = participant.getDisplayNumber();
                    }
                    mVoipChannelView.setTextMessageInfo(null,
                            getString(R.string.voip_channel_user_joined, number),
                            Toast.LENGTH_LONG);
                    if (mWalkieTalkieContactsDetailDialogFragment != null && mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
                        mWalkieTalkieContactsDetailDialogFragment.update(status, object);
                    }
                    
                    // Reaching exactly two participants resets the background to the default
                    // blurred image. Any other count leaves the background as it is.
                    if (mVoipChannelView.getContactViewContainerParticipantPhoneListSize() == 2) {
                        mVoipChannelView.setBackgroundDefaultBlurredImage();
                    }

                }
                break;
            // participant left
            case Action.VOIP_PARTCIPANT_LEFT:
                if (mVoipChannelView != null) {
                    PhoneItem participant = (PhoneItem) object;
                    // Only a participant actually removed from the attending container is moved
                    // back to the invited list and announced. The phone is added to the set the
                    // view returns, then handed back as a new list. If the set already holds an
                    // equal phone, add leaves it with no duplicate.
                    boolean isRemoved = mVoipChannelView.setContactViewContainerParticipantLeft(participant, true);
                    if (isRemoved) {
                        Set<PhoneItem> invitedPhoneList = mVoipChannelView.getContactViewContainerInvitedPhoneList();
                        invitedPhoneList.add(participant);
                        mVoipChannelView.setContactViewContainerInvitedList(
                                new ArrayList<PhoneItem>(invitedPhoneList), true);
                        ContactItem contactItem = ContactDataProvider.getInstance(this).getContactBySystemContactId(
                                participant.getSystemContactId());
                        String number;
                        if (contactItem != null) {
                            number = contactItem.getContactName();
                        } else {
                            number = participant.getDisplayNumber();
                        }
                        mVoipChannelView.setTextMessageInfo(null,
                                getString(R.string.voip_channel_user_left, number),
                                Toast.LENGTH_LONG);
                    }
                    if (mWalkieTalkieContactsDetailDialogFragment != null && mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
                        mWalkieTalkieContactsDetailDialogFragment.update(status, object);
                    }

                    // Checked whether or not the removal succeeded, so an emptied channel always
                    // disables the push button.
                    Set<PhoneItem> attendingPhoneList = mVoipChannelView.getContactViewContainerParticipantPhoneList();
                    if (attendingPhoneList != null && attendingPhoneList.size() == 0) {
                        mVoipChannelView.setPushButtonState(PushButtonView.STATE_DISABLE);
                    }

                }
                break;
            // start the channel from the received session configuration
            case 12:
                // Network availability is read through the inherited mService. The contact view is
                // refreshed even when the payload is null.
                boolean networkAvailable = NetworkManager.getInstance(mService).imSendingAvailable();
                VoipSessionConfiguration voipSessionConfiguration = (VoipSessionConfiguration) object;
                VoipParticipantList voipParticpantList = null;
                Configuration conf = null;
                if (voipSessionConfiguration != null) {
                    voipParticpantList = voipSessionConfiguration.getVoipParticipantList();
                    conf = voipSessionConfiguration.getSessionConfigaration();
                }
                if (mVoipChannelView != null) {
                    mVoipChannelView.updateContactData(comeFrom, voipParticpantList);
                }
                // The channel starts only when IM sending is available and both the configuration
                // and the participant list exist. In every other case the stack is set back to
                // idle for an outgoing session, and the view ends with the no-network reason.
                if (networkAvailable && conf != null && voipParticpantList != null) {
                    VoipStackManager
                            .getInstance(SmartMsApplication.getContext())
                            .startChannel(conf, voipParticpantList, null);

                } else {
                    VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_IDLE, VoipStackManager.SESSION_OUTGOING);
                    if (mVoipChannelView != null) {
                        mVoipChannelView.actionIdle(VoipSessionItem.OUTGOING_CALL_UNAUTHORIZED_DU_TO_NO_NETWORK, null);
                    }
                }

                break;
            // participant joined while the call starts
            case Action.VOIP_CALL_STATUS_FIRST_JOINED:
                if (mVoipChannelView != null) {
                    // The call view switches to in-call before the first participant is added. The
                    // dialog is updated before the join message, and unlike
                    // VOIP_PARTICIPANT_JOINED the background is not changed.
                    mVoipChannelView.actionInCall();
                    if (object != null) {
                        PhoneItem participant = (PhoneItem) object;
                        mVoipChannelView.setContactViewContainerParticipantJoined(participant, true);

                        if (mWalkieTalkieContactsDetailDialogFragment != null && mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
                            mWalkieTalkieContactsDetailDialogFragment.update(status, object);
                        }
                        
                        ContactItem contactItem = ContactDataProvider.getInstance(this).getContactBySystemContactId(
                                participant.getSystemContactId());
                        String number;
                        if (contactItem != null) {
                            number = contactItem.getContactName();
                        } else {
                            number = participant.getDisplayNumber();
                        }
                        mVoipChannelView.setTextMessageInfo(null,
                                getString(R.string.voip_channel_user_joined, number),
                                Toast.LENGTH_LONG);

                    }
                }
                break;
            case Action.WALKIE_TALKIE_SHOW_CONTACT_DETAIL_ACTION:
                if (mVoipChannelView != null) {
                    // Guarded by the view check because showContactsDetailDialog copies the view's
                    // participant and invited sets without checking the view itself.
                    showContactsDetailDialog();
                }
                break;
            // stack failure, waiting for auto reconnect
            case Action.VOIP_CHANNEL_AUTORECONNECT:
                if (mVoipChannelView != null) {
                    // Declined phones are not read here. Whether or not a list arrives, the push
                    // button and contact detail button are disabled and the reconnect message
                    // stays up until the next participant list hides it.
                    if (object != null) {
                        VoipParticipantList participantList = (VoipParticipantList) object;
                        List<PhoneItem> invitedList = participantList.getVoipInvitedParticipant();
                        List<PhoneItem> attendingList = participantList.getVoipAttendingParticipant();
                        mVoipChannelView.initContactViewContainerParticipantList(attendingList, invitedList);
                    }
                    mVoipChannelView.setPushButtonState(PushButtonView.STATE_DISABLE);
                    mVoipChannelView.disableContactDetailButton();
                    mVoipChannelView.displayAutoreconnectMessage(true);
                }
                break;
            case Action.VOIP_ENDING_CALL:
                if (mVoipChannelView != null) {
                    // Shows the view's ending-in-progress state; the payload is ignored.
                    mVoipChannelView.actionEndingCallInProgress();
                }
                break;
        }
    }

    @Override
    public void cancelHandlerActionIdle() {
        if (mVoipChannelView != null) {
            // Delegates to the view so a pending idle action there can be cancelled. Nothing
            // happens without a view.
            mVoipChannelView.cancelHandlerActionIdle();
        }
    }

    @Override
    public void updateContactData() {
        if (mVoipChannelView != null) {
            // Uses the application context and the stack manager's current list, together with the
            // inherited comeFrom.
            VoipParticipantList voipParticpantList = VoipStackManager.getInstance(getApplicationContext())
                    .getVoipParticipantList();
            mVoipChannelView.updateContactData(comeFrom, voipParticpantList);
        }
    }

    @Override
    public void onMediaButtonClicked(int action) {
        // The call status is read once. Keys pressed in any status other than calling, init or
        // in-call are ignored.
        int status = VoipStackManager.getInstance(this).getCallStatus();
        Logger.d(TAG, "action :" + action + " status : " + status);

        // Only action 1 acts here. The pair's second value is 2 when comeFrom is 12, otherwise 0.
        if (status == VoipStackManager.STATUS_CALLING) {
            if (action == KeyEvent.ACTION_UP) {
                // A fresh Message is posted to the shared handler to stop the outgoing call. Only
                // the second value of the pair, the stack stop kind, depends on comeFrom.
                Message message = new Message();
                message.what = VoipCallHandler.VOIP_STOP_ACTION;
                if (comeFrom == 12) {
                    message.obj = new Pair<Integer, Integer>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);
                } else {
                    message.obj = new Pair<Integer, Integer>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
                }
                VoipCallHandler.getInstance(this).sendMessage(message);
            }
        } else if (status == VoipStackManager.STATUS_INIT) {
            if (action == KeyEvent.ACTION_UP) {
                Logger.d(TAG, "action up ");
                Message message = new Message();
                message.what = VoipCallHandler.VOIP_START_CALL;
                // Answers the pending call from the headset by posting VOIP_START_CALL with a
                // fixed pair payload.
                message.obj = new Pair<Integer, Integer>(0, 11);
                VoipCallHandler.getInstance(this).sendMessage(message);
                Logger.d(TAG, "Accept call from Headset");
            }
        } else if (status == VoipStackManager.STATUS_INCALL) {
            // In a call (status 2), only action 0 acts. With no floor owner it toggles: release
            // if talking, otherwise request. When someone holds the floor, the owner is
            // "number@domain" and only the part before the first '@' is compared with the stored
            // "user_name". For example, "1234@host" gives "1234". The press only releases the
            // floor this device holds and is ignored while another user has it.
            if (action == KeyEvent.ACTION_DOWN) {
                String pocFloorOwner = VoipStackManager.getInstance(this).getPocFloorOwner();
                // Here the talking flag comes from VoipStackManager, while onStop and updateUI
                // read it from the call handler's service.
                boolean pocTalking = VoipStackManager.getInstance(this).isPocTalking();
                if (StringUtil.isEmpty(pocFloorOwner)) {
                    if (pocTalking) {
                        handleActionUp(true);
                    } else {
                        handleActionDown(true);
                    }
                } else {
                    // split("@") keeps the whole string as element 0 when there is no '@'. For
                    // example, "1234" gives "1234".
                    String[] numberFqdn = pocFloorOwner.split("@");
                    String number = numberFqdn[0];
                    String myPhoneNumber = SmartMsPreference.getInstance(this).getString(
                            "user_name", "");
                    if (myPhoneNumber.equals(number)) {
                        handleActionUp(true);
                    }
                }
            }
        }
    }

    @Override
    public void onHeadsetPlugChanged(boolean plugged) {
        Message message = new Message();
        // The payload is false only when a headset is plugged in and the speaker is on. Every
        // other case sends true. For example, plugged in with the speaker on gives false, and
        // unplugged gives true.
        message.what = VoipCallHandler.VOIP_CHANGE_SPEAKER_STATE;

        if (plugged && AudioUtil.isSpeakerOn(SmartMsApplication.getContext())) {
            message.obj = false;
        } else {
            message.obj = true;
        }

        VoipCallHandler.getInstance(SmartMsApplication.getContext()).sendMessage(message);
    }

    @Override
    public void onBluetoothConnectionChanged(boolean connected) {
        // When connected, the Bluetooth mode check runs and its result is only logged. When
        // disconnected, the play mode is reset. The speaker message then follows the same rule as
        // the headset callback, with connected in place of plugged.
        if (connected) {
            boolean check = BluetoothManager.checkModeBlueTooth(SmartMsApplication.getContext());
            Logger.d(TAG, "checkModeBlueTooth return " + check);
        } else {
            BluetoothManager.resetModeBlueToothPlay(SmartMsApplication.getContext());
        }
        Message message = new Message();
        message.what = VoipCallHandler.VOIP_CHANGE_SPEAKER_STATE;
        if (connected && AudioUtil.isSpeakerOn(SmartMsApplication.getContext())) {
            message.obj = false;
        } else {
            message.obj = true;
        }
        VoipCallHandler.getInstance(SmartMsApplication.getContext()).sendMessage(message);
    }

    @Override
    protected void onStop() {
        // Releases the floor only if it was taken from the touch screen and the service still
        // reports talking. This is done before super.onStop.
        if (mVoipChannelView != null && mVoipChannelView.isPushButtonPushedOnTouchScreen()) {
            boolean pocTalking = VoipCallHandler.getInstance(this).getService().isPocTalking();
            if (pocTalking) {
                VoipCallHandler.getInstance(this).getService().endPocMessage();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The base class is torn down first. Clearing the view afterwards makes the null checks
        // skip any later updates.
        super.onDestroy();
        mVoipChannelView = null;
    }

    private void handleActionUp(boolean fromHeadSet) {
        // Same path as a touch release; the success result is discarded.
        onActionUp(fromHeadSet);
    }

    private void handleActionDown(boolean fromHeadSet) {
        // Same path as a touch press with the headset flag; the result is discarded.
        onActionDown(fromHeadSet);
    }

    public void showContactsDetailDialog() {
        // Needs mVoipChannelView to be non-null because it reads the view's sets directly. The
        // dialog opens only when the stack has a current configuration, whose swTo is passed as
        // the channel URI. Participant and invited sets are copied into new lists, so the dialog
        // holds its own lists apart from the view's sets.
        FragmentManager fm = getSupportFragmentManager();
        if (mWalkieTalkieContactsDetailDialogFragment == null || !mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
            Configuration sessionConfiguration = VoipStackManager.getInstance(getApplicationContext())
                    .getCurrentConfiguration();
            if (sessionConfiguration != null) {
                String swToUri = sessionConfiguration.swTo;
                List<PhoneItem> allPhoneList = new ArrayList<PhoneItem>(
                        mVoipChannelView.getContactViewContainerParticipantPhoneList());
                List<PhoneItem> allInvitedPhone = new ArrayList<PhoneItem>(
                        mVoipChannelView.getContactViewContainerInvitedPhoneList());
                // opened from the channel screen
                int from = WalkieTalkieContactsDetailDialogFragment.FROM_CHANNEL;
                mWalkieTalkieContactsDetailDialogFragment = WalkieTalkieContactsDetailDialogFragment.newInstance(
                        from, swToUri, allPhoneList, allInvitedPhone);
                mWalkieTalkieContactsDetailDialogFragment.show(fm, WalkieTalkieContactsDetailDialogFragment.TAG);
            }
        }
    }

}
