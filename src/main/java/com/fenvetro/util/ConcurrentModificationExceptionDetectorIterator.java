/*
 * Wraps another iterator and changes only next(): a ConcurrentModificationException from it is
 * rethrown as IllegalStateException, with the shared state's toString() as the message and the
 * original exception as the cause. hasNext and remove pass straight through.
 */
package com.fenvetro.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

class ConcurrentModificationExceptionDetectorIterator<K> implements Iterator<K> {

    private final Iterator<K> iterator;
    private final ConcurrentModificationExceptionDetectorState state;

    /**
     * Package-private; the detector collections build it with their own state object.
     */
    ConcurrentModificationExceptionDetectorIterator(Iterator<K> iterator,
        ConcurrentModificationExceptionDetectorState state)
    {
        this.iterator = iterator;
        this.state = state;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public K next() {
        try {
            return iterator.next();
        } catch (ConcurrentModificationException e) {
            throw new IllegalStateException(
                state.toString(), e);
        }
    }

    public void remove() {
        iterator.remove();
    }

}
