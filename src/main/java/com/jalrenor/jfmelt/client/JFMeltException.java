package com.jalrenor.jfmelt.client;

/**
 * Exception thrown by JFMelt client operations.
 */
public class JFMeltException extends RuntimeException {

    /**
     * Unchecked, so throwing methods need not declare it.
     */
    public JFMeltException(String message) {
        super(message);
    }

    public JFMeltException(String message, Throwable cause) {
        super(message, cause);
    }
}
