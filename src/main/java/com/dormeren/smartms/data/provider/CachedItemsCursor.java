package com.dormeren.smartms.data.provider;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.dormeren.smartms.data.item.Item;
import com.dormeren.smartms.data.provider.cache.ItemCache;

/**
 * Cursor that hands out the item of its current row from the provider's cache, keyed by the
 * value of the id column; an item not cached yet is built from the row and cached.
 */
public class CachedItemsCursor<T extends Item> extends CursorWrapper {

    private final ItemCache<T> mCache;
    private final String mIdColumn;

    public CachedItemsCursor(Cursor cursor, ItemCache<T> cache, String idColumn) {
        super(cursor);
        mCache = cache;
        mIdColumn = idColumn;
    }

    public T GetItem() {
        int index = getColumnIndex(mIdColumn);
        String id = index < 0 ? null : getString(index);
        T item = id == null ? null : mCache.get(id);
        if (item == null) {
            item = mCache.newItem(getWrappedCursor());
            if (item != null && id != null) {
                mCache.put(id, item);
            }
        }
        return item;
    }

    public Cursor getCursor() {
        return getWrappedCursor();
    }
}
