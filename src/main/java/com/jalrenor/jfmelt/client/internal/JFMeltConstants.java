package com.jalrenor.jfmelt.client.internal;

import java.util.Set;

/**
 * Shared constants holder that cannot be instantiated.
 */
final class JFMeltConstants {

    private JFMeltConstants() {
    }

    // MDC keys.
    static final String MDC_TENANT_ID = "tenantid";
    static final String TRACE_ID_KEY = "uber-trace-id";
    static final String DEFAULT_NAMESPACE = "jfmelt";

    // Wildcard tenant id.
    static final String WILDCARD_TENANT_ID = "*";

    // JFBus HTTP header names.
    static final String HEADER_TENANT_ID = "tenant_id";
    static final String HEADER_APPLICATION_ID = "application_id";

    // Client version identification header.
    static final String CLIENT_USER_AGENT_PREFIX = "jfmelt-java-client/";
    static final String CLIENT_HEADER_NAME = "X-JFEVT-CLIENT";

    // Single-tenant fallback — emitted when no tenant id can be resolved.
    static final String DEFAULT_SINGLE_TENANT_ID = "default-tenant-id";

    // Hard size limit per JFBus message.
    static final int JFBUS_MAX_MESSAGE_BYTES = 1 * 1024 * 1024;

    // Client-side content budget for snowplow events. Only the top-level payload + entities
    // drive the split threshold; the schema URI is excluded.
    static final int SNOWPLOW_CLIENT_CONTENT_BUDGET_BYTES = 140 * 1024;
    // Per-message audit overhead reserved for the shell and wrapping.
    static final int AUDIT_SHELL_RESERVE_BYTES = 64 * 1024;
    // Target audit chunk size: the 1 MB limit minus the shell reserve.
    static final int AUDIT_TARGET_CHUNK_BYTES =
            JFBUS_MAX_MESSAGE_BYTES - AUDIT_SHELL_RESERVE_BYTES;

    // ---- JFBus snowplow envelope keys ----

    static final String ENVELOPE_KEY_CREATED_AT = "created_at";
    static final String ENVELOPE_KEY_SCHEMA = "schema";
    static final String ENVELOPE_KEY_EVENT_PAYLOAD = "event_payload";
    static final String ENVELOPE_KEY_ENTITIES = "entities";

    // HTTP header detail keys.
    static final String HEADER_EVENT_ID = "event_id";
    static final String HEADER_EVENT_NAME = "event_name";
    static final String HEADER_CREATED_AT = "created_at";
    static final String HEADER_SCHEMA_VERSION = "schema_version";

    // ---- JFBus audit wire-payload keys ----

    static final String PAYLOAD_KEY_EVENT_ID = "event_id";
    static final String PAYLOAD_KEY_EVENT_NAME = "eventName";
    static final String PAYLOAD_KEY_EVENT_TYPE = "eventType";
    static final String PAYLOAD_KEY_ACTOR = "actor";
    static final String PAYLOAD_KEY_SERVICE_NAME = "serviceName";
    static final String PAYLOAD_KEY_TRACE_ID = "traceId";
    static final String PAYLOAD_KEY_VERSION = "version";
    static final String PAYLOAD_KEY_DESTINATION_PAYLOAD = "destinationPayload";

    /**
     * Same key as PAYLOAD_KEY_ACTOR. The audit path reads the actor from the wire payload with
     * this key.
     */
    static final String USER_PAYLOAD_KEY_ACTOR = "actor";
    static final String USER_PAYLOAD_KEY_METADATA = "metadata";

    // ---- Reserved header keys ----
    // Header keys that callers cannot override.

    static final Set<String> RESERVED_HEADER_KEYS = Set.of(
            HEADER_TENANT_ID, HEADER_APPLICATION_ID,
            HEADER_EVENT_NAME, HEADER_CREATED_AT, HEADER_SCHEMA_VERSION);

    // ---- Event type names ----

    static final String EVENT_TYPE_INTERNAL = "internal";
    static final String EVENT_TYPE_EXTERNAL = "external";

    // ---- Producer-token and gRPC-token defaults ----

    static final String DEFAULT_TOKEN_SCOPE = "internal:event-stream:x";
    /**
     * 3600 seconds is one hour.
     */
    static final long DEFAULT_TOKEN_EXPIRY_SECONDS = 3600L;
    static final String DEFAULT_TOKEN_AUDIENCE = "*@*";
    static final String DEFAULT_TOKEN_DESCRIPTION = "JFMelt JFBus producer token";

    static final String GRPC_TOKEN_SCOPE = "applied-permissions/admin";

    static final String GRPC_TOKEN_DESCRIPTION = "JFMelt gRPC schema-registration token";
}
