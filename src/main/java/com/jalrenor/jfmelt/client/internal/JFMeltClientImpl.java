/*
 * Accepts event requests and puts them on an event sender's buffer, either as one event or, when
 * too large, as several chunks. emitEvent rejects calls after shutdown and silently drops snowplow
 * or audit events whose type is disabled in config. Audit events take a separate path that needs a
 * schema registry and a schema stored under the event name. Snowplow events are name-prefixed,
 * tagged with tenant and trace IDs, and anonymized on deep copies. Both paths send oversize events
 * through resolveOversizeFragments, which tries the settable split function before the built-in
 * chunker. shutdown sets a closed flag once, then closes the sender, the transport and any audit
 * collaborators.
 */
package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.BufferStats;
import com.jalrenor.jfmelt.client.EmitEventRequest;
import com.jalrenor.jfmelt.client.EventSchema;
import com.jalrenor.jfmelt.client.EventType;
import com.jalrenor.jfmelt.client.JFMeltClient;
import com.jalrenor.jfmelt.client.JFMeltConfigProperties;
import com.jalrenor.jfmelt.client.JFMeltException;
import com.jalrenor.jfmelt.client.TenantIdProvider;
import com.jalrenor.jfmelt.client.ValidationException;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Besides the constructor-injected collaborators, its only mutable state is the two atomic flags
 * and the package-visible splitFunction field, which is read on every oversize event.
 */
class JFMeltClientImpl implements JFMeltClient {

    private static final Logger log = LoggerFactory.getLogger(JFMeltClientImpl.class);

    private final JFMeltConfigProperties config;
    private final EventSender eventSender;
    private final JFBusTransport transport;
    private final TenantIdProvider tenantIdProvider;
    /**
     * Set once by shutdown through compareAndSet; emitEvent, flush and isReady all read it, so it
     * gates the whole client after shutdown.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Lets exactly one thread log the single-tenant fallback at WARN for the life of this
     * instance, even when several threads hit the fallback at the same moment.
     */
    private final AtomicBoolean singleTenantFallbackLogged = new AtomicBoolean(false);

    // Audit-specific dependencies — null when audit is not configured.
    // Audit support is activated only when the caller supplies eventSchemas + backendEndpoint
    // via the builder.
    private final SchemaRegistry schemaRegistry;
    private final SchemaRetryScheduler schemaRetryScheduler;
    private final SchemaRegistryClient grpcClient;
    /**
     * Keyed by the caller's raw event name, not the service-prefixed one; emitAuditEvent looks
     * entries up before any name prefixing.
     */
    private final Map<String, EventSchema> eventSchemaStore;

    // Optional parent split function used for oversize events; when absent or failing,
    // the built-in chunker is used instead.
    SplitFunction splitFunction;

    /**
     * Passes null for every audit collaborator, so an instance built this way throws
     * JFMeltException on any enabled audit event.
     */
    JFMeltClientImpl(JFMeltConfigProperties config, EventSender eventSender,
                     JFBusTransport transport, TenantIdProvider tenantIdProvider) {
        this(config, eventSender, transport, tenantIdProvider, null, null, null, null);
    }

    JFMeltClientImpl(JFMeltConfigProperties config, EventSender eventSender,
                     JFBusTransport transport, TenantIdProvider tenantIdProvider,
                     SchemaRegistry schemaRegistry, SchemaRetryScheduler schemaRetryScheduler,
                     SchemaRegistryClient grpcClient, Map<String, EventSchema> eventSchemaStore) {
        this.config = config;
        this.eventSender = eventSender;
        this.transport = transport;
        this.tenantIdProvider = tenantIdProvider;
        this.schemaRegistry = schemaRegistry;
        this.schemaRetryScheduler = schemaRetryScheduler;
        this.grpcClient = grpcClient;
        // An empty map stands in for a null store, so the audit lookup yields null and the caller
        // gets a ValidationException instead of a NullPointerException.
        this.eventSchemaStore = eventSchemaStore != null ? eventSchemaStore : Collections.emptyMap();
    }

