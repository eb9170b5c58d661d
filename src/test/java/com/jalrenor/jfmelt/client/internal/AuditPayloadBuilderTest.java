/*
 * Checks how AuditPayloadBuilder.build turns an audit request into a server payload. Actor and
 * metadata are moved out of the user payload into top-level keys, and what is left becomes
 * destinationPayload. The event name is prefixed with the service name unless it already carries
 * it. Keys come out in a fixed order.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalrenor.jfmelt.client.EmitEventRequest;
import com.jalrenor.jfmelt.client.EventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AuditPayloadBuilderTest {

    private static EmitEventRequest audit(String name, Map<String, Object> payload) {
        return EmitEventRequest.builder().eventType(EventType.AUDIT).eventName(name).payload(payload).build();
    }

    @Test
    void actorAndMetadataAreLiftedOutOfTheDestinationPayload() {
        AuditPayloadBuilder.AuditPayload built = AuditPayloadBuilder.build(
                audit("login", Map.of("user", "u", "actor", Map.of("id", "a"), "metadata", Map.of("k", "v"))),
                "id-1", "svc", "trace-1", 3, "internal");
        Map<String, Object> payload = built.serverPayload();
        // Copying keySet into a list tests the insertion order, so the payload map must keep a
        // stable key order.
        assertEquals(List.of("event_id", "eventName", "eventType", "actor", "serviceName", "traceId", "version",
                "metadata", "destinationPayload"), new ArrayList<>(payload.keySet()));
        // With service "svc", the name "login" becomes "svc.login".
        assertEquals("svc.login", payload.get("eventName"));
        assertEquals(3, payload.get("version"));
        assertEquals(Map.of("user", "u"), payload.get("destinationPayload"));
        // The lifted metadata is also returned on its own through userMetadata.
        assertEquals(Map.of("k", "v"), built.userMetadata());
    }

    @Test
    void metadataThatIsNoStringKeyedMapIsDroppedAndNamespacedNamesStay() {
        // The event name already starts with "svc.", so it is not prefixed a second time.
        Map<String, Object> payload = AuditPayloadBuilder.build(
                audit("svc.login", Map.of("user", "u", "metadata", Map.of(1, "v"))),
                "id-1", "svc", "trace-1", 0, "external").serverPayload();
        assertEquals("svc.login", payload.get("eventName"));
        // Metadata keyed by an Integer is dropped entirely: it is neither promoted to the top
        // level nor left in destinationPayload.
        assertFalse(payload.containsKey("metadata"));
        // A payload without an actor yields no actor key at all, rather than a null value.
        assertFalse(payload.containsKey("actor"));
        assertEquals(Map.of("user", "u"), payload.get("destinationPayload"));
    }
}
