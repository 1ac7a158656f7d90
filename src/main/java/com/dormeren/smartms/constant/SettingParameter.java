package com.dormeren.smartms.constant;

/**
 * Each constant's string, not its Java name, is the key. Many strings differ from their names, so
 * search by the string when tracing a stored value.
 */
public class SettingParameter {

    /**
     * The keys do not share one prefix: some start with "setting_", others with "network_",
     * "enable_" or nothing at all. Filtering on a prefix will not collect them all.
     */
    public static interface SettingKey {

        public final static String SETTINGS_ENABLE_GENERAL_FAILURE_NOTIFICATION = "setting_enable_general_failure_notification";
        /**
         * This is a separate key, made by adding "_value" to the key above. The two entries are
         * stored independently.
         */
        public final static String SETTINGS_ENABLE_GENERAL_FAILURE_NOTIFICATION_VALUE = "setting_enable_general_failure_notification_value";
        public final static String SETTINGS_GENERAL_NOTIFICATION_SELECTION = "setting_general_notification_selection";

        /**
         * use to add mail address used to send support mail : conversation main
         * option menu
         */
        public static final String SUPPORT_MAIL = "support_mail";

        /**
         * define default sleep policy while starting application
         */
        public static final String SETTING_SYSTEM_DEFAULT_SLEEP_POLICY_VALUE = "system_default_sleep_policy_value";

        // refresh message list: message main options menu
        public static final String SETTINGS_REFRESH_LIST_MESSAGE = "setting_refresh_list_message";

        /**
         * save sound position selected by user when a sound is played
         */
        public static final String SETTING_OUTGOING_MESSAGE_SOUND_PATH = "outgoing_message_sound_path";
        /**
         * Incoming message, group and talkie sounds each keep their own path key. Changing one
         * does not affect the others.
         */
        public static final String SETTING_INCOMING_MESSAGE_SOUND_PATH = "incoming_message_sound_path";
        public static final String SETTING_INCOMING_GROUP_SOUND_PATH = "incoming_group_sound_path";
        public static final String SETTING_INCOMING_TALKIE_SOUND_PATH = "incoming_talkie_sound_path";

        /**
         * to enable Settings display in status bar
         */
        public final static String SETTING_INCOMING_MESSAGE_STATUSBAR = "incoming_message_statusbar";

        /**
         * Boolean : to use klaxon when receiving messages
         */
        public final static String SETTING_INCOMING_MESSAGES_ACTIVE_NOTIFICATION_SOUND = "incoming_messages_active_notification_sound";

        /**
         * Boolean : to disable active notification Sound when receiving group
         * messages
         */
        public final static String SETTING_GROUP_SOUND = "group_sound";

        /**
         * Boolean : to disable active notification on vibrator when receiving
         * group messages
         */
        public final static String SETTING_GROUP_VIBRATE = "group_vibrate";

        /**
         * Boolean : to disable Outgoing message Notification when delivery
         * failure
         */
        public final static String SETTING_OUTGOING_SEND_FAILURE = "outgoing_send_failure";

        /**
         * Boolean : to disable active notification failure sound
         */
        public final static String SETTING_OUTGOING_SEND_VRIRATE = "outgoing_send_vrirate";

        /**
         * Boolean : to disable active notification failure vibrate
         */
        public final static String SETTING_OUTGOING_MESSAGES_VIBRATE = "outgoing_messages_vibrate";

        /**
         * Boolean : to use vibrator when receiving messages
         */
        public final static String SETTING_INCOMING_MESSAGES_VIBRATE = "incoming_messages_vibrate";

        /**
         * Boolean : Recipient read acknowledgement user preference
         */
        public final static String SETTING_OUTGOING_MESSAGE_READ_ACKNOWLEDGEMENT = "outgoing_message_read_acknowledgement";

        /**
         * The attachment read acknowledgement has its own key, separate from the message read
         * acknowledgement above.
         */
        public final static String SETTING_OUTGOING_ATTACHMENT_READ_ACKNOWLEDGEMENT = "outgoing_attachment_read_acknowledgement";

        /**
         * Boolean : to disable active notification success sound
         */
        public final static String SETTING_OUTGOING_MESSAGES_NOTIFICATION = "outgoing_messages_notification";