    @Override
    public void emitEvent(EmitEventRequest request) {
        // The closed check comes before request validation, so after shutdown even a null request
        // gets the shutdown error.
        if (closed.get()) throw new JFMeltException("JFMelt client is shut down");
        validateRequest(request);

        // The enable checks run before tenant resolution, so a disabled event is dropped even in
        // multi-tenant mode with no tenant in MDC.
        if (request.getEventType() == EventType.SNOWPLOW && !config.isEnableSnowplow()) {
            log.debug("Snowplow events disabled, dropping event '{}'", request.getEventName());
            return;
        }
        if (request.getEventType() == EventType.AUDIT && !config.isEnableAudit()) {
            log.debug("Audit events disabled, dropping event '{}'", request.getEventName());
            return;
        }

        // The return keeps audit events off the snowplow path below; emitAuditEvent handles
        // splitting and sending itself.
        if (request.getEventType() == EventType.AUDIT) {
            emitAuditEvent(request);
            return;
        }

        // Snowplow path.
        String tenantId = resolveTenantId();
        // Trace ID, prefixed name and tenant are computed once and shared by the single event or
        // by every chunk it is split into.
        String traceId = extractTraceId();
        String resolvedEventName = namespaceEventName(request.getEventName());
        Map<String, Object> payload = request.getPayload();
        List<Map<String, Object>> entities = request.getEntities();

        // Deep-copy before anonymization so caller objects are never mutated.
        // The anonymized copy is what gets forwarded to JFBus and to parent split.
        Set<String> mergedKeys = FieldAnonymizer.mergeAnonymizeKeys(
                FieldAnonymizer.DEFAULT_ANONYMIZE_FIELD_KEYS, request.getAnonymizeFieldKeys());
        // When no anonymize keys apply, payload and entities stay the caller's own objects and are
        // passed on without copying.
        if (!mergedKeys.isEmpty()) {
            payload = deepCopyMap(payload);
            FieldAnonymizer.anonymizeFields(payload, mergedKeys);
            // Entity list order is kept, but each copied map is a HashMap, so key order inside
            // payload and entities is not kept.
            entities = deepCopyEntities(entities);
            for (Map<String, Object> entity : entities) {
                // Only the value under "data" in each entity is anonymized, and only when it is a
                // Map; other entity keys are left as they are.
                Object data = entity.get("data");
                if (data instanceof Map) {
                    FieldAnonymizer.anonymizeFields((Map<String, Object>) data, mergedKeys);
                }
            }
        }

        String schema = request.getSchema();
        // One timestamp serves both the size measurement (as epoch millis) and every chunk, so all
        // chunks of one event share the same createdAt.
        Instant createdAt = Instant.now();

        // An event under both the 140 KB content budget and the 1 MB wire limit is sent as one
        // BufferedEvent; anything else goes to splitting.
        if (snowplowWithinBudget(payload, entities, schema, createdAt)) {
            eventSender.sendEvent(new BufferedEvent(request.getEventType(), resolvedEventName,
                    schema, payload, entities, tenantId, traceId,
                    config.getServiceName(), createdAt));
            return;
        }

        // Oversize snowplow — parent split, with built-in fallback.
        Map<String, Object> snowplowShell =
                ParentSplitOrchestrator.partitionSnowplowScalarShell(payload).shell();
        // The scalar shell is taken from the whole payload before splitting; each fragment's
        // payload is merged with it below, so every chunk carries the shell.
        OversizeSplit split = resolveOversizeFragments(EventType.SNOWPLOW, resolvedEventName,
                schema, payload, entities, createdAt, tenantId, traceId);

        // Chunks are logged and enqueued in index order. sendChunk throws on the first failure, so
        // earlier chunks stay enqueued while later ones are never built.
        for (int i = 0; i < split.fragments().size(); i++) {
            SplitFragment fragment = split.fragments().get(i);
            Map<String, Object> chunkPayload =
                    ParentSplitOrchestrator.mergeSnowplowShell(snowplowShell, fragment.payload);
            BufferedEvent chunk = new BufferedEvent(EventType.SNOWPLOW, resolvedEventName,
                    schema, chunkPayload, fragment.entities,
                    tenantId, traceId, config.getServiceName(), createdAt);
            logSplitFragment(EventType.SNOWPLOW, resolvedEventName, traceId, i,
                    split.fragments().size(), schema, createdAt, chunkPayload,
                    fragment.entities);
            sendChunk(chunk, resolvedEventName, traceId, i);
        }
        // Logged only after every chunk has been enqueued; splitSource is "parent",
        // "parent_repaired" or "builtin".
        log.info("split oversize event into chunks: event_name={} trace_id={} chunk_count={} split_source={}",
                resolvedEventName, traceId, split.fragments().size(), split.splitSource());
    }

