/*
 * Builds cached message items from database rows, picking the concrete message class for each row
 * before handing construction to the base ItemCache. newItem reads the row's message_type column
 * and stores the matching class in the inherited mItemClass field. It then calls the base newItem,
 * which builds that class through its Cursor constructor and returns null on any exception.
 * Because the chosen class is kept in that shared field between calls, choosing the class and
 * building the item must happen as one step.
 */
package com.dormeren.smartms.data.provider.cache;

import android.database.Cursor;

import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.MmsMessage;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.SmsMessage;
import com.dormeren.smartms.data.item.VoipMessage;

public class MessageItemCache<T extends BaseMessage> extends ItemCache<T> {
    private static final long serialVersionUID = 7665850071892715214L;

    public MessageItemCache(Class<T> itemClass, long cacheSize) {
        super(itemClass, cacheSize);
    }

    /**
     * synchronized keeps another thread from replacing mItemClass between the switch setting it
     * and super.newItem reading it; the casts are unchecked because each concrete class is taken
     * to match T without a runtime check.
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized T newItem(Cursor cursor) {
        int messageType =
                cursor.getInt(cursor.getColumnIndex("message_type"));
        // Pick the concrete message class matching the stored message type
        switch (messageType) {
            case LocalDB.TableMessages.MESSAGE_TYPE_SMS:
                mItemClass = (Class<T>) SmsMessage.class;
                break;
            case LocalDB.TableMessages.MESSAGE_TYPE_MMS:
                mItemClass = (Class<T>) MmsMessage.class;
                break;
            case LocalDB.TableMessages.MESSAGE_TYPE_MGM:
                mItemClass = (Class<T>) MgmMessage.class;
                break;
            // All of these service notification types share one class, so each case falls through
            // to the single ServiceMessage assignment.
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_ADD:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_LEAVE:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_ONLY_GROUP:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_GROUP_WITH_SINGLE:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_ME:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUP_REMOVED_WITH_ME:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_GROUPE_REMOVED_WITHOUT_ME:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_REMOVED:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_TO_GROUP:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_GROUP:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_USER_WITH_EXIST_GROUP:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_USER_GROUPE_REMOVED_CONVERSATION_WITH_EXIST_GROUP:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_ALLOWED:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_INIT_POC_NOT_ALLOWED:
            case LocalDB.TableMessages.MESSAGE_TYPE_SERVICE_SUBSCRIBER_ADDED_ME_TO_CONVERSATION:
                mItemClass = (Class<T>) ServiceMessage.class;
                break;
            case LocalDB.TableMessages.MESSAGE_TYPE_VOIP:
                mItemClass = (Class<T>) VoipMessage.class;
                break;
            // An unlisted type leaves mItemClass unchanged, so the row is built with whatever
            // class was set last: the constructor's class on a first call, or the class picked for
            // the previous row.
            default:
                break;
        }
        return super.newItem(cursor);
    }
}
