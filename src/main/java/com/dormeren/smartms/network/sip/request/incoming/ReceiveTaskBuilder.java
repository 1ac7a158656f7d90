package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.util.Logger;

import javax.sip.RequestEvent;
import javax.sip.header.ExtensionHeader;
import javax.sip.message.Request;

/**
 * Maps an incoming SIP request to the receive task that handles it, chosen by its MessageType and
 * ServiceMessageType extension headers.
 */
public class ReceiveTaskBuilder {

	private static final String TAG = Logger.getTagForClass(ReceiveTaskBuilder.class);

	private static final String MESSAGE_TYPE = "MessageType";
	private static final String SERVICE_MESSAGE_TYPE = "ServiceMessageType";
	private static final String MEDIA_TYPE = "MediaType";

	/**
	 * Build receive task based on incoming event type from sip listener.
	 *
	 * @param context The context of calling class
	 * @param requestEvent a incoming sip message event
	 * @param listener a listener after processing event.
	 *
	 * @return the built task, or null if the application is disabled or the message type is not recognized
	 */
	public static BaseReceiveTask buildTask(Context context, RequestEvent requestEvent, BaseReceiveTask.ReceiveCompletedListener listener) {

		BaseReceiveTask task;

		// A disabled application returns null before the request event is checked, so a null event
		// only throws while the application is enabled.
		if (!SmartMsApplication.getInstance().isEnabled()) {
			Logger.w(TAG, "Application is not active to receive SIP message!");
			return null;
		} else {

			if (requestEvent == null) {
				throw new RuntimeException("request event is null");
			}

			// Get request from event
			final Request request = requestEvent.getRequest();
			// A request without MessageType (or a SERVICE one without ServiceMessageType) is not recognized
			final String messageType = request.getHeader(MESSAGE_TYPE) != null
					? ((ExtensionHeader) request.getHeader(MESSAGE_TYPE)).getValue() : null;
			String mediaType = null;
			String serviceMessageType = null;

			if (request != null && request.getHeader(MEDIA_TYPE) != null) {
				mediaType = ((ExtensionHeader) request.getHeader(MEDIA_TYPE)).getValue();
			}

			// ServiceMessageType is read only for SERVICE messages. For other types it stays null,
			// and only the MESSAGE_RECEIVE branch below can match.
			if ("SERVICE".equalsIgnoreCase(messageType) && request.getHeader(SERVICE_MESSAGE_TYPE) != null) {
				serviceMessageType = ((ExtensionHeader) request.getHeader(SERVICE_MESSAGE_TYPE)).getValue();
			}

			Logger.d(TAG, "MessageType=" + messageType);
			Logger.d(TAG, "serviceMessageType=" + serviceMessageType);

			// These are case-sensitive equals checks against fixed values, while the SERVICE check
			// above ignores case. Each value is distinct, so the order of the branches does not
			// change which task is chosen.
			if (ReceiveType.MESSAGE_RECEIVE.equals(messageType)) {
				// Message from server
				task = new MessageFacadeReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.CONTACT_RECEIVE.equals(serviceMessageType)) {
				// Receive contact data response from server.
				task = new ContactSyncReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.DELIVERY_REPORT_RECEIVE.equals(serviceMessageType)) {
				// Receive delivery report from recipient.
				task = new DeliveryReportReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.CONFIGURATION.equals(serviceMessageType)) {
				// Receive configuration from server.
				task = new ConfigurationReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.CLOSED_USER_GROUP_RECEIVE.equals(serviceMessageType)) {
				// Receive cloased user group data response from server.
				task = new ClosedUserGroupReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.GROUP_QUIT.equals(serviceMessageType)) {
				// Receive leave group message from server.
				task = new ServiceMessageReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.DELETE_MESSAGE.equals(serviceMessageType)) {
				task = new WebChatDeleteMessageReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.DELETE_CONVERSATION.equals(serviceMessageType)) {
				task = new WebChatDeleteConversationReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.READ_MESSAGES.equals(serviceMessageType)) {
				task = new WebChatReadMessagesReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.DISCONNECT.equals(serviceMessageType)) {
				task = new DisonnectReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.VOIP_SESSION_INVITATION.equals(serviceMessageType)) {
				task = new VoipSessionInvitationTask(context, requestEvent, listener);
			} else if (ReceiveType.VOIP_SESSION_END.equals(serviceMessageType)) {
				task = new VoipSessionEndReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.SUBSCRIBER_DATA_REQUEST.equals(serviceMessageType)) {
				task = new SubscriberDataRequestReceiveTask(context, requestEvent, listener);
			} else if (ReceiveType.VOIP_SESSION_INVITATION_ANSWERED.equals(serviceMessageType)) {
				task = new VoipSessionInvitationAnsweredTask(context, requestEvent, listener);
			} else {
				// An unknown or absent service type returns null, the same as a disabled
				// application, so callers must handle null.
				Logger.e(TAG, "The received message type is not recognized by client!");
				return null;
			}
			Logger.d(TAG, "Task built for type : " + messageType);
		}
		return task;

	}
}