    /**
     * Audit path.
     *
     * <ol>
     *   <li>Resolve tenant ID and capture trace ID.</li>
     *   <li>Generate a fresh UUID event_id for server-side dedup.</li>
     *   <li>Look up the registered {@link EventSchema} for the audit event_name.</li>
     *   <li>Invoke {@link SchemaRegistry#getOrRegister}.</li>
     *   <li>Build the wire payload, splitting it into N chunks (parent split or built-in chunker)
     *       if the encoded payload exceeds the 1 MB JFBus budget.</li>
     *   <li>Build a {@link BufferedEvent} per chunk (per-chunk event_id when split) and enqueue.</li>
     * </ol>
     */
    private void emitAuditEvent(EmitEventRequest request) {
        // Reached only when audit is enabled in config, so a client with audit disabled never hits
        // this error even without a registry.
        if (schemaRegistry == null) {
            throw new JFMeltException(
                    "Audit events require audit support to be activated via "
                            + "JFMeltClient.builder().eventSchemas(...) and .backendEndpoint(...)");
        }

        String tenantId = resolveTenantId();
        String traceId = extractTraceId();
        // A new ID is made on every call, so emitting the same request twice yields two distinct
        // event_ids.
        String eventId = UUID.randomUUID().toString();
        Instant createdAt = Instant.now();

        // The lookup uses the raw request name; the stored schema supplies the body, hash and type
        // marker passed to registration.
        EventSchema schema = eventSchemaStore.get(request.getEventName());
        if (schema == null) {
            throw new ValidationException("eventName",
                    "No EventSchema registered for eventName='" + request.getEventName()
                            + "'; register it via JFMeltClient.builder().eventSchemas(...)");
        }

        String namespacedEventName = namespaceEventName(request.getEventName());

        // Registration uses the prefixed name and runs on every audit emit before the payload is
        // built, so a failure here throws before anything is enqueued.
        SchemaRegistry.RegisteredSchema registered = schemaRegistry.getOrRegister(
                config.getServiceName(), namespacedEventName,
                schema.getSchemaBody(), schema.getSchemaHash(),
                schema.getEventTypeMarker().getWireValue());

        // An empty marker from the registry falls back to the schema's own wire value; the same
        // choice is repeated for serverEventType, so payload and event agree.
        AuditPayloadBuilder.AuditPayload auditPayload = AuditPayloadBuilder.build(request, eventId,
                config.getServiceName(), traceId, registered.version(),
                registered.eventTypeMarker().isEmpty()
                        ? schema.getEventTypeMarker().getWireValue()
                        : registered.eventTypeMarker());

        Map<String, Object> serverPayload = auditPayload.serverPayload();
        String serverEventType = registered.eventTypeMarker().isEmpty()
                ? schema.getEventTypeMarker().getWireValue()
                : registered.eventTypeMarker();

        // The event's actor block is carried alongside every enqueued event.
        Object actor = serverPayload.get(JFMeltConstants.USER_PAYLOAD_KEY_ACTOR);

        // The whole audit wire payload is measured, not only destinationPayload; exactly 1,048,576
        // bytes still fits.
        if (auditWithinBudget(serverPayload)) {
            eventSender.sendEvent(BufferedEvent.forAudit(
                    request.getEventType(), namespacedEventName,
                    serverPayload, tenantId, traceId,
                    config.getServiceName(), createdAt,
                    eventId, registered.version(), schema.getSchemaHash(),
                    auditPayload.userMetadata(), serverEventType, actor));
            return;
        }

        // Oversize audit — parent split, with built-in fallback.
        Map<String, Object> auditShell =
                ParentSplitOrchestrator.extractAuditShell(serverPayload);
        // Audit has no schema string or entities, so "" and null are passed; the prepared payload
        // is the complete server payload.
        OversizeSplit split = resolveOversizeFragments(EventType.AUDIT, namespacedEventName, "",
                serverPayload, null, createdAt, tenantId, traceId);

        for (int i = 0; i < split.fragments().size(); i++) {
            // Each chunk gets the base ID plus its index, e.g. "<uuid>_0", "<uuid>_1", while an
            // unsplit event keeps the bare UUID.
            String chunkEventId = eventId + "_" + i;
            Map<String, Object> chunkPayload =
                    mergeAuditShell(auditShell, split.fragments().get(i).payload, chunkEventId);
            BufferedEvent chunk = BufferedEvent.forAudit(
                    request.getEventType(), namespacedEventName,
                    chunkPayload, tenantId, traceId,
                    config.getServiceName(), createdAt,
                    chunkEventId, registered.version(), schema.getSchemaHash(),
                    auditPayload.userMetadata(), serverEventType, actor);
            logSplitFragment(EventType.AUDIT, namespacedEventName, traceId, i,
                    split.fragments().size(), "", createdAt, chunkPayload, null);
            sendChunk(chunk, namespacedEventName, traceId, i);
        }
        log.info("split oversize event into chunks: event_name={} trace_id={} chunk_count={} split_source={}",
                namespacedEventName, traceId, split.fragments().size(), split.splitSource());
    }

