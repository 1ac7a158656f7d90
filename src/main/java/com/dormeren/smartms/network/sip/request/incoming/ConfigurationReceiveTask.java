/*
 * Applies a client configuration pushed by the server. doLogic first stores the whole body as JSON
 * under client_configuration_json, then copies selected entries into their own SmartMsPreference
 * keys, parsing some into ints. It finally rebuilds the keyword recipient list as KeywordItem
 * objects saved as JSON under keyword_list. Entries are handled one at a time in a fixed order, so
 * an exception from a cast or parse stops the remaining steps while earlier writes stay in place,
 * and run() then reports it through onFailed.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.internal.StringMap;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.KeywordItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sip.RequestEvent;

public class ConfigurationReceiveTask extends BaseReceiveTask {
  private static final String INVITATION_URL = "invitation_url";

  private static final String TAG = Logger.getTagForClass(ConfigurationReceiveTask.class);

  private static final String CONTACTS_SYNC_INTERVAL = "contacts_sync_interval";

  private static final String CONTACTS_INVITE_INTERVAL = "contacts_invite_interval";

  private static final String MESSAGE_MAXIMUM_RECIPIENTS = "message_maximum_recipients";

  private static final String SERVICE_CONFIGURATION_ONLINE_HELP_LINK = "online_help_url";

  private static final String SERVICE_CONFIGURATION_SUPPORT_MAIL = "support_email";

  public static final String VOIP_RTP_FALLBACK_PORT = "voip_rtp_fallback_port";

  public static final String VOIP_SIP_KEEPALIVE_TIMEOUT = "voip_sip_keepalive_timeout";

  public static final String VOIP_RTP_UDP_REQUEST_MAX_PENDING = "voip_rtp_udp_request_max_pending";

  public static final String VOIP_RTP_UDP_REQUEST_INTERVAL = "voip_rtp_udp_request_interval";

  public static final String VOIP_SESSION_ANSWER_TIME_POC = "voip_session_answer_time_poc";

  public static final String VOIP_SESSION_ANSWER_TIME_LIVE = "voip_session_answer_time_live";

  private static final String SIP_MAXIMUM_BODY_SIZE = "sip_maximum_body_size";

  private static final String SMS_DELIVERY_FALLBACK_DELAY_ANDROID = "sms_delivery_fallback_delay_android";
  private static final String SMS_DELIVERY_FALLBACK_DELAY_IOS = "sms_delivery_fallback_delay_ios";
  private static final String SIP_INACTIVITY_TIMEOUT = "sip_inactivity_timeout";
  /**
   * Used both as the incoming body key and as the preference key it is stored under.
   */
  public static final String GEOLOCATION_MAX_POSITIONS_TO_SAVE = "maximum_subscriber_data_to_save";
  private static final String ATTACHMENT_MAX_SIZE = "attachment_max_size";
  private static final String USER_PICTURE_MAX_SIZE = "user_picture_max_size";
  private static final String VOIP_SERVER_FQDN = "voip_server_fqdns";
  private static final String VOIP_SESSION_POC_BURST_DURATION = "voip_session_poc_burst_duration";
  private static final String VOIP_SESSION_MAX_PARTICIPANTS = "voip_session_max_participants";
  private static final String KEYWORDS_RECIPIENTS = "keywords_recipients";
  private static final String KEYWORD = "keyword";
  private static final String NUMBER = "number";
  public static final String CONFIGURATION_VERSION = "ClientConfigurationVersion";
  /**
   * Separates the number from the FQDN in each keyword recipient's number field.
   */
  private static final String NUMBER_FQDN_SEPERATOR = "@";

	public ConfigurationReceiveTask(Context context, RequestEvent requestEvent,
	                                ReceiveCompletedListener completedListener) {
		super(context, requestEvent, completedListener);
	}

	@Override
	protected void doLogic(Map<String, String> headerMap, Map<String, Object> body) {
		Gson configurationGson = new Gson();
		// Stored before anything else, so the full JSON is saved even if a later entry fails; a
		// null body is written as "null" and then fails at the first body.get.
		String configurationJson = configurationGson.toJson(body);
		SmartMsPreference.getInstance(mContext).putString(
		        "client_configuration_json", configurationJson);

		// Each entry is cast to String, so the server must send these values as JSON strings; a
		// JSON number would arrive as Double and throw ClassCastException.
		String version = (String) body.get(CONFIGURATION_VERSION);
		// When StringUtil.isEmpty rejects a value nothing is written for that key, so the earlier
		// stored value stays.
		if (!StringUtil.isEmpty(version)) {
			SmartMsPreference.getInstance(mContext).putString("configuration_version", version);
		}

		String sip_inactivity_timeout = (String) body.get(SIP_INACTIVITY_TIMEOUT);
		if (!StringUtil.isEmpty(sip_inactivity_timeout)) {
			// Integer.parseInt throws NumberFormatException for text such as "30s", which ends
			// doLogic here after the writes above.
			SmartMsPreference.getInstance(mContext).putInt("sip_inactivity_timeout",
			        Integer.parseInt(sip_inactivity_timeout));
		}

		String sip_maximum_body_size = (String) body.get(SIP_MAXIMUM_BODY_SIZE);
		if (!StringUtil.isEmpty(sip_maximum_body_size)) {
			// Kept as the raw string, unlike the timeout above, so readers must parse it
			// themselves.
			SmartMsPreference.getInstance(mContext).putString("sip_maximum_body_size",
			        sip_maximum_body_size);
		}

		String sms_delivery_fallback_delay_android = (String) body.get(SMS_DELIVERY_FALLBACK_DELAY_ANDROID);
		if (!StringUtil.isEmpty(sms_delivery_fallback_delay_android)) {
			SmartMsPreference.getInstance(mContext).putString(
			        "sms_delivery_fallback_delay_android", sms_delivery_fallback_delay_android);
		}

		String geolocation_max_positions_to_save = (String) body.get(GEOLOCATION_MAX_POSITIONS_TO_SAVE);
		if (!StringUtil.isEmpty(geolocation_max_positions_to_save)) {
			SmartMsPreference.getInstance(mContext).putInt(GEOLOCATION_MAX_POSITIONS_TO_SAVE,
			        Integer.parseInt(geolocation_max_positions_to_save));
		}

		String sms_delivery_fallback_delay_ios = (String) body.get(SMS_DELIVERY_FALLBACK_DELAY_IOS);
		if (!StringUtil.isEmpty(sms_delivery_fallback_delay_ios)) {
			SmartMsPreference.getInstance(mContext).putString("sms_delivery_fallback_delay_ios",
			        sms_delivery_fallback_delay_ios);
		}

		String attachment_max_size = (String) body.get(ATTACHMENT_MAX_SIZE);
		if (!StringUtil.isEmpty(attachment_max_size)) {
			SmartMsPreference.getInstance(mContext).putString("attachment_max_size",
			        attachment_max_size);
		}

		String contacts_sync_interval = (String) body.get(CONTACTS_SYNC_INTERVAL);
		if (!StringUtil.isEmpty(contacts_sync_interval)) {
			SmartMsPreference.getInstance(mContext).putString("contacts_sync_interval",
			        contacts_sync_interval);
		}

		String contacts_invite_interval = (String) body.get(CONTACTS_INVITE_INTERVAL);
		if (!StringUtil.isEmpty(contacts_invite_interval)) {
			SmartMsPreference.getInstance(mContext).putString("contacts_invite_interval",
			        contacts_invite_interval);
		}

		String message_maximum_recipients = (String) body.get(MESSAGE_MAXIMUM_RECIPIENTS);
		if (!StringUtil.isEmpty(message_maximum_recipients)) {
			SmartMsPreference.getInstance(mContext).putString("message_maximum_recipients",
			        message_maximum_recipients);
		}

		String invitation_url = (String) body.get(INVITATION_URL);
		if (!StringUtil.isEmpty(invitation_url)) {
			// Stored under invitation_address, not the incoming key name.
			SmartMsPreference.getInstance(mContext).putString("invitation_address", invitation_url);
		}

		String voipServerFqdn = (String) body.get(VOIP_SERVER_FQDN);
		if (!StringUtil.isEmpty(voipServerFqdn)) {
			// Stored under service_configuration_voip_server_fqdn, which differs from the incoming
			// voip_server_fqdns.
			SmartMsPreference.getInstance(mContext).putString(
			        "service_configuration_voip_server_fqdn", voipServerFqdn);
		}

		String voipSessionPocBurstDuration = (String) body.get(VOIP_SESSION_POC_BURST_DURATION);
		if (!StringUtil.isEmpty(voipSessionPocBurstDuration)) {
			// The burst duration is stored as an int, while max participants below stays a string.
			SmartMsPreference.getInstance(mContext).putInt(
			        "service_configuration_voip_session_poc_burst_duration",
			        Integer.parseInt(voipSessionPocBurstDuration));
		}

		String voipSessionMaxParticipants = (String) body.get(VOIP_SESSION_MAX_PARTICIPANTS);
		if (!StringUtil.isEmpty(voipSessionMaxParticipants)) {
			SmartMsPreference.getInstance(mContext).putString(
			        "service_configuration_voip_session_max_participants", voipSessionMaxParticipants);
		}

		String voipSessionAnswerTimeLive = (String) body.get(VOIP_SESSION_ANSWER_TIME_LIVE);
		if (!StringUtil.isEmpty(voipSessionAnswerTimeLive)) {
			SmartMsPreference.getInstance(mContext).putString("voip_session_answer_time_live",
			        voipSessionAnswerTimeLive);
		}

		String voipSessionAnswerTimePoc = (String) body.get(VOIP_SESSION_ANSWER_TIME_POC);
		if (!StringUtil.isEmpty(voipSessionAnswerTimePoc)) {
			SmartMsPreference.getInstance(mContext).putString("voip_session_answer_time_poc",
			        voipSessionAnswerTimePoc);
		}

		String voipSipKeepaliveTimeout = (String) body.get(VOIP_SIP_KEEPALIVE_TIMEOUT);
		if (!StringUtil.isEmpty(voipSipKeepaliveTimeout)) {
			SmartMsPreference.getInstance(mContext).putInt("voip_sip_keepalive_timeout",
			        Integer.parseInt(voipSipKeepaliveTimeout));
		}

		String voipRtpUdpRequestInterval = (String) body.get(VOIP_RTP_UDP_REQUEST_INTERVAL);
		if (!StringUtil.isEmpty(voipRtpUdpRequestInterval)) {
			SmartMsPreference.getInstance(mContext).putInt("voip_rtp_udp_request_interval",
			        Integer.parseInt(voipRtpUdpRequestInterval));
		}

		String voipRtpUdpRequestMaxPending = (String) body.get(VOIP_RTP_UDP_REQUEST_MAX_PENDING);
		if (!StringUtil.isEmpty(voipRtpUdpRequestMaxPending)) {
			SmartMsPreference.getInstance(mContext).putInt("voip_rtp_udp_request_max_pending",
			        Integer.parseInt(voipRtpUdpRequestMaxPending));
		}

		String voipRtpFallbackPort = (String) body.get(VOIP_RTP_FALLBACK_PORT);
		if (!StringUtil.isEmpty(voipRtpFallbackPort)) {
			SmartMsPreference.getInstance(mContext).putInt("voip_rtp_fallback_port",
			        Integer.parseInt(voipRtpFallbackPort));
		}

		String helpLink = (String) body.get(SERVICE_CONFIGURATION_ONLINE_HELP_LINK);
		if (!StringUtil.isEmpty(helpLink)) {
			// Help link and support address are stored under online_help_link and support_mail,
			// not under their incoming names.
			SmartMsPreference.getInstance(mContext).putString("online_help_link", helpLink);
		}

		String supportMail = (String) body.get(SERVICE_CONFIGURATION_SUPPORT_MAIL);
		if (!StringUtil.isEmpty(supportMail)) {
			SmartMsPreference.getInstance(mContext).putString("support_mail", supportMail);
		}

		String userPictureMaxSize = (String) body.get(USER_PICTURE_MAX_SIZE);
		if (!StringUtil.isEmpty(userPictureMaxSize)) {
			// Parsed to int, whereas attachment_max_size above stays a string.
			SmartMsPreference.getInstance(mContext).putInt("user_picture_max_size",
			        Integer.parseInt(userPictureMaxSize));
		}

		// With the Gson version imported here, a JSON array decodes as ArrayList and each object
		// in it as StringMap.
		@SuppressWarnings("unchecked")
		List<StringMap<String>> keywordRecipientArray = (ArrayList<StringMap<String>>) body.get(KEYWORDS_RECIPIENTS);
		if (keywordRecipientArray != null) {
			// Existing admins are deleted whenever the key is present, even for an empty list, and
			// before any element is read.
			PhoneDataProvider.getInstance(mContext).deleteAllAdmins();
			List<KeywordItem> keywordList = new ArrayList<KeywordItem>();
			for (int i = 0; i < keywordRecipientArray.size(); i++) {
				StringMap<String> keyWordelement = keywordRecipientArray.get(i);

				String keyword = keyWordelement.get(KEYWORD);
				// A missing number gives null, and the split below then throws
				// NullPointerException.
				String numberWithFqdn = keyWordelement.get(NUMBER);
				String numberFqdnArray[] = numberWithFqdn.split(NUMBER_FQDN_SEPERATOR);
				if (numberFqdnArray.length != 2) {
					continue;
				}

				String number = numberFqdnArray[0];
				String fqdn = numberFqdnArray[1];
				number = PhoneNumberUtil.getInternationalNumber(mContext, number);
				KeywordItem keywordItem = new KeywordItem();
				keywordItem.setFqdn(fqdn);
				keywordItem.setName(keyword);
				number = PhoneNumberUtil.getInternationalNumber(mContext, number);
				keywordItem.setNumber(number);
				keywordList.add(keywordItem);
			}

			Gson gson = new Gson();
			String keywordJson = gson.toJson(keywordList);
			// Replaces the whole stored list; skipped entries are simply absent from it.
			SmartMsPreference.getInstance(mContext).putString("keyword_list", keywordJson);
		}

		Logger.d(TAG, "Service Configuration is updated!");
	}

  @Override
  protected Pair<Integer, Object> getActionTag() {
    // No result object is passed to onSuccessed.
    return new Pair<Integer, Object>(Action.CONFIGURATION_REQUEST_RECEIVED, null);
  }
}
