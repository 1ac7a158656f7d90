/*
 * Runs one-off data migrations on the local SQLite database during an upgrade, each through a
 * fresh UpgradeDao. The contact sync walks every phone row that has a system contact id and brings
 * the owning contact's type_mgm into line with that contact's phones, then stamps the contact with
 * is_TOTR_installed and version "launch". The attachment migration rebuilds the attachments table
 * by copying it into a temporary table, dropping the original and renaming the copy. The thread
 * migration gives every thread with an id a random thread_uuid and copies the local date of its
 * last message onto it.
 */
package com.dormeren.smartms.data.db.schema;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.List;
import java.util.UUID;

public class UpgradeHelper {
	private static final String TAG = Logger.getTagForClass(UpgradeHelper.class);
	private static final String TABLE_TEMP_ATTACHMENT = "table_temp_attachment";
	/**
	 * Same columns as the attachments table, but server_id is plain text with no constraint;
	 * column names here must match both lists in copy_attachment_table.
	 */
	private static final String create_table_temp_attachment = "create table " + TABLE_TEMP_ATTACHMENT + "("
								+ "attachment_id integer primary key autoincrement,"
								+ "server_id text ,"
						        + "type integer not null,"
						        + "transfer_type integer not null,"
						        + "original_path text,"
						        + "thumbnail_path text,"
						        + "attachment_mime_type text,"
						        + "attachment_size integer not null,"
						        + "bytes_transfered integer not null default 0,"
						        + "attachment_status integer not null default 0,"
						        + "extra text);";
	
	/**
	 * Copies every row with its attachment_id, so rows that point at an attachment by id still
	 * find it after the rename.
	 */
	private static final String copy_attachment_table = "INSERT INTO " + TABLE_TEMP_ATTACHMENT  + " (" 
															+ "attachment_id, "
															+ "server_id, "
													        + "type, "
													        + "transfer_type, "
													        + "original_path, "
													        + "thumbnail_path, "
													        + "attachment_mime_type, "
													        + "attachment_size, "
													        + "bytes_transfered, "
													        + "attachment_status, "
													        + "extra ) "
														+ "SELECT  " 
															+ " attachment_id,"
															+ " server_id,"
													        + " type,"
													        + " transfer_type,"
													        + " original_path,"
													        + " thumbnail_path,"
													        + " attachment_mime_type,"
													        + " attachment_size,"
													        + " bytes_transfered,"
													        + " attachment_status,"
													        + " extra"  
														+ " FROM attachments;";
	
