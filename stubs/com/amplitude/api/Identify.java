package com.amplitude.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (see Amplitude): user property operations, applied in the order they were added.
 */
public class Identify {

    final Map<String, Object> set = new LinkedHashMap<>();
    final Map<String, Object> add = new LinkedHashMap<>();

    public Identify set(String property, String value) {
        set.put(property, value);
        return this;
    }

    public Identify add(String property, int value) {
        add.put(property, value);
        return this;
    }

    public Identify add(String property, String value) {
        add.put(property, value);
        return this;
    }
}
