package com.dormeren.smartms.network.sip.parser;

import android.content.Context;
import android.util.Pair;

import com.google.gson.internal.StringMap;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.NumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers that turn server recipient strings and maps into group ids, phone numbers and name
 * pairs.
 */
public class MessageParseHelper {

	private static final String TAG = Logger.getTagForClass(MessageParseHelper.class);

	/**
	 * Transform the string contain id group and recipient as "group:gid@domain,user1@domain,user2@domain" into two separate variables.
	 * 
	 * Pair.first contain the list of group ids.
	 * 
	 * Pair.second is the list of recipient determined using the Server Fully Qualify domain Name (String)
	 * 
	 * @param groupRecipient the group string
	 * @return a pair containing the group id list and the recipient list, or null if the string is empty
	 */
	public static Pair<List<Long>, List<String>> parseGroupIdAndRecipientFromServer(String groupRecipient) {
		// elements containing "group:" are group ids, the others are users
		if (StringUtil.isEmpty(groupRecipient)) {
			Logger.d(TAG, "parseGroupIdAndRecipientFromServer : groupUser is empty");
			return null;
		}
		List<Long> groupIdList = new ArrayList<>();
		List<String> recipientStrList = new ArrayList<>();
		// The string is split on commas with no trimming, so spaces are kept. Example:
		// "group:gid@domain,user1@domain" gives one group element and the recipient
		// "user1@domain".
		String[] groupRecipientArray = groupRecipient.split(",");
		for (int i = 0; i < groupRecipientArray.length; i++) {
			String groupRecipientElement = groupRecipientArray[i];
			// "group:" may appear anywhere in the element, not only at its start.
			if (groupRecipientElement.contains("group:")) {
				long groupId = NumberUtil.retrieveFirstNumberFromString(groupRecipientElement);
				groupIdList.add(groupId);
			} else {
				recipientStrList.add(groupRecipientElement);
			}
		}

		return new Pair<>(groupIdList, recipientStrList);
	}

	/**
	 * Transform the list of group and it's recipients contained in the Pair into a list of contact and recipient.<br>
	 * For the group only A list of the Recipient does contained by the group is only considered.
	 * 
	 * 
	 * @param context the context
	 * @param groupAddedUserPair the Pair contain group id list and a related recipient list
	 * @return a list of recipient and contact
	 */
	public static Pair<List<ContactItem>, List<PhoneItem>> retrieveGroupContactAndRecipient(Context context,
	        Pair<List<Long>, List<String>> groupAddedUserPair) {
		// Generate contact and recipient
		// recipient
		List<String> recipientFqdnList = groupAddedUserPair.second;
		List<String> phoneNumberList = retrievePhoneNumberFromRecipientWithFQDNList(recipientFqdnList);
		List<PhoneItem> groupAddedRecipients = PhoneDataProvider.getInstance(context).getOrCreateRecipientByListOfPhoneNumber(phoneNumberList);

		// contact
		List<Long> groupIdList = groupAddedUserPair.first;
		List<ContactItem> groupContactAddedRecipeints = ContactDataProvider.getInstance(context).getListContactByGroupIds(groupIdList);

		return new Pair<>(groupContactAddedRecipeints, groupAddedRecipients);
	}

	/**
	 * Retrieve only the phone number from the list of Recipient with Fully qualified domain name.<br>
	 * input Recipient as <user>@<domain> will be transer to <user>, if the input is null an empty string list is return.<br>
	 * This function will not check the other FQDN could be exits in the input list so make sure that your list is contain only one domain here.
	 * 
	 * @param recipientFqdnList the list of the Recipient represented as the following Pattern: <user>@<domain>.
	 * @return a list of phonenumber
	 */
	public static List<String> retrievePhoneNumberFromRecipientWithFQDNList(List<String> recipientFqdnList) {
		List<String> phoneNumberList;
		if (recipientFqdnList == null) {
			Logger.d(TAG, "retrievePhoneNumberFromRecipientWithFQDNList : recipientFqdnList is null");
			phoneNumberList = new ArrayList<>();
			return phoneNumberList;
		}
		phoneNumberList = new ArrayList<>();
		for (String recipientFqdnElment : recipientFqdnList) {
			// Example: "user1@domain" gives "user1". An element without "@" is kept whole.
			String phoneNumber = recipientFqdnElment.split("@") [0];
			phoneNumberList.add(phoneNumber);
		}
		return phoneNumberList;
	}

	/**
	 * Convert the group name Map into a list of pair <key>, <group name>.
	 * 
	 * @param groupNamesStrMap the group name map
	 * @return the list of pair contain <key>, <group name>
	 */
	public static List<Pair<String, String>> retrieveGroupNames(StringMap<String> groupNamesStrMap) {
		List<Pair<String, String>> listGroupNamesPair = new ArrayList<>();
		if (groupNamesStrMap == null) {
			Logger.d(TAG, "retrieveGroupNames : groupNamesStrMap is empty");
			return listGroupNamesPair;
		}
		String value;
		// The order of the pairs follows the map's key iteration order.
		for (String groupNameKey : groupNamesStrMap.keySet()) {
			value = groupNamesStrMap.get(groupNameKey);
			Pair<String, String> pairGroupNames = new Pair<String, String>(groupNameKey, value);
			listGroupNamesPair.add(pairGroupNames);
		}
		return listGroupNamesPair;
	}

}
