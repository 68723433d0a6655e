/*
 * Null-tolerant helpers for blank checks and length-capped text.
 */
package com.fenvetro.util;

public class TosStringUtil {

    private TosStringUtil() {}

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Limits below 4 are raised to 4, leaving room for the ellipsis. Example: "abcdefgh" with
     * limit 5 gives "ab...".
     */
    public static String limitedString(String text, int limit) {
        if (limit < 4) {
            limit = 4;
        }
        if (text == null || text.length() <= limit) {
            return text;
        }

        return new StringBuilder(text.substring(0, limit - 3))
            .append("...")
            .toString();
    }

}
