/*
 * Accumulates a named total value, occurrence count and per-bucket histogram; add(index, count,
 * value) records samples and grows the array on demand, while add(Statistics) merges another
 * accumulator.
 */
package com.fenvetro.histogram;

import org.jetbrains.annotations.NotNull;

public class Statistics {
	/**
	 * One shared empty array serves fresh instances; add grows past it before writing, since any
	 * index >= 0 exceeds length 0.
	 */
	private static final long[] EMPTY_HISTOGRAM = new long[0];

	@NotNull
	public final String name;

	/**
	 * Sum of values of all occurrences of this entity
	 */
	public long total_value;

	public long total_count;

	/**
	 * histogram[i] == the number of occurrences of this entity that fell into bucket i
	 */
	public long[] histogram;

	public Statistics(@NotNull String name) {
		this.name = name;
		histogram = EMPTY_HISTOGRAM;
	}

	public Statistics(Statistics st) {
		this.name = st.name;
		this.total_value = st.total_value;
		this.total_count = st.total_count;
		this.histogram = st.histogram.length == 0 ? EMPTY_HISTOGRAM : st.histogram.clone();
	}

	public double getAverage() {
		// With total_count 0 the double division yields NaN or infinity instead of throwing.
		return (double)total_value / total_count;
	}

	public void add(int index, int count, long value) {
		total_value += value;
		total_count += count;
		if (index >= histogram.length) {
			// Capacity starts at 10 and doubles until the index fits, e.g. index 25 on an empty
			// histogram: 10 -> 20 -> 40.
			int new_length = Math.max(histogram.length, 10);
			while (index >= new_length)
				new_length <<= 1;
			long[] new_histogram = new long[new_length];
			System.arraycopy(histogram, 0, new_histogram, 0, histogram.length);
			histogram = new_histogram;
		}
		histogram[index] += count;
	}

    public void add(Statistics st) {
	total_value += st.total_value;
	total_count += st.total_count;
	long[] hist = st.histogram;
	// The longer histogram becomes this one's (cloned) and the shorter is added onto it, so the
	// loop stays in bounds.
	if (this.histogram.length < st.histogram.length) {
	    hist = this.histogram;
	    this.histogram = st.histogram.clone();
	}
	for (int i = hist.length; --i >= 0; )
	    this.histogram[i] += hist[i];
    }
}
