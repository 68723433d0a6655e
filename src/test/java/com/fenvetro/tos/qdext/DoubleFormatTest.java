/*
 * Checks DoubleFormat's named and precision-based formats, both ways: decimal, money, percent,
 * scaled and fractional notations. It also covers the special strings for NaN, infinity and zero,
 * and how parse failures surface. ThreadSafeDateFormat is checked for round trips from several
 * threads at once.
 */
package com.fenvetro.tos.qdext;

import org.junit.jupiter.api.Test;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

class DoubleFormatTest {

    @Test
    void namedFormats() {
        assertEquals("1234.50", DoubleFormat.PRICE.format(1234.5));
        // PRICE drops the leading zero, shows at least two decimals and keeps up to eight, as
        // 1.234567891 gives "1.23456789".
        assertEquals(".05", DoubleFormat.PRICE.format(0.05));
        assertEquals("1.23456789", DoubleFormat.PRICE.format(1.234567891));
        // Parsing ignores surrounding spaces.
        assertEquals(1234.5, DoubleFormat.PRICE.parse(" 1234.50 "));
        assertEquals("$1,234,567.89", DoubleFormat.MONEY.format(1234567.891));
        // Negative money is shown in parentheses; parsing accepts both that form and a plain minus
        // sign.
        assertEquals("($1,234.50)", DoubleFormat.MONEY.format(-1234.5));
        assertEquals(-1234.5, DoubleFormat.MONEY.parse("($1,234.50)"));
        assertEquals(-5, DoubleFormat.MONEY.parse("-5"));
        assertEquals("12.35%", DoubleFormat.PERCENT.format(0.12345));
        // "12.346%" parses to 0.1235 rather than 0.12346, so the parsed value is rounded.
        assertEquals(0.1235, DoubleFormat.PERCENT.parse("12.346%"), 1e-12);
        // Shown in millions: 12,345,678,900 / 1,000,000 = 12,345.68, rounded to "12,346 M".
        assertEquals("12,346 M", DoubleFormat.MARKET_CAP.format(12_345_678_900.0));
        assertEquals("1,234,567", DoubleFormat.INTEGER_SEPARATORS.format(1234567));
        assertEquals("-1,234,567", DoubleFormat.INTEGER_SEPARATORS.format(-1234567.4));
        // 12.5 is shown as 12,500, so this format scales the value by 1000.
        assertEquals("12,500", DoubleFormat.INTEGER_SHARES.format(12.5));
        assertEquals("+1.50", DoubleFormat.NET_CHANGE.format(1.5));
    }

    @Test
    void fractionalNotations() {
        // 0.5 × 32 = 16 thirty-seconds, written after one quote.
        assertEquals("101'16", DoubleFormat.QUOTE_32ND.format(101.5));
        // 0.515625 × 64 = 33 sixty-fourths, written after two quotes.
        assertEquals("101''33", DoubleFormat.QUOTE_64ND.format(101.515625));
        // 0.5078125 × 64 = 32.5; the trailing 5 stands for the half.
        assertEquals("101''325", DoubleFormat.QUOTE_64ND.format(101.5078125));
        // 0.5078125 × 32 = 16.25, written "162".
        assertEquals("101'162", DoubleFormat.QUOTE_128ND.format(101.5078125));
        // 134/256 equals 16.75 thirty-seconds, written "167".
        assertEquals("5'167", DoubleFormat.QUOTE_256ND.format(5 + 134 / 256.0));
        // 0.9999 × 32 rounds up to 32, which carries into the whole part, giving 6'00.
        assertEquals("6'00", DoubleFormat.QUOTE_32ND.format(5.9999));
        // The sign stays in front: 0.25 × 32 = 8, padded to "08".
        assertEquals("-2'08", DoubleFormat.QUOTE_32ND.format(-2.25));
        assertEquals(101.5, DoubleFormat.QUOTE_32ND.parse("101'16"));
        assertEquals(101.515625, DoubleFormat.QUOTE_64ND.parse("101''33"));
        assertEquals(101.5078125, DoubleFormat.QUOTE_64ND.parse("101''325"));
        assertEquals(101.5078125, DoubleFormat.QUOTE_128ND.parse("101'162"));
        assertEquals(-2.25, DoubleFormat.QUOTE_32ND.parse("-2'08"));
        // Without rounding to the fraction, an inexact value keeps its decimal text.
        assertEquals("1.01", DoubleFormat.PRICE_32ND.format(1.01));
        // A whole number prints with no fraction part.
        assertEquals("12", DoubleFormat.STRIKE_64ND.format(12));
    }

