/*
 * Runs real clients end to end against a local JFBus server and a gRPC schema registry, both
 * started once for the class on free ports. Tests emit, flush, and then read what the bus received
 * per topic. Because the bus is shared across tests, each test gives its client its own service
 * name and filters messages by the key prefix "service.". Tokens come from a provider that records
 * every TokenRequest, so tests can assert on scopes and subjects. Extra registry servers built
 * with failure injection are shut down and the MDC is cleared after each test.
 */
package com.jalrenor.jfmelt.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrenor.jfmelt.client.internal.JFMeltClientBuilder;

import io.github.novacrypto.base58.Base58;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.client5.util.ServicelistLoader;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

import standin.JfbusStandIn;
import standin.SchemaRegistryStandIn;

/** The library's jobs end to end, against the stand-in servers of stubs/ on free local ports. */
class JFMeltClientTest {

    private static final String SCHEMA = "iglu:com.example/page_view/jsonschema/1-0-0";
    private static final String CONTEXT = "iglu:com.example/ctx/jsonschema/1-0-0";
    /**
     * Bound on every flush and on the wait for the background registration retry.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The only audit schema auditBuilder registers. Its hash becomes the schema_version header
     * while registration has not succeeded.
     */
    private static final EventSchema LOGIN = EventSchema.builder()
            .eventName("login").schemaBody(Map.of("type", "object")).build();

    /**
     * The logger the background registration retry writes to; a test attaches a handler here to
     * learn when that retry has finished.
     */
    private static final java.util.logging.Logger registryLog =
            java.util.logging.Logger.getLogger("com.jalrenor.jfmelt.client.internal.SchemaRegistry");

    private static JfbusStandIn bus;
    private static Server registry;

    /**
     * Filled by the provider below; JUnit's per-method instances give each test a fresh list.
     */
    private final List<TokenRequest> tokenRequests = new CopyOnWriteArrayList<>();
    /**
     * Tokens are numbered by mint count so separate mints differ. The 3600 s expiry keeps a token
     * cached for 54 minutes, so a second mint for the same scope means the cache was invalidated.
     */
    private final TokenProvider tokens = request -> {
        tokenRequests.add(request);
        return TokenInfo.builder().token("token-" + tokenRequests.size()).expiresInSeconds(3600).build();
    };
    private final List<Server> extraServers = new ArrayList<>();

    @BeforeAll
    static void startStandIns() throws Exception {
        // Port 0 lets the OS pick a free port; bus.port() and registry.getPort() report it.
        bus = JfbusStandIn.start(0);
        registry = SchemaRegistryStandIn.start(0);
    }

    @AfterAll
    static void stopStandIns() {
        bus.stop();
        registry.shutdownNow();
    }

    @AfterEach
    void cleanUp() {
        // The MDC is thread-local; a tenant left behind by the multi-tenant test would change
        // later tests on this thread.
        MDC.clear();
        extraServers.forEach(Server::shutdownNow);
    }

    // ---- job 1: building a client ----

    @Test
    void jfbusUrlComesFromConfigRouterOrServicelist() throws Exception {
        // Covers the three ways a client finds its JFBus URL: from configuration, from the router
        // host and port, or from the servicelist loader.
        emitAndFlush(builder("viaconfig"), snowplow("e", Map.of("a", 1)));
        emitAndFlush(builder("viarouter").jfbusUrl(null).routerHost("localhost").routerPort(bus.port()),
                snowplow("e", Map.of("a", 1)));
        // An empty configured URL counts as unset, so the loader is consulted.
        JFMeltConfigProperties blankUrl = config();
        blankUrl.setJfbusUrl("");
        emitAndFlush(builder("vialoader").jfbusUrl(null).configProperties(blankUrl)
                .servicelistLoader(loader(Map.of("jfbus", jfbusUrl()))), snowplow("e", Map.of("a", 1)));
        for (String service : List.of("viaconfig", "viarouter", "vialoader")) {
            assertEquals(1, received("snowplow_events", service).size(), service);
        }
        // With no URL in configuration and no jfbus entry in the loader, build fails.
        assertThrows(IllegalStateException.class, () -> builder("noloader").jfbusUrl(null)
                .configProperties(blankUrl).servicelistLoader(loader(Map.of())).build());
    }

