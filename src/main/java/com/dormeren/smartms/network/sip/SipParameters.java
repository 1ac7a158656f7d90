/*
 * Holds the string keys and fixed values that SIP message fields are formatted and parsed with,
 * grouped into one nested interface per request or received task. Every field is implicitly public
 * static final because it is declared in an interface. Most groups repeat the same SERVICE,
 * MESSAGE_TYPE and ServiceMessageType keys and add a SERVICE_MESSAGE_TYPE_VALUE that names the
 * service message. The text of SERVICE is "SERVICE" in some groups and "Service" in the VoIP
 * invitation, answered and end groups, so a constant should be taken from the group it belongs to.
 */
package com.dormeren.smartms.network.sip;

import com.dormeren.smartms.constant.CUGParameter;

/**
 * Contains parameters use to format/parse sip messages
 *
 */
public class SipParameters {
    /**
     * Keys for the authentication request; ANDROID is the only entry here whose text is all upper
     * case, and ORGANIZATION_LOCK has the same text as
     * SettingsMessageRequestParams.ORGANISATIONLOCK.
     */
    public interface AuthenticationRequestParams {
        String REGISTER_TYPE = "RegisterType";
        String DEVICE_ID = "DeviceId";
        String ANDROID = "ANDROID";
        String DEVICE_OS = "DeviceOs";
        String PROTOCOL_VERSION = "ProtocolVersion";
        String NOTIFICATION_TOKEN = "NotificationToken";
        String NO_SMS_DEVICE = "NoSMSDevice";
        String AUTHENTICATION = "Authentication";
        String CLIENT_APPLICATION_NAME= "ClientApplicationName";
        String PASSWORD = "Password";
        String OPERATOR = "Operator";
        String ORGANIZATION_LOCK = "OrganizationLock";
        String AUTHENTICATION_CONFIRMATION = "AuthenticationConfirmation";
        String CLOSED_USER_GROUPS_TIMESTAMP = "ClosedUserGroupsTimestamp";
    }

    /**
     * Keys for the new account request; it shares REGISTER_TYPE, DEVICE_ID, ANDROID, DEVICE_OS,
     * PROTOCOL_VERSION and NO_SMS_DEVICE text with the authentication group.
     */
    public interface NewAccountRequestParams {
        String REGISTER_TYPE = "RegisterType";
        String DEVICE_ID = "DeviceId";
        String ANDROID = "ANDROID";
        String DEVICE_OS = "DeviceOs";
        String PROTOCOL_VERSION = "ProtocolVersion";
        /**
         * The constant name LANGUAGE2 differs from its text, "Language", and the text is what is
         * used in a message.
         */
        String LANGUAGE2 = "Language";
        String NO_SMS_DEVICE = "NoSMSDevice";
        String IS_SUBSCRIBER_EMAIL = "IsSubscriberEmail";
        String EMAIL_SENT_TO = "EmailSentTo";
        String PWD_URL_SCHEME = "PasswordUrlScheme";
        String FIRST_CONNECTION = "FirstConnection";
        String FIRST_CONNECTION_CONFIRMATION = "FirstConnectionConfirmation";
    }

    /**
     * Unlike ReadMessagesReceiveTaskParams, this group carries the fixed "ReadMessages" service
     * message type value.
     */
    public interface ReadMessagesRequestParams {
        String SERVICE = "SERVICE";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "ReadMessages";
        String MESSAGE_CLIENT_IDS = "MessageClientIds";
    }

    public interface DeleteMessageRequestParams {
        String SERVICE = "SERVICE";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "DeleteMessage";
        String MESSAGE_CLIENT_ID = "MessageClientId";
        String IS_OUT_GOING = "IsOutgoing";
        /**
         * These are the text forms "false" and "true", not boolean values.
         */
        String FALSE = "false";
        String TRUE = "true";
    }

    public interface DeleteConversationRequestParams {
        String SERVICE = "SERVICE";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "DeleteConversation";
        String MSISDN = "Msisdn";
        String GROUP_ID = "GroupId";
        String THREAD_ID = "ThreadId";
    }

