/*
 * Accepts every client call and does nothing. Events are dropped with only a debug log. flush and
 * isReady always report success, and stats returns one shared zero-count snapshot.
 */
package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.BufferStats;
import com.jalrenor.jfmelt.client.EmitEventRequest;
import com.jalrenor.jfmelt.client.JFMeltClient;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * No-op implementation used when JFMelt is disabled.
 */
class NoOpJFMeltClient implements JFMeltClient {

    private static final Logger log = LoggerFactory.getLogger(NoOpJFMeltClient.class);
    private static final BufferStats EMPTY_STATS = new BufferStats(0, 0, 0, 0, null);

    @Override
    public void emitEvent(EmitEventRequest request) {
        // A null request is tolerated; only the event name is logged.
        log.debug("JFMelt disabled, ignoring event: {}", request != null ? request.getEventName() : "null");
    }

    @Override
    public boolean flush(Duration timeout) {
        // Nothing is ever buffered, so flush reports success at once.
        return true;
    }

    @Override
    public BufferStats stats() {
        return EMPTY_STATS;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void shutdown() {
        // No-op
    }
}
