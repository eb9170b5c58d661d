/*
 * Checks how JFBusTransport turns BufferedEvents into messages on an EventingFacade. It sets the
 * tenant, the headers and the topic for each event type. A stub facade records every message and
 * topic it is handed. The tests show that a bad batch fails before anything is sent, that facade
 * errors are wrapped in TransportException, and that a closed transport refuses to publish.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.jfmelt.client.EventType;
import com.jalrenor.jfmelt.client.JFMeltConfigProperties;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.TopicId;
import org.junit.jupiter.api.Test;

class JFBusTransportTest {

    /**
     * A creation time with milliseconds, used to show that created_at drops the fraction.
     */
    private static final Instant CREATED = Instant.parse("2026-01-02T03:04:05.678Z");

    private final List<Message> sent = new ArrayList<>();
    private final List<TopicId> topics = new ArrayList<>();
    /**
     * The stub records the messages and the topic of each call.
     */
    private final EventingFacade facade = (messages, topic) -> {
        sent.addAll(messages);
        topics.add(topic);
    };

    private JFBusTransport transport(boolean multiTenant) {
        return new JFBusTransport(new JFMeltConfigProperties(), facade, false, multiTenant);
    }

    private static BufferedEvent snowplow(String tenant) {
        // The empty entities list leads to the check at 391 that no entities key is serialized.
        return new BufferedEvent(EventType.SNOWPLOW, "svc.e", "s", Map.of("a", 1), List.of(), tenant, "tr", "svc", CREATED);
    }

    private static BufferedEvent audit(int version, String hash, String tenant) {
        return BufferedEvent.forAudit(EventType.AUDIT, "svc.a", Map.of("event_id", "id"), tenant, "tr", "svc",
                CREATED, "id", version, hash, Map.of(), "internal", null);
    }

    @Test
    void snowplowMessageTenantFollowsTheTenantMode() throws Exception {
        transport(true).publish(List.of(snowplow("cust-1")));
        transport(false).publish(List.of(snowplow("cust-1"), snowplow(" ")));
        // In multi-tenant mode the message tenant is "*", yet the tenant_id header keeps the
        // event's tenant. In single-tenant mode the message carries the event's tenant, and a
        // blank tenant becomes default-tenant-id with no tenant_id header.
        assertEquals(List.of("*", "cust-1", "default-tenant-id"), sent.stream().map(Message::getTenantId).toList());
        assertEquals(Map.of("tenant_id", "cust-1", "application_id", "svc"), sent.get(0).getHeaders());
        assertEquals(Map.of("application_id", "svc"), sent.get(2).getHeaders());
        assertFalse(new ObjectMapper().readValue(sent.get(0).getPayload(), Map.class).containsKey("entities"));
        // SNOWPLOW events go to the jfmelt namespace on the snowplow_events topic.
        assertEquals("jfmelt", topics.get(0).getNamespace());
        assertEquals("snowplow_events", topics.get(0).getName());
    }

    @Test
    void auditSchemaVersionHeaderFallsBackToTheHash() {
        transport(false).publish(List.of(audit(2, "h", "t"), audit(0, "h", ""), audit(0, null, "t")));
        // A positive version becomes the schema_version header. A version of 0 falls back to the
        // hash, and with no hash the header is left out.
        assertEquals("2", sent.get(0).getHeaders().get("schema_version"));
        assertEquals("h", sent.get(1).getHeaders().get("schema_version"));
        assertFalse(sent.get(2).getHeaders().containsKey("schema_version"));
        // For audit, a blank tenant still yields a tenant_id header with the default value.
        assertEquals("default-tenant-id", sent.get(1).getHeaders().get("tenant_id"));
        // created_at is truncated to whole seconds.
        assertEquals("2026-01-02T03:04:05Z", sent.get(0).getHeaders().get("created_at"));
        // Audit messages always use tenant "*", even in single-tenant mode.
        assertTrue(sent.stream().allMatch(m -> m.getTenantId().equals("*")));
        assertEquals("events_audit", topics.get(0).getName());
    }

    @Test
    void badBatchesFailWholeAndAClosedTransportRefuses() {
        JFBusTransport transport = transport(false);
        // Mixing event types and a tenant containing a newline each fail the whole batch.
        assertThrows(TransportException.class, () -> transport.publish(List.of(snowplow("t"), audit(1, "h", "t"))));
        assertThrows(TransportException.class, () -> transport.publish(List.of(snowplow("t"), snowplow("bad\nid"))));
        // Because neither bad batch reached the facade, validation must finish before anything is
        // sent.
        assertTrue(sent.isEmpty());

        IllegalStateException down = new IllegalStateException("down");
        JFBusTransport failing = new JFBusTransport(new JFMeltConfigProperties(), (m, t) -> { throw down; }, false, false);
        // An exception thrown by the facade surfaces as the cause of a TransportException.
        assertSame(down, assertThrows(TransportException.class, () -> failing.publish(List.of(snowplow("t")))).getCause());

        transport.close();
        assertFalse(transport.isReady());
        // Once closed, the transport reports not ready and refuses even an empty batch with
        // TransportClosedException.
        assertThrows(TransportClosedException.class, () -> transport.publish(List.of()));
    }
}
