// Stand-in for the host library's MultiHashMap: a hash map holding several values per key, keys in the order
// they were first added.
package nl.ixvodex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultiHashMap<K, V> {
    private final Map<K, List<V>> map;

    public MultiHashMap(int initialCapacity) {
        map = new LinkedHashMap<>(initialCapacity);
    }

    public void add(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    /** The values added under the key, in the order added; empty when there are none. */
    public Collection<V> values(K key) {
        List<V> values = map.get(key);
        return values == null ? Collections.emptyList() : values;
    }
}
