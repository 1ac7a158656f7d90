/*
 * Sorts phone items by the name of the contact each one belongs to, found through
 * ContactDataProvider by system contact id. Items whose contact cannot be found sort after those
 * that have one.
 */
package com.dormeren.smartms.data.item;

import android.content.Context;

import com.dormeren.smartms.data.provider.ContactDataProvider;

import java.util.Comparator;

public class PhoneItemComparator implements Comparator<PhoneItem> {

    /**
     * Kept only to reach the ContactDataProvider instance on each comparison.
     */
    private Context mContext;

    public PhoneItemComparator(Context context) {
        mContext = context;
    }

    /*
    (non-Javadoc)
    @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
    */
    @Override
    public int compare(PhoneItem phoneItem1, PhoneItem phoneItem2) {
        // Each compare does two provider lookups, so the number of lookups while sorting grows
        // with n log n.
        ContactItem contactItem1 = ContactDataProvider
                .getInstance(mContext)
                .getContactBySystemContactId(
                        phoneItem1.getSystemContactId());

        ContactItem contactItem2 = ContactDataProvider
                .getInstance(mContext)
                .getContactBySystemContactId(
                        phoneItem2.getSystemContactId());

        // A found contact against a missing one gives -1, so found contacts come first in
        // ascending order and missing ones go last.
        if (contactItem1 == null && contactItem2 == null) {
            return 0;
        } else if (contactItem1 == null && contactItem2 != null) {
            return 1;
        } else if (contactItem1 != null && contactItem2 == null) {
            return -1;
        } else {
            // Names are uppercased with the default locale and compared by String.compareTo, which
            // orders by character code rather than locale collation. For example, alice and Bob
            // become ALICE and BOB, which gives a negative result.
            String sortKeyContactItem1 = contactItem1
                    .getContactName().toUpperCase();
            String sortKeyContactItem2 = contactItem2
                    .getContactName().toUpperCase();
            return sortKeyContactItem1
                    .compareTo(sortKeyContactItem2);
        }
    }
}
