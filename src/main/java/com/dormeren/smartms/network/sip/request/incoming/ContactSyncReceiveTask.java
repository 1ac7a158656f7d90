/*
 * Handles an incoming SIP contact-sync response. The UTF-8 JSON body is parsed into a map from
 * international number to PhoneItem, and each item is then compared with the stored phone that has
 * the same number to decide what to update. Numbers under the NOT key become normal phones.
 * Numbers grouped by ANDROID, IOS or WEBCHAT, and then by fdsn key, become MGM phones that carry
 * that key as fqdn and a matching device type. Only phones already stored locally are touched; the
 * changed copies are written in one batch, and completion is reported under the
 * contacts-sync-completed action with no payload.
 */
package com.dormeren.smartms.network.sip.request.incoming;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.BulkTransactionHelper;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.provider.SystemDataProvider;
import com.dormeren.smartms.ui.observer.Action;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.sip.RequestEvent;
import javax.sip.message.Request;

public class ContactSyncReceiveTask extends BaseReceiveTask {
	private static final String	   TAG	                     = Logger
	                                                                 .getTagForClass(ContactSyncReceiveTask.class);
	private static final String    MESSAGE_TYPE              = "MessageType";
	private static final String    SERVICE_MESSAGE_TYPE      = "ServiceMessageType";
	/**
	 * Boolean flag in the JSON body; it is read only for logging and removed before the remaining
	 * keys are walked, so it never reaches the entry loop.
	 */
	private static final String    USER_YOU_MAY_KNOW         = "UserYouMayKnow";
	private static final String    UTF_8                     = "UTF-8";
	/**
	 * A body of exactly "[]" counts as empty, and the check runs before parsing, so an empty JSON
	 * array never reaches the object conversion below.
	 */
	private static final String    EMPTY_RECEIVE_CONTENT     = "[]";

	private Context                mContext;

	public ContactSyncReceiveTask(Context context,
			RequestEvent requestEvent, ReceiveCompletedListener listener) {
		super(context, requestEvent, listener);
		mContext = context;
	}

	@Override
	protected Pair<Integer, Object> getActionTag() {
		return new Pair<Integer, Object>(Action.NET_CONTACTS_SYNC_COMPLETED, null);
	}

