package com.jalrenor.jfmelt.client.internal;

import java.util.List;
import java.util.Map;

/**
 * Output of a {@link SplitFunction}: the {@code payload} and {@code entities}
 * of one fragment of the original event.
 */
class SplitFragment {

    final Map<String, Object> payload;
    final List<Map<String, Object>> entities;

    /**
     * Holds the given map and list by reference; neither is copied nor checked.
     */
    SplitFragment(Map<String, Object> payload, List<Map<String, Object>> entities) {
        this.payload = payload;
        this.entities = entities;
    }
}
