/*
 * Checks how QueueTokenProvider gets tokens, either from a TokenProvider or from an access client.
 * A token is cached until it is invalidated or near expiry. Each token is requested with a
 * TokenRequest that carries scope, lifetime, audience, description and subject. The helper records
 * every request and names tokens t1, t2 and so on by call count, so a new name shows that a new
 * token was minted.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.jfmelt.client.JFMeltConfigProperties;
import com.jalrenor.jfmelt.client.TokenInfo;
import com.jalrenor.jfmelt.client.TokenProvider;
import com.jalrenor.jfmelt.client.TokenProviderException;

import java.util.ArrayList;
import java.util.List;

import org.jfrog.access.client.AccessClientProvider;
import org.jfrog.access.client.token.TokenRequest;
import org.junit.jupiter.api.Test;

class QueueTokenProviderTest {

    private final JFMeltConfigProperties config = new JFMeltConfigProperties();
    private final List<TokenRequest> requests = new ArrayList<>();

    /**
     * Records the request and returns "t" plus the number of requests so far, with the given
     * lifetime in seconds.
     */
    private TokenProvider lasting(long seconds) {
        return request -> {
            requests.add(request);
            return TokenInfo.builder().token("t" + requests.size()).expiresInSeconds(seconds).build();
        };
    }

    @Test
    void tokenIsCachedUntilInvalidatedAndCarriesScopeAndSubject() {
        // The third argument supplies the subject, so "meta-1" becomes the last field of the
        // request.
        QueueTokenProvider jfbus = QueueTokenProvider.forTokenProvider(lasting(3600), config, () -> "meta-1");
        assertEquals("t1", jfbus.getToken());
        assertEquals("t1", jfbus.getToken());
        // invalidate drops the cached token, so the next getToken mints t2.
        jfbus.invalidate();
        assertEquals("t2", jfbus.getToken());
        assertEquals(new TokenRequest("internal:event-stream:x", 3600, "*@*", "JFMelt JFBus producer token", "meta-1"),
                requests.get(0));

        // The admin-scope provider asks for applied-permissions/admin with a null subject. It is
        // requests.get(2) because two tokens were minted above.
        QueueTokenProvider.forAdminScope(null, lasting(3600), config).getToken();
        assertEquals(new TokenRequest("applied-permissions/admin", 3600, "*@*",
                "JFMelt gRPC schema-registration token", null), requests.get(2));
    }

    @Test
    void tokenNearTheEndOfItsLifetimeIsMintedAgain() throws Exception {
        // With a 1-second lifetime, after a one-second sleep the cached token counts as expiring
        // and a new one is minted.
        QueueTokenProvider provider = QueueTokenProvider.forTokenProvider(lasting(1), config, () -> null);
        assertEquals("t1", provider.getToken());
        Thread.sleep(1000);
        assertEquals("t2", provider.getToken());
    }

    @Test
    void failingSourceBecomesTransportException() {
        // A TokenProviderException from the source is wrapped in TransportException, with the same
        // exception as cause.
        TokenProviderException cause = new TokenProviderException("access down");
        TransportException e = assertThrows(TransportException.class, () -> QueueTokenProvider.forTokenProvider(
                request -> { throw cause; }, config, () -> null).getToken());
        assertEquals(cause, e.getCause());

        // An access client that returns a null token value ends in a TransportException caused by
        // a NullPointerException.
        AccessClientProvider noToken = request -> new AccessClientProvider.CreatedToken(null, 60);
        e = assertThrows(TransportException.class,
                () -> QueueTokenProvider.forAccessClient(noToken, config, () -> null).getToken());
        assertInstanceOf(NullPointerException.class, e.getCause());
    }
}
