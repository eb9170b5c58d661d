package com.jalrenor.jfmelt.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

/**
 * A registered audit event schema.
 *
 * <p>Wraps the schema body, event name, and computed schema hash. The schema
 * body may include {@code $schema} and {@code $id} (the wrapper does not strip
 * them) — they are hashed as part of the schema.</p>
 *
 * <p>The schema hash is SHA-256 over the canonical JSON of the schema body
 * (alphabetically-ordered Map keys via {@code ORDER_MAP_ENTRIES_BY_KEYS});
 * lowercase hex representation. Computed lazily on first {@link #getSchemaHash()}
 * call and cached.</p>
 */
@Getter
public final class EventSchema {

    /**
     * Event type marker with its wire value.
     */
    public enum EventTypeMarker {
        /**
         * getWireValue returns these lowercase strings; the builder defaults to INTERNAL.
         */
        INTERNAL("internal"),
        EXTERNAL("external");

        private final String wireValue;

        EventTypeMarker(String wireValue) {
            this.wireValue = wireValue;
        }

        public String getWireValue() {
            return wireValue;
        }
    }

    /**
     * Jackson mapper configured for canonical JSON serialisation — Map entries
     * are emitted in key sort order so two structurally-identical Maps
     * with different insertion order produce the same hash bytes.
     */
    private static final ObjectMapper CANONICAL_MAPPER =
            new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

    private final String             eventName;
    /**
     * A Map.copyOf copy: the top level is unmodifiable, but nested maps and lists stay shared with
     * the caller.
     */
    private final Map<String, Object> schemaBody;
    private final EventTypeMarker    eventTypeMarker;

    /**
     * Lazy-computed lowercase SHA-256 hex of {@link #schemaBody} with sorted keys.
     * Volatile for safe publication after the double-checked lock.
     */
    private volatile String schemaHash;

    private EventSchema(String eventName,
                        Map<String, Object> schemaBody,
                        EventTypeMarker eventTypeMarker) {
        this.eventName       = eventName;
        this.schemaBody      = schemaBody;
        this.eventTypeMarker = eventTypeMarker;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns the lowercase SHA-256 hex hash of {@link #schemaBody}, computed
     * lazily on first call and cached. The hash covers {@link #schemaBody} only.
     */
    public String getSchemaHash() {
        // One volatile read on the fast path; once set, the cached value is returned without
        // locking.
        String hash = this.schemaHash;
        if (hash != null) return hash;
        synchronized (this) {
            // Re-checked under the lock so only one thread computes the hash and every caller gets
            // the same string.
            if (this.schemaHash == null) {
                this.schemaHash = computeCanonicalHash(this.schemaBody);
            }
            return this.schemaHash;
        }
    }

    @Override
    public String toString() {
        return "EventSchema{"
                + "eventName='" + eventName + '\''
                + ", eventTypeMarker=" + eventTypeMarker
                + ", schemaBody=<" + schemaBody.size() + " entries>"
                + '}';
    }

    private static String computeCanonicalHash(Map<String, Object> body) {
        try {
            // Key sorting applies to nested maps as well, but list elements keep their order, so
            // reordering an array changes the hash.
            byte[] canonicalBytes = CANONICAL_MAPPER.writeValueAsBytes(body);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(canonicalBytes);
            return toLowerHex(hashBytes);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(
                    "Failed to canonicalise schema body for hashing: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandated by the JDK spec; this branch should be unreachable.
            throw new IllegalStateException("SHA-256 not available on this JVM", e);
        }
    }

    /**
     * Each byte gives two hex digits, so a 32-byte SHA-256 digest becomes 64 characters; byte -1
     * prints as "ff" and 10 as "0a".
     */
    private static String toLowerHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Locale.ROOT keeps the digits ASCII whatever the default locale is.
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ //
    // Builder
    // ------------------------------------------------------------------ //

    public static final class Builder {

        private String             eventName;
        private Map<String, Object> schemaBody;
        /**
         * Defaults to INTERNAL; setting null explicitly is rejected by build().
         */
        private EventTypeMarker    eventTypeMarker = EventTypeMarker.INTERNAL;

        private Builder() {}

        /** Required. The event name this schema describes. */
        public Builder eventName(String eventName) {
            this.eventName = eventName;
            return this;
        }

        /**
         * Required. The schema body (with or without {@code $schema} /
         * {@code $id}). The reference is captured here and copied with
         * {@code Map.copyOf} in {@link #build()}.
         */
        public Builder schemaBody(Map<String, Object> schemaBody) {
            this.schemaBody = schemaBody;
            return this;
        }

        /** Optional. Defaults to {@link EventTypeMarker#INTERNAL}. */
        public Builder eventTypeMarker(EventTypeMarker eventTypeMarker) {
            this.eventTypeMarker = eventTypeMarker;
            return this;
        }

        public EventSchema build() {
            if (eventName == null || eventName.isBlank()) {
                throw new IllegalArgumentException("eventName is required and must not be blank");
            }
            Objects.requireNonNull(schemaBody, "schemaBody is required");
            // An empty body is rejected, so the hash is never taken over an empty map.
            if (schemaBody.isEmpty()) {
                throw new IllegalArgumentException("schemaBody must not be empty");
            }
            Objects.requireNonNull(eventTypeMarker, "eventTypeMarker is required");

            // Map.copyOf throws NullPointerException if the body holds a null key or value.
            return new EventSchema(eventName, Map.copyOf(schemaBody), eventTypeMarker);
        }
    }
}
