/*
 * A LinkedHashMap whose put and remove call saveLastUpdate on a per-map state object. Its values()
 * view is wrapped in a delegate that shares the same state.
 */
package com.fenvetro.util;

import java.util.Collection;
import java.util.LinkedHashMap;

public class ConcurrentModificationExceptionDetectorLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    private final ConcurrentModificationExceptionDetectorState state =
        new ConcurrentModificationExceptionDetectorState();

    @Override
	public V put(K key, V value) {
        state.saveLastUpdate();
        return super.put(key, value);
    }

    @Override
	public V remove(Object key) {
        state.saveLastUpdate();
        return super.remove(key);
    }

    @Override
    public Collection<V> values() {
        // Builds a new wrapper on every call, each over the view backed by this map.
        return new ConcurrentModificationExceptionDetectorCollectionDelegate<V>(super.values(), state);
    }

}
