package com.fenvetro.util;

import java.util.Set;

/** Specialization of {@link java.util.Set} for integer elements.
 *
 */
public interface IntSet extends Set<Integer> {
    public boolean add(int value);
    public boolean contains(int value);
    public boolean remove(int value);
    public int[] values();
    public void clear();
    /**
     * Narrows the return type so callers need no cast.
     */
    public IntSet clone();
}
