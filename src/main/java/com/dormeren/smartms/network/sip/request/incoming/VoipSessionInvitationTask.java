/*
 * Handles an incoming VoIP session invitation. It resolves the caller from the "swfrom" header,
 * creating or updating that phone's row, and keeps the reception time as a millisecond string.
 * From the body it builds a Configuration and a participant list, then notifies
 * DataConnectivitySwitchManager. getActionTag wraps the configuration, participants and reception
 * time in a VoipSessionConfiguration under VOIP_INCOMMING_CALL. Any of these fields stays null
 * when the headers or the body are missing.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.helper.VoipParticipantParseHelper;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.item.VoipSessionConfiguration;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.DataConnectivitySwitchManager;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.VoipRecipientUtil;
import com.dormeren.smartms.voip.Configuration;

import java.util.Date;
import java.util.Map;

import javax.sip.RequestEvent;

/**
 * @usage : receive task for incoming VoipSessionInvitation.
 */
public class VoipSessionInvitationTask extends BaseReceiveTask {

	private static final String TAG = Logger.getTagForClass(VoipSessionInvitationTask.class);
	private Configuration mSessionConfigaration;
	private VoipParticipantList mParticipantList;
	/**
	 * Epoch milliseconds held as a decimal string; for example, a Date of 1000 ms becomes "1000".
	 */
	private String mReceptionTime;
	private PhoneItem mCallerPhoneItem;

	public VoipSessionInvitationTask(Context aContext, RequestEvent aRequestEvent, ReceiveCompletedListener aCompletionListener) {
		super(aContext, aRequestEvent, aCompletionListener);
	}

	@Override
	protected void doLogic(Map<String, String> aHeaders, Map<String, Object> aBodies) {

		Logger.d("VOIP_SIP|", "VoipSessionInvitationTask : incoming VoipSessionInvitation");
		if (aHeaders != null && aHeaders.size() > 0) {
			Logger.d("VOIP_SIP|", "VoipSessionInvitation : header = " + aHeaders);
			String from = aHeaders.get("swfrom");
			// The caller is resolved here, before the body is read, because building swTo and the
			// participant list both use mCallerPhoneItem.
			mCallerPhoneItem = getCaller(from);
			String receptionTime = aHeaders.get("messagereceptiontime");
			Date messageReceptionTime = DateUtil.getW3CDate(receptionTime);
			mReceptionTime = String.valueOf(messageReceptionTime.getTime());
		}

		if (aBodies != null && aBodies.size() > 0) {
			Logger.d("VOIP_SIP|", "VoipSessionInvitation : body = " + aBodies);
			String sessionType = (String) aBodies.get("SessionType");
			String sessionMedia = (String) aBodies.get("SessionMedia");
			String sessionId = (String) aBodies.get("SessionId");
			String sessionServerIp = (String) aBodies.get("SessionServerIp");
			String groupId = (String) aBodies.get("SessionGroupId");
			mSessionConfigaration = new Configuration();
			mSessionConfigaration.sessionId = sessionId;
			mSessionConfigaration.sessionMedia = sessionMedia;
			mSessionConfigaration.remoteIp = sessionServerIp;
			mSessionConfigaration.sessionType = sessionType;
			mSessionConfigaration.sessionGroupId = groupId;
			// swTo is derived from the body's GroupUsersList entry together with the caller's
			// phone.
			mSessionConfigaration.swTo = VoipRecipientUtil.swToFromGroupUserList(mContext, aBodies, "GroupUsersList",
			                mCallerPhoneItem);
			handleParticipantList(aBodies, mCallerPhoneItem);
			// The connectivity manager is notified only after the configuration and the
			// participant list are filled in, and only when a body is present.
			DataConnectivitySwitchManager.getInstance(mContext).onCallInvitatinReceived();
		}
	}

	private PhoneItem getCaller(String from) {
		Pair<String, String> callerNumberAndfqdnPair = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(from);
		String callerPhoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(mContext, callerNumberAndfqdnPair.first);
		String callerFqdn = callerNumberAndfqdnPair.second;
		return retrievePhoneItem(callerPhoneNumber, callerFqdn);
	}

	/**
	 * An unknown number becomes a new phone marked MGM, with its FQDN stored. A known non-MGM
	 * phone that was pushed but lacks TOTR is marked TOTR-installed and pushed. A known phone that
	 * was not pushed is marked MGM. The row is updated only when values were set.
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

	private void handleParticipantList(Map<String, Object> aBodies, PhoneItem callerPhoneItem) {
		// The participant list is parsed with the flag set to true; the session-end task passes
		// false for the same argument.
		mParticipantList = VoipParticipantParseHelper.getVoipParticipantList(aBodies, mContext, true, callerPhoneItem);
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		// A new VoipSessionConfiguration is built from the current field values on every call, so
		// it reflects whatever doLogic set.
		VoipSessionConfiguration mVoipSessionConfiguration = new VoipSessionConfiguration(mSessionConfigaration, mParticipantList, mReceptionTime);
		return new Pair<Integer, Object>(Action.VOIP_INCOMMING_CALL, mVoipSessionConfiguration);
	}

}
