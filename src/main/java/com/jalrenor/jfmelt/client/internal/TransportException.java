package com.jalrenor.jfmelt.client.internal;

/**
 * Exception thrown when a transport operation fails, carrying the endpoint
 * it was addressed to.
 */
class TransportException extends RuntimeException {

    private final String endpoint;

    TransportException(String message, String endpoint) {
        super(message);
        this.endpoint = endpoint;
    }

    /**
     * Keeps the cause, such as an InterruptedException during backoff, along with the endpoint.
     */
    TransportException(String message, String endpoint, Throwable cause) {
        super(message, cause);
        this.endpoint = endpoint;
    }

    String getEndpoint() {
        return endpoint;
    }
}
