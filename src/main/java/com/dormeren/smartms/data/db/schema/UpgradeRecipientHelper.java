/*
 * Rewrites each thread's recipient_ids from space-separated recipient ids to international phone
 * numbers, and deletes threads left with none. If a direct lookup resolves every id of a thread,
 * those numbers are used. Otherwise one-to-one and one-to-many threads fall back to the addresses
 * of their last message (delivery rows, or the VoIP swTo field), and group threads fall back to
 * the addresses of their last message only when they have no group contact ids. Numbers learned
 * for a single unresolved id are kept in a map shared across the loop, so group threads can use
 * them only if those threads come later in the list.
 */
package com.dormeren.smartms.data.db.schema;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeRecipientHelper {
	
	/**
	 * recipientInternationalNumberMap lives for the whole loop and maps one unresolved recipient
	 * id to the number learned for it.
	 */
	public static void handleUpgradeRecipientThread(SQLiteDatabase db, Context context) {
		UpgradeDao upgradeDao = new UpgradeDao();
		List<ThreadItem> threadList = upgradeDao.queryAllThread(db);
		Map<String, String> recipientInternationalNumberMap = new HashMap<String, String>();
		if (threadList != null) {
			for (ThreadItem threadItem : threadList) {
				String recipientIds = threadItem.getRecipientIds();
				if (!StringUtil.isEmpty(recipientIds)) {
					recipientIds = recipientIds.trim();
					
					//Steps to get the real phone number (recipient record)
					List<Pair<String, String>> phoneNumberRecipientPairList = upgradeDao.queryPhoneNumberByRecipientIds(db, recipientIds);
					// The direct path needs one resolved pair per space-separated token. Example:
					// "12 15" gives 2 tokens, so exactly 2 pairs are needed.
					String[] recipientIdArray = recipientIds.split(" ");
					// In each pair, first is the stored phone number and second is the recipient
					// id it came from.
					if (phoneNumberRecipientPairList != null && phoneNumberRecipientPairList.size() == recipientIdArray.length) {
						List<String> internationalPhoneNumberList = new ArrayList<String>();
						for (Pair<String, String> phoneNumberRecipientPair : phoneNumberRecipientPairList) {
							String internationalNumber = PhoneNumberUtil.getInternationalNumber(context, phoneNumberRecipientPair.first);
							internationalPhoneNumberList.add(internationalNumber);
						}
						updateThreadRecipient(db, threadItem, internationalPhoneNumberList);
						// Skips the fallback, since every id is already resolved.
						continue;
					}
						
					int threadType = threadItem.getThreadType();
					switch (threadType) {
					case ThreadItem.THREAD_TYPE_ONE_TO_ONE:
					case ThreadItem.THREAD_TYPE_ONE_TO_MANY:
						long lastMessageId = threadItem.getLastMessageId();
						// The fallback reads only the thread's last message, and only its message
						// type (first) and box type (second).
						Pair<Integer, Integer> messageTypeBoxTypePair = upgradeDao.queryMessageTypeAndBoxTypeById(db, String.valueOf(lastMessageId));
						if (messageTypeBoxTypePair != null) {
							int messageType = messageTypeBoxTypePair.first;
							
							switch (messageType) {
							case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
							case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
								// Delivery addresses are stored as returned, without the
								// international conversion used on the direct path.
								List<String> deliveryNumberList = upgradeDao.queryAllMessageDeliveryAddressByMessageId(context, db, String.valueOf(lastMessageId));
								if (deliveryNumberList != null) {
									List<String> internationalPhoneNumberList = new ArrayList<String>();
									for (String messageDeliveryAddress : deliveryNumberList) {
										internationalPhoneNumberList.add(messageDeliveryAddress);
									}
									updateThreadRecipient(db, threadItem, internationalPhoneNumberList);
									
									//delete invalid phone number and current pair
									if (phoneNumberRecipientPairList.size() + 1 == recipientIdArray.length) {
										for (Pair<String, String> phoneNumberRecipientPair : phoneNumberRecipientPairList) {
											recipientIds = recipientIds.replace(phoneNumberRecipientPair.second, "");
											internationalPhoneNumberList.remove(phoneNumberRecipientPair.first);
										}
										String realRecipientId = recipientIds.replace(" ", "");
										if (internationalPhoneNumberList.size() == 1)
											recipientInternationalNumberMap.put(realRecipientId, internationalPhoneNumberList.get(0));
									}
								}
								break;
							case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
								// VoIP is handled only for one-to-one threads. The number part of
								// swTo is normalised and mapped to the whole trimmed id string.
								if (threadItem.getThreadType() == ThreadItem.THREAD_TYPE_ONE_TO_ONE) {
									String swTo = upgradeDao.queryLastVoipSwtoByMessageId(db, String.valueOf(lastMessageId));
									if (!StringUtil.isEmpty(swTo)) {
										Pair<String, String> internationalNumberFqdn = RecipientUtil.getInternationalNumberAndFqdnFromRecipient(swTo);
										String internationalNumber = internationalNumberFqdn.first;
										internationalNumber = PhoneNumberUtil.getInternationalNumberFromServer(context, internationalNumber);
										List<String> internationalPhoneNumberList = new ArrayList<String>();
										internationalPhoneNumberList.add(internationalNumber);
										updateThreadRecipient(db, threadItem, internationalPhoneNumberList);
										
										recipientInternationalNumberMap.put(recipientIds, internationalPhoneNumberList.get(0));
									}
								}
								break;
							default:
								break;
							}
						}
						break;
					
					// Group threads share lastMessageId and messageTypeBoxTypePair with the case
					// above, because a switch forms a single scope.
					case ThreadItem.THREAD_TYPE_GROUP:
						lastMessageId = threadItem.getLastMessageId();
						
						messageTypeBoxTypePair = upgradeDao.queryMessageTypeAndBoxTypeById(db, String.valueOf(lastMessageId));
						
						if (messageTypeBoxTypePair != null) {
							int messageType = messageTypeBoxTypePair.first;
							int messageBoxType = messageTypeBoxTypePair.second;
							
							// Group threads with group contact ids skip the message fallback and
							// go straight to the two steps below.
							if (StringUtil.isEmpty(threadItem.getGroupContactIds())) {
								// Only a sent MGM message supplies delivery addresses for a group.
								if (messageType == LocalDB.TableMessages.MESSAGE_TYPE_MGM && messageBoxType == LocalDB.TableMessages.BOX_TYPE_SENT) {
									List<String> deliveryNumberList = upgradeDao.queryAllMessageDeliveryAddressByMessageId(context, db, String.valueOf(lastMessageId));
									if (deliveryNumberList != null) {
										List<String> internationalPhoneNumberList = new ArrayList<String>();
										for (String messageDeliveryAddress : deliveryNumberList) {
											internationalPhoneNumberList.add(messageDeliveryAddress);
										}
										updateThreadRecipient(db, threadItem, internationalPhoneNumberList);
										
										//delete invalid phone number and current pair
										if (phoneNumberRecipientPairList.size() + 1 == recipientIdArray.length) {
											for (Pair<String, String> phoneNumberRecipientPair : phoneNumberRecipientPairList) {
												recipientIds = recipientIds.replace(phoneNumberRecipientPair.second, "");
												internationalPhoneNumberList.remove(phoneNumberRecipientPair.first);
											}
											String realRecipientId = recipientIds.replace(" ", "");
											if (internationalPhoneNumberList.size() == 1)
												recipientInternationalNumberMap.put(realRecipientId, internationalPhoneNumberList.get(0));
											// This break leaves the switch and skips Steps 1 and
											// 2. When more than one id is unresolved, control
											// falls through, and the update below overwrites the
											// one just made.
											break;
										}
									}
								} else if (messageType == LocalDB.TableMessages.MESSAGE_TYPE_VOIP) {
									// swTo holds several recipients separated by ","; each number
									// part is normalised.
									String swTo = upgradeDao.queryLastVoipSwtoByMessageId(db,
											String.valueOf(lastMessageId));
									if (!StringUtil.isEmpty(swTo)) {
										List<Pair<String, String>> internationalNumberFqdnPairList = RecipientUtil
												.getPhoneNumberFqdnListPair(swTo, ",");
										List<String> internationalNumberList = new ArrayList<String>();
										for (Pair<String, String> pair : internationalNumberFqdnPairList) {
											String internationalNumber = PhoneNumberUtil.getInternationalNumberFromServer(context, pair.first);
											internationalNumberList.add(internationalNumber);
										}
										updateThreadRecipient(db, threadItem, internationalNumberList);
										// Skips the steps below; an empty swTo falls through to
										// them instead.
										break;
									}
								}
							}
							
							// Resolved numbers are added as stored, and their ids are cut out of
							// recipientIds for Step 2.
							List<String> internationalPhoneNumberList = new ArrayList<String>();
							//Step 1st : get the real phone number based on the real recipient id
							for (Pair<String, String> phoneNumberRecipientPair : phoneNumberRecipientPairList) {
								String realRecipientId = phoneNumberRecipientPair.second;
								recipientIds = recipientIds.replace(realRecipientId, "");
								internationalPhoneNumberList.add(phoneNumberRecipientPair.first);
							}
							//Step 2nd : get the phone number based on previous steps recipient information
							if (phoneNumberRecipientPairList.size() < recipientIdArray.length) {
								String[] recipientIdsArray = recipientIds.split(" ");
								for (int i = 0; i < recipientIdsArray.length; i++) {
									String recipient = recipientIdsArray[i];
									if (recipientInternationalNumberMap.get(recipient) != null)
										internationalPhoneNumberList.add(recipientInternationalNumberMap.get(recipient));
								}
							}
							updateThreadRecipient(db, threadItem, internationalPhoneNumberList);
						}
						break;
					}
				}
			}
		}
	}
	
	/**
	 * A thread is deleted only when it has no group contact ids and no numbers. Otherwise the
	 * numbers are written as an ordered, space-separated string, even if the list is empty.
	 */
	private static void updateThreadRecipient(SQLiteDatabase db, ThreadItem item,  List<String> internationalPhoneNumberList) {
		UpgradeDao upgradeDao = new UpgradeDao();
		if (StringUtil.isEmpty(item.getGroupContactIds()) 
				&& (internationalPhoneNumberList == null || internationalPhoneNumberList.size() == 0)) {
			upgradeDao.deleteThread(db, item.getId());
		} else {
			String phoneNumberSeperated = RecipientUtil.getOrderedPhoneNumberList(internationalPhoneNumberList, " ");
			//update using the contentValues
			ContentValues contentValues= new ContentValues();
			contentValues.put("recipient_ids", phoneNumberSeperated);
			upgradeDao.updateThread(db, item, contentValues);
		}
	}
	
	/**
	 * Delivery numbers are fixed before phone numbers.
	 */
	public static void fixInvalidPhoneNumberForPhoneAndDelivery(Context context, SQLiteDatabase db) {
		UpgradeDao upgradeDao = new UpgradeDao();
		
		upgradeDao.fixInvalidDeliveryPhoneNumber(context, db);
		upgradeDao.fixInvalidPhoneNumber(context, db);
	}
	
}
