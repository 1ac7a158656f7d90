/*
 * Reads rows from the threads, messages, contacts, phones, delivery and voip_session tables into
 * Pairs, item objects or lists, and writes updates and deletes back. Methods that take a Context
 * get their database from BaseDao's getReadableDatabase or getWritableDatabase; the others work on
 * an SQLiteDatabase the caller passes in, so several calls can share one open database.
 * fixInvalidPhoneNumber and fixInvalidDeliveryPhoneNumber scan every phone number and delivery
 * address, check and convert each with RecipientUtil and PhoneNumberUtil, and write changed values
 * through updatePhoneItem (which falls back to deletePhone) or updateDeliveryItem. Several queries
 * build their result list only when the first row arrives, so they return null instead of an empty
 * list when nothing matches.
 */
package com.dormeren.smartms.data.db.schema;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.dormeren.smartms.data.db.dao.BaseDao;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UpgradeDao extends BaseDao {

	/**
	 * Log tag used by every Logger call in this class.
	 */
	private static final String TAG = Logger.getTagForClass(UpgradeDao.class);

	/**
	 * Returns one (thread_id, last_message_id) pair per threads row, both read as strings. The
	 * list is created only when the first row is read, so the result is null when the table is
	 * empty or the cursor is null; callers must check for null.
	 */
	public List<Pair<String, String>> queryPairOfAllThreadIdMessageId(Context context) {
		Cursor cursor = null;
		String sql = null;

		SQLiteDatabase db = getReadableDatabase(context);

		List<Pair<String, String>> threadIdMessagePairList = null;

		sql = "select thread_id,last_message_id from threads";
		Logger.v(TAG, "queryAllPairOfThreadIdMessageId--> " + sql);
		cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				// Columns are found by name, so their order in the select does not matter; a NULL
				// last_message_id gives a pair whose second value is null.
				int threadIdColumeIndex = cursor.getColumnIndex("thread_id");
				int messageIdColumeIndex = cursor.getColumnIndex("last_message_id");

				String threadId = cursor.getString(threadIdColumeIndex);
				String lastMessageId = cursor.getString(messageIdColumeIndex);
				Pair<String, String> threadIdMessageIdPair = new Pair<String, String>(threadId, lastMessageId);

				if (threadIdMessagePairList == null) {
					threadIdMessagePairList = new ArrayList<Pair<String, String>>();
				}
				threadIdMessagePairList.add(threadIdMessageIdPair);
			}
			cursor.close();
		} else {
			Logger.w(TAG, "cursor thread id is null");
		}

		return threadIdMessagePairList;
	}

	/**
	 * Returns local_date of the message whose _id equals messageId, read as a string. An empty id,
	 * a null cursor or no matching row all give null; only the first row is read.
	 */
	public String queryMessageLocalDateById(Context context, String messageId) {
		if (!StringUtil.isEmpty(messageId)) {

			SQLiteDatabase db = getReadableDatabase(context);

			String sql = "SELECT local_date FROM messages WHERE _id=?";

			Logger.v(TAG, "queryMessageLocalDateById -->sql : " + sql);
			String[] selectionArgs = { messageId };
			Cursor cursor = db.rawQuery(sql, selectionArgs);

			if (cursor != null) {
				String localDate = null;
				if (cursor.moveToNext()) {
					int localDateIndex = cursor.getColumnIndex("local_date");
					localDate = cursor.getString(localDateIndex);
				}
				cursor.close();
				return localDate;
			}
		}
		return null;
	}

	/**
	 * Updates every threads row whose thread_id equals id, using a writable database from the
	 * Context. An empty id or null values is only logged and nothing is written; no row count is
	 * returned, unlike the overload that takes a ThreadItem.
	 */
	public void updateThread(Context context, String id, ContentValues contentValues) {
		if (StringUtil.isEmpty(id) || contentValues == null) {
			Logger.w(TAG, "Update thread with thread id as null!");
			return;
		}

		SQLiteDatabase db = getWritableDatabase(context);

		String whereClause = "thread_id=?";

		db.update("threads", contentValues, whereClause, new String[] { id });
	}

	/**
	 * Matches contacts by system_contact_id, not by _id, so every row carrying that system id gets
	 * the same values. Uses the caller's database and returns nothing.
	 */
	public void updateContact(SQLiteDatabase db, String id,
			ContentValues contentValues) {
		if (StringUtil.isEmpty(id) || contentValues == null) {
			Logger.w(TAG, "Updatecontact with contact id as null!");
			return;
		}

		String whereClause = "system_contact_id=?";

		db.update("contacts", contentValues,
				whereClause, new String[] { id });
	}
	
	/**
	 * Returns a ContactItem built from the first contacts row whose system_contact_id equals the
	 * argument, or null when no row matches. The finally block closes the cursor even when a
	 * column lookup throws.
	 */
	public ContactItem queryContactBySystemContactId(SQLiteDatabase db,String systemContactId){
		Cursor cursor = null;
		ContactItem contactItem = null;

		// Every column named here is read by name below, so a column added to ContactItem must be
		// added both here and in the reads.
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append("select ");
		sBuffer.append("system_contact_id,");
		sBuffer.append("_id,");
		sBuffer.append("display_name,");
		sBuffer.append("photo_uri,");
		sBuffer.append("version,");
		sBuffer.append("admin,");
		sBuffer.append("hidden,");
		sBuffer.append("sort_key,");
		sBuffer.append("type_mgm,");
		sBuffer.append("email,");
		sBuffer.append("position,");
		sBuffer.append("first_name,");
		sBuffer.append("group_phone_numbers,");
		sBuffer.append("last_name,");
		sBuffer.append("picture_timestamp,");
		sBuffer.append("contact_group_name,");
		sBuffer.append("contact_group_id,");
		sBuffer.append("contact_ids,");
		sBuffer.append("is_TOTR_installed,");
		sBuffer.append("is_group,");
		sBuffer.append("is_pushed");
		sBuffer.append(" from ");
		sBuffer.append("contacts");
		
		sBuffer.append(" where ");
		sBuffer.append("system_contact_id");
		sBuffer.append("=?");
		String sql = sBuffer.toString();

		Logger.v(TAG, "queryContactBySystemContactId --> " + sql);

		// an unbound parameter stays NULL, so a null id matches no row
		cursor = db.rawQuery(sql, systemContactId == null ? null : new String[] { systemContactId });
		try {

		if (cursor != null) {

			// moveToNext on a fresh cursor moves to the first row; if several rows share the
			// system id, only the first one returned by SQLite is used.
			if (cursor.moveToNext()) {
				// The first eight columns use getColumnIndexOrThrow, so a missing column raises
				// IllegalArgumentException naming it; the later ones use getColumnIndex.
				String contactId =cursor.getString(cursor
						                       .getColumnIndexOrThrow("_id"));
				
				 String SystemContactId =cursor.getString(cursor
							                       .getColumnIndexOrThrow("system_contact_id"));
				
				  String contactName = cursor.getString(cursor
						                       .getColumnIndexOrThrow("display_name"));
				  String sortKey = cursor.getString(cursor
									.getColumnIndexOrThrow("sort_key"));
				  String photoUri = cursor.getString(cursor
									.getColumnIndexOrThrow("photo_uri"));
				  String version = cursor.getString(cursor
									  .getColumnIndexOrThrow("version"));
				  int type = cursor.getInt(cursor
							                 .getColumnIndexOrThrow("type_mgm"));
				  int admin = cursor.getInt(cursor
						                    .getColumnIndexOrThrow("admin"));
				  boolean hidden;
				  // A flag is true only when the stored value is exactly 1; 0, 2 or NULL (which
				  // getInt reads as 0) all give false.
				  hidden = 1 ==   cursor.getInt(cursor
						                           .getColumnIndexOrThrow("hidden")) ? true
							: false;
				 
				  String email = cursor.getString(cursor
						           .getColumnIndex("email"));
				
				String groupPhoneNumbers = cursor.getString(cursor
						                                    .getColumnIndex("group_phone_numbers"));
				
				String position = cursor.getString(cursor
						                           .getColumnIndex("position"));
				String firstName = cursor.getString(cursor
						                            .getColumnIndex("first_name"));
			
				String lastName = cursor.getString(cursor
						                           .getColumnIndex("last_name"));
				
				// picture_timestamp and contact_group_id are read with getLong, so a NULL gives 0.
				long pictureTimeStamp = cursor.getLong(cursor.getColumnIndex("picture_timestamp"));
				
				String groupName = cursor.getString(cursor.getColumnIndex("contact_group_name"));
				
				long groupId = cursor.getLong(cursor.getColumnIndex("contact_group_id"));

				String contactIds = cursor.getString(cursor.getColumnIndex("contact_ids"));
				
				boolean totrInstalled;
	               totrInstalled = 1 == cursor.getInt(cursor
						                                .getColumnIndex("is_TOTR_installed")) ? true
							: false;
	               boolean group;
		           group = 1 == cursor.getInt(cursor
							                  .getColumnIndex("is_group")) ? true
								: false;
		          boolean isPushedFromServer = 1 ==  cursor.getInt(cursor
               .getColumnIndex("is_pushed")) ;

				    // The item is keyed by the row's system_contact_id, which equals the argument
				    // because the WHERE clause matched it; the row's own _id goes to _setId.
				    contactItem = new ContactItem( SystemContactId);
					contactItem._setAdminType(admin);
					contactItem._setContactIds(contactIds);
					contactItem._setContactName(contactName);
					contactItem._setEmail(email);
					contactItem._setFirstName(firstName);
					contactItem._setGroup(group);
					contactItem._setGroupId(groupId);
					contactItem._setGroupName(groupName);
					contactItem._setGroupPhoneNumbers(groupPhoneNumbers);
					contactItem._setHidden(hidden);
					contactItem._setId(contactId);
					contactItem._setLastName(lastName);
					contactItem._setPhotoUri(photoUri);
					contactItem._setPictureTimeStamp(pictureTimeStamp);
					contactItem._setPosition(position);
					contactItem._setPushedFromServer(isPushedFromServer);
					contactItem._setSortKey(sortKey);
					contactItem._setTotrInstalled(totrInstalled);
					contactItem._setType(type);
					contactItem._setVersion(version);
				

			}

		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contactItem;
	}

	
	/**
	 * recipientIds is a space-separated id list: each token gets its own ? and is bound as an
	 * argument. For "12 34" the array is ["12", "34"], the placeholders are "?,?" and the clause
	 * is IN (?,?). Returns (international_number, system_recipient_id) pairs, an empty list when
	 * nothing matches; recipientIds must not be null because split is called on it directly.
	 */
	public List<Pair<String, String>> queryPhoneNumberByRecipientIds(SQLiteDatabase db,
			String recipientIds) {

		List<Pair<String, String>> internationalNumberRecipientPairList = new ArrayList<Pair<String, String>>();
		String[] recipientIdArray = recipientIds.split(" ");
		StringBuilder sBuilder = new StringBuilder();
		// The first placeholder has no leading comma and each later one adds ",?", so n tokens
		// give exactly n placeholders to match the n bound arguments.
		for (int i = 0; i < recipientIdArray.length; i++) {
			if (i == 0) {
				sBuilder.append("?");
			} else {
				sBuilder.append(",");
				sBuilder.append("?");
			}
		}
		String placeholders = sBuilder.toString();
		String sql = "select international_number,system_recipient_id from phones where system_recipient_id IN ("
				+ placeholders + ")";
		// The SQL has no ORDER BY, so pair order follows whatever order SQLite returns, not the
		// order of the ids given.
		Cursor cursor = db.rawQuery(sql, recipientIdArray);
		if (cursor != null) {
			while (cursor.moveToNext()) {

				int internationColumnumeIndex = cursor
						.getColumnIndex("international_number");
				String internationalNumber = cursor
						.getString(internationColumnumeIndex);

				int recipientColumnumeIndex = cursor
						.getColumnIndex("system_recipient_id");
				String recipientId = cursor.getString(recipientColumnumeIndex);

				Pair<String, String> internationalNumberRecipientPair = new Pair<String, String>(
						internationalNumber, recipientId);
				internationalNumberRecipientPairList
						.add(internationalNumberRecipientPair);
			}

			cursor.close();

		}

		return internationalNumberRecipientPairList;

	}

	/**
	 * Returns one ThreadItem per threads row, sorted by thread_type ascending. The list is created
	 * on the first row, so the result is null when the table is empty or the cursor is null.
	 */
	public LinkedList<ThreadItem> queryAllThread(SQLiteDatabase db) {
		Cursor cursor = null;
		LinkedList<ThreadItem> threads = null;
		String sql = null;
		threads = null;

		// The projection ends at composed_avatar with no trailing comma, so the FROM clause can be
		// appended directly.
		sql = COMPLET_THREAD_PROJECTION() + " from threads order by thread_type ASC";

		Logger.v(TAG, "queryAllThread--> " + sql);
		cursor = db.rawQuery(sql, null);
		if (cursor == null) {
			Logger.i(TAG, "cursor thread id is null");
		} else {
			Logger.i(TAG, "cursor thread id is not null :" + cursor.getCount());

			while (cursor.moveToNext()) {
				if (threads == null) {
					threads = new LinkedList<ThreadItem>();
				}

				int threadIdColumeIndex = cursor
						.getColumnIndex("thread_id");
				String threadId = cursor.getString(threadIdColumeIndex);

				int systemThreadIdColumeIndex = cursor
						.getColumnIndex("system_thread_id");
				String systemThreadId = cursor.getString(systemThreadIdColumeIndex);

				// get recipient_ids
				int recipientIdsIndex = cursor
						.getColumnIndex("recipient_ids");
				String recipientIds = cursor.getString(recipientIdsIndex);

				// get group_name
				int groupNameIndex = cursor
						.getColumnIndex("group_name");
				String groupName = cursor.getString(groupNameIndex);

				// get failed_type
				int failedTypeIndex = cursor
						.getColumnIndex("failed_type");
				// getInt on a NULL column reads as 0, so failed_type, unread_count, thread_type,
				// is_business and owner default to 0.
				int failedType = cursor.getInt(failedTypeIndex);

				// get group_id
				int groupIdIndex = cursor
						.getColumnIndex("group_id");
				String groupId = cursor.getString(groupIdIndex);

				// get has_draft
				int hasDraftIndex = cursor
						.getColumnIndex("has_draft");
				boolean hasDraft = false;
				// has_draft is true only for a stored 1; any other value, including NULL, is
				// false.
				if (cursor.getInt(hasDraftIndex) == 1) {
					hasDraft = true;
				} else {
					hasDraft = false;
				}

				// get unread_count
				int mUnreadCountIndex = cursor
						.getColumnIndex("unread_count");
				int unreadCount = cursor.getInt(mUnreadCountIndex);

				// get thread_type
				int threadTypeIndex = cursor
						.getColumnIndex("thread_type");
				int threadType = cursor.getInt(threadTypeIndex);

				// get is_business
				int isBusinessIndex = cursor
						.getColumnIndex("is_business");
				int isBusiness = cursor.getInt(isBusinessIndex);

				// get owner
				int ownerIndex = cursor
						.getColumnIndex("owner");
				int owner = cursor.getInt(ownerIndex);

				// composed_avatar
				int composedAvatarIndex = cursor
						.getColumnIndex("composed_avatar");
				String composedAvatar = cursor.getString(composedAvatarIndex);

				// get_date
				int threadDateIndex = cursor
						.getColumnIndex("date");
				String date = cursor.getString(threadDateIndex);

				// get last_message_id
				int lastMessageIdIndex = cursor
						.getColumnIndex("last_message_id");
				// last_message_id is read as a long here, while queryPairOfAllThreadIdMessageId
				// reads the same column as a string.
				long lastMessageId = cursor.getLong(lastMessageIdIndex);

				// get active_group
				int activeGroupIndex = cursor
						.getColumnIndex("active_group");

				// get group_contact_ids
				int groupContactIdsIndex = cursor
						.getColumnIndex("group_contact_ids");
				String groupContactIds = cursor.getString(groupContactIdsIndex);

				// get thread_uuid
				int threadUuidIndex = cursor
						.getColumnIndex("thread_uuid");
				String threadUuid = cursor.getString(threadUuidIndex);

				// thread_id becomes the item's id and system_thread_id is kept separately through
				// _setSystemThreadId.
				ThreadItem tempThreadItem = new ThreadItem();

				tempThreadItem._setActiveGroup(cursor.getInt(activeGroupIndex) == 1 ? true : false);
				tempThreadItem._setComposedAvatar(composedAvatar);
				tempThreadItem._setDate(date);
				tempThreadItem._setFailedType(failedType);
				tempThreadItem._setGroupContactIds(groupContactIds);
				tempThreadItem._setGroupId(groupId);
				tempThreadItem._setGroupName(groupName);
				tempThreadItem._setHasDraft(hasDraft);
				tempThreadItem._setId(threadId);
				tempThreadItem._setIsBusiness(isBusiness);
				tempThreadItem._setLastMessageId(lastMessageId);
				tempThreadItem._setOwner(owner);
				tempThreadItem._setRecipientIds(recipientIds);
				tempThreadItem._setSystemThreadId(systemThreadId);
				tempThreadItem._setThreadType(threadType);
				tempThreadItem._setThreadUuid(threadUuid);
				tempThreadItem._setUnreadCount(unreadCount);

				threads.add(tempThreadItem);
			}
			
			cursor.close();
		}
		
		return threads;
	}

	/**
	 * Builds the SELECT clause with table-qualified thread columns for queryAllThread. Any column
	 * that method reads by name must be listed here.
	 */
	private  String COMPLET_THREAD_PROJECTION() {
		return "select "

				+ "threads.thread_id ,"

				+ "threads.thread_uuid ,"

				+ "threads.system_thread_id ,"

				+ "threads.last_message_id ,"

				+ "threads.recipient_ids ,"

				+ "threads.date ,"

				+ "threads.failed_type ,"

				+ "threads.has_draft ,"

				+ "threads.thread_type ,"

				+ "threads.is_business ,"

				+ "threads.owner ,"

				+ "threads.unread_count ,"

				+ "threads.group_contact_ids ,"

				+ "threads.group_name ,"

				+ "threads.group_id ,"

				+ "threads.active_group ,"

				+ "threads.composed_avatar";
	}

	/**
	 * Query all the phones of a contact
	 * 
	 * @param SysContactId
	 *            system contact id
	 * @return the list of PhoneItem
	 */
	public List<PhoneItem> queryPhonesBySystemContactId(SQLiteDatabase db,String SysContactId) {
		// The list is created on the first matching row, so the result is null, not empty, when
		// the contact has no phones or the cursor is null.
		List<PhoneItem> phoneList = null;

		String sql = "select _id,"
				+ "mgm_type,"
				+ "is_valid,"
				+ "system_contact_id,"
				+ "system_recipient_id,"
				+ "phone_type,"
				+ "device_type,"
				+ "sync,"
				+ "fqdn,"
				+ "admin,"
				+ "international_number,"
				+ "is_TOTR_installed,"
				+ "is_pushed"

				+ " from phones where "
				+ "system_contact_id=?";
		Cursor cursor = null;

		Logger.v(TAG, "queryPhonesBySysContactId--> " + sql);

		// an unbound parameter stays NULL, so a null id matches no row
		cursor = db.rawQuery(sql, SysContactId == null ? null : new String[] { SysContactId });

		if (cursor != null) {

			while (cursor.moveToNext()) {
				if (phoneList == null) {
					phoneList = new ArrayList<PhoneItem>();
				}

				// find column by index
				int idClumnIndex = cursor.getColumnIndex("_id");
				String phoneId = cursor.getString(idClumnIndex);

				// find column by index
				int mgmtypeClumnIndex = cursor
						.getColumnIndex("mgm_type");
				int mgmtype = cursor.getInt(mgmtypeClumnIndex);

				// find column by index
				int isValidPhoneClumnIndex = cursor
						.getColumnIndex("is_valid");
				// is_valid, sync, is_TOTR_installed and is_pushed all become true only when their
				// value is exactly 1.
				boolean isValidPhoneNumber = false;
				if (cursor.getInt(isValidPhoneClumnIndex) == 1) {
					isValidPhoneNumber = true;
				} else {
					isValidPhoneNumber = false;
				}

				// find column by index
				int phoneTypeClumnIndex = cursor
						.getColumnIndex("phone_type");
				int phoneType = cursor.getInt(phoneTypeClumnIndex);

				// find column by index
				int systemContactIdClumnIndex = cursor
						.getColumnIndex("system_contact_id");
				String systemContactId = cursor.getString(systemContactIdClumnIndex);

				// find column by index
				int recipientClumnIndex = cursor
						.getColumnIndex("system_recipient_id");
				cursor.getString(recipientClumnIndex);

				// find column by index
				int syncedClumnIndex = cursor
						.getColumnIndex("sync");
				boolean synced = 1 == cursor.getInt(syncedClumnIndex) ? true
						: false;

				// find column by index
				int deviceTypeClumnIndex = cursor
						.getColumnIndex("device_type");
				int deviceType = cursor.getInt(deviceTypeClumnIndex);

				// find column by index
				int fqdnClumnIndex = cursor
						.getColumnIndex("fqdn");
				String fqdn = cursor.getString(fqdnClumnIndex);

				// find column by index
				int internationalNumberClumnIndex = cursor
						.getColumnIndex("international_number");
				String internationalNumber = cursor.getString(internationalNumberClumnIndex);

				// find column by index
				int adminClumnIndex = cursor
						.getColumnIndex("admin");
				int admin = cursor.getInt(adminClumnIndex);

				// find column by index
				int totrInstalledClumnIndex = cursor
						.getColumnIndex("is_TOTR_installed");
				
				boolean totrInstalled;
						totrInstalled = 1 == cursor.getInt(totrInstalledClumnIndex)? true
								: false;
				
				int isPushedFromServerClumnIndex = cursor
						.getColumnIndex("is_pushed");
					
				boolean isPushedFromServer =   1 == cursor.getInt(isPushedFromServerClumnIndex)? true
								: false;

				// The item is filled only from the values read above; its fields follow the column
				// names one to one.
				PhoneItem phone = new PhoneItem();

				phone._setId(phoneId);
				phone._setMgmType(mgmtype);
				phone._setIsValidPhoneNumber(isValidPhoneNumber);
				phone._setPhoneType(phoneType);
				phone._setSystemContactId(systemContactId);
				phone._setDeviceType(deviceType);
				phone._setSynced(synced);
				phone._setFqdn(fqdn);
				phone._setInternationalNumber(internationalNumber);
				phone._setAdminType(admin);
				phone._setTotrInstalled(totrInstalled);
				phone._setPushedFromServer(isPushedFromServer);

				phoneList.add(phone);
			}

			cursor.close();
		}

		return phoneList;

	}
	
	
	/**
	 * Reads every phones row with select * and maps it to a PhoneItem the same way as
	 * queryPhonesBySystemContactId; columns are found by name, so their order in the table does
	 * not matter. Returns null when the table is empty; changes to the mapping should be made in
	 * both methods.
	 */
	public List<PhoneItem> queryAllPhone(SQLiteDatabase db) {
		List<PhoneItem> phoneList = null;

		String sql = "select *  from phones";
		Cursor cursor = null;

		cursor = db.rawQuery(sql, null);

		if (cursor != null) {

			while (cursor.moveToNext()) {
				if (phoneList == null) {
					phoneList = new ArrayList<PhoneItem>();
				}

				// find column by index
				int idClumnIndex = cursor.getColumnIndex("_id");
				String phoneId = cursor.getString(idClumnIndex);

				// find column by index
				int mgmtypeClumnIndex = cursor
						.getColumnIndex("mgm_type");
				int mgmtype = cursor.getInt(mgmtypeClumnIndex);

				// find column by index
				int isValidPhoneClumnIndex = cursor
						.getColumnIndex("is_valid");
				boolean isValidPhoneNumber = false;
				if (cursor.getInt(isValidPhoneClumnIndex) == 1) {
					isValidPhoneNumber = true;
				} else {
					isValidPhoneNumber = false;
				}

				// find column by index
				int phoneTypeClumnIndex = cursor
						.getColumnIndex("phone_type");
				int phoneType = cursor.getInt(phoneTypeClumnIndex);

				// find column by index
				int systemContactIdClumnIndex = cursor
						.getColumnIndex("system_contact_id");
			 String systemContactId = cursor.getString(systemContactIdClumnIndex);

				// find column by index
				int recipientClumnIndex = cursor
						.getColumnIndex("system_recipient_id");
				cursor.getString(recipientClumnIndex);

				// find column by index
				int syncedClumnIndex = cursor
						.getColumnIndex("sync");
				boolean synced = 1 == cursor.getInt(syncedClumnIndex) ? true
						: false;

				// find column by index
				int deviceTypeClumnIndex = cursor
						.getColumnIndex("device_type");
				int deviceType = cursor.getInt(deviceTypeClumnIndex);

				// find column by index
				int fqdnClumnIndex = cursor
						.getColumnIndex("fqdn");
				String fqdn = cursor.getString(fqdnClumnIndex);

				// find column by index
				int internationalNumberClumnIndex = cursor
						.getColumnIndex("international_number");
			    String internationalNumber = cursor.getString(internationalNumberClumnIndex);
				
			  
				// find column by index
				int adminClumnIndex = cursor
						.getColumnIndex("admin");
				int admin = cursor.getInt(adminClumnIndex);

				// find column by index
				int totrInstalledClumnIndex = cursor
						.getColumnIndex("is_TOTR_installed");
				
				boolean totrInstalled;
						totrInstalled = 1 == cursor.getInt(totrInstalledClumnIndex)? true
								: false;
				
				int isPushedFromServerClumnIndex = cursor
						.getColumnIndex("is_pushed");
					
				boolean isPushedFromServer =   1 == cursor.getInt(isPushedFromServerClumnIndex)? true
								: false;

				PhoneItem phone = new PhoneItem();

				phone._setId(phoneId);
				phone._setMgmType(mgmtype);
				phone._setIsValidPhoneNumber(isValidPhoneNumber);
				phone._setPhoneType(phoneType);
				phone._setSystemContactId(systemContactId);
				phone._setDeviceType(deviceType);
				phone._setSynced(synced);
				phone._setFqdn(fqdn);
				phone._setInternationalNumber(internationalNumber);
				phone._setAdminType(admin);
				phone._setTotrInstalled(totrInstalled);
				phone._setPushedFromServer(isPushedFromServer);

				phoneList.add(phone);
			}

			cursor.close();
		}

		return phoneList;

	}

	/**
	 * Returns the delivery addresses of one message, joining delivery.ref_message_id to
	 * messages._id and keeping only rows where hidden is 0, in delivery_id order. Each address
	 * goes through PhoneNumberUtil.getInternationalNumber before it is added. The list is created
	 * up front, so an empty id or no match gives an empty list rather than null.
	 */
	public List<String> queryAllMessageDeliveryAddressByMessageId(Context context,SQLiteDatabase db,
			String messageId) {

		List<String> addressList = new ArrayList<String>();

		if (!StringUtil.isEmpty(messageId)) {
			String sql = "SELECT address"
					+ " FROM delivery , "
					+ "messages WHERE "
					+ "ref_message_id=?" + " and ref_message_id"
					+ "=_id and "
					+ "hidden = "
					+ "0 order by "
					+ "delivery_id ASC";

			Logger.v(TAG, "queryAllMessageDeliveryByMessageId--> " + sql);
			String[] selectionArgs = { messageId };
			Cursor cursor = db.rawQuery(sql, selectionArgs);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					int addressColumnumeIndex = cursor
							.getColumnIndex("address");
					String address = cursor.getString(addressColumnumeIndex);
					address = PhoneNumberUtil.getInternationalNumber(context,
							address);
					addressList.add(address);
				}

				cursor.close();

			}
		}

		return addressList;
	}

	/**
	 * Updates the threads row whose thread_id equals the item's id and returns the row count from
	 * SQLiteDatabase.update. A null item or empty values returns 0 without writing, the same value
	 * as an update that matched nothing.
	 */
	public long updateThread(SQLiteDatabase db,ThreadItem item,
			ContentValues values) {
		if (item == null) {
			Logger.w(TAG, "updateThread : null threadItem");
			return 0;
		} else if (values == null || values.size() == 0) {
			Logger.w(TAG, "updateThread : value empty");
			return 0;
		} else {
			String whereClause = "thread_id=?";
			return db.update("threads",
					values, whereClause, new String[] { String.valueOf(item.getId()) });
		}
	}

	/**
	 * Returns (message_type, box_type) of the first message whose _id equals messageId, or null
	 * for an empty id, a null cursor or no row; a NULL column reads as 0.
	 */
	public Pair<Integer, Integer> queryMessageTypeAndBoxTypeById(SQLiteDatabase db,String messageId) {
		if (!StringUtil.isEmpty(messageId)) {

			String sql = "SELECT message_type"
					+ ",box_type FROM "
					+ "messages WHERE "
					+ "_id=?";

			Logger.v(TAG, "queryMessageById -->sql : " + sql);
			String[] selectionArgs = { messageId };
			Cursor cursor = db.rawQuery(sql, selectionArgs);

			if (cursor != null) {
				Pair<Integer, Integer> pair = null;
				if (cursor.moveToNext()) {
					int messagetypeIndex = cursor
							.getColumnIndex("message_type");
					int messagetype = cursor.getInt(messagetypeIndex);

					int boxtypeIndex = cursor
							.getColumnIndex("box_type");
					int boxtype = cursor.getInt(boxtypeIndex);
					pair = new Pair<Integer, Integer>(messagetype,
									boxtype);
				}
				cursor.close();
				return pair;
			}
		}
		return null;
	}
	
	/**
	 * Checks every phones row and rewrites international_number in three cases. A value that
	 * RecipientUtil does not treat as numeric but starts with "+" is written back with its plus
	 * signs removed. A numeric value that PhoneNumberUtil accepts is replaced by its
	 * getInternationalNumber form when that differs. A numeric value it rejects is retried without
	 * plus signs and written only if it then passes.
	 */
	public void fixInvalidPhoneNumber(Context context,SQLiteDatabase db){

		String sql = "SELECT _id,international_number FROM phones";

		Logger.v(TAG, "queryPhoneIdNumberMap -->sql : " + sql);
		String[] selectionArgs = null;
		// Updates and deletes run on the same table while this cursor is still open over it.
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				int idColumnumeIndex = cursor
						.getColumnIndex("_id");
				String id = cursor.getString(idColumnumeIndex);
				int phoneNumberColumnumeIndex = cursor
						.getColumnIndex("international_number");
				String phoneNumber = cursor
						.getString(phoneNumberColumnumeIndex);
				
				if(!StringUtil.isEmpty(phoneNumber)){
					if(!RecipientUtil.isNumericRecipientNumbers(phoneNumber)){
						//+号问题
						if(phoneNumber.startsWith("+")){
							// replace removes every "+", not only the leading one: "+1+2" becomes
							// "12".
							phoneNumber = phoneNumber.replace("+", "");
							updatePhoneItem(db,id, phoneNumber);
						 }
					}else{
						if(PhoneNumberUtil.isValidPhoneNumber(context, phoneNumber)){
							String newNumber = PhoneNumberUtil.getInternationalNumber(context, phoneNumber);
							// The write is skipped when conversion leaves the number unchanged, so
							// already normalised rows are not touched.
							if(!phoneNumber.equals(newNumber)){
								updatePhoneItem(db,id, newNumber);
							}
						}else { //+号的丢失
							phoneNumber = phoneNumber.replace("+", "");
							if(PhoneNumberUtil.isValidPhoneNumber(context, phoneNumber)){
								String newNumber = PhoneNumberUtil.getInternationalNumber(context, phoneNumber);
								// Here the converted number is written even if it equals the
								// original, because the stripped value was already a change.
								updatePhoneItem(db,id, newNumber);
							}
						}
					}
				}
			}
			cursor.close();
		}
	}

	/**
	 * Applies the same three-case rewrite to delivery.address, keyed by delivery_id. Unlike the
	 * phones path, an update that throws here is not caught, so it ends the scan and leaves the
	 * cursor open.
	 */
	public void fixInvalidDeliveryPhoneNumber(Context context,SQLiteDatabase db){

		String sql = "SELECT delivery_id,address FROM delivery";

		Logger.v(TAG, "fixInvalidDeliveryPhoneNumber -->sql : " + sql);
		String[] selectionArgs = null;
		Cursor cursor = db.rawQuery(sql, selectionArgs);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				int idColumnumeIndex = cursor
						.getColumnIndex("delivery_id");
				String id = cursor.getString(idColumnumeIndex);
				int phoneNumberColumnumeIndex = cursor
						.getColumnIndex("address");
				String phoneNumber = cursor
						.getString(phoneNumberColumnumeIndex);
				
				if(!StringUtil.isEmpty(phoneNumber)){
					if(!RecipientUtil.isNumericRecipientNumbers(phoneNumber)){
						//+号问题
						if(phoneNumber.startsWith("+")){
							// As in the phones path, every plus sign is removed and the stripped
							// address is written without a validity check.
							phoneNumber = phoneNumber.replace("+", "");
							updateDeliveryItem(db,id, phoneNumber);
						 }
					}else{
						if(PhoneNumberUtil.isValidPhoneNumber(context, phoneNumber)){
							String newNumber = PhoneNumberUtil.getInternationalNumber(context, phoneNumber);
							if(!phoneNumber.equals(newNumber)){
								updateDeliveryItem(db,id, newNumber);
							}
						}else{
							//+号的丢失
							phoneNumber = phoneNumber.replace("+", "");
							if(PhoneNumberUtil.isValidPhoneNumber(context, phoneNumber)){
								String newNumber =PhoneNumberUtil.getInternationalNumber(context, phoneNumber);
								updateDeliveryItem(db,id, newNumber);
							}
						}
					} 
			}
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes one international_number value; an empty number is skipped. If updatePhone throws any
	 * Exception, the phone row is deleted instead, so a number that cannot be stored removes that
	 * phone entirely.
	 */
	private void updatePhoneItem(SQLiteDatabase db,String id,String phoneNumber){
		if(!StringUtil.isEmpty(phoneNumber)){
			ContentValues values = new ContentValues();
			values.put("international_number",phoneNumber);
			try {
				updatePhone(id, values,db);
			} catch (Exception e) {
				// the phone could not be updated, drop it
				deletePhone(db,id);
		    }
	    }
		
 }
	
	/**
	 * Writes one delivery address by delivery_id; an empty number is skipped and exceptions from
	 * update pass to the caller.
	 */
	private void updateDeliveryItem(SQLiteDatabase db,String id,String phoneNumber){
		
			if(!StringUtil.isEmpty(phoneNumber)){
				ContentValues values = new ContentValues();				
				values.put("address",phoneNumber);
				String whereClause = "delivery_id=?";
				// an unbound parameter stays NULL, so a null id matches no row
				db.update("delivery", values, whereClause, id == null ? null : new String[] { id });
				
		    }
			
	 }
	
	/**
	 * Delete a phone of contact
	 * 
	 * @param id
	 *            phone id
	 */
	public  long deletePhone(SQLiteDatabase db,String id) {

		long rows = -1;

		if (id == null) {
			Logger.v(TAG, "item is null can not be deleted");
		} else {
			String whereClause = "_id=?";

			if (!TextUtils.isEmpty(id)) {
				String[] whereArgs = new String[] { id };
				rows = db.delete("phones",
						whereClause, whereArgs);
			} else {
				Logger.e(TAG, "Delete phoneItem fails (no id) " + id);
			}

		}

		return rows;
	}
	
	/**
	 * Update a phone of contact
	 * 
	 * @param id
	 *            phone id
	 */
	public long updatePhone(String id,ContentValues values,SQLiteDatabase db){
		if (id == null) {
			Logger.d(TAG, "updatePhone : phone is empty");
			return 0;
		} else {
			if (values == null || values.size() == 0) {
				Logger.d(TAG, "updatePhone : values empty");
				return 0;
			} else {
				String whereClause = "_id=?";
				return db.update("phones", values,
						whereClause, new String[] { id });
			}
		}
	}
	
	/**
	 * Returns sw_to from the voip_session row for the message with the latest receive_call_time;
	 * ORDER BY DESC with LIMIT 1 picks that single row. Null when the id is empty, no session
	 * exists or the value is NULL.
	 */
	public String queryLastVoipSwtoByMessageId(SQLiteDatabase db,String _msgId) {
		String swTo =  null;

		if (StringUtil.isEmpty(_msgId)) {
			Logger.d(TAG, "queryLastVoipSessionByMessageId : messageId is empty");
		} else {
			
			String sql = "SELECT sw_to"
					+ " FROM voip_session"
					+ " WHERE ref_message_id"
					+ "=? ORDER BY "
					+ "receive_call_time"
					+" DESC "+" LIMIT 1 ";
	
			Logger.v(TAG, "queryLastVoipSessionByMessageId--> " + sql);
			String[] selectionArgs = { _msgId };
			Cursor cursor = db.rawQuery(sql,
					selectionArgs);
	
			if (cursor != null) {
				if (cursor.moveToNext()) {
					
					int swtoIndex = cursor
							.getColumnIndex("sw_to");
					swTo = cursor.getString(swtoIndex);
				}
				cursor.close();

			}
		}

		return swTo;
	}
	
	/**
	 * Deletes the threads rows with this thread_id and returns the count; an empty or null id
	 * returns -1 without deleting. Only the threads table is touched here.
	 */
	public long deleteThread(SQLiteDatabase db,String threadId) {
		if (TextUtils.isEmpty(threadId)) {
			Logger.d(TAG, "deleteThread : threadId is empty or null");
			return -1;
		} else {
			String whereClause = "thread_id=?";

			return db.delete("threads",
					whereClause, new String[] { threadId });
		}

	}

}
