package com.jalrenor.jfmelt.client;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One fragment of a split event, returned by {@link EventSplitFunction#split}.
 * A {@code null} payload is replaced by an empty map.
 */
public final class SplitFragment {

    private final Map<String, Object>        payload;
    private final List<Map<String, Object>>  entities;

    public SplitFragment(Map<String, Object> payload,
                         List<Map<String, Object>> entities) {
        // A null payload becomes the immutable Collections.emptyMap(); entities are kept as given,
        // possibly null, and not copied.
        this.payload  = payload != null ? payload : Collections.emptyMap();
        this.entities = entities;
    }

    public Map<String, Object>           getPayload()  { return payload;  }
    public List<Map<String, Object>>     getEntities() { return entities; }
}
