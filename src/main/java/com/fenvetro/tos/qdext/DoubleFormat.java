package com.fenvetro.tos.qdext;

import com.fenvetro.tos.localizer.LocalizerHook;

/**
 * This class represents a set of predefined formats to format/parse floating-point numbers.
 */
public class DoubleFormat {

    // ------------------------- Predefined quote formats with limited number of digits after decimal point -------------------------

    /**
     * This static field is filled with quote {@link DoubleFormat} for each number of digits after decimal point between 0 and 7
     */
    private static final DoubleFormat[] QUOTE_FMTS = new DoubleFormat[8];

    /**
     * Gets a quote {@link DoubleFormat}. This method accepts a number of digits after the decimal point are used in
     * the format. It accepts values in range between 0 and 7 inclusive, but if value is out of range, it returns
     * {@link DoubleFormat} with the closest possible number of digits.
     * @param maximum_decimal_places is a maximum number of digits after decimal point to be displayed.
     * @return {@link DoubleFormat} with the corresponding precision.
     */
    public static DoubleFormat getQuoteFormat(int maximum_decimal_places) {
        if (maximum_decimal_places < 0)
            return QUOTE_FMTS[0];
        else if (maximum_decimal_places >= QUOTE_FMTS.length)
            return QUOTE_FMTS[QUOTE_FMTS.length - 1];
        else
            return QUOTE_FMTS[maximum_decimal_places];
    }

    /**
     * This static field is filled with greeks {@link DoubleFormat} for each number of digits after decimal point between 2 and 5
     */
    private static final DoubleFormat[] GREEKS_FMTS = new DoubleFormat[4];

    /**
     * Gets a greeks {@link DoubleFormat}. This method accepts a number of digits after the decimal point are used in
     * the format. It accepts values in range between 2 and 5 inclusive, but if value is out of range, it returns
     * {@link DoubleFormat} with the closest possible number of digits.
     * @param maximum_decimal_places is a maximum number of digits after decimal point to be displayed.
     * @return {@link DoubleFormat} with the corresponding precision.
     */
    public static DoubleFormat getGreeksFormat(int maximum_decimal_places) {
        // Index 0 holds two decimal places, so getGreeksFormat(3) returns index 1, which shows
        // exactly 3.
        maximum_decimal_places -= 2;

        if (maximum_decimal_places < 0)
            return GREEKS_FMTS[0];
        else if (maximum_decimal_places >= GREEKS_FMTS.length)
            return GREEKS_FMTS[GREEKS_FMTS.length - 1];
        else
            return GREEKS_FMTS[maximum_decimal_places];
    }

    /**
     * This static field is filled with percent {@link DoubleFormat} for each number of digits after decimal point between 2 and 6
     */
    private static final DoubleFormat[] PERCENT_FMTS = new DoubleFormat[5];

    /**
     * Gets a percent {@link DoubleFormat}. This method accepts a number of digits after the decimal point are used in
     * the format. It accepts values in range between 2 and 6 inclusive, but if value is out of range, it returns
     * {@link DoubleFormat} with the closest possible number of digits.
     * @param maximum_decimal_places is a maximum number of digits after decimal point to be displayed.
     * @return {@link DoubleFormat} with the corresponding precision.
     */
    public static DoubleFormat getPercentFormat(int maximum_decimal_places) {
        // Index i shows 2 to i+2 decimals, so getPercentFormat(4) returns index 2, which shows 2
        // to 4.
        maximum_decimal_places -= 2;

        if (maximum_decimal_places < 0)
            return PERCENT_FMTS[0];
        else if (maximum_decimal_places >= PERCENT_FMTS.length)
            return PERCENT_FMTS[PERCENT_FMTS.length - 1];
        else
            return PERCENT_FMTS[maximum_decimal_places];
    }

    // ------------------------- Formats used in the project  -------------------------

    private static final String N_A = LocalizerHook.getString_u(
            "toscommonmiscutil.qdext.DoubleFormat.NA", "N/A");

