/*
 * An ArrayList whose add(K) and clear() call saveLastUpdate on a per-list state object. Its
 * iterators share that same state and report it when a concurrent modification is caught. Other
 * inherited mutators go straight to ArrayList.
 */
package com.fenvetro.util;

import java.util.ArrayList;
import java.util.Iterator;

public class ConcurrentModificationExceptionDetectorArrayList<K> extends ArrayList<K> {

    private final ConcurrentModificationExceptionDetectorState state =
        new ConcurrentModificationExceptionDetectorState();

    @Override
	public void clear() {
        state.saveLastUpdate();
        super.clear();
    }

    @Override
	public boolean add(K o) {
        state.saveLastUpdate();
        return super.add(o);
    }

    @Override
	public Iterator<K> iterator() {
        // For-each loops call this method, so they also get the wrapped iterator.
        Iterator<K> iterator = super.iterator();
        return new ConcurrentModificationExceptionDetectorIterator<K>(iterator, state);
    }

}
