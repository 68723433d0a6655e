/*
 * Keeps per-name Statistics of one type in a HashMap, creating entries on first add and merging
 * another group's entries by name.
 */
package com.fenvetro.histogram;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StatisticsGroup {
    public final String type;
    public final Map<String, Statistics> data;

    public StatisticsGroup(String type) {
        this.type = type;
        this.data = new HashMap<String, Statistics>();
    }    

	public void add(String name, int index, int count, long value) {
		Statistics st = data.get(name);
		if (st == null) {
			st = new Statistics(name);
			data.put(name, st);
		}
		st.add(index, count, value);
	}

	public void add(StatisticsGroup sg) {
		Iterator<Statistics> it = sg.data.values().iterator();
		while (it.hasNext()) {
			Statistics source = it.next();
			Statistics dest = this.data.get(source.name);
			if (dest == null) {
				// A copy, not the source itself, so later merges here leave the other group's
				// Statistics unchanged.
				this.data.put(source.name, new Statistics(source));
			} else {
				dest.add(source);
			}
		}
	}

}
