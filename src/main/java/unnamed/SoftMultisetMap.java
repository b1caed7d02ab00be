/*
 * Wraps a key-value map and keeps a count of each value in a Guava multiset held through a soft
 * reference, so the counts can be reclaimed under memory pressure and rebuilt from the map on
 * demand. Writes go through putEntry and removeEntry, which update the counts only when the cache
 * is still alive; valueSet and the size of keysForValue read those counts.
 */
package unnamed;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multiset;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SoftMultisetMap extends AbstractValueMap {
    /**
     * Transient and soft, so it is null after deserialization or collection, and getMultiset then
     * rebuilds it.
     */
    public transient Reference<Multiset<Object>> cachedMultiset;

    public SoftMultisetMap(Map map) {
        super(map);
    }

    public static Multiset multisetOf(SoftMultisetMap softMap) {
        return softMap.getMultiset();
    }

    private static <T> T dereference(Reference<T> reference) {
        return reference == null ? null : reference.get();
    }

    public static SoftMultisetMap create() {
        // Initial capacity 2 with load factor 1.0 lets two entries fit before the table grows.
        return new SoftMultisetMap(new HashMap(2, 1.0f));
    }

    public static SoftMultisetMap copyOf(Map<?, ?> map) {
        return new SoftMultisetMap(ImmutableMap.copyOf(map));
    }

    // Value counts are cached softly and rebuilt from the map when collected.
    public final Multiset<Object> getMultiset() {
        Multiset<Object> multiset = (Multiset) dereference(this.cachedMultiset);
        if (multiset != null) {
            return multiset;
        }
        multiset = HashMultiset.create(map.values());
        this.cachedMultiset = new SoftReference(multiset);
        return multiset;
    }

    @Override
    public Set valueSet() {
        return Collections.unmodifiableSet(getMultiset().elementSet());
    }

    @Override
    public Object maybeRemoveEntry(Object obj, boolean z) {
        if (z) {
            return null;
        }
        return removeEntry(obj);
    }

    @Override
    public Object removeEntry(Object obj) {
        Object removed = super.removeEntry(obj);
        Multiset multiset = (Multiset) dereference(this.cachedMultiset);
        if (multiset != null) {
            // Throws IllegalStateException if the returned value was not counted, meaning the
            // counts and the map have drifted apart.
            Preconditions.checkState(multiset.remove(removed));
        }
        return removed;
    }

    @Override
    public void putEntry(Object obj, Object obj2) {
        super.putEntry(obj, obj2);
        Multiset multiset = (Multiset) dereference(this.cachedMultiset);
        if (multiset != null) {
            Preconditions.checkState(multiset.add(obj2));
        }
    }

    @Override
    public Set keysForValue(Object obj) {
        return new KeysWithValueSet(this.map, obj) {
            @Override
            public int size() {
                // Size is the cached count of the value, for example 3 when three keys map to it,
                // rather than a scan of the map.
                return SoftMultisetMap.multisetOf(SoftMultisetMap.this).count(obj);
            }
        };
    }

    @Override
    public void maybePutEntry(Object obj, Object obj2, boolean z) {
        if (!z) {
            putEntry(obj, obj2);
        }
    }
}
