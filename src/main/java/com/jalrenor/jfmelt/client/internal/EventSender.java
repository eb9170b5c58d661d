/*
 * Buffers events in a bounded queue and sends them to the backend from one daemon scheduler
 * thread. Producers call sendEvent, which never blocks; a fixed-delay task and a size trigger both
 * run processBatch, which drains up to maxBatchSize events and sends one batch per event type.
 * flush and shutdown queue a full drain on that same thread, so sends are serialized and drains
 * never overlap. Counters and the last successful send time feed getStats.
 */
package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.BufferStats;
import com.jalrenor.jfmelt.client.EventType;
import com.jalrenor.jfmelt.client.JFMeltConfigProperties;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the event buffer and all batching/flush/shutdown logic.
 *
 * <p>Services emit events via {@link #sendEvent} and we batch, group, and send them
 * through the {@link BackendClient}.
 */
class EventSender {

    private static final Logger log = LoggerFactory.getLogger(EventSender.class);

    private final JFMeltConfigProperties config;
    private final BackendClient backendClient;
    private final BlockingQueue<BufferedEvent> eventQueue;
    private final ScheduledExecutorService scheduler;
    private final AtomicBoolean shutdownRequested = new AtomicBoolean(false);
    /**
     * Gates sendEvent and flush, while shutdownRequested separately makes shutdown run its steps
     * only once.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    // Stats
    private final AtomicLong totalEmitted = new AtomicLong(0);
    /**
     * Counts events refused after shutdown, events refused by a full queue, and whole type groups
     * whose send failed.
     */
    private final AtomicLong droppedCount = new AtomicLong(0);
    private final AtomicLong sentCount = new AtomicLong(0);
    /**
     * Keeps at most one size-triggered task queued at a time.
     */
    private final AtomicBoolean batchTriggerPending = new AtomicBoolean(false);
    private volatile ScheduledFuture<?> scheduledFlush;
    private volatile Instant lastFlushTime;

    EventSender(JFMeltConfigProperties config, BackendClient backendClient) {
        this.config = config;
        this.backendClient = backendClient;
        // The capacity bounds memory: once it is reached, offer returns false and the event is
        // dropped.
        this.eventQueue = new LinkedBlockingQueue<>(config.getMaxEventBufferCount());
        // A single thread runs the periodic batch, triggered batches and both drains, so they
        // never run concurrently; daemon status keeps it from holding the JVM open.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jfmelt-batch-processor");
            t.setDaemon(true);
            return t;
        });
        startBatchProcessor();
    }

    private void startBatchProcessor() {
        long flushIntervalMs = config.getFlushInterval().toMillis();
        // Fixed delay counts from the end of each run, so a 5000 ms interval with a 2000 ms send
        // starts runs 7000 ms apart; the first run also waits one interval.
        scheduledFlush = scheduler.scheduleWithFixedDelay(
                this::processBatch, flushIntervalMs, flushIntervalMs, TimeUnit.MILLISECONDS);
    }

    /** Enqueue an event for batch transmission. Never blocks. */
    void sendEvent(BufferedEvent event) {
        if (!running.get()) {
            log.warn("JFMelt client is shut down, dropping event: {}", event.getEventName());
            droppedCount.incrementAndGet();
            return;
        }

        // Counts every event offered while running, including ones the full queue then drops.
        totalEmitted.incrementAndGet();
        boolean offered = eventQueue.offer(event);
        if (!offered) {
            droppedCount.incrementAndGet();
            log.warn("JFMelt event buffer full ({}/{}), dropping event: {}",
                    eventQueue.size(), config.getMaxEventBufferCount(), event.getEventName());
        } else if (eventQueue.size() >= config.getMaxBatchSize()) {
            triggerBatch();
        }
    }

    private void triggerBatch() {
        if (!batchTriggerPending.compareAndSet(false, true)) {
            return; // Already pending
        }
        try {
            scheduler.execute(() -> {
                // Cleared before processing, so events that arrive during the send can schedule
                // another run.
                batchTriggerPending.set(false);
                processBatch();
            });
        } catch (RejectedExecutionException e) {
            // Reset on rejection, otherwise the flag would stay true and block every later
            // trigger.
            batchTriggerPending.set(false);
            log.debug("Scheduler rejected batch trigger (shutting down)");
        }
    }

    /** Block until the queue is drained and sent, or timeout expires. */
    boolean flush(Duration timeout) {
        // After shutdown this reports success at once without draining.
        if (!running.get()) {
            return true;
        }

        CountDownLatch latch = new CountDownLatch(1);
        try {
            // The drain queues behind tasks already on the scheduler, and the latch is released in
            // finally even if sending throws.
            scheduler.execute(() -> {
                try {
                    drainAndSendAll();
                } catch (Exception e) {
                    log.error("Unexpected error during flush", e);
                } finally {
                    latch.countDown();
                }
            });
        } catch (RejectedExecutionException e) {
            log.warn("Scheduler rejected flush (shutting down)");
            return false;
        }

        try {
            // On timeout the drain keeps running in the background; false only means it had not
            // finished yet.
            boolean completed = latch.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
            if (!completed) {
                log.warn("JFMelt flush timed out after {}ms", timeout.toMillis());
            }
            return completed;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("JFMelt flush interrupted");
            return false;
        }
    }

    /** Graceful shutdown: flush remaining events within shutdownTimeout. Idempotent. */
    void shutdown() {
        if (!shutdownRequested.compareAndSet(false, true)) {
            return; // Already shut down
        }

        // Set before the drain, so events sent from now on are counted as dropped instead of being
        // left in the queue.
        running.set(false);
        log.info("JFMelt EventSender shutting down, flushing {} remaining events", eventQueue.size());

        // Cancel periodic flush
        if (scheduledFlush != null) {
            // Passing false lets a periodic batch that is already running finish its send.
            scheduledFlush.cancel(false);
        }

        // Drain remaining events (runs on scheduler thread)
        try {
            // Submitted before scheduler.shutdown(), so it is accepted, and shutdown still runs
            // already queued tasks.
            scheduler.execute(() -> {
                try {
                    drainAndSendAll();
                } catch (Exception e) {
                    log.error("Unexpected error during shutdown drain", e);
                }
            });
        } catch (RejectedExecutionException e) {
            log.warn("Scheduler already shut down, cannot drain remaining events");
        }

        // Shutdown scheduler
        scheduler.shutdown();
        try {
            boolean terminated = scheduler.awaitTermination(
                    config.getShutdownTimeout().toMillis(), TimeUnit.MILLISECONDS);
            if (!terminated) {
                log.warn("JFMelt batch processor did not terminate in time, forcing shutdown");
                // Interrupts the drain; events still queued are neither sent nor counted as
                // dropped.
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            scheduler.shutdownNow();
        }

        log.info("JFMelt EventSender shutdown complete. Stats: {}", getStats());
    }

    BufferStats getStats() {
        return new BufferStats(
                eventQueue.size(),
                droppedCount.get(),
                sentCount.get(),
                totalEmitted.get(),
                lastFlushTime
        );
    }

    private void processBatch() {
        List<BufferedEvent> batch = new ArrayList<>(config.getMaxBatchSize());
        // At most maxBatchSize events per run; the rest wait for the next run or trigger.
        eventQueue.drainTo(batch, config.getMaxBatchSize());
        if (!batch.isEmpty()) {
            sendGroupedByType(batch);
        }
    }

    private void drainAndSendAll() {
        while (!eventQueue.isEmpty()) {
            List<BufferedEvent> batch = new ArrayList<>(config.getMaxBatchSize());
            eventQueue.drainTo(batch, config.getMaxBatchSize());
            // Stops the loop if nothing could be drained even though the queue looked non-empty.
            if (batch.isEmpty()) break;
            sendGroupedByType(batch);
        }
    }

    private void sendGroupedByType(List<BufferedEvent> batch) {
        // Keeps types in first-seen order: a batch of types A, B, A sends the two A events first,
        // then the B event.
        Map<EventType, List<BufferedEvent>> grouped = new LinkedHashMap<>();
        for (BufferedEvent event : batch) {
            grouped.computeIfAbsent(event.getEventType(), k -> new ArrayList<>()).add(event);
        }

        boolean anySent = false;
        for (Map.Entry<EventType, List<BufferedEvent>> entry : grouped.entrySet()) {
            List<BufferedEvent> typeBatch = entry.getValue();
            try {
                backendClient.sendBatch(typeBatch);
                sentCount.addAndGet(typeBatch.size());
                anySent = true;
            } catch (TransportException e) {
                droppedCount.addAndGet(typeBatch.size());
                log.error("Failed to send batch of {} {} events, dropping: {}",
                        typeBatch.size(), entry.getKey(), e.getMessage());
            } catch (Exception e) {
                droppedCount.addAndGet(typeBatch.size());
                log.error("Unexpected error sending {} {} events, dropping", typeBatch.size(), entry.getKey(), e);
            }
        }
        // Updated when at least one group succeeded, so a run where every group failed leaves the
        // previous time.
        if (anySent) {
            lastFlushTime = Instant.now();
        }
    }
}
