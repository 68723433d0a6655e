/*
 * Checks TimeDef's trading-day calculations against a fixed clock set through
 * TradingTime.setTimeProvider. After each test the default clock and the server zone are restored.
 * The cases cover the next and previous occurrences of daily offsets across weekends, whether now
 * lies between two offsets on a trading day, and day boundaries around the spring clock change.
 * They also cover Timing caching per zone and the fallback to Chicago for unusable zone ids.
 */
package com.fenvetro.tos.util;

import com.fenvetro.util.Timing;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.*;

class TimeDefTest {
    private static final ZoneId CHICAGO = ZoneId.of("America/Chicago");
    private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");

    /**
     * The time provider and the server zone are static, so both are restored after every test.
     */
    @AfterEach
    void reset() {
        TradingTime.setTimeProvider(TradingTime.DEFAULT);
        TimeDef.resetServerTimeZoneToDefaultForTest();
    }

    private static long at(String time, ZoneId zone) {
        return LocalDateTime.parse(time).atZone(zone).toInstant().toEpochMilli();
    }

    /**
     * Freezes the clock at the given Chicago wall time.
     */
    private static void now(String chicagoTime) {
        long millis = at(chicagoTime, CHICAGO);
        TradingTime.setTimeProvider(() -> millis);
    }

    @Test
    void occurrencesFromSaturdaySkipTheWeekend() {
        now("2026-12-19T12:00"); // Saturday
        // From Saturday the next 08:30 is Monday's and the previous one is Friday's.
        assertEquals(at("2026-12-21T08:30", CHICAGO), TimeDef.nextOccurence(TimeDef.BEGIN_TRADING));
        assertEquals(at("2026-12-18T08:30", CHICAGO), TimeDef.previousOccurence(TimeDef.BEGIN_TRADING));
        now("2026-12-18T08:30"); // Friday, on the offset itself
        // A clock exactly on the offset counts as its previous occurrence, and the next one is the
        // following trading day's.
        assertEquals(at("2026-12-18T08:30", CHICAGO), TimeDef.previousOccurence(TimeDef.BEGIN_TRADING));
        assertEquals(at("2026-12-21T08:30", CHICAGO), TimeDef.nextOccurence(TimeDef.BEGIN_TRADING));
    }

    @Test
    void tradingDayBetweenBounds() {
        now("2026-12-16T10:00"); // Wednesday
        assertTrue(TimeDef.isTradingDayBetween(TimeDef.BEGIN_TRADING, TimeDef.END_TRADING));
        now("2026-12-16T16:00");
        // 15:00 lies inside the bounds and 16:00 outside; a Sunday is outside at any hour.
        assertFalse(TimeDef.isTradingDayBetween(TimeDef.BEGIN_TRADING, TimeDef.END_TRADING));
        now("2026-12-16T15:00");
        assertTrue(TimeDef.isTradingDayBetween(TimeDef.BEGIN_TRADING, TimeDef.END_TRADING));
        now("2026-12-20T10:00"); // Sunday
        assertFalse(TimeDef.isTradingDayBetween(TimeDef.BEGIN_TRADING, TimeDef.END_TRADING));
    }

    @Test
    void todayStartsAtLocalMidnightAcrossDaylightSaving() {
        now("2026-03-08T12:00"); // clocks go forward at 02:00
        Timing.Day today = TradingTime.today();
        // The day starts at local midnight even though that Sunday is not a trading day.
        assertEquals(at("2026-03-08T00:00", CHICAGO), today.day_start);
        assertFalse(today.isTrading());
        Timing.Day monday = TimeDef.SERVER.getById(today.day_id + 1);
        assertEquals(at("2026-03-09T00:00", CHICAGO), monday.day_start);
        // Clocks skip an hour, so the next day starts 23 hours later, and day ids still step by
        // one.
        assertEquals(23 * TimeDef.HOUR, monday.day_start - today.day_start);
        assertTrue(monday.isTrading());
        // The millisecond before Monday's start still belongs to Sunday.
        assertEquals(today.day_id, TimeDef.SERVER.getByTime(monday.day_start - 1).day_id);
    }

    @Test
    void timingPerZoneAndServerZoneSwitch() {
        Timing tokyo = TimeDef.getTiming("Asia/Tokyo");
        // Timings are cached per zone: the zone name and the TimeZone give the same instance, and
        // a null name gives SERVER.
        assertSame(tokyo, TimeDef.getTiming(TimeZone.getTimeZone("Asia/Tokyo")));
        assertSame(TimeDef.SERVER, TimeDef.getTiming((String) null));
        assertEquals(at("2026-12-17T00:00", TOKYO), tokyo.getByTime(at("2026-12-17T23:59", TOKYO)).day_start);

        now("2026-12-17T12:00"); // 03:00 on Dec 18 in Tokyo
        TimeDef.setServerTimeZoneForTest(TimeZone.getTimeZone("Asia/Tokyo"));
        // Noon in Chicago is already the next day in Tokyo, so with the server zone switched today
        // begins at Tokyo's midnight.
        assertEquals(at("2026-12-18T00:00", TOKYO), TradingTime.today().day_start);
        TimeDef.resetServerTimeZoneToDefaultForTest();
        assertEquals(at("2026-12-17T00:00", CHICAGO), TradingTime.today().day_start);

        // An unknown id and null both fall back to America/Chicago, while a valid id is kept.
        assertEquals("America/Chicago", TimeDef.resolveTimezone("No/Such_Zone!").getID());
        assertEquals("America/Chicago", TimeDef.resolveTimezone(null).getID());
        assertEquals("Asia/Tokyo", TimeDef.resolveTimezone("Asia/Tokyo").getID());
    }
}
