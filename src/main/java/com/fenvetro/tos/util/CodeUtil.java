package com.fenvetro.tos.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds static validation helpers only and cannot be instantiated.
 */
public class CodeUtil {

    private CodeUtil() {}


    /**
     * Returns message indicating why specified string is not valid; or null when everything is ok.
     * @param value is a String to check;
     * @param min_len is a minimum allowed length (minimal value is 1 to disallow empty strings);
     * @param max_len is a maximum allowed length;
     * @param is_space_ok is boolean that shows whether spaces (ascii code 32) are permitted in string;
     * @return String error message or null.
     */
    public static String isValidString(String value, int min_len, int max_len, boolean is_space_ok) {
        if (value == null)
            return "is null";
        final int n = value.length();
        if (n < min_len)
            return (min_len == 1) ? "is empty" : "is too short";
        if (n > max_len)
            return "is too long";
        // Scans from the end, so the reported problem is the rightmost bad character. Allowed
        // chars are ' ' through '~'. With is_space_ok, inner spaces pass but " ab" gives "starts
        // with space". Without it, "ab " gives "contains space".
        for (int i = n; --i >= 0;) {
            final char c = value.charAt(i);
            if (c > '~')
                return "contains non-ASCII symbol";
            if (c < ' ')
                return "contains control symbol";
            if (c == ' ') {
                if (!is_space_ok)
                    return "contains space";
                if (i == 0)
                    return "starts with space";
                if (i == n - 1)
                    return "ends with space";
            }
        }
        return null;
    }

    /**
     * Returns message indicating why specified string is not valid number; or null when everything is ok.
     * @param value is a String to check;
     * @param min_len is a minimum allowed length (minimal value is 1 to disallow empty strings);
     * @param max_len is a maximum allowed length;
     * @param is_sign_ok is boolean that shows whether plus (ascii code 43) or minus (ascii code 45)
     *                   is permitted as first symbol in string;
     * @return String error message or null.
     */
    public static String isValidNumber(String value, int min_len, int max_len, boolean is_sign_ok) {
        // Spaces are never allowed in a number.
        final String s = isValidString(value, min_len, max_len, false);
        if (s != null)
            return s;
        for (int i = value.length(); --i >= 0;) {
            final char c = value.charAt(i);
            // A sign is valid only at index 0. "+5" passes when is_sign_ok, while "5-" gives
            // "contains sign".
            if (c == '-' || c == '+') {
                if (i > 0)
                    return "contains sign";
                if (!is_sign_ok)
                    return "starts with sign";
            } else if (c < '0' || c > '9')
                return "contains non-digit";
        }
        return null;
    }

    /**
     * Applies to the part before '@' only. The part after it has no length limit but must still
     * match LOGIN_PATTERN.
     */
    public static final int    LOGIN_MIN_LENGTH = 2;
    public static final int    LOGIN_MAX_LENGTH = 80;
    public static final String LOGIN_PATTERN_STRING = "^[a-zA-Z0-9/=_@\\+\\-\\.]+$";
    public static final Pattern LOGIN_PATTERN = Pattern.compile(LOGIN_PATTERN_STRING);
    public static final char LOGIN_GROUP_DELIMITER = '@';

    public static final String INVALID_CHAR_REPORT = "contains invalid character: ";

    /**
     * Returns message indicating why specified login string is not valid; or null when everything is ok.
     *
     * @param login is given login as a String to check;
     * @return String error message or null.
     */
    public static String isValidLogin(String login) {
        if (login == null)
            return "is null";
        // Only the text before the first '@' is length-checked. For "ab@grp" that is "ab", which
        // meets the minimum of 2, but "@x" gives "is too short".
        final int positionOfGroupDelimiter = login.indexOf(LOGIN_GROUP_DELIMITER);
        final String loginWithoutGroup =
            (positionOfGroupDelimiter == -1) ? login : login.substring(0,positionOfGroupDelimiter);
        final String invalidityMessage =
            isValidString(loginWithoutGroup, LOGIN_MIN_LENGTH, LOGIN_MAX_LENGTH, false);
        if (invalidityMessage != null)
            return invalidityMessage;
        // This check runs on the whole login, group suffix included.
        if (!login.matches(LOGIN_PATTERN_STRING))
        {
            char illegalCharacter = findFirstForbiddenCharacter(LOGIN_PATTERN, login);
            return INVALID_CHAR_REPORT + illegalCharacter;
        }
        return null;
    }

    /**
     * Searches for first forbidden character in given input by parameterized regexp pattern.
     *
     * This method works on any pattern and input, but should be primarily used when pattern was not matched on input.
     * In this case first character for which pattern does not match will be returned.
     *
     * Tricky part is a check determining whether or not string is partial matched when hitEnd() is true.
     * This means that string could be matched if corresponding part of input would appear.
     * And thus it should be skipped for further processing.
     */
    private static char findFirstForbiddenCharacter(Pattern pattern, String input) {
        //quantifier like * should be last if pattern is sequence of elements
        Matcher matcher = pattern.matcher(input);
        // Tries prefixes from longest to shortest. The region end is exclusive, so the char
        // returned is the one just past the longest prefix that matches or could still match. For
        // "ab#c" the prefix "ab" matches and '#' is returned.
        for (int i = input.length(); i > 0; i--) {
            int indexOfLastCharacterToBeCheckedInclusive = i - 1;

            Matcher regionMatcher = matcher.region(0, indexOfLastCharacterToBeCheckedInclusive);

            if (regionMatcher.matches() || regionMatcher.hitEnd()) {
                return input.charAt(indexOfLastCharacterToBeCheckedInclusive);
            }
        }
        // Reached only for empty input, because an empty region always hits its end at i == 1.
        return 'X'; //if unexpectedly something goes wrong
    }
}
