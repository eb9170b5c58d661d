/*
 * Carries an oversized event's type, name, schema, payload and entities to a host-supplied split
 * hook, together with its size measurements so the hook can choose how to fragment it. All six
 * values are fixed at construction and read back through plain getters.
 */
package com.jalrenor.jfmelt.client;

import java.util.List;
import java.util.Map;

/**
 * Request object passed to {@link EventSplitFunction#split}: the oversized
 * event together with size info for the host's split decision.
 */
public final class SplitEventRequest {

    private final EventType                  eventType;
    private final String                     eventName;
    private final String                     schema;
    private final Map<String, Object>        payload;
    private final List<Map<String, Object>>  entities;
    private final SplitSizeInfo              size;

    /**
     * Stores each argument by reference without copying or null checks, so the getters hand back
     * the very payload and entity collections the caller passed in.
     */
    public SplitEventRequest(EventType eventType,
                             String eventName,
                             String schema,
                             Map<String, Object> payload,
                             List<Map<String, Object>> entities,
                             SplitSizeInfo size) {
        this.eventType = eventType;
        this.eventName = eventName;
        this.schema    = schema;
        this.payload   = payload;
        this.entities  = entities;
        this.size      = size;
    }

    public EventType getEventType()                  { return eventType; }
    public String    getEventName()                  { return eventName; }
    public String    getSchema()                     { return schema;    }
    public Map<String, Object>            getPayload()  { return payload;  }
    public List<Map<String, Object>>      getEntities() { return entities; }
    public SplitSizeInfo                  getSize()     { return size;     }
}
