/*
 * Provides one shared access point to the device's system contacts, phone numbers, SMS, MMS and
 * conversation threads. Most reads pass straight to five DAO objects, which are built once inside
 * a lazily created singleton that holds the application context. Lookups that take a list of
 * system contact ids split it into chunks of at most 501 ids and merge each chunk's result. Writes
 * to the SMS store run only when SmartMsApplication reports isSmsEnabledApp as true. Contact
 * writes add or delete Data rows whose DATA6 column holds the literal tag "SmartMS", or insert
 * whole new contacts built from a vCard attachment.
 */
package com.dormeren.smartms.data.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseArray;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.db.dao.SysContactDao;
import com.dormeren.smartms.data.db.dao.SysMmsDao;
import com.dormeren.smartms.data.db.dao.SysPhoneDao;
import com.dormeren.smartms.data.db.dao.SysSmsDao;
import com.dormeren.smartms.data.db.dao.SysThreadDao;
import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactInfo;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.SystemSmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide facade over the system content providers; obtain it through getInstance, since the
 * constructor is private.
 */
public class SystemDataProvider {

	private static final String TAG = Logger
			.getTagForClass(SystemDataProvider.class);

	/**
	 * Declared volatile so that the double-checked locking in getInstance never lets another
	 * thread see a partly built instance.
	 */
	private static volatile SystemDataProvider mInstance;
	/**
	 * Holds the application context passed in by getInstance, so the singleton never keeps an
	 * Activity alive; every method that ignores its own context argument uses this one instead.
	 */
	private Context mContext;

	private SysContactDao mSysContactDao;
	private SysPhoneDao mSysPhoneDao;
	private SysSmsDao mSysSmsDao;
	private SysMmsDao mSysMmsDao;
	private SysThreadDao mSysThreadDao;

	/**
	 * Builds the five DAOs once; each method below delegates to one of them and passes in a
	 * context.
	 */
	private SystemDataProvider(Context context) {
		super();
		mContext = context;

		mSysContactDao = new SysContactDao();
		mSysPhoneDao = new SysPhoneDao();
		mSysSmsDao = new SysSmsDao();
		mSysMmsDao = new SysMmsDao();
		mSysThreadDao = new SysThreadDao();
	}

	/**
	 * Only the first call's context matters; later calls return the existing instance and ignore
	 * their argument, apart from calling nothing on it.
	 */
	public static SystemDataProvider getInstance(Context context) {
		if (mInstance == null) {
			synchronized (SystemDataProvider.class) {
				if (mInstance == null) {
					mInstance = new SystemDataProvider(
							context.getApplicationContext());
				}
			}
		}
		return mInstance;
	}

	/**
	 * Retrieve MGM column raw from system
	 * 
	 * @param sysContactId
	 * @return
	 */
	public List<String> getMgmColumnInSystem(String sysContactId) {
		return mSysContactDao.getMgmColumnInSystem(mContext, sysContactId);
	}

	/**
	 * Walks every phone row whose number matches and returns the first contact that resolves from
	 * a non-empty system contact id. It returns null when no phone row matches or none of the ids
	 * resolves, so the result depends on the order the DAO returns the rows in.
	 */
	public ContactItem getRecentContactForPhone(String number) {
		ContactItem contact = null;

		List<PhoneItem> sysPhones = mSysPhoneDao.queryPhonesByNumber(mContext,
				number);

		if (sysPhones != null && sysPhones.size() > 0) {
			for (PhoneItem sysPhone : sysPhones) {
				if (sysPhone != null) {
					String sysContactId = sysPhone.getSystemContactId();
					if (!StringUtil.isEmpty(sysContactId)) {
						contact = mSysContactDao.queryContactsBySystemId(
								mContext, sysContactId, false);
						if (contact != null) {
							return contact;
						}
					}
				}
			}
		}

		return contact;
	}

	/*
	 * Converts the system recipient ids into the ordered phone numbers they
	 * stand for, put together into one string
	 */
	public String getOrdredNumbersFromRecipients(String recipients) {

		return mSysPhoneDao.convertSystemRecipientToNumbers(mContext,
				recipients);
	}

