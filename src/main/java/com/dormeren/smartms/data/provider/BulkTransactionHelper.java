/*
 * Applies batches of inserts, updates and deletes on phones, threads, contacts, messages and
 * failed requests through the provider singletons, grouping the work in one BulkTransaction. Most
 * methods share one pattern. A null input does nothing. Otherwise the method starts the
 * transaction, passes it to the provider call for each item, marks success once the loop finishes,
 * and always ends the database transaction in finally. Exceptions are caught and printed or logged
 * rather than rethrown, so callers cannot see a failure. The one exception is
 * deleteThreadsBulkMode, which reports what it deleted.
 */
package com.dormeren.smartms.data.provider;

import android.content.ContentValues;
import android.content.Context;
import android.util.SparseArray;

import com.dormeren.smartms.data.db.dao.BulkTransaction;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.SystemSmsMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.network.sip.FailedRequest;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Bulk transaction helper used for transactions on a bulk mode.
 */
public class BulkTransactionHelper {

	// region Public Static Final Variables
	public static final int DELETE_ACTION = 0;
	/**
	 * These are the action codes for handlePhonesBulkMode, with DELETE_ACTION equal to 0. Any
	 * other value matches no case, so every item is skipped and the empty transaction still
	 * completes.
	 */
	public static final int INSERT_ACTION = 1;
	public static final int UPDATE_ACTION = 2;
	// endregion

	// region private Static final Variables
	private static final String TAG = Logger.getTagForClass(BulkTransactionHelper.class);
	// endregion

