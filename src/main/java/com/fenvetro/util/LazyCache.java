package com.fenvetro.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Cache with fixed number of entries with lazy soft/wear and limits for both
 * size and life time (nothing is left in cache for longer than some given time) for values.
 */
public class LazyCache<K, V> {
    // ========== Public Static Interfaces ==========

    public interface Entry<K, V> {
        K getKey();

        V getValue();

        void setValue(V value);
    }

    // ========== Implementation ==========

    private static final int MAGIC = -915711435; // magic number (negative int)

    /**
     * Keeps its node so a reference the GC cleared and queued can still find the node to purge.
     * The node link is nulled by clear(), and cacheMaintenance() skips such references.
     */
    private static final class SoftRef<T> extends SoftReference<T> { // use nested class for sharing with Node
        public Node node; // node that contains this value (cleared after removing node or clearing value)

        private SoftRef(T value, ReferenceQueue<T> ref_queue, Node node) {
            super(value, ref_queue);
            this.node = node;
        }

        /**
         * The GC clears referents without calling this method, so only explicit clearing drops the
         * node link.
         */
        @Override
        public void clear() {
            super.clear();
            node = null;
        }
    }

    /**
     * The table starts with 1 << (32 - 28) = 16 buckets. The bucket is the top (32 - shift) bits
     * of hashcode * MAGIC, so each doubling decrements shift.
     */
    private static final int INIT_SHIFT = 28;

    // Note that K and V are inferred types (according to Java Language Specification)
    private static final class Node<K, V> implements Entry<K, V> {
        // ==================== instance fields ====================

        public final LazyCache<K, V> parent_cache;
        public final K key;
        public final int hashcode;

        public Object ref; // _current_ soft or hard ref to the value (null when value is null)
        public long placed; // _current_ wear phase start time for this entry (milliseconds)

        // Double-linked circular list for wear order management
        public Node following = this; // _current_ neighbour on one side in the list (or head guard)
        /**
         * A detached node links to itself; insert() and setValue() rely on that.
         */
        public Node preceding = this; // _current_ neighbour on the other side in the list (or head guard)

        public Node next; // hash collision chain

        // ==================== constructor ====================

        private Node(LazyCache<K, V> parent_cache, K key, int hashcode, Object ref, long placed, Node next) {
            this.parent_cache = parent_cache;
            this.key = key;
            this.hashcode = hashcode;
            this.ref = ref;
            this.placed = placed;
            this.next = next;
        }

        // ==================== implementation of Entry ====================

        public K getKey() {
            return key;
        }

        @SuppressWarnings("unchecked")
        public V getValue() {
            Object r;
            if ((r = ref) instanceof SoftRef) {
                return ((SoftRef<V>) r).get();
            } else {
                //noinspection unchecked
                return (V) r;
            }
        }

        public void setValue(V value) {
            parent_cache.setValue(this, value);
        }

        // ==================== utility methods ====================

        // housekeeping when removing node from hashmap
        @SuppressWarnings("unchecked")
        public void clear() {
            // Nulls the soft ref's node link, so a pending queue entry for it removes nothing.
            if (ref instanceof SoftRef) {
                ((SoftRef<V>) ref).clear();
            }
            ref = null;
            next = null;
        }

        /**
         * Precondition: this node is detached. New nodes go right after head, so head.following is
         * the newest and head.preceding is the oldest; preceding points toward newer nodes.
         */
        public Node insert(final Node head) {
            // inserts this into the chain after head
            (preceding.following = head.following).preceding = preceding;
            preceding = head;
            head.following = this; // insert into the list
            return this;
        }

        /**
         * Leaves the node self-linked, the detached state setValue() tests.
         */
        public Node remove() { // remove this from the chain
            preceding.following = following;
            following.preceding = preceding;
            following = preceding = this;
            return this;
        }
    }

    // ==================== private instance fields ====================

    private final ReferenceQueue<V> ref_queue = new ReferenceQueue<V>();