    @Test
    void disabledClientIsNoOpAndInvalidSetupsFailTheBuild() {
        // A disabled client accepts even a null request and counts nothing.
        try (JFMeltClient client = builder("off").enabled(false).build()) {
            assertDoesNotThrow(() -> client.emitEvent(null));
            assertEquals(0, client.stats().totalEmitted());
        }
        assertThrows(NullPointerException.class, () -> builder("x").serviceName(null).build());
        assertThrows(NullPointerException.class, () -> builder("x").tokenProvider(null).build());
        // builder("x") already sets a token provider; also setting an access-client provider makes
        // build throw.
        assertThrows(IllegalStateException.class,
                () -> builder("x").accessClientProvider(r -> new org.jfrog.access.client.AccessClientProvider
                        .CreatedToken("t", 60)).build());
        JFMeltConfigProperties bad = config();
        bad.setMaxBatchSize(0);
        assertThrows(IllegalArgumentException.class, () -> builder("x").configProperties(bad).build());
        JFMeltConfigProperties badAudit = config();
        // A multiplier of 0.5 is refused at build; an audit-enabled builder is used here because
        // the retry policy drives schema registration.
        badAudit.setRetryMultiplier(0.5);
        assertThrows(IllegalArgumentException.class,
                () -> auditBuilder("x", registry.getPort()).configProperties(badAudit).build());
    }

    // ---- job 2: Snowplow delivery ----

    @Test
    void snowplowEventArrivesInItsEnvelope() throws Exception {
        List<Map<String, Object>> entities = List.of(Map.of("schema", CONTEXT, "data", Map.of("k", "v")));
        // The padded tenant id arrives trimmed as "t-1".
        emitAndFlush(builder("snow").tenantIdProvider(TenantIdProvider.fixed(" t-1 ")),
                EmitEventRequest.builder().eventType(EventType.SNOWPLOW).eventName("page_view")
                        .schema(SCHEMA).payload(Map.of("page", "/home")).entities(entities).build());

        JfbusStandIn.Received message = single("snowplow_events", "snow");
        // Message keys are serviceName.eventName, which received() relies on.
        assertEquals("snow.page_view", message.key());
        assertEquals("t-1", message.tenantId());
        assertEquals(Map.of("tenant_id", "t-1", "application_id", "snow"), message.headers());
        Map<String, Object> envelope = json(message.payload());
        // Field order matters: it is the layout ParentSplitOrchestrator.wireBytesSnowplow sizes,
        // so sizing and sending must agree.
        assertEquals(List.of("created_at", "schema", "event_payload", "entities"), new ArrayList<>(envelope.keySet()));
        assertTrue(Long.parseLong((String) envelope.get("created_at")) > 0);
        assertEquals(SCHEMA, envelope.get("schema"));
        assertEquals(Map.of("page", "/home"), envelope.get("event_payload"));
        assertEquals(entities, envelope.get("entities"));
        // Snowplow delivery only ever asks for the event-stream scope.
        assertTrue(tokenRequests.stream().allMatch(r -> "internal:event-stream:x".equals(r.scope())));
    }

    // ---- job 3: audit delivery ----

    @Test
    void auditEventIsRegisteredAndDeliveredAndUnknownNamesAreRefused() throws Exception {
        try (JFMeltClient client = auditBuilder("aud", registry.getPort()).build()) {
            client.emitEvent(audit("login", Map.of("user", "u-1", "actor", Map.of("id", "a-1"))));
            assertTrue(client.flush(TIMEOUT));
            // An audit name without a registered schema is refused at emit time, before anything
            // is queued.
            assertThrows(ValidationException.class, () -> client.emitEvent(audit("logout", Map.of("u", 1))));
        }
        JfbusStandIn.Received message = single("events_audit", "aud");
        // Audit messages are addressed to tenant "*" and carry the schema version and full event
        // name in headers.
        assertEquals("*", message.tenantId());
        assertEquals("1", message.headers().get("schema_version"));
        assertEquals("aud.login", message.headers().get("event_name"));
        Map<String, Object> payload = json(message.payload());
        assertEquals(1, payload.get("version"));
        assertNotNull(payload.get("event_id"));
        assertEquals(Map.of("id", "a-1"), payload.get("actor"));
        // The caller's fields other than actor end up under destinationPayload, while actor moves
        // to the top level beside version and event_id.
        assertEquals(Map.of("user", "u-1"), payload.get("destinationPayload"));
        // Registration needs an admin-scope token from the same provider.
        assertTrue(tokenRequests.stream().anyMatch(r -> "applied-permissions/admin".equals(r.scope())));
    }

