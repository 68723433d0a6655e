package com.fenvetro.enumerable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * The EnumerableSet64 is an implementation for the "holds set of enumerable" concept backed
 * by 64-bits arithmetics. The ordinals values are supported in range from 0 to 63 inclusive.
 */
public class EnumerableSet64<E extends Enumerable<E>> implements EnumerableSet<E>, Cloneable, Serializable {

	/**
	 * Only bits, size and uclass are serialized; the transient values cache is rebuilt on the
	 * first primaryValues() call.
	 */
	private static final long serialVersionUID = -6291643464695275127L;

// ====================== public static factory methods ======================

	/**
	 * Returns empty common set.
	 */
	@SuppressWarnings({"unchecked"})
	public static <E extends Enumerable<E>> EnumerableSet<E> emptySet() {
		// The same object is returned for every E, so the cast is unchecked.
		return (EnumerableSet<E>)EMPTY_ENUMERABLE_SET;
	}

	/**
	 * Creates a set containing the specified elements of the same enumerable (uclass).
	 * Duplicates will be removed.
	 *
	 * @throws ClassCastException if the specified values are not all of one enumerable (uclass).
	 */
	public static <E extends Enumerable<E>> EnumerableSet<E> of(E... values) {
		// Duplicates collapse because add() only sets a bit that may already be set.
		return new EnumerableSet64<E>(values);
	}

// ====================== private instance fields ======================

	// Class<E> per E extends Enumerable<E>
	private Class<E> uclass;	// used for assertion of correct arguments
	private int size;
	/**
	 * Bit i is set exactly when the element with ordinal i is present, so only ordinals 0..63 fit.
	 */
	private long bits;

	// Debug invariants:
	//  size == 0 ==> bits == 0
	//  size > 0 && uclass != null ==>
	//      size == Long.bitCount(bits) &&
	//      all Es in the set are instanceof uclass(E) &&
	//      each E in the set: E.uclass == uclass

	private transient EnumerableSet<E> primary_values_cache;

// ====================== public constructors ======================

	/**
	 * Creates an empty enumerable set.
	 */
	public EnumerableSet64() {
		// null Class<E>, size == 0
	}

	/**
	 * Creates enumerable set with all elements from the specified collection.
	 * All elements must be of the same enumerable (uclass).
	 * Duplicates will be removed.
	 *
	 * @throws ClassCastException if not all elements of the specified collection are of one enumerable uclass.
	 * @throws NullPointerException if the specified collection contains null elements
	 */
	public EnumerableSet64(Collection<? extends E> elements) {
		// add all elements from the collection
		addAll(elements);
	}

	/**
	 * Creates enumerable set with one element.
	 */
	public EnumerableSet64(E element) {
		// add this element
		add(element);
	}

	/**
	 * Creates an set containing the specified elements of the same enumerable (uclass).
	 * Duplicates will be removed.<p>
	 *
	 * Constructor does not uses varargs to distinct it from the EnumerableSet64(Collection) constructor.
	 *
	 * @throws ClassCastException if the specified values are not all of one enumerable (uclass).
	 * @throws NullPointerException if the values array is null or its contains null elements.
	 */
	@SuppressWarnings({"unchecked", "SuspiciousToArrayCall"})
	public EnumerableSet64(Object[] values) {
		// add all elements from the array
		int i = values.length;
		// The order does not matter for the bits. The first add() call fixes uclass, and a null
		// element fails on e.ordinal().
		while (--i >= 0)
			add((E) values[i]);
	}

// ====================== public interface implementation ======================

    public Class<E> uclass() {
        // The field keeps its last class after clear() or removal of every element, but an empty
        // set reports null.
        return size == 0 ? null : uclass;
    }

    /**
     * contains(null) is false, so a value missing from the full value set also ends up in the
     * exception.
     */
    public  E findByOrdinal(int ordinal) {
        // use primaryValues().findByOrdinal(ordinal) to ensure we create extended enum instances as well
        E value = primaryValues().findByOrdinal(ordinal, null);
        // however, we should check that the instance is in this set
        if (contains(value))
            return value;
        // otherwise report it as a not found
        throw new EnumerableNotFoundException(uclass(), ordinal);
    }

    public  E findByOrdinal(int ordinal, E defaultValue) {
        if (size == 0)
            return defaultValue;
        // An empty set returns the default before this class check, so a default of any class
        // passes there.
        if (defaultValue != null && this.uclass != defaultValue.uclass())
            throw new ClassCastException("Requires " + this.uclass + ", found " + defaultValue.uclass());
        // use primaryValues().findByOrdinal(ordinal) to ensure we create extended enum instances as well
        E value = primaryValues().findByOrdinal(ordinal, null);
        // however, we should check that the instance is in this set
        return contains(value) ? value : defaultValue;
    }

