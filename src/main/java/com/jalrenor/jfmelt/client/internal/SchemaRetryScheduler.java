package com.jalrenor.jfmelt.client.internal;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodic background retry for {@link SchemaRegistry}'s parked failed schemas.
 *
 * <h3>Why it exists</h3>
 * When {@link SchemaRegistry#getOrRegister} fails (transport error, server
 * error, etc.) the entry is parked in
 * {@link SchemaRegistry#failedSchemas} and audit events use
 * {@code version=0}. Without a retry loop, those parked entries stay parked
 * indefinitely — a transient server hiccup at startup would leave the
 * caller's audit stream missing schema metadata even after the server recovers.
 *
 * <h3>Shape</h3>
 * A {@code start()} / {@code close()} pair, a daemon-thread
 * {@link ScheduledExecutorService}, and a single
 * {@link ScheduledExecutorService#scheduleWithFixedDelay} task. The delay of
 * {@code retryIntervalSecs} is measured from the end of the previous cycle so
 * a slow bulk call can't compound.
 *
 * <h3>Idempotency</h3>
 * {@link #start()} is idempotent — repeated calls are CAS-protected.
 *
 * <h3>Failure semantics</h3>
 * Each tick calls {@link SchemaRegistry#retryFailedSchemasBulk()} which is
 * itself failure-safe (transport errors log + return). The scheduler wraps
 * the call in a try/catch so an unexpected exception can't kill the
 * scheduled task — {@code scheduleWithFixedDelay} suppresses subsequent
 * executions after the first uncaught throwable. After exceptions are
 * swallowed the next tick runs as usual.
 */
final class SchemaRetryScheduler implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SchemaRetryScheduler.class);

    private final SchemaRegistry registry;
    private final long retryIntervalSecs;
    /**
     * Never reset: close() leaves it true, so start() after close() does nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Volatile so that close() on another thread sees the executor and task set by start().
     */
    private volatile ScheduledExecutorService executor;
    private volatile ScheduledFuture<?> retryTask;

    SchemaRetryScheduler(SchemaRegistry registry, long retryIntervalSecs) {
        this.registry = Objects.requireNonNull(registry, "registry is required");
        // The interval also serves as the initial delay, and scheduleWithFixedDelay rejects delays
        // of zero or less; checking here fails at construction instead of at start().
        if (retryIntervalSecs <= 0) {
            throw new IllegalArgumentException("retryIntervalSecs must be > 0, got " + retryIntervalSecs);
        }
        this.retryIntervalSecs = retryIntervalSecs;
    }

    /**
     * Starts the periodic retry loop. Idempotent — calling twice is a no-op.
     * Spawns one daemon thread for the lifetime of the scheduler.
     */
    void start() {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // A single thread means ticks never overlap; one bulk call finishes before the next delay
        // starts.
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jfmelt-schema-retry");
            // A daemon thread, so an unclosed scheduler does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        // The first tick runs one full interval after start, not at once. With 60, ticks fall 60s
        // after start, then 60s after each tick ends.
        retryTask = executor.scheduleWithFixedDelay(
                this::runRetryCycle,
                retryIntervalSecs,
                retryIntervalSecs,
                TimeUnit.SECONDS);
        log.debug("SchemaRetryScheduler started; intervalSecs={}", retryIntervalSecs);
    }

    /**
     * One tick of the scheduled task. Separate from the lambda so a single
     * tick can be driven without waiting on the timer.
     */
    void runRetryCycle() {
        try {
            registry.retryFailedSchemasBulk();
        } catch (Throwable t) {
            // Defend against bugs in retryFailedSchemasBulk — a thrown exception
            // here would halt the scheduled task. Swallow it so the next tick
            // still runs.
            log.warn("SchemaRetryScheduler bulk retry threw unexpectedly: {}", t.toString());
        }
    }

    @Override
    public void close() {
        // Never started means there is no executor or task to stop.
        if (!started.get()) {
            return;
        }
        ScheduledFuture<?> task = retryTask;
        if (task != null) {
            // cancel(true) interrupts a tick that is running, which may be mid bulk RPC.
            task.cancel(true);
        }
        ScheduledExecutorService ex = executor;
        if (ex != null) {
            ex.shutdownNow();
            try {
                // Waits at most 2s, so close() returns even if the tick ignores the interrupt.
                if (!ex.awaitTermination(2, TimeUnit.SECONDS)) {
                    log.warn("SchemaRetryScheduler did not terminate within 2s of shutdownNow");
                }
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }
        log.debug("SchemaRetryScheduler closed");
    }
}
