/*
 * The static factories pick the token source, scope and error endpoint. The two event-stream
 * factories use the default scope, a subject supplier and the JFBus URL. The admin factory uses
 * the gRPC scope, never sets a subject, and reports the schema-registration endpoint. getToken and
 * invalidate share cachedToken and refreshAtMillis under the instance lock, so concurrent callers
 * mint at most one token at a time. invalidate forces the next getToken to mint even before the
 * refresh time.
 */
package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.JFMeltConfigProperties;
import com.jalrenor.jfmelt.client.TokenInfo;
import com.jalrenor.jfmelt.client.TokenProvider;

import java.util.function.Supplier;

import org.jfrog.access.client.AccessClientProvider;
import org.jfrog.access.client.token.TokenRequest;

/**
 * Token source behind JFBus requests and gRPC calls. Mints a token through the caller's
 * {@link AccessClientProvider} or {@link TokenProvider}, with the meta-tenant id (when there is
 * one) as subject, and caches it until 90% of its lifetime has passed. Any failure to mint becomes
 * a {@link TransportException}.
 */
final class QueueTokenProvider {

    /**
     * Gives both token sources one shape; because it may throw any Exception, getToken can wrap
     * every failure in one place.
     */
    @FunctionalInterface
    private interface Minter {
        TokenInfo mint(TokenRequest request) throws Exception;
    }

    /**
     * The scope string and the description that go into every TokenRequest minted by this
     * instance.
     */
    private record Scope(String scope, String description) {
    }

    private static final Scope DEFAULT_SCOPE =
            new Scope(JFMeltConstants.DEFAULT_TOKEN_SCOPE, JFMeltConstants.DEFAULT_TOKEN_DESCRIPTION);

    private final Minter minter;
    private final Scope scope;
    private final Supplier<String> metaTenantIdSupplier;
    private final String endpoint;

    /**
     * refreshAtMillis only matters while cachedToken is non-null, since getToken tests the token
     * first.
     */
    private String cachedToken;
    private long refreshAtMillis;

    QueueTokenProvider(AccessClientProvider accessClientProvider, JFMeltConfigProperties config,
                       String metaTenantId) {
        // The meta-tenant id is fixed at construction; a null or blank id means requests carry no
        // subject.
        this(accessClientMinter(accessClientProvider), DEFAULT_SCOPE, () -> metaTenantId, config.getJfbusUrl());
    }

    private QueueTokenProvider(Minter minter, Scope scope, Supplier<String> metaTenantIdSupplier,
                               String endpoint) {
        this.minter = minter;
        this.scope = scope;
        // A null supplier becomes one that yields null, so getToken can call get() without a
        // check; forAdminScope relies on this.
        this.metaTenantIdSupplier = metaTenantIdSupplier != null ? metaTenantIdSupplier : () -> null;
        this.endpoint = endpoint;
    }

    static QueueTokenProvider forAccessClient(AccessClientProvider accessClientProvider,
                                              JFMeltConfigProperties config,
                                              Supplier<String> metaTenantIdSupplier) {
        return new QueueTokenProvider(accessClientMinter(accessClientProvider), DEFAULT_SCOPE,
                metaTenantIdSupplier, config.getJfbusUrl());
    }

    static QueueTokenProvider forTokenProvider(TokenProvider tokenProvider,
                                               JFMeltConfigProperties config,
                                               Supplier<String> metaTenantIdSupplier) {
        return new QueueTokenProvider(tokenProvider::provideToken, DEFAULT_SCOPE,
                metaTenantIdSupplier, config.getJfbusUrl());
    }

    /** Admin-scope token for schema registration, from whichever auth source is set. */
    static QueueTokenProvider forAdminScope(AccessClientProvider accessClientProvider,
                                            TokenProvider tokenProvider,
                                            JFMeltConfigProperties config) {
        // When both sources are given, the TokenProvider wins.
        Minter minter = tokenProvider != null
                ? tokenProvider::provideToken
                : accessClientMinter(accessClientProvider);
        return new QueueTokenProvider(minter,
                new Scope(JFMeltConstants.GRPC_TOKEN_SCOPE, JFMeltConstants.GRPC_TOKEN_DESCRIPTION),
                null, config.getEffectiveSchemaRegistrationEndpoint());
    }

    private static Minter accessClientMinter(AccessClientProvider accessClientProvider) {
        return request -> {
            AccessClientProvider.CreatedToken created = accessClientProvider.createToken(request);
            return TokenInfo.builder()
                    .token(created.tokenValue())
                    .expiresInSeconds(created.expiresInSeconds())
                    .build();
        };
    }

    /** Returns the cached token, minting a new one when none is cached or it nears its end. */
    synchronized String getToken() {
        long now = System.currentTimeMillis();
        if (cachedToken != null && now < refreshAtMillis) {
            return cachedToken;
        }
        TokenInfo info;
        try {
            // A blank subject is sent as null, the same as having no meta-tenant.
            String subject = metaTenantIdSupplier.get();
            info = minter.mint(new TokenRequest(scope.scope(), JFMeltConstants.DEFAULT_TOKEN_EXPIRY_SECONDS,
                    JFMeltConstants.DEFAULT_TOKEN_AUDIENCE, scope.description(),
                    subject != null && !subject.isBlank() ? subject : null));
            // Thrown inside the try so a missing token is also reported as a TransportException.
            if (info == null) {
                throw new IllegalStateException("token source returned no token");
            }
        } catch (Exception e) {
            // The cache is left untouched. An expired token stays expired, so the next call tries
            // to mint again instead of reusing it.
            throw new TransportException("Failed to obtain token for scope '" + scope.scope() + "': "
                    + e.getMessage(), endpoint, e);
        }
        cachedToken = info.getToken();
        // Seconds times 900 gives 90% of the lifetime in milliseconds, computed as long. For
        // example, 3600 s gives 3,240,000 ms, or 54 minutes. An expiry of 0 sets refreshAtMillis
        // to now, so the next call mints again.
        refreshAtMillis = now + info.getExpiresInSeconds() * 900L;
        return cachedToken;
    }

    /** Drops the cached token so the next {@link #getToken()} mints a fresh one. */
    synchronized void invalidate() {
        // refreshAtMillis is left as is; getToken ignores it while cachedToken is null.
        cachedToken = null;
    }
}
