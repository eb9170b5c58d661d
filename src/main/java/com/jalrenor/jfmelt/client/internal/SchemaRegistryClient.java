package com.jalrenor.jfmelt.client.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin client for the two schema-registration RPCs exposed by
 * the JFMelt server. Keeping it abstract lets {@link SchemaRegistry}
 * work with any implementation, including an in-memory one.
 *
 * <p>The bulk {@code registerEvents} call accepts a list of items and
 * returns results keyed by event name. Items missing from the returned map
 * are treated as failures by {@link SchemaRegistry#retryFailedSchemasBulk}.</p>
 */
interface SchemaRegistryClient extends AutoCloseable {

    /**
     * Registers {@code schemaBody} under {@code (serviceName, eventName)}.
     * Returns the {@code RegisterEventResult} containing the server-assigned
     * version and the schema-registry marker.
     *
     * @throws Exception on any failure — implementations should surface
     *                   transport errors as exceptions
     */
    RegisterEventResult registerEvent(String serviceName,
                                       String eventName,
                                       Map<String, Object> schemaBody,
                                       String schemaHash,
                                       String eventTypeMarker) throws Exception;

    /**
     * Bulk-registers a list of schemas in one call. Default implementation
     * loops over {@link #registerEvent}; a {@code null} list yields an empty
     * map.
     *
     * <p>Return map is keyed by {@code eventName}. Items missing from the
     * returned map indicate per-item failure — callers should treat them as
     * still-parked.
     *
     * @throws Exception on failure; the default implementation propagates
     *                   the first exception raised by {@link #registerEvent}
     */
    default Map<String, RegisterEventResult> registerEvents(List<RegistrationItem> items)
            throws Exception {
        // LinkedHashMap keeps results in item order. A repeated eventName overwrites the earlier
        // result, so only the last one is kept.
        Map<String, RegisterEventResult> out = new LinkedHashMap<>();
        // A null list makes no calls and returns an empty map; an empty list does the same.
        if (items == null) {
            return out;
        }
        // Items are registered one at a time. The first exception ends the loop, and results
        // already gathered are not returned.
        for (RegistrationItem item : items) {
            out.put(item.eventName(),
                    registerEvent(item.serviceName(), item.eventName(),
                            item.schemaBody(), item.schemaHash(), item.eventTypeMarker()));
        }
        return out;
    }

    /** No-op default — real implementations may close their underlying stub. */
    @Override
    default void close() {}

    /** One item in a bulk-registration call. */
    record RegistrationItem(String serviceName, String eventName,
                            Map<String, Object> schemaBody, String schemaHash,
                            String eventTypeMarker) {}

    /**
     * Return value from {@link #registerEvent(String, String, Map, String, String)}.
     * Carries the server-assigned schema version and the schema-registry marker.
     *
     * @param version         server-assigned schema version
     * @param eventTypeMarker schema-registry marker for the event type
     */
    record RegisterEventResult(int version, String eventTypeMarker) {}
}