    // ---- job 4: built-in split ----

    @Test
    void oversizeEventsArriveAsChunksWithinBudget() throws Exception {
        // Three 400,000-character strings are about 1.2 MB, above the 1 MiB bound checked for each
        // audit chunk below.
        Map<String, Object> destination = new HashMap<>();
        for (int i = 0; i < 3; i++) {
            destination.put("blob" + i, "y".repeat(400_000));
        }
        try (JFMeltClient client = auditBuilder("chunk", registry.getPort()).build()) {
            // Five parts of about 45 KB each, roughly 225 KB, above the 140 KiB Snowplow content
            // bound.
            client.emitEvent(snowplow("big", bigPayload(5)));
            client.emitEvent(audit("login", destination));
            assertTrue(client.flush(TIMEOUT));
        }
        List<JfbusStandIn.Received> snowplowChunks = received("snowplow_events", "chunk");
        assertTrue(snowplowChunks.size() > 1);
        Set<String> keys = new HashSet<>();
        for (JfbusStandIn.Received chunk : snowplowChunks) {
            Map<String, Object> eventPayload = (Map<String, Object>) json(chunk.payload()).get("event_payload");
            assertTrue(MAPPER.writeValueAsBytes(eventPayload).length <= 140 * 1024);
            // The scalar shell entry travels in every chunk, as partitionSnowplowScalarShell keeps
            // scalars apart from lists and maps.
            assertEquals("scalar", eventPayload.get("id"));
            keys.addAll(eventPayload.keySet());
        }
        // The union of chunk keys equals the original keys, so no part was lost.
        assertEquals(bigPayload(5).keySet(), keys);

        List<JfbusStandIn.Received> auditChunks = received("events_audit", "chunk");
        assertTrue(auditChunks.size() > 1);
        Set<String> destinationKeys = new HashSet<>();
        for (int i = 0; i < auditChunks.size(); i++) {
            String payload = auditChunks.get(i).payload();
            assertTrue(payload.getBytes(StandardCharsets.UTF_8).length <= 1024 * 1024);
            // Chunk i gets an event_id ending in "_i", keeping the chunks of one event apart and
            // in order.
            assertTrue(((String) json(payload).get("event_id")).endsWith("_" + i));
            destinationKeys.addAll(((Map<String, Object>) json(payload).get("destinationPayload")).keySet());
        }
        assertEquals(destination.keySet(), destinationKeys);
    }

    // ---- job 5: the caller's split function ----

    @Test
    void callerSplitFunctionFragmentsAreSentAndAThrowingOneFallsBack() throws Exception {
        List<SplitEventRequest> requests = new CopyOnWriteArrayList<>();
        // Returns one fragment per list entry and leaves out the scalar "id".
        EventSplitFunction onePartEach = request -> {
            requests.add(request);
            List<SplitFragment> fragments = new ArrayList<>();
            request.getPayload().forEach((key, value) -> {
                if (value instanceof List) {
                    fragments.add(new SplitFragment(Map.of(key, value), null));
                }
            });
            return fragments;
        };
        emitAndFlush(builder("fn").eventSplitFunction(onePartEach), snowplow("big", bigPayload(4)));
        List<JfbusStandIn.Received> chunks = received("snowplow_events", "fn");
        // Four fragments give four messages, each with two keys: its list plus "id", which the
        // client adds back from the shell.
        assertEquals(4, chunks.size());
        for (JfbusStandIn.Received chunk : chunks) {
            assertEquals(2, ((Map<?, ?>) json(chunk.payload()).get("event_payload")).size());
        }
        SplitSizeInfo size = requests.get(0).getSize();
        // The size info shows the splitter why it was called: the content is over its limit.
        assertTrue(size.contentBytes() > size.contentLimit());

        emitAndFlush(builder("fnfail").eventSplitFunction(request -> {
            throw new IllegalStateException("split failed");
        }), snowplow("big", bigPayload(4)));
        // When the caller's function throws, the built-in chunker takes over. Four parts are about
        // 180 KB, more than 140 KiB but small enough for two chunks.
        assertEquals(2, received("snowplow_events", "fnfail").size());
    }

