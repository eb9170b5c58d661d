/*
 * Checks TransportBackendAdapter's retry around publish. A TransportException is retried until
 * publish succeeds, while a TransportClosedException is thrown after the first try. The transport
 * subclass overrides publish to count every call and to throw the given exception for the first n
 * calls.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.jfmelt.client.JFMeltConfigProperties;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TransportBackendAdapterTest {

    private final JFMeltConfigProperties config = new JFMeltConfigProperties();
    private final AtomicInteger publishes = new AtomicInteger();

    private TransportBackendAdapter adapter(int failures, TransportException failure) {
        // Zero backoff lets retries run without waiting. It is set before the adapter is built
        // from this config.
        config.setRetryBackoffSecs(0);
        return new TransportBackendAdapter(new JFBusTransport(config, (m, t) -> { }, false, false) {
            @Override
            void publish(List<BufferedEvent> events) {
                if (publishes.incrementAndGet() <= failures) {
                    throw failure;
                }
            }
        }, config);
    }

    @Test
    void transientFailuresAreRetriedUntilSuccess() {
        // Two failures and then success make three publishes, and sendBatch returns normally.
        assertDoesNotThrow(() -> adapter(2, new TransportException("down", "u")).sendBatch(List.of()));
        assertEquals(3, publishes.get());
    }

    @Test
    void aClosedTransportIsNotRetried() {
        assertThrows(TransportClosedException.class,
                () -> adapter(5, new TransportClosedException("u")).sendBatch(List.of()));
        // A closed transport is tried once, and its exception reaches the caller unchanged.
        assertEquals(1, publishes.get());
    }
}
