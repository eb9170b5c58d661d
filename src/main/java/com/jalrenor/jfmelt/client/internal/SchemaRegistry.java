package com.jalrenor.jfmelt.client.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-client wrapper around {@link SchemaRegistryClient} that deduplicates
 * {@code registerEvent} calls per unique {@code (service, eventName,
 * schemaHash)} tuple by caching the resolved registration.
 *
 * <h3>Why it exists</h3>
 * An audit bus client sends an event envelope that includes the registered
 * schema's version. The version is resolved by the server's
 * {@code RegisterEvent} RPC. Without dedup, every event produced during a hot
 * loop would hit the registry RPC. Client-side caching collapses this to a
 * one-time cost per unique schema.
 *
 * <h3>What the cache key is</h3>
 * {@code (serviceName, eventName)} as the map key; {@code schemaHash} as the
 * hash value. When a caller comes in with a different hash for the same key,
 * the cache entry is overwritten (schema changed → re-register).
 * <br>
 * The naive {@code service::event::hash} composite string would conflate
 * "foo::bar" / "baz" with "foo" / "bar::baz" — we use a Java record to keep
 * the parts distinct without any special separator handling.
 *
 * <h3>Concurrency</h3>
 * Single-flight per {@code SchemaKey}. The first caller to {@code getOrRegister}
 * for a new key claims it in {@code inFlight} via
 * {@link ConcurrentHashMap#putIfAbsent}. Other concurrent callers for
 * the same key wait on that future instead of issuing duplicate RPCs. On
 * hash-change (stale entry in cache), the in-flight path is also used so a
 * burst of events using the new hash only fires one re-register.
 *
 * <h3>Failure handling</h3>
 * {@link #getOrRegister} returns a sentinel {@link RegisteredSchema}{@code (v=0)}
 * on failure rather than throwing.
 * <br>
 * Failed {@code SchemaKey}s are also recorded in {@link #failedSchemas} so a
 * background retry scheduler ({@code SchemaRetryScheduler}) can re-attempt
 * registration periodically — the scheduler calls the package-private
 * {@link #retryFailedSchemasBulk()} on its own timer.
 *
 * <h3>Bulk retry path</h3>
 * {@link #retryFailedSchemasBulk()} snapshots {@link #failedSchemas} and issues
 * a single {@link SchemaRegistryClient#registerEvents(List)} call covering
 * every parked schema. On success the resolved versions are loaded into
 * {@link #cache} and the corresponding {@link #failedSchemas} entries are
 * cleared. Failures (transport error, partial result) leave parked entries
 * in place for the next cycle.
 *
 * <h3>Lifecycle</h3>
 * After {@link #close()}, further {@link #getOrRegister} calls return the
 * sentinel immediately. In-flight futures are completed exceptionally so
 * waiters unblock, and the cache and parked entries are cleared.
 */
final class SchemaRegistry implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SchemaRegistry.class);

    private final SchemaRegistryClient client;
    private final RetryPolicy retryPolicy;
    /**
     * One entry per (service, event); a successful registration with a new hash replaces the old
     * one.
     */
    private final ConcurrentHashMap<SchemaKey, RegisteredSchema> cache = new ConcurrentHashMap<>();
    /**
     * At most one future per key. The thread that wins putIfAbsent owns it and removes it in
     * performRegistration's finally block.
     */
    private final ConcurrentHashMap<SchemaKey, CompletableFuture<RegisteredSchema>> inFlight = new ConcurrentHashMap<>();
    /**
     * At most one parked failure per key; a later failure for the same key replaces the earlier
     * body, hash and marker.
     */
    private final ConcurrentHashMap<SchemaKey, FailedSchema> failedSchemas = new ConcurrentHashMap<>();
    /**
     * Only ever moves from false to true.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    SchemaRegistry(SchemaRegistryClient client) {
        this(client, RetryPolicy.noRetry());
    }

    /**
     * Wires a {@link RetryPolicy}. Within {@link #getOrRegister},
     * a retryable failure on the gRPC {@code registerEvent} call (UNAVAILABLE,
     * DEADLINE_EXCEEDED, RESOURCE_EXHAUSTED, INTERNAL, UNKNOWN, IOException) is
     * retried for up to {@code maxAttempts} total attempts with the policy's
     * backoff between attempts. Non-retryable failures (PERMISSION_DENIED,
     * UNAUTHENTICATED, INVALID_ARGUMENT, NOT_FOUND, etc.) are surfaced
     * immediately without retry — they won't get better with the next call,
     * so we shouldn't waste the budget.
     */
    SchemaRegistry(SchemaRegistryClient client, RetryPolicy retryPolicy) {
        this.client = Objects.requireNonNull(client, "client is required");
        this.retryPolicy = Objects.requireNonNull(retryPolicy, "retryPolicy is required");
    }

    /**
     * Returns a {@link RegisteredSchema} for the given {@code (serviceName,
     * eventName, schemaHash)} triple. On cache hit + hash match, returns the
     * cached entry immediately (no RPC). On miss or hash drift, registers
     * (or joins an in-flight registration) and waits.
     *
     * <p>Returns {@link RegisteredSchema} with {@code version=0} on registration
     * failure. Callers should treat 0 as "unresolved". Failed schemas are also
     * parked in {@link #failedSchemas} so {@link #retryFailedSchemasBulk()} can
     * pick them up in the background.
     */
    RegisteredSchema getOrRegister(String serviceName, String eventName,
                                   Map<String, Object> schemaBody, String schemaHash,
                                   String eventTypeMarker) {
        // After close, no cache lookup and no RPC: the caller gets version 0 with its own hash.
        if (closed.get()) {
            return sentinel(schemaHash);
        }
        // The hash is not part of the key, so a (service, event) pair holds only one hash at a
        // time.
        SchemaKey key = new SchemaKey(serviceName, eventName);
        RegisteredSchema cached = cache.get(key);
        // A hit needs exact hash equality; any other hash treats the entry as stale.
        if (cached != null && cached.hash().equals(schemaHash)) {
            return cached;
        }
        // Either miss or stale hash. Log the stale case explicitly.
        if (cached != null) {
            log.info("Schema hash changed for {}; re-registering (old={} new={})",
                    key, cached.hash(), schemaHash);
        }

        // Another thread may already be registering this key. Use a new future
        // only when we win the putIfAbsent race; otherwise wait on the
        // existing one. We deliberately do NOT remove the inFlight entry
        // here on failure — the completer (winner) is responsible for
        // removing it after cache.put so late arrivals never miss both
        // structures and duplicate the RPC.
        CompletableFuture<RegisteredSchema> myFuture = new CompletableFuture<>();
        // putIfAbsent is atomic, so exactly one caller per key gets null and becomes the owner. A
        // losing caller drops myFuture unused.
        CompletableFuture<RegisteredSchema> existing = inFlight.putIfAbsent(key, myFuture);
        if (existing != null) {
            // A joiner never starts its own RPC, even when it wants a different hash.
            return waitForExisting(existing, schemaHash, key);
        }

        return performRegistration(serviceName, eventName, schemaBody, schemaHash, eventTypeMarker,
                key, myFuture);
    }

    /**
     * Waits on another thread's in-flight registration. Returns the sentinel
     * when the result's hash doesn't match the caller's (e.g. a concurrent
     * registration for a different hash of the same key) or when the inherited
     * registration failed. The next call will be able to re-register or
     * hit the cache properly.
     */
    private RegisteredSchema waitForExisting(CompletableFuture<RegisteredSchema> existing,
                                              String schemaHash, SchemaKey key) {
        try {
            // Blocks with no timeout until the owner completes the future, or close() completes it
            // exceptionally.
            RegisteredSchema waited = existing.get();
            // The key excludes the hash, so the joined result can carry a different hash than this
            // caller asked for.
            if (schemaHash.equals(waited.hash())) {
                return waited;
            }
            log.debug("Inherited registration for {} has hash={} but caller wanted hash={}; " +
                    "returning sentinel so the next call re-registers",
                    key, waited.hash(), schemaHash);
            return sentinel(schemaHash);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller can still see the interrupt.
            Thread.currentThread().interrupt();
            return sentinel(schemaHash);
        } catch (ExecutionException ee) {
            // Inherited registration failed. Next call retries.
            return sentinel(schemaHash);
        }
    }

    /**
     * Performs the single-flight registration work for {@code key}. Checks the
     * cache one more time (another thread may have completed while we were
     * racing for the inFlight slot), attempts the RPC, and stores either the
     * success result or a parked failure entry. Always removes {@code inFlight}
     * in the {@code finally} so subsequent calls can re-register after a failure.
     */
    private RegisteredSchema performRegistration(String serviceName, String eventName,
                                                  Map<String, Object> schemaBody, String schemaHash,
                                                  String eventTypeMarker, SchemaKey key,
                                                  CompletableFuture<RegisteredSchema> myFuture) {
        try {
            // Covers the window where a previous owner ran cache.put and inFlight.remove between
            // our cache.get and our putIfAbsent.
            RegisteredSchema concurrent = cache.get(key);
            if (concurrent != null && concurrent.hash().equals(schemaHash)) {
                myFuture.complete(concurrent);
                return concurrent;
            }
            SchemaRegistryClient.RegisterEventResult result =
                    registerWithRetry(serviceName, eventName, schemaBody, schemaHash, eventTypeMarker, key);
            // Version and marker come from the server; the hash is the caller's.
            RegisteredSchema fresh = new RegisteredSchema(result.version(), schemaHash, result.eventTypeMarker());
            // The cache is written before the future completes and before the finally block
            // removes inFlight. A late arrival therefore finds either the cache entry or the
            // future.
            cache.put(key, fresh);
            // Clears a parked entry from an earlier failure, so the bulk retry no longer re-sends
            // it.
            failedSchemas.remove(key);
            myFuture.complete(fresh);
            log.debug("Registered schema for {} → version={}, hash={}",
                    key, fresh.version(), fresh.hash());
            return fresh;
        } catch (Exception e) {
            // Park the entry for the background retry scheduler. We keep the
            // raw schemaBody + marker so the bulk retry path can rebuild the
            // registerEvents call.
            failedSchemas.put(key, new FailedSchema(serviceName, eventName, schemaBody, schemaHash, eventTypeMarker));
            log.warn("Schema registration failed for {}: {} — parking entry for retry, audit events will use version=0",
                    key, e.getMessage());
            // Propagate so any joined waiters also see the failure immediately.
            myFuture.completeExceptionally(e);
            // The failure is not rethrown; the caller sees version 0.
            return sentinel(schemaHash);
        } finally {
            // Remove inFlight AFTER the future has been completed. Any late
            // arrival that races past this point will either read the populated
            // cache (success path) or put its own fresh future (failure path).
            inFlight.remove(key);
        }
    }

    /**
     * Issues {@link SchemaRegistryClient#registerEvent} up to
     * {@link RetryPolicy#maxAttempts()} times, sleeping
     * {@link RetryPolicy#backoffMillisForAttempt(int)} between attempts. Only
     * retryable failures (per {@link RetryableErrors#isRetryable}) trigger
     * another attempt; any other error is rethrown immediately so the caller
     * can park the schema for the background retry path.
     *
     * <p>Counting: {@code maxAttempts=1} → exactly one RPC, no sleep. A
     * total of {@code maxAttempts} attempts is allowed before the final
     * failure is surfaced — e.g. {@code maxAttempts=3} will make 3 RPCs
     * separated by 2 sleeps.
     */
    private SchemaRegistryClient.RegisterEventResult registerWithRetry(
            String serviceName, String eventName, Map<String, Object> schemaBody,
            String schemaHash, String eventTypeMarker, SchemaKey key) throws Exception {
        int maxAttempts = retryPolicy.maxAttempts();
        Exception lastError = null;
        // Attempts count from 1. With maxAttempts=3 there are up to 3 RPCs and 2 sleeps.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                return client.registerEvent(serviceName, eventName, schemaBody, schemaHash, eventTypeMarker);
            } catch (Exception e) {
                lastError = e;
                // Non-retryable errors surface on any attempt, even the first, with no sleep.
                if (!RetryableErrors.isRetryable(e)) {
                    throw e;
                }
                // No sleep after the final attempt; the loop exits and lastError is thrown.
                if (attempt < maxAttempts) {
                    // The backoff is indexed by the attempt that just failed: 1 after the first
                    // failure, 2 after the second.
                    long backoffMillis = retryPolicy.backoffMillisForAttempt(attempt);
                    log.debug("Schema registration attempt {}/{} failed for {} ({}); retrying in {}ms",
                            attempt, maxAttempts, key, e.toString(), backoffMillis);
                    // A backoff of zero or less retries at once.
                    if (backoffMillis > 0L) {
                        try {
                            Thread.sleep(backoffMillis);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            // An interrupt during backoff ends retrying. It rethrows the RPC
                            // failure, not the InterruptedException, with the interrupt flag set,
                            // so the caller parks the schema.
                            throw e;
                        }
                    }
                }
            }
        }
        // All attempts exhausted — propagate the last failure so the caller
        // parks the schema for the background retry scheduler.
        throw lastError;
    }

    /**
     * Bulk-retry entry point invoked by {@code SchemaRetryScheduler}. Snapshots
     * {@link #failedSchemas} and issues a single {@link SchemaRegistryClient#registerEvents}
     * call. Successful schemas are loaded into {@link #cache} and removed from
     * {@link #failedSchemas}. Failures (transport error, partial result)
     * leave parked entries in place for the next cycle.
     */
    void retryFailedSchemasBulk() {
        if (closed.get()) {
            return;
        }
        // Snapshot — concurrent getOrRegister calls may add new parked entries
        // mid-retry; they'll be picked up by the next cycle.
        Map<SchemaKey, FailedSchema> snapshot = new HashMap<>(failedSchemas);
        if (snapshot.isEmpty()) {
            return;
        }
        List<SchemaRegistryClient.RegistrationItem> items = new ArrayList<>(snapshot.size());
        // Results come back keyed by event name only, so this map leads each name back to its
        // SchemaKey. A second key with the same event name waits for the next cycle.
        Map<String, SchemaKey> keyByEventName = new HashMap<>(snapshot.size());
        for (Map.Entry<SchemaKey, FailedSchema> e : snapshot.entrySet()) {
            FailedSchema fs = e.getValue();
            if (keyByEventName.putIfAbsent(fs.eventName(), e.getKey()) != null) {
                continue;
            }
            items.add(new SchemaRegistryClient.RegistrationItem(
                    fs.serviceName(), fs.eventName(), fs.schemaBody(), fs.schemaHash(), fs.eventTypeMarker()));
        }

        Map<String, SchemaRegistryClient.RegisterEventResult> results;
        try {
            // One RPC for the whole snapshot. If it throws, every entry stays parked.
            results = client.registerEvents(items);
        } catch (Exception ex) {
            log.warn("Bulk schema registration retry failed: {} — {} schema(s) stay parked",
                    ex.toString(), items.size());
            return;
        }

        int success = 0;
        for (Map.Entry<String, SchemaRegistryClient.RegisterEventResult> r : results.entrySet()) {
            SchemaKey key = keyByEventName.get(r.getKey());
            SchemaRegistryClient.RegisterEventResult res = r.getValue();
            // Names not sent, null results, and versions of zero or less count as unresolved and
            // stay parked; 0 matches the sentinel.
            if (key == null || res == null || res.version() <= 0) {
                continue;
            }
            FailedSchema fs = snapshot.get(key);
            // Prefers the server's marker; a null or empty one falls back to the parked marker.
            String marker = res.eventTypeMarker() != null && !res.eventTypeMarker().isEmpty()
                    ? res.eventTypeMarker() : fs.eventTypeMarker();
            // A newer registration or parked failure for this key since the snapshot wins.
            if (!failedSchemas.remove(key, fs)) {
                continue;
            }
            // The cached hash comes from the parked entry, because the bulk result carries no
            // hash.
            cache.put(key, new RegisteredSchema(res.version(), fs.schemaHash(), marker));
            success++;
        }
        if (success > 0) {
            log.info("Bulk schema registration retry: {}/{} succeeded", success, items.size());
        } else {
            log.warn("Bulk schema registration retry: 0/{} succeeded; all stay parked", items.size());
        }
    }

    /** Read-only snapshot of the current failed-but-parked entries. */
    Map<SchemaKey, FailedSchema> failedSchemas() {
        // Copies first, so later changes to failedSchemas do not show through the returned view.
        return Collections.unmodifiableMap(new HashMap<>(failedSchemas));
    }

    @Override
    public void close() {
        // compareAndSet lets only the first close() do the teardown; repeat calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Complete any in-flight futures exceptionally so waiters unblock.
        Map<SchemaKey, CompletableFuture<RegisteredSchema>> drained = new HashMap<>(inFlight);
        inFlight.clear();
        for (CompletableFuture<RegisteredSchema> f : drained.values()) {
            // Waiters in waitForExisting get an ExecutionException and return the sentinel.
            f.completeExceptionally(new IllegalStateException("SchemaRegistry closed"));
        }
        cache.clear();
        failedSchemas.clear();
    }

    private static RegisteredSchema sentinel(String schemaHash) {
        // Version 0 marks the schema as unresolved. The caller's hash is kept and the marker is
        // empty.
        return new RegisteredSchema(0, schemaHash, "");
    }

    /** Version is the server-assigned schema version; {@code 0} = unresolved. */
    record RegisteredSchema(int version, String hash, String eventTypeMarker) {}

    /** Audit entries are keyed by {@code (service, event)}; the hash is the value. */
    record SchemaKey(String serviceName, String eventName) {}

    /**
     * A parked registration entry: captures every input needed to re-issue
     * {@link SchemaRegistryClient#registerEvent} later so the bulk retry path
     * doesn't depend on the caller still being alive.
     */
    record FailedSchema(String serviceName, String eventName,
                        Map<String, Object> schemaBody, String schemaHash,
                        String eventTypeMarker) {}
}