	@Override
	protected Map<String, Object> getBodyMap(Request request,
			Map<String, String> headerMap) {
		Map<String, Object> retour = null;
		// doLogic does nothing for a null bodyMap, which matches every early null return here.
		if (null == request || null == headerMap) {
			return retour;
		}

		String jsonContent = null;
		try {
			// The request content must be a byte array, or the cast throws ClassCastException. If
			// decoding fails, jsonContent stays null and the empty check below returns null.
			jsonContent = new String((byte[]) request.getContent(), UTF_8);
		} catch (UnsupportedEncodingException e) {
			Logger.e(TAG, e.getMessage(), e);
		}
		if (StringUtil.isEmpty(jsonContent)
				|| EMPTY_RECEIVE_CONTENT.equals(jsonContent)) {
			Logger.w(TAG,
					"Received empty ContactSyncResponse content : "
							+ jsonContent);
			return retour;
		}

		// The body must be a JSON object: malformed text or another top-level type throws from
		// parse or getAsJsonObject.
		JsonObject json = new JsonParser().parse(jsonContent)
				.getAsJsonObject();
		if (json == null) {
			Logger.w(TAG, "Invalid JSON content : " + jsonContent);
			return retour;
		}

		JsonElement removeThisFromTheList = json.get(USER_YOU_MAY_KNOW);
		boolean userYouMayKnow = false;
		if (removeThisFromTheList != null) {
			userYouMayKnow = removeThisFromTheList.getAsBoolean();
			json.remove(USER_YOU_MAY_KNOW);
		}
		Logger.d(TAG, USER_YOU_MAY_KNOW + "=" + userYouMayKnow);

		// Keys are numbers with a leading plus and values are PhoneItem objects. A number listed
		// twice keeps the item from whichever entry is processed last, because put replaces the
		// earlier one.
		retour = new HashMap<String, Object>();
		String entryName;
		Iterator<Entry<String, JsonElement>> jsonIt = json.entrySet()
				.iterator();
		while (jsonIt.hasNext()) {
			Entry<String, JsonElement> entry = jsonIt.next();
			entryName = entry.getKey();
			Logger.d(TAG, "Processing entry : " + entryName);
			// Keys other than NOT, ANDROID, IOS and WEBCHAT are skipped.
			if ("NOT".equals(entryName)) {
				// it's a list of unknown users
				Iterator<JsonElement> notUsersIterator = entry.getValue()
						.getAsJsonArray().iterator();
				ArrayList<String> notUsersArray = new ArrayList<String>();
				while (notUsersIterator.hasNext()) {
					notUsersArray.add(notUsersIterator.next()
							.getAsString());
				}
				mergeNonUsers(notUsersArray, retour);
			} else if ("ANDROID".equals(entryName)
					|| "IOS".equals(entryName)
					|| "WEBCHAT".equals(entryName)) {
				// Each OS value is an object mapping fdsn keys to arrays of numbers. For example,
				// {"ANDROID":{"f1":["4412345"]}} yields one MGM Android item for +4412345 with
				// fqdn f1.
				Iterator<Entry<String, JsonElement>> fdsnsIterator = entry
						.getValue().getAsJsonObject().entrySet()
						.iterator();
				while (fdsnsIterator.hasNext()) {
					Entry<String, JsonElement> fdsnEntry = fdsnsIterator
							.next();
					ArrayList<String> osUsers = new ArrayList<String>();
					Iterator<JsonElement> fdsnsUsersIterator = fdsnEntry
							.getValue().getAsJsonArray().iterator();
					while (fdsnsUsersIterator.hasNext()) {
						osUsers.add(fdsnsUsersIterator.next().getAsString());
					}
					mergeUsers(entry.getKey(), fdsnEntry.getKey(),
							osUsers, retour);
				}
			}
		}
		return retour;
	}

	private void mergeNonUsers(ArrayList<String> nonUsersArray,
			Map<String, Object> newPhonesMap) {
		for (String user : nonUsersArray) {
			Logger.d(TAG, "Not user : " + user);
			// Numbers are given a leading plus, so "4412345" and "+4412345" share one map key.
			if (!user.startsWith("+")) {
				user = "+" + user;
			}

			PhoneItem phoneItem = new PhoneItem();
			phoneItem._setInternationalNumber(user);
			phoneItem._setMgmType(LocalDB.TablePhones.MGM_TYPE_NORMAL);
			phoneItem._setSynced(true);

			newPhonesMap.put(user, phoneItem);
		}
	}

	private void mergeUsers(String osType, String fqdn,
			ArrayList<String> osUsers, Map<String, Object> newPhonesMap) {
		for (String user : osUsers) {
			Logger.d(TAG, "User : " + user + " (fqdn=" + fqdn + ", os="
					+ osType + ")");
			if (!user.startsWith("+")) {
				user = "+" + user;
			}
			PhoneItem phoneItem = new PhoneItem();
			phoneItem._setInternationalNumber(user);
			phoneItem
					._setMgmType(LocalDB.TablePhones.MGM_TYPE_MGM);
			phoneItem._setFqdn(fqdn);
			phoneItem._setSynced(true);

			if ("ANDROID".equals(osType)) {
				phoneItem._setDeviceType(LocalDB.TablePhones.DEVICE_TYPE_ANDROID);
			} else if ("IOS".equals(osType)) {
				phoneItem._setDeviceType(LocalDB.TablePhones.DEVICE_TYPE_IOS);
			} else if ("WEBCHAT".equals(osType)) {
				phoneItem._setDeviceType(LocalDB.TablePhones.DEVICE_TYPE_WEBCHAT);
			} else {
				phoneItem._setDeviceType(LocalDB.TablePhones.DEVICE_TYPE_UNKOWN);
			}

			newPhonesMap.put(user, phoneItem);
		}
	}

