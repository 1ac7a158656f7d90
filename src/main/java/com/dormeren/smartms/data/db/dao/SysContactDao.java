/*
 * Reads the Android system contacts provider and turns its rows into ContactItem and ContactInfo
 * objects for the app. List and single-contact queries go to Contacts.CONTENT_URI with one fixed
 * projection. They keep only contacts that have a phone number and sort rows by the primary sort
 * key, which is upper-cased and normalised, with "#" used when it comes out empty. A per-contact
 * version is derived by summing RawContacts.VERSION over each contact's raw contacts, and
 * queryVersionMap turns that into a string map keyed by contact id. queryContactInfo combines
 * three Data-table lookups for one contact id: work mail, organisation and website.
 */
package com.dormeren.smartms.data.db.dao;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseIntArray;

import com.dormeren.smartms.data.item.ContactInfo;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysContactDao {

	private final String TAG = Logger.getTagForClass(SysContactDao.class);

	private Uri uri;
	private String[] projection;
	private String contactId;
	@SuppressLint("InlinedApi")
	private String contactName;
	private String photoId;
	private String sortKey;
	private String has_phone_nmber;

	public SysContactDao() {

		uri = Contacts.CONTENT_URI;
		contactId = Contacts._ID;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			contactName = Contacts.DISPLAY_NAME_PRIMARY;
		} else {
			contactName = Contacts.DISPLAY_NAME;
		}

		photoId = Contacts.PHOTO_ID;
		sortKey = Contacts.SORT_KEY_PRIMARY;
		has_phone_nmber = Contacts.HAS_PHONE_NUMBER;

		// The order of this array fixes the cursor indexes read by the query methods: 0 id, 1
		// name, 2 sort key, 3 photo id, 4 has-phone flag.
		projection = new String[] { contactId, contactName, sortKey, photoId,
				has_phone_nmber };
	}
	
	/**
	 * Returns the phone-bearing system contacts whose id is in systemIds, in sort-key order. The
	 * result is null, not an empty list, when systemIds is null or empty, when the query returns
	 * no cursor, or when no row matches.
	 */
	public List<ContactItem> getAllContactsFromSystem(Context context, List<String> systemIds) {

		List<ContactItem> listcontacts = null;

		if (systemIds == null) {
			Logger.v(TAG, "getAllContactsFromSystem: systemIds is null");
			return listcontacts;
		}

		if (systemIds.isEmpty()) {
			Logger.v(TAG, "getAllContactsFromSystem: systemIds is empty");
			return listcontacts;
		}
			
		
		// A contact missing from the version array still gets version "0", because
		// SparseIntArray.get returns 0 for an absent key.
		SparseIntArray versionMap = queryVersionArray(context);
		
		Cursor cursor;
		ContentResolver contentResolver = context.getContentResolver();
		String selection = has_phone_nmber + ">0";
		cursor = contentResolver.query(uri, projection, selection, null,
				sortKey);
		if (cursor == null)
			return null;

		if (cursor.getCount() == 0)
			Logger.v(TAG, "get contacts from system : list is null");

		while (cursor.moveToNext()) {

			// Filtering happens here rather than in the selection, so every phone-bearing contact
			// is read, and List.contains scans systemIds once per row.
			if(!systemIds.contains(cursor.getString(0)))
				continue;
			String id = cursor.getString(0);
			String name = cursor.getString(1);
			String item_key = formatSortKey(cursor.getString(2));
			String photo = cursor.getString(3);

			String photoUri = null;
			// The photo URI is the contact's own URI with its id appended, not the photo row's id.
			// It is set only when the contact has a photo id.
			if (photo != null) {
				photoUri = ContentUris.withAppendedId(uri, Long.valueOf(id))
						.toString();
			}

			String version = null;
			if (versionMap != null) {
				version = Integer.toString(versionMap.get(Integer.parseInt(id)));
			}
			
			ContactItem contactItem = new ContactItem(id);
			contactItem._setContactName(name);
			contactItem._setSortKey(item_key);
			contactItem._setPhotoUri(photoUri);
			contactItem._setVersion(version);
			if (listcontacts == null) {
				listcontacts = new ArrayList<ContactItem>();
			}
			listcontacts.add(contactItem);

		}

		cursor.close();

		return listcontacts;
	}
	
	/**
	 * Upper-cases the key and then passes it through StringUtil.normalizeString. A null key, or
	 * one that ends up empty, becomes "#", so such contacts sort together under that key.
	 */
	private String formatSortKey(String sortKey) {
		if (sortKey != null)
			sortKey = StringUtil.normalizeString(sortKey.toUpperCase());
		return StringUtil.isEmpty(sortKey) ? "#"
				: sortKey;
	}
	
	/**
	 * Builds an IN clause by joining ids with commas, so ["3","7"] gives "_id in (3,7) and
	 * has_phone_number>0". The ids are inserted as text, not bound as arguments. Returns null for
	 * null ids or when no row matches.
	 */
	public List<ContactItem> queryContactsByIds(Context context, List<String> ids,
			boolean updateMGMType) {
		List<ContactItem> list = null;

		if (ids == null) {
			return list;
		}
		
		// This map holds only phone-bearing contacts, so an id absent from it leaves the item's
		// version unset.
		Map<String, String> versionMap = queryVersionMap(context);

		StringBuffer selection = new StringBuffer();
		selection.append(contactId + " in (");
		for (int i = 0; i < ids.size(); i++) {
			selection.append(ids.get(i));
			if (i != ids.size() - 1)
				selection.append(",");
		}
		selection.append(") and " + has_phone_nmber + ">0");

		Cursor cursor;

		ContentResolver contentResolver = context.getContentResolver();
		cursor = contentResolver.query(uri, projection, selection.toString(),
				null, sortKey);

		if (cursor != null) {

			while (cursor.moveToNext()) {

				if (list == null) {
					list = new ArrayList<ContactItem>();
				}

				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String key = formatSortKey(cursor.getString(2));
				String photo = cursor.getString(3);

				String photoUri = null;
				if (photo != null) {
					photoUri = ContentUris
							.withAppendedId(uri, Long.valueOf(id)).toString();
				}
				
				ContactItem contactItem = new ContactItem(id);
				// When asked, the item takes its type from the app's own record for the same
				// system contact id, which costs one provider lookup per row. If there is no such
				// record, the type stays unset.
				if (updateMGMType) {
					ContactItem mgmContactItem = ContactDataProvider
							.getInstance(context)
							.getContactBySystemContactId(id);

					if (mgmContactItem != null)
						contactItem._setType(mgmContactItem.getType());

				}
				contactItem._setContactName(name);
				contactItem._setSortKey(key);
				contactItem._setPhotoUri(photoUri);
				
				if (versionMap != null && versionMap.containsKey(id)) {
					contactItem._setVersion(versionMap.get(id));
				}
				
				list.add(contactItem);
			}

			cursor.close();

		}

		return list;
	}
	
	/**
	 * Looks up one contact by id, binding the id as a selection argument. Returns null when the id
	 * is empty, when the contact has no phone number, or when nothing matches. Only the first row
	 * is used.
	 */
	public ContactItem queryContactsBySystemId(Context context,
			String systemContactId, boolean updateMGMType) {
		ContactItem contactItem = null;

		if (StringUtil.isEmpty(systemContactId)) {
			return contactItem;
		}
		
		Map<String, String> versionMap = queryVersionMap(context);
		
		StringBuffer selection = new StringBuffer();
		selection.append(contactId + " = ?");
		selection.append(" and " + has_phone_nmber + ">0");
		String[] selectionArgs = { systemContactId };

		Cursor cursor;

		ContentResolver contentResolver = context.getContentResolver();
		cursor = contentResolver.query(uri, projection, selection.toString(),
				selectionArgs, sortKey);

		if (cursor != null) {
			if (cursor.moveToNext()) {

				String id = cursor.getString(0);
				String name = cursor.getString(1);
				String key = formatSortKey(cursor.getString(2));
				String photo = cursor.getString(3);

				String photoUri = null;
				if (photo != null) {
					photoUri = ContentUris
							.withAppendedId(uri, Long.valueOf(id)).toString();
				}

				contactItem = new ContactItem(id);
				if (updateMGMType) {
					ContactItem mgmContactItem = ContactDataProvider
							.getInstance(context)
							.getContactBySystemContactId(id);

					if (mgmContactItem != null)
						contactItem._setType(mgmContactItem.getType());

				}
				contactItem._setContactName(name);
				contactItem._setSortKey(key);
				contactItem._setPhotoUri(photoUri);
				
				if (versionMap != null && versionMap.containsKey(id)) {
					contactItem._setVersion(versionMap.get(id));
				}
			}

			cursor.close();

		}

		return contactItem;
	}
	
	/**
	 * Collects the non-empty DATA1 values of Data rows whose DATA6 equals 'SmartMS'. The given id
	 * is matched against RAW_CONTACT_ID, the raw contact id, not the aggregate contact id. Returns
	 * null for an empty id and an empty list when nothing matches.
	 */
	public List<String> getMgmColumnInSystem(Context context, String sysContactId) {
		if (TextUtils.isEmpty(sysContactId)) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		
		final String whereRaw = Data.DATA6 + "='SmartMS' AND " + Data.RAW_CONTACT_ID + "=?";
		final String[] whereArgs = { sysContactId };
		
		String[] column = {Data.DATA1};
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Data.CONTENT_URI, column, whereRaw, whereArgs, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int index = cursor.getColumnIndex(Data.DATA1);
				if (index < 0) continue;
				String str = cursor.getString(index);
				if (!TextUtils.isEmpty(str)) {
					list.add(str);
				}
			}
			
			cursor.close();
		}
		
		return list;
	}
	
	/**
	 * Runs two queries: the ids of phone-bearing contacts, then the summed version array. It maps
	 * each id to its version as a string. It returns null when the first query gives no cursor or
	 * no rows. Values are null if the version array could not be read, and "0" for ids with no
	 * raw-contact row.
	 */
	public Map<String, String> queryVersionMap(Context context) {
		Map<String, String> map = null;

		Cursor cursor;
		ContentResolver contentResolver = context.getContentResolver();
		String selection = has_phone_nmber + ">0";
		String[] projection = new String[]{contactId};
		cursor = contentResolver.query(uri, projection, selection, null,
				sortKey);
		if (cursor == null || cursor.getCount() == 0) {
			Logger.v(TAG, "get contacts from system : list is null");
			if (cursor != null) {
				cursor.close();
			}
		} else {
			SparseIntArray versionMap = queryVersionArray(context);
		
			map = new HashMap<String, String>();
			
			while (cursor.moveToNext()) {

				String id = cursor.getString(0);
				String version = null;
				if (versionMap != null) {
					version = Integer.toString(versionMap.get(Integer.parseInt(id)));
				}
				if (!TextUtils.isEmpty(id)) {
					map.put(id, version);
				}
			}

			cursor.close();
		}
		
		return map;
	}
	
	/**
	 * Returns one row per raw contact that has a contact id: column 0 is the contact id and column
	 * 1 is the version. The caller owns the cursor and must close it.
	 */
	public Cursor queryCursorOfVersions(Context context) {
		Uri uri = RawContacts.CONTENT_URI;
		ContentResolver contentResolver = context.getContentResolver();

		String[] projection = new String[] { RawContacts.CONTACT_ID,
				RawContacts.VERSION };

		return contentResolver.query(uri, projection,
				RawContacts.CONTACT_ID + " not null  ", null,
				null );
	}

	/**
	 * Example: contact 5 with raw contacts at versions 3 and 4 maps to 7, so editing any of its
	 * raw contacts changes the sum. Returns null only when the query gives no cursor. Ids and
	 * versions are parsed with Integer.parseInt, so both must fit in an int.
	 */
	public SparseIntArray queryVersionArray(Context context) {
		SparseIntArray map = null;

		Cursor cursor = queryCursorOfVersions(context);
		if (cursor == null) {
			return map;
		}

		map = new SparseIntArray();

		while (cursor.moveToNext()) {

			String contactId = cursor.getString(0);

			if (contactId == null || TextUtils.isEmpty(contactId))
				continue;

			Integer id = Integer.parseInt(contactId);
			Integer version = Integer.parseInt(cursor.getString(1));

			// Versions of all raw contacts of one contact are summed up
			map.put(id, version + map.get(id, 0));
		}

		cursor.close();

		return map;
	}


	/**
	 * Returns null when the item is null or has no system contact id. Otherwise each field is
	 * filled from its own query and stays null when that data is absent.
	 */
	public ContactInfo queryContactInfo(Context context,
			ContactItem fastProfileContactItem) {
		ContactInfo contactInfo = null;

		if ((fastProfileContactItem != null)
				&& !StringUtil.isEmpty(fastProfileContactItem
						.getSystemContactId())) {
			contactInfo = new ContactInfo();
			String mail = this.getWorkMail(context,
					fastProfileContactItem.getSystemContactId());

			Pair<String, String> organisationInfoPair = this.getContactOrganizationInfo(
					context, fastProfileContactItem.getSystemContactId());

			String webSite = this
					.getContactWebsite(context,
							fastProfileContactItem.getSystemContactId());

			contactInfo.setMail(mail);
			contactInfo.setCompanyName(organisationInfoPair.first);
			contactInfo.setJobTitle(organisationInfoPair.second);
			contactInfo.setWebSite(webSite);
		}

		return contactInfo;
	}

	/**
	 * Walks the contact's email rows, keeping the last address seen but stopping at the first one
	 * typed TYPE_WORK. Example: home then work returns the work address; home then other returns
	 * the other address.
	 */
	private String getWorkMail(Context context, String systemContactId) {
		String mail = null;

		ContentResolver contentResolver = context.getContentResolver();

		Cursor emailCursor = contentResolver.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
				new String[] { systemContactId }, null);

		if (emailCursor != null) {
			while (emailCursor.moveToNext()) {
				int mailIndex = emailCursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				if (mailIndex < 0) {
					continue;
				}

				mail = emailCursor.getString(mailIndex);

				int mailType = emailCursor
						.getInt(emailCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));

				if (mailType == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
					break;
				}
			}

			emailCursor.close();
		}

		return mail;
	}

	/**
	 * Reads only the first organisation row and returns its company (DATA) and title. The pair
	 * holds two nulls when there is no such row or no cursor.
	 */
	private Pair<String, String> getContactOrganizationInfo(Context context,
			String systemContactId) {
		ContentResolver contentResolver = context.getContentResolver();

		String organisationName = null;
		String jobTitle = null;

		String orgWhere = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE
				+ " = ?";
		String[] orgWhereParams = new String[] {
				systemContactId,
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
		Cursor orgCur = contentResolver.query(Data.CONTENT_URI, null, orgWhere,
				orgWhereParams, null);

		if (orgCur == null) {
			return new Pair<String, String>(organisationName, jobTitle);
		}

		if (orgCur.moveToFirst()) {
			organisationName = orgCur
					.getString(orgCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
			jobTitle = orgCur
					.getString(orgCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
		}

		orgCur.close();

		return new Pair<String, String>(organisationName, jobTitle);
	}

	/**
	 * Returns the first non-empty website value for the contact, or null. The literal MIME type in
	 * the selection is the website data kind's item type.
	 */
	private String getContactWebsite(Context context, String systemContactId) {
		ContentResolver contentResolver = context.getContentResolver();

		String[] cols = { android.provider.ContactsContract.CommonDataKinds.Website.DATA };
		final String websiteWhere = Data.CONTACT_ID + " = ?  and "
				+ Data.MIMETYPE + " = "
				+ "'vnd.android.cursor.item/website'";
		final String[] args = { String.valueOf(systemContactId) };

		Cursor websiteCursor = contentResolver.query(Data.CONTENT_URI, cols,
				websiteWhere, args, null);

		if (websiteCursor == null) {
			return null;
		}

		String website = null;

		while (websiteCursor.moveToNext()) {
			int webSiteIndex = websiteCursor
					.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Website.DATA);
			if (webSiteIndex < 0) {
				continue;
			}

			website = websiteCursor.getString(webSiteIndex);
			
			if (!StringUtil.isEmpty(website)) {
				// The cursor is closed here because this early return skips the close below the
				// loop.
				websiteCursor.close();
				return website;
			}
		}

		websiteCursor.close();

		return null;
	}

}