	/**
	 * Add Mgm columns in system
	 * 
	 * @param list
	 */
	public void addMgmColumnInSystem(List<PhoneItem> list) {
		// A null or empty list returns early, so no inserts or version updates take place.
		if (list == null || list.size() == 0) {
			Logger.d(TAG, "setMgmInSystem : list is empty");
			return;
		}

		ContentResolver mResolver = mContext.getContentResolver();

		List<String> sysContactIdListToUpdate = null;

		for (int i = 0; i < list.size(); i++) {
			PhoneItem item = list.get(i);

			String currentNumber = item.getInternationalNumber();
			String sysContactId = item.getSystemContactId();

			// The id must parse as a long, and negative ids are skipped; only a non-negative raw
			// contact id gets a tagged row.
			if (!StringUtil.isEmpty(sysContactId)
					&& (!StringUtil.isEmpty(sysContactId) && Long
							.valueOf(sysContactId) >= 0)) {

				// Reads the numbers already stored in this contact's tagged rows, so the same
				// number is not inserted twice.
				List<String> mgmColumns = getMgmColumnInSystem(sysContactId);

				// A null result from the DAO skips the insert, as does an empty current number.
				if (!StringUtil.isEmpty(currentNumber) && mgmColumns != null
						&& !mgmColumns.contains(currentNumber)) {
					// Each tagged row is an IM data row with a custom protocol, the "SmartMS" tag
					// in DATA6 and the number in DATA1, attached to the raw contact;
					// deleteMgmColumnInSystem later finds it by that tag.
					ContentValues values = new ContentValues();
					values.put(ContactsContract.Data.DATA6, "SmartMS");
					values.put(ContactsContract.Data.DATA1, currentNumber);
					values.put(ContactsContract.Data.RAW_CONTACT_ID, sysContactId);
					values.put(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

					values.put(ContactsContract.Data.DATA5, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);

					// Each row is inserted with its own provider call rather than as part of a
					// batch.
					mResolver.insert(ContactsContract.Data.CONTENT_URI, values);

					// The list is created only once the first insert happens, so a null list below
					// means nothing changed. A contact that gains two numbers is added twice.
					if (sysContactIdListToUpdate == null) {
						sysContactIdListToUpdate = new ArrayList<String>();
					}
					sysContactIdListToUpdate.add(sysContactId);
				}
			}
		}

		// Re-reads the changed contacts from the system and copies their current version into the
		// local contact records, so a later version comparison does not treat this app's own IM
		// edit as an outside change.
		if (sysContactIdListToUpdate != null) {
			Logger.d(TAG,
					"Update local contact version from system due to IM field update");
			List<ContactItem> systemContacts = mSysContactDao.queryContactsByIds(
					mContext, sysContactIdListToUpdate, true);

			HashMap<ContactItem, ContentValues> transactions = new HashMap<ContactItem, ContentValues>();
			for (ContactItem systemContactItem : systemContacts) {
				ContentValues values = new ContentValues();
				values.put("version",
						systemContactItem.getVersion());
				transactions.put(systemContactItem, values);
			}
			BulkTransactionHelper.updateContactsBulkMode(mContext,
					transactions);
		}
	}

	/**
	 * Handle contact change
	 * 
	 * @param sysContactIdList
	 */
	public void handleMgmContactChange(List<String> sysContactIdList) {
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		// - - - remove the mgm column for each one of those contacts
		// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
		for (String sysContactId : sysContactIdList) {
			// String concatenation turns a null element into the text "null" instead of passing
			// null on.
			deleteMgmColumnInSystem(sysContactId + "");
		}
	}

	public Map<String, List<PhoneItem>> getSystemContactIdAndPhone() {

		return mSysPhoneDao.queryMapBySysContactIdPhone(mContext);
	}

	// -----------------------------------------------
	// ----------------- fon contact
	// -----------------------------------------------

	public List<ContactItem> getSystemContact(Context context,
			List<String> contactsIds) {

		// Loads contacts in chunks of 501 ids. For 1200 ids the chunks are ids 0 to 500, 501 to
		// 1001 and 1002 to 1199. An empty list still makes one DAO call with that empty list.
		List<ContactItem> itemList = null;
		int start = 0;
		final int step = 500;// contacts are loaded in chunks
		int end = 0;
		int size = 0;

		if (contactsIds == null) {
			return null;
		}

		size = contactsIds.size();
		Logger.d(TAG, " sync contact  size " + size);

		// When the whole list fits into one chunk, it is passed as is and subList is not used.
		do {
			end = start + step;
			end = end > size - 1 ? (size - 1) : end; // keep the last index
														// inside the list

			List<String> itemsToSync = ((start == 0) && (end == size - 1)) ? contactsIds
					: contactsIds.subList(start, end + 1);

			List<ContactItem> tmpItemList_contactItems = mSysContactDao
					.getAllContactsFromSystem(context, itemsToSync);

			// A chunk that returns null is skipped, and the method returns null when every chunk
			// did.
			if (tmpItemList_contactItems != null) {
				if (itemList == null)
					itemList = new ArrayList<ContactItem>();
				itemList.addAll(tmpItemList_contactItems);
			}

			// The next chunk starts just after the last index used, so no id is read twice; the
			// loop ends once start passes the last index.
			start = end + 1;

		} while (start < size);

		return itemList;

	}

	/**
	 * get system contact by its id
	 * 
	 * @return
	 */
	public ContactItem getSystemContact(Context context,
			String systemContactId, boolean updateMGMType) {
		// A null id returns null without any query; updateMGMType is passed on to the DAO
		// unchanged.
		return (systemContactId == null) ? null : mSysContactDao
				.queryContactsBySystemId(context, systemContactId, updateMGMType);
	}

	public Map<String, String> getSystemVersionMap() {

		return mSysContactDao.queryVersionMap(mContext);
	}

	/**
	 * Uses the same 501-id chunking as getSystemContact, but queries through queryContactsByIds
	 * with the given MGM-type flag.
	 */
	public List<ContactItem> getContactsByIds(List<String> mContactsIds,
			boolean updateMgmType) {

		List<ContactItem> itemList = null;
		int start = 0;
		final int step = 500;// contacts are loaded in chunks
		int end = 0;
		int size = 0;

		if (mContactsIds == null) {
			return null;
		}

		size = mContactsIds.size();
		Logger.d(TAG, " sync contact  size " + size);

		do {
			end = start + step;
			end = end > size - 1 ? (size - 1) : end; // keep the last index
														// inside the list

			List<String> itemsToSync = ((start == 0) && (end == size - 1)) ? mContactsIds
					: mContactsIds.subList(start, end + 1);

			List<ContactItem> tmpItemList_contactItems = mSysContactDao
					.queryContactsByIds(mContext, itemsToSync, updateMgmType);

			if (tmpItemList_contactItems != null) {
				if (itemList == null)
					itemList = new ArrayList<ContactItem>();
				itemList.addAll(tmpItemList_contactItems);
			}

			start = end + 1;

		} while (start < size);

		return itemList;

	}

	/**
	 * Get the phone list of a system contact
	 * 
	 * @param systemContactId
	 * @return
	 */

	public List<PhoneItem> getSystemPhoneByContactId(String systemContactId) {

		return mSysPhoneDao.queryPhonesBySysContactId(mContext, systemContactId);
	}

	/**
	 * Delete MGM column in system when the contactId is provided
	 * 
	 * @param sysContactId
	 */
	public void deleteMgmColumnInSystem(String sysContactId) {

		Logger.d(TAG, "Mgm Column deleted on sysContactId = " + sysContactId);
		// The selection matches tagged rows of one raw contact. The tag is written into the text,
		// and the id is bound through the ? placeholder.
		StringBuffer updates = new StringBuffer();

		updates.append(ContactsContract.Data.DATA6).append(" ='")
				.append("SmartMS").append("' AND ")
				.append(ContactsContract.Data.RAW_CONTACT_ID).append("=?");

		ContentResolver mResolver = mContext.getContentResolver();
		mResolver.delete(ContactsContract.Data.CONTENT_URI, updates.toString(),
				new String[] { String.valueOf(sysContactId) });
	}

	/**
	 * Removes every "SmartMS"-tagged data row across all contacts at once and logs how many rows
	 * the provider reports as deleted.
	 */
	public void deleteAllMgmColumnInSystem() {

		StringBuffer updates = new StringBuffer();

		updates.append(ContactsContract.Data.DATA6).append(" ='")
				.append("SmartMS").append("'");

		ContentResolver mResolver = mContext.getContentResolver();

		String where = updates.toString();
		int numberOfDeletedMGM = mResolver.delete(
				ContactsContract.Data.CONTENT_URI, where, null);

		Logger.d(TAG, "deleted raw   = " + numberOfDeletedMGM);
	}

	// --phone

	/**
	 * get list off the phone conatcts in the system
	 * 
	 * @param context
	 */
	public List<PhoneItem> getAllSysPhone(Context context) {

		return mSysPhoneDao.queryListOfAll(context);
	}

	/**
	 * The SYStem contacts table contains multiple phones owned by one contact.
	 * On the other hand, the Phone table contains one phone per record and the
	 * recipientId refrence to the > SHORT NOTE < address table where all the
	 * phone numbers are stored with RecipientId as primary key
	 * 
	 * @param context
	 * @return
	 */
	public Map<String, String> getAllPhoneOfSysMsgRecipents(Context context) {

		return mSysPhoneDao.queryMapOfMsgRecipents(context);
	}

	public Map<String, String> getAllPhoneOfSystemMsgRecipentsAddress(
			Context context) {
		return mSysPhoneDao.queryMapOfMsgRecipentIdAddress(context);
	}

	public String getSystemRecipientIdByNumber(String number) {
		return mSysPhoneDao.queryRecipientIdByNumber(mContext, number);
	}

	/**
	 * The context argument is not used; the query runs with the singleton's application context.
	 */
	public HashSet<String> getAllPhoneOfSystemMsgAddress(Context context) {
		return mSysPhoneDao.queryListAddressHaveSMS(mContext);
	}

	/**
	 * The SYStem contacts table contains multiple phones owned by one contact.
	 * On the other hand, the Phone table contains one phone per record. again
	 * here I have the phone number and contact name togather
	 * 
	 * @param context
	 * @return
	 */
	public Cursor getCursorOfAllSysPhone(Context context) {
		return mSysPhoneDao.queryCursortOfAllPhone(context);
	}

	/**
	 * get list off the phone conatcts in the system by contactIds
	 * 
	 * @param context
	 */
	public List<PhoneItem> getAllSysPhonesBySysContactIds(Context context,
			List<String> mContactsIds) {

		// Same 501-id chunking; the phone rows of all chunks are merged into one list, which stays
		// null if every chunk returns null.
		List<PhoneItem> itemList = null;
		int start = 0;
		final int step = 500;
		int end = 0;
		int size = 0;

		if (mContactsIds == null) {
			return null;
		}

		size = mContactsIds.size();
		Logger.d(TAG, " sync contact  size " + size);

		do {
			end = start + step;
			end = end > size - 1 ? (size - 1) : end;

			List<String> itemsToSync = ((start == 0) && (end == size - 1)) ? mContactsIds
					: mContactsIds.subList(start, end + 1);

			List<PhoneItem> tmpItemList_contactItems = mSysPhoneDao
					.queryPhonesBySysContactIds(context, itemsToSync);

			if (tmpItemList_contactItems != null) {
				if (itemList == null)
					itemList = new ArrayList<PhoneItem>();
				itemList.addAll(tmpItemList_contactItems);
			}

			start = end + 1;

		} while (start < size);

		return itemList;
	}

	/**
	 * Having a recipientId the function will return a phone number associated
	 * with this recipientId in the > SHORT NOTE < address table
	 * 
	 * @param context
	 * @param recipientId
	 * @return
	 */
	public String getSystemNumberByRecipientId(Context context,
			String recipientId) {
		return mSysPhoneDao.queryNumberByRecipientId(context, recipientId);

	}

	/**
	 * get map of the phone conatcts in the system by contactIds
	 * 
	 * @param context
	 */
	public Map<String, List<PhoneItem>> getAllPhonesSysToMapBySysContactIds(
			Context context, List<String> mContactsIds) {

		// Merges each chunk's id-to-phones map into one map. A key found in a later chunk replaces
		// the earlier entry. For non-null input the result is never null, even when the list is
		// empty.
		Map<String, List<PhoneItem>> itemList = null;
		int start = 0;
		final int step = 500;
		int end = 0;
		int size = 0;

		if (mContactsIds == null) {
			return null;
		}

		size = mContactsIds.size();
		Logger.d(TAG, " sync contact  size " + size);

		do {
			end = start + step;
			end = end > size - 1 ? (size - 1) : end;

			List<String> itemsToSync = ((start == 0) && (end == size - 1)) ? mContactsIds
					: mContactsIds.subList(start, end + 1);

			if (itemList == null)
				itemList = new HashMap<String, List<PhoneItem>>();
			itemList.putAll(mSysPhoneDao.queryMapBySysContactIds(context,
					itemsToSync));

			start = end + 1;

		} while (start < size);

		return itemList;

	}

	// ----------------- for address add button
	/*
	 * Inserts the phone number into the address book through an intent, either
	 * in insert-or-edit mode (0) or in create mode (1)
	 */
	public static void addContactToAdressBook(String phone, Context context,
			int method) {

		// A method value other than 0 or 1 matches no case, so no intent is sent.
		Intent myIntent;

		switch (method) {
		case 0:
			// --1 --edit mode
			myIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);

			myIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			// Insert-or-edit needs a MIME type instead of a data URI, so the contacts app can
			// offer to pick an existing contact or create a new one.
			myIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			context.startActivity(myIntent);
			break;

		case 1:
			// --2 --Create mode

			myIntent = new Intent(Intent.ACTION_INSERT,
					ContactsContract.Contacts.CONTENT_URI);
			myIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
			context.startActivity(myIntent);

			break;
		}

	}

