/*
 * Settings screen for message and contact notifications: it binds toggle switches and two
 * sound-picker buttons, loads their state from SmartMsPreference, and writes each change straight
 * back. onCreateView binds the views, then initData reads the preferences into boolean fields and
 * button labels, initView applies those fields to the toggles and enables or dims the dependent
 * controls, and initEvent attaches the listeners. Each toggle listener stores its key and then
 * calls refreshApplicationStatus on the application. Each sound button opens a single-choice
 * dialog with a mute entry followed by the system ringtones. Picking an entry previews it, and
 * confirming stores that ringtone's uri id or the mute marker under the button's key.
 */
package com.dormeren.smartms.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.Ringtone;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.MgmRingTone;
import com.dormeren.smartms.ui.view.SwToggleButton;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.DialogUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ViewUtil;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the two sound buttons, while each toggle gets its own
 * listener field.
 */
public class SettingNotificationAndAlertFragment extends SettingFragment implements View.OnClickListener {

    private static final String TAG = Logger.getTagForClass(SettingNotificationAndAlertFragment.class);

    /*
     * Toggle button to enable messages notification
     */
    private SwToggleButton mSettingsMessageEnableNotifications;
    /*
     * Toggle button to enable messages notification text
     */
    private SwToggleButton mSettingsNotificationMessageTextNotDisplay;

    /*
     * Toggle button to enable silence group messages notification
     */
    private SwToggleButton mSettingsMessageSilenceGroupSoundNotifications;

    /*
     * Toggle button to enable contact notification
     */
    private SwToggleButton mSettingsContactEnableNotifications;
    /*
     * Toggle button to enable vibrate messages notification
     */
    private SwToggleButton mSettingsMessageEnableVibrate;

    /*
     * Toggle button to enable vibrate contacts notification
     */
    private SwToggleButton mSettingsContactEnableVibrate;

    /**
     * Toggle button to mark new contact
     */
    private SwToggleButton mSettingsMarkNewContact;

    /*
     * Button to select messages' notification sound
     */
    private Button mSettingsMessageSoundNotifications;

    /*
     * Button to select group notification
     */
    private Button mSettingsContactSoundNotifications;

    /**
     * Dimmed to half alpha and disabled together with the message sound button whenever message
     * notifications are off.
     */
    LinearLayout mSettingMessageContainer;

    /**
     * Dimmed and disabled together with the contact sound button whenever contact notifications
     * are off.
     */
    LinearLayout mSettingContactContainer;

    /**
     * Cached copies of the stored preferences. initData fills them, initView and onClick read
     * them, and most toggle listeners update them as the user changes a toggle.
     */
    private boolean enableMessageSoundNotification;
    private boolean enableMessageVibrateNotification;
    private boolean silenceMessageGroupNotification;
    private boolean notificationMessageTextNotDisplay;
    private boolean enableSoundContactNotification;
    private boolean enableVibrateContactNotification;
    private boolean markNewContacts;

    private boolean dialogShown;

    /**
     * Only one picker is open at a time: onClick checks isDialogShown before building a new
     * dialog.
     */
    private AlertDialog mSoundDialog;

    /**
     * The ringtone being previewed in the open picker. It is stopped when another entry is picked
     * and when the dialog is dismissed, so at most one preview plays.
     */
    private Ringtone mPlayingRingtone;

    private SmartMsPreference mBasePreferences;

    /**
     * Selected row of the picker list. -1 means no row is preselected, 0 is the mute entry, and n
     * greater than 0 is system ringtone n-1.
     */
    private int mPosition = -1;

    /**
     * These two hold the button and preference key that the open picker belongs to, so the confirm
     * listener writes the choice to the right place.
     */
    private Button mNotificationSoundListButtonGlobal;
    private String settingsNameConstantGloabal;

    /**
     * Title of the currently stored ringtone, set by initDataListSoundNotifications and compared
     * against ringtone titles to preselect a row.
     */
    private String mRingtoneName = "";

    public boolean isDialogShown() {
        // Returns false both before any picker has been built and after it has been closed.
        return mSoundDialog != null && mSoundDialog.isShowing();
    }

    @Override
    public int getTitleResourceId() {
        return R.string.setting_notification_alert;
    }