    // ---- job 6: anonymization ----

    @Test
    void namedFieldsArriveAsFingerprintsAndCallerMapIsUnchanged() throws Exception {
        // Mutable caller maps, so the asserts at the end can show the client anonymized a copy.
        Map<String, Object> nested = new HashMap<>(Map.of("email", "b@example.com"));
        Map<String, Object> payload = new HashMap<>(Map.of("email", "a@example.com", "plan", "free", "nested", nested,
                "contact", Map.of("email", List.of("c@example.com"))));
        Map<String, Object> data = new HashMap<>(Map.of("email", "a@example.com"));
        emitAndFlush(builder("anon"), EmitEventRequest.builder().eventType(EventType.SNOWPLOW)
                .eventName("signup").schema(SCHEMA).payload(payload)
                .entities(List.of(Map.of("schema", CONTEXT, "data", data)))
                .anonymizeFieldKeys(List.of("email")).build());

        Map<String, Object> envelope = json(single("snowplow_events", "anon").payload());
        Map<String, Object> sent = (Map<String, Object>) envelope.get("event_payload");
        assertEquals(fingerprint("a@example.com"), sent.get("email"));
        assertEquals(fingerprint("b@example.com"), ((Map<?, ?>) sent.get("nested")).get("email"));
        // A non-string value is fingerprinted from its JSON text, here the one-element list.
        assertEquals(fingerprint("[\"c@example.com\"]"), ((Map<?, ?>) sent.get("contact")).get("email"));
        assertEquals("free", sent.get("plan"));
        Map<?, ?> entity = ((List<Map<?, ?>>) envelope.get("entities")).get(0);
        // Entity data is anonymized by the same field names as the payload.
        assertEquals(fingerprint("a@example.com"), ((Map<?, ?>) entity.get("data")).get("email"));
        // The caller's maps, nested ones included, keep their original values.
        assertEquals("a@example.com", payload.get("email"));
        assertEquals("b@example.com", nested.get("email"));
        assertEquals("a@example.com", data.get("email"));
    }

    // ---- job 7: tenants ----

    @Test
    void singleTenantFallsBackToTheDefaultTenant() throws Exception {
        // With no tenant, both the bus tenant and the tenant_id header use the default tenant id.
        emitAndFlush(builder("notenant").tenantIdProvider(TenantIdProvider.noop()), snowplow("e", Map.of("a", 1)));
        JfbusStandIn.Received message = single("snowplow_events", "notenant");
        assertEquals("default-tenant-id", message.tenantId());
        assertEquals("default-tenant-id", message.headers().get("tenant_id"));
    }