	/**
	 * get system sms list
	 * 
	 * @return
	 */

	public List<SystemSmsMessage> getListOfAllSysSMS() {

		return mSysSmsDao.queryListOfAll(mContext);
	}

	public List<SystemSmsMessage> getSMSByThreadId(String systemThreadId) {

		return mSysSmsDao.querySystemMessageByThreadId(mContext, systemThreadId);
	}

	public List<BaseMessage> getSysMessageListFromDate(String dateStr) {

		return mSysSmsDao.queryListFromDate(mContext, dateStr);
	}

	/**
	 * get system sms list
	 * 
	 * @return
	 */
	public SparseArray<SystemSmsMessage> getArrayOfAllSystemSms() {

		return mSysSmsDao.queryArrayOfAllSystemSms(mContext);
	}

	/**
	 * get system MMS list
	 * @return
	 */

	public List<MmsMessage> getListOfAllSystemMMS() {

		return mSysMmsDao.queryListOfAll(mContext);

	}

	public List<MmsMessage> getMMSByThreadId(String systemThreadId) {

		return mSysMmsDao.queryMMSByThreadId(mContext, systemThreadId);
	}

	/**
	 * Returns the URI of the inserted sent message, or null without writing when the app's SMS
	 * check fails.
	 */
	public Uri addSms(SmsMessage sms, String address, int status) {

		// Add the message to system db
		if (SmartMsApplication.getInstance().isSmsEnabledApp()) {
			return mSysSmsDao.insertSentSms(mContext, sms, address, status);
		}
		return null;
	}