    /**
     * This group has no SERVICE_MESSAGE_TYPE_VALUE, so the "ReadMessages" text exists only in
     * ReadMessagesRequestParams.
     */
    public interface ReadMessagesReceiveTaskParams {
        String SERVICE = "SERVICE";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String MESSAGE_CLIENT_IDS = "MessageClientIds";

    }

    /**
     * Every key and value here has the same text as in DeleteMessageRequestParams.
     */
    public interface DeleteMessageReceiveTaskParams {
        String SERVICE = "SERVICE";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "DeleteMessage";
        String MESSAGE_CLIENT_ID = "MessageClientId";
        String IS_OUT_GOING = "IsOutgoing";
        String FALSE = "false";
        String TRUE = "true";
    }

    /**
     * Every key and value here has the same text as in DeleteConversationRequestParams.
     */
    public interface DeleteConversationReceiveTaskParams {
        String SERVICE = "SERVICE";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "DeleteConversation";
        String MSISDN = "Msisdn";
        String GROUP_ID = "GroupId";
        String THREAD_ID = "ThreadId";
    }

    /**
     * Keys for a VoIP session invitation, followed by a set of upper-case participant status words
     * from INVITED to ATTENDING.
     */
    public interface VoipSessionInvitationTaskParams {
        String SERVICE = "Service";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "VoipSessionInvitation";
        String SESSION_ID_KEY = "SessionId";
        String PARTICIPANT_LIST_KEY = "ParticipantList";
        String SESSION_TYPE_KEY = "SessionType";
        String SESSION_MEDIA_KEY = "SessionMedia";
        String SESSION_SERVER_IP_KEY = "SessionServerIp";
        String SESSION_GROUP_ID_KEY = "SessionGroupId";
        String GROUP_USER_LIST_KEY = "GroupUsersList";
        /**
         * This key and SWFrom are all lower case, unlike the other keys in this group.
         */
        String MESSAGE_RECEPTION_TIME = "messagereceptiontime";
        String SWFrom="swfrom";

        /**
         * Status words; a value's text must match exactly, case included, to equal one of these.
         */
        String INVITED_KEY = "INVITED";
        String DECLINED_KEY = "DECLINED";
        String UNANSWERING_KEY = "UNANSWERING";
        String SPEAKING_KEY = "SPEAKING";
        String HUNGUP_KEY = "HUNGUP";
        String BUSY_KEY = "BUSY";
        String AWAY_KEY = "AWAY";
        String FEATURE_NOT_ALLOWED_KEY = "FEATURE_NOT_ALLOWED";
        String ATTENDING_KEY = "ATTENDING";

    }

    /**
     * Keys for refusing a VoIP session invitation, followed by the reason words that can accompany
     * REASON_KEY.
     */
    public interface VoipSessionRefusedTaskParams {
        String MESSAGE_TYPE = "MessageType";
        String SERVICE = "SERVICE";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "VoipSessionInvitationRefused";
        String SESSION_ID_KEY = "SessionId";
        String SW_TO_KEY = "SWTo";
        String REASON_KEY = "Reason";

        /**
         * BUSY, DECLINED and UNANSWERING have the same text as BUSY_KEY, DECLINED_KEY and
         * UNANSWERING_KEY in VoipSessionInvitationTaskParams.
         */
        String BUSY = "BUSY";
        String DECLINED = "DECLINED";
        String INTERNAL_ERROR = "INTERNAL_ERROR";
        String UNANSWERING = "UNANSWERING";
        String UNKNOWN_SUBSCRIBER = "UNKNOWN_SUBSCRIBER";
    }

    /**
     * Keys for an answered VoIP session invitation; SWTo has the same text as SW_TO_KEY in the
     * refused group.
     */
    public interface VoipSessionInvitationAnsweredTaskParams {
        String SERVICE = "Service";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "VoipSessionInvitationAnswered";
        String SESSION_ID_KEY = "SessionId";
        String SWTo = "SWTo";
        String REASON = "Reason";
        String CLIENT_TYPE_KEY = "SessionId";
    }

