/*
 * Maps list positions to letter sections and back, using a letter-to-first-position map whose
 * insertion order gives the section order and whose values rise with it. Sections are the map's
 * keys, a section's position is its value, and a position's section is found by binary search over
 * the values.
 */
package com.dormeren.smartms.ui.adapter;

import android.widget.SectionIndexer;

import com.dormeren.smartms.util.Logger;

import java.util.Arrays;
import java.util.LinkedHashMap;

public class ContactSectionIndexer implements SectionIndexer {
    private static final String TAG = Logger.getTagForClass(ContactSectionIndexer.class);

    private final int mLastItemPosition; // last item position covered by the indexer
    private LinkedHashMap<String, Integer> mdataAlpahbet;

    public ContactSectionIndexer(int lastItemPosition, LinkedHashMap<String, Integer> dataAlpahbet) {
        if (dataAlpahbet == null) {
            throw new NullPointerException();
        }
        // Kept by reference, so later map changes show here, while mLastItemPosition stays fixed.
        this.mdataAlpahbet = dataAlpahbet;
        mLastItemPosition = lastItemPosition;
    }


    @Override
    public Object[] getSections() {
        return mdataAlpahbet.keySet().toArray();
    }


    @Override
    public int getPositionForSection(int section) {
        if (section >= 0 && section < mdataAlpahbet.size()) {
            return (Integer) mdataAlpahbet.values().toArray()[section];
        } else {
            return -1;
        }
    }


    /**
     * A miss gives -(insertion point) - 1, so -result - 2 is the section whose start precedes the
     * position: with starts 0, 2, 3, position 4 gives -4, then 2. Positions below 0 or past the
     * last row give -1.
     */
    @Override
    public int getSectionForPosition(int position) {
        int result;
        if (position >= 0 && position <= mLastItemPosition) {
            Object[] toArray = mdataAlpahbet.values().toArray();
            result = Arrays.binarySearch(toArray, position);
            if (result < 0) {
                result = -result - 2;
            }

        } else {
            result = -1;
        }

        return result;
    }

}