    @Test
    void multiTenantModeNeedsTheMdcTenantAndCarriesTheMetaTenant() throws Exception {
        List<String> grpcTenants = new CopyOnWriteArrayList<>();
        Server server = registryWith(new ArrayDeque<>(), grpcTenants, new AtomicInteger());
        // Multi-tenant mode with "meta-1" as the meta-tenant, against a registry that records the
        // x-tenant-id header.
        try (JFMeltClient client = auditBuilder("multi", server.getPort()).multiTenant(true, "meta-1").build()) {
            // In multi-tenant mode an emit without a tenant in the MDC is refused.
            assertThrows(ValidationException.class, () -> client.emitEvent(snowplow("e", Map.of("a", 1))));
            MDC.put(JFMeltClient.MDC_TENANT_ID, "cust-9");
            client.emitEvent(snowplow("e", Map.of("a", 1)));
            client.emitEvent(audit("login", Map.of("user", "u")));
            assertTrue(client.flush(TIMEOUT));
        }
        JfbusStandIn.Received message = single("snowplow_events", "multi");
        // The bus tenant becomes "*" and the customer tenant from the MDC rides in the tenant_id
        // header.
        assertEquals("*", message.tenantId());
        assertEquals("cust-9", message.headers().get("tenant_id"));
        assertEquals("cust-9", single("events_audit", "multi").headers().get("tenant_id"));
        // One registry call was made, carrying the meta-tenant in its header.
        assertEquals(List.of("meta-1"), grpcTenants);
        // Event-stream tokens name the meta-tenant as their subject.
        assertTrue(tokenRequests.stream().anyMatch(r -> r.scope().equals("internal:event-stream:x")
                && "meta-1".equals(r.subject())));
    }

    // ---- job 8: lifecycle ----

    @Test
    void lifecycleAndFailingTransportIsRetriedThenDropped() throws Exception {
        JFMeltClient client = builder("life").build();
        assertTrue(client.isReady());
        client.emitEvent(snowplow("e", Map.of("a", 1)));
        // An emit only queues; nothing is sent until flush.
        assertEquals(1, client.stats().pendingCount());
        assertTrue(client.flush(TIMEOUT));
        BufferStats stats = client.stats();
        assertEquals(List.of(0L, 1L, 1L, 0L), List.of(stats.pendingCount(), stats.sentCount(),
                stats.totalEmitted(), stats.droppedCount()));
        assertNotNull(stats.lastFlushTime());
        client.shutdown();
        assertFalse(client.isReady());
        // A shut-down client refuses emits with JFMeltException.
        assertThrows(JFMeltException.class, () -> client.emitEvent(snowplow("e", Map.of("a", 1))));

        AtomicInteger attempts = new AtomicInteger();
        JFMeltConfigProperties retrying = config();
        // Two retries mean three delivery attempts in all.
        retrying.setMaxRetries(2);
        // A zero backoff keeps the three attempts immediate.
        retrying.setRetryBackoffSecs(0);
        // The eventing facade replaces the HTTP transport; this one fails on every call.
        try (JFMeltClient failing = builder("fail").configProperties(retrying).eventingFacade((messages, topic) -> {
            attempts.incrementAndGet();
            throw new IllegalStateException("bus down");
        }).build()) {
            failing.emitEvent(snowplow("e", Map.of("a", 1)));
            // flush returns true once the queue is settled, even though the event was dropped.
            assertTrue(failing.flush(TIMEOUT));
            assertEquals(3, attempts.get());
            assertEquals(1, failing.stats().droppedCount());
            assertEquals(0, failing.stats().sentCount());
        }
    }

    // ---- job 9: schema-registration resilience ----

    @Test
    void transientAndUnauthenticatedRegistrationFailuresAreRetried() throws Exception {
        // The first registry call fails as UNAVAILABLE, the second as UNAUTHENTICATED, and the
        // third reaches the service.
        Deque<Status> failures = new ArrayDeque<>(List.of(Status.UNAVAILABLE, Status.UNAUTHENTICATED));
        AtomicInteger calls = new AtomicInteger();
        Server server = registryWith(failures, new CopyOnWriteArrayList<>(), calls);
        JFMeltConfigProperties retrying = config();
        retrying.setRetryBackoffSecs(0);
        try (JFMeltClient client = auditBuilder("resil", server.getPort()).configProperties(retrying).build()) {
            client.emitEvent(audit("login", Map.of("user", "u")));
            assertTrue(client.flush(TIMEOUT));
        }
        assertEquals(3, calls.get());
        // UNAVAILABLE reuses the cached admin token, while UNAUTHENTICATED forces a fresh mint, so
        // two admin-scope mints occur in all.
        assertEquals(2, tokenRequests.stream().filter(r -> r.scope().equals("applied-permissions/admin")).count());
        assertEquals("1", single("events_audit", "resil").headers().get("schema_version"));
    }

