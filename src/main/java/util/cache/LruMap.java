/*
 * Uses LinkedHashMap's access order and its removeEldestEntry hook to cap the size.
 */
package util.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps at most capacity entries, dropping the one used least recently. */
public class LruMap<K, V> extends LinkedHashMap<K, V> {
    public final int capacity;

    public LruMap(int capacity) {
        // True picks access order, so a get moves the entry to the end.
        super(16, 0.75f, true);
        this.capacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > capacity;
    }
}
