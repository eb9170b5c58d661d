// Stand-in for the access client, which no registry serves; see README.
package org.jfrog.access.client;

import org.jfrog.access.client.token.TokenRequest;

/** The caller's handle on the access (token) service. */
public interface AccessClientProvider {

    /** Mints a token for the request. */
    CreatedToken createToken(TokenRequest request);

    /** A minted token and its lifetime in seconds. */
    record CreatedToken(String tokenValue, long expiresInSeconds) {
    }
}
