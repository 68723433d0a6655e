/*
 * A HashSet whose add, remove, clear and addAll each call saveLastUpdate on one per-set state
 * object before delegating. Its iterators carry that same state, so a
 * ConcurrentModificationException from next() comes out with it attached.
 */
package com.fenvetro.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public class ConcurrentModificationExceptionDetectorHashSet<K> extends HashSet<K> {

    private final ConcurrentModificationExceptionDetectorState state =
        new ConcurrentModificationExceptionDetectorState();

    @Override
	public boolean add(K o) {
        state.saveLastUpdate();
        return super.add(o);
    }

    @Override
	public void clear() {
        state.saveLastUpdate();
        super.clear();
    }

    @Override
	public boolean remove(Object o) {
        state.saveLastUpdate();
        return super.remove(o);
    }

    @Override
	public boolean addAll(Collection<? extends K> c) {
        // super.addAll runs through AbstractCollection.addAll, which calls the overridden add for
        // each element, so the state is updated once here and again per element.
        state.saveLastUpdate();
        return super.addAll(c);
    }

    @Override
	public Iterator<K> iterator() {
        Iterator<K> iterator = super.iterator();
        return new ConcurrentModificationExceptionDetectorIterator<K>(iterator, state);
    }

}
