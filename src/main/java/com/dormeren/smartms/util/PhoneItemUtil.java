package com.dormeren.smartms.util;

import com.dormeren.smartms.data.item.PhoneItem;

import java.util.List;

public class PhoneItemUtil {

    /**
     * Check if a phoneItem exits in a phoneList
     *
     * @param phones the list of PhoneItem
     * @param phone the value PhoneItem
     * @return true if exits, otherwise false
     */
    public static boolean isExitsInListPhoneItem(List<PhoneItem> phones,
                                                 PhoneItem phone) {
        // A null or empty list, or a null phone, yields false. Matching relies on
        // PhoneItem.equals.
        if (phones == null || phones.size() == 0) {
            return false;
        }
        for (PhoneItem recipient : phones) {
            if (phone != null && recipient.equals(phone))
                return true;
        }
        return false;
    }

    public static String getNumberFqdnFormat(PhoneItem phoneItem){
        String recipient = null;
        if(phoneItem == null){
            return null;
        }
        String internationalNumber = phoneItem.getInternationalNumber();
        // replace runs only when the number starts with "+", and then removes every "+": "+123"
        // with fqdn "x" gives "123@x". A null fqdn is appended as "null".
        if (internationalNumber.startsWith("+"))
            internationalNumber = internationalNumber.replace("+", "");
        String fqdn = phoneItem.getFqdn();
        recipient = internationalNumber + "@" + fqdn;
        return recipient;
    }
}
