package com.jalrenor.jfmelt.client.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.jalrenor.jfmelt.client.EventType;
import com.jalrenor.jfmelt.client.JFMeltConfigProperties;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.TopicId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport layer for publishing events to JFBus via the EventingFacade.
 *
 * <p>Converts {@link BufferedEvent} instances to Eventing Framework
 * {@link Message} objects and produces them via the {@link EventingFacade}.
 * Handles error wrapping and resource cleanup.
 *
 * <h3>Two transport modes:</h3>
 * <ul>
 *   <li>{@link EventType#AUDIT} &mdash; payload serialized as-is,
 *       without an envelope</li>
 *   <li>All other event types &mdash; payload wrapped with a Snowplow schema envelope</li>
 * </ul>
 */
class JFBusTransport {

    private static final Logger log = LoggerFactory.getLogger(JFBusTransport.class);

    // JavaTimeModule must be registered to serialize java.time.Instant and similar types.
    // Without it, Jackson fails with "Java 8 date/time type Instant not supported by default".
    private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();
    private final JFMeltConfigProperties config;
    private final EventingFacade eventingFacade;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Whether this transport owns the eventingFacade and should close it on cleanup.
     */
    private final boolean ownsFacade;

    /**
     * Whether multi-tenanted mode is enabled.
     * In multi-tenanted mode, Snowplow messages use the tenant ID {@code *}.
     * In single-tenanted mode, Snowplow messages use the event's tenant ID.
     */
    private final boolean multiTenantEnabled;

    /**
     * Creates a new JFBusTransport with the given configuration and eventing facade.
     *
     * @param config         the JFMelt configuration (must not be null)
     * @param eventingFacade the eventing facade for producing messages (must not be null)
     * @param ownsFacade     true if this transport should close the facade on cleanup;
     *                       false if the facade's lifecycle is managed by the caller
     * @param multiTenantEnabled whether multi-tenanted mode is enabled for Snowplow messages
     * @throws NullPointerException if config or eventingFacade is null
     */
    JFBusTransport(JFMeltConfigProperties config, EventingFacade eventingFacade, boolean ownsFacade,
                   boolean multiTenantEnabled) {
        this.config = Objects.requireNonNull(config, "config is required");
        this.eventingFacade = Objects.requireNonNull(eventingFacade, "eventingFacade is required");
        this.ownsFacade = ownsFacade;
        this.multiTenantEnabled = multiTenantEnabled;
    }

    private static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        return mapper;
    }

    /**
     * Publishes a batch of events to JFBus.
     *
     * <p>All events in a batch must share the same {@link EventType}.
     * The batch is published as a single {@code produce()} call via the
     * {@link EventingFacade}. An empty batch is ignored.
     *
     * @param events the events to publish (must not be null)
     * @throws TransportException          if the publish fails
     * @throws TransportClosedException    if the transport has been closed
     */
    void publish(List<BufferedEvent> events) throws TransportException {
        // The closed check runs before the empty check, so even an empty batch throws once the
        // transport is closed.
        if (closed.get()) {
            throw new TransportClosedException(config.getJfbusUrl());
        }

        // An empty batch returns before any topic validation or facade call.
        if (events.isEmpty()) {
            return;
        }

        // Validate all events share the same EventType — mixed-type batches are not supported.
        EventType batchType = events.get(0).getEventType();
        // Starts at index 1 because every event is compared with the first event's type; one
        // mismatch rejects the whole batch.
        for (int i = 1; i < events.size(); i++) {
            if (events.get(i).getEventType() != batchType) {
                throw new TransportException(
                        "Batch contains mixed EventTypes — this is unsupported",
                        config.getJfbusUrl());
            }
        }

        String topicName = batchType.getTopicName();
        // The topic name is checked before any event is serialized, so a bad topic fails the batch
        // without conversion work.
        FieldValidator.validateTopicName(topicName);

        // Every event is converted before anything is produced, so one invalid or unserializable
        // event aborts the whole batch and nothing is sent. Message order matches event order.
        List<Message> messages = convertToMessages(events);

        TopicId topicId = TopicId.builder()
                .namespace(JFMeltConstants.DEFAULT_NAMESPACE)
                .name(topicName)
                .build();

        // Any exception from produce() is wrapped with its cause. A failure is reported for the
        // batch as a whole, not per event.
        try {
            eventingFacade.produce(messages, topicId);
            log.debug("Published {} events to topic {}/{}", events.size(),
                    JFMeltConstants.DEFAULT_NAMESPACE, topicName);
        } catch (Exception e) {
            throw new TransportException(
                    "Failed to publish " + events.size() + " events to " + topicName + ": " + e.getMessage(),
                    config.getJfbusUrl(), e);
        }
    }

    /**
     * Closes the transport and releases resources.
     *
     * <p>If this transport owns the eventingFacade (ownsFacade=true), this method
     * closes it. If the facade was injected externally (ownsFacade=false), it
     * only marks this transport as closed without touching the facade.
     */
    void close() {
        // Only the first caller flips the flag, so the facade is closed at most once even when
        // close() is called repeatedly or from several threads; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        // Close failures are logged and swallowed, so close() never throws and the transport stays
        // marked closed even if the facade fails to close.
        if (ownsFacade && eventingFacade instanceof AutoCloseable ac) {
            try {
                ac.close();
                log.debug("Closed owned EventingFacade");
            } catch (Exception e) {
                log.warn("Failed to close EventingFacade: {}", e.getMessage(), e);
            }
        } else if (ownsFacade) {
            log.warn("Owned EventingFacade ({}) is not AutoCloseable, cannot clean up resources",
                    eventingFacade.getClass().getName());
        }
    }

    /**
     * Checks if the transport is operational (not closed).
     *
     * @return true if the transport is ready to publish, false otherwise
     */
    boolean isReady() {
        // Reflects only the closed flag. A facade that fails on produce still reports ready.
        return !closed.get();
    }

    // ==================== Message Conversion ====================

    /**
     * Converts a list of buffered events to Eventing Framework messages.
     * Delegates per-event conversion to {@link #convertToMessage}.
     *
     * @throws TransportException if any event fails validation or serialization
     */
    private List<Message> convertToMessages(List<BufferedEvent> events) throws TransportException {
        List<Message> messages = new ArrayList<>(events.size());
        for (BufferedEvent event : events) {
            messages.add(convertToMessage(event));
        }
        return messages;
    }

    /**
     * Converts a single buffered event to an Eventing Framework message,
     * branching on {@link BufferedEvent#getEventType()} to select the appropriate conversion.
     *
     * <h4>AUDIT routing</h4>
     * <ul>
     *   <li>Payload: serialized as supplied; no Snowplow envelope wrapping</li>
     *   <li>Headers: {@code tenant_id}, {@code application_id}, {@code event_name},
     *       {@code created_at} (seconds precision), {@code schema_version}</li>
     *   <li>Message tenant ID: the {@code "*"} wildcard</li>
     * </ul>
     *
     * <h4>SNOWPLOW routing (default)</h4>
     * <ul>
     *   <li>Payload wrapped in Snowplow schema envelope JSON ({@code created_at}, {@code schema},
     *       {@code event_payload}, optional {@code entities})</li>
     *   <li>Headers: {@code application_id} (mandatory), {@code tenant_id} (optional)</li>
     *   <li>Message tenant ID: {@code "*"} in multi-tenanted mode, otherwise the event's tenant ID
     *       or the {@code "default-tenant-id"} fallback</li>
     * </ul>
     *
     * @throws TransportException if serialization fails or validation fails
     */
    private Message convertToMessage(BufferedEvent event) throws TransportException {
        // Enum identity check: AUDIT takes the audit route, and every other type takes the
        // Snowplow route.
        if (event.getEventType() == EventType.AUDIT) {
            return convertAuditMessage(event);
        }
        // All non-audit event types produce Snowplow-routed messages.
        return convertSnowplowMessage(event);
    }

    /**
     * Converts a SNOWPLOW event to an Eventing Framework message.
     *
     * <p>Payload is wrapped in a Snowplow schema envelope JSON and the message
     * tenant ID is resolved via {@link #resolveSnowplowTransportTenantId(BufferedEvent)}.
     *
     * @throws TransportException if serialization fails or validation fails
     */
    private Message convertSnowplowMessage(BufferedEvent event) throws TransportException {
        // Validate mandatory fields BEFORE any serialization
        FieldValidator.validateFieldValue(
                event.getServiceName(), JFMeltConstants.HEADER_APPLICATION_ID);
        FieldValidator.validateFieldValue(
                event.getEventName(), JFMeltConstants.HEADER_EVENT_NAME);

        // Resolve and validate the message tenant ID
        String resolvedTenantId = resolveSnowplowTransportTenantId(event);
        // The resolved value is validated, not the raw event tenant, so this covers the "*"
        // wildcard and the fallback ID as well.
        FieldValidator.validateFieldValue(resolvedTenantId, JFMeltConstants.HEADER_TENANT_ID);

        // Build the Snowplow schema envelope
        Map<String, Object> envelope = new LinkedHashMap<>();
        // Envelope time is epoch milliseconds as a string. For example, an instant 1.5 seconds
        // after the epoch becomes "1500".
        envelope.put(JFMeltConstants.ENVELOPE_KEY_CREATED_AT,
                String.valueOf(event.getCreatedAt().toEpochMilli()));
        envelope.put(JFMeltConstants.ENVELOPE_KEY_SCHEMA, event.getSchema());
        envelope.put(JFMeltConstants.ENVELOPE_KEY_EVENT_PAYLOAD, event.getPayload());
        // Null or empty entities leave the key out entirely rather than writing null or an empty
        // value.
        if (event.getEntities() != null && !event.getEntities().isEmpty()) {
            envelope.put(JFMeltConstants.ENVELOPE_KEY_ENTITIES, event.getEntities());
        }

        byte[] payloadBytes;
        try {
            payloadBytes = OBJECT_MAPPER.writeValueAsBytes(envelope);
        } catch (JsonProcessingException e) {
            throw new TransportException(
                    "Failed to serialize event: " + e.getMessage(),
                    config.getJfbusUrl(), e);
        }

        // Build headers
        Map<String, String> headers = new HashMap<>();
        // The header carries only the event's own tenant, and only when it is non-blank. It can
        // differ from the message tenant, which may be "*" or the fallback.
        if (event.getTenantId() != null && !event.getTenantId().isBlank()) {
            FieldValidator.validateFieldValue(
                    event.getTenantId(), JFMeltConstants.HEADER_TENANT_ID);
            headers.put(JFMeltConstants.HEADER_TENANT_ID, event.getTenantId());
        }
        headers.put(JFMeltConstants.HEADER_APPLICATION_ID, event.getServiceName());

        return Message.builder()
                .payload(payloadBytes)
                .key(event.getEventName())
                .timestamp(event.getCreatedAt())
                .headers(headers)
                .tenantId(resolvedTenantId)
                .build();
    }

    /**
     * Converts an AUDIT event to an Eventing Framework message.
     *
     * <p>The payload is serialized as-is (no Snowplow envelope wrapping).
     * Headers: {@code tenant_id}, {@code application_id}, {@code event_name},
     * {@code created_at} (seconds precision), {@code schema_version} (from
     * {@link BufferedEvent#getSchemaVersion()}, or the schema hash as fallback).
     *
     * <p>The event's tenant ID goes into the {@code tenant_id} header; the message
     * itself uses the {@code "*"} wildcard tenant ID.
     *
     * @throws TransportException if validation or serialization fails
     */
    private Message convertAuditMessage(BufferedEvent event) throws TransportException {
        // Validate mandatory header fields
        FieldValidator.validateFieldValue(
                event.getServiceName(), JFMeltConstants.HEADER_APPLICATION_ID);
        FieldValidator.validateFieldValue(
                event.getEventName(), JFMeltConstants.HEADER_EVENT_NAME);

        String resolvedTenantId = resolveAuditTransportTenantId(event);
        FieldValidator.validateFieldValue(
                resolvedTenantId, JFMeltConstants.HEADER_TENANT_ID);

        // Audit payload forwarded as-is (no envelope wrapping)
        byte[] payloadBytes;
        try {
            payloadBytes = OBJECT_MAPPER.writeValueAsBytes(event.getPayload());
        } catch (JsonProcessingException e) {
            throw new TransportException(
                    "Failed to serialize audit event: " + e.getMessage(),
                    config.getJfbusUrl(), e);
        }

        // Build headers
        Map<String, String> headers = new LinkedHashMap<>();
        // Unlike the Snowplow route, this header always has a value: a blank event tenant yields
        // "default-tenant-id" here, while the message tenant is "*".
        headers.put(JFMeltConstants.HEADER_TENANT_ID, resolvedTenantId);
        headers.put(JFMeltConstants.HEADER_APPLICATION_ID, event.getServiceName());
        headers.put(JFMeltConstants.HEADER_EVENT_NAME, event.getEventName());
        // Audit uses seconds precision for created_at.
        headers.put(JFMeltConstants.HEADER_CREATED_AT, event.getCreatedAt().truncatedTo(
                ChronoUnit.SECONDS).toString());

        // schema_version header: populated from schemaVersion (preferred) or schemaHash fallback.
        String schemaVersionHeader = event.getSchemaVersion() > 0
                ? Integer.toString(event.getSchemaVersion())
                : event.getSchemaHash();
        // The header is omitted when the fallback hash is null or blank.
        if (schemaVersionHeader != null && !schemaVersionHeader.isBlank()) {
            headers.put(JFMeltConstants.HEADER_SCHEMA_VERSION, schemaVersionHeader);
        }

        // Audit messages always use the "*" tenant, whatever the multi-tenant setting.
        return Message.builder()
                .payload(payloadBytes)
                .key(event.getEventName())
                .timestamp(event.getCreatedAt())
                .headers(headers)
                .tenantId(JFMeltConstants.WILDCARD_TENANT_ID)
                .build();
    }

    /**
     * Resolves the tenant_id for Snowplow transport messages.
     *
     * <p>In multi-tenanted mode: returns {@code "*"}.
     * In single-tenanted mode: delegates to {@link #resolveAuditTransportTenantId(BufferedEvent)}.
     */
    private String resolveSnowplowTransportTenantId(BufferedEvent event) {
        // Multi-tenanted: use "*" as wildcard.
        // Single-tenanted: use the event's tenant ID or fallback.
        if (multiTenantEnabled) {
            // In multi-tenanted mode every Snowplow message shares the "*" tenant, and the event's
            // own tenant reaches consumers only through the tenant_id header.
            return JFMeltConstants.WILDCARD_TENANT_ID;
        }
        return resolveAuditTransportTenantId(event);
    }

    /**
     * Never returns null or blank: a non-blank event tenant is returned as is, otherwise
     * "default-tenant-id". Single-tenanted Snowplow messages resolve through here too.
     */
    private String resolveAuditTransportTenantId(BufferedEvent event) {
        String eventTenant = event.getTenantId();
        if (eventTenant != null && !eventTenant.isBlank()) {
            return eventTenant;
        }
        // Fall back to the default tenant when the event carries none.
        log.debug("Audit transport received event with blank tenant; using fallback: {}",
                JFMeltConstants.DEFAULT_SINGLE_TENANT_ID);
        return JFMeltConstants.DEFAULT_SINGLE_TENANT_ID;
    }
}