    @Test
    void specialStrings() {
        // NaN formats as "N/A", and "n/a" parses back to NaN regardless of case.
        assertEquals("N/A", DoubleFormat.PRICE.format(Double.NaN));
        assertTrue(Double.isNaN(DoubleFormat.PRICE.parse("n/a")));
        // 1e300 is treated as infinite and formats as "inf".
        assertEquals("inf", DoubleFormat.QUOTE.format(1e300));
        assertEquals("-inf", DoubleFormat.NET_CHANGE.format(Double.NEGATIVE_INFINITY));
        assertEquals(Double.NEGATIVE_INFINITY, DoubleFormat.MONEY.parse("(Infinity)"));
        // -0.4 rounds to "0", not "-0".
        assertEquals("0", DoubleFormat.INTEGER_PLAIN.format(-0.4));
        // This variant shows zero as an empty string.
        assertEquals("", DoubleFormat.INTEGER_PLAIN_EMPTY_ZERO.format(0));
        assertEquals(0, DoubleFormat.MONEY_NO_CENTS.parse("$0"));
        // 1e19 counts as infinite, but -1e19 does not.
        assertTrue(DoubleFormat.isInfinite(1e19));
        assertFalse(DoubleFormat.isInfinite(-1e19));
    }

    @Test
    void precisionClamping() {
        // Precision is clamped to 0 through 7, and each clamped value returns the same cached
        // instance.
        assertSame(DoubleFormat.getQuoteFormat(0), DoubleFormat.getQuoteFormat(-3));
        assertSame(DoubleFormat.getQuoteFormat(7), DoubleFormat.getQuoteFormat(99));
        assertEquals("1.2000", DoubleFormat.getQuoteFormat(4).format(1.2));
        assertEquals("1.23", DoubleFormat.getQuoteFormat(2).format(1.23456789));
        assertEquals("1.235", DoubleFormat.getGreeksFormat(3).format(1.23456));
        // Greeks keep at least two decimals, so precision 0 still gives "1.20"; precision above 5
        // clamps to 5.
        assertEquals("1.20", DoubleFormat.getGreeksFormat(0).format(1.2));
        assertSame(DoubleFormat.getGreeksFormat(5), DoubleFormat.getGreeksFormat(9));
        // Precision 1 returns the PERCENT instance itself; precision above 6 clamps to 6.
        assertSame(DoubleFormat.PERCENT, DoubleFormat.getPercentFormat(1));
        assertEquals("12.3456%", DoubleFormat.getPercentFormat(4).format(0.123456));
        assertSame(DoubleFormat.getPercentFormat(6), DoubleFormat.getPercentFormat(40));
    }

    @Test
    void badParse() {
        // Unreadable text, decimal text given to a fractional format and a sign inside parentheses
        // all throw NumberFormatException.
        assertThrows(NumberFormatException.class, () -> DoubleFormat.PRICE.parse("abc"));
        assertThrows(NumberFormatException.class, () -> DoubleFormat.QUOTE_32ND.parse("1.5"));
        assertThrows(NumberFormatException.class, () -> DoubleFormat.MONEY.parse("($-5)"));
        // A quote followed by bad digits yields NaN instead of an exception.
        assertTrue(Double.isNaN(DoubleFormat.QUOTE_32ND.parse("1'1x")));
    }

    @Test
    void threadSafeDateFormatFromSeveralThreads() throws Exception {
        ThreadSafeDateFormat format = new ThreadSafeDateFormat("yyyy-MM-dd HH:mm:ss");
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            List<Future<Boolean>> results = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // Each of the four threads starts 400 days after the previous one, so their dates
                // don't overlap.
                long base = t * 86_400_000L * 400;
                results.add(executor.submit((Callable<Boolean>) () -> {
                    for (int i = 0; i < 2000; i++) {
                        // Steps of 3,601,000 ms (one hour and one second) keep every date on a
                        // whole second, so the seconds-level pattern round-trips it exactly.
                        Date date = new Date(base + i * 3_601_000L);
                        if (!date.equals(format.parse(format.format(date))))
                            return false;
                    }
                    return true;
                }));
            }
            // get rethrows any failure from a worker, and each worker must report that all 2000
            // round trips matched.
            for (Future<Boolean> result : results)
                assertTrue(result.get());
        } finally {
            executor.shutdown();
        }
        // Text that doesn't match the pattern raises ParseException.
        assertThrows(ParseException.class, () -> format.parse("not a date"));
    }
}
