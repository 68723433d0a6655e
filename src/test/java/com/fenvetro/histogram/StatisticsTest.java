/*
 * Checks that Statistics grows its histogram array when a larger bucket arrives, and that it keeps
 * count and value totals whose ratio is the average. It also checks that merging one
 * StatisticsGroup into another copies each keyed Statistics, so later adds on either side stay
 * apart.
 */
package com.fenvetro.histogram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StatisticsTest {

    @Test
    void addsGrowTheHistogram() {
        Statistics st = new Statistics("op");
        st.add(2, 1, 10);
        // The arguments are bucket, count and value. A first add at bucket 2 gives a 10-entry
        // array.
        assertEquals(10, st.histogram.length);
        st.add(25, 2, 30);
        // Bucket 25 does not fit in 10 entries, so the array grows to 40 and keeps the earlier
        // count at index 2.
        assertEquals(40, st.histogram.length);
        assertEquals(1, st.histogram[2]);
        assertEquals(2, st.histogram[25]);
        assertEquals(3, st.total_count);
        // The average is total value over total count: (10 + 30) / 3.
        assertEquals(40.0 / 3, st.getAverage());
        // With nothing added the average is NaN, not zero.
        assertTrue(Double.isNaN(new Statistics("none").getAverage()));
    }

    @Test
    void mergedCopiesStayApart() {
        StatisticsGroup source = new StatisticsGroup(ValueType.OPERATION.getName());
        source.add("a", 2, 1, 10);
        StatisticsGroup merged = new StatisticsGroup(source.type);
        merged.add(source);
        // This add changes only source; the merged copy still holds its earlier count of 1 and
        // value of 10.
        source.add("a", 2, 1, 5);
        assertEquals(1, merged.data.get("a").histogram[2]);
        assertEquals(10, merged.data.get("a").total_value);

        StatisticsGroup longer = new StatisticsGroup(source.type);
        longer.add("a", 25, 4, 100);
        merged.add(longer);
        Statistics a = merged.data.get("a");
        // Merging a longer histogram widens the merged one to 40 and keeps index 2.
        assertEquals(40, a.histogram.length);
        assertEquals(1, a.histogram[2]);
        assertEquals(4, a.histogram[25]);
        assertEquals(5, a.total_count);
        // (10 + 100) / (1 + 4) = 22.
        assertEquals(22.0, a.getAverage());
        a.add(25, 1, 0);
        // Adding to the merged entry leaves longer's own Statistics at 4.
        assertEquals(4, longer.data.get("a").histogram[25]);
    }
}