        /**
         * Boolean : SMS status delivery report
         */
        public final static String SETTING_OUTGOING_MESSAGE_DELIVERY_REPORTS = "outgoing_message_delivery_reports";

        /**
         * Boolean : enable auto deletion or not
         */
        public final static String SETTING_STORAGE_ENABLE_AUTO_DELETION = "setting_storage_enable_auto_deletion";

        /**
         * Boolean : delete message manually or automatically
         */
        public final static String SETTING_STORAGE_DELETE_MESSAGE_MANUALLY = "setting_storage_delete_message_manually";

        /**
         * Int : User preference for Automatic deletion option position
         */
        public final static String SETTING_STORAGE_AUTO_DELETION_OPTION_POSITION = "setting_storage_auto_deletion_option_position";

        /**
         * long : Save storage deletion date for each user preference
         */
        public final static String SETTING_STORAGE_AUTO_DELETION_DATE = "setting_storage_auto_deletion_date";

        /**
         * int : Manage data usage in settings on Wi-Fi field(Auto attachments
         * download)
         */
        public final static String SETTING_ATTACHMENT_AUTO_RETRIEVAL = "attachment_auto_retrieval";

        /**
         * string : Last active channel session id
         */
        public final static String SETTING_LAST_ACTIVE_CHANNEL_SESSION_ID = "setting_last_active_channel_session_id";

        public final static String SETTING_RESET_STATISTICS_DATE = "setting_reset_statistics_date";

        public final static String SETTING_EDIT_GROUP_NAME = "setting_edit_group_name";

        /**
         * Save storage location in settings
         */
        public final static String SETTING_STORAGE_MEMORY_LOCATION = "setting_storage_memory_location";

        /**
         * Boolean : enable failure notification
         */
        public final static String SETTING_NOTIFICATION_ENABLE_FAILURE_NOTIFICATION = "setting_notification_failure_enable";

        /**
         * The string is "setting_notification_enable", without "message". Other keys build on this
         * text with extra words, so it must stay distinct from them.
         */
        public final static String SETTING_NOTIFICATION_ENABLE_MESSAGE_NOTIFICATION = "setting_notification_enable";

        public final static String SETTING_NOTIFICATION_ENABLE_CONTACT_NOTIFICATION = "setting_notification_enable_contact_notification";

        /**
         * Boolean : turn vibration notification for message failure
         */
        public final static String SETTING_NOTIFICATION_FAILURE_VIBRATION = "setting_notification_failure_vibration";

        /**
         * The string omits "message": "setting_notification_vibration".
         */
        public final static String SETTING_NOTIFICATION_MESSAGE_VIBRATION = "setting_notification_vibration";

        public final static String SETTING_NOTIFICATION_MESSAGE_TEXT_NOT_DISPLAY = "setting_notification_message_text_not_display";

        public final static String SETTING_NOTIFICATION_SILENCE_MESSAGE_GROUP = "setting_notification_silence_message_group";

        /**
         * This stores an index, not a sound URI. Its range depends on the list it indexes.
         */
        public final static String SETTING_NOTIFICATION_MESSAGE_SOUND_URI_INDEX = "setting_notification_sound_uri_index";

        /**
         * The name says CONTACT but the string says "group". Use the string as written when
         * matching an entry.
         */
        public final static String SETTING_NOTIFICATION_CONTACT_SOUND_URI_INDEX = "setting_notification_group_sound_uri_index";

        /**
         * Int : define which sound is selected for message failure
         */
        public final static String SETTING_NOTIFICATION_SOUND_FAILURE_URI_INDEX = "setting_notification_failure_sound_uri_index";

        public final static String SETTING_NOTIFICATION_CONTACT_VIBRATE_NOTIFICATION = "setting_notification_contact_vibrate_notification";

        public final static String SETTING_NOTIFICATION_MARK_NEW_CONTACT_NOTIFICATION = "setting_notification_mark_new_contact_notification";

        /**
         * For increasing custom size for all the Text
         */
        public final static String SETTING_COSTOM_TEXT_SIZE = "costom_text_size";

        public final static String SETTING_FIRST_INSTALLATION_DATE = "setting_first_installation_date";

