package com.dormeren.smartms.data.provider.cache;

import android.database.Cursor;

import com.dormeren.smartms.data.item.Item;
import com.dormeren.smartms.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Size-bounded cache of items keyed by id. Every insertion, including addItem, goes through put,
 * so the size limit always applies.
 */
public class ItemCache<T extends Item> extends ConcurrentHashMap<String, T> {
    private static final long serialVersionUID = 7665850071892715214L;

    protected String TAG;

    protected Class<T> mItemClass;
    protected LinkedList<String> mInsertList = new LinkedList<>();

    protected long mCacheSize;

    /**
     * Create a Cache for the specified Item type that will be able to contain
     * "cacheSize" number of items
     * 
     * @param itemClass the class from which the item Cache is generate
     * @param cacheSize the number of Items that this Cache will be able to store
     */
    public ItemCache(Class<T> itemClass, long cacheSize) {
        initialize(itemClass);
        mCacheSize = cacheSize;
    }

    public Class<T> getItemClass() {
        return mItemClass;
    }

    /**
     * Generate a new item from a database cursor.
     * 
     * @param cursor The cursor to be converted
     * @return the new item generated from the cursor. Null if any Exception
     *         occurs
     */
    public T newItem(Cursor cursor) {
        T newItem = null;

        try {
            // Only a public constructor taking a single Cursor is found. Any failure, including an
            // exception thrown inside that constructor, is logged and yields null.
            newItem = mItemClass.getConstructor(Cursor.class).newInstance(
                    cursor);
        } catch (Exception e) {
            Logger.e(TAG,
                    "Unable to instanciate item ("
                            + mItemClass.getSimpleName()
                            + ") from cache : " + e.getMessage(), e);
        }

        return newItem;
    }

    /**
     * Remove all items in the Cache.
     */
    public void reset() {
        clear();
        mInsertList.clear();
    }

    /**
     * Add an Item in the Cache.
     *
     * @param id item id
     * @param newItem the item to add to the Cache
     */
    public void addItem(String id, T newItem) {
        put(id, newItem);
    }

    @Override
    public T put(String key, T value) {
        // When full, one entry is dropped before inserting. The dropped key is whichever one the
        // map iterates first, which follows hash order rather than insertion age.
        if (size() >= mCacheSize)
            removeFirstElement();
        return super.put(key, value);
    }

    private void removeFirstElement() {
        Iterator<Entry<String, T>> iterator = entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, T> entry = iterator.next();
            String key = entry.getKey();
            if (key != null) {
                remove(key);
            }
        }
    }

    private void initialize(Class<T> itemClass) {
        mItemClass = itemClass;
        // The tag uses the runtime class, so subclasses log under their own name. itemClass must
        // not be null here.
        TAG = Logger.getTagForClass(this.getClass()) + " | "
                + mItemClass.getSimpleName();
    }
}
