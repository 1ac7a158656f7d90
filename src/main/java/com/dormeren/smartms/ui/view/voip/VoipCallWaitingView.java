/*
 * Shows an incoming second call while a VoIP session is in progress, with a caller name, a message
 * chosen from the session type, a contact or group image, and accept and reject buttons. The
 * constructor inflates the layout and looks up its child views once, then wires the button clicks
 * to forward to a listener that setClickButtonCallWaitingListener supplies. A caller stores the
 * waiting session with setVoipSessionCallWaiting and then calls updateCallWaitingData. That method
 * reads the session configuration and participant lists and passes the participant count to
 * setImageCallerContact, which picks the name and image.
 */
package com.dormeren.smartms.ui.view.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.view.BezelImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;

public class VoipCallWaitingView extends RelativeLayout {
    private static final String TAG = Logger.getTagForClass(VoipCallWaitingView.class);
    private ImageButton rejectCallWaitingButton;
    private ImageButton acceptCallWaitingButton;
    private CustomFontTextView nameCallWaitingTextView;
    private CustomFontTextView messageCallWaitingTextView;
    private BezelImageView contactCallWaitingImage;
    private TextView countContactsGroupWaitingImage;
    /**
     * Holds the drawable the layout puts in the contact image at inflation, so a later one-to-one
     * update can restore it after a group image or a loaded bitmap replaced it.
     */
    private Drawable defaultContactCallWaitingImage;
    /**
     * The click handlers call this listener directly on every click, so it must be set before the
     * buttons can be pressed.
     */
    private OnClickButtonCallWaitingListener mClickButtonCallWaitingListener;
    /**
     * The session this view shows; updateCallWaitingData does nothing while it is null.
     */
    private VoipSessionConfiguration mVoipSessionCallWaiting;

    /**
     * Interface used to grant for VoipCallWaitingView buttons clicks callbacks
     */
    public interface OnClickButtonCallWaitingListener {
        void onRejectCallWaitingListener();

        void onAcceptCallWaitingListener();
    }

    /**
     * Class constructor
     *
     * @param context
     * @param attrs
     */
    public VoipCallWaitingView(Context context, AttributeSet attrs) {
        // Inflation must come before initEvent because the click handlers are attached to buttons
        // found during inflation.
        super(context, attrs);
        initView();
        initEvent();
    }

    /**
     * Class constructor
     *
     * @param context
     */
    public VoipCallWaitingView(Context context) {
        // Passes null attributes so that construction from code shares the same setup as
        // construction from XML.
        this(context, null);
    }

    /**
     * Init View
     */
    private void initView() {
        // The layout is attached directly to this RelativeLayout as root, so the findViewById
        // calls below search the inflated children.
        View.inflate(getContext(), R.layout.view_voip_call_waiting, this);
        this.contactCallWaitingImage = (BezelImageView) findViewById(R.id.view_voip_contact_call_waiting_image);
        // Captured before anything replaces the image, so it keeps the layout's own drawable for
        // later restores.
        this.defaultContactCallWaitingImage = this.contactCallWaitingImage.getDrawable();
        this.countContactsGroupWaitingImage = (TextView) findViewById(R.id.view_voip_waiting_image_contact_group_number);
        this.rejectCallWaitingButton = (ImageButton) findViewById(R.id.reject_call_waiting_btn);
        this.acceptCallWaitingButton = (ImageButton) findViewById(R.id.accept_call_waiting_btn);
        this.nameCallWaitingTextView = (CustomFontTextView) findViewById(R.id.view_voip_contact_call_waiting_name);
        this.messageCallWaitingTextView = (CustomFontTextView) findViewById(R.id.view_voip_contact_call_waiting_message);

    }

