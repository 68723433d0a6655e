package com.fenvetro.enumerable;

/**
 * A value with an ordinal and a name, of one enumerable class (uclass). A Java enum implements it
 * by giving its own class as uclass().
 */
public interface Enumerable<E extends Enumerable<E>> {
    int ordinal();

    String name();

    Class<E> uclass();

    /**
     * Every value of the class, which are its enum constants; the empty set for null.
     */
    @SuppressWarnings("unchecked")
    static <E extends Enumerable<E>> EnumerableSet<E> values(Class<E> uclass) {
        return uclass == null ? (EnumerableSet<E>) EnumerableSet.EMPTY_ENUMERABLE_SET : EnumerableValues.of(uclass);
    }
}
