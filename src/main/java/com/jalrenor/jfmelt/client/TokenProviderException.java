package com.jalrenor.jfmelt.client;

/**
 * Thrown by a {@link TokenProvider} that could not obtain a token from the Access service.
 */
public class TokenProviderException extends Exception {

    public TokenProviderException(String message) {
        super(message);
    }

    public TokenProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
