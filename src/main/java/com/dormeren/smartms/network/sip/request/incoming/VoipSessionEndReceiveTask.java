/*
 * Processes an incoming VoIP session-end request and records the finished call in local storage.
 * doLogic resolves the caller and reception time from the headers, then builds a Configuration
 * from the body. If the local phone appears among the busy, invited or unanswering participants,
 * the call is logged as missed. Otherwise the session record for the matching thread is found or
 * created, and its end status, timestamps and duration are updated. getActionTag returns
 * mConfiguration under VOIP_SESSION_END, so doLogic must run first. When the Gingerbread check is
 * true or the body is empty, that payload is null.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.helper.VoipHelperTask;
import com.dormeren.smartms.data.helper.VoipParticipantParseHelper;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;
import com.dormeren.smartms.data.provider.VoipSessionDataProvider;
import com.dormeren.smartms.exception.InvalidMessageException;
import com.dormeren.smartms.exception.MessageNotReceivedException;
import com.dormeren.smartms.network.sip.parser.MessageParseHelper;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.CompatibilityUtil;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;
import com.dormeren.smartms.voip.Configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sip.RequestEvent;

/**
 * @usage : receive task for incoming VoipSessionEnd.
 */
public class VoipSessionEndReceiveTask extends BaseReceiveTask {

	private static final String TAG = Logger.getTagForClass(VoipSessionEndReceiveTask.class);
	/**
	 * Participant states parsed from the body. isMissedVoipCall and getEndCallStatusForLiveSession
	 * both read it.
	 */
	VoipParticipantList mVoipParticipantList;
	private Configuration mConfiguration;
	/**
	 * Invitation time in epoch milliseconds, taken from the body or, when the body has none, from
	 * a fallback chosen in doLogic.
	 */
	private long mInvitationDate;
	/**
	 * The first element is the call start time and the second is the call duration, as returned by
	 * VoipParticipantParseHelper. When the pair is null, doLogic treats both as 0.
	 */
	private Pair<Long, Long> mStartCallDateAndCallDurationPair;

	public VoipSessionEndReceiveTask(Context aContext, RequestEvent aRequestEvent, ReceiveCompletedListener aCompletionListener) {
		super(aContext, aRequestEvent, aCompletionListener);
	}

