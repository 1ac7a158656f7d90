/*
 * Wraps an access-ordered LinkedHashMap that trims itself after each insertion, and every method
 * is synchronized on the cache, so concurrent callers share one order of use.
 */
package com.dormeren.smartms.data.provider.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded cache that drops its least recently used entry beyond maxSize. A disabled cache stores
 * nothing.
 */
public class SimpleCache<K, V> {

    private final LinkedHashMap<K, V> mMap;
    private final boolean mDisabled;

    public SimpleCache(int initialCapacity, final int maxSize, float loadFactor, boolean disabled) {
        mDisabled = disabled;
        // The third argument true orders entries by access, so get() as well as put() makes a key
        // the newest; with maxSize 2, putting a and b, reading a, then putting c evicts b.
        mMap = new LinkedHashMap<K, V>(initialCapacity, loadFactor, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value) {
        // A disabled cache never stores anything, so its get() always returns null.
        if (mDisabled) {
            return null;
        }
        return mMap.put(key, value);
    }

    public synchronized V remove(K key) {
        return mMap.remove(key);
    }
}