    public  E findByName(String name) {
        // use primaryValues().findByName(name) to ensure we create extended enum instances as well
        E value = primaryValues().findByName(name, null);
        // however, we should check that the instance is in this set
        if (contains(value))
            return value;
        // otherwise report it as a not found
        throw new EnumerableNotFoundException(uclass(), name);
    }

    public  E findByName(String name, E defaultValue) {
        if (size == 0)
            return defaultValue;
        if (defaultValue != null && this.uclass != defaultValue.uclass())
            throw new ClassCastException("Requires " + this.uclass + ", found " + defaultValue.uclass());
        // use primaryValues().findByName(name) to ensure we create extended enum instances as well
        E value = primaryValues().findByName(name, null);
        // however, we should check that the instance is in this set
        return contains(value) ? value : defaultValue;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public boolean contains(Object o) {
        if (!(o instanceof Enumerable))
            return false;
        // Test for my uclass also ensures that all of my Es are instances of uclass()
        Enumerable<?> e = (Enumerable<?>)o;
        int i = e.ordinal();
        // The mask test accepts only 0..63, negative ordinals included. It must come before the
        // shift, because a long shift uses only the low six bits: 64 would act as 0.
        return (i & ~0x3f) == 0 && uclass == e.uclass() && ((int)(bits >>> i) & 1) != 0;
    }

    public Iterator<E> iterator() {
        return new ES64Iterator<E>(this);
    }

    public Object[] toArray() {
        return toArray(new Object[size]);
    }

    @SuppressWarnings({"unchecked"})
    public <T> T[] toArray(T[] ts) {
        Object[] my_ts = ts;
        // A new array keeps the runtime component type of the given one, not Object.
        if (my_ts.length < size)
            my_ts = (Object[])Array.newInstance(my_ts.getClass().getComponentType(), size);
        // Note: use primaryValues() to ensure we create extended enum instances as well
        EnumerableSet<E> values = primaryValues();
        int si = 0;
        long b = bits;
        for (int i = 0; b != 0; i++, b >>>= 1)
            if (((int)b & 1) != 0)
                my_ts[si++] = values.findByOrdinal(i);
        // When the array is longer than the set, the slot after the last element is nulled, as the
        // Collection contract asks.
        if (my_ts.length > si)
            my_ts[si] = null;
        //noinspection unchecked
        return (T[])my_ts;
    }

    public boolean add(E e) {
        int i = e.ordinal();
        // Ordinals outside 0..63 would otherwise wrap in 1L << i onto a bit from 0..63.
        if ((i & ~0x3f) != 0)
            throw new IllegalArgumentException("Ordinal is out of limits: " + i);
        if (uclass != e.uclass()) {
            // A set that is empty, including a cleared one, takes on the class of whatever is
            // added next.
            if (size != 0)
                throw new ClassCastException("Requires " + uclass + ", found " + e.uclass());
            // fill uclass on first added element
            uclass = e.uclass();
        }
        long old_bits = bits;
        bits = old_bits | (1L << i);
        // Check whether others set was really changed
        if (bits == old_bits)
            return false;
        size++;
        return true;
    }

    public boolean remove(Object o) {
        if (!(o instanceof Enumerable))
            return false;
        // Test for my uclass also ensures that all of my Es are instances of uclass()
        Enumerable<?> e = (Enumerable<?>) o;
        int i = e.ordinal();
        if ((i & ~0x3f) != 0 || uclass != e.uclass())
            return false; // impossible to find
        long old_bits = bits;
        bits = old_bits & ~(1L << i);
        // Check if others set was not really changed
        if (bits == old_bits)
            return false;
        size--;
        return true;
    }

    @SuppressWarnings({"unchecked"})
    public boolean containsAll(Collection<?> collection) {
        // special case when other collection is EnumerableSet64<?>
        if (collection instanceof EnumerableSet64) {
            EnumerableSet64<?> es = (EnumerableSet64<?>) collection;
            // An empty argument is contained whatever its class. Otherwise the classes must match
            // and its bits must be a subset of ours.
            return (es.bits & ~bits) == 0 && (es.uclass == uclass || es.size == 0);
        }
        // for empty collection it's either empty set or very relaxed contract
        if (collection.isEmpty())
            return true;
        // typical implementation fro other collections
        if (size == 0)
            return false;
        // optimize when other collection is a set (at least for set.size check)
        if (collection instanceof Set) {
            // assert: size > 0
            if (collection.size() > size)
                return false;
            // optimize also for non-EnumerableSet64 set of EnumerableSet<?>s
            if (collection instanceof EnumerableSet && ((EnumerableSet<?>) collection).uclass() != uclass)
                return false;
        }
        // general test for all elements of the other collection
        for (Object o : collection)
            if (!contains(o))
                return false;
        return true;
    }

    @SuppressWarnings({"unchecked"})
    public boolean addAll(Collection<? extends E> collection) {
        // special case when other collection is EnumerableSet64<E>
        if (collection instanceof EnumerableSet64) {
            EnumerableSet64<?> es = (EnumerableSet64<?>) collection;
            if (uclass != es.uclass) {
                // An empty set of another class adds nothing and must not change uclass.
                if (es.size == 0)
                    return false;
                if (size != 0)
                    throw new ClassCastException("Requires " + uclass + ", found " + es.uclass);
                // fill uclass on first added non-empty set
                uclass = (Class) es.uclass;
            }
            long old_bits = bits;
            bits = old_bits | es.bits;
            // Check for change
            if (bits == old_bits)
                return false;
            // size is recounted because the two bit sets may overlap.
            size = Long.bitCount(bits);
            return true;
        }
        // typical implementation fro other collections
        if (collection.isEmpty())
            return false;
        long old_bits = bits;
        for (E e : collection)
            add(e);
        // Check for change
        return bits != old_bits;
    }

    @SuppressWarnings({"unchecked"})
    public boolean removeAll(Collection<?> collection) {
        // special case when other collection is EnumerableSet64<?>
        if (collection instanceof EnumerableSet64) {
            EnumerableSet64<?> es = (EnumerableSet64<?>) collection;
            // Bits of another class name different elements, so they must not be subtracted.
            if (uclass != es.uclass)
                return false; // impossible to find anything to remove in the collection
            long old_bits = bits;
            bits = old_bits & ~es.bits;
            // Check for change
            if (bits == old_bits)
                return false;
            size = Long.bitCount(bits);
            return true;
        }
        // for empty collection just return false
        if (size == 0 || collection.isEmpty())
            return false;
        // if it is a set of enumerable set with different uclass -> nothing to remove
        if (collection instanceof EnumerableSet && ((EnumerableSet<?>) collection).uclass() != uclass)
            return false;
        // typical implementation for other collections
        long old_bits = bits;
        for (Object o : collection)
            remove(o);
        // Check for change
        return bits != old_bits;
    }

    @SuppressWarnings({"unchecked"})
    public boolean retainAll(Collection<?> collection) {
        // Retain nothing or retain all are special fast cases
        if (size == 0)
            return false;
        // special case when other collection is EnumerableSet64<?>
        if (collection instanceof EnumerableSet64) {
            EnumerableSet64<?> es = (EnumerableSet64<?>) collection;
            // No element of another class can be retained. The early return above already means
            // size is non-zero here.
            if (uclass != es.uclass) {
                // other uclass -> clear current set
                if (size != 0) {
                    size = 0;
                    bits = 0;
                    return true;
                }
                return false;
            }
            long old_bits = bits;
            bits = old_bits & es.bits;
            // Check for change
            if (bits == old_bits)
                return false;
            size = Long.bitCount(bits);
            return true;
        }
        // Retaining an empty collection, or an EnumerableSet of another class, leaves nothing.
        if (collection.isEmpty() || (collection instanceof EnumerableSet && ((EnumerableSet<?>)collection).uclass() != uclass)) {
            // if it is a set->empty set (EnumerableSet64 or general EnumerableSet<?>) -> clear current set
            size = 0;
            bits = 0;
            return true;
        }
        // typical implementation for other collections; it is implemented the same way as in AbstractSet,
        // but without unnecessary 'o instanceof E && uclass != o.uclass()' and 'o instanceof E &&'
        long retain = 0; // retained bits
        for (Object o : collection)
            if (o instanceof Enumerable) {
                Enumerable<?> e = (Enumerable<?>) o;
                int i = e.ordinal();
                // Elements out of range or of another class cannot be in this set, so they add no
                // bit to the mask.
                if ((i & ~0x3f) != 0 || uclass != e.uclass())
                    continue;
                retain |= 1L << i;
            }
        long old_bits = bits;
        bits = old_bits & retain;
        // check for change
        if (bits == old_bits)
            return false;
        size = Long.bitCount(bits);
        return true;
    }

    public void clear() {
        size = 0;
        bits = 0;
    }

    @SuppressWarnings({"unchecked"})
    public boolean equals(Object o) {
        // special case when other collection is EnumerableSet64<?>
        if (o instanceof EnumerableSet64) {
            EnumerableSet64<?> es = (EnumerableSet64<?>) o;
            // When size is 0, bits is 0 too, so two empty sets are equal whatever class they last
            // held.
            return bits == es.bits && (uclass == es.uclass || size == 0);
        }
        if (!(o instanceof Set))
            return false;
        Collection<?> c = (Collection<?>)o;
        // With no duplicates on either side, equal sizes plus containment mean equal sets.
        return c.size() == size && containsAll(c);
    }

    public int hashCode() {
        // Note: use primaryValues() to ensure we create extended enum instances as well
        EnumerableSet<E> values = primaryValues();
        // The sum of the element hashes follows the Set contract, so this hash matches that of any
        // equal Set.
        int sum = 0;
        long b = bits;
        for (int i = 0; b != 0; i++, b >>>= 1)
            if (((int)b & 1) != 0)
                sum += values.findByOrdinal(i).hashCode();
        return sum;
    }

    public String toString() {
        // special case for empty set
        if (size == 0)
            return "[]";
        // use primaryValues() to ensure we create extended enum instances as well
        EnumerableSet<E> values = primaryValues();
        // This reserves 16 characters per element plus 16, e.g. 3 elements give 64.
        StringBuilder sb = new StringBuilder(16 + (size << 4));
        sb.append('[');
        String delim = "";
        long b = bits;
        for (int i = 0; b != 0; i++, b >>>= 1)
            if (((int)b & 1) != 0) {
                sb.append(delim).append(values.findByOrdinal(i));
                delim = ", ";
            }
        sb.append(']');
        return sb.toString();
    }

// ====================== additional methods ======================

    public EnumerableSet64 clone() {
        try {
            // The copy gets its own bits and size values, so changes to one set do not affect the
            // other.
            return (EnumerableSet64) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e); // should not happen
        }
    }

// ====================== private implementation ======================

