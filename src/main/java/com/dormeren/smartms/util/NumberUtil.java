package com.dormeren.smartms.util;

public class NumberUtil {

    private static final String TAG = Logger.getTagForClass(NumberUtil.class);

    public static long retrieveFirstNumberFromString(String str) {
        // Keeps every digit and '-' from the whole string and parses them as one number, so "a1b2"
        // gives 12. With nothing left it throws NumberFormatException.
        return Long.parseLong(str.replaceAll("[^\\d-]", ""));
    }

    /**
     * Check if this string is numeric format
     *
     * @param str
     * @return true if numeric, otherwise false
     */
    public static boolean isNumericString(String str) {
        if (StringUtil.isEmpty(str)) {
            Logger.d(TAG, "isNumericString : str is empty");
        } else
            return str.matches("[0-9]*");
        return false;
    }
}
