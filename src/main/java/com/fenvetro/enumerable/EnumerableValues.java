/*
 * Holds every constant of one enum class as an unmodifiable set indexed by ordinal. One instance
 * per class is cached in a ClassValue and handed out by of(). Lookups by ordinal index the array
 * and lookups by name scan it, and each throwing form wraps the default-taking form with a null
 * default.
 */
package com.fenvetro.enumerable;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

/**
 * All values of one enumerable class, indexed by ordinal and unmodifiable. Built once per class.
 */
final class EnumerableValues<E extends Enumerable<E>> extends AbstractSet<E> implements EnumerableSet<E> {

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final ClassValue<EnumerableValues<?>> VALUES = new ClassValue<EnumerableValues<?>>() {
        @Override
        protected EnumerableValues<?> computeValue(Class<?> uclass) {
            // Enum constants come in declaration order, so values[i] has ordinal i, which
            // findByOrdinal relies on.
            return new EnumerableValues(uclass, (Enumerable[]) uclass.getEnumConstants());
        }
    };

    private final Class<E> uclass;
    private final E[] values;

    EnumerableValues(Class<E> uclass, E[] values) {
        this.uclass = uclass;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    static <E extends Enumerable<E>> EnumerableValues<E> of(Class<E> uclass) {
        return (EnumerableValues<E>) VALUES.get(uclass);
    }

    public Class<E> uclass() {
        return uclass;
    }

    public E findByOrdinal(int ordinal) {
        // Null serves as the not-found marker here, which works because an enum constant is never
        // null.
        E value = findByOrdinal(ordinal, null);
        if (value == null)
            throw new EnumerableNotFoundException(uclass, ordinal);
        return value;
    }

    public E findByOrdinal(int ordinal, E defaultValue) {
        // For a four-constant class, ordinal 3 gives values[3], while 4 or -1 give the default.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : defaultValue;
    }

    public E findByName(String name) {
        E value = findByName(name, null);
        if (value == null)
            throw new EnumerableNotFoundException(uclass, name);
        return value;
    }

    /**
     * A null name equals no name here, so it gives the default.
     */
    public E findByName(String name, E defaultValue) {
        for (E value : values)
            if (value.name().equals(name))
                return value;
        return defaultValue;
    }

    @Override
    public Iterator<E> iterator() {
        // The list's iterator refuses remove.
        return Arrays.asList(values).iterator();
    }

    @Override
    public int size() {
        return values.length;
    }
}
