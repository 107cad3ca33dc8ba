/*
 * A LinkedHashMap with a fixed size cap that drops entries in insertion order.
 */
package com.ti.ble.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map that drops its eldest entry once it holds more than maxEntries.
 */
public class LimitedLinkHashMap<K, V> extends LinkedHashMap<K, V> {

    private final int maxEntries;

    public LimitedLinkHashMap(int maxEntries) {
        // Capacity is maxEntries + 1 because the map briefly holds one extra entry before
        // eviction.
        super(maxEntries + 1);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap asks this after every put. Example: with maxEntries 3, the fourth put
        // makes size 4 and evicts the first key inserted.
        return size() > maxEntries;
    }
}
