/*
 * Values of the MessageType and ServiceMessageType SIP headers that ReceiveTaskBuilder compares,
 * case-sensitively, to choose which receive task handles an incoming request.
 */
package com.dormeren.smartms.network.sip.request.incoming;

public interface ReceiveType {

    /**
     * Only this value is matched against the MessageType header; every other constant is matched
     * against ServiceMessageType.
     */
    String MESSAGE_RECEIVE = "DISPLAY";
    String CONTACT_RECEIVE = "ContactListResponse";
    String DELIVERY_REPORT_RECEIVE = "DeliveryReport";
    String CONFIGURATION = "Configuration";
    String CLOSED_USER_GROUP_RECEIVE = "ClosedUserGroups";
    String GROUP_QUIT = "GroupQuit";
    String DELETE_MESSAGE = "DeleteMessage";
    String DELETE_CONVERSATION = "DeleteConversation";
    String READ_MESSAGES = "ReadMessages";
    String DISCONNECT = "Disconnect";
    String VOIP_SESSION_INVITATION = "VoipSessionInvitation";
    String VOIP_SESSION_INVITATION_ANSWERED = "VoipSessionInvitationAnswered";
    String VOIP_SESSION_END = "VoipSessionEnd";
    String SUBSCRIBER_DATA_REQUEST = "SubscriberDataRequest";

}
