// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Keys keep their insertion order. */
public class LinkedMultiValueMap<K, V> extends LinkedHashMap<K, List<V>> implements MultiValueMap<K, V> {

    @Override
    public void add(K key, V value) {
        computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    @Override
    public V getFirst(K key) {
        List<V> values = get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