	/**
	 * get cursor of the system threads
	 * 
	 * @return
	 */
	public Cursor getSystemThreadCursor() {

		return mSysThreadDao.queryCursorOfAll(mContext);
	}
	
	public List<ThreadItem> getAllSystemThreads() {
		// Passes -1 as the limit, where getSystemThreads passes the caller's limit.
		return mSysThreadDao.queryListOfAll(mContext, -1, false);
	}

	/**
	 * get system sms thread list
	 * 
	 * @param limit
	 * @return
	 */
	public List<ThreadItem> getSystemThreads(int limit) {

		return mSysThreadDao.queryListOfAll(mContext, limit, false);
	}

	/**
	 * get Thread Id and create one if not exist for set of recipients
	 * 
	 * @param recipients
	 * @return
	 */
	public String getOrCreateSysThreadId(Set<String> recipients) {

		// Adds one "recipient" query parameter per address to the SysDB thread URI, and reads the
		// "_id" column of the first row as the thread id.
		Uri.Builder uriBuilder = SysDB.canonicalAddressesExtraUriSms
				.buildUpon();

		for (String recipient : recipients) {
			uriBuilder.appendQueryParameter("recipient", recipient);
		}

		Uri uri = uriBuilder.build();
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[] { "_id" },
				null, null, null);