    /**
     * Reads the trace key from the SLF4J MDC of the calling thread; a null or blank value becomes
     * a random UUID, and "  abc " becomes "abc".
     */
    String extractTraceId() {
        String traceId = MDC.get(JFMeltConstants.TRACE_ID_KEY);
        if (traceId == null || traceId.isBlank()) {
            // No trace ID in MDC: fall back to a random UUID so the event is still
            // correlatable on the producer side.
            traceId = UUID.randomUUID().toString();
        }
        // Strip any surrounding whitespace from the MDC value.
        return traceId.strip();
    }

    /**
     * In multi-tenant mode the provider is never asked: " t1 " from MDC gives "t1", while null or
     * blank throws ValidationException. In single-tenant mode a non-blank provider value wins;
     * anything else gives the default tenant constant.
     */
    String resolveTenantId() {
        if (config.isMultiTenantEnabled()) {
            String raw = MDC.get(JFMeltConstants.MDC_TENANT_ID);
            String tenantId = raw != null ? raw.strip() : "";
            if (tenantId.isEmpty()) {
                throw new ValidationException("tenantId",
                        "tenantId is required in multi-tenant mode (set via MDC key '" + JFMeltConstants.MDC_TENANT_ID + "')");
            }
            return tenantId;
        }

        // Single-tenant mode: priority = TenantIdProvider > fallback literal.
        // The resolved value is stripped of surrounding whitespace.
        if (tenantIdProvider != null) {
            String provided = tenantIdProvider.getTenantId();
            if (provided != null && !provided.isBlank()) {
                return provided.strip();
            }
        }

        // The first fallback is logged at WARN; every subsequent fallback at DEBUG.
        if (singleTenantFallbackLogged.compareAndSet(false, true)) {
            log.warn("No tenant ID resolved in single-tenant mode; falling back to default tenant ID '{}'. "
                    + "Consider setting a TenantIdProvider via JFMeltClient.builder().tenantIdProvider(). "
                    + "Subsequent fallbacks logged at DEBUG.", JFMeltConstants.DEFAULT_SINGLE_TENANT_ID);
        } else {
            log.debug("No tenant ID resolved, using default: {}", JFMeltConstants.DEFAULT_SINGLE_TENANT_ID);
        }
        return JFMeltConstants.DEFAULT_SINGLE_TENANT_ID;
    }

    @Override
    public boolean flush(Duration timeout) {
        // After shutdown the sender is not asked; true is reported at once.
        if (closed.get()) return true;
        return eventSender.flush(timeout);
    }

    @Override
    public BufferStats stats() {
        // Not guarded by the closed flag, so stats still come from the sender after shutdown.
        return eventSender.getStats();
    }

    @Override
    public boolean isReady() {
        // Reports false after shutdown without asking the transport; otherwise readiness is
        // whatever the transport reports.
        return !closed.get() && transport.isReady();
    }

    @Override
    public void shutdown() {
        // Only the caller that flips the flag runs the shutdown; later or concurrent callers
        // return at once, possibly before that shutdown has finished.
        if (!closed.compareAndSet(false, true)) return;
        log.info("Shutting down JFMelt client for service '{}'", config.getServiceName());
        // The flag is already set here, so new emits are rejected while the sender and transport
        // are being closed.
        eventSender.shutdown();
        transport.close();
        // Close any audit collaborators. Null-safe.
        closeAuditCollaborators();
        log.info("JFMelt client shutdown complete for service '{}'", config.getServiceName());
    }

