/*
 * Process-wide static map from a phone number to a temporary message UUID, holding at most one
 * UUID per number.
 */
package com.dormeren.smartms.service;

import java.util.HashMap;
import java.util.Map;

public class TempMessageUUIDManager {

    private static Map<String, String> mMap = new HashMap<>();

    /**
     * Storing again for the same number replaces the previous UUID.
     */
    public static void put(String phoneNumber, String uuid) {
        mMap.put(phoneNumber, uuid);
    }

    /**
     * Returns null both for an unknown number and for a stored null; containsKey tells these
     * apart.
     */
    public static String get(String phoneNumber) {
        return mMap.get(phoneNumber);
    }

    public static void remove(String phoneNumber) {
        mMap.remove(phoneNumber);
    }

    public static void removerAll() {
        mMap.clear();
    }

    public static boolean containsKey(String phoneNumber) {
        return mMap.containsKey(phoneNumber);
    }
}
