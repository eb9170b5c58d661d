package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.EventType;

import java.util.List;
import java.util.Map;

/**
 * Input to {@link SplitFunction}. The whole event is conveyed as a single
 * value.
 *
 * <p>{@link #size} carries the content byte total of {@link #payload} +
 * {@link #entities}, the on-the-wire byte total, and the corresponding
 * limits.</p>
 */
class SplitEventRequest {

    final EventType eventType;
    final String eventName;
    final String schema;
    /** Owned by the caller — implementations must not mutate. */
    final Map<String, Object> payload;
    final List<Map<String, Object>> entities;
    final SplitSizeInfo size;

    /**
     * Stores the references as given, with no copy or null check, so the split function sees the
     * caller's own map and list.
     */
    SplitEventRequest(EventType eventType,
                      String eventName,
                      String schema,
                      Map<String, Object> payload,
                      List<Map<String, Object>> entities,
                      SplitSizeInfo size) {
        this.eventType = eventType;
        this.eventName = eventName;
        this.schema = schema;
        this.payload = payload;
        this.entities = entities;
        this.size = size;
    }
}
