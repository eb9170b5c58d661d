/*
 * Registers event schemas with the RPC service and returns the version the server reports for each
 * event. Both registration methods turn their inputs into protobuf items, converting schema maps
 * with toStruct, and then share callRegisterEvent. That method opens one channel lazily and sends
 * the request through a fresh blocking stub carrying the tenant-id interceptor, call credentials
 * and a deadline. On UNAUTHENTICATED it invalidates the token and retries once. The endpoint is
 * split at construction into a target and a TLS flag for the channel factory, and close() sets the
 * closed flag and shuts the channel down, after which registration throws IllegalStateException.
 */
package com.jalrenor.jfmelt.client.internal;

import com.google.protobuf.ListValue;
import com.google.protobuf.NullValue;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.jalrenor.jfmelt.v1.schema.EventServiceGrpc;
import com.jalrenor.jfmelt.v1.schema.Schemamanager;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC client for JFMelt's RegisterEvent RPC.
 *
 * Each call carries the access-token call credentials and a tenant-id
 * interceptor built from the supplied tenant-id supplier.
 *
 * <h3>Threading</h3>
 * All public methods are safe to call from multiple threads. The underlying
 * gRPC {@link ManagedChannel} is created lazily on first call and reused.
 *
 * <h3>After {@link #close()}</h3>
 * After {@link #close()} the client must not be used; registration calls throw
 * {@link IllegalStateException}. Construct a new {@code JFMeltGrpcClientImpl}
 * for a fresh channel.
 */
final class JFMeltGrpcClientImpl implements SchemaRegistryClient {

    private static final Logger log = LoggerFactory.getLogger(JFMeltGrpcClientImpl.class);

    /**
     * Used by the short constructor, 30 seconds, and applied per attempt, so a call retried after
     * UNAUTHENTICATED can take up to about twice this long.
     */
    static final long DEFAULT_CALL_TIMEOUT_MS = 30_000;
    /**
     * Shared empty Struct: it is sent as the destination config of every item and returned by
     * toStruct for a null or empty schema map.
     */
    private static final Struct EMPTY_STRUCT = Struct.getDefaultInstance();

    /** Creates the {@link ManagedChannel} for a target and TLS setting. */
    @FunctionalInterface
    interface ManagedChannelFactory {
        /**
         * Returns the channel used by every call; the default is buildManagedChannel.
         */
        ManagedChannel create(String target, boolean useTls);
    }

    private final String target;                  // host:port for ManagedChannelBuilder.forTarget
    private final boolean useTls;
    private final AccessGrpcCallCredentials credentials;
    private final TenantIdClientInterceptor tenantIdInterceptor;
    private final long callTimeoutMs;
    private final ManagedChannelFactory channelFactory;

    /**
     * Volatile so the lock-free fast path in getOrCreateChannel sees a channel published inside
     * its synchronized block; closed is read without the lock in callRegisterEvent for the same
     * reason.
     */
    private volatile ManagedChannel channel;
    private volatile boolean closed;

    JFMeltGrpcClientImpl(
            String managementEndpoint,
            AccessGrpcCallCredentials credentials,
            Supplier<String> metaTenantIdSupplier) {
        // Delegates with the 30 s default deadline and buildManagedChannel as the factory.
        this(managementEndpoint, credentials, metaTenantIdSupplier, DEFAULT_CALL_TIMEOUT_MS, JFMeltGrpcClientImpl::buildManagedChannel);
    }

    /** Constructor that accepts a call timeout and a ManagedChannel factory. */
    JFMeltGrpcClientImpl(
            String managementEndpoint,
            AccessGrpcCallCredentials credentials,
            Supplier<String> metaTenantIdSupplier,
            long callTimeoutMs,
            ManagedChannelFactory channelFactory) {
        if (managementEndpoint == null || managementEndpoint.isBlank()) {
            throw new IllegalArgumentException("endpoint must not be blank");
        }
        if (callTimeoutMs <= 0) {
            throw new IllegalArgumentException("callTimeoutMs must be > 0, got " + callTimeoutMs);
        }
        this.credentials = Objects.requireNonNull(credentials, "credentials is required");
        // The supplier is handed to the interceptor as given; it is not null-checked here.
        this.tenantIdInterceptor = new TenantIdClientInterceptor(metaTenantIdSupplier);
        this.callTimeoutMs = callTimeoutMs;
        this.channelFactory = Objects.requireNonNull(channelFactory, "channelFactory is required");

        this.target = parseTarget(managementEndpoint);
        this.useTls = endpointUsesTls(managementEndpoint);
    }

    @Override
    public RegisterEventResult registerEvent(
            String serviceName,
            String eventName,
            Map<String, Object> schemaBody,
            String schemaHash,
            String eventTypeMarker) throws Exception {
        // Sends a single-item request; the first result is taken without matching its event name.
        Schemamanager.RegisterEventItem item = buildItem(serviceName, eventName, schemaBody, schemaHash);
        Schemamanager.RegisterEventResponse response = callRegisterEvent(
                Collections.singletonList(item), serviceName + "/" + eventName);
        // An empty response is an error here, whereas registerEvents just returns a map with fewer
        // entries.
        if (response.getResultsCount() == 0) {
            throw new IllegalStateException(
                    "RegisterEvent returned no results for " + serviceName + "/" + eventName);
        }
        Schemamanager.RegisterEventResponseItem result = response.getResults(0);
        log.debug("RegisterEvent succeeded for {}/{} → version={}",
                serviceName, eventName, result.getVersion());
        // The marker is never sent to the server; it is echoed back from the argument.
        return new RegisterEventResult(result.getVersion(), eventTypeMarker);
    }

    @Override
    public Map<String, RegisterEventResult> registerEvents(List<RegistrationItem> regItems)
            throws Exception {
        // Returns before the closed check, so an empty list succeeds even after close() and never
        // creates a channel.
        if (regItems == null || regItems.isEmpty()) {
            return Collections.emptyMap();
        }
        List<Schemamanager.RegisterEventItem> items = new ArrayList<>(regItems.size());
        // Keyed by event name only, with null stored as "", so when two items share a name the
        // later marker wins.
        Map<String, String> markerByEvent = new LinkedHashMap<>();
        for (RegistrationItem it : regItems) {
            items.add(buildItem(it.serviceName(), it.eventName(), it.schemaBody(), it.schemaHash()));
            markerByEvent.put(nullSafe(it.eventName()), nullSafe(it.eventTypeMarker()));
        }

        // All items travel in one request, so a single gRPC failure fails the whole batch.
        Schemamanager.RegisterEventResponse response = callRegisterEvent(items, regItems.size() + " event(s)");

        // Results are keyed by the event name the server returns. A repeated name keeps the last
        // version, and a name absent from the request gets marker "". The map can hold fewer
        // entries than were sent.
        Map<String, RegisterEventResult> out = new LinkedHashMap<>();
        for (Schemamanager.RegisterEventResponseItem result : response.getResultsList()) {
            String evt = result.getEventName();
            out.put(evt, new RegisterEventResult(result.getVersion(),
                    markerByEvent.getOrDefault(evt, "")));
        }
        log.debug("Bulk RegisterEvent for {} item(s) → {} result(s)",
                regItems.size(), out.size());
        return out;
    }

    /**
     * Send a RegisterEvent request, retrying once after invalidating the cached
     * token on {@code UNAUTHENTICATED}. Other gRPC failures propagate to the caller.
     */
    private Schemamanager.RegisterEventResponse callRegisterEvent(
            List<Schemamanager.RegisterEventItem> items, String forLog) throws Exception {
        // Checked before the channel is touched; getOrCreateChannel checks again under the lock.
        if (closed) {
            throw new IllegalStateException(
                    "JFMeltGrpcClient is closed; cannot register " + forLog);
        }
        ManagedChannel ch = getOrCreateChannel();
        // Built once so the retry sends exactly the same request.
        Schemamanager.RegisterEventRequest request = Schemamanager.RegisterEventRequest.newBuilder()
                .addAllEvents(items)
                .build();
        try {
            return invokeRegisterEvent(ch, request);
        } catch (StatusRuntimeException sre) {
            // Only UNAUTHENTICATED is retried, and only once, after the cached token is
            // invalidated; a second failure with any code is logged and rethrown.
            if (sre.getStatus().getCode() == Status.Code.UNAUTHENTICATED) {
                log.warn("RegisterEvent got UNAUTHENTICATED for {}; invalidating "
                        + "token cache and retrying once", forLog);
                credentials.invalidateToken();
                try {
                    return invokeRegisterEvent(ch, request);
                } catch (StatusRuntimeException retry) {
                    log.warn("RegisterEvent retry after UNAUTHENTICATED failed for {}: code={} description={}",
                            forLog, retry.getStatus().getCode(), retry.getStatus().getDescription());
                    throw retry;
                }
            }
            // Any other status is logged with its code and description and rethrown unchanged;
            // non-gRPC exceptions pass through without this log.
            log.warn("RegisterEvent gRPC failure for {}: code={} description={}",
                    forLog, sre.getStatus().getCode(), sre.getStatus().getDescription());
            throw sre;
        }
    }

    private Schemamanager.RegisterEventResponse invokeRegisterEvent(
            ManagedChannel ch, Schemamanager.RegisterEventRequest request) {
        // A new stub per attempt gives each attempt its own deadline counted from now; the
        // interceptor and credentials are attached here rather than on the channel.
        EventServiceGrpc.EventServiceBlockingStub stub = EventServiceGrpc.newBlockingStub(ch)
                .withInterceptors(tenantIdInterceptor)
                .withCallCredentials(credentials)
                .withDeadlineAfter(callTimeoutMs, TimeUnit.MILLISECONDS);
        return stub.registerEvent(request);
    }

    private static Schemamanager.RegisterEventItem buildItem(
            String serviceName,
            String eventName,
            Map<String, Object> schemaBody,
            String schemaHash) {
        // Null strings become "" because protobuf string setters reject null.
        return Schemamanager.RegisterEventItem.newBuilder()
                .setEventName(nullSafe(eventName))
                .setServiceName(nullSafe(serviceName))
                .setSchema(toStruct(schemaBody))
                .setDestinationConfig(EMPTY_STRUCT)
                .setSchemaHash(nullSafe(schemaHash))
                .build();
    }

    /**
     * Shutdown the underlying gRPC channel. Idempotent.
     */
    @Override
    public synchronized void close() {
        // Holds the same lock as channel creation, so once closed is set no new channel is made; a
        // second call returns at once.
        if (closed) {
            return;
        }
        closed = true;
        ManagedChannel ch = this.channel;
        // No call ever created a channel, so there is nothing to shut down.
        if (ch == null) {
            return;
        }
        // Graceful shutdown first, waiting 2 s. If that times out, shutdownNow is called and the
        // code waits 1 s more, so the warning appears after 3 s at most.
        ch.shutdown();
        try {
            if (!ch.awaitTermination(2, TimeUnit.SECONDS)) {
                ch.shutdownNow();
                if (!ch.awaitTermination(1, TimeUnit.SECONDS)) {
                    log.warn("JFMeltGrpcClient channel did not terminate within 3s of close");
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and forces shutdown without waiting any further.
            Thread.currentThread().interrupt();
            ch.shutdownNow();
        }
    }

    /**
     * Double-checked locking: a volatile read on the fast path, then, under the lock, the closed
     * check and a re-read so that concurrent first calls create only one channel.
     */
    private ManagedChannel getOrCreateChannel() {
        ManagedChannel ch = this.channel;
        if (ch != null) {
            return ch;
        }
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("JFMeltGrpcClient is closed");
            }
            ch = this.channel;
            if (ch == null) {
                ch = channelFactory.create(target, useTls);
                this.channel = ch;
                log.debug("Created gRPC channel to {} (tls={})", target, useTls);
            }
            return ch;
        }
    }

    static ManagedChannel buildManagedChannel(String target, boolean useTls) {
        ManagedChannelBuilder<?> builder = ManagedChannelBuilder.forTarget(target);
        if (!useTls) {
            // Without TLS the channel is plaintext; otherwise the builder's default transport
            // security applies.
            builder.usePlaintext();
        }
        // No interceptors here: the call credentials and tenant-id interceptor
        // are attached per call in invokeRegisterEvent.
        return builder.build();
    }

    /** Strip scheme + trailing slashes. {@code ManagedChannelBuilder.forTarget} doesn't accept URIs. */
    static String parseTarget(String endpoint) {
        String s = endpoint.trim();
        for (String prefix : new String[] {"grpcs://", "grpc://", "https://", "http://"}) {
            if (s.regionMatches(true, 0, prefix, 0, prefix.length())) {
                s = s.substring(prefix.length());
                break;
            }
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.isEmpty()) {
            throw new IllegalArgumentException("Endpoint resolved to empty target after stripping scheme");
        }
        return s;
    }

    /** True only for https:// and grpcs:// endpoints. */
    static boolean endpointUsesTls(String endpoint) {
        String s = endpoint.trim().toLowerCase();
        return s.startsWith("https://") || s.startsWith("grpcs://");
    }

    /**
     * Convert a {@code Map<String,Object>} to a protobuf {@link Struct}. Walks
     * nested maps, iterables, arrays and scalars. Entries with null keys are
     * skipped; nested map keys are coerced to strings; null values become
     * {@code null_value}; arbitrary objects fall back to their {@code toString()}.
     */
    static Struct toStruct(Map<String, Object> map) {
        // A null or empty map yields the shared empty Struct rather than a new one.
        if (map == null || map.isEmpty()) {
            return EMPTY_STRUCT;
        }
        Struct.Builder builder = Struct.newBuilder();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String k = e.getKey();
            if (k == null) continue;
            builder.putFields(k, toValue(e.getValue()));
        }
        return builder.build();
    }

    /**
     * Numbers go through doubleValue, so longs beyond 2^53 lose precision: 9007199254740993
     * becomes 9007199254740992.0.
     */
    private static Value toValue(Object v) {
        if (v == null) {
            return Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build();
        }
        if (v instanceof Boolean) {
            return Value.newBuilder().setBoolValue((Boolean) v).build();
        }
        if (v instanceof Number) {
            return Value.newBuilder().setNumberValue(((Number) v).doubleValue()).build();
        }
        if (v instanceof CharSequence) {
            return Value.newBuilder().setStringValue(v.toString()).build();
        }
        if (v instanceof Map<?, ?>) {
            Struct.Builder sb = Struct.newBuilder();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (e.getKey() == null) continue;
                // Keys are converted with String.valueOf, so an Integer key 1 becomes "1"; two
                // keys with the same string form keep the later value.
                sb.putFields(String.valueOf(e.getKey()), toValue(e.getValue()));
            }
            return Value.newBuilder().setStructValue(sb.build()).build();
        }
        if (v instanceof Iterable<?>) {
            ListValue.Builder lb = ListValue.newBuilder();
            for (Object item : (Iterable<?>) v) {
                lb.addValues(toValue(item));
            }
            return Value.newBuilder().setListValue(lb.build()).build();
        }
        // Arrays, including primitive ones, are read reflectively, and Array.get boxes each
        // element, so int[]{1,2} becomes the list [1.0, 2.0].
        if (v.getClass().isArray()) {
            ListValue.Builder lb = ListValue.newBuilder();
            int len = Array.getLength(v);
            for (int i = 0; i < len; i++) {
                lb.addValues(toValue(Array.get(v, i)));
            }
            return Value.newBuilder().setListValue(lb.build()).build();
        }
        // Anything else, such as an enum, is sent as its toString() text.
        return Value.newBuilder().setStringValue(v.toString()).build();
    }

    /**
     * Maps null to "", both for proto string fields and for the marker lookup keys.
     */
    private static String nullSafe(String s) { return s == null ? "" : s; }
}
