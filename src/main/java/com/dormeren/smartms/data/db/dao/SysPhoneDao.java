/*
 * Reads phone numbers from the Android contacts phone table and from the messaging
 * canonical-addresses table through the Context's ContentResolver. It turns the rows into
 * PhoneItem objects, maps grouped by system contact id, or lookups between recipient id and
 * number. Most phone queries pass each row's raw number and normalized number through
 * PhoneNumberUtil, which yields one chosen number plus a validity flag. The canonical-address
 * methods convert stored addresses to international form, and insertNumber adds a new address row.
 * Every method except queryCursortOfAllPhone opens and closes its own cursor; that method hands
 * the open cursor to its caller.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Pair;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.db.schema.SysDB;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SysPhoneDao {

	/**
	 * Log tag derived from the class, used by every Logger call below.
	 */
	private final String TAG = Logger.getTagForClass(SysPhoneDao.class);

	/**
	 * Column-name constants for the contacts phone table; the query methods read result columns by
	 * position, so each projection's order fixes which getString or getInt index holds which
	 * value.
	 */
	public static final Uri TABLE_PHONES = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	public static final String PHONE_NUMBER = Phone.NUMBER;
	public static final String PHONE_ID = Phone._ID;
	public static final String INTERNATIONAL_NUMBER = ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER;
	public static final String PHONE_TYPE = Phone.TYPE;
	public static final String PHONE_CONTACT_ID = Phone.CONTACT_ID;
	public static final String PHONE_VERSION = ContactsContract.Data.DATA_VERSION;

	/**
	 * Order matters: index 0 is the raw number, 1 the type, 2 the contact id and 3 the normalized
	 * number, which is how queryListOfAll reads each row.
	 */
	public static final String[] projection = { PHONE_NUMBER, PHONE_TYPE,
			PHONE_CONTACT_ID, INTERNATIONAL_NUMBER, PHONE_ID };

	/**
	 * Holds no per-instance data; every query goes through the ContentResolver of the Context
	 * passed in.
	 */
	public SysPhoneDao() {
	}

	/**
	 * this will retrieve all phones numbers present in the system
	 * 
	 * @param context
	 */

	public List<PhoneItem> queryListOfAll(Context context) {
		// Created only when the first row arrives, so an empty phone table returns null rather
		// than an empty list; callers must check for null.
		List<PhoneItem> list = null;
		PhoneItem phoneItem = null;
		ContentResolver contentResolver = context.getContentResolver();
		// No selection, sorted by row id, so the returned list follows the phone rows' id order.
		Cursor c = contentResolver.query(TABLE_PHONES, projection, null, null,
				PHONE_ID);

		// A null cursor from the resolver is passed on as a null result.
		if (c == null)
			return null;

		while (c.moveToNext()) {
			if (list == null)
				list = new ArrayList<PhoneItem>();

			String number = c.getString(0);
			int phoneType = c.getInt(1);
			String systemContactId = c.getString(2);
			String internationalNumber = c.getString(3);

			phoneItem = new PhoneItem();
			phoneItem._setPhoneType(phoneType);
			phoneItem._setSystemContactId(systemContactId);

			// The Pair's first value is the number stored on the item and its second value is the
			// validity flag, both chosen by PhoneNumberUtil from the raw and normalized columns.
			Pair<String, Boolean> retrievedInternationalNumber = PhoneNumberUtil
					.retrieveInternationalPhoneNumberValidPair(context, number,
							internationalNumber);

			number = retrievedInternationalNumber.first;
			boolean isValidPhone = retrievedInternationalNumber.second;

			phoneItem._setInternationalNumber(number);
			phoneItem._setIsValidPhoneNumber(isValidPhone);

			list.add(phoneItem);
		}
		// Closed only after the whole loop, once every row has been copied into items.
		c.close();
		return list;
	}

	/**
	 * this will retrieve all phones numbers present in the system
	 * 
	 * @param context
	 */

	public Cursor queryCursortOfAllPhone(Context context) {
		// Same projection and order as queryListOfAll, but the caller owns the returned cursor,
		// must close it, and may get null.
		ContentResolver contentResolver = context.getContentResolver();
		return contentResolver.query(TABLE_PHONES, projection, null, null,
				PHONE_ID);
	}

	/**
	 * this will retrieve all phones numbers present by numbers
	 * 
	 * @param context
	 */

	public List<PhoneItem> queryPhonesByNumber(Context context, String number) {
		// A null number short-circuits before any query and yields null.
		if (number == null) {
			Logger.d(TAG, "queryPhonesByNumber : sysContactIds is empty");
			return null;
		}

		List<PhoneItem> list = null;
		PhoneItem phoneItem = null;

		ContentResolver contentResolver = context.getContentResolver();
		// Exact equality against either the raw column or the normalized column, so a number
		// written differently from both stored forms matches nothing.
		Cursor c = contentResolver.query(TABLE_PHONES,
				new String[] { PHONE_NUMBER, PHONE_TYPE, PHONE_CONTACT_ID,
						INTERNATIONAL_NUMBER },
				PHONE_NUMBER + " =?  OR " + INTERNATIONAL_NUMBER + " =? ",
				new String[] { number, number }, null);

		if (c == null)
			return null;

		// Each matching row becomes one PhoneItem; one contact with the number saved twice gives
		// two items.
		while (c.moveToNext()) {
			if (list == null)
				list = new ArrayList<PhoneItem>();

			String telephoneNumber = c.getString(0);
			int phoneType = c.getInt(1);
			String systemContactId = c.getString(2);
			String internationalNumber = c.getString(3);

			phoneItem = new PhoneItem();
			phoneItem._setPhoneType(phoneType);
			phoneItem._setSystemContactId(systemContactId);

			Pair<String, Boolean> retrievedInternationalNumber = PhoneNumberUtil
					.retrieveInternationalPhoneNumberValidPair(context,
							telephoneNumber, internationalNumber);

			telephoneNumber = retrievedInternationalNumber.first;
			boolean isValidPhone = retrievedInternationalNumber.second;

			phoneItem._setInternationalNumber(telephoneNumber);
			phoneItem._setIsValidPhoneNumber(isValidPhone);

			list.add(phoneItem);
		}
		c.close();
		return list;
	}

	/**
	 * this will retrieve all phones numbers present by Sysytem contact Id
	 * 
	 * @param context
	 */

	public List<PhoneItem> queryPhonesBySysContactId(Context context,
			String systemContactId) {
		// A null id returns null without querying.
		if (systemContactId == null) {
			Logger.d(TAG,
					"queryPhonesBySysContactIds : sysContactIds is empty");
			return null;
		}

		List<PhoneItem> list = null;
		PhoneItem phoneItem = null;
		queryMapOfMsgRecipents(context);

		ContentResolver contentResolver = context.getContentResolver();
		// Selects every phone row of a single contact; the result is null when the contact has no
		// phones.
		Cursor c = contentResolver.query(TABLE_PHONES,
				new String[] { PHONE_NUMBER, PHONE_TYPE, PHONE_CONTACT_ID,
						INTERNATIONAL_NUMBER },
				PHONE_CONTACT_ID + " =? ", new String[] { systemContactId },
				null);

		if (c == null)
			return null;

		while (c.moveToNext()) {
			if (list == null)
				list = new ArrayList<PhoneItem>();

			String number = c.getString(0);
			int phoneType = c.getInt(1);
			String sysContactId = c.getString(2);
			String internationalNumber = c.getString(3);

			phoneItem = new PhoneItem();
			phoneItem._setPhoneType(phoneType);
			phoneItem._setSystemContactId(sysContactId);

			Pair<String, Boolean> retrievedInternationalNumber = PhoneNumberUtil
					.retrieveInternationalPhoneNumberValidPair(context, number,
							internationalNumber);

			number = retrievedInternationalNumber.first;
			boolean isValidPhone = retrievedInternationalNumber.second;

			phoneItem._setInternationalNumber(number);
			phoneItem._setIsValidPhoneNumber(isValidPhone);

			list.add(phoneItem);
		}
		c.close();
		return list;
	}

	/**
	 * Turns a space-separated list of recipient ids into their numbers. For ids "3 7 3", each
	 * token is looked up and ids with no number are skipped. The TreeSet removes duplicate numbers
	 * and sorts the rest as strings, and the result is joined with single spaces. If no id
	 * resolves, the joined result is an empty string, not null.
	 */
	public String convertSystemRecipientToNumbers(Context context,
			String sysRecipientIds) {
		if (StringUtil.isEmpty(sysRecipientIds)) {
			Logger.w(TAG,
					"convertSystemRecipientToNumbers : systemRecipientIds should not be null");
			return null;
		}

		// Two adjacent spaces give an empty token; queryNumberByRecipientId returns null for it,
		// so the token is skipped.
		String[] sysRecipientTab = sysRecipientIds.split(" ");
		TreeSet<String> recipientNumbersTreeSet = new TreeSet<String>();
		for (int i = 0; i < sysRecipientTab.length; i++) {
			String telephoneNumber = queryNumberByRecipientId(context,
					sysRecipientTab[i]);

			if (StringUtil.isEmpty(telephoneNumber))
				continue;

			recipientNumbersTreeSet.add(telephoneNumber);
		}

		return TextUtils.join(" ", recipientNumbersTreeSet);
	}

	/**
	 * Queries all phone numbers of the device and return a map of
	 * <K=SystemContactId; V=List<PhoneItem>
	 * 
	 * @param context
	 */
	public Map<String, List<PhoneItem>> queryMapBySysContactIdPhone(
			Context context) {
		// Unlike the list queries, the map is created once the cursor is non-null, so an empty
		// table gives an empty map, not null.
		Map<String, List<PhoneItem>> mapList = null;

		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] phoneProjection = { PHONE_NUMBER, PHONE_TYPE,
				PHONE_CONTACT_ID, INTERNATIONAL_NUMBER };

		ContentResolver resolver = context.getContentResolver();
		// Reads every phone row, with no filter and no sort order.
		Cursor cursor = resolver.query(uri, phoneProjection, null, null, null);

		if (cursor == null)
			return null;

		queryMapOfMsgRecipents(context);
		mapList = new HashMap<String, List<PhoneItem>>();

		while (cursor.moveToNext()) {
			String resolvedTelephoneNumber = cursor.getString(0);
			int phoneType = cursor.getInt(1);
			String systemContactId = cursor.getString(2);
			String displayPhoneNumber = cursor.getString(3);

			// Only the raw column-0 number is stored here; PhoneNumberUtil runs later, on the
			// first call to getInternationalNumber or isValidPhoneNumber, so building the map does
			// no number formatting.
			LazyPhoneItem phoneItem = new LazyPhoneItem();
			phoneItem._setPhoneType(phoneType);
			phoneItem._setSystemContactId(systemContactId);
			phoneItem._lazySetNumber(resolvedTelephoneNumber);

			// Groups rows by contact id; each contact's list keeps its rows in cursor order.
			if (!mapList.containsKey(systemContactId)) {
				List<PhoneItem> list = new ArrayList<PhoneItem>();
				list.add(phoneItem);
				mapList.put(systemContactId, list);
			} else {
				mapList.get(systemContactId).add(phoneItem);
			}
		}
		cursor.close();
		return mapList;
	}

	/**
	 * query the system db to get the recipients
	 * 
	 * @param context
	 */
	public Map<String, String> queryMapOfMsgRecipents(Context context) {
		// Builds a map from international number to recipient id over all canonical addresses.
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				SysDB.canonicalAddressesUri,
				new String[] { SysDB.CanonicalAddresses.column_id,
						SysDB.CanonicalAddresses.column_address }, null, null,
				null);
		if (cursor == null)
			return null;

		// Stays null when the table has no rows.
		Map<String, String> recipients = null;
		while (cursor.moveToNext()) {
			if (recipients == null)
				recipients = new HashMap<String, String>();

			String recipientsId = cursor.getString(0);
			String telephoneNumber = cursor.getString(1);

			// Rows with a null address are logged and left out of the map.
			if (telephoneNumber == null) {
				Logger.d(TAG, "System recipient with id=" + recipientsId
						+ " has a null phonenumber");
				continue;
			}

			// Converted before use as a key, so differently written addresses of the same number
			// share one key.
			telephoneNumber = PhoneNumberUtil.getInternationalNumber(context,
					telephoneNumber);
			// The first id seen for a number wins; a later row that normalizes to the same number
			// is ignored, and empty results are never used as keys.
			if (!recipients.containsKey(telephoneNumber)
					&& !StringUtil.isEmpty(telephoneNumber))
				recipients.put(telephoneNumber, recipientsId);
		}
		cursor.close();
		return recipients;
	}

	/**
	 * query the system db to get the recipients
	 * 
	 * @param context
	 */
	public Map<String, String> queryMapOfMsgRecipentIdAddress(Context context) {
		// Same scan as queryMapOfMsgRecipents, but the map is keyed by recipient id and holds the
		// international number as the value.
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				SysDB.canonicalAddressesUri,
				new String[] { SysDB.CanonicalAddresses.column_id,
						SysDB.CanonicalAddresses.column_address }, null, null,
				null);
		if (cursor == null)
			return null;

		Map<String, String> recipients = null;
		while (cursor.moveToNext()) {
			if (recipients == null)
				recipients = new HashMap<String, String>();

			String recipientsId = cursor.getString(0);
			String telephoneNumber = cursor.getString(1);

			if (telephoneNumber == null) {
				Logger.d(TAG, "System recipient with id=" + recipientsId
						+ " has a null phonenumber");
				continue;
			}

			telephoneNumber = PhoneNumberUtil.getInternationalNumber(context,
					telephoneNumber);
			if (!recipients.containsKey(telephoneNumber)
					&& !StringUtil.isEmpty(telephoneNumber))
				recipients.put(recipientsId, telephoneNumber);
		}
		cursor.close();
		return recipients;
	}

	/**
	 * query the system db to get the recipients
	 * 
	 * @param context
	 */
	public HashSet<String> queryListAddressHaveSMS(Context context) {
		// Collects the international form of every canonical address into a set, so addresses that
		// convert to the same number appear once; rows with a null address are skipped.
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				SysDB.canonicalAddressesUri,
				new String[] { SysDB.CanonicalAddresses.column_id,
						SysDB.CanonicalAddresses.column_address }, null, null,
				null);
		if (cursor == null)
			return null;

		HashSet<String> recipients = null;
		while (cursor.moveToNext()) {
			if (recipients == null)
				recipients = new HashSet<String>();

			String recipientsId = cursor.getString(0);
			String telephoneNumber = cursor.getString(1);

			if (telephoneNumber == null) {
				Logger.d(TAG, "System recipient with id=" + recipientsId
						+ " has a null phonenumber");
				continue;
			}

			telephoneNumber = PhoneNumberUtil.getInternationalNumber(context,
					telephoneNumber);
			recipients.add(telephoneNumber);
		}
		cursor.close();
		return recipients;
	}

	/**
	 * this will retrieve all phones numbers present by System contact Ids
	 * 
	 * @param context
	 * @return the list of PhoneItem having an international number
	 */

	public List<PhoneItem> queryPhonesBySysContactIds(Context context,
			List<String> sysContactIds) {
		// Null or empty id lists return null before any query.
		if (sysContactIds == null || sysContactIds.size() == 0) {
			Logger.d(TAG,
					"queryPhonesBySysContactIds : sysContactIds is empty");
			return null;
		}

		List<PhoneItem> list = null;
		PhoneItem phoneItem = null;
		queryMapOfMsgRecipents(context);

		// builds "(?,?,...)" with one placeholder per contact id
		StringBuffer placeholders = new StringBuffer();
		placeholders.append("(");
		// For three ids this appends "?" three times with commas after the first two, giving
		// "(?,?,?)" to match the three bound arguments.
		for (int i = 0; i < sysContactIds.size(); i++) {
			placeholders.append("?");
			if (i != sysContactIds.size() - 1)
				placeholders.append(",");
		}
		placeholders.append(")");

		ContentResolver contentResolver = context.getContentResolver();
		Cursor c = contentResolver.query(
				TABLE_PHONES,
				new String[] { PHONE_NUMBER, PHONE_TYPE, PHONE_CONTACT_ID,
						INTERNATIONAL_NUMBER, INTERNATIONAL_NUMBER },
				PHONE_CONTACT_ID + " in " + placeholders.toString(),
				sysContactIds.toArray(new String[sysContactIds.size()]), null);

		if (c == null)
			return null;

		while (c.moveToNext()) {
			if (list == null)
				list = new ArrayList<PhoneItem>();

			String number = c.getString(0);
			int phoneType = c.getInt(1);
			String systemContactId = c.getString(2);
			String internationalNumber = c.getString(3);

			phoneItem = new PhoneItem();
			phoneItem._setPhoneType(phoneType);
			phoneItem._setSystemContactId(systemContactId);

			Pair<String, Boolean> retrievedInternationalNumber = PhoneNumberUtil
					.retrieveInternationalPhoneNumberValidPair(context, number,
							internationalNumber);

			number = retrievedInternationalNumber.first;
			boolean isValidPhone = retrievedInternationalNumber.second;

			phoneItem._setInternationalNumber(number);
			phoneItem._setIsValidPhoneNumber(isValidPhone);

			// Only items whose chosen number is non-empty are kept, so the list can be non-null
			// yet empty when every row is dropped.
			if (!StringUtil.isEmpty(phoneItem.getInternationalNumber()))
				list.add(phoneItem);
		}
		c.close();
		return list;
	}

	/**
	 * this will retrieve all phones numbers present by System contact Ids
	 * 
	 * @param context
	 * @return a mapping of SysContactId and List<PhoneItem>
	 */

	public Map<String, List<PhoneItem>> queryMapBySysContactIds(Context context,
			List<String> sysContactIds) {
		// Null or empty id lists return null before any query.
		if (sysContactIds == null || sysContactIds.size() == 0) {
			Logger.d(TAG, "queryMapBySysContactIds : sysContactIds is empty");
			return null;
		}

		Map<String, List<PhoneItem>> map = null;
		PhoneItem phoneItem = null;
		queryMapOfMsgRecipents(context);

		// builds "(?,?,...)" with one placeholder per contact id
		StringBuffer placeholders = new StringBuffer();
		placeholders.append("(");
		for (int i = 0; i < sysContactIds.size(); i++) {
			placeholders.append("?");
			if (i != sysContactIds.size() - 1)
				placeholders.append(",");
		}
		placeholders.append(")");

		ContentResolver contentResolver = context.getContentResolver();
		Cursor c = contentResolver.query(
				TABLE_PHONES,
				new String[] { PHONE_NUMBER, PHONE_TYPE, PHONE_CONTACT_ID,
						INTERNATIONAL_NUMBER },
				PHONE_CONTACT_ID + " in " + placeholders.toString(),
				sysContactIds.toArray(new String[sysContactIds.size()]), null);

		if (c == null)
			return null;

		// The map is created on the first row, so no matching rows gives null, not an empty map.
		while (c.moveToNext()) {
			if (map == null)
				map = new HashMap<String, List<PhoneItem>>();

			String number = c.getString(0);
			int phoneType = c.getInt(1);
			String systemContactId = c.getString(2);
			String internationalNumber = c.getString(3);

			phoneItem = new PhoneItem();
			phoneItem._setPhoneType(phoneType);
			phoneItem._setSystemContactId(systemContactId);
			Pair<String, Boolean> retrievedInternationalNumber = PhoneNumberUtil
					.retrieveInternationalPhoneNumberValidPair(context, number,
							internationalNumber);

			number = retrievedInternationalNumber.first;
			boolean isValidPhone = retrievedInternationalNumber.second;

			phoneItem._setInternationalNumber(number);
			phoneItem._setIsValidPhoneNumber(isValidPhone);

			// Groups rows by contact id; unlike queryPhonesBySysContactIds, items with an empty
			// number are kept.
			if (!map.containsKey(systemContactId)) {
				List<PhoneItem> list = new ArrayList<PhoneItem>();
				list.add(phoneItem);
				map.put(systemContactId, list);
			} else {
				map.get(systemContactId).add(phoneItem);
			}
		}
		c.close();
		return map;
	}

	/**
	 * insert new number into the system canonical addresses
	 * 
	 * @param context
	 * @param number
	 * @return recipientId, link to the number
	 */

	public String insertNumber(Context context, String number) {
		// A null number returns null without inserting.
		if (number == null) {
			Logger.d(TAG, "insertNumber : number is null");
			return null;
		}

		ContentResolver contentResolver = context.getContentResolver();
		// Inserts through canonicalAddressesExtraUri, not the canonicalAddressesUri that the query
		// methods read.
		Uri uri = SysDB.canonicalAddressesExtraUri;
		ContentValues contentValues = new ContentValues();
		contentValues.put(SysDB.CanonicalAddresses.column_address, number);

		uri = contentResolver.insert(uri, contentValues);

		// The resolver returns null when no row was added; that null is passed on to the caller.
		if (uri == null) {
			Logger.d(TAG, "insertNumber : no row inserted");
			return null;
		}

		// The new recipient id is taken as the last path segment of the returned URI, for example
		// "5" from a URI ending in "/5".
		String resultPath = uri.getLastPathSegment();

		Logger.d(TAG, "insertNumber : new row " + resultPath);
		return resultPath;
	}

	/**
	 * query the system database to get the recipientsId of the number if
	 * present.
	 * 
	 * @param context
	 * @param number
	 * @return recipientId or null
	 * 
	 */

	public String queryRecipientIdByNumber(Context context, String number) {

		// Finds the id of an address stored exactly as given; if there are several matches, only
		// the first row's id is used.
		String recipientId = null;
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				SysDB.canonicalAddressesUri,
				new String[] { SysDB.CanonicalAddresses.column_id },
				SysDB.CanonicalAddresses.column_address + "=?",
				new String[] { number }, null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				recipientId = cursor.getString(0);
			}
			cursor.close();
		}

		// Fallback: when the exact form is absent, the display-formatted number is tried with its
		// spaces removed, so a formatting "X Y Z" is looked up as "XYZ".
		if (StringUtil.isEmpty(recipientId)) {
			String displayedNumber = PhoneNumberUtil.getDisplayFormattedNumber(
					context, number).replace(" ", "");

			cursor = contentResolver.query(SysDB.canonicalAddressesUri,
					new String[] { SysDB.CanonicalAddresses.column_id },
					SysDB.CanonicalAddresses.column_address + "=?",
					new String[] { displayedNumber }, null);

			if (cursor != null) {
				if (cursor.moveToNext()) {
					recipientId = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return recipientId;
	}

	/**
	 * query the system database to get the number of the recipientsId if
	 * present.
	 * 
	 * @param context
	 * @param recipientId
	 * @return number or null
	 * 
	 */
	public String queryNumberByRecipientId(Context context, String recipientId) {
		// A null or empty id returns null without querying.
		if (TextUtils.isEmpty(recipientId))
			return null;

		String number = null;

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				SysDB.canonicalAddressesUri,
				new String[] { SysDB.CanonicalAddresses.column_id,
						SysDB.CanonicalAddresses.column_address },
				SysDB.CanonicalAddresses.column_id + "=?",
				new String[] { recipientId }, null);

		if (cursor == null)
			return null;

		if (cursor.moveToNext()) {
			// Reads the address column by name rather than by position.
			int index = cursor
					.getColumnIndex(SysDB.CanonicalAddresses.column_address);
			number = cursor.getString(index);
			// The stored address is converted to international form before being returned; if no
			// row matches, null is returned.
			number = PhoneNumberUtil.getInternationalNumber(context, number);
		}
		cursor.close();
		return number;
	}

	/**
	 * PhoneItem that keeps the raw number and fills the international number and validity flag
	 * only when one of them is first read.
	 */
	private class LazyPhoneItem extends PhoneItem {
		/**
		 * Raw number still waiting for conversion; set to null once it has been applied.
		 */
		String mPhoneNumber;

		public void _lazySetNumber(String phoneNumber) {
			mPhoneNumber = phoneNumber;
		}

		private void updatePhoneNumber() {
			// Uses the application context because the item holds no Context of its own.
			Context context = SmartMsApplication.getContext();

			// Runs the conversion once; later calls find mPhoneNumber null and only return the
			// values already stored. If the raw number was null, nothing is ever set.
			if (mPhoneNumber != null) {
				// not null then use it
				if (PhoneNumberUtil.isValidPhoneNumber(context, mPhoneNumber)) {
					_setInternationalNumber(PhoneNumberUtil
							.getInternationalNumber(context, mPhoneNumber));
					_setIsValidPhoneNumber(true);
				} else {
					// An invalid number is stored unchanged and flagged invalid.
					_setInternationalNumber(mPhoneNumber);
					_setIsValidPhoneNumber(false);
				}
				// set to null
				mPhoneNumber = null;
			}
		}

		/**
		 * Both getters trigger the update, so either one may be the first call on the item.
		 */
		@Override
		public String getInternationalNumber() {
			updatePhoneNumber();
			return super.getInternationalNumber();
		}

		@Override
		public boolean isValidPhoneNumber() {
			updatePhoneNumber();
			return super.isValidPhoneNumber();
		}
	}
}
