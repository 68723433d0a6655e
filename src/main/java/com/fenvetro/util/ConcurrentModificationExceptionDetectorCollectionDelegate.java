/*
 * Wraps a collection so that each iterator it hands out is a detector iterator sharing one state
 * object. Size comes straight from the wrapped collection. AbstractCollection's reads, such as
 * contains and toArray, go through that iterator.
 */
package com.fenvetro.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A view over a collection whose iterator reports the recorded state on a concurrent change.
 */
class ConcurrentModificationExceptionDetectorCollectionDelegate<V> extends AbstractCollection<V> {

    private final Collection<V> collection;
    private final ConcurrentModificationExceptionDetectorState state;

    ConcurrentModificationExceptionDetectorCollectionDelegate(Collection<V> collection,
        ConcurrentModificationExceptionDetectorState state)
    {
        this.collection = collection;
        this.state = state;
    }

    @Override
    public Iterator<V> iterator() {
        // Each call wraps a fresh iterator of the underlying collection, but all of them report
        // the same recorded state.
        return new ConcurrentModificationExceptionDetectorIterator<V>(collection.iterator(), state);
    }

    @Override
    public int size() {
        return collection.size();
    }
}
