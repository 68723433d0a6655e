/*
 * Map with int-key overloads of get, containsKey, put and remove, plus access to the raw key array
 * and an int-entry set.
 */
package com.fenvetro.util;

import java.util.Map;
import java.util.Set;

/** Specialization of {@link Map} for integer keys.
 *
 */
public interface IntMap<T> extends Map<Integer, T> {
    public T get(int key);
    public boolean containsKey(int key);
    public T put(int key, T value);
    public T remove(int key);
    public int[] keys();
    public Set<IntMapEntry<T>> intEntrySet();
}
