package com.jalrenor.jfmelt.client;

import org.jfrog.access.client.token.TokenRequest;

/**
 * SPI the SDK calls to mint its admin bearer token for the scope described by {@code request}.
 */
@FunctionalInterface
public interface TokenProvider {

	/**
	 * Returns a fresh admin token for the given request. May block on network I/O.
	 *
	 * @throws TokenProviderException if failed to obtain a token from the Access service.
	 */
	TokenInfo provideToken(TokenRequest request) throws TokenProviderException;

}