    /**
     * Each close has its own try block, so a failure in one still lets the next close run; only
     * the exception message is logged.
     */
    private void closeAuditCollaborators() {
        if (schemaRetryScheduler != null) {
            try {
                schemaRetryScheduler.close();
            } catch (Exception e) {
                log.warn("Error closing SchemaRetryScheduler: {}", e.getMessage());
            }
        }
        if (schemaRegistry != null) {
            try {
                schemaRegistry.close();
            } catch (Exception e) {
                log.warn("Error closing SchemaRegistry: {}", e.getMessage());
            }
        }
        if (grpcClient != null) {
            try {
                grpcClient.close();
            } catch (Exception e) {
                log.warn("Error closing gRPC client: {}", e.getMessage());
            }
        }
    }

    /**
     * With service "orders": "created" becomes "orders.created", "orders.created" is unchanged,
     * and "ordersX.created" becomes "orders.ordersX.created". A null or empty service name leaves
     * every name unchanged.
     */
    String namespaceEventName(String eventName) {
        String serviceName = config.getServiceName();
        if (serviceName == null || serviceName.isEmpty()) {
            return eventName;
        }
        String prefix = serviceName + ".";
        if (eventName.startsWith(prefix)) {
            return eventName;
        }
        return prefix + eventName;
    }

    /**
     * Checks only for a null request; the fields of the request are not checked here.
     */
    private void validateRequest(EmitEventRequest request) {
        if (request == null) {
            throw new ValidationException("request", "request must not be null");
        }
    }

    /**
     * A snowplow event is "oversize" — and goes to the split path — iff its <em>content</em>
     * (event_payload + entities) exceeds the 140 KB client budget, OR its total JFBus wire
     * payload exceeds the 1 MB hard limit. Either condition triggers the parent / built-in
     * chunker.
     */
    private boolean snowplowWithinBudget(Map<String, Object> payload, List<Map<String, Object>> entities,
                                         String schema, Instant createdAt) {
        // The content check runs first and short-circuits, so an event already over 143,360
        // content bytes is never serialized for the wire measurement.
        try {
            int contentBytes = ParentSplitOrchestrator.snowplowContentBytes(payload, entities);
            if (contentBytes > JFMeltConstants.SNOWPLOW_CLIENT_CONTENT_BUDGET_BYTES) {
                return false;
            }
            // Uses the same epoch-millis string as the sent event, so the measured size matches
            // what would go on the wire.
            int wireBytes = ParentSplitOrchestrator.wireBytesSnowplow(
                    schema, payload, entities, String.valueOf(createdAt.toEpochMilli()));
            return wireBytes <= JFMeltConstants.JFBUS_MAX_MESSAGE_BYTES;
        } catch (IOException e) {
            // A measurement failure is fatal: emitEvent throws and nothing is enqueued for this
            // event.
            throw new JFMeltException("failed to measure snowplow event size: " + e.getMessage(), e);
        }
    }

    /**
     * True when the complete audit wire payload fits the 1 MB bus cap — the shell and scalars
     * count too, not only {@code destinationPayload}.
     */
    private boolean auditWithinBudget(Map<String, Object> serverPayload) {
        try {
            return ParentSplitOrchestrator.wireBytesAudit(serverPayload)
                    <= JFMeltConstants.JFBUS_MAX_MESSAGE_BYTES;
        } catch (IOException e) {
            throw new JFMeltException("failed to measure audit event size: " + e.getMessage(), e);
        }
    }

    /**
     * Holds the fragments to send and a label for how they were made, which is used only in the
     * summary log.
     */
    private record OversizeSplit(List<SplitFragment> fragments, String splitSource) {}