	@Override
	protected void doLogic(Map<String, String> aHeaders, Map<String, Object> aBodies) throws ReceiveTaskException, MessageNotReceivedException,
	        InvalidMessageException {
		// When CompatibilityUtil reports a Gingerbread version, nothing is processed or stored,
		// and getActionTag sends a null configuration.
		if (!CompatibilityUtil.isGingerBreadVersion()) {
			Logger.d("VOIP_SIP|", "VoipSessionEndReceiveTask : incoming VoipSessionEnd");

			PhoneItem caller = null;
			Date receptionTime = null;
			// The local phone decides two things: whether the call counts as missed, and whether
			// it was outgoing or incoming.
			PhoneItem myPhoneItem = PhoneDataProvider.getInstance(mContext).getMyPhone();

			// Retrieve header elements
			if (aHeaders != null && aHeaders.size() > 0) {
				Logger.d("VOIP_SIP|", "VoipSessionEnd : header = " + aHeaders);

				String from = aHeaders.get("swfrom");
				String messageReceptionTime = aHeaders.get("messagereceptiontime");
				receptionTime = DateUtil.getW3CDate(messageReceptionTime);
				// Resolving the caller may also insert or update a phone row as a side effect (see
				// retrievePhoneItem). If the headers are absent, both caller and receptionTime
				// stay null.
				caller = getCaller(from);

			} // end header are not empty

			// Retrieve body elements
			if (aBodies != null && aBodies.size() > 0) {
				Logger.d("VOIP_SIP|", "VoipSessionEnd : body = " + aBodies);

				String sessionId = (String) aBodies.get("SessionId");
				mConfiguration = new Configuration();
				mConfiguration.sessionId = sessionId;
				String sessionType = (String) aBodies.get("SessionType");
				String sessionMedia = (String) aBodies.get("SessionMedia");
				String sessionServerIp = (String) aBodies.get("SessionServerIp");
				String groupId = (String) aBodies.get("SessionGroupId");
				mConfiguration.sessionMedia = sessionMedia;
				mConfiguration.remoteIp = sessionServerIp;
				mConfiguration.sessionType = sessionType;
				mConfiguration.sessionGroupId = groupId;

				// The participant list is parsed with the flag set to false; the invitation task
				// passes true for the same argument.
				mVoipParticipantList = VoipParticipantParseHelper.getVoipParticipantList(aBodies, mContext, false, caller);
				mInvitationDate = VoipParticipantParseHelper.getVoipInvitationTime(mContext, aBodies);
				// A value of 0 means the body had no invitation time. The fallback is then the
				// header reception time in milliseconds if one was parsed, or else the current
				// clock.
				if (mInvitationDate == 0L) {
					Logger.e(TAG, "VoipSessionEnd body : no invitation time found !");
					mInvitationDate = receptionTime != null ? receptionTime.getTime() : System.currentTimeMillis();
				}
				mStartCallDateAndCallDurationPair = VoipParticipantParseHelper.getVoipInCallDuration(mContext, aBodies);

				// The local phone counts as missed if it is busy, still only invited, or
				// unanswering. This relies on PhoneItem equality.
				boolean isMissed = isMissedVoipCall(mVoipParticipantList, myPhoneItem);
				mConfiguration.swTo = VoipRecipientUtil.swToFromGroupUserList(mContext, aBodies, "GroupUsersList", caller);
				if (isMissed) {
					// This counts stored missed sessions that share this session id. A count of 0
					// creates a MISSED_CALL entry through VoipHelperTask and keeps the returned
					// local id. A count of -1 is only logged. Any positive count leaves the stored
					// entry alone and leaves localId unset.
					int count = VoipSessionDataProvider.getInstance(mContext).getCountOfMissedSession(sessionId);
					if (count == 0) { // no other device received this call , create the call
						VoipHelperTask helperTask = new VoipHelperTask(mContext, String.valueOf(mInvitationDate), mConfiguration, caller);
						String result = helperTask.execute(VoipMessage.MISSED_CALL);
						mConfiguration.localId = result;
					} else {
						if (count == -1) { // incorrect session ID
							Logger.w(TAG, "check getCountSessionId method argument");
						}
					}
				} else { // a answered or unanswered call
					int type;
					// If the headers were missing, caller is null, equals returns false, and the
					// call is treated as INCOMING.
					if (myPhoneItem.equals(caller)) {
						type = VoipMessage.OUTGOING;
					} else {
						type = VoipMessage.INCOMING;
					}
					Long startCallTime = 0L;
					Long duration = 0L;
					if (mStartCallDateAndCallDurationPair != null) {
						startCallTime = mStartCallDateAndCallDurationPair.first;
						duration = mStartCallDateAndCallDurationPair.second;
					}
					// The thread is found by group id when one is present; otherwise it is found
					// from the one-to-one recipient numbers in swTo, excluding the local phone.
					String localId = null;
					ThreadItem threadItem = null;
					if (!StringUtil.isEmpty(groupId)) {
						threadItem = ThreadDataProvider.getInstance(mContext).getThreadByGroupId(groupId);
					} else {
						Pair<List<Long>, List<String>> pairIdsAndNumbers = MessageParseHelper.parseGroupIdAndRecipientFromServer(mConfiguration.swTo);
						Pair<List<ContactItem>, List<PhoneItem>> pairIdsAndPhones = MessageParseHelper.retrieveGroupContactAndRecipient(mContext, pairIdsAndNumbers);
						List<PhoneItem> phones = pairIdsAndPhones.second;
						// A null phone list is replaced with an empty list, so RecipientUtil
						// always gets a non-null list.
						if (phones == null)
							phones = new ArrayList<PhoneItem>();
						String recipientsNumbersStringWithoutMe = RecipientUtil.getOrderedRecipientSeparatedWithoutMe(phones, " ",
														myPhoneItem);
						// When no recipient string is produced, threadItem stays null, and a new
						// session entry is created further down.
						if (!StringUtil.isEmpty(recipientsNumbersStringWithoutMe)) {
							threadItem = ThreadDataProvider.getInstance(mContext).getThreadByRecipientNumbers(recipientsNumbersStringWithoutMe,
																ThreadItem.NO_GROUP_THREAD);
						}
					}
					// An existing session for this thread and session id is reused. Only when none
					// is found does VoipHelperTask create an entry of the computed type.
					if (threadItem != null) {
						VoipSessionItem voipSession = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByThreadIdAndSessionId(threadItem.getId(),
							sessionId);
						if (voipSession != null) {
							localId = voipSession.getId();
						}
					}
					if (StringUtil.isEmpty(localId)) {
						VoipHelperTask task = new VoipHelperTask(mContext, String.valueOf(mInvitationDate), mConfiguration);
						localId = task.execute(type);
					}
					// The status defaults to success. Only a "live" session derives it from a
					// remote participant's state.
					int endCallStatus = VoipSessionItem.END_CALL_STATUS_SUCCESS;
					if (mConfiguration.sessionType.equals("live")) {
						// For an incoming call, the participant lists are checked against the
						// local phone. For an outgoing call, the remote is the recipient taken
						// from the text of swTo before its first '@', converted to international
						// form and fetched or created as a phone.
						PhoneItem remote = myPhoneItem;
						if (type == VoipMessage.OUTGOING) {
							String number = mConfiguration.swTo.split("@")[0];
							number = PhoneNumberUtil.getInternationalNumberFromServer(mContext, number);
							remote = PhoneDataProvider.getInstance(mContext).getOrCreatePhoneWithRecipientByNumber(
											PhoneNumberUtil.getInternationalNumber(mContext, number));
						}
						endCallStatus = getEndCallStatusForLiveSession(mVoipParticipantList, remote);
					}
					// This writes the status and timings onto the session row found by localId. If
					// that row is missing, nothing is written.
					updateEndCallFromWebChatStatus(endCallStatus, localId, mInvitationDate, startCallTime, duration);
					// The local id goes into the configuration so that listeners of
					// VOIP_SESSION_END can find the stored session.
					mConfiguration.localId = localId;

				}

			} // end body are not empty
		}
	}