	// Note: use primaryValues() to ensure we create extended enum instances as well
	protected EnumerableSet<E> primaryValues() {
		EnumerableSet<E> values = primary_values_cache;
		// uclass() is null for an empty set. The cache is reloaded whenever the class differs from
		// the cached one.
		if (values == null || values.uclass() != uclass()) {
			primary_values_cache = values = Enumerable.values(uclass());
		}
		return values;
	}

	protected long bits() {
		return bits;
	}

	/**
	 * Provides direct access to remove an element by its ordinal.
	 */
	protected void removeAt(int ordinal) {
		// Callers pass ordinals 0..63. size drops only when the bit was actually set.
		long old_bits = bits;
		bits = old_bits & ~(1L << ordinal);
		if (bits == old_bits)
			return;
		size--;
	}

	private static final class ES64Iterator<E extends Enumerable<E>> implements Iterator<E> {
		private final EnumerableSet64<E> es;

		/**
		 * uclass and bits are snapshots. Any change to the set since then fails the next call with
		 * ConcurrentModificationException.
		 */
		private Class uclass;		// to check for concurrent modification
		private long bits;			// copy of bits to scan thru
		private int next;			// index of a next element to be returned by next()
		private int last_returned;	// index of a last element returned by next(), or -1 if unknown & forget to call next()

