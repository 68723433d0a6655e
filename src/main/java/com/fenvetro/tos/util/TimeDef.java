package com.fenvetro.tos.util;

import com.fenvetro.logging.Logging;
import com.fenvetro.util.Timing;

import java.time.Year;
import java.time.ZoneId;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The <code>TimeDef</code> contains a set of time definitions.
 * <p>All time calls across TOS server SHOULD BE performed only via
 * {@link com.fenvetro.tos.util.TradingTime} because it supports
 * integration and functional testing with override of time provider
 * to make trading days reproducible for simulations.</p>
 *<p>
 * The following system properties may be used to switch to non-US real-world daylight
 * saving time specifics (for development/debugging purposes):
 *
 *  <ul>
 *      <li><code>TimeDef.timeZone</code> - switch TOS services to a specified time zone.
 *                                             For example UTC, GMT, Asia/Novosibirsk, etc.
 *      <li><code>TimeDef.timeShift</code> - specifies time shift as integer in milliseconds.
 *  </ul>
 *</p>
 *
 */
public class TimeDef {
    private static final Logging log = Logging.getLogging(TimeDef.class);

    /**
     * Timezone hosting server to operate in
     */
    private static final TimeZone TIME_ZONE = resolveTimezone(System.getProperty("TimeDef.timeZone"));
    /**
     * Timezone for chart data
     */
    private static final TimeZone CHART_TIME_ZONE = resolveTimezone(System.getProperty("TimeDef.chart.timeZone"));

    /**
     * Timezone for DB connection
     */
    private static final String DB_TIME_ZONE_PROP = System.getProperty("TimeDef.db.connection.timeZone");

    /**
     * Time shift in milliseconds - time trading date will start with time shift.
     */
    private static final long TIME_SHIFT = Long.getLong("TimeDef.timeShift", 0);

    /**
     * One shared Timing per zone ID, filled from several threads through getTiming.
     */
    private static final ConcurrentMap<String, Timing> TIMINGS = new ConcurrentHashMap<>();

    /**
     * Not final so that the test hooks below can replace it.
     */
    public static Timing SERVER;
    public static final Timing CHART_DATA;
    public static final TimeZone DB_CONNECTION_TIMEZONE;

    // Following times must not change unless a problem is uncovered
    /** One second in milliseconds. */
    public static final long SECOND = 1000;

    /** One minute in milliseconds. */
    public static final long MINUTE = 60 * SECOND;

    /** One hour in milliseconds. */
    public static final long HOUR = 60 * MINUTE;

    // The following are wall clock terms and warrant extra scrutiny if they need to be changed

    /** One day in milliseconds - includes only "regular" i.e. standard day - does NOT adjust for DST. */
    public static final long DAY = 24 * HOUR;

    /** One week in milliseconds - includes only "regular" i.e. standard 7 day week - does NOT adjust for DST. */
    public static final long WEEK = 7 * DAY;

    /** One 365 day year in milliseconds - includes ONLY "regular" i.e. standard years - does NOT adjust for DST. */
    public static final long YEAR = 365 * DAY;

    /** One half a day in milliseconds - includes only "regular" i.e. standard days - does NOT adjust for DST. */
    public static final long HALF_DAY = DAY / 2;

    /**
     * Each boundary is milliseconds after the trading day start plus TIME_SHIFT, so a shift moves
     * every boundary together. Example: 07:10 = 7 * 3600000 + 10 * 60000 = 25800000.
     */
    public static final long BEGIN_COMEX_COPPER_FUTURES_RTH = 25800000 + TIME_SHIFT; // 07:10
    public static final long BEGIN_NYMEX_PLATINUM_FUTURES_RTH = 26400000 + TIME_SHIFT; // 07:20
    public static final long BEGIN_NYMEX_MICRO_PLATINUM_FUTURES_RTH = 26400000 + TIME_SHIFT; // 07:20
    public static final long BEGIN_COMEX_GOLD_FUTURES_RTH = 26400000 + TIME_SHIFT; // 07:20
    public static final long BEGIN_FX_FUTURES_RTH = 26400000 + TIME_SHIFT; // 07:20
    public static final long BEGIN_CME_INTEREST_RATE_FUTURES_RTH = 26400000 + TIME_SHIFT; // 07:20
    public static final long BEGIN_COMEX_SILVER_FUTURES_RTH = 26700000 + TIME_SHIFT; // 07:25
    public static final long BEGIN_NYMEX_PALLADIUM_FUTURES_RTH = 27000000 + TIME_SHIFT; // 07:30
    public static final long BEGIN_NYMEX_FUTURES_RTH = 28800000 + TIME_SHIFT; // 08:00
    public static final long BEGIN_CME_INTL_EQUITY_INDEX_FUTURES_RTH = 28800000 + TIME_SHIFT; // 08:00
    public static final long BEGIN_TRADING = 30600000 + TIME_SHIFT; // 08:30
    /**
     * One minute after BEGIN_TRADING: 30600000 + 60000 = 30660000.
     */
    public static final long BEGIN_AUTO_TRADING = 30660000 + TIME_SHIFT; // 08:31
    public static final long BEGIN_SURE_TRADING = 31200000 + TIME_SHIFT; // 08:40
    public static final long BEGIN_CME_LUMBER_RTH = 32400000 + TIME_SHIFT; // 09:00
    public static final long BEGIN_CME_LIVESTOCK_RTH = 32700000 + TIME_SHIFT; // 09:05