    @SuppressWarnings("unchecked")
    private final Node<K, V> head = new Node(this, null, 0, null, Long.MAX_VALUE, null); // head guard
    private final long hard_life; // milliseconds
    private final long soft_life; // milliseconds

    private Node[] table = new Node[1 << (32 - INIT_SHIFT)]; // hash table
    private int shift = INIT_SHIFT; // hash shift
    /**
     * Grow at two thirds of the table: 16 buckets give (16 / 3) << 1 = 10, and 32 give 20.
     */
    private int threshold = (table.length / 3) << 1; // maximum number of entries

    /**
     * Oldest node still to be checked for hard-life expiry; nodes toward head via preceding are
     * newer. head means none is pending.
     */
    private Node hard_node = head; // last guaranteed hard ref in the list

    /**
     * Volatile so size() and getMaxSize() read without the lock.
     */
    private volatile int size; // number of entries in this cache (for visual control)
    private volatile int max_size; // maximum number of entries in this cache

    // ==================== public instance methods ====================

    /**
     * Creates cache with lazy soft/wear and limits for both size and life time.
     *
     * @param max_size  is maximum number of entries.
     * @param hard_life is maximum life time for which entry is kept with hard reference (milliseconds).
     */

    public LazyCache(int max_size, long hard_life) {
        this(max_size, hard_life, 0);
    }

    /**
     * @deprecated use single life parameter constructor {@link #LazyCache(int, long)}
     */
    @Deprecated
    public LazyCache(int max_size, long hard_life, long soft_life) {
        // The OR of two longs is negative if either is, and zero only if both are. So hard_life is
        // 0 only when soft_life is positive.
        if (max_size <= 0 || (hard_life | soft_life) <= 0)
            throw new IllegalArgumentException("Illegal parameters!");
        this.max_size = max_size;
        this.hard_life = hard_life;
        this.soft_life = soft_life;
    }

    public int size() {
        return size;
    }

    public int getMaxSize() {
        return max_size;
    }

    public synchronized void clear() {
        Node[] tab = table;
        int i = tab.length;
        while (--i >= 0)
            tab[i] = null;
        Node head = this.head;
        while (head.preceding != head)
            head.preceding.remove().clear();
        while (ref_queue.poll() != null)
            /* do nothing */;
        hard_node = head;
        size = 0;
    }

    /**
     * Returns the existing entry or adds one with a null value placed now; key must not be null.
     * Purging runs first, so expired entries are not returned.
     */
    public synchronized Entry<K, V> getEntry(K key) {
        long time = System.currentTimeMillis();

        cacheMaintenance(time);

        Node[] tab = table;
        final int hashcode = key.hashCode();
        int index = (hashcode * MAGIC) >>> shift;

        Node node = tab[index];
        while (node != null)
            if (node.hashcode == hashcode && node.key.equals(key)) {
                return node;
            } else
                node = node.next;

        // Evicts the oldest before adding, so size never exceeds max_size even briefly.
        if (size >= max_size) // avoid temporal increase in size
            remove(head.preceding);

        if (size >= threshold) {
            tab = table = new Node[tab.length << 1];
            int shift = --this.shift;
            threshold = (tab.length / 3) << 1;

            // Rehashes by walking the age list, which holds every live node, rebuilding each next
            // chain.
            node = head.preceding;
            final Node head = this.head;
            while (node != head) { // register all nodes in new buckets
                int i = (node.hashcode * MAGIC) >>> shift;
                node.next = tab[i];
                tab[i] = node;
                node = node.preceding;
            }

            index = (hashcode * MAGIC) >>> shift;
        }

        size++;
        node = new Node(this, key, hashcode, null, time, tab[index]).insert(head);
        tab[index] = node;
        return node;
    }

    /**
     * Prune cache if necessary.
     */
    public synchronized void setMaxSize(int max_size) {
        if (max_size <= 0)
            throw new IllegalArgumentException("Max size must be positive");
        this.max_size = max_size;
        while (size > max_size) {
            remove(head.preceding);
        }
    }