    @Test
    void failedRegistrationIsParkedAndRegisteredLaterInTheBackground() throws Exception {
        // Takes a free port and closes it, so nothing listens there until the registry is started
        // on it later.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        JFMeltConfigProperties noRetries = config();
        // A budget of 0 still allows the single attempt RetryPolicy guarantees, so the failure is
        // parked with no retry.
        noRetries.setMaxRetries(0);
        try (JFMeltClient client = auditBuilder("parked", port).configProperties(noRetries)
                .schemaRegistrationRetryIntervalSecs(1).build()) {
            client.emitEvent(audit("login", Map.of("user", "u")));
            assertTrue(client.flush(TIMEOUT));
            JfbusStandIn.Received unregistered = single("events_audit", "parked");
            // Before registration succeeds, the schema hash is sent as schema_version and the
            // payload version is 0.
            assertEquals(LOGIN.getSchemaHash(), unregistered.headers().get("schema_version"));
            assertEquals(0, json(unregistered.payload()).get("version"));

            // The background retry logs its outcome after caching it; wait for that, not for the call.
            CountDownLatch retried = new CountDownLatch(1);
            Handler onRetry = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    // Matches the success message for one of one parked schema.
                    if (record.getMessage().startsWith("Bulk schema registration retry: 1/1 succeeded")) {
                        retried.countDown();
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            registryLog.addHandler(onRetry);
            try {
                AtomicInteger calls = new AtomicInteger();
                // Starting the registry on the reserved port lets the background retry succeed.
                registryWith(new ArrayDeque<>(), new CopyOnWriteArrayList<>(), calls, port);
                assertTrue(retried.await(TIMEOUT.toSeconds(), TimeUnit.SECONDS));
                // The background retry was the only registry call.
                assertEquals(1, calls.get());
                client.emitEvent(audit("login", Map.of("user", "u")));
                assertTrue(client.flush(TIMEOUT));
                // Still one call: the second emit uses the now-cached registration.
                assertEquals(1, calls.get());
                assertEquals("1", received("events_audit", "parked").get(1).headers().get("schema_version"));
            } finally {
                // The logger is static and shared, so the handler must not outlive this test.
                registryLog.removeHandler(onRetry);
            }
        }
    }

    // ---- job 10: schema hash ----

    @Test
    void schemaHashIgnoresKeyOrderButNotContent() {
        // The two maps hold the same content, with keys inserted in opposite orders, at both
        // levels.
        Map<String, Object> ordered = new LinkedHashMap<>();
        ordered.put("type", "object");
        ordered.put("properties", Map.of("b", 1, "a", 2));
        Map<String, Object> reversed = new LinkedHashMap<>();
        reversed.put("properties", Map.of("a", 2, "b", 1));
        reversed.put("type", "object");
        String hash = EventSchema.builder().eventName("e").schemaBody(ordered).build().getSchemaHash();
        assertEquals(hash, EventSchema.builder().eventName("e").schemaBody(reversed).build().getSchemaHash());
        // The hash is 64 characters long, and a different body gives a different one.
        assertEquals(64, hash.length());
        assertNotEquals(hash, EventSchema.builder().eventName("e")
                .schemaBody(Map.of("type", "array")).build().getSchemaHash());
    }

    // ---- helpers ----

    private static JFMeltConfigProperties config() {
        JFMeltConfigProperties config = new JFMeltConfigProperties();
        config.setEnableAudit(true);
        return config;
    }

    private JFMeltClientBuilder builder(String service) {
        // A unique service name per test keeps this client's messages apart on the shared bus.
        return JFMeltClient.builder().serviceName(service).serviceId(service + "-1")
                .configProperties(config()).tokenProvider(tokens).jfbusUrl(jfbusUrl());
    }

    private JFMeltClientBuilder auditBuilder(String service, int registryPort) {
        return builder(service).backendEndpoint("grpc://localhost:" + registryPort).eventSchemas(List.of(LOGIN));
    }

    private static String jfbusUrl() {
        return "http://localhost:" + bus.port() + "/jfbus";
    }

    /**
     * Only the names in the map are known services; any other name reports false.
     */
    private static ServicelistLoader loader(Map<String, String> urls) {
        return new ServicelistLoader() {
            @Override
            public boolean hasService(String name) {
                return urls.containsKey(name);
            }

            @Override
            public String getUrl(String name) {
                return urls.get(name);
            }
        };
    }

    private Server registryWith(Deque<Status> failures, List<String> tenants, AtomicInteger calls) throws Exception {
        return registryWith(failures, tenants, calls, 0);
    }

    /** The registry stand-in behind an interceptor that counts calls, records the tenant header and fails first. */
    private Server registryWith(Deque<Status> failures, List<String> tenants, AtomicInteger calls, int port)
            throws Exception {
        Metadata.Key<String> tenantKey = Metadata.Key.of("x-tenant-id", Metadata.ASCII_STRING_MARSHALLER);
        ServerInterceptor interceptor = new ServerInterceptor() {
            @Override
            public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
                    ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
                // Each call is counted and its tenant header recorded, even when the call is then
                // failed.
                calls.incrementAndGet();
                tenants.add(headers.get(tenantKey));
                // Queued failures are used in order, one per call. Closing the call and returning
                // an empty listener ends it without reaching the service.
                Status failure = failures.poll();
                if (failure != null) {
                    call.close(failure, new Metadata());
                    return new ServerCall.Listener<>() {};
                }
                return next.startCall(call, headers);
            }
        };
        // Port 0 picks a free port; a given port lets the registry start late on the address the
        // client already targets.
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port))
                .addService(ServerInterceptors.intercept(SchemaRegistryStandIn.service(), interceptor))
                .build().start();
        // Tracked so cleanUp shuts it down after the test.
        extraServers.add(server);
        return server;
    }

    private static void emitAndFlush(JFMeltClientBuilder builder, EmitEventRequest request) {
        try (JFMeltClient client = builder.build()) {
            client.emitEvent(request);
            assertTrue(client.flush(TIMEOUT));
        }
    }

    private static EmitEventRequest snowplow(String name, Map<String, Object> payload) {
        return EmitEventRequest.builder().eventType(EventType.SNOWPLOW).eventName(name)
                .schema(SCHEMA).payload(payload).build();
    }

    private static EmitEventRequest audit(String name, Map<String, Object> payload) {
        return EmitEventRequest.builder().eventType(EventType.AUDIT).eventName(name).payload(payload).build();
    }

    /** A scalar "id" and the given number of ~45 KiB lists: over the 140 KiB content budget from 4 on. */
    private static Map<String, Object> bigPayload(int parts) {
        Map<String, Object> payload = new HashMap<>(Map.of("id", "scalar"));
        for (int i = 0; i < parts; i++) {
            // Each row is 72 characters, about 75 bytes as JSON, so 600 rows make about 45,000
            // bytes. That puts three parts under 140 KiB (143,360) and four above.
            payload.put("part" + i, Collections.nCopies(600, "row " + i + " " + "x".repeat(66)));
        }
        return payload;
    }

    private static List<JfbusStandIn.Received> received(String topic, String service) {
        // Filtering on the prefix including the dot keeps "fn" from matching "fnfail" messages.
        return bus.received(topic).stream().filter(r -> r.key().startsWith(service + ".")).toList();
    }

    private static JfbusStandIn.Received single(String topic, String service) {
        List<JfbusStandIn.Received> messages = received(topic, service);
        assertEquals(1, messages.size());
        return messages.get(0);
    }

    private static Map<String, Object> json(String text) throws Exception {
        // Jackson decodes small JSON integers as Integer, so values like version compare equal to
        // int literals.
        return MAPPER.readValue(text, Map.class);
    }

    private static String fingerprint(String value) throws Exception {
        // The expected form of an anonymized value: the SHA-256 digest of its UTF-8 bytes,
        // Base58-encoded.
        return Base58.base58Encode(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8)));
    }
}
