/*
 * Reads and writes rows of the local phones table, turning each row into a PhoneItem by column
 * name and turning PhoneItem fields back into ContentValues with boolean flags stored as 1 or 0.
 * Two counting methods also search the threads and delivery tables for a number. Methods that take
 * a Context open a database through BaseDao, while overloads that take a SQLiteDatabase work
 * through the caller's handle so several calls can share one transaction. Most list and map
 * queries return null rather than an empty collection when nothing matches, and lookups by number
 * compare the stored international form exactly. getNextInternalSystemRecipientId hands out
 * recipient ids below the current minimum.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Uses BaseDao for its getReadableDatabase and getWritableDatabase helpers; the class keeps no
 * state besides the log tag, so one instance can serve any caller.
 */
public class LocalPhoneDao extends BaseDao {

    /**
     * Log tag derived from the class by Logger; every log call in this class uses it.
     */
    private static final String TAG = Logger.getTagForClass(LocalPhoneDao.class);

    /**
     * Query the phone entries with the specified system contact id.
     */
    public List<PhoneItem> queryPhonesBySystemContactId(Context context, String sysContactId) {
        // Opens a readable database through BaseDao and delegates, so both overloads share one row
        // mapping; pass the database directly when already inside a transaction.
        SQLiteDatabase db = getReadableDatabase(context);
        return queryPhonesBySystemContactId(db, sysContactId);
    }

    /**
     * Query the phone entries with the specified system contact id.
     */
    public List<PhoneItem> queryPhonesBySystemContactId(SQLiteDatabase db, String sysContactId) {
        // The select list must contain every name read below with getColumnIndex; a name left out
        // makes getColumnIndex return -1, which the getter that follows cannot read.
        String sql =
                "select _id,mgm_type,is_valid,system_contact_id,system_recipient_id,phone_type,device_type,sync,fqdn,admin,"
                        + "international_number,is_TOTR_installed,is_pushed,allow_voip,allow_walkie_talkie,allow_call_out from phones where system_contact_id=?";
        Logger.v(TAG, "queryPhonesBySysContactId--> " + sql);
        // A null id returns null before any query runs, though the SQL text has already been
        // logged.
        if (sysContactId == null) {
            return null;
        }
        // The id is bound as an argument rather than joined into the SQL, so any text is matched
        // literally.
        Cursor cursor = db.rawQuery(sql, new String[]{sysContactId});
        if (cursor == null) {
            return null;
        }

        // The list is created only when the first row is read, so callers get null, not an empty
        // list, when no phone has this contact id.
        List<PhoneItem> phoneList = null;
        while (cursor.moveToNext()) {
            if (phoneList == null) {
                phoneList = new ArrayList<PhoneItem>();
            }
            // Columns are looked up by name, so their order in the select list does not matter;
            // integer flags become true only when the stored value is exactly 1.
            int indexID = cursor.getColumnIndex("_id");
            String ph_id = cursor.getString(indexID);
            int indexMgm = cursor.getColumnIndex("mgm_type");
            int mgm_type = cursor.getInt(indexMgm);
            int indexValid = cursor.getColumnIndex("is_valid");
            boolean isValid = cursor.getInt(indexValid) == 1;
            int indexTelType = cursor.getColumnIndex("phone_type");
            int telType = cursor.getInt(indexTelType);
            int indexContactId =
                    cursor.getColumnIndex("system_contact_id");
            String sys_contact_id = cursor.getString(indexContactId);
            int indexRecipientId =
                    cursor.getColumnIndex("system_recipient_id");
            cursor.getString(indexRecipientId);
            int indexRecipientSyncId = cursor.getColumnIndex("sync");
            boolean isSync = cursor.getInt(indexRecipientSyncId) == 1;
            int deviceType =
                    cursor.getInt(cursor.getColumnIndex("device_type"));
            String fqdn = cursor.getString(cursor.getColumnIndex("fqdn"));
            String internationalNumber= cursor.getString(cursor.getColumnIndex("international_number"));
            int adminType = cursor.getInt(cursor.getColumnIndex("admin"));
            boolean isTotrInstalled = cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
            boolean isPushedFromServer = cursor.getInt(cursor.getColumnIndex("is_pushed")) == 1;
            boolean allowVoip = cursor.getInt(cursor.getColumnIndex("allow_voip")) == 1;
            boolean allowWalkieTalkie = cursor.getInt(cursor.getColumnIndex("allow_walkie_talkie")) == 1;
            boolean allowCallOut = cursor.getInt(cursor.getColumnIndex("allow_call_out")) == 1;
            // Each row becomes a fresh PhoneItem filled through its underscore setters, so the
            // returned items hold plain values and do not depend on the cursor.
            final PhoneItem phoneItem = new PhoneItem();
            phoneItem._setId(ph_id);
            phoneItem._setMgmType(mgm_type);
            phoneItem._setIsValidPhoneNumber(isValid);
            phoneItem._setPhoneType(telType);
            phoneItem._setSystemContactId(sys_contact_id);
            phoneItem._setDeviceType(deviceType);
            phoneItem._setSynced(isSync);
            phoneItem._setFqdn(fqdn);
            phoneItem._setInternationalNumber(internationalNumber);
            phoneItem._setAdminType(adminType);
            phoneItem._setTotrInstalled(isTotrInstalled);
            phoneItem._setPushedFromServer(isPushedFromServer);
            phoneItem._setAllowVoip(allowVoip);
            phoneItem._setAllowWalkieTalkie(allowWalkieTalkie);
            phoneItem._setAllowCallOut(allowCallOut);
            phoneList.add(phoneItem);
        }
        // Closed once the loop has consumed every row; the returned list is null or holds one item
        // per matching row in the order SQLite returned them.
        cursor.close();
        return phoneList;
    }

