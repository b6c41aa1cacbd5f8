// Stand-in for Spring for Android 2.0's REST client (not served): only what net/ calls.
package org.springframework.util;

import java.util.List;
import java.util.Map;

public interface MultiValueMap<K, V> extends Map<K, List<V>> {

    /** Appends a value to the list kept under the key. */
    void add(K key, V value);

    /** The first value under the key, or null. */
    V getFirst(K key);
}