		// there exist a thread for this recipient
		String systemThreadId = null;
		// A null cursor leaves the result null; otherwise the cursor is closed after the id is
		// read.
		if (cursor != null) {
			cursor.moveToFirst();
			systemThreadId = cursor.getString(0);
			cursor.close();
		}

		return systemThreadId;
	}

	/**
	 * This is where to mark sms as read when a conversation is opened
	 * 
	 * @param sysThreadId
	 */
	public void markMessagesAsReadByThreadId(String sysThreadId) {

		// When the SMS check fails, this does nothing and gives no sign to the caller.
		if (SmartMsApplication.getInstance().isSmsEnabledApp()) {
			mSysSmsDao.markMessagesAsReadByThreadId(mContext, sysThreadId);
		}
	}

	/**
	 * Mark a single system message as read
	 * 
	 * @param systemMessageId
	 */
	public void markMessageAsRead(String systemMessageId) {

		if (SmartMsApplication.getInstance().isSmsEnabledApp()) {
			mSysSmsDao.markMessageAsRead(mContext, systemMessageId);
		}
	}

	// delete Thread
	public void deleteThread(Context context, String sysThreadId) {
		// The context argument is not used; the DAO gets the singleton's context, and nothing
		// happens unless the SMS check passes.
		if (SmartMsApplication.getInstance().isSmsEnabledApp()) {
			mSysThreadDao.deleteThread(mContext, sysThreadId);
		}
	}
	
	/**
	 * Insert contact to the system
	 * @param vCardItem
	 * @return
	 */
	public boolean insertContact(VCardAttachment vCardItem)
	{
		
		if (vCardItem == null) {
			Logger.d(TAG, "insertContact => vcart item is empty");
			return false;
		} else {

			byte[] photoBytes = null;

			// A photo path that fails to decode gives a null bitmap, and the contact is then added
			// without a photo row.
			if (!StringUtil.isEmpty(vCardItem.getContactPhotoUri())) {
				Bitmap bitmap = BitmapFactory.decodeFile(vCardItem.getContactPhotoUri());
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// Compresses the bitmap as JPEG at quality 100 to get the bytes stored in the
					// photo row.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					photoBytes = stream.toByteArray();
				}
			}
			// Wraps each mobile number from the vCard in a PhoneItem; a null number list gives no
			// phone rows.
			List<PhoneItem> phones = new ArrayList<PhoneItem>();
			List<String> contacts = vCardItem.getContactMobileNumberList();
			if(contacts != null){
				for(String contact : contacts){
					PhoneItem phoneNumberItem = new PhoneItem();
					phoneNumberItem
							._setInternationalNumber(contact);
					phones.add(phoneNumberItem);
				}
			}
			
			// The batch runs in order. Operation 0 inserts a raw contact with no account, and
			// every later row uses a back-reference to index 0 to take that new raw contact id, so
			// the raw contact insert must stay first.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

			ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.build());

			// The display name row is always added, even when the vCard name is null.
			ops.add(ContentProviderOperation
					.newInsert(
							Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data"))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							vCardItem.getContactName())
					.build());

			// Each number becomes a phone row typed as work mobile. StructuredName.DISPLAY_NAME is
			// the generic DATA1 column, the same column that Phone.NUMBER names, so the value
			// lands in the phone number field.
			for(PhoneItem phone : phones){

				ops.add(ContentProviderOperation
						.newInsert(
								Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data"))
						.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
								phone.getInternationalNumber())
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
								ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE)
						.build());
			}
			// The email row is added even when the vCard has no email, and is typed as work email.
			ops.add(ContentProviderOperation
					.newInsert(
							Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "data"))
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, vCardItem.getContactEmail())
					.withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
					.build());

			// Here too DISPLAY_NAME is DATA1, which for an organization row is the company column;
			// the job title goes into the title column.
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							vCardItem.getContactCompany())
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
							vCardItem.getContactJobTitle())
					.build());
			// The photo row is added only when the photo decoded into bytes above.
			if(photoBytes!=null){
				ops.add(ContentProviderOperation.newInsert(
						ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes)
						.build());
			}
			
			// Ask the Contact provider to create a new contact
			try {
				// Applies all operations in one batch and counts any non-empty result array as
				// success. An exception, such as a provider or permission failure, returns false.
				ContentProviderResult[] contactProviderResult = mContext
						.getContentResolver().applyBatch(ContactsContract.AUTHORITY,
								ops);

				if (contactProviderResult.length >0) {
					return true;
				}
			} catch (Exception e) {
				return false;

			}

		}
		// Reached only when the batch returned an empty result array.
		return false;
	}
	
	/**
	 * Delegates to the contact DAO, which resolves the contact details for the given item.
	 */
	public ContactInfo getContactInfoFromSystem(ContactItem contact)
	{
		return mSysContactDao.queryContactInfo(mContext, contact);
	}
}