	@Override
	protected void doLogic(Map<String, String> headerMap,
			Map<String, Object> bodyMap) {
		// Header values are only logged; every decision below depends on bodyMap alone.
		String messageType = headerMap.get(MESSAGE_TYPE);
		String serviceMessageType = headerMap.get(SERVICE_MESSAGE_TYPE);
		Logger.d(TAG, MESSAGE_TYPE + " : " + messageType);
		Logger.d(TAG, SERVICE_MESSAGE_TYPE + " : " + serviceMessageType);
		if (bodyMap != null) {
			Set<Entry<String, Object>> entries = bodyMap.entrySet();
			if (entries.size() > 0) {
				List<PhoneItem> updatePhones = new ArrayList<PhoneItem>(entries
						.size());
				for (Entry<String, Object> entry : entries) {
					// Double quotes are stripped from the key before the lookup, so "\"+4412345\""
					// becomes "+4412345".
					String phoneNumber = entry.getKey()
							.replace("\"", "");
					PhoneItem updatedPhone = (PhoneItem) entry
							.getValue();
					PhoneItem existingPhone = PhoneDataProvider
							.getInstance(mContext).getPhoneItemByNumber(
									phoneNumber);
					// Sync never creates phones: a number that is not stored locally is skipped.
					if (existingPhone == null) {
						Logger.i(TAG, "Phone with number " + phoneNumber
								+ " is not in local synced address book, abort.");
						continue;
					}

					boolean needUpdate = false;
					// Changes go to a copy of the stored phone, so fields that are not touched
					// keep their stored values. needUpdate records whether any field differed.
					PhoneItem newItem = new PhoneItem(existingPhone);
					if (!existingPhone.isSynced()) {
						newItem._setSynced(true);
						needUpdate = true;
					}

					// Only a switch between NORMAL and MGM is applied; any other pair of MGM types
					// leaves the stored value alone.
					if (existingPhone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_NORMAL
							&& updatedPhone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM) {
						newItem
								._setMgmType(LocalDB.TablePhones.MGM_TYPE_MGM);
						needUpdate = true;
					} else if (existingPhone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM
							&& updatedPhone.getMgmType() == LocalDB.TablePhones.MGM_TYPE_NORMAL) {
						newItem
								._setMgmType(LocalDB.TablePhones.MGM_TYPE_NORMAL);
						needUpdate = true;
					}

					// The device type is copied whenever it differs, including for items from the
					// NOT list, which never set one.
					if (updatedPhone.getDeviceType() != existingPhone
							.getDeviceType()) {
						newItem._setDeviceType(updatedPhone.getDeviceType());
						needUpdate = true;
					}

					// An empty incoming fqdn never overwrites a stored one.
					if (!TextUtils.isEmpty(updatedPhone.getFqdn())
							&& !updatedPhone.getFqdn().equals(
									existingPhone.getFqdn())) {
						newItem._setFqdn(updatedPhone.getFqdn());
						needUpdate = true;
					}

					if (needUpdate) {
						Logger.d(TAG, "Update phone\nExisting="
								+ existingPhone.toString() + "\nUpdated="
								+ updatedPhone.toString());
						updatePhones.add(newItem);
					} else {
						Logger.d(TAG,
								"no changes found for phone with id="
										+ existingPhone.getId());
					}
				}
				Logger.i(TAG, "Update " + updatePhones.size() + " phones");
				// The system contacts update and the local bulk update receive the same list of
				// changed copies; nothing is written when no phone changed.
				if (updatePhones.size() > 0) {
					SystemDataProvider.getInstance(mContext)
							.addMgmColumnInSystem(updatePhones);
					BulkTransactionHelper.updatePhonesBulkMode(
							SmartMsApplication.getContext(), updatePhones);
				}
			}
		}
	}
}
