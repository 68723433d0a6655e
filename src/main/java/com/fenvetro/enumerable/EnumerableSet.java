package com.fenvetro.enumerable;

import java.util.Set;

/**
 * A set of values of one enumerable class, which finds its values by ordinal and by name.
 */
public interface EnumerableSet<E extends Enumerable<E>> extends Set<E> {
    /**
     * Empty and unmodifiable, with a null uclass().
     */
    @SuppressWarnings("rawtypes")
    EnumerableSet<?> EMPTY_ENUMERABLE_SET = new EnumerableValues(null, new Enumerable[0]);

    /**
     * The class of the values, or null when the set is empty.
     */
    Class<E> uclass();

    /**
     * @throws EnumerableNotFoundException when no value of the set has that ordinal
     */
    E findByOrdinal(int ordinal);

    E findByOrdinal(int ordinal, E defaultValue);

    /**
     * @throws EnumerableNotFoundException when no value of the set has that name
     */
    E findByName(String name);

    E findByName(String name, E defaultValue);
}