    public void initData() {
        // The preference object must exist before the sound labels are read, because
        // initDataListSoundNotifications reads from mBasePreferences.
        mBasePreferences = SmartMsPreference.getInstance(getActivity());

        // When a key has never been written, message notifications and both vibrate flags default
        // to on, silence-group and hide-text default to off, and mark-new-contact defaults to on.
        enableMessageSoundNotification = mBasePreferences.getBoolean("setting_notification_enable", true);

        // get MsgGroup Sound Uri
        initDataListSoundNotifications(mSettingsMessageSoundNotifications, "setting_notification_sound_uri_index");

        // Get enable Vibrate from sharePreferences
        enableMessageVibrateNotification = mBasePreferences.getBoolean("setting_notification_vibration", true);

        // Get Silence group Sound Notification from sharePrefrences
        silenceMessageGroupNotification = mBasePreferences.getBoolean("setting_notification_silence_message_group",
                false);

        notificationMessageTextNotDisplay = mBasePreferences.getBoolean(
                "setting_notification_message_text_not_display", false);

        // The contact notification default comes from a shared default-values constant rather than
        // a literal.
        enableSoundContactNotification = mBasePreferences.getBoolean(
                "setting_notification_enable_contact_notification",
                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION);

        // get Group Sound Uri
        initDataListSoundNotifications(mSettingsContactSoundNotifications,
                "setting_notification_group_sound_uri_index");

        // Get enable Vibrate from sharePreferences
        enableVibrateContactNotification = mBasePreferences.getBoolean(
                "setting_notification_contact_vibrate_notification", true);

        // Get mark new contact from sharePreferences
        markNewContacts = mBasePreferences.getBoolean("setting_notification_mark_new_contact_notification", true);

    }