        /**
         * Boolean SETTING_KEEP_WIFI_ON_DURING_DEVICE_SLEEP when set is true
         * keeps WIFI always active
         */
        public final static String SETTING_KEEP_WIFI_ON_DURING_DEVICE_SLEEP = "keep_wifi_on_during_device_sleep";

        /**
         * setting Boolean : enable multi page SMS
         */
        public final static String SETTING_ENABLE_MULTI_PAGE_SMS = "enable_multi_page_sms";

        /**
         * The string starts with "enable_", which the constant name does not have.
         */
        public final static String SETTING_FORCE_RESET_ON_NEW_ACCOUNT = "enable_force_reset_on_new_account";

        /**
         * The string ends in "_size", which the constant name does not have.
         */
        public final static String SETTING_CONFIRMATION_REQUEST_ATTACHMENT = "confirmation_request_attachment_size";

        public final static String SETTING_AUTOMATIC_DOWNLOAD = "automatic_download";

        /**
         * This is a separate key from SETTING_AUTOMATIC_DOWNLOAD. The size limit is stored apart
         * from the on/off flag.
         */
        public final static String SETTING_AUTOMATIC_DOWNLOAD_MAX_SIZE = "automatic_download_max_size";

        public final static String SETTING_WALKIE_TALKIE_AUTORESPONSE = "setting_walkie_talkie_autoresponse";

        /**
         * Loud speaker status
         */
        public final static String SETTING_LOUD_SPEAKER_STATUS = "setting_loud_speaker_status";

        public final static String SETTING_SIM_SECURITY_ACTIVATED = "sim_security_activated";

        /**
         * setting Int : max number of attachment user want to keep in database
         */
        public final static String SETTING_STORAGE_MAX_NUMBER_ATTACHMENT = "setting_storage_max_number_attachment";

        /**
         * setting Int : max number of message user want to keep in database
         */
        public final static String SETTING_STORAGE_MAX_NUMBER_MESSAGE = "setting_storage_max_number_message";

        /**
         * The bare string "language" has no prefix. Adding a new key with the same short text
         * would address this same entry.
         */
        public final static String SETTING_LANGUAGE_KEY = "language";

        public final static String SETTING_FALLBACK_MESSAGE_HIDDEN = "enable_fallback_message_hidden";

        public final static String SETTING_GCM = "setting_gcm";

        public final static String ONLINE_HELP_LINK = "online_help_link";

        /**
         * setting boolean : update ROAMING status
         */
        public final static String SETTING_ENABLE_ROAMING = "enable_roaming";

        /**
         * setting boolean used to enabled privacy control on unknown contacts
         */
        public final static String SETTING_PRIVACY_BLOCK_UNKNOWN_CONTACTS = "privacy_block_unknown_contacts";

        /**
         * setting String used to for keywords ",."
         */
        public final static String KEYWORD_LIST = "keyword_list";

        /**
         * Boolean lock mode dialog show
         */
        public final static String SETTING_LOCK_MODE_DIALOG_SHOW = "lock_mode_dialog_show";

        /**
         * boolean for Communicator network status
         */
        public final static String SETTING_NETWORK_DISPLAY_SMS_MESSAGE = "display_sms_message";

        /**
         * This is a separate key from SETTING_ENABLE_ROAMING ("enable_roaming"). The two are
         * stored independently.
         */
        public final static String SETTING_NETWORK_ENABLE_ROAMING = "network_enable_roaming";

        public final static String SETTING_NETWORK_ENABLE_SMS_FALLBACK = "network_enable_sms_fallback";

        public final static String SETTING_NETWORK_ENABLE_SMS_MULTIPART = "network_enable_sms_multipart";

        public final static String SETTING_NETWORK_SEND_SMS_NOTIFICATION = "network_send_sms_notification";

        public final static String SETTING_NETWORK_WIFI_ONLY = "network_wifi_only";

        /**
         * The switch-channel and leave-channel confirmations keep separate keys, so answering one
         * does not set the other.
         */
        public final static String SETTING_ASK_ME_AGAIN_BEFORE_SWITCH_CHANNEL = "setting_ask_me_again_before_switch_channel";

        public final static String SETTING_ASK_ME_AGAIN_BEFORE_LEAVE_CHANNEL = "setting_ask_me_again_before_leave_channel";
    }
}
