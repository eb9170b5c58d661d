/*
 * Checks SchemaRegistry: caching by hash, retry of failures that can be retried, parking of the
 * others, and bulk registration of parked schemas. The fake client counts calls and throws queued
 * failures in order. Otherwise it answers with version equal to the hash length and echoes the
 * marker, so each version shows which hash was registered. Retry policies use zero delays, so
 * retries run at once.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SchemaRegistryTest {

    /**
     * One failure is used per call, first in first out. An empty queue means the call succeeds.
     */
    private final Deque<Exception> failures = new ArrayDeque<>();
    private final AtomicInteger calls = new AtomicInteger();
    private final SchemaRegistryClient client = (service, event, body, hash, marker) -> {
        calls.incrementAndGet();
        Exception failure = failures.poll();
        if (failure != null) {
            throw failure;
        }
        // Version is the hash length: "h1" gives 2, "h22" gives 3, "h333" gives 4.
        return new SchemaRegistryClient.RegisterEventResult(hash.length(), marker);
    };

    private SchemaRegistry registry(int maxAttempts) {
        return new SchemaRegistry(client, new RetryPolicy(maxAttempts, 0, 0, 1.0, 0.0));
    }

    private static SchemaRegistry.RegisteredSchema register(SchemaRegistry registry, String hash) {
        return registry.getOrRegister("svc", "svc.e", Map.of("type", "object"), hash, "internal");
    }

    @Test
    void registrationIsCachedUntilTheHashChanges() {
        SchemaRegistry registry = registry(1);
        // Registering again with the same hash is served from the cache. A new hash for the same
        // service and event triggers a second call.
        assertEquals(new SchemaRegistry.RegisteredSchema(2, "h1", "internal"), register(registry, "h1"));
        register(registry, "h1");
        assertEquals(1, calls.get());
        assertEquals(3, register(registry, "h22").version());
        assertEquals(2, calls.get());
    }

    @Test
    void retryableFailuresAreRetriedAndOthersParkedAtOnce() {
        // UNAVAILABLE and an IOException can both be retried, so there are three calls: two
        // failures, then success with version 2.
        failures.addAll(List.of(new StatusRuntimeException(Status.UNAVAILABLE), new IOException("reset")));
        assertEquals(2, register(registry(3), "h1").version());
        assertEquals(3, calls.get());

        calls.set(0);
        // PERMISSION_DENIED is not retried. After one call the result is version 0 with an empty
        // marker, and the key is parked in failedSchemas.
        failures.add(new StatusRuntimeException(Status.PERMISSION_DENIED));
        SchemaRegistry denied = registry(3);
        assertEquals(new SchemaRegistry.RegisteredSchema(0, "h1", ""), register(denied, "h1"));
        assertEquals(1, calls.get());
        assertTrue(denied.failedSchemas().containsKey(new SchemaRegistry.SchemaKey("svc", "svc.e")));
    }

    @Test
    void noRetriesStillMakesOneAttemptAndTheBulkRetryRegistersParkedSchemas() {
        failures.add(new StatusRuntimeException(Status.UNAVAILABLE));
        // A budget of 0 still makes one call. Its failure parks the schema and returns version 0.
        SchemaRegistry registry = registry(0);
        assertEquals(0, register(registry, "h1").version());
        assertEquals(1, calls.get());

        // The queue is now empty, so the bulk retry makes one call and clears the parked set. The
        // next register is served from the cache without a call.
        registry.retryFailedSchemasBulk();
        assertTrue(registry.failedSchemas().isEmpty());
        assertEquals(2, register(registry, "h1").version());
        assertEquals(2, calls.get());

        // After close, register returns version 0 without calling the client.
        registry.close();
        assertEquals(0, register(registry, "h1").version());
        assertEquals(2, calls.get());
    }

    @Test
    void bulkRetryGivesEachServiceItsOwnVersionWhenEventNamesCollide() {
        // Bulk results are keyed by event name alone, and a client may answer in any order.
        SchemaRegistryClient reversing = new SchemaRegistryClient() {
            @Override
            public RegisterEventResult registerEvent(String service, String event, Map<String, Object> body,
                                                     String hash, String marker) throws Exception {
                // Single registrations go straight to the counting fake.
                return client.registerEvent(service, event, body, hash, marker);
            }

            @Override
            public Map<String, RegisterEventResult> registerEvents(List<RegistrationItem> items) throws Exception {
                // Reverses the items before handing them to the interface's default bulk method,
                // so results come back in reverse request order.
                List<RegistrationItem> reversed = new ArrayList<>(items);
                Collections.reverse(reversed);
                return SchemaRegistryClient.super.registerEvents(reversed);
            }
        };
        // The two queued failures park both first registrations: event "e" under service a and
        // under service b.
        failures.addAll(List.of(new StatusRuntimeException(Status.UNAVAILABLE), new StatusRuntimeException(Status.UNAVAILABLE)));
        SchemaRegistry registry = new SchemaRegistry(reversing, RetryPolicy.noRetry());
        registry.getOrRegister("a", "e", Map.of(), "h1", "internal");
        registry.getOrRegister("b", "e", Map.of(), "h333", "internal");

        registry.retryFailedSchemasBulk();
        registry.retryFailedSchemasBulk();
        assertTrue(registry.failedSchemas().isEmpty());
        // Versions 2 and 4 match each service's own hash length. So although both entries share
        // event name "e" and came back in reverse order, their results were not swapped.
        assertEquals(2, registry.getOrRegister("a", "e", Map.of(), "h1", "internal").version());
        assertEquals(4, registry.getOrRegister("b", "e", Map.of(), "h333", "internal").version());
    }

    @Test
    void grpcStatusDecidesRetryAndOtherFailuresAreTransient() {
        // Null cannot be retried. DEADLINE_EXCEEDED can.
        assertFalse(RetryableErrors.isRetryable(null));
        assertTrue(RetryableErrors.isRetryable(new StatusRuntimeException(Status.DEADLINE_EXCEEDED)));
        // The wrapped UNAUTHENTICATED status decides, so the outer RuntimeException does not make
        // it retryable.
        assertFalse(RetryableErrors.isRetryable(new RuntimeException(new StatusRuntimeException(Status.UNAUTHENTICATED))));
        // The outer INTERNAL status decides here, and the NOT_FOUND inside it does not.
        assertTrue(RetryableErrors.isRetryable(new StatusRuntimeException(
                Status.INTERNAL.withCause(new StatusRuntimeException(Status.NOT_FOUND)))));
        // A failure without a gRPC status, such as an IOException, counts as transient.
        assertTrue(RetryableErrors.isRetryable(new IOException("connection refused")));
    }
}