    /**
     * Master switch for message notifications. It also governs whether the message sound button,
     * its container and the message vibrate toggle can be used.
     */
    private SwToggleButton.OnToggleChangeStateListener MessageEnableNotificationsListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isMessageNotifications, SwToggleButton.ToggleCallBack toggleCallBack) {
            SmartMsPreference.getInstance(getActivity()).putBoolean("setting_notification_enable",
                    isMessageNotifications);
            enableMessageSoundNotification = isMessageNotifications;
            if (isMessageNotifications) {
                ViewUtil.setViewAlpha(mSettingsMessageSoundNotifications, 1.0f);
                mSettingsMessageSoundNotifications.setEnabled(true);
                ViewUtil.setViewAlpha(mSettingMessageContainer, 1.0f);
                mSettingMessageContainer.setEnabled(true);
            } else {
                ViewUtil.setViewAlpha(mSettingsMessageSoundNotifications, 0.5f);
                mSettingsMessageSoundNotifications.setEnabled(false);
                ViewUtil.setViewAlpha(mSettingMessageContainer, 0.5f);
                mSettingMessageContainer.setEnabled(false);
                // Turning the section off also unchecks the vibrate toggle and stores vibration as
                // false, so the stored flag matches what the toggle shows.
                setToggleChecked(mSettingsMessageEnableVibrate, false);
                SmartMsPreference.getInstance(getActivity()).putBoolean("setting_notification_vibration", false);
            }
            // Vibrate stays usable only while the section is on, in both branches.
            mSettingsMessageEnableVibrate.setEnabled(isMessageNotifications);
            SmartMsApplication.getInstance().refreshApplicationStatus();
            toggleCallBack.onResponse(true);

        }
    };

    private SwToggleButton.OnToggleChangeStateListener MessageEnableVibrateListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isMessageVibrate, SwToggleButton.ToggleCallBack toggleCallBack) {
            enableMessageVibrateNotification = isMessageVibrate;
            SmartMsPreference.getInstance(getActivity()).putBoolean("setting_notification_vibration",
                    isMessageVibrate);
            SmartMsApplication.getInstance().refreshApplicationStatus();
            toggleCallBack.onResponse(true);
        }
    };

    /**
     * Same pattern as the message master switch, applied to the contact sound button, the contact
     * container and the contact vibrate toggle.
     */
    private SwToggleButton.OnToggleChangeStateListener ContactEnableNotificationsListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isContactNotifications, SwToggleButton.ToggleCallBack toggleCallBack) {
            enableSoundContactNotification = isContactNotifications;
            SmartMsPreference.getInstance(getActivity()).putBoolean(
                    "setting_notification_enable_contact_notification", isContactNotifications);
            if (isContactNotifications) {
                ViewUtil.setViewAlpha(mSettingsContactSoundNotifications, 1.0f);
                mSettingsContactSoundNotifications.setEnabled(true);
                ViewUtil.setViewAlpha(mSettingContactContainer, 1.0f);
                mSettingContactContainer.setEnabled(true);
            } else {
                ViewUtil.setViewAlpha(mSettingsContactSoundNotifications, 0.5f);
                mSettingsContactSoundNotifications.setEnabled(false);
                ViewUtil.setViewAlpha(mSettingContactContainer, 0.5f);
                mSettingContactContainer.setEnabled(false);
                // Turning contact notifications off stores contact vibration as false and shows
                // the toggle unchecked.
                setToggleChecked(mSettingsContactEnableVibrate, false);
                SmartMsPreference.getInstance(getActivity()).putBoolean(
                        "setting_notification_contact_vibrate_notification", false);
            }
            mSettingsContactEnableVibrate.setEnabled(isContactNotifications);
            SmartMsApplication.getInstance().refreshApplicationStatus();
            toggleCallBack.onResponse(true);
        }
    };

    private SwToggleButton.OnToggleChangeStateListener ContactEnableVibrateListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isContactVibrate, SwToggleButton.ToggleCallBack toggleCallBack) {
            enableVibrateContactNotification = isContactVibrate;
            SmartMsPreference.getInstance(getActivity()).putBoolean(
                    "setting_notification_contact_vibrate_notification", isContactVibrate);
            SmartMsApplication.getInstance().refreshApplicationStatus();
            toggleCallBack.onResponse(true);

        }
    };

    /**
     * Stores the toggle state as given under the not-display key. initView checks this toggle from
     * the same key, so a checked toggle corresponds to a stored true.
     */
    private SwToggleButton.OnToggleChangeStateListener NotificationMessageText_Display = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isDisplayMessageText, SwToggleButton.ToggleCallBack toggleCallBack) {
            SmartMsPreference.getInstance(getActivity()).putBoolean("setting_notification_message_text_not_display",
                    isDisplayMessageText);
            SmartMsApplication.getInstance().refreshApplicationStatus();
            toggleCallBack.onResponse(true);

        }
    };

    private SwToggleButton.OnToggleChangeStateListener MessageSilenceGroupListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isSilenceGroup, SwToggleButton.ToggleCallBack toggleCallBack) {
            silenceMessageGroupNotification = isSilenceGroup;
            SmartMsPreference.getInstance(getActivity()).putBoolean("setting_notification_silence_message_group",
                    isSilenceGroup);
            SmartMsApplication.getInstance().refreshApplicationStatus();
            toggleCallBack.onResponse(true);
        }
    };

    private SwToggleButton.OnToggleChangeStateListener MarkNewContactListener = new SwToggleButton.OnToggleChangeStateListener() {

        @Override
        public void onChecked(boolean isMarkNewContact, SwToggleButton.ToggleCallBack toggleCallBack) {
            markNewContacts = isMarkNewContact;
            SmartMsPreference.getInstance(getActivity()).putBoolean(
                    "setting_notification_mark_new_contact_notification", isMarkNewContact);
            SmartMsApplication.getInstance().refreshApplicationStatus();
            toggleCallBack.onResponse(true);
        }
    };

    /**
     * The two sound buttons and every toggle get listeners here.
     */
    public void initEvent() {

        mSettingsMessageSoundNotifications.setOnClickListener(this);
        mSettingsContactSoundNotifications.setOnClickListener(this);
        mSettingsMessageEnableNotifications.setOnCheckedChangeListener(MessageEnableNotificationsListener);
        mSettingsContactEnableNotifications.setOnCheckedChangeListener(ContactEnableNotificationsListener);
        mSettingsNotificationMessageTextNotDisplay.setOnCheckedChangeListener(NotificationMessageText_Display);
        mSettingsMessageEnableVibrate.setOnCheckedChangeListener(MessageEnableVibrateListener);
        mSettingsContactEnableVibrate.setOnCheckedChangeListener(ContactEnableVibrateListener);
        mSettingsMessageSilenceGroupSoundNotifications.setOnCheckedChangeListener(MessageSilenceGroupListener);
        mSettingsMarkNewContact.setOnCheckedChangeListener(MarkNewContactListener);
    }

    /**
     * The contentView argument is not read. The method works only on the fields bound in
     * onCreateView and the values loaded by initData.
     */
    public void initView(View contentView) {

        // Set the state of toggles
        setToggleChecked(mSettingsMessageEnableNotifications, enableMessageSoundNotification);
        // A vibrate toggle is shown checked only when both its section and its vibrate flag are
        // on. For example, notifications off with vibration stored as true shows the toggle
        // unchecked.
        setToggleChecked(mSettingsMessageEnableVibrate, enableMessageSoundNotification ? enableMessageVibrateNotification
                : false);
        setToggleChecked(mSettingsMessageSilenceGroupSoundNotifications, silenceMessageGroupNotification);

        setToggleChecked(mSettingsNotificationMessageTextNotDisplay, notificationMessageTextNotDisplay);

        setToggleChecked(mSettingsContactEnableNotifications, enableSoundContactNotification);
        setToggleChecked(mSettingsContactEnableVibrate,
                enableSoundContactNotification ? enableVibrateContactNotification : false);

        setToggleChecked(mSettingsMarkNewContact, markNewContacts);

        // Set the alpha when notifications disabled
        if (enableMessageSoundNotification) {
            ViewUtil.setViewAlpha(mSettingsMessageSoundNotifications, 1.0f);
            mSettingsMessageSoundNotifications.setEnabled(true);
            ViewUtil.setViewAlpha(mSettingMessageContainer, 1.0f);
            mSettingMessageContainer.setEnabled(true);
            mSettingsMessageEnableVibrate.setEnabled(true);

        } else {
            ViewUtil.setViewAlpha(mSettingsMessageSoundNotifications, 0.5f);
            mSettingsMessageSoundNotifications.setEnabled(false);
            ViewUtil.setViewAlpha(mSettingMessageContainer, 0.5f);
            mSettingMessageContainer.setEnabled(false);
            mSettingsMessageEnableVibrate.setEnabled(false);

        }
        if (enableSoundContactNotification) {
            ViewUtil.setViewAlpha(mSettingsContactSoundNotifications, 1.0f);
            mSettingsContactSoundNotifications.setEnabled(true);
            ViewUtil.setViewAlpha(mSettingContactContainer, 1.0f);
            mSettingContactContainer.setEnabled(true);
            mSettingsContactEnableVibrate.setEnabled(true);
        } else {
            ViewUtil.setViewAlpha(mSettingsContactSoundNotifications, 0.5f);
            mSettingsContactSoundNotifications.setEnabled(false);
            ViewUtil.setViewAlpha(mSettingContactContainer, 0.5f);
            mSettingContactContainer.setEnabled(false);
            mSettingsContactEnableVibrate.setEnabled(false);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v == mSettingsMessageSoundNotifications) {
            // The picker opens only when its section is enabled and no picker is already showing.
            if (!isDialogShown() && enableMessageSoundNotification)
                showRingtoneSelection(mSettingsMessageSoundNotifications, "setting_notification_sound_uri_index");
        } else if (v == mSettingsContactSoundNotifications) {
            if (!isDialogShown() && enableSoundContactNotification)
                showRingtoneSelection(mSettingsContactSoundNotifications,
                        "setting_notification_group_sound_uri_index");
        }
        // Runs after any click, including a click that opens a picker. Dialog.show returns without
        // waiting for the user, so the preferences are re-read and the toggles and labels are
        // reapplied while the dialog is open.
        initData();
        initView(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Inflated with no parent, and the container argument is not used.
        view = View.inflate(getActivity(), R.layout.fragment_setting_notification_alert, null);
        // Every view must be bound before initData, because initData writes labels onto both sound
        // buttons, and initView and initEvent use all of the toggles.
        mSettingsMessageEnableNotifications = (SwToggleButton) view
                .findViewById(R.id.setting_messages_enable_notifications);
        mSettingsMessageSoundNotifications = (Button) view.findViewById(R.id.setting_messages_sound_notifications);
        mSettingMessageContainer = (LinearLayout) view.findViewById(R.id.setting_message_container);
        mSettingsMessageEnableVibrate = (SwToggleButton) view.findViewById(R.id.setting_messages_enable_vibrate);
        mSettingsMessageSilenceGroupSoundNotifications = (SwToggleButton) view
                .findViewById(R.id.setting_messages_silence_group_notifications);
        mSettingsNotificationMessageTextNotDisplay = (SwToggleButton) view
                .findViewById(R.id.setting_messages_enable_text_notifications);

        mSettingsContactEnableNotifications = (SwToggleButton) view
                .findViewById(R.id.setting_contacts_enable_notifications);
        mSettingsContactSoundNotifications = (Button) view.findViewById(R.id.setting_contact_notifications_sound);
        mSettingContactContainer = (LinearLayout) view.findViewById(R.id.setting_contact_container);
        mSettingsContactEnableVibrate = (SwToggleButton) view.findViewById(R.id.setting_contact_vibrate);
        mSettingsMarkNewContact = (SwToggleButton) view.findViewById(R.id.setting_notification_mark_new_contact);
        // Initialize data
        initData();
        // Initialize views
        initView(view);
        // Initialize events
        initEvent();

        return view;
    }

    /**
     * Show Dialog to select notification sound
     *
     * @param mNotificationSoundListButton
     */
    private void showRingtoneSelection(Button mNotificationSoundListButton, String settingsNameConstant) {
        // Remembered in fields because the dialog listeners run later and need to know which key
        // and button this picker serves.
        mNotificationSoundListButtonGlobal = mNotificationSoundListButton;
        settingsNameConstantGloabal = settingsNameConstant;

        // Both values are reset before reloading, so the title compared below comes from this key
        // and not from whichever key was read last. If the key resolves to no ringtone, the title
        // stays empty and no row is preselected.
        mPosition = -1;
        mRingtoneName = "";
        initDataListSoundNotifications(mNotificationSoundListButtonGlobal, settingsNameConstantGloabal);

        // The list's order defines the row indexes: row 0 is the mute label and row i+1 is
        // ringtone i.
        final ArrayList<Ringtone> notificationSoundList = CommonUtil.getSystemRingtones(getActivity());
        ArrayList<String> soundNameList = new ArrayList<String>();
        soundNameList.add(getActivity().getResources().getString(R.string.setting_message_mute));
        for (int i = 0; i < notificationSoundList.size(); i++) {
            final Ringtone ring = notificationSoundList.get(i);
            String name = ring.getTitle(getActivity());

            soundNameList.add(name);
            // If the saved title is "B" and the ringtones are A, B, C, the rows are mute, A, B, C
            // and mPosition becomes 2. When several ringtones share the title, the last match
            // wins.
            if (mRingtoneName.equals(name)) {
                mPosition = i + 1;
            }
        }

        final String[] items = soundNameList.toArray(new String[soundNameList.size()]);

        // show ringtone Dialog and play the selected ringtone
        String title = getActivity().getResources().getString(R.string.message_dialog_send_attachment_title);
        // Runs each time a row is tapped, before confirmation. It plays a preview and records the
        // row, but writes nothing to preferences.
        final DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Once the fragment is detached, getActivity returns null, so the handler stops
                // before touching resources.
                if (!isAdded()) {
                    Logger.e(TAG, "onItemClickListener : fragment not yet attached to the activity");
                    return;
                }
                if (mPlayingRingtone != null) {
                    mPlayingRingtone.stop();
                    mPlayingRingtone = null;
                }
                // Row 0 is mute, so it only stops any preview. Rows above 0 map back to ringtone
                // which-1.
                if (which > 0) {
                    Ringtone ring = notificationSoundList.get(which - 1);
                    ring.play();
                    mPlayingRingtone = ring;
                }
                mPosition = which;
            }
        };

        // Only the DialogUtil.DIALOG_OK button stores anything. Any other button leaves the saved
        // sound and the button label as they were.
        final DialogInterface.OnClickListener onConfirmClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isAdded()) {
                    Logger.e(TAG, "onConfirmClickListener : fragment not yet attached to the activity");
                    return;
                }

                switch (which) {
                    case DialogUtil.DIALOG_OK:

                        // mPosition 2 looks up ringtone index 1. If that lookup returns null,
                        // neither the preference nor the label changes.
                        if (mPosition > 0) {
                            MgmRingTone ring = CommonUtil.getRingtoneInformation(getActivity(), mPosition - 1);
                            if (ring != null) {
                                mBasePreferences.putString(settingsNameConstantGloabal, ring.getUriId());
                                mNotificationSoundListButtonGlobal.setText(ring.getSoundName());
                            }
                        } else if (mPosition == 0) {
                            mBasePreferences.putString(settingsNameConstantGloabal, getActivity().getResources()
                                    .getString(R.string.setting_notification_mute_index));
                            mNotificationSoundListButtonGlobal.setText(getActivity().getResources().getString(
                                    R.string.setting_message_mute));
                        }

                        break;
                }

            }
        };
        // mPosition is passed as the initially checked row, so -1 opens the list with no row
        // selected.
        mSoundDialog = DialogUtil.getSelectionListDialog(getActivity(), title, items, mPosition,
                R.string.global_positive, R.string.global_negative, onItemClickListener, onConfirmClickListener);
        // Stops the preview on every dismissal, whether the user confirmed, cancelled or closed
        // the dialog some other way.
        mSoundDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mPlayingRingtone != null) {
                    mPlayingRingtone.stop();
                    mPlayingRingtone = null;
                }
            }
        });
        mSoundDialog.show();
    }

    /**
     * Reads the stored sound for a key, writes a readable label onto the given button and, when
     * the key resolves to a ringtone, records its title in mRingtoneName.
     */
    private void initDataListSoundNotifications(Button buttonSoundListMessageNotitfications,
                                                String settingKeySoundNotification) {

        // A missing key reads as empty, which leads to the default-sound label below.
        String toneUriId = mBasePreferences.getString(settingKeySoundNotification, "");

        String toneName = null;

        // The mute marker is checked first, so it is never passed to the ringtone lookup.
        if (toneUriId.equals(getActivity().getResources().getString(R.string.setting_notification_mute_index))) {
            toneName = getActivity().getResources().getString(R.string.setting_message_mute);
            buttonSoundListMessageNotitfications.setText(toneName);
        } else {

            // An empty value skips the lookup. A value that does not resolve to a ringtone leaves
            // toneName null and mRingtoneName unchanged.
            if (!TextUtils.isEmpty(toneUriId)) {
                MgmRingTone ring = CommonUtil.getRingtoneInformation(getActivity(), toneUriId);
                if (ring != null) {
                    toneName = ring.getSoundName();
                    mRingtoneName = toneName;
                }

            }

        }
        // Covers both the empty and the unresolved case, so the button always receives a non-empty
        // label.
        if (TextUtils.isEmpty(toneName)) {
            toneName = getActivity().getResources().getString(R.string.setting_message_default_sound);
        }

        buttonSoundListMessageNotitfications.setText(toneName);
    }

    /**
     * Writes every cached flag back under the same keys that initData reads and that the listeners
     * write.
     */
    private void savePreferences() {

        mBasePreferences.putBoolean("setting_notification_enable", enableMessageSoundNotification);
        mBasePreferences.putBoolean("setting_notification_vibration", enableMessageVibrateNotification);
        mBasePreferences.putBoolean("setting_notification_silence_message_group", silenceMessageGroupNotification);
        mBasePreferences.putBoolean("setting_notification_message_text_not_display",
                notificationMessageTextNotDisplay);
        mBasePreferences.putBoolean("setting_notification_enable_contact_notification", enableSoundContactNotification);
        mBasePreferences.putBoolean("setting_notification_contact_vibrate_notification",
                enableVibrateContactNotification);
        mBasePreferences.putBoolean("setting_notification_mark_new_contact_notification", markNewContacts);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Besides the checked state, this sets gravity and padding in pixels: checked uses right
     * gravity with 20 right padding, and unchecked uses left gravity with 17 left padding.
     */
    private void setToggleChecked(SwToggleButton mToggleButton, boolean state) {
        if (state) {
            mToggleButton.setChecked(true);
            mToggleButton.setGravity(Gravity.RIGHT);
            mToggleButton.setPadding(0, 0, 20, 0);
        } else {
            mToggleButton.setChecked(false);
            mToggleButton.setGravity(Gravity.LEFT);
            mToggleButton.setPadding(17, 0, 0, 0);
        }

    }

}
