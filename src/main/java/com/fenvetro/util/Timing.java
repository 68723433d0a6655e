package com.fenvetro.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

/**
 * Calendar days of one time zone. A day's id is its number of days since 1970-01-01, so the day
 * before and after have ids one less and one more. Monday to Friday are trading days; there is no
 * holiday calendar.
 */
public class Timing {
    public static final Timing LOCAL = new Timing(TimeZone.getDefault());
    public static final Timing GMT = new Timing(TimeZone.getTimeZone("GMT"));
    /**
     * US Central time with daylight saving, the default server zone of TimeDef.
     */
    public static final Timing CST = new Timing(TimeZone.getTimeZone("America/Chicago"));
    public static final Timing EST = new Timing(TimeZone.getTimeZone("America/New_York"));

    public static final class Day {
        public final int day_id;
        /**
         * Epoch milliseconds at which this day begins in the zone of its Timing.
         */
        public final long day_start;
        private final boolean trading;

        private Day(int day_id, long day_start, boolean trading) {
            this.day_id = day_id;
            this.day_start = day_start;
            this.trading = trading;
        }

        public boolean isTrading() {
            return trading;
        }
    }

    private final TimeZone timeZone;
    private final ZoneId zoneId;

    public Timing(TimeZone timeZone) {
        this.timeZone = timeZone;
        this.zoneId = timeZone.toZoneId();
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    /**
     * The day that holds the given instant in this zone.
     */
    public Day getByTime(long millis) {
        return getById((int) Instant.ofEpochMilli(millis).atZone(zoneId).toLocalDate().toEpochDay());
    }

    public Day getById(int day_id) {
        LocalDate date = LocalDate.ofEpochDay(day_id);
        // atStartOfDay gives local midnight, or the first valid time where a DST change skips it.
        long day_start = date.atStartOfDay(zoneId).toInstant().toEpochMilli();
        DayOfWeek dayOfWeek = date.getDayOfWeek();
        return new Day(day_id, day_start, dayOfWeek != DayOfWeek.SATURDAY && dayOfWeek != DayOfWeek.SUNDAY);
    }
}
