package com.jalrenor.jfmelt.client.internal;

/**
 * Thrown when the transport is already closed and cannot accept events.
 */
class TransportClosedException extends TransportException {

    /**
     * As a TransportException subclass it passes through catches of the parent type, but the
     * adapter rethrows it without retry.
     */
    TransportClosedException(String endpoint) {
        super("Transport is closed", endpoint);
    }
}
