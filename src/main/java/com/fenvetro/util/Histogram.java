package com.fenvetro.util;

import com.fenvetro.histogram.StatisticsGroup;
import com.fenvetro.histogram.ValueType;

/**
 * Named values recorded into one StatisticsGroup of operations. A value falls into the bucket of
 * its bit length: 0 into 0, 1 into 1, 2-3 into 2, 4-7 into 3, and so on.
 */
public class Histogram {
    private static final StatisticsGroup OPERATIONS = new StatisticsGroup(ValueType.OPERATION.getName());

    private Histogram() {}

    /**
     * A negative value counts as 0.
     */
    public static synchronized void addValue(String name, long value) {
        value = Math.max(value, 0);
        OPERATIONS.add(name, Long.SIZE - Long.numberOfLeadingZeros(value), 1, value);
    }

    /**
     * A copy of what was recorded, which later values leave unchanged.
     */
    public static synchronized StatisticsGroup getStatistics() {
        StatisticsGroup copy = new StatisticsGroup(OPERATIONS.type);
        copy.add(OPERATIONS);
        return copy;
    }
}
