/*
 * Names the error keys a SIP reply can carry as string constants. ErrorkeyMap, filled once in the
 * static initializer, maps some of them to user-facing string resources.
 */
package com.dormeren.smartms.network.sip;

import com.dormeren.smartms.R;

import java.util.HashMap;
import java.util.Map;

public class SipMessageError {
	/**
	 * Seven keys, this one and BAD_DEVICEID among them, have no ErrorkeyMap entry, so a lookup for
	 * them returns null and callers need their own handling.
	 */
	public static final String ERROR_NUMBER_NOT_ALLOWED = "NUMBER_NOT_ALLOWED";
	public static final String ERROR_UPDATE_CLIENT = "UPDATE_CLIENT";
	public static final String ERROR_BAD_DEVICEID = "BAD_DEVICEID";
	public static final String ERROR_EMAIL_NOT_FOUND = "EMAIL_NOT_FOUND";
	public static final String RECIPIENT_QUOTA_ATTACHMENT = "RECIPIENT_QUOTA_ATTACHMENT";
	public static final String RECIPIENT_QUOTA_MESSAGE = "RECIPIENT_QUOTA_MESSAGE";
	public static final String MESSAGE_TOO_BIG = "MESSAGE_TOO_BIG";
	public static final String MESSAGE_USER_FALSE = "MESSAGE_USER_FALSE";
	public static final String AUTH_BAD_PASSWORD = "AUTH_BAD_PASSWORD";
	public static final String ACCOUNT_NOT_EXIST = "ACCOUNT_NOT_EXIST";
	public static final String MSG_INVALID = "MSG_INVALID";
	/**
	 * INTERNAL_ERROR and INTERNAL_SERVER_ERROR are distinct keys; only INTERNAL_SERVER_ERROR has a
	 * mapped message.
	 */
	public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
	public static final String INCOMING_SIP_MESSAGES_LIMIT_REACHED = "INCOMING_SIP_MESSAGES_LIMIT_REACHED";
	public static final String FAILED_AUTHENTICATION_LIMIT_REACHED = "FAILED_AUTHENTICATION_LIMIT_REACHED";
	public static final String INTERNAL_SERVER_ERROR = "INTERNAL_SERVER_ERROR";
	public static final String RETRY_LIMIT_REACH = "RETRY_LIMIT_REACH";
	public static final String SUBSCRIBER_INFO_MISSING = "SUBSCRIBER_INFO_MISSING";
	public static final String SUBSCRIBER_BLOCKED = "SUBSCRIBER_BLOCKED";
	public static final String SUBSCRIBER_DISABLED = "SUBSCRIBER_DISABLED";
	public static final String ORGANIZATION_BLOCKED = "ORGANIZATION_BLOCKED";
	public static final String ORGANIZATION_EXPIRED = "ORGANIZATION_EXPIRED";

	/**
	 * Maps an error key to an R.string id, with 14 entries. Example: get(AUTH_BAD_PASSWORD) yields
	 * R.string.auth_bad_password, while get(UPDATE_CLIENT) yields null.
	 */
	public static final Map<String, Integer> ErrorkeyMap = new HashMap<String, Integer>();

	static {
		ErrorkeyMap.put(RECIPIENT_QUOTA_ATTACHMENT, R.string.recipient_quota_attachment_text);
		ErrorkeyMap.put(RECIPIENT_QUOTA_MESSAGE, R.string.recipient_quota_message_text);
		ErrorkeyMap.put(MESSAGE_USER_FALSE, R.string.user_false);
		ErrorkeyMap.put(AUTH_BAD_PASSWORD, R.string.auth_bad_password);
		ErrorkeyMap.put(ACCOUNT_NOT_EXIST, R.string.account_not_exist);
		ErrorkeyMap.put(MSG_INVALID, R.string.msg_invalid);
		ErrorkeyMap.put(INTERNAL_SERVER_ERROR, R.string.internal_server_error);
		ErrorkeyMap.put(INCOMING_SIP_MESSAGES_LIMIT_REACHED, R.string.incoming_sip_message_limit_reached);
		ErrorkeyMap.put(FAILED_AUTHENTICATION_LIMIT_REACHED, R.string.failed_authentication_limit_reached);
		ErrorkeyMap.put(SUBSCRIBER_INFO_MISSING, R.string.subscriber_info_missing);
		ErrorkeyMap.put(SUBSCRIBER_BLOCKED, R.string.subscriber_blocked);
		ErrorkeyMap.put(SUBSCRIBER_DISABLED, R.string.subscriber_disabled);
		// The ORGANIZATION keys map to resource names spelled "organisation".
		ErrorkeyMap.put(ORGANIZATION_BLOCKED, R.string.organisation_blocked);
		ErrorkeyMap.put(ORGANIZATION_EXPIRED, R.string.organisation_expired);
	}

}