    /**
     * Init Buttons Events
     */
    private void initEvent() {
        this.rejectCallWaitingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only forwards the click to the registered listener; the view itself makes no
                // decision about the call.
                mClickButtonCallWaitingListener.onRejectCallWaitingListener();
            }
        });
        this.acceptCallWaitingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickButtonCallWaitingListener.onAcceptCallWaitingListener();
            }
        });
    }

    /*****************************************************VoipCallWaitingView Data ***********************************************/

    /**
     * Update VoipCallWaitingView data
     */
    public void updateCallWaitingData() {
        // Without a session nothing is updated, so the previous texts and image stay on screen.
        if (mVoipSessionCallWaiting != null) {
            Configuration configuration = mVoipSessionCallWaiting.getSessionConfigaration();
            // Stays 1 for a live session, so the image branch below treats a live call as
            // one-to-one.
            int countParticipant = 1;
            // Message
            if (configuration.sessionType.equals("live")) {
                this.messageCallWaitingTextView.setText(R.string.voip_feature_waiting_call_title);
            } else {
                // Adds attending and invited participants; for example 2 attending and 1 invited
                // gives 3, which selects the one-to-many title and later the group image.
                countParticipant = mVoipSessionCallWaiting.getVoipParticipantList().getVoipAttendingParticipant().size()
                        + mVoipSessionCallWaiting.getVoipParticipantList().getVoipInvitedParticipant().size();
                if (countParticipant == 1) {
                    this.messageCallWaitingTextView.setText(R.string.voip_feature_waiting_walkie_talkie_one_to_one_title);
                } else {
                    this.messageCallWaitingTextView.setText(R.string.voip_feature_waiting_walkie_talkie_one_to_many_title);
                }
            }

            // contact image
            setImageCallerContact(countParticipant);
        }
    }

    /**
     * set contact image for Voip waiting call
     */
    private void setImageCallerContact(int countParticipant) {
        // With no caller phone item, neither the name nor the image is touched.
        PhoneItem callerPhoneItem = mVoipSessionCallWaiting.getVoipParticipantList().getCallerPhoneItem();
        if (callerPhoneItem != null) {
            String systemContactId = callerPhoneItem.getSystemContactId();
            String contactName = null;
            // The name is looked up in the system contacts only when the caller has a contact id.
            if (!StringUtil.isEmpty(systemContactId)) {
                contactName = ContactDataProvider.getInstance(this.getContext()).getDisplayName(systemContactId);
            }

            // Falls back to the display number when there is no contact id or the contact lookup
            // gave an empty name.
            if (StringUtil.isEmpty(contactName)) {
                contactName = callerPhoneItem.getDisplayNumber();
            }

            this.nameCallWaitingTextView.setText(contactName);

            // More than one participant shows the group drawable with the count as a badge, e.g. a
            // count of 3 shows "3".
            if (countParticipant > 1) {
                contactCallWaitingImage.setImageResource(R.drawable.contact_group);
                countContactsGroupWaitingImage.setText(String.valueOf(countParticipant));
                countContactsGroupWaitingImage.setVisibility(View.VISIBLE);
            } else {
                // The image goes back to the layout's default and the badge is hidden. With a
                // system contact id, the image is replaced when the loader returns a bitmap.
                contactCallWaitingImage.setImageDrawable(defaultContactCallWaitingImage);
                countContactsGroupWaitingImage.setVisibility(View.GONE);
                if (!StringUtil.isEmpty(systemContactId)) {
                    // The contact is looked up again by id because the image loader takes a
                    // ContactItem; a null bitmap leaves the default drawable shown.
                    ContactItem contactItem = ContactDataProvider.getInstance(this.getContext()).getContactBySystemContactId(
                            systemContactId);
                    Bitmap bitmap = SMImageLoader.getInstance().fetchSingleContactBitmap(getContext(), contactItem);
                    if (bitmap != null)
                        contactCallWaitingImage.setImageBitmap(bitmap);
                }
            }
        }
    }

/*****************************************************End VoipCallWaitingView Data ***********************************************/

    /*****************************************************Getters & Setters ***********************************************/
    /**
     * Set Listener for buttons events
     *
     * @param clickButtonCallWaitingListener
     */
    public void setClickButtonCallWaitingListener(
            OnClickButtonCallWaitingListener clickButtonCallWaitingListener) {
        Logger.d(TAG, "setClickButtonCallWaitingListener");
        // The click handlers read this field on each click, so a replacement listener takes effect
        // on the next press.
        this.mClickButtonCallWaitingListener = clickButtonCallWaitingListener;
    }

    public VoipSessionConfiguration getVoipSessionCallWaiting() {
        return mVoipSessionCallWaiting;
    }

    public void setVoipSessionCallWaiting(VoipSessionConfiguration voipSession) {
        // Only stores the session; nothing on screen changes until updateCallWaitingData is
        // called.
        this.mVoipSessionCallWaiting = voipSession;
    }
    /*****************************************************End Getters & Setters ***********************************************/

}
