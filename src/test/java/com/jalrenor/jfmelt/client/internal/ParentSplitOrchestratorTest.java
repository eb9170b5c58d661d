/*
 * Checks the helpers behind a parent split. These split a Snowplow map into a scalar shell and its
 * composite values, merge a shell back, estimate byte sizes, and call a split function supplied by
 * the caller. The size test publishes through a real JFBusTransport with a producer that only
 * captures messages, so each estimate is compared with the exact payload bytes sent. The invoke
 * test records the request the split function receives and checks how a thrown exception and an
 * empty result are reported.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.jfmelt.client.EventType;
import com.jalrenor.jfmelt.client.JFMeltConfigProperties;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jfrog.eventing.facade.Message;
import org.junit.jupiter.api.Test;

class ParentSplitOrchestratorTest {

    @Test
    void scalarsStayInTheShellAndCompositeWinsOnMerge() {
        // Strings and numbers go to the shell and the list and map go to the composite part, so no
        // key lands in both.
        ParentSplitOrchestrator.ScalarShellPartition parts = ParentSplitOrchestrator.partitionSnowplowScalarShell(
                Map.of("id", "x", "n", 3, "list", List.of(1), "map", Map.of("k", "v")));
        assertEquals(Map.of("id", "x", "n", 3), parts.shell());
        assertEquals(Map.of("list", List.of(1), "map", Map.of("k", "v")), parts.composite());
        // On merge, a key in the second map replaces the first map's value ("id" x becomes y), and
        // a key found only in the first ("n") is kept.
        assertEquals(Map.of("id", "y", "n", 3),
                ParentSplitOrchestrator.mergeSnowplowShell(Map.of("id", "x", "n", 3), Map.of("id", "y")));
    }

    @Test
    void sizesAreTheBytesTheTransportSends() throws Exception {
        List<Message> sent = new ArrayList<>();
        JFMeltConfigProperties config = new JFMeltConfigProperties();
        // The producer only collects messages, so sent.get(0) is the Snowplow event and
        // sent.get(1) the audit event, in publish order.
        JFBusTransport transport = new JFBusTransport(config, (messages, topic) -> sent.addAll(messages), false, false);
        // A fixed millisecond timestamp. Its decimal form "1700000000123" is passed to the
        // estimate below, so both sides use the same value.
        Instant createdAt = Instant.ofEpochMilli(1_700_000_000_123L);
        // "é" takes two bytes in UTF-8, so a character count and a byte count of this payload
        // differ.
        Map<String, Object> payload = Map.of("page", "/home", "tags", List.of("a", "é"));
        List<Map<String, Object>> entities = List.of(Map.of("schema", "iglu:c/e/jsonschema/1-0-0", "data", Map.of("k", 1)));
        transport.publish(List.of(new BufferedEvent(EventType.SNOWPLOW, "svc.e", "iglu:c/s/jsonschema/1-0-0",
                payload, entities, "t", "trace", "svc", createdAt)));
        Map<String, Object> audit = Map.of("event_id", "id", "destinationPayload", Map.of("user", "u"));
        transport.publish(List.of(BufferedEvent.forAudit(EventType.AUDIT, "svc.a", audit, "t", "trace", "svc",
                createdAt, "id", 1, "hash", Map.of(), "internal", null)));

        // The Snowplow estimate, built from the schema, payload, entities and timestamp text, must
        // equal the sent payload length exactly.
        assertEquals(sent.get(0).getPayload().length, ParentSplitOrchestrator.wireBytesSnowplow(
                "iglu:c/s/jsonschema/1-0-0", payload, entities, "1700000000123"));
        assertEquals(sent.get(1).getPayload().length, ParentSplitOrchestrator.wireBytesAudit(audit));
        // Content bytes cover only the payload and entities, so they stay below the full wire size
        // even with a one-character schema and timestamp.
        assertTrue(ParentSplitOrchestrator.snowplowContentBytes(payload, entities)
                < ParentSplitOrchestrator.wireBytesSnowplow("s", payload, entities, "1"));
    }

    @Test
    void auditSplitterGetsDestinationPayloadAndFailuresBecomeSplitInvokeExceptions() throws Exception {
        Map<String, Object> destination = Map.of("a", "1", "b", "2");
        Map<String, Object> serverPayload = Map.of("event_id", "id", "version", 1, "destinationPayload", destination);
        List<SplitEventRequest> seen = new ArrayList<>();
        // For AUDIT the split function gets the destinationPayload map itself (assertSame), not
        // the whole server payload. The other keys, event_id and version, become the shell.
        ParentSplitOrchestrator.ParentSplitInvokeResult result = ParentSplitOrchestrator.invokeParentSplit(
                request -> {
                    seen.add(request);
                    return List.of(new SplitFragment(Map.of("a", "1"), null), new SplitFragment(Map.of("b", "2"), null));
                }, EventType.AUDIT, "svc.a", "", serverPayload, null, "1");
        assertSame(destination, seen.get(0).payload);
        assertEquals(Map.of("event_id", "id", "version", 1), result.shell());
        assertEquals(2, result.rawFragments().size());
        // The content limit given to the splitter is 983040 bytes, which is 960 × 1024.
        assertEquals(983040, seen.get(0).size.contentLimit());

        // An exception inside the split function is wrapped with reason SPLIT_FUNCTION_FAILED. An
        // empty fragment list gives EMPTY_SPLIT_RESULT.
        SplitInvokeException thrown = assertThrows(SplitInvokeException.class, () -> ParentSplitOrchestrator
                .invokeParentSplit(request -> { throw new IllegalStateException("boom"); },
                        EventType.SNOWPLOW, "svc.e", "s", Map.of("a", 1), List.of(), "1"));
        assertEquals(SplitInvokeException.Reason.SPLIT_FUNCTION_FAILED, thrown.getReason());
        SplitInvokeException empty = assertThrows(SplitInvokeException.class, () -> ParentSplitOrchestrator
                .invokeParentSplit(request -> List.of(), EventType.SNOWPLOW, "svc.e", "s", Map.of("a", 1), List.of(), "1"));
        assertEquals(SplitInvokeException.Reason.EMPTY_SPLIT_RESULT, empty.getReason());
    }
}