	/**
	 * Returns true if the given phone is in any of the busy, invited or unanswering lists. The
	 * check uses contains, and so PhoneItem.equals.
	 */
	private boolean isMissedVoipCall(VoipParticipantList voipParticipantList, PhoneItem myPhoneItem) {
		return (voipParticipantList.getVoipBusyParticipant().contains(myPhoneItem)
		|| voipParticipantList.getVoipInvitedParticipant().contains(myPhoneItem) || voipParticipantList.getVoipUnansweringParticipant().contains(myPhoneItem));
	}

	/**
	 * Checks the remote phone in priority order: declined first, then busy, then unanswering, so a
	 * phone in several lists gets the earliest match. A null phone or a phone in none of the lists
	 * yields END_CALL_STATUS_SUCCESS.
	 */
	private int getEndCallStatusForLiveSession(VoipParticipantList voipParticipantList, PhoneItem remotePhoneItem) {
		int endCallStatus = VoipSessionItem.END_CALL_STATUS_SUCCESS;
		if (remotePhoneItem == null) {
			Logger.w(TAG, "getEndCallStatusForLiveSession : phoneItem is null");
		} else if (voipParticipantList.getVoipDeclinedParticipant().contains(remotePhoneItem)) {
			endCallStatus = VoipSessionItem.DECLINED;
		} else if (voipParticipantList.getVoipBusyParticipant().contains(remotePhoneItem)) {
			endCallStatus = VoipSessionItem.BUSY;
		} else if (voipParticipantList.getVoipUnansweringParticipant().contains(remotePhoneItem)) {
			endCallStatus = VoipSessionItem.UNANSWERING;
		}
		return endCallStatus;
	}

