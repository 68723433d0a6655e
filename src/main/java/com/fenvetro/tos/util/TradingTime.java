package com.fenvetro.tos.util;

import com.fenvetro.util.Timing;

/**
 *
 * This is an integration layer for trading time overridings.
 * It serves integration and functional testing
 * with override of time provider.
 *
 */
public final class TradingTime {

    /**
     *
     * Default time implementation
     *
     */
    public static final TimeProvider DEFAULT = TimeProvider.DEFAULT;

    /**
     * Volatile so that a provider set on one thread is seen by readers on others.
     */
    private static volatile TimeProvider provider = DEFAULT;

    /**
     * A null is stored as given, and getMillis then throws NullPointerException.
     */
    public static void setTimeProvider(TimeProvider provider) {
        TradingTime.provider = provider;
    }

    public static TimeProvider getTimeProvider() {
        return provider;
    }

    private TradingTime() {}

    public static long getMillis() {
        return provider.getTime();
    }

    /**
     * Uses TimeDef.SERVER, so test time zone overrides apply here as well.
     */
    public static Timing.Day today() {
        return TimeDef.SERVER.getByTime(getMillis());
    }
}