    /**
     * Resolve the chunk list for an oversize event: parent split when a function is registered,
     * built-in chunker on absence or failure.
     */
    private OversizeSplit resolveOversizeFragments(EventType eventType, String eventName,
                                                   String schema, Map<String, Object> preparedPayload,
                                                   List<Map<String, Object>> entities, Instant createdAt,
                                                   String tenantId, String traceId) {
        String createdAtMs = String.valueOf(createdAt.toEpochMilli());
        // With no split function, a WARN is logged and control falls through to the built-in
        // chunker below.
        if (splitFunction != null) {
            try {
                ParentSplitOrchestrator.ParentSplitInvokeResult invoked =
                        ParentSplitOrchestrator.invokeParentSplit(
                                splitFunction, eventType, eventName, schema, preparedPayload,
                                entities, createdAtMs);
                List<SplitFragment> fragments = BuiltinChunker.normalizeAndValidateBuiltin(
                        eventType, schema, invoked.splitterInput(), invoked.shell(),
                        invoked.entities(), invoked.rawFragments());
                // Only fragment counts are compared: 3 raw fragments normalized into 4 gives
                // "parent_repaired", while fragments altered but still 3 give "parent".
                String source = fragments.size() == invoked.rawFragments().size()
                        ? "parent" : "parent_repaired";
                return new OversizeSplit(fragments, source);
            } catch (SplitInvokeException e) {
                log.warn("Parent split failed for {} event {} (reason={}, trace_id={}), "
                                + "falling back to built-in: {}",
                        eventType, eventName, e.getReason(), traceId, e.getMessage());
            } catch (RuntimeException e) {
                log.warn("Parent split normalization failed for {} event {} (trace_id={}), "
                                + "falling back to built-in: {}",
                        eventType, eventName, traceId, e);
            }
        } else {
            log.warn("Oversize {} event {} has no registered split function; using built-in "
                            + "bin-packer (tenant={}, trace_id={})",
                    eventType, eventName, tenantId, traceId);
        }
        // The built-in chunker is the last resort; its failure becomes a JFMeltException and none
        // of the event's chunks are enqueued.
        try {
            List<SplitFragment> fragments =
                    builtinSplitEvent(eventType, schema, preparedPayload, entities);
            return new OversizeSplit(fragments, "builtin");
        } catch (SplitInvokeException e) {
            log.warn("Built-in split failed for {} event {} (trace_id={}): {}",
                    eventType, eventName, traceId, e.getMessage());
            throw new JFMeltException(
                    "failed to split oversize event '" + eventName + "': " + e.getMessage(), e);
        }
    }

    /** Built-in chunker on the same prepared inputs the parent split would receive. */
    private static List<SplitFragment> builtinSplitEvent(EventType eventType, String schema,
                                                         Map<String, Object> preparedPayload,
                                                         List<Map<String, Object>> entities)
            throws SplitInvokeException {
        // For audit, only destinationPayload is chunked; the shell taken from the prepared payload
        // is passed along beside it.
        if (eventType == EventType.AUDIT) {
            Map<String, Object> auditShell =
                    ParentSplitOrchestrator.extractAuditShell(preparedPayload);
            Map<String, Object> destPayload = (Map<String, Object>)
                    preparedPayload.get(JFMeltConstants.PAYLOAD_KEY_DESTINATION_PAYLOAD);
            return BuiltinChunker.builtinSplitAudit(auditShell, destPayload);
        }
        // For snowplow, the payload is partitioned into a scalar shell and a composite part, and
        // both go to the chunker with the entities.
        ParentSplitOrchestrator.ScalarShellPartition parts =
                ParentSplitOrchestrator.partitionSnowplowScalarShell(preparedPayload);
        return BuiltinChunker.builtinSplitSnowplow(schema, parts.shell(), parts.composite(), entities);
    }

    /**
     * Enqueue one split fragment; an enqueue failure is logged and wrapped as
     * {@link JFMeltException}.
     */
    private void sendChunk(BufferedEvent chunk, String eventName, String traceId, int chunkIndex) {
        // Any runtime failure is rethrown as JFMeltException carrying the chunk index; chunks
        // already enqueued are left in place.
        try {
            eventSender.sendEvent(chunk);
        } catch (RuntimeException e) {
            log.error("Failed to enqueue chunk: event_name={}, trace_id={}, failed_chunk_index={}",
                    eventName, traceId, chunkIndex, e);
            throw new JFMeltException("failed to enqueue chunk " + chunkIndex
                    + " of event '" + eventName + "'", e);
        }
    }