    /** Open in the morning for CME Agricultural All and other CBOT futures products only. */
    public static final long BEGIN_CBOT_AGRICULTURAL_RTH = 30600000 + TIME_SHIFT; // 08:30

    /**
     * Subtracting DAY places the start on the previous day. Example: 57600000 - 86400000 =
     * -28800000, which is 16:00 of the prior day relative to day_start.
     */
    public static final long BEGIN_TRADING_CRYPTO = 57600000 + TIME_SHIFT - DAY; // 16:00 - 1D

    /**
     * These sessions begin on the previous day and end on this one; compare END_XAO_RTH and the
     * other ends below.
     */
    public static final long BEGIN_XAO_RTH = 39600000 + TIME_SHIFT - DAY; // 11:00 - 1D
    public static final long BEGIN_N255_RTH = 43200000 + TIME_SHIFT - DAY; // 12:00 - 1D
    public static final long BEGIN_HSI_RTH = 46800000 + TIME_SHIFT - DAY; // 13:00 - 1D

    public static final long END_NYMEX_PALLADIUM_FUTURES_RTH = 43200000 + TIME_SHIFT; // 12:00
    public static final long END_COMEX_COPPER_FUTURES_RTH = 43200000 + TIME_SHIFT; // 12:00
    public static final long END_NYMEX_PLATINUM_FUTURES_RTH = 43500000 + TIME_SHIFT; // 12:05
    public static final long END_NYMEX_MICRO_PLATINUM_FUTURES_RTH = 43500000 + TIME_SHIFT; // 12:05
    public static final long END_COMEX_SILVER_FUTURES_RTH = 44700000 + TIME_SHIFT; // 12:25
    public static final long END_COMEX_GOLD_FUTURES_RTH = 45000000 + TIME_SHIFT; // 12:30

    public static final long END_CME_LIVESTOCK = 46800000 + TIME_SHIFT; // 13:00
    public static final long END_CME_LUMBER = 47100000 + TIME_SHIFT; // 13:05

    public static final long END_CBOT_AGRICULTURAL = 48000000 + TIME_SHIFT; // 13:20

    public static final long END_NYMEX_FUTURES_RTH = 48600000 + TIME_SHIFT; // 13:30
    public static final long END_MGE_FUTURES_RTH = 48600000 + TIME_SHIFT; // 13:30

    public static final long END_CBOT_MINI_AGRICULTURAL = 49500000 + TIME_SHIFT; // 13:45

    public static final long END_FX_FUTURES_RTH = 50400000 + TIME_SHIFT; // 14:00
    public static final long END_CME_INTEREST_RATE_FUTURES_RTH = 50400000 + TIME_SHIFT; // 14:00
    public static final long END_TRADING = 54000000 + TIME_SHIFT; // 15:00

    // mkt on close / limit on close
    public static final long END_MOC_LOC = 54600000 + TIME_SHIFT; // 15:10

    // additional 15m after close trading
    public static final long END_EXTRA_15M_TRADING = 54900000 + TIME_SHIFT; // 15:15

    public static final long END_OTHER_FUTURES_TRADING = 57600000 + TIME_SHIFT; // 16:00

    public static final long END_TRADING_CRYPTO = 57600000 + TIME_SHIFT; // 16:00

    public static final long END_XAO_RTH = 39600000 + TIME_SHIFT; // 11:00
    public static final long END_N255_RTH = 43200000 + TIME_SHIFT; // 12:00
    public static final long END_HSI_RTH = 46800000 + TIME_SHIFT; // 13:00

    // for trade allocations calculations
    public static final long END_ALLOCATION = 57600000 + TIME_SHIFT; // 16:00

    // for unfake order imitations
    public static final long UNFAKE = 61200000 + TIME_SHIFT; // 17:00

    // underlying AH EOD time
    public static final long UNDERLYING_SNAPSHOT_EOD = 68400000L + TIME_SHIFT; // 19:00