		ES64Iterator(EnumerableSet64<E> es) {
			this.es = es;

			// do fresh copy of uclass & bits for this iteration
			uclass = es.uclass();
			bits = es.bits();

			// start scan from bit 0
			next = 0;
			last_returned = -1;
		}

		public boolean hasNext() {
			// The next < 64 test is needed because after bit 63, next becomes 64, and bits >>> 64
			// equals bits >>> 0.
			return (bits >>> next) != 0 && next < Long.SIZE;
		}

		public E next() {
			// Note, we do not test for 'uclass == null && size == 0' for modification check,
			// since uclass u: null -> u && u: not null -> u == null is also modification
			if (uclass != es.uclass() || bits != es.bits())
				throw new ConcurrentModificationException();
			int i = next;
			long b = bits >>> i;
			// Same guard as hasNext(): a shift by 64 or more wraps around.
			if (b == 0 || i >= Long.SIZE)
				throw new NoSuchElementException();
			// find next set bit
			while (((int)b & 1) == 0) {
				i++;
				b >>>= 1;
			}
			// skip it in next call & return
			next = i + 1;
			last_returned = i;
			// Elements are taken from primaryValues(), so the set returns the same instances that
			// the findBy methods give.
			return es.primaryValues().findByOrdinal(i);
		}

		public void remove() {
			// remove() is allowed only once after each next().
			if (last_returned < 0)
				throw new IllegalStateException();
			if (uclass != es.uclass() || bits != es.bits())
				throw new ConcurrentModificationException();
			// cause last_returned element need to be removed
			es.removeAt(last_returned);
			// forget last_returned
			last_returned = -1;
			// refresh copy of uclass & bits for this iteration
			uclass = es.uclass();
			// Taking a new snapshot keeps this iterator's own removal from counting as a
			// concurrent change.
			bits = es.bits();
		}
	}
}
