/*
 * Checks that the EmitEventRequest builder and JFMeltConfigProperties reject bad input. Each case
 * starts from a valid baseline, either a builder or a config, and changes exactly one value. A
 * failure therefore points at that value alone. Request rules depend on the event type: SNOWPLOW
 * needs a non-blank schema, and AUDIT needs a non-empty payload. Config checks are split between
 * validate, which runs for every type, and validateAudit, which adds the audit-only limits.
 */
package com.jalrenor.jfmelt.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class RequestAndConfigValidationTest {

    /**
     * A well-formed entity carrying both a schema and a data key; the cases at 34 and 35 show that
     * dropping either key makes the builder throw.
     */
    private static final Map<String, Object> ENTITY = Map.of("schema", "iglu:c/e/jsonschema/1-0-0", "data", Map.of());

    /**
     * The SNOWPLOW baseline sets a schema because that type requires one, while an empty payload
     * is still accepted.
     */
    private static EmitEventRequest.Builder snowplow() {
        return EmitEventRequest.builder().eventType(EventType.SNOWPLOW).eventName("e").schema("s").payload(Map.of());
    }

    /**
     * The AUDIT baseline needs a non-empty payload, as the case at 32 proves, but no schema, as
     * the case at 36 confirms.
     */
    private static EmitEventRequest.Builder audit() {
        return EmitEventRequest.builder().eventType(EventType.AUDIT).eventName("e").payload(Map.of("a", 1));
    }

    @Test
    void requestsAreCheckedByEventType() {
        // A missing type or payload raises NullPointerException, while blank text raises
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> snowplow().eventType(null).build());
        assertThrows(IllegalArgumentException.class, () -> snowplow().eventName(" ").build());
        assertThrows(NullPointerException.class, () -> snowplow().payload(null).build());
        assertThrows(IllegalArgumentException.class, () -> snowplow().schema(" ").build());
        assertThrows(IllegalArgumentException.class, () -> audit().payload(Map.of()).build());
        // For AUDIT, setting an entities list is rejected even when the list is empty.
        assertThrows(IllegalArgumentException.class, () -> audit().entities(List.of()).build());
        assertThrows(IllegalArgumentException.class, () -> snowplow().entities(List.of(Map.of("data", Map.of()))).build());
        assertThrows(IllegalArgumentException.class, () -> snowplow().entities(List.of(Map.of("schema", "s"))).build());
        assertDoesNotThrow(() -> audit().schema(null).build());
        // Valid entities come back from getEntities equal to the list that was passed in.
        assertEquals(List.of(ENTITY), snowplow().entities(List.of(ENTITY)).build().getEntities());
    }

    /**
     * The three required values are set first and the change runs last, so a change can override
     * any of them.
     */
    private static JFMeltConfigProperties config(Consumer<JFMeltConfigProperties> change) {
        JFMeltConfigProperties config = new JFMeltConfigProperties();
        config.setServiceName("svc");
        config.setServiceId("svc-1");
        config.setBackendEndpoint("grpc://localhost:5665");
        change.accept(config);
        return config;
    }

    @Test
    void configValuesOutOfRangeAreRejected() {
        List<Consumer<JFMeltConfigProperties>> invalid = List.of(c -> c.setServiceId(" "),
                c -> c.setMaxEventBufferCount(0), c -> c.setMaxRetries(-1), c -> c.setFlushIntervalSecs(0),
                c -> c.setRequestTimeoutSecs(-1), c -> c.setRetryBackoffSecs(-1));
        // Each change on its own must make validate throw.
        invalid.forEach(change -> assertThrows(IllegalArgumentException.class, () -> config(change).validate()));
        // Zero retries and zero backoff are accepted lower bounds, unlike the -1 values above.
        assertDoesNotThrow(() -> config(c -> { c.setMaxRetries(0); c.setRetryBackoffSecs(0); }).validate());

        List<Consumer<JFMeltConfigProperties>> invalidAudit = List.of(c -> c.setBackendEndpoint(" "),
                c -> c.setSchemaRegistrationRetryIntervalSecs(0), c -> c.setRetryMaxIntervalSecs(0),
                c -> c.setRetryMultiplier(0.99));
        // These limits are checked only by validateAudit, so plain validate would not catch them.
        invalidAudit.forEach(change -> assertThrows(IllegalArgumentException.class, () -> config(change).validateAudit()));
        // A retry multiplier of exactly 1.0 passes, while 0.99 fails, so the lower bound is
        // inclusive.
        assertDoesNotThrow(() -> config(c -> c.setRetryMultiplier(1.0)).validateAudit());
        // A blank schema-registration endpoint falls back to the backend endpoint.
        assertEquals("grpc://localhost:5665",
                config(c -> c.setSchemaRegistrationEndpoint(" ")).getEffectiveSchemaRegistrationEndpoint());
    }
}
