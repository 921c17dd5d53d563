/*
 * A map from a key to a list of values, filled one value at a time.
 */
package kd.hr.hies.common.dto;

import java.util.List;
import java.util.Map;

public interface MultiValueMap<K, V> extends Map<K, List<V>> {

    /** Appends the value to the key's list, creating the list on first use. */
    void add(K key, V value);

    /** Appends every value of the other map under the same keys. */
    void addAll(MultiValueMap<K, V> values);
}
