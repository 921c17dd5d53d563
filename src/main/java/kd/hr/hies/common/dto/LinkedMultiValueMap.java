/*
 * MultiValueMap kept in insertion order of the keys; each key's values keep their order too.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends LinkedHashMap, so plain put and get still work on whole lists; only add and addAll
 * append single values.
 */
public class LinkedMultiValueMap<K, V> extends LinkedHashMap<K, List<V>> implements MultiValueMap<K, V>,
    Serializable {

    private static final long serialVersionUID = -2961430524374413617L;

    @Override
    public void add(K key, V value) {
        // A new key gets an ArrayList of capacity 1, since most keys hold one value; duplicate
        // values are kept, not merged.
        computeIfAbsent(key, k -> new ArrayList<>(1)).add(value);
    }

    @Override
    public void addAll(MultiValueMap<K, V> values) {
        // A null map adds nothing.
        if (values == null) {
            return;
        }
        for (Map.Entry<K, List<V>> entry : values.entrySet()) {
            // An existing key gets the other map's values after its own; a new key gets a list
            // sized to them. Values are copied in, so the two maps never share a list.
            computeIfAbsent(entry.getKey(), k -> new ArrayList<>(entry.getValue().size())).addAll(entry.getValue());
        }
    }
}
