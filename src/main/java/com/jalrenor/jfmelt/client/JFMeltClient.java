package com.jalrenor.jfmelt.client;

import com.jalrenor.jfmelt.client.internal.JFMeltClientBuilder;

import java.time.Duration;

/**
 * Public interface for the JFMelt Java client.
 *
 * <p>This interface extends {@link AutoCloseable} so that instances can be used in
 * try-with-resources blocks if you prefer scoped usage:</p>
 *
 * <pre>{@code
 * try (JFMeltClient client = JFMeltClient.builder()...build()) {
 *     client.emitEvent(...);
 * } // shutdown() called automatically
 * }</pre>
 */
public interface JFMeltClient extends AutoCloseable {

    /**
     * Key names as plain strings; changing either value changes the key every user of these
     * constants reads or writes.
     */
    String MDC_TENANT_ID = "tenantid";
    String TRACE_ID_KEY  = "uber-trace-id";

    /**
     * Creates a new {@link JFMeltClientBuilder} for configuring a client instance.
     *
     * @return a fresh builder; never {@code null}
     */
    static JFMeltClientBuilder builder() {
        // Every call returns a new builder instance.
        return new JFMeltClientBuilder();
    }

    /**
     * Submits a single event for delivery.
     *
     * @param request complete event payload including type, name, schema, and entities
     */
    void emitEvent(EmitEventRequest request);

    /**
     * Flushes pending events, waiting at most the given timeout.
     *
     * @param timeout maximum time to wait
     * @return {@code true} if all pending events were flushed before the timeout
     */
    boolean flush(Duration timeout);

    /**
     * Returns a point-in-time snapshot of buffer metrics.
     *
     * @return statistics
     */
    BufferStats stats();

    /**
     * Returns {@code true} if the client is ready.
     */
    boolean isReady();

    /**
     * Shuts the client down and releases its resources.
     */
    void shutdown();

    /**
     * Alias for {@link #shutdown()} to support try-with-resources usage.
     */
    @Override
    default void close() {
        // try-with-resources calls this, so leaving a block and calling shutdown() explicitly both
        // run shutdown(); the effect of a second call depends on the implementation.
        shutdown();
    }
}