	// region Public Static Methods
	/**
	 * Execute bulk transaction for the given array of phone numbers.
	 *
	 * @param context        Context of the caller activity.
	 * @param phoneItemArray Array of phones.
	 * @param action         Action to take, DELETE, UPDATE, or INSERT.
	 */
	public static void handlePhonesBulkMode(Context context, List<PhoneItem> phoneItemArray, int action) {

		// A null list skips everything, including opening a transaction. An empty list opens and
		// completes an empty one.
		if (phoneItemArray != null) {

			PhoneDataProvider phoneDataProvider = PhoneDataProvider.getInstance(context);

			// -- Initialize a bulk transaction
			BulkTransaction bulkTransaction = new BulkTransaction(context);

			try {

				bulkTransaction.startTransaction();

				for (PhoneItem phoneItem : phoneItemArray) {

					// The same action applies to every phone in the list and is rechecked for each
					// item.
					switch (action) {

						case DELETE_ACTION:

							phoneDataProvider.deletePhoneItem(phoneItem, bulkTransaction);
							break;
						case UPDATE_ACTION:

							phoneDataProvider.updatePhoneItem(phoneItem, bulkTransaction);
							break;
						case INSERT_ACTION:

							phoneDataProvider.addPhoneItem(phoneItem, bulkTransaction);
							break;
					}
				}
				// This line is reached only when no item threw. After an exception, only the
				// finally block ends the transaction, without the success step.
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				// The error is only printed, and the method returns normally.
				e.printStackTrace();
			} finally {
				// -- End transaction
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	//region Update
	public static void updatePhonesBulkMode(Context context, List<PhoneItem> phoneItems) {
		// Behaves like handlePhonesBulkMode with UPDATE_ACTION.
		if (phoneItems != null) {
			PhoneDataProvider phoneDataProvider = PhoneDataProvider.getInstance(context);
			// -- Initialize a bulk transaction
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			try {
				bulkTransaction.startTransaction();
				for (PhoneItem phoneItem : phoneItems) {
					phoneDataProvider.updatePhoneItem(phoneItem, bulkTransaction);
				}
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				// -- End transaction
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	public static void updatePhonesAsSyncedBulkMode(Context context, List<PhoneItem> phoneItems) {
		if (phoneItems != null) {
			PhoneDataProvider phoneDataProvider = PhoneDataProvider.getInstance(context);
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			try {
				bulkTransaction.startTransaction();
				// One ContentValues, holding only "sync" set to true, is built once and shared by
				// the update of every phone.
				ContentValues syncedValues = new ContentValues();
				syncedValues.put("sync", true);
				for (PhoneItem phoneItem : phoneItems) {
					phoneDataProvider.updatePhoneItem(phoneItem, syncedValues, bulkTransaction);

				}
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	//endregion


	//region Requests
	public static void deleteRequests(Context context, long need_delete_limit) {
		// Requests are fetched with the given limit. A null result is logged and returns before
		// any transaction is opened.
		List<FailedRequest> requestsNeedDelete = FailedRequestDataProvider.getInstance(context)
				.getFailedRequestNeedDelete(need_delete_limit);
		if (requestsNeedDelete == null) {
            Logger.d(TAG, "deleteRequests : requestsNeedDelete is null ");
            return;
        }
		for (FailedRequest failedRequest : requestsNeedDelete) {
            // 1 - check if there is delivery we change it state to failed
			String recipientsString = failedRequest.getRecipients();

            // This first pass runs outside the transaction. For each request with a non-empty
            // recipient string, the message found by the request's UUID gets box_type set to
            // failed, once per comma-separated recipient. For example, "a,b" gives two identical
            // updates.
            if (!StringUtil.isEmpty(recipientsString)) {
				String[] receipients = recipientsString.split(",");
                for (int i = 0; i < receipients.length; i++) {
                    MessageDataProvider.getInstance(context).getMessageById(failedRequest.getMessageId());
                    String messageUUID = failedRequest.getUuid();
                    BaseMessage messageItem = MessageDataProvider.getInstance(context).getMessageByUUID(messageUUID);
                    ContentValues values = new ContentValues();
                    values.put("box_type", BaseMessage.BOX_TYPE_FAILED);
                    MessageDataProvider.getInstance(context).updateMessage(messageItem, values, false);
                }
            }
        }

		// -- Initialize a bulk transaction
		BulkTransaction bulkTransaction = new BulkTransaction(context);
        // Requests are deleted in a second pass inside the transaction. The message updates from
        // the first pass are not part of it, so they stay even if a deletion throws.
        try {
            bulkTransaction.startTransaction();
            for (FailedRequest failedRequest : requestsNeedDelete) {
                // 1 - remove requests

                FailedRequestDataProvider.getInstance(context).deleteRequest(failedRequest, bulkTransaction);
            }
			// -- set transaction as successful if no exception occurs
			bulkTransaction.endSuccessfulTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // -- End transaction
            bulkTransaction.getDataBase().endTransaction();
        }
    }
	//endregion

	//region Public Phones
	/**
	 * Execute bulk transaction for the given phone numbers.
	 *
	 * @param context    Context of the caller activity.
	 * @param phoneItems List of phones.
	 */
	public static void insertPhonesBulkMode(Context context, List<PhoneItem> phoneItems) {
		// Inserts each phone through PhoneDataProvider within the shared transaction.
		if (phoneItems != null) {
			// -- Initialize a bulk transaction
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			PhoneDataProvider phoneDataProvider = PhoneDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();
				for (PhoneItem phoneItem : phoneItems) {
					phoneDataProvider.addPhoneItem(phoneItem, bulkTransaction);
				}
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				// -- End transaction
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	//endregion

	//region Thread
	public static void insertThreadBulkMode(Context context, List<ThreadItem> threadItems) {
		if (threadItems != null) {
			// -- Initialize a bulk transaction
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			ThreadDataProvider threadDataProvider = ThreadDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();
				for (ThreadItem threadItem : threadItems) {
					// Threads without a date are skipped silently, and the rest are still
					// inserted.
					if (threadItem.getDate() != null)
						threadDataProvider.addThread(threadItem, bulkTransaction);
				}
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				// -- End transaction
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	/**
	 * Updates each thread through ThreadDataProvider within one transaction.
	 */
	public static void updateThreadBulkMode(Context context, List<ThreadItem> threadItems) {
		if (threadItems != null) {
			ThreadDataProvider threadDataProvider = ThreadDataProvider.getInstance(context);
			// -- Initialize a bulk transaction
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			try {
				bulkTransaction.startTransaction();
				for (ThreadItem threadItem : threadItems) {
					threadDataProvider.updateThread(threadItem, bulkTransaction);
				}
				// -- set transaction as successful if no exception occurs
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				// -- End transaction
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	/**
	 * Deletes each phone within one transaction.
	 */
	public static void deletePhonesBulkMode(Context context, List<PhoneItem> phoneItems) {
		if (phoneItems != null) {
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			PhoneDataProvider phoneDataProvider = PhoneDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();
				for (PhoneItem phoneItem : phoneItems) {
					phoneDataProvider.deletePhoneItem(phoneItem, bulkTransaction);
				}

				// -- set transaction as successful if no exception occurs
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				// -- End transaction
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	/**
	 * Deletes each contact within one transaction.
	 */
	public static void deleteContactBulkMode(Context context, List<ContactItem> contactItems) {
		if (contactItems != null) {
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();
				for (ContactItem contactItem : contactItems) {
					contactDataProvider.deleteContact(contactItem, bulkTransaction);
				}
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
			} finally {
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	/**
	 * Returns the threads actually deleted, an empty list after an error, or null when threadIds
	 * is null.
	 */
	public static List<ThreadItem> deleteThreadsBulkMode(Context context, List<String> threadIds) {
		if (threadIds != null) {
			List<ThreadItem> deletedThreads = new ArrayList<>();
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			ThreadDataProvider threadDataProvider = ThreadDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();
				for (String threadId : threadIds) {
					// The thread is read before deletion so the returned list can hold its full
					// item.
					ThreadItem threadItem = ThreadDataProvider.getInstance(context).getThreadById(threadId);
					long deletedElement = threadDataProvider.deleteThread(threadId, bulkTransaction);
					// Threads are added as each delete returns. After an exception, the list is
					// cleared, since the transaction was not marked successful.
					if (deletedElement > 0 && threadItem != null) {
						deletedThreads.add(threadItem);
					}
				}
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
				deletedThreads.clear();
			} finally {
				bulkTransaction.getDataBase().endTransaction();
			}
			return deletedThreads;
		}
		return null;
	}

	//endregion

	//region Message

	/**
	 * Deletes the given SMS messages inside a bulk transaction.
	 */
	public static void deleteSmssBulkMode(Context context, SparseArray<SmsMessage> messageItems) {
		if (messageItems != null) {
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			MessageDataProvider messageDataProvider = MessageDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();
				// The array is walked by index with valueAt, so the keys are not used.
				for (int i = 0; i < messageItems.size(); i++) {
					SmsMessage smsMessage = messageItems.valueAt(i);
					messageDataProvider.deleteMessage(smsMessage, true);

				}
				bulkTransaction.endSuccessfulTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	/**
	 * For each system message, the address is converted to international form and the message is
	 * inserted. A delivery record in the pending state is then added, pointing at the row id
	 * returned by the insert.
	 */
	public static void insertSystemMessageBulkMode(Context context, List<SystemSmsMessage> messageItems, boolean addMessageEventTriggered) {
		if (messageItems != null) {
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			MessageDataProvider messageDataProvider = MessageDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();
				for (SystemSmsMessage systemMessage : messageItems) {
					String address = PhoneNumberUtil.getInternationalNumber(context, systemMessage.getAddress());
					long id = messageDataProvider.addSystemMessage(systemMessage, bulkTransaction, addMessageEventTriggered);
					MessageDelivery messageDelivery = new MessageDelivery();
					messageDelivery.setDelivery(MessageDelivery.DELIVERY_PENDING);
					messageDelivery.setMessageId(String.valueOf(id));
					messageDelivery.setRecipientAddress(address);
					messageDelivery.setFallbackUuid(systemMessage.getFallbackUuid());
					messageDelivery.setLocalDate(systemMessage.getLocalDate());
					// The server date is filled from the message's local date, so both dates on
					// the delivery record match.
					messageDelivery.setServerDate(systemMessage.getLocalDate());
					MessageDeliveryDataProvider.getInstance(context).addMessageDelivery(messageDelivery);
				}
				bulkTransaction.endSuccessfulTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				bulkTransaction.getDataBase().endTransaction();
			}
		}

	}

	public static void deleteMessagesBulkMode(Context context, List<BaseMessage> messageItems) {

	}
	//endregion

	public static void insertContactsBulkMode(Context context, List<ContactItem> contactItems) {

		if (contactItems != null) {
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();
				for (ContactItem contactItem : contactItems) {
					contactDataProvider.addContact(contactItem);
				}
				bulkTransaction.endSuccessfulTransaction();
			}
			catch (Exception e) {
				e.printStackTrace();
				// Besides printing the stack trace, the failure is logged at debug level.
				Logger.d(TAG, "error occured during contact bulk transaction");
			} finally {
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}


	public static void updateContactsBulkMode(Context context, Map<ContactItem, ContentValues> contactItems) {

		if (contactItems != null) {
			BulkTransaction bulkTransaction = new BulkTransaction(context);
			ContactDataProvider contactDataProvider = ContactDataProvider.getInstance(context);
			try {
				bulkTransaction.startTransaction();

				// A raw Iterator is used, so each entry is cast back to its contact key and the
				// ContentValues to write for it.
				Iterator iterator = contactItems.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<ContactItem, ContentValues> entry = (Map.Entry<ContactItem, ContentValues>) iterator.next();
					ContactItem contactItem = entry.getKey();
					ContentValues values = entry.getValue();
					contactDataProvider.updateContact(contactItem, values, bulkTransaction);
				}
				bulkTransaction.endSuccessfulTransaction();
			} catch (Exception e) {
				// Unlike the other methods, the failure here is logged at error level together
				// with the exception.
				Logger.e(TAG, e.getMessage(), e);
			} finally {
				bulkTransaction.getDataBase().endTransaction();
			}
		}
	}

	//endregion
}
