package com.dormeren.smartms.util;

/**
 * Numbers written in a radix up to 62, with the digits 0-9, a-z, A-Z (radix 62 makes the short
 * fallback ids of messages).
 */
public class HexUtil {

    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * @return the number in the radix (2 to 62), e.g. toString(61, 62) is "Z"
     */
    public static String toString(long value, int radix) {
        if (radix < 2 || radix > DIGITS.length()) {
            throw new IllegalArgumentException("radix " + radix);
        }
        if (value == 0) {
            return "0";
        }
        boolean negative = value < 0;
        StringBuilder sb = new StringBuilder();
        while (value != 0) {
            sb.append(DIGITS.charAt((int) Math.abs(value % radix)));
            value /= radix;
        }
        if (negative) {
            sb.append('-');
        }
        return sb.reverse().toString();
    }

    /**
     * @return true if the text is a non-empty run of digits of the radix (2 to 62)
     */
    public static boolean isHex(String text, int radix) {
        if (text == null || text.length() == 0) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            int digit = DIGITS.indexOf(text.charAt(i));
            if (digit < 0 || digit >= radix) {
                return false;
            }
        }
        return true;
    }
}