    public static final long BEGIN_OFFICE_WORKING = 21600000 + TIME_SHIFT; // 06:00
    public static final long END_OFFICE_WORKING = 57600000 + TIME_SHIFT; // 16:00

    public static final int MIN_QD_YEAR = 1902;
    /* Start of MIN_QD_YEAR in GMT, in milliseconds */
    public static final long MIN_QD_TIME = Year.of(MIN_QD_YEAR)
        .atDay(1)
        .atStartOfDay(Timing.GMT.getTimeZone().toZoneId())
        .toEpochSecond() * 1000L;

    private TimeDef() {}

    /**
     * Both ends are inclusive. The offsets are measured from the start of the SERVER day that
     * contains time. Non-trading days always give false.
     */
    public static boolean isTradingDayBetween(long time, long begin, long end) {
        Timing.Day day = SERVER.getByTime(time);
        if (!day.isTrading())
            return false;
        long time_in_day = time - day.day_start;
        return time_in_day >= begin && time_in_day <= end;
    }

    public static boolean isTradingDayBetween(long begin, long end) {
        return isTradingDayBetween(TradingTime.getMillis(), begin, end);
    }

    /**
     * Steps back one day at a time until it finds a trading day whose offset is not after now. It
     * returns now itself when now falls exactly on the offset.
     */
    public static long previousOccurence(long time_offset) {
        long now = TradingTime.getMillis();
        Timing.Day day = SERVER.getByTime(now);
        while (day.day_start + time_offset > now || !day.isTrading())
            day = SERVER.getById(day.day_id - 1);
        return day.day_start + time_offset;
    }

    /**
     * Strictly after now, unlike previousOccurence, and it skips non-trading days.
     */
    public static long nextOccurence(long time_offset) {
        long now = TradingTime.getMillis();
        Timing.Day day = SERVER.getByTime(now);
        while (day.day_start + time_offset <= now || !day.isTrading())
            day = SERVER.getById(day.day_id + 1);
        return day.day_start + time_offset;
    }

    public static Timing getTiming(TimeZone timeZone) {
        if (timeZone == null)
            return SERVER;
        return getTiming(timeZone.getID());
    }

    /**
     * A null ID yields SERVER. An unrecognised ID resolves to the GMT zone through
     * TimeZone.getTimeZone, so it ends up cached under "GMT" rather than under the requested ID.
     */
    public static Timing getTiming(String timeZoneId) {
        if (timeZoneId == null)
            return SERVER;

        Timing timing = TIMINGS.get(timeZoneId);
        // Two threads may both build a Timing here. addTiming keeps whichever is stored first.
        return timing != null ? timing : addTiming(new Timing(TimeZone.getTimeZone(timeZoneId)));
    }

    private static Timing addTiming(Timing timing) {
        // putIfAbsent followed by get makes every caller return the single instance stored for
        // that ID.
        TIMINGS.putIfAbsent(timing.getTimeZone().getID(), timing);
        return TIMINGS.get(timing.getTimeZone().getID());
    }

    /* Package access for unit testing */
    static TimeZone resolveTimezone(String property) {
        // Never returns null: a missing or unparsable property falls back to CST.
        ZoneId zoneId;
        try {
            // ZoneId.of throws for malformed or unknown region IDs. Those cases land in the catch
            // below.
            zoneId = property != null ? ZoneId.of(property) :
                    Timing.CST.getZoneId(); // CST default
        } catch (Exception e) {
            log.warn("Can't parse zoneId, falling back to " + Timing.CST.getTimeZone());
            zoneId = Timing.CST.getZoneId();
        }
        return TimeZone.getTimeZone(zoneId);
    }

    /**
     * Replaces SERVER for every caller, including TradingTime.today and the occurrence methods.
     */
    public static void setServerTimeZoneForTest(TimeZone timeZone) {
        SERVER = new Timing(timeZone);
    }

    public static void resetServerTimeZoneToDefaultForTest() {
        SERVER = new Timing(TIME_ZONE);
    }

    static {
        if (TIME_ZONE != null)
            log.warn("USING TIME ZONE: " + TIME_ZONE.getID());
        if (TIME_SHIFT != 0)
            log.warn("USING TIME SHIFT: " + TIME_SHIFT);
        // This block comes last in the class, so TIMINGS and the zone fields above are already set
        // when it runs. Moving it higher would reach a null map.
        addTiming(Timing.LOCAL);
        addTiming(Timing.GMT);
        addTiming(Timing.CST);
        addTiming(Timing.EST);
        SERVER = new Timing(TIME_ZONE);
        CHART_DATA = new Timing(CHART_TIME_ZONE);
        DB_CONNECTION_TIMEZONE = resolveTimezone(DB_TIME_ZONE_PROP);
    }
}
