package com.fenvetro.tos.util;

/**
 * SPI for java time override for testing and simulations.
 * {@link #DEFAULT} is identical to {@link System#currentTimeMillis()}
 */
public interface TimeProvider {

    TimeProvider DEFAULT = System::currentTimeMillis;
    /**
     * Epoch milliseconds. TradingTime calls it on every getMillis.
     */
    long getTime();
}
