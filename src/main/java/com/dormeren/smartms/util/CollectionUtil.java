package com.dormeren.smartms.util;

import java.util.Collection;

public class CollectionUtil {

    /**
     * @return the position of the item in the collection's iteration order, or -1 if absent
     */
    public static <T> int getIndex(Collection<T> collection, T item) {
        int index = 0;
        for (T element : collection) {
            if (element == null ? item == null : element.equals(item)) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
