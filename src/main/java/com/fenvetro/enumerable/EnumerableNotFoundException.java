package com.fenvetro.enumerable;

/**
 * Thrown when an enumerable set has no value of the asked ordinal or name.
 */
public class EnumerableNotFoundException extends RuntimeException {
    private static final long serialVersionUID = -3178236581209354877L;

    public EnumerableNotFoundException(Class uclass, int ordinal) {
        super("No value with ordinal " + ordinal + " in " + uclass);
    }

    public EnumerableNotFoundException(Class uclass, String name) {
        super("No value named " + name + " in " + uclass);
    }
}