    /**
     * Chunk assembly: the audit shell is copied per chunk, its event_id is replaced by the
     * chunk's event id and its destinationPayload by the chunk's fragment.
     */
    private static Map<String, Object> mergeAuditShell(Map<String, Object> shell,
                                                       Map<String, Object> fragmentPayload,
                                                       String chunkEventId) {
        // The shell is copied into a new LinkedHashMap, so one shell can be reused for every chunk
        // without being changed, and its key order is kept.
        Map<String, Object> full = new LinkedHashMap<>(shell);
        full.put(JFMeltConstants.PAYLOAD_KEY_EVENT_ID, chunkEventId);
        full.put(JFMeltConstants.PAYLOAD_KEY_DESTINATION_PAYLOAD, fragmentPayload);
        return full;
    }

    /**
     * Log one split fragment with its wire size (-1 when it cannot be measured) and
     * key/entity counts.
     */
    private void logSplitFragment(EventType eventType, String eventName, String traceId,
                                  int index, int total, String schema, Instant createdAt,
                                  Map<String, Object> chunkPayload,
                                  List<Map<String, Object>> chunkEntities) {
        if (eventType == EventType.AUDIT) {
            // Stays -1 when measuring fails; the failure is logged at DEBUG only and never stops
            // the chunk from being sent.
            int payloadBytes = -1;
            try {
                payloadBytes = ParentSplitOrchestrator.wireBytesAudit(chunkPayload);
            } catch (IOException e) {
                log.debug("split fragment size measure failed: event_name={} chunk_index={}: {}",
                        eventName, index, e.getMessage());
            }
            Object eventId = chunkPayload.get(JFMeltConstants.PAYLOAD_KEY_EVENT_ID);
            // Counts top-level keys of the fragment, or 0 when destinationPayload is missing or
            // not a Map.
            int destinationKeys = chunkPayload.get(JFMeltConstants.PAYLOAD_KEY_DESTINATION_PAYLOAD)
                    instanceof Map<?, ?> m ? m.size() : 0;
            log.info("split fragment: event_name={} trace_id={} chunk_index={}/{} "
                            + "event_id={} payload_bytes={} destination_keys={}",
                    eventName, traceId, index, total, eventId, payloadBytes, destinationKeys);
            return;
        }
        int payloadBytes = -1;
        try {
            payloadBytes = ParentSplitOrchestrator.wireBytesSnowplow(
                    schema, chunkPayload, chunkEntities, String.valueOf(createdAt.toEpochMilli()));
        } catch (IOException e) {
            log.debug("split fragment size measure failed: event_name={} chunk_index={}: {}",
                    eventName, index, e.getMessage());
        }
        // A null entity list is reported as 0 entities.
        int entityCount = chunkEntities != null ? chunkEntities.size() : 0;
        log.info("split fragment: event_name={} trace_id={} chunk_index={}/{} "
                        + "payload_bytes={} event_payload_keys={} entities={}",
                eventName, traceId, index, total, payloadBytes, chunkPayload.size(), entityCount);
    }

    /** Deep-copy a nested map so anonymization never mutates the caller's object. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopyMap(Map<String, Object> original) {
        // Recurses into nested Maps and Lists, but every other value is put in by reference.
        // Nested map keys are assumed to be Strings through an unchecked cast.
        Map<String, Object> copy = new HashMap<>(original.size());
        for (Map.Entry<String, Object> entry : original.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                copy.put(entry.getKey(), deepCopyMap((Map<String, Object>) value));
            } else if (value instanceof List) {
                copy.put(entry.getKey(), deepCopyList((List<Object>) value));
            } else {
                copy.put(entry.getKey(), value);
            }
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> deepCopyList(List<Object> original) {
        // Keeps element order and recurses the same way as deepCopyMap, so any mix of nested maps
        // and lists is copied.
        List<Object> copy = new ArrayList<>(original.size());
        for (Object element : original) {
            if (element instanceof Map) {
                copy.add(deepCopyMap((Map<String, Object>) element));
            } else if (element instanceof List) {
                copy.add(deepCopyList((List<Object>) element));
            } else {
                copy.add(element);
            }
        }
        return copy;
    }

    private static List<Map<String, Object>> deepCopyEntities(List<Map<String, Object>> entities) {
        // Each entity map is copied in full, not only its "data" value.
        List<Map<String, Object>> copy = new ArrayList<>(entities.size());
        for (Map<String, Object> entity : entities) {
            copy.add(deepCopyMap(entity));
        }
        return copy;
    }

}