	/**
	 * Splits the "swfrom" value into a number and an FQDN, normalises the number to international
	 * form, and resolves it to a stored phone.
	 */
	private PhoneItem getCaller(String from) {
		Pair<String, String> callerNumberAndfqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(from);
		String callerPhoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(mContext, callerNumberAndfqdnPair.first);
		String callerFqdn = callerNumberAndfqdnPair.second;
		return retrievePhoneItem(callerPhoneNumber, callerFqdn);
	}

	/**
	 * An unknown number gets a new phone, marked MGM, with its FQDN stored. A known non-MGM phone
	 * that was pushed from the server but lacks TOTR is marked TOTR-installed and pushed. A known
	 * phone that was not pushed is marked MGM. A known MGM phone is left unchanged. The row is
	 * written only when at least one value was set.
	 */
	private PhoneItem retrievePhoneItem(String callerPhoneNumber, String callerFqdn) {
		PhoneItem callerPhoneItem = PhoneDataProvider.getInstance(mContext).getPhoneItemByNumber(callerPhoneNumber);
		ContentValues phoneItemValues = new ContentValues();
		if (callerPhoneItem == null) { // not exist already
			callerPhoneItem = PhoneDataProvider.getInstance(mContext).getOrCreatePhoneWithRecipientByNumber(callerPhoneNumber);
			phoneItemValues.put("mgm_type", LocalDB.TablePhones.MGM_TYPE_MGM);
			phoneItemValues.put("fqdn", callerFqdn);
		} else {
			if (callerPhoneItem.getMgmType() != LocalDB.TablePhones.MGM_TYPE_MGM) {
				if (callerPhoneItem.isPushedFromServer() && !callerPhoneItem.isTotrInstalled()) {
					phoneItemValues.put("is_TOTR_installed", LocalDB.TablePhones.TOTR_INSTALLED);
					phoneItemValues.put("is_pushed", LocalDB.TablePhones.PUSHED_FROM_SERVER);
				} else if (!callerPhoneItem.isPushedFromServer()) {
					phoneItemValues.put("mgm_type", LocalDB.TablePhones.MGM_TYPE_MGM);
				}
			}
		}
		if (phoneItemValues.size() > 0) {
			PhoneDataProvider.getInstance(mContext).updatePhoneItem(callerPhoneItem, phoneItemValues);
		}
		return callerPhoneItem;
	}

	/**
	 * All times are stored as decimal strings. When the duration is 0, the start time is forced to
	 * 0, so the end time is also 0. For example, a start of 1000 and a duration of 500 store an
	 * end of 1500, while a start of 1000 and a duration of 0 store 0 for both.
	 */
	private void updateEndCallFromWebChatStatus(int endCallStatus, String localId, long receivedCallTime, long startCallTime, long duration) {

		VoipSessionItem voipSessionItem = VoipSessionDataProvider.getInstance(mContext).getVoipSessionByLocalId(localId);
		if (voipSessionItem != null) {
			ContentValues cv = new ContentValues();

			cv.put("end_call_status", endCallStatus);
			cv.put("receive_call_time", String.valueOf(receivedCallTime));
			if (duration == 0L) {
				startCallTime = 0L;
			}
			cv.put("start_call_time", String.valueOf(startCallTime));
			long endCallTime = startCallTime + duration;
			cv.put("end_call_time", String.valueOf(endCallTime));
			Logger.d(TAG, "updateEndCallFromWebChatStatus : endCallStatus = " + endCallStatus + " - receivedCallTime = "
			                + receivedCallTime + " - startCallTime = " + startCallTime + " - endCallTime = " + endCallTime + " - duration = " + duration
			                + " - swTo = " + mConfiguration.swTo);
			VoipSessionDataProvider.getInstance(mContext).updateVoipSession(voipSessionItem, cv);
		}
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		// The payload is whatever mConfiguration holds after doLogic, including the local id set
		// there.
		return new Pair<Integer, Object>(Action.VOIP_SESSION_END, mConfiguration);
	}

}