    /**
     * Query the phone entry with the specified system recipient id.
     */
    public PhoneItem queryPhonesByRecipientId(Context context, String recipientId) {
        SQLiteDatabase db = getReadableDatabase(context);
        String sql =
                "select _id,mgm_type,is_valid,system_contact_id,system_recipient_id,phone_type,device_type,sync,fqdn,admin,international_number,is_TOTR_installed,is_pushed,allow_voip,allow_walkie_talkie,allow_call_out from phones where system_recipient_id=?";
        Logger.v(TAG, "queryPhonesByRecipientIds--> " + sql);
        if (recipientId == null) {
            return null;
        }
        Cursor cursor = db.rawQuery(sql, new String[]{recipientId});
        // An empty result closes the cursor and returns null straight away, so the loop below runs
        // only when at least one row exists.
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        // Although written as a loop, it returns from inside its first pass: only the first
        // matching row is mapped, and if several phones share this recipient id the rest are
        // ignored. Which one comes first is up to SQLite, since the query has no ORDER BY.
        while (cursor.moveToNext()) {
            int indexID = cursor.getColumnIndex("_id");
            String ph_id = cursor.getString(indexID);
            int indexMgm = cursor.getColumnIndex("mgm_type");
            int mgm_type = cursor.getInt(indexMgm);
            int indexValid = cursor.getColumnIndex("is_valid");
            boolean isValid = cursor.getInt(indexValid) == 1;
            int indexTelType = cursor.getColumnIndex("phone_type");
            int telType = cursor.getInt(indexTelType);
            int indexContactId =
                    cursor.getColumnIndex("system_contact_id");
            String sys_contact_id = cursor.getString(indexContactId);
            int indexRecipientId =
                    cursor.getColumnIndex("system_recipient_id");
            cursor.getString(indexRecipientId);
            int indexRecipientSyncId = cursor.getColumnIndex("sync");
            boolean isSync = cursor.getInt(indexRecipientSyncId) == 1;
            int deviceType =
                    cursor.getInt(cursor.getColumnIndex("device_type"));
            String fqdn = cursor.getString(cursor.getColumnIndex("fqdn"));
            String internationalNumber= cursor.getString(cursor.getColumnIndex("international_number"));
            int adminType = cursor.getInt(cursor.getColumnIndex("admin"));
            boolean isTotrInstalled = cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
            boolean isPushedFromServer = cursor.getInt(cursor.getColumnIndex("is_pushed")) == 1;
            boolean allowVoip = cursor.getInt(cursor.getColumnIndex("allow_voip")) == 1;
            boolean allowWalkieTalkie = cursor.getInt(cursor.getColumnIndex("allow_walkie_talkie")) == 1;
            boolean allowCallOut = cursor.getInt(cursor.getColumnIndex("allow_call_out")) == 1;
            final PhoneItem phoneItem = new PhoneItem();
            phoneItem._setId(ph_id);
            phoneItem._setMgmType(mgm_type);
            phoneItem._setIsValidPhoneNumber(isValid);
            phoneItem._setPhoneType(telType);
            phoneItem._setSystemContactId(sys_contact_id);
            phoneItem._setSynced(isSync);
            phoneItem._setDeviceType(deviceType);
            phoneItem._setInternationalNumber(internationalNumber);
            phoneItem._setFqdn(fqdn);
            phoneItem._setAdminType(adminType);
            phoneItem._setTotrInstalled(isTotrInstalled);
            phoneItem._setPushedFromServer(isPushedFromServer);
            phoneItem._setAllowVoip(allowVoip);
            phoneItem._setAllowWalkieTalkie(allowWalkieTalkie);
            phoneItem._setAllowCallOut(allowCallOut);
            cursor.close();
            return phoneItem;
        }
        // Reached only if moveToNext fails despite a positive count; it still closes the cursor
        // and returns null.
        cursor.close();
        return null;
    }

    /**
     * Query the phone entry with the specified phone number.
     */
    public PhoneItem queryPhoneByNumber(Context context, String phNum) {
        // TextUtils.isEmpty treats null and empty text alike, so neither reaches the database.
        if (TextUtils.isEmpty(phNum)) {
            Logger.d(TAG, "queryPhoneByNumber : the number is empty");
            return null;
        }
        SQLiteDatabase db = getReadableDatabase(context);
        // The match is exact text equality on international_number, so the caller must pass the
        // number in the same international form it was stored in; a local form of the same number
        // finds nothing.
        String sql =
                "select _id,mgm_type,is_valid,system_contact_id,system_recipient_id,phone_type,device_type,sync,fqdn,admin,"
                        + "international_number,is_TOTR_installed,is_pushed,allow_voip,allow_walkie_talkie,allow_call_out from phones where international_number=? ";
        Logger.v(TAG, "queryPhoneByNumber--> " + sql);
        Cursor cursor = db.rawQuery(sql, new String[]{phNum});
        if (cursor == null) {
            return null;
        }

        PhoneItem phoneItem = null;
        // Only the first matching row is read; when no row matches, phoneItem stays null and is
        // returned after the cursor is closed.
        if (cursor.moveToNext()) {
            phoneItem = new PhoneItem();
            int indexID = cursor.getColumnIndex("_id");
            String ph_id = cursor.getString(indexID);
            int indexMgm = cursor.getColumnIndex("mgm_type");
            int mgm_type = cursor.getInt(indexMgm);
            int indexValid = cursor.getColumnIndex("is_valid");
            boolean isValid = cursor.getInt(indexValid) == 1;
            int indexTelType = cursor.getColumnIndex("phone_type");
            int telType = cursor.getInt(indexTelType);
            int indexContactId =
                    cursor.getColumnIndex("system_contact_id");
            String sys_contact_id = cursor.getString(indexContactId);
            int indexRecipientId =
                    cursor.getColumnIndex("system_recipient_id");
            cursor.getString(indexRecipientId);
            int indexRecipientSyncId = cursor.getColumnIndex("sync");
            boolean isSync = cursor.getInt(indexRecipientSyncId) == 1;
            int deviceType =
                    cursor.getInt(cursor.getColumnIndex("device_type"));
            String fqdn = cursor.getString(cursor.getColumnIndex("fqdn"));
            String internationalNumber= cursor.getString(cursor.getColumnIndex("international_number"));
            int adminType = cursor.getInt(cursor.getColumnIndex("admin"));
            boolean isTotrInstalled = cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
            boolean isPushedFromServer = cursor.getInt(cursor.getColumnIndex("is_pushed")) == 1;
            boolean allowVoip = cursor.getInt(cursor.getColumnIndex("allow_voip")) == 1;
            boolean allowWalkieTalkie = cursor.getInt(cursor.getColumnIndex("allow_walkie_talkie")) == 1;
            boolean allowCallOut = cursor.getInt(cursor.getColumnIndex("allow_call_out")) == 1;
            phoneItem._setId(ph_id);
            phoneItem._setMgmType(mgm_type);
            phoneItem._setIsValidPhoneNumber(isValid);
            phoneItem._setPhoneType(telType);
            phoneItem._setSystemContactId(sys_contact_id);
            phoneItem._setDeviceType(deviceType);
            phoneItem._setSynced(isSync);
            phoneItem._setFqdn(fqdn);
            phoneItem._setInternationalNumber(internationalNumber);
            phoneItem._setAdminType(adminType);
            phoneItem._setTotrInstalled(isTotrInstalled);
            phoneItem._setPushedFromServer(isPushedFromServer);
            phoneItem._setAllowVoip(allowVoip);
            phoneItem._setAllowWalkieTalkie(allowWalkieTalkie);
            phoneItem._setAllowCallOut(allowCallOut);
        }
        cursor.close();
        return phoneItem;
    }

