package com.fenvetro.util;

import java.util.Map;

/** Specialization of {@link Map.Entry} for integer keys.
 *
 */
public interface IntMapEntry<X> extends Map.Entry<Integer, X> {
    /**
     * Same key as getKey, without boxing.
     */
    public int getIntKey();
}
