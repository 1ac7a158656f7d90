/*
 * Walkie-talkie (push-to-talk) call screen that links a VoipWalkieTalkieView to the VoIP stack,
 * through VoipStackManager and the service behind the VoipCallHandler singleton. Press and release
 * events from the on-screen button and from headset media buttons turn into sendPocMessage and
 * endPocMessage calls. Call and participant events come back through updateUI as an action code
 * plus a payload, and each one updates the view and, while it is visible, the contacts detail
 * dialog. Almost every view call first checks the view field, which onDestroy clears, so events
 * that arrive late do nothing instead of touching a released view.
 */
package com.dormeren.smartms.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.ui.fragment.WalkieTalkieContactsDetailDialogFragment;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.ui.view.voip.PushButtonView;
import com.dormeren.smartms.ui.view.voip.VoipWalkieTalkieView;
import com.dormeren.smartms.util.AudioUtil;
import com.dormeren.smartms.util.BluetoothManager;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;
import com.dormeren.smartms.voip.Configuration;
import com.dormeren.smartms.voip.Stack;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WalkieTalkieActivity extends BaseVoipActivity implements PushButtonView.OnChangeStateListener {

    private static final String TAG = Logger.getTagForClass(WalkieTalkieActivity.class);
    /**
     * Request code for the contact picker; onActivityResult only reads the invited phones and
     * groups when the result carries this code. It is package-private, so other classes in this
     * package can start the picker with the same value.
     */
    static final int VOIP_CONTACT_REQUEST_CODE = 200;

    /**
     * Looked up once in initView and set to null in onDestroy; every handler below checks it for
     * null before use.
     */
    private VoipWalkieTalkieView mVoipWalkieTalkieView;
    /**
     * Set only in showContactsDetailDialog; the participant cases in updateUI forward their events
     * to it only while it is visible.
     */
    private WalkieTalkieContactsDetailDialogFragment mWalkieTalkieContactsDetailDialogFragment;

    @Override
    public int getContentLayout() {
        return R.layout.activity_walkie_talkie;
    }

    @Override
    public void initView() {
        // The cast assumes the layout from getContentLayout has this id bound to a
        // VoipWalkieTalkieView; if the id is missing the field stays null and the null checks turn
        // the view updates into no-ops.
        mVoipWalkieTalkieView = (VoipWalkieTalkieView) findViewById(R.id.view_voip_walkie_talkie);
    }

    @Override
    public void initEvent() {
        if (mVoipWalkieTalkieView != null) {
            // Wires the view to the shared call handler and makes this activity the push-button
            // listener, so onActionDown and onActionUp receive the button presses; the view's own
            // initEvent comes last so it sees both.
            mVoipWalkieTalkieView.setVoipWalkieTalkieHandler(VoipCallHandler.getInstance(this));
            mVoipWalkieTalkieView.setPushButtonEvent(this);
            mVoipWalkieTalkieView.initEvent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (mVoipWalkieTalkieView != null) {
            // Only the view's event setup runs again for the new intent; the handler and listener
            // set in initEvent stay as they were.
            mVoipWalkieTalkieView.initEvent();
        }
    }

    @Override
    public boolean onActionDown(boolean fromHeadSet) {

        boolean walkieTalkieResult = false;
        // la personne qui parle
        String personTalking = VoipStackManager.getInstance(this).getPocFloorOwner();

        if (personTalking == null) {

            if (!fromHeadSet) {

                // For an on-screen press the service is asked whether this device is already
                // talking, so a second press while talking does not send another request and
                // returns false.
                boolean bIsAlreadyTalking = VoipCallHandler.getInstance(this).getService().isPocTalking();

                if (bIsAlreadyTalking) {
                    Logger.d(TAG, "onActionDown : already talking");
                    walkieTalkieResult = false;
                } else {
                    // The result of the send request becomes the method's return value, and the
                    // "you are talking" message and QoS indicator are shown whether or not the
                    // send succeeded.
                    walkieTalkieResult = VoipCallHandler.getInstance(this).getService().sendPocMessage();

                    if (mVoipWalkieTalkieView != null) {
                        mVoipWalkieTalkieView.setTextMessageInfo("",
                                getString(R.string.voip_walkie_talkie_user_talk), Toast.LENGTH_SHORT);
                        mVoipWalkieTalkieView.setQosIndicatorVisibility(View.VISIBLE);
                    }

                }
            } else if (mVoipWalkieTalkieView != null) {
                // A headset press with a live view only moves the view into its pressed state and
                // shows the QoS indicator; no request goes to the service here and the method
                // returns false.
                mVoipWalkieTalkieView.onTouchDown();
                mVoipWalkieTalkieView.setQosIndicatorVisibility(View.VISIBLE);
            } else {
                // Reached only for a headset press after onDestroy has cleared the view, so the
                // send request goes straight to the service with nothing to update on screen.
                walkieTalkieResult = VoipCallHandler.getInstance(this).getService().sendPocMessage();
            }
        } else {
            walkieTalkieResult = false;
        }

        return walkieTalkieResult;
    }

    @Override
    public boolean onActionUp(boolean fromHeadSet) {

        // The release is always sent to the service, even when no press was accepted; the view is
        // reset and the QoS indicator hidden only when the service reports success.
        boolean walkieTalkieResult = VoipCallHandler.getInstance(this).getService().endPocMessage();

        if (walkieTalkieResult && mVoipWalkieTalkieView != null) {
            mVoipWalkieTalkieView.onTouchUp(fromHeadSet);
            mVoipWalkieTalkieView.setQosIndicatorVisibility(View.INVISIBLE);
        }

        return walkieTalkieResult;
    }

    @Override
    public void onTokenRelease() {
        // Ends the outgoing message without touching the view; the view state is left to later
        // updateUI events.
        VoipCallHandler.getInstance(this).getService().endPocMessage();
    }

    @Override
    public void updateUI(int action, Object data) {

        switch (action) {
            case 11:
                if (mVoipWalkieTalkieView != null) {
                    updateContactData();
                    mVoipWalkieTalkieView.startIncommingCall(11);
                }
                break;

            case 12:

                // The flag comes from the launching intent's extras and defaults to true when
                // absent; a false value sends the session to idle with a no-network cause after
                // the outgoing display has been set up.
                Bundle bundle = getIntent().getExtras();
                boolean isNetworkAvailable = bundle.getBoolean("outgoing_call_no_network", true);

                if (mVoipWalkieTalkieView != null) {
                    updateContactData();
                    boolean singleCall = false;
                    VoipSessionConfiguration sessionInfo = (VoipSessionConfiguration) data;

                    if (sessionInfo != null) {
                        Configuration sessionConfig = sessionInfo.getSessionConfigaration();
                        if (sessionConfig != null) {
                            String recipient = sessionConfig.swTo;
                            if (!StringUtil.isEmpty(recipient)) {
                                // The recipient string from the session configuration is split
                                // into group ids and recipient numbers, then resolved to contact
                                // groups and phone items, so the type of outgoing call can be
                                // chosen.
                                Pair<List<Long>, List<String>> groupIdRecipientPair = MessageParseHelper
                                        .parseGroupIdAndRecipientFromServer(recipient);
                                Pair<List<ContactItem>, List<PhoneItem>> contactItemsPhoneItemsPair = MessageParseHelper
                                        .retrieveGroupContactAndRecipient(this, groupIdRecipientPair);

                                List<PhoneItem> mPhoneItems = contactItemsPhoneItemsPair.second;
                                List<ContactItem> mContactGroupItems = contactItemsPhoneItemsPair.first;

                                // A single call means exactly one phone and no group: for example
                                // one number and no groups gives true, while two numbers, or one
                                // number plus any group, gives false.
                                if (mPhoneItems != null && mPhoneItems.size() == 1
                                        && (mContactGroupItems == null || mContactGroupItems.size() == 0)) {
                                    singleCall = true;
                                }
                            }
                        }

                        mVoipWalkieTalkieView.startOutgoingCall(singleCall, isNetworkAvailable);
                    }
                }

                // This runs even when the view is null, so the stack status is reset to idle for
                // the outgoing session either way; only the on-screen idle display depends on the
                // view.
                if (!isNetworkAvailable) {
                    VoipStackManager.getInstance(SmartMsApplication.getContext()).changeStackStatus(VoipStackManager.STATUS_IDLE, VoipStackManager.SESSION_OUTGOING);
                    if (mVoipWalkieTalkieView != null) {
                        mVoipWalkieTalkieView.actionIdle(VoipSessionItem.OUTGOING_CALL_UNAUTHORIZED_DU_TO_NO_NETWORK, 12, null);
                    }
                }
                break;

            case 13:

                if (mVoipWalkieTalkieView != null) {
                    updateContactData();
                    // initEvent runs again here so the view's handler and push-button listener are
                    // set before the accepted-call display starts.
                    initEvent();
                    mVoipWalkieTalkieView.startAcceptedIncommingCall();
                }
                break;
            case Action.VOIP_CALL_STATUS_IDLE: {

                // The cause defaults to success; a payload that is not an Integer makes the cast
                // throw, the exception is swallowed and the default is kept.
                int cause = VoipSessionItem.END_CALL_STATUS_SUCCESS;
                if (data != null) {
                    try {
                        cause = (Integer) data;
                    } catch (Exception e) {
                    }
                }
                if (mVoipWalkieTalkieView != null) {
                    mVoipWalkieTalkieView.actionIdle(cause, comeFrom, mediaPlayer);
                }
            }
                break;
            case Action.VOIP_CALL_STATUS_CALLING:

                if (mVoipWalkieTalkieView != null) {
                    updateContactData();
                    mVoipWalkieTalkieView.actionCalling(comeFrom);
                }
                break;
            case Action.VOIP_CALL_STATUS_INCALL:

                if (mVoipWalkieTalkieView != null) {
                    updateContactData();
                    mVoipWalkieTalkieView.actionInCall();

                    // With no participants left in the view's container there is no one to talk
                    // to, so the push button is disabled and the info text cleared.
                    Set<PhoneItem> participantPhoneList = mVoipWalkieTalkieView
                            .getContactViewContainerParticipantPhoneList();
                    if (participantPhoneList != null && participantPhoneList.size() == 0) {
                        mVoipWalkieTalkieView.setPushButtonState(PushButtonView.STATE_DISABLE);
                        mVoipWalkieTalkieView.setTextMessageInfo("", "", Toast.LENGTH_SHORT);
                    }
                    // When the service reports active talking, the floor owner decides the
                    // display: a null owner phone item is treated as this user talking (button
                    // shown pushed), otherwise the owner's name is shown and the button goes to
                    // listening.
                    boolean bIsAlreadyTalking = VoipCallHandler.getInstance(this).getService().isPocTalking();
                    // check if someone is talking

                    if (bIsAlreadyTalking) {
                        PhoneItem pocFloorOwnerPhoneItem = VoipCallHandler.getInstance(this).getService()
                                .retrievePocFloorOwnerPhoneItem();

                        if (pocFloorOwnerPhoneItem == null) {
                            mVoipWalkieTalkieView.setContactViewContainerTalkingPhoneItem(null);
                            mVoipWalkieTalkieView.setTextMessageInfo("",
                                    getString(R.string.voip_walkie_talkie_user_talk), Toast.LENGTH_SHORT);
                            mVoipWalkieTalkieView.setPushButtonState(PushButtonView.STATE_PUSHED);
                            mVoipWalkieTalkieView.setQosIndicatorVisibility(View.VISIBLE);
                        } else {
                            ContactDataProvider contactDataProvider = ContactDataProvider
                                    .getInstance(WalkieTalkieActivity.this);
                            // The name is the address-book contact name for the phone item's
                            // system contact id, falling back to the number's display form when no
                            // contact matches; the other participant cases below resolve names the
                            // same way.
                            ContactItem item = contactDataProvider
                                    .getContactBySystemContactId(pocFloorOwnerPhoneItem.getSystemContactId());
                            String name = null;

                            if (item != null) {
                                name = item.getContactName();
                            } else {
                                name = pocFloorOwnerPhoneItem.getDisplayNumber();
                            }
                            mVoipWalkieTalkieView.setContactViewContainerTalkingPhoneItem(pocFloorOwnerPhoneItem);
                            mVoipWalkieTalkieView.setTextMessageInfo(name,
                                    getString(R.string.voip_walkie_talkie_other_user_talk), Toast.LENGTH_SHORT);
                            mVoipWalkieTalkieView.setPushButtonState(PushButtonView.STATE_LISTENING);
                        }
                    }
                }
                break;
            case Action.VOIP_NEW_PUSH_TO_TALK_STATUS:
                if (mVoipWalkieTalkieView != null) {
                    Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI => VOIP_NEW_PUSH_TO_TALK_STATUS ");
                    String name = null;

                    // A non-null payload is the PhoneItem of the new floor owner and puts the
                    // button into listening; a null payload means the floor is free.
                    if (data != null) {
                        PhoneItem pocFloorOwnerPhoneItem = (PhoneItem) data;
                        ContactItem item = ContactDataProvider.getInstance(this)
                                .getContactBySystemContactId(pocFloorOwnerPhoneItem.getSystemContactId());
                        if (item != null) {
                            name = item.getContactName();
                        } else {
                            name = pocFloorOwnerPhoneItem.getDisplayNumber();
                        }
                        mVoipWalkieTalkieView.setContactViewContainerTalkingPhoneItem(pocFloorOwnerPhoneItem);
                        mVoipWalkieTalkieView.setTextMessageInfo(name,
                                getString(R.string.voip_walkie_talkie_other_user_talk), Toast.LENGTH_SHORT);
                        mVoipWalkieTalkieView.setPushButtonState(PushButtonView.STATE_LISTENING);
                    } else {
                        boolean bIsAlreadyTalking = VoipCallHandler.getInstance(this).getService().isPocTalking();
                        boolean isPushButtonPushedOnTouchScreen = mVoipWalkieTalkieView
                                .isPushButtonPushedOnTouchScreen();
                        Logger.d(TAG, "VOIP_NEW_PUSH_TO_TALK_STATUS with content null - pocTalking = "
                                + bIsAlreadyTalking + " - isPushButtonPushedOnTouchScreen = "
                                + isPushButtonPushedOnTouchScreen);
                        // The button goes back to enabled only when this device is not talking and
                        // at least one participant remains; otherwise the current state is left
                        // unchanged.
                        if (!bIsAlreadyTalking) {
                            Set<PhoneItem> participantPhoneList = mVoipWalkieTalkieView
                                    .getContactViewContainerParticipantPhoneList();
                            if (participantPhoneList != null && participantPhoneList.size() > 0) {
                                mVoipWalkieTalkieView.setTextMessageInfo("",
                                        getString(R.string.voip_walkie_talkie_push_button_info), Toast.LENGTH_SHORT);
                                mVoipWalkieTalkieView.setPushButtonState(PushButtonView.STATE_ENABLE);
                                mVoipWalkieTalkieView.setContactViewContainerTalkingPhoneItem(null);
                            }
                        }
                    }
                }
                break;
            case Action.VOIP_INCOMMING_PARTCIPANT_LIST:
                if (mVoipWalkieTalkieView != null) {
                    Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI => VOIP_INCOMMING_PARTCIPANT_LIST");
                    if (data != null) {

                        // The payload splits participants into declined, invited, attending and
                        // feature-not-allowed lists; the container is first filled with attending
                        // and invited, then declined entries are marked as left.
                        VoipParticipantList voipParticipantList = (VoipParticipantList) data;
                        List<PhoneItem> declinedPhoneList = voipParticipantList.getVoipDeclinedParticipant();
                        List<PhoneItem> invitedPhoneList = voipParticipantList.getVoipInvitedParticipant();
                        List<PhoneItem> attendingPhoneList = voipParticipantList.getVoipAttendingParticipant();
                        List<PhoneItem> featureNotAllowedPhoneList = voipParticipantList
                                .getVoipFeatureNotAllowedParticipant();

                        Logger.d("VOIP_Walkie_Talkie|", "update ui VOIP_INCOMMING_PARTCIPANT_LIST");
                        // fill participant list
                        mVoipWalkieTalkieView.initContactViewContainerParticipantList(attendingPhoneList,
                                invitedPhoneList);
                        ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(this);
                        for (PhoneItem phoneItem : declinedPhoneList) {
                            // The view returns true only when marking the phone as left changed
                            // its container, and only then is a declined message shown, so one
                            // message appears per declined phone that was actually displayed.
                            boolean result = mVoipWalkieTalkieView.setContactViewContainerParticipantLeft(phoneItem,
                                    true);
                            if (result) {
                                ContactItem item = contactDataProvider
                                        .getContactBySystemContactId(phoneItem.getSystemContactId());
                                String name = null;
                                if (item != null) {
                                    name = item.getContactName();
                                } else {
                                    name = phoneItem.getDisplayNumber();
                                }
                                mVoipWalkieTalkieView.setTextMessageInfo(name,
                                        getString(R.string.voip_status_contact_declined), Toast.LENGTH_LONG);
                            }
                        }
                        // Phones that cannot use the feature are removed last, after the container
                        // has been filled and the declines applied.
                        mVoipWalkieTalkieView
                                .removeContactViewContainerFeatureNotAllowedList(featureNotAllowedPhoneList);
                    }
                }
                break;
            case Action.VOIP_PARTICIPANT_JOINED:
                if (mVoipWalkieTalkieView != null && data != null) {

                    PhoneItem participantPhoneItem = (PhoneItem) data;
                    ContactItem item = ContactDataProvider.getInstance(this)
                            .getContactBySystemContactId(participantPhoneItem.getSystemContactId());

                    // The joined phone is marked in the container before the message, so the
                    // participant count checked below already includes it.
                    mVoipWalkieTalkieView.setContactViewContainerParticipantJoined(participantPhoneItem, true);
                    String name = null;
                    if (item != null) {
                        name = item.getContactName();
                    } else {
                        name = participantPhoneItem.getDisplayNumber();
                    }
                    mVoipWalkieTalkieView.setTextMessageInfo(name,
                            getString(R.string.voip_walkie_talkie_invited_contact_join_conversation),
                            Toast.LENGTH_LONG);

                    if (mWalkieTalkieContactsDetailDialogFragment != null
                            && mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
                        mWalkieTalkieContactsDetailDialogFragment.update(action, data);
                    }

                    // The default blurred background is set only when the container holds exactly
                    // two participants after this join; any other count leaves the background as
                    // it is.
                    if (mVoipWalkieTalkieView.getContactViewContainerParticipantPhoneListSize() == 2) {
                        mVoipWalkieTalkieView.setBackgroundDefaultBlurredImage();
                    }
                    // The first join after the button was disabled (for example after everyone
                    // left) enables it again and shows the push-button hint; other button states
                    // are left alone.
                    if (PushButtonView.STATE_DISABLE == mVoipWalkieTalkieView.getPushButtonState()) {
                        mVoipWalkieTalkieView.setTextMessageInfo("",
                                getString(R.string.voip_walkie_talkie_push_button_info), Toast.LENGTH_SHORT);
                        mVoipWalkieTalkieView.setPushButtonState(PushButtonView.STATE_ENABLE);
                    }
                }
                break;
            case Action.VOIP_PARTCIPANT_LEFT:
                if (mVoipWalkieTalkieView != null) {
                    PhoneItem partcipantPhoneItem = (PhoneItem) data;
                    // The payload is the PhoneItem that left; the leave message is shown only when
                    // the view reports that the phone was in its container.
                    boolean result = mVoipWalkieTalkieView
                            .setContactViewContainerParticipantLeft(partcipantPhoneItem, true);
                    if (result) {
                        ContactItem item = ContactDataProvider.getInstance(this)
                                .getContactBySystemContactId(partcipantPhoneItem.getSystemContactId());
                        String name = null;
                        if (item != null) {
                            name = item.getContactName();
                        } else {
                            name = partcipantPhoneItem.getDisplayNumber();
                        }
                        mVoipWalkieTalkieView.setTextMessageInfo(name,
                                getString(R.string.voip_walkie_talkie_contact_leave_conversation), Toast.LENGTH_LONG);
                    }

                    if (mWalkieTalkieContactsDetailDialogFragment != null
                            && mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
                        mWalkieTalkieContactsDetailDialogFragment.update(action, data);
                    }

                    Set<PhoneItem> participantPhoneList = mVoipWalkieTalkieView
                            .getContactViewContainerParticipantPhoneList();
                    // When the last participant leaves, the button is disabled and the info text
                    // cleared, matching the empty-participant check in the in-call case.
                    if (participantPhoneList != null && participantPhoneList.size() == 0) {
                        mVoipWalkieTalkieView.setPushButtonState(PushButtonView.STATE_DISABLE);
                        mVoipWalkieTalkieView.setTextMessageInfo("", "", Toast.LENGTH_SHORT);
                    }
                }
                break;
            case Action.VOIP_PARTICIPANT_REFUSED:
                if (mVoipWalkieTalkieView != null) {

                    @SuppressWarnings("unchecked")
                    Pair<PhoneItem, Integer> pair = (Pair<PhoneItem, Integer>) data;
                    PhoneItem refusedPhoneItem = pair.first;
                    boolean result = mVoipWalkieTalkieView.setContactViewContainerParticipantLeft(refusedPhoneItem,
                            true);
                    if (mWalkieTalkieContactsDetailDialogFragment != null
                            && mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
                        mWalkieTalkieContactsDetailDialogFragment.update(action, refusedPhoneItem);
                    }

                    if (result) {
                        ContactItem item = ContactDataProvider.getInstance(this)
                                .getContactBySystemContactId(refusedPhoneItem.getSystemContactId());
                        // A null reason counts as DECLINED; for example a pair (phone, null) shows
                        // the declined text, (phone, BUSY) the busy text, and any unlisted code
                        // the not-available text.
                        int reason = VoipSessionItem.DECLINED;
                        Integer cause = pair.second;
                        if (cause != null) {
                            reason = pair.second;
                        }

                        String name = null;
                        if (item != null) {
                            name = item.getContactName();
                        } else {
                            name = refusedPhoneItem.getDisplayNumber();
                        }

                        switch (reason) {
                            case VoipSessionItem.DECLINED:
                                mVoipWalkieTalkieView.setTextMessageInfo(name,
                                        getString(R.string.voip_status_contact_declined), Toast.LENGTH_LONG);
                                break;

                            case VoipSessionItem.BUSY:
                                mVoipWalkieTalkieView.setTextMessageInfo(name,
                                        getString(R.string.voip_status_contact_busy), Toast.LENGTH_LONG);
                                break;

                            case VoipSessionItem.UNANSWERING:
                                mVoipWalkieTalkieView.setTextMessageInfo(name,
                                        getString(R.string.voip_status_no_answer), Toast.LENGTH_LONG);
                                break;

                            default:
                                mVoipWalkieTalkieView.setTextMessageInfo(name,
                                        getString(R.string.voip_status_contact_not_available), Toast.LENGTH_LONG);
                                break;
                        }
                    }
                }
                break;
            case Action.VOIP_ENDING_CALL:
                if (mVoipWalkieTalkieView != null) {
                    mVoipWalkieTalkieView.actionEndingCallInProgress();
                }
                break;
            case Action.VOIP_PARTICIPANT_INVITED: {
                if (mVoipWalkieTalkieView != null) {
                    Logger.d("VOIP_Walkie_Talkie|" + TAG, "updateUI => VOIP_PARTICIPANT_INVITED");
                    @SuppressWarnings("unchecked")
                    Pair<String, List<PhoneItem>> pair = (Pair<String, List<PhoneItem>>) data;
                    if (data != null) {
                        List<PhoneItem> phoneItems = pair.second;

                        mVoipWalkieTalkieView.setContactViewContainerInvitedList(phoneItems, true);

                        if (mWalkieTalkieContactsDetailDialogFragment != null
                                && mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
                            mWalkieTalkieContactsDetailDialogFragment.update(action, data);
                        }

                        // The count picks the wording: three invited phones use the plural string
                        // with 3, while one phone, or an empty list, uses the single-contact
                        // string.
                        if (phoneItems.size() > 1) {
                            mVoipWalkieTalkieView.setTextMessageInfo("",
                                    getString(R.string.voip_walkie_talkie_contacts_invited, phoneItems.size()),
                                    Toast.LENGTH_LONG);
                        } else {
                            mVoipWalkieTalkieView.setTextMessageInfo("",
                                    getString(R.string.voip_walkie_talkie_one_contact_invited, phoneItems.size()),
                                    Toast.LENGTH_LONG);
                        }
                    }
                }
            }
                break;
            case Action.VOIP_CALL_STATUS_FIRST_JOINED:
                if (mVoipWalkieTalkieView != null) {
                    // The view is switched to the in-call state before the first participant is
                    // marked as joined; unlike the regular join case, the background and button
                    // state are left unchanged.
                    mVoipWalkieTalkieView.actionInCall();
                    if (data != null) {
                        PhoneItem participantPhoneItem = (PhoneItem) data;

                        mVoipWalkieTalkieView.setContactViewContainerParticipantJoined(participantPhoneItem, true);

                        ContactItem item = ContactDataProvider.getInstance(this)
                                .getContactBySystemContactId(participantPhoneItem.getSystemContactId());
                        String name = null;
                        if (item != null) {
                            name = item.getContactName();
                        } else {
                            name = participantPhoneItem.getDisplayNumber();
                        }
                        mVoipWalkieTalkieView.setTextMessageInfo(name,
                                getString(R.string.voip_walkie_talkie_invited_contact_join_conversation),
                                Toast.LENGTH_LONG);

                        if (mWalkieTalkieContactsDetailDialogFragment != null
                                && mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
                            mWalkieTalkieContactsDetailDialogFragment.update(action, data);
                        }
                    }
                }
                break;
            case Action.WALKIE_TALKIE_SHOW_CONTACT_DETAIL_ACTION:
                if (mVoipWalkieTalkieView != null) {
                    // Opens the contacts detail dialog only while the view exists, since the
                    // dialog is built from the view's participant and invited lists.
                    showContactsDetailDialog();
                }
                break;
        }
    }

    @Override
    public void cancelHandlerActionIdle() {
        if (mVoipWalkieTalkieView != null) {
            mVoipWalkieTalkieView.cancelHandlerActionIdle();
        }
    }

    @Override
    public void updateContactData() {
        if (mVoipWalkieTalkieView != null) {

            VoipParticipantList voipParticipantList = null;
            Configuration sessionConfiguration = null;

            int status = VoipStackManager.getInstance(this).getCallStatus();

            if (status == VoipStackManager.STATUS_CALLING || status == VoipStackManager.STATUS_INCALL) {
                voipParticipantList = VoipStackManager.getInstance(this).getVoipParticipantList();
                sessionConfiguration = VoipStackManager.getInstance(this).getCurrentConfiguration();
            } else if (mService != null) {
                VoipSessionConfiguration sessionConfig = mService.getCurrentVoipConfiguration(comeFrom);
                if (sessionConfig != null) {
                    voipParticipantList = sessionConfig.getVoipParticipantList();
                    sessionConfiguration = sessionConfig.getSessionConfigaration();
                }
            }

            mVoipWalkieTalkieView.updateContactData(comeFrom, voipParticipantList, sessionConfiguration);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WalkieTalkieActivity.VOIP_CONTACT_REQUEST_CODE && resultCode == Activity.RESULT_OK
                && data != null && data.getExtras() != null) {
            Bundle extras = data.getExtras();
            ArrayList<PhoneItem> selectedPhones = extras.getParcelableArrayList("invitedPhones");
            ArrayList<ContactItem> groups = extras.getParcelableArrayList("invitedgroups");
            // Missing extras become empty lists, so the size checks and the member count below
            // never see null.
            if (selectedPhones == null) {
                selectedPhones = new ArrayList<>();
            }
            if (groups == null) {
                groups = new ArrayList<>();
            }
            // Check if any contact is selected
            if (selectedPhones.size() <= 0 && groups.size() <= 0) {
                Logger.w("VOIP_INVITE|" + TAG, "no phone/contact is selected");
            } else {
                // The limit comes from preferences with a default of 15; an unparsable value is
                // swallowed and leaves the limit at 0, so any selection that adds members is then
                // rejected.
                int participantMaxNumber = 0;
                String maxValue = SmartMsPreference.getInstance(getApplicationContext()).getString(
                        "service_configuration_voip_session_max_participants",
                        "15");
                try {
                    participantMaxNumber = Integer.parseInt(maxValue);
                } catch (NumberFormatException e) {
                }

                // participantMaxNumber doesn't contain me => participantMaxNumber - 1
                Pair<Integer, Integer> pocConfigurationMembers = VoipRecipientUtil.getPocNewMembersCount(
                        getApplicationContext(), selectedPhones, groups);
                int currentMembers = pocConfigurationMembers.first;
                int newMembers = pocConfigurationMembers.second;
                if (currentMembers + newMembers > participantMaxNumber) {
                    Toast.makeText(
                            this,
                            getString(R.string.voip_walkie_talkie_max_participant_number_exceeded,
                                    (participantMaxNumber - 1)), Toast.LENGTH_LONG).show();
                } else {
                    if (mService != null) {
                        // The invite is sent only when the service is bound; the debug logs run
                        // either way.
                        mService.sendAddContactDisplayMessage(selectedPhones, groups, true);
                    }
                    Logger.d("VOIP_INVITE|" + TAG, "sendAddContactDisplayMessage : invitedPhoneList = "
                            + selectedPhones);
                    Logger.d("VOIP_INVITE|" + "VOIP_CUG|" + TAG,
                            "sendAddContactDisplayMessage : invitedGroupList = " + groups);
                }

            }
        }
    }

    @Override
    public void onMediaButtonClicked(int action) {
        int status = VoipStackManager.getInstance(this).getCallStatus();
        Logger.d(TAG, "action :" + action + " status : " + status);

        if (status == VoipStackManager.STATUS_CALLING) {
            if (action == KeyEvent.ACTION_UP) {
                Message msg = new Message();
                msg.what = VoipCallHandler.VOIP_STOP_ACTION;
                // The stop reason depends on comeFrom: 12 sends Stack.STOP_CANCEL, any other value
                // Stack.STOP_DISCONNECTION, both with a success end status.
                if (comeFrom == 12) {
                    msg.obj = new Pair<>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_CANCEL);
                } else {
                    msg.obj = new Pair<>(VoipSessionItem.END_CALL_STATUS_SUCCESS, Stack.STOP_DISCONNECTION);
                }
                VoipCallHandler.getInstance(this).sendMessage(msg);
            }
        } else if (status == VoipStackManager.STATUS_INIT) {
            if (action == KeyEvent.ACTION_UP) {
                Logger.d(TAG, "action up ");
                Message msg = new Message();
                msg.what = VoipCallHandler.VOIP_START_CALL;
                // The start request carries the pair (0, 11) as its payload.
                msg.obj = new Pair<>(0, 11);
                VoipCallHandler.getInstance(this).sendMessage(msg);
                Logger.d(TAG, "Accept call from Headset");
            }
        } else if (status == VoipStackManager.STATUS_INCALL) {

            if (action == KeyEvent.ACTION_DOWN) {

                String personTalking = VoipStackManager.getInstance(this).getPocFloorOwner();
                boolean isTalking = VoipStackManager.getInstance(this).isPocTalking();

                // on verifie si une personne parle et si c'est soit moi-meme soit un autre utilisateur pour appliquer le
                // comportement
                // appropri
                if (StringUtil.isEmpty(personTalking)) {
                    // With no floor owner reported, the stack's own talking flag decides: talking
                    // means this press releases, otherwise it requests the floor, both flagged as
                    // coming from the headset.
                    if (isTalking) {
                        handleActionUp(true);
                    } else {
                        handleActionDown(true);
                    }
                } else {

                    // se rappeller que c'est l'adresse + le numro, attention
                    String[] personTalkingArray = personTalking.split("@");
                    // The owner string is split at "@" and the part before it is taken as the
                    // number; for example "1234@host" gives "1234", and a string without "@" is
                    // used whole.
                    String phoneNumber = personTalkingArray[0];

                    // The number is compared with the "user_name" preference; only a match
                    // releases the floor, and when another user holds it the press is ignored.
                    String currentPhoneNumber = SmartMsPreference.getInstance(this).getString(
                            "user_name", "");

                    // si je suis celui qui parle on arrete ma communication
                    if (currentPhoneNumber.equals(phoneNumber)) {
                        handleActionUp(true);
                    }
                }
            }
        }
    }

    @Override
    public void onHeadsetPlugChanged(boolean isPluggedOn) {
        // Both headset events send the same speaker-state message: the payload is true when the
        // headset is unplugged or the speaker is off, and false only when it is plugged in with
        // the speaker on.
        Message msg = new Message();
        msg.what = VoipCallHandler.VOIP_CHANGE_SPEAKER_STATE;
        if (!isPluggedOn || !AudioUtil.isSpeakerOn(SmartMsApplication.getContext())) {
            msg.obj = true;
        } else {
            msg.obj = false;
        }
        VoipCallHandler.getInstance(SmartMsApplication.getContext()).sendMessage(msg);
    }

    @Override
    public void onBluetoothConnectionChanged(boolean isPluggedOn) {
        if (isPluggedOn) {
            // The Bluetooth check result is only logged; the speaker-state message below is sent
            // whatever it returns.
            boolean result = BluetoothManager.checkModeBlueTooth(SmartMsApplication.getContext());
            Logger.d(TAG, "checkModeBlueTooth return " + result);
        } else {
            // On disconnect the Bluetooth playback mode is reset before the speaker-state message
            // is sent.
            BluetoothManager.resetModeBlueToothPlay(SmartMsApplication.getContext());
        }

        Message msg = new Message();
        msg.what = VoipCallHandler.VOIP_CHANGE_SPEAKER_STATE;
        if (!isPluggedOn || !AudioUtil.isSpeakerOn(SmartMsApplication.getContext())) {
            msg.obj = true;
        } else {
            msg.obj = false;
        }
        VoipCallHandler.getInstance(SmartMsApplication.getContext()).sendMessage(msg);
    }

    @Override
    protected void onStop() {
        // If the user is still holding the on-screen button when the activity stops, no release
        // event will come from the view, so an active message is ended here; this runs before
        // super.onStop.
        if (mVoipWalkieTalkieView != null && mVoipWalkieTalkieView.isPushButtonPushedOnTouchScreen()) {
            boolean bIsAlreadyTalking = VoipCallHandler.getInstance(this).getService().isPocTalking();

            // check if someone is talking
            if (bIsAlreadyTalking) {
                VoipCallHandler.getInstance(this).getService().endPocMessage();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field after super.onDestroy makes later updateUI and button callbacks skip
        // their view work through their null checks.
        mVoipWalkieTalkieView = null;
    }

    /**
     * Routes headset presses through the same path as the push-button callbacks, so headset and
     * touch share the floor logic in onActionUp and onActionDown.
     */
    private void handleActionUp(boolean fromHeadSet) {
        onActionUp(fromHeadSet);
    }

    private void handleActionDown(boolean fromHeadSet) {
        onActionDown(fromHeadSet);
    }

    /**
     * Shows the contacts detail dialog unless one is already visible, which prevents a second
     * copy. For an incoming session still in the init state, the session configuration is taken
     * from the service under 11, otherwise from the stack manager. Nothing is shown when no
     * configuration is found or its recipient string is empty.
     */
    public void showContactsDetailDialog() {
        final FragmentManager fm = getSupportFragmentManager();
        if (mWalkieTalkieContactsDetailDialogFragment == null || !mWalkieTalkieContactsDetailDialogFragment.isVisible()) {
            Configuration sessionConfiguration = null;

            VoipStackManager stackManager = VoipStackManager.getInstance(getApplicationContext());

            int status = stackManager.getCallStatus();
            if (status == VoipStackManager.STATUS_INIT
                    && stackManager.getCurrentSessionIncomingOutgoingStatus() == VoipStackManager.SESSION_INCOMING) {
                VoipSessionConfiguration sessionConfig = VoipCallHandler.getInstance(this).getService()
                        .getCurrentVoipConfiguration(11);
                if (sessionConfig != null) {
                    sessionConfiguration = sessionConfig.getSessionConfigaration();
                }
            } else {
                sessionConfiguration = stackManager.getCurrentConfiguration();
            }

            if (sessionConfiguration != null) {
                String swTo = sessionConfiguration.swTo;

                // Should not happen
                if (StringUtil.isEmpty(swTo)) {
                    return;
                }
                // The view's participant and invited sets are copied into new lists, so the
                // dialog's lists are separate from the view's sets.
                List<PhoneItem> phones = new ArrayList<>(mVoipWalkieTalkieView.getContactViewContainerParticipantPhoneList());
                List<PhoneItem> invitedPhones = new ArrayList<>(
                                                        mVoipWalkieTalkieView.getContactViewContainerInvitedPhoneList());
                mWalkieTalkieContactsDetailDialogFragment = WalkieTalkieContactsDetailDialogFragment
                        .newInstance(WalkieTalkieContactsDetailDialogFragment.FROM_WALKIE_TALKIE, swTo, phones, invitedPhones);
                // The new fragment is stored in the field so updateUI can forward join, leave,
                // refuse and invite events to it while it stays visible.
                mWalkieTalkieContactsDetailDialogFragment.show(fm, WalkieTalkieContactsDetailDialogFragment.TAG);
            }
        }
    }
}