	/**
	 * Must run only after the copy has finished, or the rows are lost.
	 */
	private static final String drop_attachment_table = " DROP TABLE attachments;";
	/**
	 * The rename only works once the old table is dropped, because the name attachments must be
	 * free.
	 */
	private static final String alter_attachment_table = " ALTER TABLE "+ TABLE_TEMP_ATTACHMENT + " RENAME TO attachments;";
	
	
	/**
	 * A contact with several phones is visited once per phone and re-read each time, so a later
	 * pass sees the type written by an earlier one. Example: phones A (MGM) and B (normal) on a
	 * normal contact: A sets the contact to MGM, then B differs from it, but the phone list still
	 * holds an MGM phone, so MGM is kept.
	 */
	public static void syncContactPhoneMgmIssue(SQLiteDatabase db) {
		UpgradeDao upgradeDao = new UpgradeDao();
		
		List<PhoneItem> phoneList = upgradeDao.queryAllPhone(db);
		
		for (PhoneItem item : phoneList) 
			if (item.getSystemContactId() != null) {
				
				ContactItem contactItem = upgradeDao.queryContactBySystemContactId(db, item.getSystemContactId());
				if (contactItem != null) {
					
					List<PhoneItem> phones = upgradeDao.queryPhonesBySystemContactId(db, item.getSystemContactId());
						
					// An MGM phone always promotes a non-MGM contact to MGM, without looking at
					// the contact's other phones.
					if (item.getMgmType() == LocalDB.TablePhones.MGM_TYPE_MGM &&
							contactItem.getType() != LocalDB.TableContacts.MGM_TYPE_MGM) {
						
						ContentValues v = new ContentValues();
						v.put("type_mgm", LocalDB.TableContacts.MGM_TYPE_MGM);
						upgradeDao.updateContact(db, contactItem.getSystemContactId(), v);
						
					} else if (item.getMgmType() != contactItem.getType() && phones != null && phones.size() > 0)  {
						
						// Otherwise the contact becomes MGM if any of its phones is MGM, else
						// normal.
						if (RecipientUtil.checkPhoneByType(phones, LocalDB.TablePhones.MGM_TYPE_MGM)) {
							ContentValues v = new ContentValues();
							v.put("type_mgm", LocalDB.TableContacts.MGM_TYPE_MGM);
							upgradeDao.updateContact(db, contactItem.getSystemContactId(), v);
						} else {
							ContentValues v = new ContentValues();
							v.put("type_mgm", LocalDB.TableContacts.MGM_TYPE_NORMAL);
							upgradeDao.updateContact(db, contactItem.getSystemContactId(), v);
						}
					}
					
					//update contact's value is_TOTR_installed & version(launch)
					ContentValues v = new ContentValues();
					// Runs for every matched contact, whether or not its type changed, with the
					// install flag derived from all of the contact's phones.
					v.put("is_TOTR_installed", RecipientUtil.checkAppInstalled(phones));
					v.put("version", "launch");
					upgradeDao.updateContact(db, contactItem.getSystemContactId(), v);
				}
		
			}
		
	}
	
	/**
	 * The four statements must run in this order: create, copy, drop, rename. If execSQL throws
	 * partway, the remaining statements are not run.
	 */
	public static void removeServerIdConstraintFromAttachmentTable(SQLiteDatabase db) {
		// create temp attachments table
		db.execSQL(create_table_temp_attachment);
		// copy data
		db.execSQL(copy_attachment_table);
		// drop old attachments table
		db.execSQL(drop_attachment_table);
		// rename temp attachment table
		db.execSQL(alter_attachment_table);
	}
	
	/**
	 * Handling after upgrade: fill uuid column
	 * @param context
	 */
	public static void handleUpgradeFillThreadUuidColumn(Context context) {
		UpgradeDao upgradeDao = new UpgradeDao();
		// A null list only logs; an empty list skips the loop.
		List<Pair<String, String>> threadIdMessageIdPairList = upgradeDao.queryPairOfAllThreadIdMessageId(context);
		if (threadIdMessageIdPairList == null) {
			Logger.d(TAG, "handleUpgradeFillThreadUuidColumn : no thread found");
		} else {
			for (Pair<String, String> threadIdMessageIdPair : threadIdMessageIdPairList) {
				
				String threadId = threadIdMessageIdPair.first;
				String lastMessageId = threadIdMessageIdPair.second;
				// Threads with an empty id are skipped. A new random uuid is made on each run, so
				// running this again replaces earlier uuids.
				if (!StringUtil.isEmpty(threadId)) {
					String uuid = UUID.randomUUID().toString();
					String lastMessageDate = upgradeDao.queryMessageLocalDateById(context, lastMessageId);
					
					//update using the contentValues
					ContentValues contentValues= new ContentValues();
					contentValues.put("thread_uuid", uuid);
					// When no date is found for the last message, the thread's existing date is
					// left as is.
					if (!StringUtil.isEmpty(lastMessageDate)) {
						contentValues.put("date", lastMessageDate);
					}
					upgradeDao.updateThread(context, threadId, contentValues);
				}
			}
		}
	} 
	
	/** Loading callback interface **/
	public interface IUpgradLoader {
		public void onFinishUpgrade();
		public void onStartUpgrade();
	}
 
	
}
