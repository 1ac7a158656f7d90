/*
 * Reads and writes rows of a SQLite "contacts" table, sometimes narrowed through subqueries on a
 * "phones" table. It returns open cursors for lists and auto-complete, single ContactItem objects,
 * lists, maps and counts, and it inserts, updates and deletes rows. Most queries are built by
 * appending text: the private check helpers each add a "column = value and " fragment or nothing.
 * Because every fragment ends in " and ", the caller must always append a final condition, usually
 * the hidden test, before " order by ". Each call gets its database from the BaseDao getters, and
 * overloads that take a SQLiteDatabase let several writes share one database handle.
 */
package com.dormeren.smartms.data.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.ui.observer.ActionObservable;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts dao
 */
public class LocalContactDao extends BaseDao {
    private static final int BATCH_TRANSACTION_NOTIFY_COUNT = 300;

    /**
     * Logger TAG
     */
    private static final String TAG = Logger.getTagForClass(LocalContactDao.class);

    private ActionObservable mObservable = new ActionObservable();

    /**
     * Builds the comma-separated column list that every full-row select uses, so rows read back
     * through ContactItem's cursor constructor always carry these columns. A table column that is
     * missing here never reaches a ContactItem built by this class. The last entry has no trailing
     * comma, so the result can be followed directly by " from ".
     */
    private String CONTACT_PROJECTION() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("_id").append(",")//
                .append("system_contact_id").append(",")//
                .append("display_name").append(",")//
                .append("normalized_name").append(",")//
                .append("photo_uri").append(",")//
                .append("sort_key").append(",")//
                .append("version").append(",")//
                .append("admin").append(",")//
                .append("type_mgm").append(",")//
                .append("hidden").append(",")//
                .append("email").append(",")//
                .append("position").append(",")//
                .append("first_name").append(",")//
                .append("last_name").append(",")//
                .append("picture_timestamp").append(",")//
                .append("contact_group_name").append(",") //
                .append("contact_group_id").append(",") //
                .append("group_phone_numbers").append(",") //
                .append("contact_ids").append(",") //
                .append("is_TOTR_installed").append(",") //
                .append("is_group").append(",") //
                .append("is_pushed").append(",") //
                .append("allow_voip").append(",") //
                .append("allow_walkie_talkie").append(",") //
                .append("allow_call_out");
        return buffer.toString();
    }

    /**
     * Get the cursor of visible contacts that are neither business contacts nor have TOTR installed.
     */
    public Cursor queryCursorOfNotBusinessContact(final Context context) {

        // The returned cursor stays open; the caller owns it and must close it.
        SQLiteDatabase readRb = getReadableDatabase(context);
        // All three conditions are joined by "and", so a row must be visible, have TOTR not
        // installed and not be pushed from the server. Ordering by sort_key first and then by the
        // upper-cased display_name sorts rows that share a sort key case-insensitively.
        StringBuffer buffer = new StringBuffer();
        buffer.append("select ")//
                .append(CONTACT_PROJECTION()).append(" from ")//
                .append("contacts").append(" where ")//
                .append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN)//
                .append(" and ") //
                .append("is_TOTR_installed").append("=").append(LocalDB.TableContacts.TOTR_NOT_INSTALLED).append(" ")
                .append(" and ") //
                .append("is_pushed").append("=").append(LocalDB.TableContacts.NOT_PUSHED_FROM_SERVER).append(" ")//
                .append(" order by ") //
                .append("sort_key").append(" , ")
                .append("UPPER(display_name )"); //
        String request = buffer.toString();
        Logger.v(TAG, "queryCursorOfAll : " + request);
        // Nothing is bound, because every value in the statement is a LocalDB constant appended as
        // text.
        String[] selectionArgs = null;
        return readRb.rawQuery(request, selectionArgs);
    }

    /**
     * Get business contacts cursor.
     */
    public Cursor queryCursorOfBusinessContact(final Context context, final int groupContactFilterPosition,
                                               final int stmContactFilterPosition) {

        // Builds the WHERE clause in a fixed order: the group fragment, then the TOTR fragment,
        // then the pushed and hidden tests that close the " and " chain.
        SQLiteDatabase readRb = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")
                .append("contacts").append(" where ");
        // A position of 1 keeps only groups and 0 keeps only non-groups. Any other value, such as
        // -1, adds nothing, so both kinds are returned.
        rawQueryBuffer = checkGroupContactFilter(groupContactFilterPosition, rawQueryBuffer);
        // Position 0 keeps rows with TOTR installed and 1 keeps rows without it; any other value
        // adds nothing. For example, group 1 and TOTR -1 give "where is_group = <GROUP> and
        // is_pushed=<PUSHED> ...".
        rawQueryBuffer = checkTOTRInstalledContactFilter(stmContactFilterPosition, rawQueryBuffer);
        // No leading connector is needed here, because each fragment appended before this one
        // already ends in " and ".
        rawQueryBuffer.append("is_pushed").append("=").append(LocalDB.TableContacts.PUSHED_FROM_SERVER).append(" ")//
                .append(" and ").append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN)//
                .append(" order by ")//
                .append("sort_key").append(" , ").append(" UPPER(display_name )");//
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryCursorOfMgm : " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get business contacts cursor (allowed voip).
     */
    public Cursor queryBusinessContactsAllowedVoipCursor(final Context context, final int groupContactFilterPosition) {

        // The returned cursor is open and belongs to the caller.
        SQLiteDatabase readRb = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")
                .append("contacts").append(" where ");

        rawQueryBuffer = checkGroupContactFilter(groupContactFilterPosition, rawQueryBuffer);
        // Passing 2 always adds the pushed-from-server test, so only business rows can match,
        // whatever the group position is.
        rawQueryBuffer = checkBusinessContactFilter(2, rawQueryBuffer);

        // Position 0 (contacts only) requires VoIP to be allowed and position 1 (groups only) adds
        // no VoIP test. Position -1 (both) accepts a row if VoIP is allowed or the row is a group,
        // so groups pass without their allow_voip value being read. Any other position adds
        // neither a group test nor a VoIP test.
        if(groupContactFilterPosition == 0){
            rawQueryBuffer.append("allow_voip").append(" = ").append(LocalDB.TableContacts.VOIP_ALLOWED).append(" and ");
        }else if (groupContactFilterPosition == 1){
            // No extra condition for groups.
        }else if (groupContactFilterPosition == -1){
            // The parentheses keep this OR inside the AND chain; without them every group row
            // would match regardless of the pushed and hidden tests.
            rawQueryBuffer.append(" ( " ).append("allow_voip").append(" = ").append(LocalDB.TableContacts.VOIP_ALLOWED)
                    .append(" or ")
                    .append("is_group").append(" = ").append(LocalDB.TableContacts.GROUP).append(" ) ")
                    .append(" and ");

        }

        // The hidden test closes the chain of " and " fragments appended above, so the statement
        // stays valid whichever branch ran.
        rawQueryBuffer.append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN)//
                .append(" order by ")//
                .append("sort_key").append(" , ").append(" UPPER(display_name )");//
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryCursorOfMgm : " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get business contacts cursor (allowed walkie talkie).
     */
    public Cursor queryBusinessContactsAllowedPocCursor(final Context context, final int groupContactFilterPosition) {

        // Same shape as the VoIP variant, but it tests allow_walkie_talkie against POC_ALLOWED
        // instead of allow_voip.
        SQLiteDatabase readRb = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")
                .append("contacts").append(" where ");

        // A group position of 1 gives groups, 0 gives non-groups, and -1 gives both.
        rawQueryBuffer = checkGroupContactFilter(groupContactFilterPosition,rawQueryBuffer);
        // The constant 2 restricts the result to pushed-from-server rows.
        rawQueryBuffer = checkBusinessContactFilter(2, rawQueryBuffer);

        // For 0 only rows that allow walkie-talkie pass. For 1 groups need no such flag. For -1 a
        // row passes if the flag is set or it is a group.
        if(groupContactFilterPosition == 0){
            rawQueryBuffer.append("allow_walkie_talkie").append(" = ").append(LocalDB.TableContacts.POC_ALLOWED).append(" and ");
        }else if (groupContactFilterPosition == 1){
            // No extra condition for groups.
        }else if (groupContactFilterPosition == -1){
            // Parenthesised so that the OR cannot bypass the pushed and hidden conditions around
            // it.
            rawQueryBuffer.append(" ( " ).append("allow_walkie_talkie").append(" = ").append(LocalDB.TableContacts.POC_ALLOWED)
                    .append(" or ").append("is_group").append(" = ").append(LocalDB.TableContacts.GROUP).append(" ) ")
                    .append(" and ");

        }

        // Closes the " and " chain left open by the fragments above.
        rawQueryBuffer.append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN)//
                .append(" order by ")//
                .append("sort_key").append(" , ").append(" UPPER(display_name )");//
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryCursorOfMgm : " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get contacts cursor for auto complete, matching the name of contacts having phones or of groups, or a phone
     * number.
     */
    public Cursor queryCursorOfAllBySelection(final Context context, final String selection) {
        // The selection must not be null, because replaceAll is called on it directly. Each single
        // quote is doubled, as SQL requires inside a quoted literal, before normalizing, and the
        // result is spliced into LIKE '%...%' patterns that match it anywhere in the column.
        String normalizedSelection = StringUtil.normalizeString(selection.replaceAll("'", "''"));
        SQLiteDatabase readRb = getReadableDatabase(context);
        // AND binds tighter than OR in SQL, so this WHERE clause has three alternatives. The first
        // is a visible row whose name matches and that has at least one phone row. The second is a
        // visible group whose name matches. The third is a row with a normal, visible phone whose
        // international_number contains the text. For input "ann", a matching group with no phones
        // is returned through the second alternative.
        String request = "select " + CONTACT_PROJECTION() + " from " +
                "contacts" + " where " //
                + "(" + "normalized_name" + " like '%" + normalizedSelection + "%'" +
                " and " + "system_contact_id" + " in (select " +
                "system_contact_id" + " from " + "phones" + "))" +
                " and " + "hidden" + " = " + LocalDB.TableContacts.NOT_HIDDEN + //
                " or " + // where phone number containing the entered string
                " (" + "normalized_name" + " like '%" + normalizedSelection + "%'" +
                " and " + "is_group" + " = " + LocalDB.TableContacts.GROUP + " and " + "hidden" + " = " + LocalDB.TableContacts.NOT_HIDDEN + " )" +
                " or " + "system_contact_id" + " in (select " +
                "system_contact_id" + " from " + "phones" + " where " +
                "international_number" + " like '%" + normalizedSelection + "%'" +
                " and " + "admin" + " = " + LocalDB.TablePhones.TYPE_NORMAL + " and " + "hidden" + " = " + LocalDB.TablePhones.NOT_HIDDEN + ")" + //
                "  order by " + "sort_key" + " , " + "display_name" + " asc";

        // The cursor is returned open and the caller must close it.
        Logger.v(TAG, "queryCursorOfAllBySelection--> " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get the cursor of visible bzoo (mgm) contacts that are not groups.
     */
    public Cursor queryCursorOfAllBzoo(final Context context) {
        // Returns non-group rows that have at least one phone with TOTR not installed, not pushed
        // and of mgm_type MGM. Such a row must also be either visible itself or own a normal
        // visible phone. The parentheses around the two visibility alternatives keep that OR from
        // escaping the preceding AND conditions.
        SQLiteDatabase readRb = getReadableDatabase(context);
        String request = "select " + CONTACT_PROJECTION() + " from " +
                "contacts" + " where " //
                + "  " + "is_group" + " = " + LocalDB.TableContacts.NOT_GROUP + " and " + "system_contact_id" + " in (select " + "system_contact_id" + " from " + "phones" + " where " + "is_TOTR_installed" + "=" + LocalDB.TablePhones.TOTR_NOT_INSTALLED
                + " and " + "is_pushed" + "=" + LocalDB.TablePhones.NOT_PUSHED_FROM_SERVER + "  and " + "mgm_type" + " = " + LocalDB.TablePhones.MGM_TYPE_MGM + ")" //
                + " and (" + "hidden" + " = " + LocalDB.TableContacts.NOT_HIDDEN //
                + " or " + "system_contact_id" + " in (select " + //
                "system_contact_id" + " from " + "phones" + " where " + //
                "admin" + " = " + LocalDB.TablePhones.TYPE_NORMAL + " and " + "hidden" + " = " + LocalDB.TablePhones.NOT_HIDDEN + ")" + //
                ")"
                + "  order by " + "sort_key" + " , " + " UPPER(display_name )";
        Logger.v(TAG, "queryCursorOfMgmBySelection --> " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get contacts cursor by filter for auto complete.
     */
    public Cursor queryContactsCursorBySelection(final Context context, final String selection,
                                                 final int groupContactFilterPosition, int contactStatusFilterPosition) {
        // The selection must be non-null; quotes are doubled and the text normalized before being
        // placed in the LIKE patterns.
        String normalizedSelection = StringUtil.normalizeString(selection.replaceAll("'", "''"));
        SQLiteDatabase readRb = getReadableDatabase(context);

        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("SELECT ").append(CONTACT_PROJECTION()).append(" FROM ")
                .append("contacts").append(" WHERE ");

        // The prefix is either empty or a run of fragments that each end in " and ", so the name
        // test can follow it directly.
        rawQueryBuffer.append(addContactFilterParamToRequest(groupContactFilterPosition, contactStatusFilterPosition));

        // Because AND binds tighter than OR, the group and status prefix constrain only the name
        // branch, while rows reached through the phone subquery are filtered by the phone-side
        // fragment. For example, group 1 and status 2 give "is_group = <GROUP> and is_pushed =
        // <PUSHED> and normalized_name LIKE '%x%' AND hidden = ... OR system_contact_id IN (SELECT
        // ... WHERE is_pushed = <PUSHED> and international_number LIKE ...)".
        rawQueryBuffer.append("normalized_name").append(" LIKE '%").append(normalizedSelection).append("%'")
                .append(" AND ").append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN).append(" OR ")
                .append("system_contact_id").append(" IN (").append("SELECT ")
                .append("system_contact_id").append(" FROM ").append("phones").append(" WHERE ")
                .append(addPhoneFilterParamToRequest(contactStatusFilterPosition))
                .append("international_number").append(" LIKE '%").append(normalizedSelection).append("%'")
                .append(" AND ").append("admin").append(" = ").append(LocalDB.TablePhones.TYPE_NORMAL).append(" AND ")
                .append("hidden").append(" = ").append(LocalDB.TablePhones.NOT_HIDDEN).append(") ")

                .append("ORDER BY ")//
                .append("sort_key").append(" , ").append(" UPPER(display_name )");//

        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryCursorOfMgmBySelection --> " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get all businesses contacts (allowed voip) cursor for auto complete
     */
    public Cursor queryContactsAllowedVoipCursorBySelection(final Context context, final String selection,
                                                            final int groupContactFilterPosition) {
        // The selection must be non-null, because replaceAll is called on it; quotes are doubled
        // so the text stays inside the LIKE literal.
        String normalizedSelection = StringUtil.normalizeString(selection.replaceAll("'", "''"));
        SQLiteDatabase readRb = getReadableDatabase(context);

        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")
                .append("contacts").append(" where ");

        // The group fragment comes first, then the business fragment, then the VoIP condition
        // chosen from the same group position.
        rawQueryBuffer = checkGroupContactFilter(groupContactFilterPosition, rawQueryBuffer);
        rawQueryBuffer = checkBusinessContactFilter(2, rawQueryBuffer);

        // Position 0 requires VoIP to be allowed, 1 adds nothing, and -1 accepts VoIP-allowed rows
        // or groups.
        if(groupContactFilterPosition == 0){
            rawQueryBuffer.append("allow_voip").append(" = ").append(LocalDB.TableContacts.VOIP_ALLOWED).append(" and ");
        }else if (groupContactFilterPosition == 1){
            // No extra condition for groups.
        }else if (groupContactFilterPosition == -1){
            rawQueryBuffer.append(" ( " ).append("allow_voip").append(" = ").append(LocalDB.TableContacts.VOIP_ALLOWED)
                    .append(" or ")
                    .append("is_group").append(" = ").append(LocalDB.TableContacts.GROUP).append(" ) ")
                    .append(" and ");
        }

        // Opens the parenthesis that groups the name and phone alternatives; it is closed at the "
        // ) " appended below, so the OR never bypasses the hidden or business tests.
        rawQueryBuffer.append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN).append(" and ")
                .append(" ( ").append("normalized_name").append(
                        " like '%" + normalizedSelection + "%'");
        // For groups only (position 1) the phone-number branch is left out, so groups match on
        // name alone. That leaves "( normalized_name like '%x%' )" inside the parentheses.
        if (groupContactFilterPosition != 1) {
            rawQueryBuffer.append(" or ")
                    .append("system_contact_id").append(" in (") .append(" select ")
                    .append("system_contact_id").append(" from ")//
                    .append("phones").append(" where ");
            // Restricts the phone subquery to pushed phones. The VoIP, admin and hidden tests that
            // follow use literal 1 and 0 on the phones table, and the trailing " )" closes the IN
            // subquery.
            rawQueryBuffer = checkBusinessPhoneFilter(2, rawQueryBuffer);
                    rawQueryBuffer.append("allow_voip").append(" = 1").append(" and ")//
                    .append("international_number").append(" like '%" + normalizedSelection + "%'")
                    .append(" and ")//
                    .append("admin").append(" = 0").append(" and ")//
                    .append("hidden").append(" = 0").append(" )");//
        }

        // Closes the parenthesis opened with the name test; it is needed whether or not the phone
        // branch was appended.
        rawQueryBuffer.append(" ) ").append(" order by ")//
                .append("sort_key").append(" , ").append(" UPPER(display_name )");//
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryCursorOfMgmBySelection --> " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get all businesses contacts (allowed walkie talkie) cursor for auto complete
     */
    public Cursor queryContactsAllowedPocCursorBySelection(final Context context, final String selection,
                                                           final int groupContactFilterPosition) {
        // Same construction as the VoIP auto-complete query, with allow_walkie_talkie in place of
        // allow_voip on both the contacts and phones sides.
        String normalizedSelection = StringUtil.normalizeString(selection.replaceAll("'", "''"));
        SQLiteDatabase readRb = getReadableDatabase(context);

        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")
                .append("contacts").append(" where ");

        // The group position selects groups (1), non-groups (0) or both (-1), and the constant 2
        // keeps pushed rows only.
        rawQueryBuffer = checkGroupContactFilter(groupContactFilterPosition, rawQueryBuffer);
        rawQueryBuffer = checkBusinessContactFilter(2, rawQueryBuffer);

        // For 0 the contact must allow walkie-talkie. For 1 there is no condition. For -1 a row
        // may allow it or be a group.
        if(groupContactFilterPosition == 0){
            rawQueryBuffer.append("allow_walkie_talkie").append(" = ").append(LocalDB.TableContacts.POC_ALLOWED).append(" and ");
        }else if (groupContactFilterPosition == 1){
            // No extra condition for groups.
        }else if (groupContactFilterPosition == -1){
            rawQueryBuffer.append(" ( " ).append("allow_walkie_talkie").append(" = ").append(LocalDB.TableContacts.POC_ALLOWED)
                    .append(" or ").append("is_group").append(" = ").append(LocalDB.TableContacts.GROUP).append(" ) ")
                    .append(" and ");
        }

        // The opening parenthesis here pairs with the " ) " appended before " order by ".
        rawQueryBuffer.append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN).append(" and ")
                .append(" ( ").append("normalized_name").append(" like '%" + normalizedSelection + "%'");

        // Groups-only searches skip the phone-number branch, so a group can match only through its
        // name.
        if (groupContactFilterPosition != 1) {
                    rawQueryBuffer.append(" or ")
                            .append("system_contact_id").append(" in (") .append(" select ")
                            .append("system_contact_id").append(" from ")//
                            .append("phones").append(" where ");

            // Keeps only pushed phones inside the subquery, before the literal walkie-talkie,
            // admin and hidden tests.
            rawQueryBuffer = checkBusinessPhoneFilter(2, rawQueryBuffer);

                    rawQueryBuffer.append("allow_walkie_talkie").append(" = 1").append(" and ")//
                    .append("international_number")
                    .append(" like '%" + normalizedSelection + "%'").append(" and ")//
                    .append("admin").append(" = 0").append(" and ")//
                    .append("hidden").append(" = 0").append(" )");//
        }

            rawQueryBuffer.append(" ) ").append(" order by ")//
                    .append("sort_key").append(" , ").append(" UPPER(display_name )");//

        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryCursorOfMgmBySelection --> " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get not business contacts cursor filter by a text
     */
    public Cursor queryNotBusinessContactsCursorBySelection(final Context context, final String selection) {
        // The selection must be non-null; quotes are doubled and the text normalized before it is
        // embedded in the patterns.
        String normalizedSelection = StringUtil.normalizeString(selection.replaceAll("'", "''"));
        SQLiteDatabase readRb = getReadableDatabase(context);

        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("SELECT ").append(CONTACT_PROJECTION()).append(" FROM ").append("contacts")
                .append(" WHERE ");

        // By SQL precedence this reads as (not pushed and name matches and visible) OR (the id
        // owns a phone that is not pushed, normal, visible and whose international_number contains
        // the text). The phone branch does not test the contacts row's own pushed or hidden flags.
        rawQueryBuffer.append("is_pushed").append(" = ").append(LocalDB.TableContacts.NOT_PUSHED_FROM_SERVER).append(" AND ")
                .append("normalized_name").append(" LIKE '%").append(normalizedSelection).append("%'")
                .append(" AND ").append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN).append(" OR ")
                .append("system_contact_id").append(" IN (").append("SELECT ")
                .append("system_contact_id").append(" FROM ").append("phones").append(" WHERE ")
                .append("is_pushed").append(" = ").append(LocalDB.TablePhones.NOT_PUSHED_FROM_SERVER).append(" AND ")
                .append("international_number").append(" LIKE '%").append(normalizedSelection).append("%'")
                .append(" AND ").append("admin").append(" = ").append(LocalDB.TablePhones.TYPE_NORMAL).append(" AND ")
                .append("hidden").append(" = ").append(LocalDB.TablePhones.NOT_HIDDEN).append(") ")

                .append("ORDER BY ")//
                .append("sort_key").append(" , ")
                .append(" UPPER(display_name)");//

        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryCursorOfMgmBySelection --> " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Get bzoo contacts cursor for auto complete
     */
    public Cursor queryBzooContactsCursorBySelection(final Context context, final String selection) {
        // The selection must be non-null, because replaceAll is called on it directly.
        String normalizedSelection = StringUtil.normalizeString(selection.replaceAll("'", "''"));
        SQLiteDatabase readRb = getReadableDatabase(context);

        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("SELECT ").append(CONTACT_PROJECTION()).append(" FROM ").append("contacts")
                .append(" WHERE ");

        // The first alternative needs a contact row that is not pushed, of type_mgm MGM, with a
        // matching name and visible. The OR alternative needs a phone with the same pushed and MGM
        // tests on the phones columns plus a matching, normal, visible number. AND binds tighter
        // than OR, so each alternative stands alone.
        rawQueryBuffer.append("is_pushed").append(" = ").append(LocalDB.TableContacts.NOT_PUSHED_FROM_SERVER).append(" AND ")
                .append("type_mgm").append(" = ").append(LocalDB.TableContacts.MGM_TYPE_MGM).append(" AND ")
                .append("normalized_name").append(" LIKE '%").append(normalizedSelection).append("%'")
                .append(" AND ").append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN).append(" OR ")
                .append("system_contact_id").append(" IN (").append("SELECT ")
                .append("system_contact_id").append(" FROM ").append("phones").append(" WHERE ")
                .append("is_pushed").append(" = ").append(LocalDB.TablePhones.NOT_PUSHED_FROM_SERVER).append(" AND ")
                .append("mgm_type").append(" = ").append(LocalDB.TablePhones.MGM_TYPE_MGM).append(" AND ")
                .append("international_number").append(" LIKE '%").append(normalizedSelection).append("%'")
                .append(" AND ").append("admin").append(" = ").append(LocalDB.TablePhones.TYPE_NORMAL).append(" AND ")
                .append("hidden").append(" = ").append(LocalDB.TablePhones.NOT_HIDDEN).append(") ")

                .append("ORDER BY ")//
                .append("sort_key").append(" , ")
                .append(" UPPER ( display_name )");//

        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryCursorOfMgmBySelection --> " + request);
        return readRb.rawQuery(request, null);
    }

    /**
     * Update the contact with the given values
     */
    public long updateContact(Context context, ContactItem contact, final ContentValues values) {
        // Opens the writable database and delegates; the return value is the count of rows
        // updated, or 0 for rejected input.
        return updateContact(contact, values, getWritableDatabase(context));
    }

    /**
     * Update the contact with the given values with the given Database
     */
    public long updateContact(ContactItem contact, final ContentValues values, SQLiteDatabase writableDatabase) {
        // Null or empty input returns 0, the same value as an update that matched no row, so
        // callers cannot tell the two apart from the result.
        if (contact == null) {
            Logger.w(TAG, "updateContact : null contact");
            return 0;
        }
        if (values == null || values.size() == 0) {
            Logger.w(TAG, "updateContact : values empty");
            return 0;
        }

        // Rows are matched by system_contact_id, not _id, so every row sharing that id receives
        // the same values.
        String selection = "system_contact_id" + "=?";
        String[] selectionDatas = new String[]{contact.getSystemContactId()};

        // When a non-empty display_name is supplied, normalized_name is recomputed so that the
        // LIKE searches on normalized_name stay in step. This writes into the caller's
        // ContentValues.
        String displayName = values.getAsString("display_name");
        if (!StringUtil.isEmpty(displayName)) {
            values.put("normalized_name", StringUtil.normalizeString(displayName));
        }

        // SQLiteDatabase.update returns the number of affected rows as an int, widened here to
        // long.
        return writableDatabase.update("contacts", values, selection, selectionDatas);
    }

    /**
     * Add contact with the given item
     */
    public long addContact(Context context, ContactItem contact) {
        // -1 matches the value SQLiteDatabase.insert returns on failure, so callers test a single
        // sentinel.
        if (contact == null) {
            Logger.w(TAG, "null item");
            return -1;
        }
        return addContact(contact, getWritableDatabase(context));
    }

    /**
     * Add contact with the given item with given Database
     */
    public long addContact(ContactItem contact, SQLiteDatabase writableDatabase) {
        // The null check is repeated because this overload is public and can be called directly
        // with a shared database.
        if (contact == null) {
            Logger.v(TAG, " null item ");
            return -1;
        }

        Logger.d(TAG, "Insert contact : " + contact.toString());
        // Copies the item field by field into the matching column names. Each boolean flag is
        // stored as 1 or 0, which the queries above compare against.
        ContentValues values = new ContentValues();
        values.put("system_contact_id", contact.getSystemContactId());
        values.put("display_name", contact.getContactName());
        // normalized_name is derived from the contact name with the same
        // StringUtil.normalizeString used on search text, so the auto-complete LIKE patterns
        // compare like with like.
        values.put("normalized_name", StringUtil.normalizeString(contact.getContactName()));
        values.put("photo_uri", contact.getPhotoUri());
        values.put("sort_key", contact.getSortKey());
        values.put("version", contact.getVersion());
        values.put("type_mgm", contact.getType());
        values.put("system_contact_id", contact.getSystemContactId());
        values.put("admin", contact.getAdminType());
        values.put("email", contact.getEmail());
        values.put("position", contact.getPosition());
        values.put("first_name", contact.getFirstName());
        values.put("last_name", contact.getLastName());
        values.put("picture_timestamp", contact.getPictureTimeStamp());
        values.put("contact_group_name", contact.getGroupName());
        values.put("group_phone_numbers", contact.getGroupPhoneNumbers());
        values.put("contact_group_id", contact.getGroupId());
        values.put("contact_ids", contact.getContactIds());
        values.put("hidden", contact.isHidden() ? 1 : 0);
        values.put("allow_voip", contact.isAllowVoip() ? 1 : 0);
        values.put("allow_walkie_talkie", contact.isAllowWalkieTalkie() ? 1 : 0);
        values.put("allow_call_out", contact.isAllowCallOut() ? 1 : 0);
        values.put("is_TOTR_installed", contact.isTotrInstalled() ? 1 : 0);
        values.put("is_group", contact.isGroup() ? 1 : 0);
        values.put("is_pushed", contact.isPushedFromServer() ? 1 : 0);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return writableDatabase.insert("contacts", null, values);

    }

    /**
     * Maps system_contact_id to version across every row, hidden or not.
     */
    public Map<String, String> queryVersionMap(final Context context) {
        // The map is created only when the first usable row arrives, so the method returns null
        // rather than an empty map when the table is empty or no row has a usable id.
        Map<String, String> versionMap = null;
        SQLiteDatabase readRb = getReadableDatabase(context);
        String request = "select " + "system_contact_id" + "," + "version" + " from "
                + "contacts";
        Logger.v(TAG, "queryVersionMap --> " + request);
        Cursor versionCursor = readRb.rawQuery(request, null);
        if (versionCursor != null) {
            while (versionCursor.moveToNext()) {
                String sysContactId = versionCursor.getString(0);
                // Rows whose system_contact_id is null or empty are skipped. If two rows share an
                // id, the one read later overwrites the earlier entry.
                if (!TextUtils.isEmpty(sysContactId)) {
                    if (versionMap == null) {
                        versionMap = new HashMap<String, String>();
                    }
                    versionMap.put(sysContactId, versionCursor.getString(1));
                }
            }
            // The cursor is closed here, after the whole result has been read into the map.
            versionCursor.close();
        }
        return versionMap;
    }

    /**
     * Counts rows with literal hidden 0 and admin 0; it returns 0 when the cursor is null or
     * yields no row.
     */
    public int queryTotal(final Context context) {
        SQLiteDatabase database = getReadableDatabase(context);
        String request = "select count(" + "_id" + ") from " + "contacts" + " where "
                + "hidden" + " = 0 and " + "admin" + " = 0";
        Logger.v(TAG, "queryTotal--> " + request);
        final Cursor countCursor = database.rawQuery(request, null);
        if (countCursor != null) {
            int count = 0;
            if (countCursor.moveToNext()) {
                count = countCursor.getInt(0);
            }
            countCursor.close();
            return count;
        }
        return 0;
    }

    /**
     * Looks up by the _id primary column with a bound argument. String.valueOf turns a null id
     * into the text "null" rather than failing.
     */
    public ContactItem queryContactById(final Context context, final String id) {
        SQLiteDatabase database = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")//
                .append("contacts").append(" where ")//
                .append("_id").append("=").append("?");
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryContactById --> " + request);

        final Cursor contactCursor = database.rawQuery(request, new String[]{String.valueOf(id)});
        if (contactCursor != null) {
            ContactItem contactItem = null;
            // Only the first matching row is read; the method returns null when there is none. The
            // cursor is closed before returning.
            if (contactCursor.moveToNext()) {
                contactItem = new ContactItem(contactCursor);
            }
            contactCursor.close();
            return contactItem;
        }
        return null;
    }

    /**
     * Get the count of business contacts.
     *
     * @param context
     * @return the count of business contacts
     */
    public int queryCountBusinessContacts(final Context context) {
        // Counts rows whose is_pushed equals the literal 1.
        SQLiteDatabase readRb = getReadableDatabase(context);
        String request = "select count(*) from " + "contacts" + " where "
                + "is_pushed" + " = 1";

        Cursor cursor = readRb.rawQuery(request, null);

        // A null cursor counts as zero rows.
        if (cursor == null) {
            return 0;
        }

        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Returns the first row whose contact_group_id equals the bound text, visible or hidden, or
     * null when none matches.
     */
    public ContactItem queryContactByGroupId(final Context context, final String groupId) {
        SQLiteDatabase database = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")//
                .append("contacts").append(" where ")//
                .append("contact_group_id").append("=").append("?");
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryContactById --> " + request);

        final Cursor contactCursor = database.rawQuery(request, new String[]{String.valueOf(groupId)});
        if (contactCursor != null) {
            ContactItem contactItem = null;
            if (contactCursor.moveToNext()) {
                contactItem = new ContactItem(contactCursor);
            }
            contactCursor.close();
            return contactItem;
        }
        return null;
    }

    /**
     * Uses LIKE with the name bound as the pattern. Without wildcards in the name this is an
     * equality test, but SQLite's LIKE ignores case for ASCII letters by default, so "Sales" also
     * finds "sales". Only visible rows are considered.
     */
    public ContactItem queryContactByGroupName(final Context context, final String groupName) {
        SQLiteDatabase database = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")//
                .append("contacts").append(" where ")//
                .append("contact_group_name").append(" like ").append("?")
                .append(" and ")//
                .append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN);
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryContactById --> " + request);

        // The group name is bound as an argument so quotes in it cannot alter the query
        final Cursor contactCursor = database.rawQuery(request, new String[]{String.valueOf(groupName)});
        if (contactCursor != null) {
            ContactItem contactItem = null;
            if (contactCursor.moveToNext()) {
                contactItem = new ContactItem(contactCursor);
            }
            contactCursor.close();
            return contactItem;
        }
        return null;
    }

    /**
     * Opens the readable database and delegates to the overload below.
     */
    public ContactItem queryContactBySystemContactId(final Context context, final String systemContactId) {
        SQLiteDatabase database = getReadableDatabase(context);
        return queryContactBySystemContactId(database, systemContactId);
    }

    /**
     * Accepts a database from the caller, so the lookup can run on the same handle as writes the
     * caller is making.
     */
    public ContactItem queryContactBySystemContactId(final SQLiteDatabase database, final String systemContactId) {
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")//
                .append("contacts").append(" where ")//
                .append("system_contact_id").append("=").append("?");
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryContactBySystemContactId --> " + request);
        final Cursor contactCursor = database.rawQuery(request, new String[]{String.valueOf(systemContactId)});
        if (contactCursor != null) {
            ContactItem contactItem = null;
            // Only the first row is turned into a ContactItem; later rows with the same
            // system_contact_id are ignored.
            if (contactCursor.moveToNext()) {
                contactItem = new ContactItem(contactCursor);
            }
            contactCursor.close();
            return contactItem;
        }
        return null;
    }

    /**
     * A groupId of 0 is treated as no group and returns null without querying.
     */
    public ContactItem queryContactByGroupId(final Context context, final long groupId) {
        if (groupId == 0) {
            Logger.d(TAG, " must specify non empty value for groupId");
            return null;
        }
        SQLiteDatabase database = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")//
                .append("contacts").append(" where ")//
                .append("contact_group_id").append("=").append(groupId);
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryContactBySystemContactId --> " + request);
        final Cursor contactCursor = database.rawQuery(request, null);
        if (contactCursor != null) {
            ContactItem contactItem = null;
            if (contactCursor.moveToNext()) {
                contactItem = new ContactItem(contactCursor);
            }
            contactCursor.close();
            return contactItem;
        }
        return null;
    }

    /**
     * Get a list of all business groups from database except the hidden ones.
     */
    public List<ContactItem> queryAllGroup(final Context context) {
        // Only pushed, visible rows flagged is_group 1 are returned, ordered by the upper-cased
        // display_name alone.
        SQLiteDatabase database = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")//
                .append("contacts").append(" where ") //
                .append("is_group").append(" = 1 and ") //
                .append("is_pushed").append("=").append(LocalDB.TableContacts.PUSHED_FROM_SERVER).append(" ")//
                .append(" and ").append("hidden").append(" = ").append(LocalDB.TableContacts.NOT_HIDDEN)//
                .append(" order by ")//
                .append(" UPPER (display_name)");//
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryContactBySystemContactId --> " + request);

        final Cursor cursor = database.rawQuery(request, null);

        // Returns null for a null cursor.
        if (cursor == null) {
            return null;
        }

        // The list is created lazily, so an empty result gives null, not an empty list.
        List<ContactItem> contactsList = null;
        while (cursor.moveToNext()) {
            ContactItem contactItem = new ContactItem(cursor);

            if (contactsList == null) {
                contactsList = new ArrayList<ContactItem>();
            }
            contactsList.add(contactItem);
        }
        cursor.close();

        return contactsList;
    }

    /**
     * Get a list of all business groups from database except the hidden ones, ordered by sort key.
     */
    public List<ContactItem> queryAllGroupWithoutHidden(final Context context) {
        // Same filter as queryAllGroup with hidden compared to a literal 0, but ordered by
        // sort_key instead of by name.
        SQLiteDatabase database = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("select ").append(CONTACT_PROJECTION()).append(" from ")//
                .append("contacts").append(" where ")//
                .append("is_group").append(" = 1 and ")//
                .append("hidden").append(" = 0 and ")//
                .append("is_pushed").append("=").append(LocalDB.TableContacts.PUSHED_FROM_SERVER).append(" ")//
                .append(" order by ")//
                .append("sort_key");
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryContactBySystemContactId --> " + request);

        final Cursor cursor = database.rawQuery(request, null);

        if (cursor == null) {
            return null;
        }

        // Stays null when no row matches; callers must check for null.
        List<ContactItem> contactsList = null;
        while (cursor.moveToNext()) {
            ContactItem contactItem = new ContactItem(cursor);

            if (contactsList == null) {
                contactsList = new ArrayList<ContactItem>();
            }

            contactsList.add(contactItem);
        }
        cursor.close();

        return contactsList;
    }

    /**
     * Delete contact item by its SystemContactId
     *
     * @return true if a row was deleted or the given sysId is empty
     */
    public boolean deleteContactBySysId(Context context, final String sysId) {
        // An empty or null id is reported as success without touching the database.
        if (StringUtil.isEmpty(sysId)) {
            Logger.w(TAG, "Empty sysId given");
            return true;
        }
        SQLiteDatabase database = getWritableDatabase(context);
        boolean result = false;
        try {
            // The delete runs inside a transaction so that the yield call can happen while it is
            // open and the change is committed as one unit.
            beginNonExclusiveTransactionIfPossible(database);

            String selection = "system_contact_id" + "=?";
            String selections[] = new String[]{sysId};
            int deleted = database.delete("contacts", selection, selections);
            Logger.d(TAG, "deleted row " + deleted);

            // True when at least one row was removed; several rows sharing the id are all deleted.
            result = deleted != 0;
            // Called while the transaction is still open, before it is marked successful.
            batchYieldIfContendedSafely(database);

            database.setTransactionSuccessful();
        } finally {
            // endTransaction in the finally block commits only if setTransactionSuccessful was
            // reached; if the delete throws, the change is rolled back.
            database.endTransaction();
        }
        return result;
    }

    /**
     * Return the next internal (negative) system_contact_id as string, "-1" if there is no negative one yet.
     */
    public String getNextInternalSystemContactId(Context context) {
        // Starts at -1 so the method yields "-1" when the query produces no row.
        int nextId = -1;
        SQLiteDatabase readRb = getReadableDatabase(context);
        String request = "SELECT MIN(" + "system_contact_id" + ") FROM "
                + "contacts";

        Logger.v(TAG, "getNextInternalSystemContactId--> " + request);
        Cursor minIdCursor = readRb.rawQuery(request, null);
        if (minIdCursor != null && minIdCursor.moveToFirst()) {
            // getInt reads the smallest system_contact_id as a number.
            nextId = minIdCursor.getInt(0);
        }
        minIdCursor.close();
        // A positive minimum means no internal id exists yet, so "-1" is returned. Otherwise the
        // result is one below the minimum: a minimum of -5 gives "-6", and 0 gives "-1". Internal
        // ids therefore count down from -1.
        return nextId > 0 ? "-1" : String.valueOf(nextId - 1);
    }

    /**
     * Returns every row c1 for which a group row c2 exists with the same contact_group_id and a
     * larger _id. For rows 3, 7 and 9 sharing group id 42 with is_group 1, rows 3 and 7 are
     * returned and 9 is not. Rows whose contact_group_id is NULL never match, because NULL = NULL
     * is not true in SQL.
     */
    public List<ContactItem> queryDuplicateGroupId(final Context context) {
        List<ContactItem> contactsList = new ArrayList<ContactItem>();
        SQLiteDatabase database = getReadableDatabase(context);
        String request = "select " + CONTACT_PROJECTION() + " from "
                + "contacts" + " c1 " +
                " where  exists ( select " + "_id" + " from "
                + "contacts" + " c2 "
                + " where ( c1." + "contact_group_id" + " =  c2." + "contact_group_id" + ") and  ( c1." + "_id"
                + " <  c2." + "_id" + ") and ( c2." + "is_group" + " = 1))";
        Logger.v(TAG, "queryDuplicateGroupId --> " + request);
        final Cursor cursor = database.rawQuery(request, null);

        // The list is created up front, so this method returns an empty list, never null.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactItem contactItem = new ContactItem(cursor);
                contactsList.add(contactItem);
            }
            cursor.close();
        }
        return contactsList;
    }

    /**
     * Check if there are duplicated groups in the DB
     */
    public int checkDuplicatedGroups(Context context) {
        // Groups the rows flagged is_group 1 by contact_group_id and keeps only ids with more than
        // one row. The method returns the row count of the first such id rather than the number of
        // duplicated ids. Without ORDER BY which id comes first is unspecified, so only zero
        // versus non-zero is meaningful: 0 means no duplicated group id.
        SQLiteDatabase database = getReadableDatabase(context);
        String request = "select count(" + "_id" + ") as c "
                + " from " + "contacts" + " where " + "is_group" + " = 1"
                + " GROUP BY " + "contact_group_id" + " having c > 1 ";
        Logger.v(TAG, "checkDuplicatedGroups--> " + request);
        final Cursor cursor = database.rawQuery(request, null);

        if (cursor == null) {
            return 0;
        }
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return count;
    }

    /**
     * Delete the contact of the given item.
     *
     * @param item The given ContactItem.
     * @return the number of deleted rows, or -1 if the item or its id is missing.
     */
    public long deleteContact(ContactItem item, SQLiteDatabase database) {
        // A null item, or an item with an empty id, returns -1; otherwise the result is the number
        // of rows deleted by _id. No transaction is opened here, so the caller's database and
        // transaction govern the change.
        if (item == null) {
            Logger.v(TAG, "item is null can not be deleted");
            return -1;
        }

        String selection = "_id" + "=?";
        String id = item.getId();
        String selections[] = null;
        if (!StringUtil.isEmpty(id)) {
            selections = new String[]{id};
        } else {
            Logger.e(TAG, "Delete ContactItem fails (no id) " + item.toString());
            return -1;
        }
        return database.delete("contacts", selection, selections);
    }

    /**
     * Get a list of all business groups IDs from database except the hidden ones.
     */
    public List<Long> queryAllGroupIdNotHidden(final Context context) {
        // Reads only contact_group_id for visible, pushed rows flagged is_group 1.
        SQLiteDatabase database = getReadableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        rawQueryBuffer.append("SELECT ").append("contact_group_id").append(" FROM ").append("contacts")//
                .append(" WHERE ")//
                .append("is_group").append(" = 1 and ")//
                .append("hidden").append(" = 0 and ")//
                .append("is_pushed").append("=").append(LocalDB.TableContacts.PUSHED_FROM_SERVER).append(" ");//
        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "queryAllGroupIdNotHidden --> " + request);
        final Cursor cursor = database.rawQuery(request, null);

        // Returns null for a null cursor.
        if (cursor == null) {
            return null;
        }

        List<Long> groupIdList = null;
        while (cursor.moveToNext()) {
            // The column index is looked up on every row, though it is the same for every row of
            // this cursor.
            int groupIdIndex = cursor.getColumnIndex("contact_group_id");
            // Each selected row must hold a numeric contact_group_id; a null or non-numeric value
            // makes Long.parseLong throw NumberFormatException, which leaves the loop early.
            long groupId = Long.parseLong(cursor.getString(groupIdIndex));

            if (groupIdList == null) {
                groupIdList = new ArrayList<>();
            }

            groupIdList.add(groupId);
        }
        cursor.close();

        return groupIdList;
    }

    /**
     * reset the photo_uri and picture_timestamp of contacts with is_pushed activated
     */
    public void resetContactsPictures(final Context context) {
        // Clears the picture fields of every pushed row in one statement, with no row count
        // returned, since execSQL returns nothing.
        SQLiteDatabase database = getWritableDatabase(context);
        StringBuffer rawQueryBuffer = new StringBuffer();
        // The escaped "\'\'" produces two single quotes, an empty SQL string literal, so photo_uri
        // becomes an empty string rather than NULL. The timestamp is set to -1.
        rawQueryBuffer.append("UPDATE ").append("contacts").append(" SET ")//
                .append("photo_uri").append(" = ").append("\'\'").append(",")//
                .append("picture_timestamp").append(" = ").append(-1l)//
                .append(" WHERE ")//
                .append("is_pushed").append(" = ").append(LocalDB.TableContacts.PUSHED_FROM_SERVER);

        String request = rawQueryBuffer.toString();
        Logger.v(TAG, "resetContactsPictures --> " + request);
        Logger.d(TAG, "resetContactsPictures --> " + request);
        database.execSQL(request);
    }

    /**
     * Always starts with the group fragment (1 gives groups, 0 gives non-groups, otherwise
     * nothing), then adds one status fragment. Example: group 0 with status 4 gives "is_group =
     * <NOT_GROUP> and  (  ( type_mgm = ... ) or ( is_TOTR_installed = ... ) ) and ". Group -1 with
     * status 6 gives an empty string.
     */
    private String addContactFilterParamToRequest(int groupContactFilterPosition, int contactFilterPosition) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer = checkGroupContactFilter(groupContactFilterPosition, stringBuffer);
        // Status 0 and 1 select on TOTR, 2 and 3 on pushed-from-server, and 4 and 5 on the
        // combined status test; any other value adds nothing.
        switch (contactFilterPosition) {

            case 0:
            case 1:
                stringBuffer = checkTOTRInstalledContactFilter(contactFilterPosition, stringBuffer);
                break;

            case 2:
            case 3:
                stringBuffer = checkBusinessContactFilter(contactFilterPosition, stringBuffer);
                break;

            case 4:
                stringBuffer = checkSMContactStatus(contactFilterPosition, stringBuffer);
                break;

            case 5:
                stringBuffer = checkSMContactStatus(contactFilterPosition, stringBuffer);
                break;

            default:
                break;
        }
        return stringBuffer.toString();
    }

    /**
     * Maps status positions exactly as the contact-side method does, but onto phones columns and
     * constants, and with no group part. Every non-empty result ends in " and ", so the caller
     * appends the number test straight after it.
     */
    private String addPhoneFilterParamToRequest(int stmFilterPosition) {
        StringBuffer stringBuffer = new StringBuffer();
        switch (stmFilterPosition) {

            case 0:
            case 1:
                stringBuffer = checkTOTRInstalledPhoneFilter(stmFilterPosition, stringBuffer);
                break;

            case 2:
            case 3:
                stringBuffer = checkBusinessPhoneFilter(stmFilterPosition, stringBuffer);
                break;

            case 4:
                stringBuffer = checkSMPhoneStatus(stmFilterPosition, stringBuffer);
                break;

            case 5:
                stringBuffer = checkSMPhoneStatus(stmFilterPosition, stringBuffer);
                break;

            default:
                break;
        }
        return stringBuffer.toString();
    }

    /**
     * Filter on TOTR installed (0) or not installed (1) contacts.
     */
    private StringBuffer checkTOTRInstalledContactFilter(int totrInstalledFilterPosition, StringBuffer buffer) {
        // Any position other than 0 or 1 leaves the buffer unchanged. The same buffer is appended
        // to and returned, so reassigning the result at the call site is equivalent to keeping the
        // argument.
        if (totrInstalledFilterPosition == 0) {
            buffer.append("is_TOTR_installed").append(" = ").append(LocalDB.TableContacts.TOTR_INSTALLED).append(" and ");
        } else if (totrInstalledFilterPosition == 1) {
            buffer.append("is_TOTR_installed").append(" = ").append(LocalDB.TableContacts.TOTR_NOT_INSTALLED).append(" and ");
        }
        return buffer;
    }

    /**
     * Same mapping as the contact version, but with the phones table's TOTR constants so the
     * fragment can be used inside a phones subquery.
     */
    private StringBuffer checkTOTRInstalledPhoneFilter(int totrInstalledFilterPosition, StringBuffer buffer) {
        if (totrInstalledFilterPosition == 0) {
            buffer.append("is_TOTR_installed").append(" = ").append(LocalDB.TablePhones.TOTR_INSTALLED).append(" and ");
        } else if (totrInstalledFilterPosition == 1) {
            buffer.append("is_TOTR_installed").append(" = ").append(LocalDB.TablePhones.TOTR_NOT_INSTALLED).append(" and ");
        }
        return buffer;
    }

    /**
     * Filter on business (2) or not business (3) contacts.
     */
    private StringBuffer checkBusinessContactFilter(int businessFilterPosition, StringBuffer buffer) {
        // Position 2 keeps pushed rows and 3 keeps rows not pushed; other values add nothing.
        if (businessFilterPosition == 2) {
            buffer.append("is_pushed").append(" = ").append(LocalDB.TableContacts.PUSHED_FROM_SERVER).append(" and ");
        } else if (businessFilterPosition == 3) {
            buffer.append("is_pushed").append(" = ").append(LocalDB.TableContacts.NOT_PUSHED_FROM_SERVER).append(" and ");
        }
        return buffer;
    }

    /**
     * Phones-table counterpart of the business filter, used inside the phone-number subqueries;
     * positions other than 2 or 3 add nothing.
     */
    private StringBuffer checkBusinessPhoneFilter(int businessFilterPosition, StringBuffer buffer) {
        if (businessFilterPosition == 2) {
            buffer.append("is_pushed").append(" = ").append(LocalDB.TablePhones.PUSHED_FROM_SERVER).append(" and ");
        } else if (businessFilterPosition == 3) {
            buffer.append("is_pushed").append(" = ").append(LocalDB.TablePhones.NOT_PUSHED_FROM_SERVER).append(" and ");
        }
        return buffer;
    }

    /**
     * Position 4 accepts rows that are MGM, not pushed and without TOTR, or rows with TOTR
     * installed. Position 5 uses the same first alternative, but its second alternative accepts
     * any pushed row instead. The outer parentheses keep each OR inside the surrounding AND chain,
     * and the trailing " and " follows the same contract as the other fragments.
     */
    private StringBuffer checkSMContactStatus(int filterPosition, StringBuffer buffer) {
        if (filterPosition == 4) {
            buffer.append(" ( ")
                    .append(" ( ")
                    .append("type_mgm").append(" = ").append(LocalDB.TableContacts.MGM_TYPE_MGM).append(" and ")
                    .append("is_pushed").append(" = ").append(LocalDB.TableContacts.NOT_PUSHED_FROM_SERVER).append(" and ")
                    .append("is_TOTR_installed").append(" = ").append(LocalDB.TableContacts.TOTR_NOT_INSTALLED).append(" ) ")
                    .append(" or ")
                    .append(" ( ").append("is_TOTR_installed").append(" = ").append(LocalDB.TableContacts.TOTR_INSTALLED).append(" ) ")
                    .append(" ) ").append(" and ");
        } else if (filterPosition == 5) {
            buffer.append(" ( ")
                    .append(" ( ")
                    .append("type_mgm").append(" = ").append(LocalDB.TableContacts.MGM_TYPE_MGM).append(" and ")
                    .append("is_pushed").append(" = ").append(LocalDB.TableContacts.NOT_PUSHED_FROM_SERVER).append(" and ")
                    .append("is_TOTR_installed").append(" = ").append(LocalDB.TableContacts.TOTR_NOT_INSTALLED).append(" ) ")
                    .append(" or ")
                    .append(" ( ").append("is_pushed").append(" = ").append(LocalDB.TableContacts.PUSHED_FROM_SERVER).append(" ) ")
                    .append(" ) ").append(" and ");
        }
        return buffer;
    }

    /**
     * Mirror of the contact status test, using the phones table's mgm_type column and TablePhones
     * constants; positions other than 4 or 5 add nothing.
     */
    private StringBuffer checkSMPhoneStatus(int filterPosition, StringBuffer buffer) {
        if (filterPosition == 4) {
            buffer.append(" ( ")
                    .append(" ( ")
                    .append("mgm_type").append(" = ").append(LocalDB.TablePhones.MGM_TYPE_MGM).append(" and ")
                    .append("is_pushed").append(" = ").append(LocalDB.TablePhones.NOT_PUSHED_FROM_SERVER).append(" and ")
                    .append("is_TOTR_installed").append(" = ").append(LocalDB.TablePhones.TOTR_NOT_INSTALLED).append(" ) ")
                    .append(" or ")
                    .append(" ( ").append("is_TOTR_installed").append(" = ").append(LocalDB.TablePhones.TOTR_INSTALLED).append(" ) ")
                    .append(" ) ").append(" and ");
        } else if (filterPosition == 5) {
            buffer.append(" ( ")
                    .append(" ( ")
                    .append("mgm_type").append(" = ").append(LocalDB.TablePhones.MGM_TYPE_MGM).append(" and ")
                    .append("is_pushed").append(" = ").append(LocalDB.TablePhones.NOT_PUSHED_FROM_SERVER).append(" and ")
                    .append("is_TOTR_installed").append(" = ").append(LocalDB.TablePhones.TOTR_NOT_INSTALLED).append(" ) ")
                    .append(" or ")
                    .append(" ( ").append("is_pushed").append(" = ").append(LocalDB.TablePhones.PUSHED_FROM_SERVER).append(" ) ")
                    .append(" ) ").append(" and ");
        }
        return buffer;
    }

    /**
     * Position 1 keeps groups and 0 keeps non-groups. Any other value, with -1 used by the callers
     * above, adds nothing, so groups and contacts are both returned.
     */
    private StringBuffer checkGroupContactFilter(int filterPosition, StringBuffer buffer) {
        if (filterPosition == 1) {
            buffer.append("is_group").append(" = ").append(LocalDB.TableContacts.GROUP).append(" and ");
        } else if (filterPosition == 0) {
            buffer.append("is_group").append(" = ").append(LocalDB.TableContacts.NOT_GROUP).append(" and ");
        }
        return buffer;
    }
}