    /**
     * Keys for a VoIP session end message; most of them repeat the invitation group, and this
     * group adds the start date, duration, invitation times and in-call durations keys.
     */
    public interface VoipSessionEndTaskParams {
        String SERVICE = "Service";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE_KEY = "ServiceMessageType";
        String SERVICE_MESSAGE_TYPE_VALUE = "VoipSessionEnd";
        String SESSION_ID_KEY = "SessionId";
        String SESSION_TYPE_KEY = "SessionType";
        String SESSION_MEDIA_KEY = "SessionMedia";
        String SESSION_SERVER_IP_KEY = "SessionServerIp";
        String START_DATE_KEY = "StartDate";
        String DURATION_KEY = "Duration";
        String GROUP_USER_LIST_KEY = "GroupUsersList";
        String INVITATION_TIMES_KEY = "InvitationTimes";
        String INCALL_DURATIONS_KEY = "InCallDurations";
        String SESSION_GROUP_ID_KEY = "SessionGroupId";
        String MESSAGE_RECEPTION_TIME = "messagereceptiontime";
        String SWFROM = "swfrom";
    }

    /**
     * Two SIP event names, each with text equal to its constant name.
     */
    public interface VoipSessionEventTaskParams {
        String  SW_SIP_EVENT_DISCONNECTED_AND_RECONNECTING = "SW_SIP_EVENT_DISCONNECTED_AND_RECONNECTING";
        String SW_SIP_STOP_STATUS_DISCONNECT = "SW_SIP_STOP_STATUS_DISCONNECT";
    }

    /**
     * Keys and values for a subscriber data message; this group names the "ServiceMessageType" key
     * SERVICE_MESSAGE_TYPE, with no _KEY suffix.
     */
    public interface SubscriberDataRequestParams {
        String SERVICE = "SERVICE";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
        String SUBSCRIBER_DATA = "SubscriberData";
        String REASON = "Reason";
        String GEOLOCATION_LATITUDE = "GeolocationLatitude";
        String GEOLOCATION_LONGITUDE = "GeolocationLongitude";
        String GEOLOCATION_SPEED = "GeolocationSpeed";
        String GEOLOCATION_ADDRESS = "GeolocationAddress";
        String GEOLOCATION_ACCURACY = "GeolocationAccuracy";
        String GEOLOCATION_SUBSCRIBER_DATA_STATUS = "SubscriberDataStatus";
        String GEOLOCATION_LOCAL_DEVICE_DATE = "LocalDeviceDate";
        String FIRST_NOTIFICATION_RECEIVED_DATE = "FirstNotificationReceivedDate";
        String NOTIFICATIONS_RECEIVED_COUNT = "NotificationsReceivedCount";
        String WIFI_MAC_ADDRESS = "WifiMacAddress";
        /**
         * ONREQUEST and ONTRACKING are computed from the CUGParameter enum when the interface is
         * initialised, not compile-time constants, so they cannot be used as switch case labels
         * and take whatever text getName returns.
         */
        String ONREQUEST = CUGParameter.SubscriberDataStatusEnum.ON_REQUEST.getName();
        String ONTRACKING = CUGParameter.SubscriberDataStatusEnum.ON_TRACKING.getName();
        /**
         * An int, the only non-string constant in this file; its value is negative, -1.
         */
        int NO_SPEED = -1;
        String NOT_RETRIEVED = "NOT_RETRIEVED";
    }
    
    /**
     * Only the service and message type keys are needed for the received subscriber data task.
     */
    public interface SubscriberDataRequestReceiveTaskParams {
        String  SERVICE = "SERVICE";
        String MESSAGE_TYPE  = "MessageType";
    }

    /**
     * A single key.
     */
    public interface ProfilePictureParams {
        String DELETE_PICTURE = "DeletePicture";
    }

    /**
     * Keys for a settings message; the GEOLOCALISATION constants are spelt that way in Java while
     * their texts begin with "Geolocation", and the message uses the text.
     */
    public interface SettingsMessageRequestParams {
        String SERVICE = "SERVICE";
        String MESSAGE_TYPE = "MessageType";
        String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
        String SETTINGS = "Settings";
        String GEOLOCALISATION_ACTIVATED = "GeolocationActivated";
        String GEOLOCALISATION_DEVICE_STATUS = "GeolocationDeviceStatus";
        String GEOLOCALISATION_USER_AVAILABILITY = "GeolocationUserAvailability";
        String ORGANISATIONLOCK = "OrganizationLock";

    }
}
