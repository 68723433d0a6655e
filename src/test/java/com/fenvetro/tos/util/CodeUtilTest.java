/*
 * Checks the message strings returned by CodeUtil's validators, where null means valid. It also
 * checks the short month-day patterns ShortestDateFormat picks per locale.
 */
package com.fenvetro.tos.util;

import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

class CodeUtilTest {

    @Test
    void validString() {
        // Arguments are the value, the minimum and maximum length, and whether inner spaces are
        // allowed. The cases show each rule's message: null, empty, too short, too long,
        // non-ASCII, control character and space.
        assertEquals("is null", CodeUtil.isValidString(null, 1, 5, true));
        assertEquals("is empty", CodeUtil.isValidString("", 1, 5, true));
        assertEquals("is too short", CodeUtil.isValidString("a", 2, 5, true));
        assertEquals("is too long", CodeUtil.isValidString("abcdef", 1, 5, true));
        assertEquals("contains non-ASCII symbol", CodeUtil.isValidString("a\u00e9", 1, 5, true));
        assertEquals("contains control symbol", CodeUtil.isValidString("a\tb", 1, 5, true));
        assertEquals("contains space", CodeUtil.isValidString("a b", 1, 5, false));
        // Leading and trailing spaces are refused even when inner spaces are allowed.
        assertEquals("starts with space", CodeUtil.isValidString(" ab", 1, 5, true));
        assertEquals("ends with space", CodeUtil.isValidString("ab ", 1, 5, true));
        // Four characters are within 1 to 5, and the inner space is allowed, so the result is
        // null.
        assertNull(CodeUtil.isValidString("a b~", 1, 5, true));
    }

    @Test
    void validNumber() {
        // With the flag true a leading "+" is accepted; with it false a leading "-" is refused.
        assertNull(CodeUtil.isValidNumber("+50", 1, 5, true));
        assertEquals("starts with sign", CodeUtil.isValidNumber("-5", 1, 5, false));
        // A sign anywhere but the start is refused even when signs are allowed.
        assertEquals("contains sign", CodeUtil.isValidNumber("5-", 1, 5, true));
        assertEquals("contains non-digit", CodeUtil.isValidNumber("5a", 1, 5, true));
        // The flag does not allow spaces in numbers.
        assertEquals("contains space", CodeUtil.isValidNumber("5 5", 1, 5, true));
    }

    @Test
    void validLogin() {
        // Dots, hyphens and a single @ are accepted.
        assertNull(CodeUtil.isValidLogin("trader.one@desk-2"));
        assertEquals("is null", CodeUtil.isValidLogin(null));
        // Though seven characters long, "a@group" is too short, so length is not judged over the
        // whole string.
        assertEquals("is too short", CodeUtil.isValidLogin("a@group"));
        assertEquals("is too short", CodeUtil.isValidLogin("@x"));
        // 81 characters exceeds the limit.
        assertEquals("is too long", CodeUtil.isValidLogin("a".repeat(81)));
        assertEquals("contains space", CodeUtil.isValidLogin("ab c"));
        // Only the first offending character is named: "#" comes before "$".
        assertEquals("contains invalid character: #", CodeUtil.isValidLogin("ab#c$"));
        assertEquals("contains invalid character: !", CodeUtil.isValidLogin("ab@gr!p"));
    }

    @Test
    void shortestDateFormatPatterns() throws PatternNotFoundException {
        // A bare Polish locale gives "MM-dd", while Poland's gives "dd.MM".
        assertEquals("M/d", ShortestDateFormat.getPattern(Locale.US));
        assertEquals("MM-dd", ShortestDateFormat.getPattern(new Locale("pl")));
        assertEquals("dd.MM", ShortestDateFormat.getPattern(new Locale("pl", "PL")));
        // An unknown language, an unlisted language-country pair and a null locale all throw
        // PatternNotFoundException.
        assertThrows(PatternNotFoundException.class, () -> ShortestDateFormat.getPattern(new Locale("xx")));
        assertThrows(PatternNotFoundException.class, () -> ShortestDateFormat.getPattern(new Locale("de", "BE")));
        assertThrows(PatternNotFoundException.class, () -> ShortestDateFormat.getPattern(null));
    }
}
