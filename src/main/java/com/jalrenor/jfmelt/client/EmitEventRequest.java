package com.jalrenor.jfmelt.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Request object for {@link JFMeltClient#emitEvent(EmitEventRequest)}.
 *
 * <pre>{@code
 * EmitEventRequest req = EmitEventRequest.builder()
 *     .eventType(EventType.AUDIT)
 *     .eventName("login_success")
 *     .payload(Map.of("user", "example-user"))
 *     .build();
 * }</pre>
 */
@Getter
public final class EmitEventRequest {

    /**
     * build() guarantees eventType is non-null and eventName is non-blank; the constructor itself
     * checks neither.
     */
    private final EventType            eventType;
    private final String               eventName;
    /** Iglu schema URI (required for SNOWPLOW, may be null for AUDIT). */
    private final String               schema;
    /**
     * Never null: a copy made with Map.copyOf, so it is unmodifiable and cannot hold null keys or
     * values.
     */
    private final Map<String, Object>  payload;
    /**
     * Iglu context blocks for SNOWPLOW events. Each entry is a Map with the shape
     * {@code {"schema": "<iglu-uri>", "data": {...}}}.
     * Empty list when not supplied.
     */
    private final List<Map<String, Object>> entities;
    /**
     * Fully-qualified field keys (e.g. {@code "payload.email"}) that should be
     * anonymized. Stored in consumer order; duplicates preserved.
     * Empty list when not supplied.
     */
    private final List<String>         anonymizeFieldKeys;

    private EmitEventRequest(Builder builder) {
        this.eventType = builder.eventType;
        this.eventName = builder.eventName;
        this.schema    = builder.schema;
        // Map.copyOf throws NullPointerException on any null key or value, so a payload like
        // {"user": null} passes build()'s checks and then fails here.
        this.payload   = builder.payload != null ? Map.copyOf(builder.payload) : Map.of();
        // Each entity map is copied with Map.copyOf, so an entity holding a null value also throws
        // here; nested values inside "data" stay shared.
        this.entities  = builder.entities != null
                ? Collections.unmodifiableList(
                        builder.entities.stream()
                                .map(Map::copyOf)
                                .collect(Collectors.toList()))
                : Collections.emptyList();
        // A plain list copy keeps consumer order and duplicates; null elements are kept too.
        this.anonymizeFieldKeys = builder.anonymizeFieldKeys != null
                ? Collections.unmodifiableList(new ArrayList<>(builder.anonymizeFieldKeys))
                : Collections.emptyList();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Payload and anonymizeFieldKeys are left out; entities appear only as a count.
     */
    @Override
    public String toString() {
        return "EmitEventRequest{"
                + "eventType=" + eventType
                + ", eventName='" + eventName + '\''
                + ", schema='" + schema + '\''
                + ", entities=" + entities.size()
                + '}';
    }

    // ------------------------------------------------------------------ //
    // Builder
    // ------------------------------------------------------------------ //

    public static final class Builder {

        private EventType           eventType;
        private String              eventName;
        private String              schema;
        private Map<String, Object> payload;
        /** Defensive-copied on setter; deep-copied per-entity in build(). */
        private List<Map<String, Object>> entities;
        private List<String>             anonymizeFieldKeys;

        private Builder() {}

        /** Required. */
        public Builder eventType(EventType eventType) {
            this.eventType = eventType;
            return this;
        }

        /** Required. */
        public Builder eventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        /** Required for SNOWPLOW events; optional for AUDIT. */
        public Builder schema(String schema) {
            this.schema = schema;
            return this;
        }

        /** Event data payload. */
        public Builder payload(Map<String, Object> payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Iglu context blocks for SNOWPLOW events. The list is defensively copied
         * at setter-time so subsequent mutations of the caller's list don't leak
         * in. Each entry is copied during {@link #build()}.
         */
        public Builder entities(List<Map<String, Object>> entities) {
            // Only the list is copied here; the maps inside are still the caller's until build()
            // copies them.
            this.entities = entities != null ? new ArrayList<>(entities) : null;
            return this;
        }

        /**
         * Fully-qualified field keys to anonymize, e.g.
         * {@code List.of("payload.email", "payload.phone")}. Stored in
         * consumer order; duplicates preserved. Defensively copied at setter
         * time.
         */
        public Builder anonymizeFieldKeys(List<String> keys) {
            this.anonymizeFieldKeys = keys != null ? new ArrayList<>(keys) : null;
            return this;
        }

        /**
         * Builds the immutable {@link EmitEventRequest}.
         *
         * @throws NullPointerException     if eventType or payload is missing
         * @throws IllegalArgumentException if any other field is invalid
         */
        public EmitEventRequest build() {
            // eventType is checked first so the SNOWPLOW and AUDIT comparisons below never run
            // against null.
            Objects.requireNonNull(eventType, "eventType is required");
            if (eventName == null || eventName.isBlank()) {
                throw new IllegalArgumentException("eventName is required and must not be blank");
            }
            // Payload is required for every event type.
            Objects.requireNonNull(payload, "payload is required");

            // Only SNOWPLOW checks schema; an AUDIT event may carry any schema value, including
            // null.
            if (eventType == EventType.SNOWPLOW && (schema == null || schema.isBlank())) {
                throw new IllegalArgumentException(
                        "schema is required for SNOWPLOW events");
            }

            // AUDIT events must carry a non-empty payload.
            if (eventType == EventType.AUDIT && payload.isEmpty()) {
                throw new IllegalArgumentException(
                        "payload must not be empty for AUDIT events");
            }

            // entities (Iglu contexts) only apply to SNOWPLOW events.
            if (entities != null && eventType != EventType.SNOWPLOW) {
                // Any non-null list is rejected for AUDIT, even an empty one; only a null entities
                // value passes.
                throw new IllegalArgumentException(
                        "entities are only supported for SNOWPLOW events; AUDIT must use payload+metadata only");
            }

            // If entities were supplied, each one must have the shape
            // {"schema": "<iglu-uri>", "data": {...}}.
            if (entities != null) {
                for (int i = 0; i < entities.size(); i++) {
                    Map<String, Object> entity = entities.get(i);
                    if (entity == null) {
                        throw new IllegalArgumentException(
                                "entities[" + i + "] must not be null");
                    }
                    // A non-String schema value fails the same way as a missing key.
                    if (!(entity.get("schema") instanceof String s) || s.isBlank()) {
                        throw new IllegalArgumentException(
                                "entities[" + i + "] missing required \"schema\" key (must be an Iglu URI)");
                    }
                    // data is only checked for null; any type, including an empty map, is
                    // accepted.
                    if (entity.get("data") == null) {
                        throw new IllegalArgumentException(
                                "entities[" + i + "] missing required \"data\" key");
                    }
                }
            }

            return new EmitEventRequest(this);
        }
    }
}