    /**
     * Query all the phones which have not been synced.
     */
    public List<PhoneItem> queryPhonesNeedSync(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        // Picks only rows with sync=0 that are marked valid, have admin 0 and were not pushed. The
        // allow_voip, allow_walkie_talkie and allow_call_out columns are not selected and are
        // never set on these items, so those fields keep whatever a new PhoneItem starts with.
        String sql =
                "select _id,mgm_type,is_valid,phone_type,system_contact_id,system_recipient_id,sync,device_type,admin,fqdn,international_number,"
                        + "is_TOTR_installed,is_pushed " +
                        " from phones where sync=0 and is_valid = 1 and admin = 0 and is_pushed = 0";
        Logger.v(TAG, "queryPhonesNeedSync--> " + sql);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }

        // Null is returned when no row needs syncing, so callers must test for null rather than
        // for an empty list.
        List<PhoneItem> phoneList = null;
        while (cursor.moveToNext()) {
            if (phoneList == null) {
                phoneList = new ArrayList<PhoneItem>();
            }
            int indexID = cursor.getColumnIndex("_id");
            String ph_id = cursor.getString(indexID);
            int indexMgm = cursor.getColumnIndex("mgm_type");
            int mgm_type = cursor.getInt(indexMgm);
            int indexValid = cursor.getColumnIndex("is_valid");
            boolean isValid = cursor.getInt(indexValid) == 1;
            int indexTelType = cursor.getColumnIndex("phone_type");
            int telType = cursor.getInt(indexTelType);
            int indexContactId =
                    cursor.getColumnIndex("system_contact_id");
            String sys_contact_id = cursor.getString(indexContactId);
            int indexRecipientId =
                    cursor.getColumnIndex("system_recipient_id");
            cursor.getString(indexRecipientId);
            int indexRecipientSyncId = cursor.getColumnIndex("sync");
            boolean isSync = cursor.getInt(indexRecipientSyncId) == 1;
            int deviceType =
                    cursor.getInt(cursor.getColumnIndex("device_type"));
            String fqdn = cursor.getString(cursor.getColumnIndex("fqdn"));
            String internationalNumber= cursor.getString(cursor.getColumnIndex("international_number"));
            int adminType = cursor.getInt(cursor.getColumnIndex("admin"));
            boolean isTotrInstalled = cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
            boolean isPushedFromServer = cursor.getInt(cursor.getColumnIndex("is_pushed")) == 1;
            PhoneItem phoneItem = new PhoneItem();
            phoneItem._setId(ph_id);
            phoneItem._setMgmType(mgm_type);
            phoneItem._setIsValidPhoneNumber(isValid);
            phoneItem._setPhoneType(telType);
            phoneItem._setSystemContactId(sys_contact_id);
            phoneItem._setDeviceType(deviceType);
            phoneItem._setSynced(isSync);
            phoneItem._setFqdn(fqdn);
            phoneItem._setInternationalNumber(internationalNumber);
            phoneItem._setAdminType(adminType);
            phoneItem._setTotrInstalled(isTotrInstalled);
            phoneItem._setPushedFromServer(isPushedFromServer);
            phoneList.add(phoneItem);
        }
        cursor.close();
        return phoneList;
    }

    /**
     * Mark all the phones as not synced.
     */
    public void updateAllNotSynced(Context context) {
        SQLiteDatabase db = getWritableDatabase(context);
        ContentValues initialValues = new ContentValues();
        // The update has no where clause, so every row of phones gets the SYNC_REQUIRED value
        // whatever its admin, valid or pushed state; the count of changed rows is discarded.
        initialValues.put("sync", LocalDB.TablePhones.SYNC_REQUIRED);
        db.update("phones", initialValues, null, null/* no args */);
    }

    /**
     * Update the phone entry with the specified id and content values.
     */
    public long updatePhone(Context context, PhoneItem phone, ContentValues values) {
        // Opens a writable database and delegates to the overload that checks its inputs and runs
        // the update.
        SQLiteDatabase tdb = getWritableDatabase(context);
        return updatePhone(phone, values, tdb);
    }

    /**
     * Update the phone entry with the specified id and content values.
     */
    public long updatePhone(PhoneItem phone, ContentValues values, SQLiteDatabase tdb) {
        // A null phone or empty values return 0 without touching the database. The update itself
        // also returns 0 when no row has this id, so callers cannot tell these cases apart.
        if (phone == null) {
            Logger.d(TAG, "updatePhone : phone is empty");
            return 0;
        }
        if (values == null || values.size() == 0) {
            Logger.d(TAG, "updatePhone : values empty");
            return 0;
        }

        String whereClause = "_id=?";

        // The row is chosen by the phone's _id only, so the PhoneItem must carry the id it was
        // read with; the result is the number of rows changed.
        return tdb.update("phones", values, whereClause, new String[]{phone.getId()});
    }

    /**
     * Update the phone entry with the values of the given phone.
     */
    public long updatePhone(Context context, PhoneItem phone, SQLiteDatabase tdb) {
        if (phone == null) {
            Logger.d(TAG, "updatePhone : phone is empty");
            return 0;
        }

        // system_contact_id is always written, and a null value clears the stored link to a system
        // contact.
        ContentValues values = new ContentValues();
        values.put("system_contact_id", phone.getSystemContactId());
        String phone_number = phone.getInternationalNumber();

        // The stored copy is looked up by the number after PhoneNumberUtil converts it to
        // international form; the lookup goes through PhoneDataProvider, not through tdb.
        final PhoneItem checkedPhone = PhoneDataProvider.getInstance(context)
                .getPhoneItemByNumber(PhoneNumberUtil.getInternationalNumber(context, phone_number));
        // The remaining columns are copied from the given phone only when a stored phone is found
        // and was not pushed from the server. For a pushed phone, or a number the provider does
        // not find, the update changes system_contact_id alone. For example, a pushed entry keeps
        // its stored allow_voip and other flags even if the given item holds different ones.
        if (checkedPhone != null && !checkedPhone.isPushedFromServer()) {
            values.put("device_type", phone.getDeviceType());
            values.put("international_number",
                    phone.getInternationalNumber());
            values.put("mgm_type", phone.getMgmType());
            values.put("is_valid", phone.isValidPhoneNumber() ? 1 : 0);
            values.put("phone_type", phone.getPhoneType());
            values.put("sync", phone.isSynced() ? 1 : 0);
            values.put("fqdn", phone.getFqdn());
            values.put("admin", phone.getAdminType());
            values.put("is_TOTR_installed", phone.isTotrInstalled() ? 1 : 0);
            values.put("is_pushed", phone.isPushedFromServer() ? 1 : 0);
            values.put("allow_voip", phone.isAllowVoip() ? 1 : 0);
            values.put("allow_walkie_talkie", phone.isAllowWalkieTalkie() ? 1 : 0);
            values.put("allow_call_out", phone.isAllowCallOut() ? 1 : 0);
        }
        // values is never empty here, because system_contact_id was always put, so the
        // empty-values check in the delegate never stops this path.
        return updatePhone(phone, values, tdb);
    }

    /**
     * Query the number of phone entries associated to the specified phone number.
     */
    public int queryCountPhoneByNumber(Context context, String phone_number) {
        SQLiteDatabase db = getReadableDatabase(context);
        String sql =
                "select count(*) from phones where international_number = ?";
        // String.valueOf turns a null number into the text "null", so a null argument counts rows
        // whose number is that literal text instead of binding a null argument.
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(phone_number)});
        if (cursor == null) {
            return 0;
        }

        int mapping_number = 0;
        // count(*) yields exactly one row, so column 0 of the first row is the count; 0 is also
        // returned when the cursor is null.
        if (cursor.moveToNext()) {
            mapping_number = cursor.getInt(0);
        }
        cursor.close();
        return mapping_number;
    }

    /**
     * Query the phone entries which are not associated to any system contact.
     */
    public Map<String, PhoneItem> queryRecipientMappingForUnknownContact(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        // Column 0 must stay international_number, because it is read by position below to build
        // the map key, while every other column is read by name.
        String sql = "select international_number,is_valid,_id,fqdn,system_recipient_id,device_type,"
                +
                "mgm_type,phone_type,sync,admin,system_contact_id,is_TOTR_installed,is_pushed,allow_voip,allow_walkie_talkie,allow_call_out from phones "
                +
                "where system_contact_id is null";
        Logger.v(TAG, "queryRecipientMappingForUnknownContact--> " + sql);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }

        Map<String, PhoneItem> recipientMap = null;
        while (cursor.moveToNext()) {
            String phoneNumber = cursor.getString(0);
            // Rows with a null or empty number are skipped, so an unlinked phone without a number
            // never appears in the result.
            if (!TextUtils.isEmpty(phoneNumber)) {
                if (recipientMap == null) {
                    recipientMap = new HashMap<String, PhoneItem>();
                }

                PhoneItem phoneToPut = new PhoneItem();
                int indexID = cursor.getColumnIndex("_id");
                String ph_id = cursor.getString(indexID);
                int indexMgm = cursor.getColumnIndex("mgm_type");
                int mgm_type = cursor.getInt(indexMgm);
                int indexValid = cursor.getColumnIndex("is_valid");
                boolean isValid = cursor.getInt(indexValid) == 1;
                int indexTelType = cursor.getColumnIndex("phone_type");
                int telType = cursor.getInt(indexTelType);
                int indexContactId =
                        cursor.getColumnIndex("system_contact_id");
                String sys_contact_id = cursor.getString(indexContactId);
                int indexRecipientId =
                        cursor.getColumnIndex("system_recipient_id");
                cursor.getString(indexRecipientId);
                int indexRecipientSyncId = cursor.getColumnIndex("sync");
                boolean isSync = cursor.getInt(indexRecipientSyncId) == 1;
                int deviceType =
                        cursor.getInt(cursor.getColumnIndex("device_type"));
                String fqdn =
                        cursor.getString(cursor.getColumnIndex("fqdn"));
                String internationalNumber= cursor.getString(cursor.getColumnIndex("international_number"));
                int adminType =
                        cursor.getInt(cursor.getColumnIndex("admin"));
                boolean isTotrInstalled =
                        cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
                boolean isPushedFromServer =
                        cursor.getInt(cursor.getColumnIndex("is_pushed")) == 1;
                boolean allowVoip = cursor.getInt(cursor.getColumnIndex("allow_voip")) == 1;
                boolean allowWalkieTalkie = cursor.getInt(cursor.getColumnIndex("allow_walkie_talkie")) == 1;
                boolean allowCallOut = cursor.getInt(cursor.getColumnIndex("allow_call_out")) == 1;
                phoneToPut._setInternationalNumber(internationalNumber);
                phoneToPut._setIsValidPhoneNumber(isValid);
                phoneToPut._setId(ph_id);
                phoneToPut._setFqdn(fqdn);
                phoneToPut._setDeviceType(deviceType);
                phoneToPut._setMgmType(mgm_type);
                phoneToPut._setPhoneType(telType);
                phoneToPut._setSynced(isSync);
                phoneToPut._setSystemContactId(sys_contact_id);
                phoneToPut._setAdminType(adminType);
                phoneToPut._setPushedFromServer(isPushedFromServer);
                phoneToPut._setTotrInstalled(isTotrInstalled);
                phoneToPut._setAllowVoip(allowVoip);
                phoneToPut._setAllowWalkieTalkie(allowWalkieTalkie);
                phoneToPut._setAllowCallOut(allowCallOut);
                // Keyed by the stored number: if two rows share a number, the row read later
                // replaces the earlier one, and the map stays null when no row qualifies.
                recipientMap.put(phoneNumber, phoneToPut);
            }
        }
        cursor.close();
        return recipientMap;
    }

    /**
     * Query the list of {@link PhoneItem} corresponding to the given list of system contact ids.<br/>
     * Return a mapping: system contact id -> list of phones.
     */
    public Map<String, List<PhoneItem>> queryMapBySysContactIds(Context context,
            List<String> sysContactIds) {
        // Null or empty input returns null before the database is opened.
        if (sysContactIds == null || sysContactIds.size() == 0) {
            Logger.d(TAG, "queryPhonesBySysContactIds : sysContactIds is empty");
            return null;
        }
        SQLiteDatabase db = getReadableDatabase(context);
        Map<String, List<PhoneItem>> phoneMap = null;
        // The ids are copied into an array and split with StringUtil.chunk so that each query
        // binds no more arguments than the stated limit.
        String[] systemContactArgs = new String[sysContactIds.size()];
        List<String[]> systemContactIdsBatches =
                StringUtil.chunk(sysContactIds.toArray(systemContactArgs), 999); // limited to  999 args

        // Each chunk runs its own query, and results from all chunks go into the same map, so ids
        // split across chunks still end up in one result.
        for (String[] chunk : systemContactIdsBatches) {
            StringBuffer systemContactIdMerged = new StringBuffer();
            systemContactIdMerged.append(" in (");
            int i = 0;
            // One placeholder per id, with commas between all but the last: a chunk of three ids
            // yields " in (?,?,?)", matching the three bind arguments passed to rawQuery.
            for (; i < chunk.length; i++) {
                systemContactIdMerged.append("?");
                if (i != chunk.length - 1) {
                    systemContactIdMerged.append(",");
                }
            }
            systemContactIdMerged.append(")");
            String sql =
                    "select _id,mgm_type,is_valid,system_contact_id,system_recipient_id,phone_type,device_type,sync,fqdn,admin,"
                            + "international_number,is_TOTR_installed,is_pushed,allow_voip,allow_walkie_talkie,allow_call_out from phones where system_contact_id" + systemContactIdMerged.toString();
            Logger.v(TAG, "queryPhonesBySysContactIds--> " + sql);
            Cursor cursor = db.rawQuery(sql, chunk);
            // A null cursor skips just this chunk, so ids from it are missing from the result
            // while other chunks still contribute.
            if (cursor == null) {
                continue;
            }

            while (cursor.moveToNext()) {
                // The map is created on the first row of any chunk, so a null result means no id
                // matched at all.
                if (phoneMap == null) {
                    phoneMap = new HashMap<String, List<PhoneItem>>();
                }
                int indexID = cursor.getColumnIndex("_id");
                String ph_id = cursor.getString(indexID);
                int indexMgm = cursor.getColumnIndex("mgm_type");
                int mgm_type = cursor.getInt(indexMgm);
                int indexValid = cursor.getColumnIndex("is_valid");
                boolean isValid = cursor.getInt(indexValid) == 1;
                int indexTelType = cursor.getColumnIndex("phone_type");
                int telType = cursor.getInt(indexTelType);
                int indexContactId =
                        cursor.getColumnIndex("system_contact_id");
                String sys_contact_id = cursor.getString(indexContactId);
                int indexRecipientId =
                        cursor.getColumnIndex("system_recipient_id");
                cursor.getString(indexRecipientId);
                int indexRecipientSyncId = cursor.getColumnIndex("sync");
                boolean isSync = cursor.getInt(indexRecipientSyncId) == 1;
                int deviceType =
                        cursor.getInt(cursor.getColumnIndex("device_type"));
                String fqdn =
                        cursor.getString(cursor.getColumnIndex("fqdn"));
                String internationalNumber= cursor.getString(cursor.getColumnIndex("international_number"));
                int adminType =
                        cursor.getInt(cursor.getColumnIndex("admin"));
                boolean isTotrInstalled =
                        cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
                boolean isPushedFromServer =
                        cursor.getInt(cursor.getColumnIndex("is_pushed")) == 1;
                boolean allowVoip = cursor.getInt(cursor.getColumnIndex("allow_voip")) == 1;
                boolean allowWalkieTalkie = cursor.getInt(cursor.getColumnIndex("allow_walkie_talkie")) == 1;
                boolean allowCallOut = cursor.getInt(cursor.getColumnIndex("allow_call_out")) == 1;
                final PhoneItem phoneItem = new PhoneItem();
                phoneItem._setId(ph_id);
                phoneItem._setMgmType(mgm_type);
                phoneItem._setIsValidPhoneNumber(isValid);
                phoneItem._setPhoneType(telType);
                phoneItem._setSystemContactId(sys_contact_id);
                phoneItem._setDeviceType(deviceType);
                phoneItem._setSynced(isSync);
                phoneItem._setFqdn(fqdn);
                phoneItem._setInternationalNumber(internationalNumber);
                phoneItem._setAdminType(adminType);
                phoneItem._setPushedFromServer(isPushedFromServer);
                phoneItem._setTotrInstalled(isTotrInstalled);
                phoneItem._setAllowVoip(allowVoip);
                phoneItem._setAllowWalkieTalkie(allowWalkieTalkie);
                phoneItem._setAllowCallOut(allowCallOut);
                // Phones are grouped under their system_contact_id: the first phone of a contact
                // creates its list and later ones are appended. For ids a and b, where a has two
                // phones and b none, the result is {a=[p1, p2]}, and b is absent rather than
                // mapped to an empty list.
                if (!phoneMap.containsKey(sys_contact_id)) {
                    List<PhoneItem> phoneItems = new ArrayList<PhoneItem>();
                    phoneItems.add(phoneItem);
                    phoneMap.put(sys_contact_id, phoneItems);
                } else {
                    List<PhoneItem> phoneItemsExisted = phoneMap.get(sys_contact_id);
                    phoneItemsExisted.add(phoneItem);
                }
            }
            cursor.close();
        }

        return phoneMap;
    }

    /**
     * Query all the PhoneItem objects recipient id mapping.
     */
    public Map<String, String> queryLocalRecipientMapping(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        // Only the recipient id and _id are read, by positions 0 and 1 in this select order.
        String sql = "select system_recipient_id,_id from phones";
        Logger.v(TAG, "queryRecipientsOfAll--> " + sql);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }

        Map<String, String> recipientMap = null;
        while (cursor.moveToNext()) {
            final String recipient_id = cursor.getString(0);
            final String phoneId = cursor.getString(1);
            // Rows with a null or empty recipient id are skipped. When several rows share a
            // recipient id, the first phone id read is kept and later ones are ignored, in the
            // order SQLite returns rows.
            if (!TextUtils.isEmpty(recipient_id)) {
                if (recipientMap == null) {
                    recipientMap = new HashMap<String, String>();
                }
                if (recipientMap.get(recipient_id) == null) {
                    recipientMap.put(recipient_id, phoneId);
                }
            }
        }
        cursor.close();

        // Null when no row has a recipient id, otherwise recipient id to phone _id.
        return recipientMap;
    }

    /**
     * Query the list of phone numbers.
     */
    public List<String> queryListPhoneNumber(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        String sql = "select international_number from phones";
        // The HashSet removes duplicate numbers, so the list holds each distinct number once, in
        // no defined order; a null number can appear once as a null element.
        HashSet<String> phoneNumberSet = new HashSet<String>();
        Cursor cursor = db.rawQuery(sql, null);
        List<String> phoneList;
        // Unlike most queries here, this one returns an empty list, never null, including when the
        // cursor is null.
        if (cursor == null) {
            phoneList = new ArrayList<String>();
            return phoneList;
        }
        while (cursor.moveToNext()) {
            phoneNumberSet.add(cursor.getString(0));
        }
        cursor.close();
        phoneList = new ArrayList<String>(phoneNumberSet);
        return phoneList;
    }

    /**
     * Query the phone entry with the specified id.
     */
    public PhoneItem queryPhoneById(Context context, String id) {
        // Null and empty ids return null before any query runs.
        if (TextUtils.isEmpty(id)) {
            Logger.d(TAG, "queryPhoneById : the number is empty");
            return null;
        }
        SQLiteDatabase db = getReadableDatabase(context);
        String sql =
                "select _id,mgm_type,is_valid,phone_type,system_contact_id,system_recipient_id,sync,device_type,"
                        + "fqdn,admin,international_number,is_TOTR_installed,is_pushed,allow_voip,allow_walkie_talkie,allow_call_out from phones where _id=?";
        Logger.v(TAG, "queryPhoneById--> " + sql);
        // At most the first row is mapped; if no row has this _id, phoneItem stays null and is
        // returned after the cursor is closed.
        Cursor cursor = db.rawQuery(sql, new String[]{id});
        if (cursor == null) {
            return null;
        }

        PhoneItem phoneItem = null;
        if (cursor.moveToNext()) {
            phoneItem = new PhoneItem();
            int indexID = cursor.getColumnIndex("_id");
            String ph_id = cursor.getString(indexID);
            int indexMgm = cursor.getColumnIndex("mgm_type");
            int mgm_type = cursor.getInt(indexMgm);
            int indexValid = cursor.getColumnIndex("is_valid");
            boolean isValid = cursor.getInt(indexValid) == 1;
            int indexTelType = cursor.getColumnIndex("phone_type");
            int telType = cursor.getInt(indexTelType);
            int indexContactId =
                    cursor.getColumnIndex("system_contact_id");
            String sys_contact_id = cursor.getString(indexContactId);
            int indexRecipientId =
                    cursor.getColumnIndex("system_recipient_id");
            cursor.getString(indexRecipientId);
            int indexRecipientSyncId = cursor.getColumnIndex("sync");
            boolean isSync = cursor.getInt(indexRecipientSyncId) == 1;
            int deviceType =
                    cursor.getInt(cursor.getColumnIndex("device_type"));
            String fqdn = cursor.getString(cursor.getColumnIndex("fqdn"));
            String internationalNumber= cursor.getString(cursor.getColumnIndex("international_number"));
            int adminType = cursor.getInt(cursor.getColumnIndex("admin"));
            boolean isTotrInstalled = cursor.getInt(cursor.getColumnIndex("is_TOTR_installed")) == 1;
            boolean isPushedFromServer = cursor.getInt(cursor.getColumnIndex("is_pushed")) == 1;
            boolean allowVoip = cursor.getInt(cursor.getColumnIndex("allow_voip")) == 1;
            boolean allowWalkieTalkie = cursor.getInt(cursor.getColumnIndex("allow_walkie_talkie")) == 1;
            boolean allowCallOut = cursor.getInt(cursor.getColumnIndex("allow_call_out")) == 1;
            phoneItem._setId(ph_id);
            phoneItem._setMgmType(mgm_type);
            phoneItem._setIsValidPhoneNumber(isValid);
            phoneItem._setPhoneType(telType);
            phoneItem._setSystemContactId(sys_contact_id);
            phoneItem._setDeviceType(deviceType);
            phoneItem._setSynced(isSync);
            phoneItem._setFqdn(fqdn);
            phoneItem._setInternationalNumber(internationalNumber);
            phoneItem._setAdminType(adminType);
            phoneItem._setPushedFromServer(isPushedFromServer);
            phoneItem._setTotrInstalled(isTotrInstalled);
            phoneItem._setAllowVoip(allowVoip);
            phoneItem._setAllowWalkieTalkie(allowWalkieTalkie);
            phoneItem._setAllowCallOut(allowCallOut);
        }
        cursor.close();
        return phoneItem;
    }

    /**
     * Insert a new phone entry.
     *
     * @param phone phone to be inserted
     */
    public long insertPhone(Context context, PhoneItem phone) {
        // A null phone returns -1, the same value SQLiteDatabase.insert returns for a failed
        // insert, so callers handle both as failure.
        if (phone == null) {
            Logger.d(TAG, "insertPhone : phone is null");
            return -1;
        }
        SQLiteDatabase db = getWritableDatabase(context);
        // The values carry no _id and no system_recipient_id, so those columns take whatever the
        // table gives a new row; insert returns the new row id, or -1 on error.
        ContentValues values = new ContentValues();
        values.put("device_type", phone.getDeviceType());
        values.put("international_number",
                phone.getInternationalNumber());
        values.put("mgm_type", phone.getMgmType());
        values.put("is_valid", phone.isValidPhoneNumber() ? 1 : 0);
        values.put("phone_type", phone.getPhoneType());
        // The Boolean is put directly; Android binds a Boolean as 1 or 0, matching the ternary
        // form used for the other flags.
        values.put("sync", phone.isSynced());
        values.put("system_contact_id", phone.getSystemContactId());
        values.put("fqdn", phone.getFqdn());
        values.put("admin", phone.getAdminType());
        values.put("is_TOTR_installed", phone.isTotrInstalled() ? 1 : 0);
        values.put("is_pushed",
                phone.isPushedFromServer() ? 1 : 0);
        values.put("allow_voip",
                phone.isAllowVoip() ? 1 : 0);
        values.put("allow_walkie_talkie",
                phone.isAllowWalkieTalkie() ? 1 : 0);
        values.put("allow_call_out",
                phone.isAllowCallOut() ? 1 : 0);
        return db.insert("phones", null, values);
    }

    /**
     * Insert a new phone entry.
     *
     * @param phone phone to be inserted
     */
    public long insertPhone(PhoneItem phone, SQLiteDatabase tdb) {
        // Same mapping as the Context overload, but written through the caller's handle, so the
        // insert joins any transaction open on tdb.
        if (phone == null) {
            Logger.d(TAG, "insertPhone : phone is null");
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("device_type", phone.getDeviceType());
        values.put("international_number",
                phone.getInternationalNumber());
        values.put("mgm_type", phone.getMgmType());
        values.put("is_valid", phone.isValidPhoneNumber() ? 1 : 0);
        values.put("phone_type", phone.getPhoneType());
        values.put("sync", phone.isSynced());
        values.put("system_contact_id", phone.getSystemContactId());
        values.put("fqdn", phone.getFqdn());
        values.put("admin", phone.getAdminType());
        values.put("is_TOTR_installed", phone.isTotrInstalled() ? 1 : 0);
        values.put("is_pushed",
                phone.isPushedFromServer() ? 1 : 0);
        values.put("allow_voip",
                phone.isAllowVoip() ? 1 : 0);
        values.put("allow_walkie_talkie",
                phone.isAllowWalkieTalkie() ? 1 : 0);
        values.put("allow_call_out",
                phone.isAllowCallOut() ? 1 : 0);

        return tdb.insert("phones", null, values);
    }

    /**
     * Get cursor of all phone table content.
     */
    public Cursor queryCursorOfAll(Context context) {
        // The caller owns the returned cursor and must close it; this method never does, and a
        // null from rawQuery passes straight through.
        String sql =
                "select _id,mgm_type,is_valid,phone_type,system_contact_id,system_recipient_id,sync,device_type,"
                        + "international_number,is_TOTR_installed,is_pushed,admin,fqdn,allow_voip,allow_walkie_talkie,allow_call_out from phones";
        Logger.v(TAG, "queryCursorOfAll--> " + sql);
        SQLiteDatabase db = getReadableDatabase(context);
        return db.rawQuery(sql, null/* no args */);
    }

    /**
     * Delete a specific phone entry.
     *
     * @param phone the phone to be deleted
     */
    public long deletePhone(Context context, PhoneItem phone) {
        // A null phone or one with no id returns -1 without deleting; otherwise the result is the
        // number of rows deleted, 0 when the id is not in the table.
        if (phone == null) {
            Logger.v(TAG, "item is null can not be deleted");
            return -1;
        }
        SQLiteDatabase db = getWritableDatabase(context);
        String whereClause = "_id=?";
        String id = phone.getId();
        if (!TextUtils.isEmpty(id)) {
            String[] whereArgs = {id};
            return db.delete("phones", whereClause, whereArgs);
        } else {
            Logger.e(TAG, "Delete phoneItem fails (no id) " + phone.toString());
            return -1;
        }
    }

    /**
     * Delete all the admin phone entries.
     */
    public long deleteAllAdminPhones(Context context) {
        SQLiteDatabase db = getWritableDatabase(context);
        String whereClause = "admin=?";
        // TYPE_ADMIN is bound as text; every row whose admin column holds that value is removed,
        // and the count deleted is returned.
        String[] whereArgs = {String.valueOf(LocalDB.TablePhones.TYPE_ADMIN)};
        return db.delete("phones", whereClause, whereArgs);
    }

    /**
     * Delete a specific phone entry.
     *
     * @param phone the phone to be deleted
     */
    public long deletePhone(PhoneItem phone, SQLiteDatabase tdb) {
        if (phone == null) {
            Logger.v(TAG, "item is null can not be deleted");
            return -1;
        }
        String whereClause = "_id=?";
        String id = phone.getId();
        if (!TextUtils.isEmpty(id)) {
            String[] whereArgs = {id};
            return tdb.delete("phones", whereClause, whereArgs);
        } else {
            Logger.e(TAG, "Delete phoneItem fails (no id) " + phone.toString());
            return -1;
        }
    }

    /**
     * Insert the phone if it does not exist in the database, otherwise update it.
     */
    public long insertOrUpdatePhoneItem(Context context, PhoneItem phone) {
        if (phone == null) {
            Logger.d(TAG, "updatePhone : phone is empty");
            return 0;
        }
        SQLiteDatabase db = getWritableDatabase(context);
        ContentValues values = new ContentValues();
        // Unlike insertPhone, _id is included so that CONFLICT_REPLACE can match an existing row.
        // SQLite's REPLACE deletes the conflicting row and inserts a new one, so columns missing
        // from these values, such as system_recipient_id, take the column default instead of
        // keeping their old value.
        values.put("_id", phone.getId());
        values.put("device_type", phone.getDeviceType());
        values.put("international_number",
                phone.getInternationalNumber());
        values.put("mgm_type", phone.getMgmType());
        values.put("is_valid", phone.isValidPhoneNumber() ? 1 : 0);
        values.put("phone_type", phone.getPhoneType());
        values.put("sync", phone.isSynced() ? 1 : 0);
        values.put("system_contact_id", phone.getSystemContactId());
        values.put("fqdn", phone.getFqdn());
        values.put("admin", phone.getAdminType());
        values.put("is_TOTR_installed", phone.isTotrInstalled() ? 1 : 0);
        values.put("is_pushed",
                phone.isPushedFromServer() ? 1 : 0);
        values.put("allow_voip",
                phone.isAllowVoip() ? 1 : 0);
        values.put("allow_walkie_talkie",
                phone.isAllowWalkieTalkie() ? 1 : 0);
        values.put("allow_call_out",
                phone.isAllowCallOut() ? 1 : 0);
        // Returns the id of the written row, or -1 on error; a null phone returned 0 above
        // instead.
        return db.insertWithOnConflict("phones", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert the phone if it does not exist in the database, otherwise update it.
     */
    public long insertOrUpdatePhoneItem(PhoneItem phone, SQLiteDatabase tdb) {
        // Same values as the Context overload, written through tdb so a batch of these calls can
        // share one transaction.
        if (phone == null) {
            Logger.d(TAG, "updatePhone : phone is empty");
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("_id", phone.getId());
        values.put("device_type", phone.getDeviceType());
        values.put("international_number",
                phone.getInternationalNumber());
        values.put("mgm_type", phone.getMgmType());
        values.put("is_valid", phone.isValidPhoneNumber() ? 1 : 0);
        values.put("phone_type", phone.getPhoneType());
        values.put("sync", phone.isSynced() ? 1 : 0);
        values.put("system_contact_id", phone.getSystemContactId());
        values.put("fqdn", phone.getFqdn());
        values.put("admin", phone.getAdminType());
        values.put("is_TOTR_installed", phone.isTotrInstalled() ? 1 : 0);
        values.put("is_pushed",
                phone.isPushedFromServer() ? 1 : 0);
        values.put("allow_voip",
                phone.isAllowVoip() ? 1 : 0);
        values.put("allow_walkie_talkie",
                phone.isAllowWalkieTalkie() ? 1 : 0);
        values.put("allow_call_out",
                phone.isAllowCallOut() ? 1 : 0);
        return tdb.insertWithOnConflict("phones", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Internal recipient ids are negative: returns one below the current minimum, or -1 when the minimum is positive.
     */
    public String getNextInternalSystemRecipientId(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        String sql = "SELECT MIN(system_recipient_id) FROM phones";
        Logger.v(TAG, "getNextInternalSystemRecipientId--> " + sql);
        // The default of -1 is kept only when no row can be read from the cursor; the branch below
        // then turns it into -2.
        int recipientId = -1;
        Cursor cur = db.rawQuery(sql, null);
        if (cur != null && cur.moveToFirst()) {
            // MIN is an aggregate, so the query yields one row even when the table is empty.
            recipientId = cur.getInt(0);
        }
        cur.close();
        // The new id is always below the current minimum, so no existing row has it: a minimum of
        // -5 gives -6, a minimum of 0 gives -1, and a minimum of 7 gives -1.
        if (recipientId > 0) {
            recipientId = -1;
        } else {
            recipientId -= 1;
        }
        // Returned as decimal text, for example "-6".
        return String.valueOf(recipientId);
    }

    /**
     * Query all the PhoneItem objects.
     */
    public List<PhoneItem> queryAllPhone(SQLiteDatabase db) {
        // Rows are mapped by PhoneItem's cursor constructor rather than by the by-name reads used
        // elsewhere, and every column of the table is selected for it.
        String sql = "select *  from phones";
        List<PhoneItem> phoneList = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                PhoneItem phoneItem = new PhoneItem(cursor);
                phoneList.add(phoneItem);
            }
            cursor.close();
        }
        // Empty, never null, when there are no rows or no cursor.
        return phoneList;
    }

    /**
     * Query the list of business phone numbers.
     */
    public List<String> queryListBusinessPhoneNumber(Context context) {
        SQLiteDatabase db = getReadableDatabase(context);
        // is_pushed = 1 selects the numbers counted here as business numbers; duplicates are kept,
        // and the list is null when no row matches.
        String sql = "SELECT international_number FROM phones WHERE is_pushed = 1";
        List<String> businessPhoneNumberList = null;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int indexNumber =
                        cursor.getColumnIndex("international_number");
                if (businessPhoneNumberList == null) {
                    businessPhoneNumberList = new ArrayList<>();
                }
                businessPhoneNumberList.add(cursor.getString(indexNumber));
            }
            cursor.close();
        }
        return businessPhoneNumberList;
    }

    /**
     * This method returns the number of threads in which the contact mentioned by the given international number is involved with.
     */
    public int queryThreadCountByNumber(Context context, String phNum) {
        int totalThreadCount = 0;
        // A null or empty number skips the query, and the method returns 0.
        if (StringUtil.isEmpty(phNum)) {
            Logger.w(TAG, "queryRelatedThreadsByRecipientNumbers : internationalNumbers is empty");
        } else {
            // recipient_ids is matched as a space-separated list. With phNum "A" the patterns are
            // "A %" for the first entry, "% A %" for a middle one, "% A" for the last, and "A" for
            // a thread with a single recipient. The spaces keep "A" from matching inside a longer
            // entry such as "AB".
            final String BEGIN_POSITION = phNum + " %";
            final String MIDDLE_POSITION = "% " + phNum + " %";
            final String END_POSITION = "% " + phNum;
            final String SINGLE_RECIPIENT = phNum;
            SQLiteDatabase db = getReadableDatabase(context);
            // The four conditions are joined with or inside one COUNT, so a thread that matches
            // several patterns is still counted once.
            String sql = "SELECT COUNT (*) from threads as thread where " +
                    "thread.recipient_ids like ? or " +
                    "thread.recipient_ids like ? or " +
                    "thread.recipient_ids like ? or " +
                    "thread.recipient_ids = ?";
            Logger.v(TAG, "queryThreadCountByNumber--> " + sql);
            Cursor cursor = db.rawQuery(sql,
                    new String[]{BEGIN_POSITION, MIDDLE_POSITION, END_POSITION, SINGLE_RECIPIENT});
            if (cursor == null) {
                Logger.i(TAG, "cursor thread id is null");
            } else {
                Logger.i(TAG, "cursor thread id is not null :" + cursor.getCount());
                // COUNT returns a single row, so the loop runs once and keeps that value; a null
                // cursor leaves the count at 0.
                while (cursor.moveToNext()) {
                    totalThreadCount = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return totalThreadCount;
    }

    /**
     * This method returns the number of delivery entries whose address contains the given international number.
     */
    public int queryMessageDeliveryCountByNumber(Context context, String phNum) {
        int totalDeliveryCount = 0;
        if (StringUtil.isEmpty(phNum)) {
            Logger.w(TAG, "queryRelatedThreadsByRecipientNumbers : internationalNumbers is empty");
        } else {
            // Same space-delimited patterns as queryThreadCountByNumber, applied to
            // delivery.address: "A" counts addresses equal to "A" or listing it between spaces,
            // but not "AB".
            final String BEGIN_POSITION = phNum + " %";
            final String MIDDLE_POSITION = "% " + phNum + " %";
            final String END_POSITION = "% " + phNum;
            final String SINGLE_RECIPIENT = phNum;
            SQLiteDatabase db = getReadableDatabase(context);
            String sql = "SELECT COUNT (*) from delivery as delivery where " +
                    "delivery.address like ? or " +
                    "delivery.address like ? or " +
                    "delivery.address like ? or " +
                    "delivery.address = ?";
            Logger.v(TAG, "queryThreadCountByNumber--> " + sql);
            Cursor cursor = db.rawQuery(sql,
                    new String[]{BEGIN_POSITION, MIDDLE_POSITION, END_POSITION, SINGLE_RECIPIENT});
            if (cursor == null) {
                Logger.i(TAG, "cursor thread id is null");
            } else {
                Logger.i(TAG, "cursor thread id is not null :" + cursor.getCount());
                // Reads the single COUNT row; a null cursor or an empty number leaves the result
                // at 0.
                while (cursor.moveToNext()) {
                    totalDeliveryCount = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        return totalDeliveryCount;
    }

}
