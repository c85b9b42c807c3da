/*
 * Stand-in for the analytics service's custom event: its id, description, category and attributes.
 */
package com.a.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class k {

    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public k a(String id) {
        return a("id", id);
    }

    public k b(String description) {
        return a("description", description);
    }

    public k c(String category) {
        return a("category", category);
    }

    public k a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