    public synchronized void removeEntry(Object key) {
        Node[] tab = table;
        final int hashcode = key.hashCode();
        int index = (hashcode * MAGIC) >>> shift;
        Node prev = null;
        Node node = tab[index];
        while (node != null) {
            if (node.hashcode == hashcode && node.key.equals(key)) {
                if (prev != null)
                    prev.next = node.next;
                else
                    tab[index] = node.next;
                // Moves hard_node to a newer node before unlinking, so it never points at a
                // detached node.
                if (hard_node == node)
                    hard_node = node.preceding;
                node.remove().clear();
                size--;
                return;
            }
            prev = node;
            node = node.next;
        }
    }

    /**
     * Filled from the end while walking from the oldest, so entries[0] is the newest. Relies on
     * size matching the list length.
     */
    public synchronized Entry[] getEntries() {
        cacheMaintenance(System.currentTimeMillis());
        int i = size;
        Node[] entries = new Node[i];
        Node node = head;
        while (i > 0)
            entries[--i] = node = node.preceding;
        return entries;
    }

    public synchronized void cacheMaintenance() {
        cacheMaintenance(System.currentTimeMillis());
    }

    // ==================== private instance methods ====================

    private void cacheMaintenance(long time) {
        // Example: time 100000, hard_life 30000, soft_life 0 give hard = soft = 70000. A node
        // placed at or before 70000 fails placed > soft and is removed, not softened.
        long hard = time - hard_life;
        long soft = hard > 0 ? hard - soft_life : 0;
        while (hard_node.placed <= hard) { // clear current hard refs
            Node node = hard_node;
            hard_node = node.preceding;
            // An entry still within soft life keeps its value behind a queued soft reference. A
            // null value has nothing to soften, so the node is removed.
            if (node.placed > soft && node.ref != null)
                node.ref = new SoftRef(node.ref, ref_queue, node);
            else
                remove(node);
        }

        while (head.preceding.placed <= soft) { // clear antique soft refs
            remove(head.preceding); // head guard is placed at Long.MAX_VALUE, so the loop stops at it
        }

        SoftRef ref;
        // A null node link means the node was already removed or given a new value.
        while ((ref = (SoftRef) ref_queue.poll()) != null) // removed cleared soft ref nodes from table
            if (ref.node != null)
                remove(ref.node);
    }

    // here node is in circular list (and not head)
    @SuppressWarnings("unchecked")
    private void remove(Node node) {
        // Precondition: node is in both the table and the list and is not head, or the bucket walk
        // reaches null.
        Node[] tab = table;
        int index = (node.hashcode * MAGIC) >>> shift;
        Node prev = tab[index];
        if (prev == node)
            tab[index] = node.next;
        else {
            while (prev.next != node)
                prev = prev.next;
            prev.next = node.next;
        }
        if (hard_node == node)
            hard_node = node.preceding;
        node.remove().clear();
        size--;
    }

    // node may be in circular list or already detached from it
    synchronized void setValue(Node node, V value) {
        if (node.preceding == node) { // node is not in the list
            // A detached node keeps its value only for the holder; the soft ref gets no queue
            // since no node is left to purge.
            node.ref = hard_life <= 0 && value != null ? new SoftRef(value, null, null) : value;
        } else {
            // Clearing nulls the old ref's node link, so an already queued copy cannot remove the
            // node after it holds the new value.
            if (node.ref instanceof SoftRef) // clear previous soft ref -- its value may still be there
                ((SoftRef) node.ref).clear();
            if (hard_node == node)
                hard_node = node.preceding;
            (node = node.remove()).insert(head); // reinsert node at the head of the list
            if (hard_life > 0) {
                node.ref = value;
                // With no hard node pending, this node becomes the first one cacheMaintenance()
                // checks.
                if (hard_node == head)
                    hard_node = node;
            } else {
                node.ref = value == null ? null : new SoftRef(value, ref_queue, node);
            }
            node.placed = System.currentTimeMillis();
        }
    }
}
