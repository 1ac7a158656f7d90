package com.dormeren.smartms.data.provider.cache;

import android.database.Cursor;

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

    @SuppressWarnings("unchecked")
    @Override
    public synchronized T newItem(Cursor cursor) {
        // The cursor must contain a message_type column.
        int messageType =
                cursor.getInt(cursor.getColumnIndex("message_type"));
        // Pick the concrete message class matching the stored message type
        switch (messageType) {
            case 0:
                mItemClass = (Class<T>) SmsMessage.class;
                break;
            case 1:
                mItemClass = (Class<T>) MmsMessage.class;
                break;
            case 2:
                mItemClass = (Class<T>) MgmMessage.class;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
            case 17:
            case 18:
                mItemClass = (Class<T>) ServiceMessage.class;
                break;
            case 15:
                mItemClass = (Class<T>) VoipMessage.class;
                break;
            // Unknown types keep whatever class was selected last: the constructor's, or the one
            // chosen for a previous cursor.
            default:
                break;
        }
        // mItemClass stays changed after this call, so getItemClass reports the class of the last
        // item built.
        return super.newItem(cursor);
    }
}