    static {
        // Fill quote, greeks and percent formats for each supported precision
        for (int i = 0; i < QUOTE_FMTS.length; i++)
            QUOTE_FMTS[i] = new DoubleFormat(i, i, true, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 10, false);
        for (int i = 0; i < GREEKS_FMTS.length; i++)
            GREEKS_FMTS[i] = new DoubleFormat(i + 2, i + 2, true, false, 1, "", "-", "", "", ".00", N_A, "inf", "-inf", "", 10, false);
        for (int i = 0; i < PERCENT_FMTS.length; i++)
            PERCENT_FMTS[i] = new DoubleFormat(2, i + 2, false, false, 100., "", "-", "%", "%", "0.00%", N_A, "++", "--", "", 10, false);
    }

    /**
     * This must stay below the static block that fills QUOTE_FMTS, because static initializers run
     * in textual order and moving it up would leave it null. The same holds for PERCENT.
     */
    public static final DoubleFormat QUOTE = QUOTE_FMTS[2];

    public static final DoubleFormat SIZE_FRACTIONAL = new DoubleFormat(0, 8, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat FRACTIONAL_SEPARATORS = new DoubleFormat(0, 8, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", ",", 10, false);

    public static final DoubleFormat NET_CHANGE = new DoubleFormat(2, 8, true, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat DOUBLE3 = new DoubleFormat(0, 3, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat DOUBLE4 = new DoubleFormat(0, 4, true, true, 1, "", "-", "", "", "0", N_A, "++", "--", "", 10, false);

    public static final DoubleFormat DOUBLE5 = new DoubleFormat(0, 5, true, true, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat DOUBLE_JAVA = new DoubleFormat(1, 2, false, false, 1, "", "-", "", "", "0.0", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat VOLATILITY = new DoubleFormat(2, 2, false, false, 100., "", "-", "%", "%", "0.00%", N_A, "++", "--", "", 10, false);

    public static final DoubleFormat PERCENT = PERCENT_FMTS[0];

    public static final DoubleFormat PERCENT_INTEGER = new DoubleFormat(0, 2, false, false, 100., "", "-", "%", "%", "0%", N_A, "++", "--", "", 10, false);

    public static final DoubleFormat PERCENT_CHANGE = new DoubleFormat(2, 2, false, false, 100., "+", "-", "%", "%", "0.00%", N_A, "++", "--", "", 10, false);

    public static final DoubleFormat PERCENT_ADJUSTMENT = new DoubleFormat(2, 2, false, false, 100., "+", "-", "%", "%", "+0.00%", N_A, "++", "--", "", 10, false);

    public static final DoubleFormat QUANTITY_WITH_SEPARATOR = new DoubleFormat(0, 3, false, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", ",", 10, false);

    public static final DoubleFormat QUANTITY_WITH_SEPARATOR_MAX4DP = new DoubleFormat(0, 4, false, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", ",", 10, false);

    public static final DoubleFormat QUANTITY = new DoubleFormat(0, 3, false, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat QUANTITY_MAX4DP = new DoubleFormat(0, 4, false, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat INTEGER_QUANTITY = new DoubleFormat(0, 0, false, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat PRICE = new DoubleFormat(2, 8, true, false, 1, "", "-", "", "", ".00", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat PRICE_ADJUSTMENT = new DoubleFormat(2, 8, true, false, 1, "+", "-", "", "", "+.00", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat STRIKE = new DoubleFormat(0, 8, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat SPC = new DoubleFormat(0, 8, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat DV = new DoubleFormat(0, 8, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat GREEKS = new DoubleFormat(2, 2, true, false, 1, "", "-", "", "", ".00", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat MONEY = new DoubleFormat(2, 2, false, false, 1, "$", "($", "", ")", "$0.00", N_A, "Infinity", "(Infinity)", ",", 10, false);

    public static final DoubleFormat MONEY3 = new DoubleFormat(3, 3, false, false, 1, "$", "($", "", ")", "$0.000", N_A, "Infinity", "(Infinity)", ",", 10, false);

    public static final DoubleFormat MONEY6 = new DoubleFormat(2, 6, false, false, 1, "$", "($", "", ")", "$0.00", N_A, "Infinity", "(Infinity)", ",", 10, false);

    /**
     * NaN shares the zero string "$0". parse checks zero first, so this text reads back as 0.
     */
    public static final DoubleFormat MONEY_NO_CENTS = new DoubleFormat(0, 0, false, false, 1, "$", "($", "", ")", "$0", "$0", "Infinity", "(Infinity)", ",", 10, false);

    /**
     * Values are shown in millions. 12,345,678,900 scales to about 12345.68, limit_significant
     * rounds it to whole units, and it prints as "12,346 M".
     */
    public static final DoubleFormat MARKET_CAP = new DoubleFormat(0, 2, false, true, 1e-6, "", "-", " M", " M", "0", N_A, "inf", "-inf", ",", 10, false);

    public static final DoubleFormat MONEY_SPECIAL = new DoubleFormat(2, 2, false, false, 1, "", "-", "", "", "0.00", N_A, "Infinity", "-Infinity", ",", 10, false);

    public static final DoubleFormat MONEY_SPECIAL3 = new DoubleFormat(3, 3, false, false, 1, "", "-", "", "", "0.00", N_A, "Infinity", "-Infinity", ",", 10, false);

    public static final DoubleFormat INTEGER_PLAIN = new DoubleFormat(0, 0, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat INTEGER_PLAIN_EMPTY_ZERO = new DoubleFormat(0, 0, false, false, 1, "", "-", "", "", "", N_A, "inf", "-inf", "", 10, false);

    public static final DoubleFormat INTEGER_SEPARATORS = new DoubleFormat(0, 0, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", ",", 10, false);

    /**
     * 12.5 scales to 12500 and prints as "12,500".
     */
    public static final DoubleFormat INTEGER_SHARES = new DoubleFormat(0, 0, false, false, 1e+3, "", "-", "", "", "0", N_A, "inf", "-inf", ",", 10, false);

    static final DoubleFormat AXIS_LABEL = new DoubleFormat(0, 7, false, false, 1, "", "-", "", "", "0", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat ABSOLUTE_QUANTITY = new DoubleFormat(0, 3, false, false, 1, "\u00b1", "\u00b1", "", "", "0", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat OFFSET_DOLLAR = new DoubleFormat(0, 2, false, false, 1, "+$", "-$", "", "", "$0", N_A, "+inf", "-inf", ",", 10, false);

    public static final DoubleFormat OFFSET_PERCENT = new DoubleFormat(0, 2, false, false, 1, "+", "-", "%", "%", "0%", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat OFFSET_SIGMA = new DoubleFormat(0, 2, false, false, 1, "+", "-", "\u03c3", "\u03c3", "0\u03c3", N_A, "+inf", "-inf", "", 10, false);

    public static final DoubleFormat OFFSET_EPR = new DoubleFormat(0, 2, false, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 10, false);

    // ------------------------- Small fractions -------------------------

    static final DoubleFormat QUOTE_32ND = new DoubleFormat(2, 7, true, false, 1, "", "-", "", "", "0'00", N_A, "inf", "-inf", "", 32, true);

    static final DoubleFormat QUOTE_64ND = new DoubleFormat(2, 7, true, false, 1, "", "-", "", "", "0''00", N_A, "inf", "-inf", "", 64, true);

    static final DoubleFormat QUOTE_128ND = new DoubleFormat(2, 7, true, false, 1, "", "-", "", "", "0'000", N_A, "inf", "-inf", "", 128, true);

    static final DoubleFormat QUOTE_256ND = new DoubleFormat(2, 8, true, false, 1, "", "-", "", "", "0'000", N_A, "inf", "-inf", "", 256, true);

    /**
     * Unlike the QUOTE_ set, these do not round to the fraction. A price that is not a whole 128th
     * (256th for the 256 version) falls back to decimal text.
     */
    static final DoubleFormat PRICE_ADJUSTMENT_32ND = new DoubleFormat(2, 7, true, false, 1, "+", "-", "", "", "+0'00", N_A, "+inf", "-inf", "", 32, false);

    static final DoubleFormat PRICE_ADJUSTMENT_64ND = new DoubleFormat(2, 7, true, false, 1, "+", "-", "", "", "+0''000", N_A, "+inf", "-inf", "", 64, false);

    static final DoubleFormat PRICE_ADJUSTMENT_128ND = new DoubleFormat(2, 7, true, false, 1, "+", "-", "", "", "+0'000", N_A, "+inf", "-inf", "", 128, false);

    static final DoubleFormat PRICE_ADJUSTMENT_256ND = new DoubleFormat(2, 8, true, false, 1, "+", "-", "", "", "+0'000", N_A, "+inf", "-inf", "", 256, false);

    static final DoubleFormat PRICE_32ND = new DoubleFormat(2, 7, true, false, 1, "", "-", "", "", "0'00", N_A, "+inf", "-inf", "", 32, false);

    static final DoubleFormat PRICE_64ND = new DoubleFormat(2, 7, true, false, 1, "", "-", "", "", "0''000", N_A, "+inf", "-inf", "", 64, false);

    static final DoubleFormat PRICE_128ND = new DoubleFormat(2, 7, true, false, 1, "", "-", "", "", "0'000", N_A, "+inf", "-inf", "", 128, false);

    static final DoubleFormat PRICE_256ND = new DoubleFormat(2, 8, true, false, 1, "", "-", "", "", "0'000", N_A, "+inf", "-inf", "", 256, false);

    static final DoubleFormat NET_CHANGE_32ND = new DoubleFormat(2, 7, true, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 32, true);

    static final DoubleFormat NET_CHANGE_64ND = new DoubleFormat(2, 7, true, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 64, true);

    static final DoubleFormat NET_CHANGE_128ND = new DoubleFormat(2, 7, true, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 128, true);

    static final DoubleFormat NET_CHANGE_256ND = new DoubleFormat(2, 8, true, false, 1, "+", "-", "", "", "0", N_A, "+inf", "-inf", "", 256, true);

    static final DoubleFormat STRIKE_32ND = new DoubleFormat(0, 7, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 32, false);

    static final DoubleFormat STRIKE_64ND = new DoubleFormat(0, 7, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 64, false);

    static final DoubleFormat STRIKE_128ND = new DoubleFormat(0, 7, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 128, false);

    static final DoubleFormat STRIKE_256ND = new DoubleFormat(0, 8, false, false, 1, "", "-", "", "", "0", N_A, "inf", "-inf", "", 256, false);

    static final DoubleFormat AXIS_LABEL_32ND = new DoubleFormat(0, 7, false, false, 1, "", "-", "", "", "0", N_A, "+inf", "-inf", "", 32, true);

    static final DoubleFormat AXIS_LABEL_64ND = new DoubleFormat(0, 7, false, false, 1, "", "-", "", "", "0", N_A, "+inf", "-inf", "", 64, true);

    static final DoubleFormat AXIS_LABEL_128ND = new DoubleFormat(0, 7, false, false, 1, "", "-", "", "", "0", N_A, "+inf", "-inf", "", 128, true);

    static final DoubleFormat AXIS_LABEL_256ND = new DoubleFormat(0, 8, false, false, 1, "", "-", "", "", "0", N_A, "+inf", "-inf", "", 256, true);

    // ------------------
    // Implementation
    // ------------------

    private static final int PRECISION_LIMIT = 8;

    /**
     * Indexed by precision 0..PRECISION_LIMIT, the range the constructor enforces for both
     * precisions. The constructor does not read this array, so it may be filled after the format
     * constants.
     */
    private static final double[] POW10 = new double[PRECISION_LIMIT + 1];

    private static final char X32_RADIX_POINT = '\'';

    /**
     * Fraction digit weights in units of 1e-8, the scale parseDouble switches to after the first
     * apostrophe. For 32nds, 31250000 is ten 32nds (0.3125), 3125000 is one 32nd and 390625 is one
     * 256th. For 64ths, used after a second apostrophe, 15625000 is ten 64ths and 1562500 is one
     * 64th. Example: "101'16" gives 101e8 + 1*31250000 + 6*3125000 = 101.5e8, so 101.5.
     */
    private static int[] X256_WEIGHTS = {31250000, 3125000, 390625};
    private static int[] X64_WEIGHTS = {15625000, 1562500, 390625};

    static {
        // Initialize powers of ten array
        POW10[0] = 1;
        for (int i = 1; i < POW10.length; i++)
            POW10[i] = 10 * POW10[i - 1];
    }

    private final int min_precision;        // Minimum precision
    private final int max_precision;        // Maximum precision
    private final boolean optional_zero;   // Zero before decimal point is omitted if true
    private final boolean limit_significant;        // Limit the number of total significant digits to max_precision if true
    private final double multiplier;        // Optional multiplier (usually 100 for percentages)
    private final String positive_prefix;    // String to display for positive numbers (usually empty string or "+")
    private final String negative_prefix;    // String to display for negative numbers (usually "-" or "($")
    private final String positive_suffix;    // String to display after positive numbers (usually empty string)
    private final String negative_suffix;    // String to display after negative numbers (usually empty string or ")")
    private final String zero_string;    // String to display for zero value
    private final String nan_string;    // String to display for NaN value
    private final String positive_inf_string;    // String to display for positive infinity value
    private final String negative_inf_string;    // String to display for negative infinity value
    private final String group_separator;    // String to display as group separator
    private final int fractional_notation;   // Fraction notation to display (32, 64, 128 or 256; 10 for decimal notation)
    private final boolean round_to_fraction;   // Do round at the common precision level. Round and truncate are the same for standard decimal notation

    private final boolean simple_positive;   // Positive representation aux flag
    private final boolean has_separator;   // Group separator representation aux flag

    private DoubleFormat(int min_precision, int max_precision, boolean optional_zero, boolean limit_significant, double multiplier,
                         String positive_prefix, String negative_prefix,
                         String positive_suffix, String negative_suffix,
                         String zero_string, String nan_string,
                         String positive_inf_string, String negative_inf_string,
                         String group_separator, int fractional_notation, boolean round_to_fraction) {
        if (min_precision > PRECISION_LIMIT || min_precision < 0)
            throw new IllegalArgumentException("min_precision");
        if (max_precision > PRECISION_LIMIT || max_precision < 0)
            throw new IllegalArgumentException("max_precision");
        if (max_precision < min_precision)
            throw new IllegalArgumentException("max_precision < min_precision");
        // A positive multiplier keeps the sign taken before scaling valid and keeps the division
        // in parse defined.
        if (multiplier <= 0)
            throw new IllegalArgumentException("multiplier <= 0");

        this.min_precision = min_precision;
        this.max_precision = max_precision;
        this.optional_zero = optional_zero;
        this.limit_significant = limit_significant;
        this.multiplier = multiplier;
        this.positive_prefix = positive_prefix;
        this.negative_prefix = negative_prefix;
        this.positive_suffix = positive_suffix;
        this.negative_suffix = negative_suffix;
        this.zero_string = zero_string;
        this.nan_string = nan_string;
        this.positive_inf_string = positive_inf_string;
        this.negative_inf_string = negative_inf_string;
        this.group_separator = group_separator;
        this.fractional_notation = fractional_notation;
        this.round_to_fraction = round_to_fraction;

        // These flags are derived once so that formatting skips the string compares.
        simple_positive = "".equals(positive_prefix) && "".equals(positive_suffix);
        has_separator = !"".equals(group_separator);
    }

    public double parse(String value) {
        value = value.trim();

        // Special strings are matched case-insensitively before any prefix or suffix is stripped,
        // in this order. Where two coincide the earlier one wins.
        if (value.equalsIgnoreCase(zero_string))
            return 0.0;

        if (value.equalsIgnoreCase(nan_string))
            return Double.NaN;

        if (value.equalsIgnoreCase(positive_inf_string))
            return Double.POSITIVE_INFINITY;

        if (value.equalsIgnoreCase(negative_inf_string))
            return Double.NEGATIVE_INFINITY;

        // A value is negative only if both the negative prefix and the negative suffix are
        // present. With an empty negative suffix the prefix alone is enough.
        boolean  negative = value.startsWith(negative_prefix) && value.endsWith(negative_suffix);

        if (!negative) {
            if (value.startsWith(positive_prefix)) {
                value = value.substring(positive_prefix.length()).trim();
            }
            if (value.endsWith(positive_suffix)) {
                value = value.substring(0, value.length() - positive_suffix.length()).trim();
            }
        } else {

            // The suffix is stripped first, then the prefix, so "($1,234.50)" becomes "1,234.50".
            value = value.substring(0, value.length() - negative_suffix.length());
            value = value.substring(negative_prefix.length()).trim();
        }

        value = value.replace(group_separator, "");

        if (!isValid(value))
            throw new NumberFormatException("Value format is not valid");

        double result = parseDouble(value);
        // parseDouble can still return a negative value when the sign was written without this
        // format's negative prefix. Combining it with the prefix is rejected. A NaN fails this
        // test and is returned as NaN.
        if (result < 0) {
            if (negative) // Incoming value contains both explicit negation and negative number
                throw new NumberFormatException("Double negation is not permitted");
            negative = true;
            result = -result;
        }

        // Rounding applies to the scaled value as displayed, before dividing by the multiplier, so
        // parse mirrors format. Example for PERCENT: "12.346%" rounds to 12.35, giving 0.1235.
        result = limit_significant ? truncSignificant(result) : round(result, max_precision);
        if (negative)
            result = -result;
        return result / multiplier;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public boolean isInteger() {
        return max_precision == 0;
    }

    public int getMinPrecision() {
        return min_precision;
    }

    // ------------------------- Formatting -------------------------

    public StringBuffer append(StringBuffer sb, double value) {
        sb.append(format(value));
        return sb;
    }

    public String format(double value) {
        if (Double.isNaN(value))
            return nan_string;

        // The sign is taken before scaling. The constructor requires multiplier > 0, so scaling
        // cannot flip it. -0.0 is not < 0 and takes the positive path.
        boolean is_negative = value < 0;
        if (is_negative)
            value = -value;

        value *= multiplier;
        if (limit_significant)
            value = truncSignificant(value);

        // Use the highest precision at which the scaled value still fits into long
        for (int prec = max_precision; prec >= 0; prec--)
            if ((value * POW10[prec] + 0.5) <= 9223372036854775808.0) {
                // Adding 0.5 rounds half up. This works because value is non-negative here.
                long lv = (long)(value * POW10[prec] + 0.5);
                // A value that rounds to zero shows the zero string with no prefix, whatever its
                // sign.
                if (lv == 0)
                    return zero_string;
                // Fractional notations are built from value, not lv. The decimal rounding above
                // only decides the zero case and the fallback text.
                if (isX32FractionalNotation()) {
                    String x32string = createX32Result(value, is_negative);
                    if (x32string != null)
                        return x32string; // Keep decimal result if fractional representation is not exact
                }
                return createResult(lv, prec, is_negative);
            }
        return is_negative ? negative_inf_string : positive_inf_string;
    }

    public String format(int value) {
        if (value == 0)
            return zero_string;
        // The int path needs exact integer scaling. A non-integer multiplier such as MARKET_CAP's
        // 1e-6 goes through the double overload instead.
        if ((int) multiplier != multiplier)
            return format((double) value); // Non-integer multiplier, use floating point arithmetic for this case
        // Multiplying in long avoids int overflow, e.g. Integer.MAX_VALUE times 100. This path
        // skips limit_significant and always uses precision 0.
        long lv = (long) value * (long) multiplier;
        boolean is_negative = lv < 0;
        if (is_negative)
            lv = -lv;
        if (isX32FractionalNotation()) {
            String x32string = createX32Result(lv, is_negative);
            if (x32string != null)
                return x32string; // Keep decimal result if fractional representation is not exact
        }
        return createResult(lv, 0, is_negative);
    }

    private double truncSignificant(double value) {
        // Finds the highest power of ten below 10^max_precision that value reaches, then rounds so
        // that max_precision significant digits remain. Example with max_precision 4: 123.456
        // matches 10^2 and rounds to 1 decimal, giving 123.5. Values at or above 10^max_precision
        // round to whole numbers. Values below 1, and every value when max_precision is 0, are
        // left unchanged.
        for (int i = max_precision; --i >= 0;)
            if (value >= POW10[i]) {
                value = round(value, max_precision - i - 1);
                break;
            }
        return value;
    }

    private String createResult(long lv, int prec, boolean is_negative) {
        // Trailing fractional zeros are dropped, and padding to min_precision restores as many as
        // needed. Example: lv=123400 and prec=4 become 1234 at prec 2, giving "12.34".
        while (prec > 0 && lv % 10 == 0) {
            lv /= 10;
            prec--;
        }
        // Create temporary buffer
        StringBufferLite sb = createLong(lv);
        // Point on the end of string
        int decimal_point_index = sb.length();
        // With no fraction digits and min_precision 0, no decimal point is written, and grouping
        // counts from the end.
        if (prec != 0 || min_precision > 0) {
            while (prec < min_precision) { // Ensure width of fractional part
                sb.append('0');
                prec++;
            }
            // Small values need leading zeros before the point. lv=5 with prec=2 gives "05", then
            // ".05", then "0.05" unless optional_zero is set.
            while (sb.length() < prec) // Ensure length of fractional part
                sb.insert(0, '0');
            // Insert decimal point
            decimal_point_index = sb.length() - prec;
            sb.insert(decimal_point_index, '.');
            // Ensure zero before decimal point
            if (decimal_point_index == 0 && !optional_zero) {
                sb.insert(0, '0');
                decimal_point_index = 1;
            }
        }

        // Group thousands
        if (has_separator)
            insertSeparators(sb, decimal_point_index, group_separator);

        if (is_negative) {
            sb.insert(0, negative_prefix);
            sb.append(negative_suffix);
            return sb.toString();
        }

        if (simple_positive)
            return sb.toString();

        sb.insert(0, positive_prefix);
        sb.append(positive_suffix);
        return sb.toString();
    }

    private static StringBufferLite createLong(long lv) {
        StringBufferLite sb = StringBufferLite.getLocalInstance();
        do {
            sb.append((char)('0' + lv % 10));
            lv /= 10;
        } while (lv != 0);
        // Digits are produced least significant first.
        sb.reverse();
        return sb;
    }

    private static void insertSeparators(StringBufferLite sb, int decimal_point_index, String group_separator) {
        // Separators are inserted right to left so that earlier insertions do not shift later
        // positions. The loop stops before index 0, so no leading separator appears. It runs
        // before the prefix is added: "1234567.89" becomes "1,234,567.89".
        for (int i = decimal_point_index; (i -= 3) > 0; ) {
            sb.insert(i, group_separator);
        }
    }

    private static double round(double value, int precision) {
        double pow10 = POW10[precision];
        return (Math.floor(value * pow10 + 0.5)) / pow10;
    }

    private String createX32Result(double value, boolean is_negative) {
        // Fractions are counted in 256ths for 256 notation and in 128ths for 32, 64 and 128.
        int xBase = fractional_notation == 256 ? 0x100 : 0x80;
        long integer = (long) value;
        double x128double = (value - integer) * xBase;
        long x128;
        if (round_to_fraction) {
            x128 = (long) (x128double + 0.5);
            // Rounding can reach a whole unit. For example, 5.999 becomes 6 with no fraction.
            if (x128 == xBase) {
                // Fraction rounded up to a whole unit
                integer += 1;
                x128 = 0;
            }
        } else {
            x128 = (long) x128double;
            // Without rounding, only exact multiples of the unit are written in fractional form.
            // Returning null makes the caller keep the decimal text.
            if (x128double != x128)
                return null; // Keep decimal result if fractional representation is not exact
        }

        StringBufferLite sb = StringBufferLite.getLocalInstance();
        do {
            sb.append((char)('0' + integer % 10));
            integer /= 10;
        } while (integer != 0);
        sb.reverse();
        // The fraction is written when it is non-zero, or always when optional_zero is set, e.g.
        // "5'00".
        if (optional_zero || x128 != 0) {
            if (fractional_notation != 64) { // 32,128 or 256
                sb.append(X32_RADIX_POINT);
                // Units per 32nd are 4 for 128ths and 8 for 256ths. Example in 256 notation:
                // 134/256 is 16 whole 32nds with remainder 6, and 60/8 truncates to 7, giving
                // "'167".
                int tickDivider = xBase / 0x20;
                long x32 = x128 / tickDivider; //truncate 32nd
                sb.append((char)('0' + x32 / 10)); // first digit
                sb.append((char)('0' + x32 % 10)); // second digit
                if (fractional_notation == 128 || fractional_notation == 256) {
                    x128 = x128 % tickDivider; //update remainder
                    sb.append((char)('0' + ((int) x128 * 10.0 / tickDivider))); // 128/256 or 64/32 digit
                }
            } else { //64
                sb.append(X32_RADIX_POINT);
                sb.append(X32_RADIX_POINT);
                // Two apostrophes mark 64ths. An odd count of 128ths adds a trailing 5 for the
                // half 64th, so 65/128 gives "''325".
                long x64 = x128 / 2;
                sb.append((char)('0' + x64 / 10)); // first digit
                sb.append((char)('0' + x64 % 10)); // second digit
                if (x128 % 2 != 0) {
                    sb.append((char)('0' + ((x128 % 2) * 5))); // 128 divider 5 represents 0.5
                }
            }
        }
        if (is_negative) {
            sb.insert(0, negative_prefix);
            sb.append(negative_suffix);
        } else {
            sb.insert(0, positive_prefix);
            sb.append(positive_suffix);
        }
        return sb.toString();
    }

    // ------------------------- Parsing -------------------------
    private boolean isValid(String value) {
        // A decimal point is accepted only when the zero string has no apostrophe. Formats whose
        // zero string is "0'00" or similar therefore reject decimal input.
        if (value.contains(".")) {
            return isDecimalNotation(zero_string);
        }
        return true;
    }

    private static double parseDouble(String value) {
        // Strings without an apostrophe go to Double.parseDouble, which throws
        // NumberFormatException on bad input. The fractional path below returns NaN instead.
        if (isDecimalNotation(value)) {
            return Double.parseDouble(value);
        }
        int sign = 0;
        double mantissa = 0;
        double exp = 0;
        int xIndex = 0;
        int[] xWeights = null;
        int n = value.length();
        for (int i = 0; i < n; i++) {
            char c = value.charAt(i);
            // Spaces are skipped only at either end or after another space. Any other space
            // reaches the digit check and yields NaN.
            if (c == ' ' && (i == 0 || i == n - 1 || value.charAt(i - 1) == ' ')) {
                continue;
            }
            if (c == '-' || c == '+') {
                // A sign is accepted only at the start or right after a space, and only once.
                // Otherwise the result is NaN, not an exception.
                if (i > 0 && value.charAt(i - 1) != ' ') {
                    return Double.NaN;
                }
                if (sign != 0) { // Incoming value contains explicit negation
                    return Double.NaN;
                }
                sign = c == '-' ? -1 : 1;
                continue;
            }
            // The first apostrophe switches to fixed point. exp doubles as the "radix point seen"
            // flag, and the integer part is scaled by 1e8 so the integer weights can be added. A
            // third apostrophe falls through to the digit check and yields NaN.
            if (c == X32_RADIX_POINT) {
                if (exp == 0) {
                    exp = 100_000_000;
                    mantissa *= exp;
                }
                if (xWeights == null) {
                    xWeights = X256_WEIGHTS;
                    continue;
                }
                if (xWeights == X256_WEIGHTS) { // second radix point, so switch to 64
                    xWeights = X64_WEIGHTS;
                    continue;
                }
                //bad string
            }
            if (c < '0' || c > '9') {
                return Double.NaN;
            }
            int digit = c - '0';
            if (exp == 0) {
                mantissa = mantissa * 10 + digit;
            } else {
                switch (xIndex) {
                    case 0: // first digit (x32)
                    case 1: // second digit (x32)
                        mantissa += digit * xWeights[xIndex];
                        break;
                    case 2:// third digit (x4 or x8)
                        int amount;
                        if (xWeights == X64_WEIGHTS) { //in case of 32nd*2nd
                            // After two apostrophes the third digit marks half a 64th, and 5 gives
                            // two 256ths. Example: "0''325" = 46875000 + 3125000 + 781250 =
                            // 0.5078125e8, which is 65/128.
                            amount = (int) (digit / 2.0); //binary last digit, so only 0 or 5 is accepted
                        } else {
                            // A third digit is tenths of a 32nd, truncated, as written by
                            // createX32Result. For 256ths the digits 0,1,2,3,5,6,7,8 stand for
                            // 0..7 256ths, so every digit above 3 is shifted down by one. For
                            // 128ths the digits 0,2,5,7 give 0,2,4,6 256ths.
                            amount = digit < 4 ? digit : digit - 1; //in case of 32nd*4th or 32nd*8th
                        }
                        mantissa += amount * xWeights[xIndex];
                        break;
                }
                // Digits after the third match no case and add nothing.
                xIndex++;
            }
        }
        double result = exp == 0 ? mantissa : mantissa / exp;
        return sign < 0 ? -result : result;
    }

    private static boolean isDecimalNotation(String value) {
        for (int i = 0, n = value.length(); i < n; i++) {
            if (value.charAt(i) == X32_RADIX_POINT)
                return false;
        }
        return true;
    }

    private boolean isX32FractionalNotation() {
        // 10 gives false, while 32, 64, 128 and 256 give true.
        return fractional_notation % 0x20 == 0;
    }

    public static boolean isInfinite(double value) {
        // This is the same limit format uses at precision 0: true when the value would not fit in
        // a long. Only large positive values and positive infinity qualify; negative values and
        // NaN give false.
        return ((value + 0.5) > 9223372036854775808.0);
    }
}
