/*
 * Routes the app's entry points into conversation input: it opens the contact picker with a
 * selection mode chosen from the current recipients, sends an ACTION_SEND share to a text or
 * attachment handler by MIME type, and turns an NFC tag's JSON payload into recipient lists. Every
 * method is static and works from the Activity passed in, mostly from its launching Intent.
 * Results come back through the supplied callbacks, through onActivityResult under
 * SELECT_CONTACT_REQUEST_CODE, or as a returned Pair.
 */
package com.dormeren.smartms.ui.resolver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Pair;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.ui.activity.ContactSelectedActivity;
import com.dormeren.smartms.ui.util.ContactSelectionUtil;
import com.dormeren.smartms.util.AttachmentLoader;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.NumberUtil;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageResolver {

	private static final String TAG = Logger.getTagForClass(MessageResolver.class);

	/**
	 * The picker's result arrives in the caller's onActivityResult under this request code.
	 */
	public static final int SELECT_CONTACT_REQUEST_CODE = 1000 ;

	/**
	 * Builds the ContactSelectedActivity intent and picks its contact_select_mode. The checks run
	 * in order and each match overwrites the same extra, so the last match wins. With no group
	 * contact and phones that are both pushed from the server and include a Bzoo contact, the Bzoo
	 * mode replaces the single-TOTR mode. Any normal contact finally forces
	 * MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT, even when group contacts exist. If nothing matches,
	 * no mode extra is set. An empty threadId picks the new-conversation variant.
	 */
	@SuppressWarnings("deprecation")
	public static void sendContactsToSelectAnother(Activity context, String threadId, ArrayList<ContactItem> contactGroupList, ArrayList<PhoneItem> phoneList) {
		Intent selectAnotherContact = new Intent(context, ContactSelectedActivity.class);
		
		boolean hasGroupContact = contactGroupList != null && contactGroupList.size() > 0;

		if (hasGroupContact) {
			
			if(StringUtil.isEmpty(threadId))
				selectAnotherContact.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT);
			else
				selectAnotherContact.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_GROUP_CONTACT);

		}

		boolean isAllPhonePushedFromServer = RecipientUtil.isPhoneListPushedFromServer(phoneList);
		
		if (!hasGroupContact && isAllPhonePushedFromServer) {
			
			if(StringUtil.isEmpty(threadId))
				selectAnotherContact.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_WITH_SINGLE_TOTR);
			else
				selectAnotherContact.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_EXISTING_CONVERSATION_WITH_SINGLE_TOTR);

		}

		boolean isPhoneListHasBzooContact = RecipientUtil.isPhoneListHasBzooContact(phoneList);
		
		if (!hasGroupContact && isPhoneListHasBzooContact) {
			
			if(StringUtil.isEmpty(threadId))
				selectAnotherContact.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT);
			else
				selectAnotherContact.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_EXISTING_GROUP_TEXT_CONVERSATION_CONTAINS_BZOO_CONTACT);

		}

		boolean hasPhoneItemList = phoneList != null && phoneList.size() > 0;
		
		if (!hasGroupContact && !hasPhoneItemList) {// no contact selected	
			selectAnotherContact.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT);

		}
		
		boolean isPhoneListHasNormalContact = RecipientUtil.isPhoneListHasNormalContact(phoneList);
		
		// This runs last, so it overrides every mode chosen above.
		if(isPhoneListHasNormalContact) {
			selectAnotherContact.putExtra("contact_select_mode", ContactSelectionUtil.ContactSelectionMode.MODE_NEW_TEXT_CONVERSATION_ALL_CONTACT);			
		}
		
		// The thread id and both lists are passed on whatever mode was chosen, and the lists may
		// be null.
		selectAnotherContact.putExtra("current_thread_id", threadId);
		selectAnotherContact.putParcelableArrayListExtra("phonesList", phoneList);
		selectAnotherContact.putParcelableArrayListExtra("contact_business", contactGroupList);
		context.startActivityForResult(selectAnotherContact, SELECT_CONTACT_REQUEST_CODE);

	}

	public interface IShareLoader {
		public void onTextReceived(String text);
	}

	/**
	 * Only ACTION_SEND is handled, dispatched by MIME prefix. text/plain goes to callback. Image,
	 * audio, video and application types go to an AttachmentLoader with callbackActivity.
	 * text/x-vcard goes to the contact lookup. Other actions and unmatched types do nothing. The
	 * method returns 4 on every path.
	 */
	public static int getIntentFromShare(Activity context, IShareLoader callback, AttachmentLoader.IAttachmentLoader callbackActivity) {
		Intent mIntent = context.getIntent();
		String action = mIntent.getAction();
		String type = mIntent.getType();
		// A share with no MIME type but a non-empty EXTRA_TEXT is treated as text/plain.
		if (StringUtil.isEmpty(type)) {
			String extraText = mIntent.getStringExtra(Intent.EXTRA_TEXT);
			if (!StringUtil.isEmpty(extraText)) {
				type = "text/plain";
			}
		}
		Logger.d(TAG, "getIntentFromShare : received intent with data = " + mIntent);
		Logger.d(TAG, "getIntentFromShare : URI = " + mIntent.getParcelableExtra(Intent.EXTRA_STREAM));
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if (type.startsWith("text/plain")) {
				handleSendText(mIntent, callback);
			} else if (type.startsWith("image/")) {
				handleSendImage(context, mIntent, callbackActivity);
			} else if (type.startsWith("audio/")) {
				handleSendAudio(context, mIntent, callbackActivity);
			} else if (type.startsWith("video/")) {
				handleSendVideo(context, mIntent, callbackActivity);
			} else if (type.startsWith("application/")) {
				handleSendFile(context, mIntent, callbackActivity);
			} else if (type.equals("text/x-vcard")) {
				handleSendContact(context, mIntent);
			}
		}
		return 4;
	}

	private static void handleSendContact(Activity context, Intent mIntent) {
		Uri mUri = (Uri) mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (mUri != null) {
			ContactDataProvider.getInstance(context).getContactByUri(mUri);
		}
	}

	/**
	 * Chooses the loader by the URI's last path segment. For /external/video/media/42 the segment
	 * is 42, and it goes to loadVideoAttachment when NumberUtil.isNumericString accepts it. Any
	 * other name goes to loadFileAttachment. A null URI or empty path is ignored.
	 */
	private static void handleSendVideo(Activity context, Intent mIntent, AttachmentLoader.IAttachmentLoader callbackActivity) {
		Uri mUri = (Uri) mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (mUri != null) {
			String path = mUri.getPath();
			if (!StringUtil.isEmpty(path)) {
				// With no slash, lastIndexOf gives -1, so the +1 keeps the whole path.
				String fileName = path.substring(path.lastIndexOf("/") + 1);
				if (NumberUtil.isNumericString(fileName)) {
					new AttachmentLoader(context).loadVideoAttachment(mIntent, callbackActivity);
				} else {
					new AttachmentLoader(context).loadFileAttachment(mIntent, callbackActivity);
				}
			}
		}
	}

	private static void handleSendFile(Activity context, Intent mIntent, AttachmentLoader.IAttachmentLoader callbackActivity) {
		Uri mUri = (Uri) mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (mUri != null) {
			new AttachmentLoader(context).loadFileAttachment(mIntent, callbackActivity);
		}
	}

	private static void handleSendAudio(Activity context, Intent mIntent, AttachmentLoader.IAttachmentLoader callbackActivity) {
		new AttachmentLoader(context).loadAudioAttachment(mIntent, callbackActivity);
	}

	private static void handleSendText(Intent mIntent, IShareLoader callback) {
		String mSharedText = mIntent.getStringExtra(Intent.EXTRA_TEXT);
		if (!StringUtil.isEmpty(mSharedText)) {
			callback.onTextReceived(mSharedText);
		}
	}

	private static void handleSendImage(Activity context, Intent mIntent, AttachmentLoader.IAttachmentLoader callbackActivity) {
		Uri mImageUri = (Uri) mIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (mImageUri != null) {
			new AttachmentLoader(context).loadImageAttachment(mIntent, callbackActivity);
		}
	}
	
	
	/**
	 * The first record of the first NDEF message is decoded as UTF-8 JSON. Entries in its "d"
	 * array that start with # are group names, and the rest are phone numbers. Groups resolve to
	 * ContactItems and numbers to PhoneItems, and entries with no match are dropped. Both lists
	 * are never null, and they are empty when the payload has no "d".
	 */
	public static Pair<ArrayList<PhoneItem>,ArrayList<ContactItem>> handleNfcTagRecipients(Activity context){
		Intent intent = context.getIntent();
		
		ArrayList<PhoneItem> phones = new ArrayList<PhoneItem>();
		ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
		
		// Get message received from tag with intent
		Parcelable[] rawMsgs = null;
		rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		
		if (rawMsgs != null) {
			NdefMessage ndefMessage = (NdefMessage) rawMsgs[0];
			String jsonstring;

			try {
				jsonstring = new String(ndefMessage.getRecords()[0].getPayload(),
						"UTF-8");

				JSONObject json = new JSONObject(jsonstring);
				if(json.has("d")){
					JSONArray groupUserList = json.getJSONArray("d");
					
					Logger.d("NFC_TAG|" + TAG, "NFC_FIELD_DESTINATION ---> groupUserList = "+groupUserList);
					
					if(groupUserList != null && groupUserList.length() > 0){
						final List<String> groupNameList = new ArrayList<String>();
						final List<String> phoneNumberList = new ArrayList<String>();
						
						// Empty entries are skipped. All entries are collected before any lookup
						// runs.
						for (int i = 0; i < groupUserList.length(); i++) {
							String groupUser = groupUserList.getString(i);
							if(!StringUtil.isEmpty(groupUser)){
								if(groupUser.startsWith("#")){
									// replace strips every #, not just the leading one, so #team#1
									// becomes team1.
									String groupName = groupUser.replace("#", "");	
									groupNameList.add(groupName);
								}else{
									// Numbers are converted twice: here from the server form, and
									// again by getInternationalNumber before the lookup.
									String phoneNumber = PhoneNumberUtil.getInternationalNumberFromServer(context, groupUser);
									phoneNumberList.add(phoneNumber);
								}
							}
						}
						
						//Add all group recipients
						if(groupNameList.size() > 0){
							for(String groupName : groupNameList){
								ContactItem currentContactItem = ContactDataProvider.getInstance(context).getContactByGroupName(groupName);
								if(currentContactItem != null){
									contacts.add(currentContactItem);
								}
							}
						}
						
						//Add all phone recipients
						if(phoneNumberList.size() > 0){
							for(String phoneNumber : phoneNumberList){
								PhoneItem currentPhoneItem = PhoneDataProvider.getInstance(context).getPhoneItemByNumber(PhoneNumberUtil.getInternationalNumber(context, phoneNumber));
								if(currentPhoneItem != null){
									phones.add(currentPhoneItem);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure, such as malformed JSON or a record array with no entries, is only
				// logged. The method still returns whatever the lists held by then, often nothing.
				Logger.d("NFC_TAG|" + TAG , "Exception treating NFC : "+e.getMessage()); 
			}
		}
		
		return new Pair<ArrayList<PhoneItem>, ArrayList<ContactItem>>(phones, contacts);
	}
	

}
