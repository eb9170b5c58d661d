package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.JFMeltConfigProperties;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts {@link JFBusTransport} to {@link BackendClient}, providing retry
 * with exponential backoff for transient transport failures.
 *
 * <h3>Retry Strategy</h3>
 * <ul>
 *   <li>Retries on any {@link TransportException}</li>
 *   <li>Does NOT retry on {@link TransportClosedException} (permanent state)</li>
 *   <li>Exponential backoff: {@code retryBackoff * 2^attempt}, capped at 30s</li>
 *   <li>After all retries exhausted, throws the last {@code TransportException}</li>
 * </ul>
 */
class TransportBackendAdapter implements BackendClient {

    private static final Logger log = LoggerFactory.getLogger(TransportBackendAdapter.class);

    private static final long MAX_RETRY_BACKOFF_MS = 30_000;

    private final JFBusTransport transport;
    private final JFMeltConfigProperties config;

    TransportBackendAdapter(JFBusTransport transport, JFMeltConfigProperties config) {
        this.transport = transport;
        this.config = config;
    }

    @Override
    public void sendBatch(List<BufferedEvent> events) throws TransportException {
        int maxRetries = config.getMaxRetries();
        long retryBackoffMs = config.getRetryBackoff().toMillis();
        TransportException lastException = null;

        // Attempts run from 0 to maxRetries, so there are maxRetries+1 publishes; with
        // maxRetries=0 there is one try and no sleep.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            try {
                transport.publish(events);
                return;
            } catch (TransportClosedException e) {
                throw e;
            } catch (TransportException e) {
                lastException = e;
                if (attempt < maxRetries) {
                    // Doubles per attempt and is capped at 30s. With 500ms and maxRetries=3 the
                    // sleeps are 500, 1000 and 2000ms.
                    long sleepMs = Math.min(
                        retryBackoffMs * (1L << attempt),
                        MAX_RETRY_BACKOFF_MS);
                    log.warn("Transport failed (attempt {}/{}), retrying in {}ms: {}",
                        attempt + 1, maxRetries, sleepMs, e.getMessage());
                    try {
                        Thread.sleep(sleepMs);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // An interrupt stops retrying and is wrapped with the endpoint, and the
                        // interrupt flag stays set.
                        throw new TransportException("Retry interrupted", config.getJfbusUrl(), ie);
                    }
                }
            }
        }

        log.error("All {} retry attempts exhausted for batch of {} events",
            maxRetries, events.size());
        throw lastException;
    }
}
