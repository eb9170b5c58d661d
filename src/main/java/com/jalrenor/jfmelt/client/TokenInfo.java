package com.jalrenor.jfmelt.client;

import java.util.Objects;

import lombok.Getter;

/**
 * Opaque admin bearer token returned by a {@link TokenProvider} and applied by
 * {@code AccessGrpcCallCredentials} to outbound gRPC calls. The client reads the token verbatim;
 * no claims are parsed.
 *
 * <p>Construct via {@link #builder()}. The credentials transport prepends the {@code "Bearer "}
 * prefix, so tokens must be supplied without the prefix (a prefixed token would be sent as
 * {@code "Bearer Bearer …"}).
 */
@Getter
public final class TokenInfo {

	/** The admin bearer token (without the {@code "Bearer "} prefix). */
	private final String token;
	/** Token lifetime in seconds. */
	private final long expiresInSeconds;

	private TokenInfo(String token, long expiresInSeconds) {
		this.token = token;
		this.expiresInSeconds = expiresInSeconds;
	}

	/** Returns a fresh {@link Builder}. */
	public static Builder builder() {
		return new Builder();
	}

	/** Redacts the token; never include the secret in logs or exception messages. */
	@Override
	public String toString() {
		// Only the lifetime is printed, so logging a TokenInfo never exposes the secret.
		return "TokenInfo{token=<redacted>, expiresInSeconds=" + expiresInSeconds + '}';
	}

	/**
	 * Builder. {@link #build()} enforces: token non-null/non-blank,
	 * {@code expiresInSeconds > 0}.
	 */
	public static final class Builder {

		private String token;
		private long expiresInSeconds;

		private Builder() {
		}

		/** Sets the admin bearer token (without the {@code "Bearer "} prefix). */
		public Builder token(String token) {
			this.token = token;
			return this;
		}

		/** Sets the token lifetime in seconds. */
		public Builder expiresInSeconds(long expiresInSeconds) {
			this.expiresInSeconds = expiresInSeconds;
			return this;
		}

		public TokenInfo build() {
			// Null is checked before isBlank so an unset token fails with this message.
			Objects.requireNonNull(token, "token must not be null");
			if (token.isBlank()) {
				throw new IllegalArgumentException("token must not be blank");
			}
			// Zero and negative lifetimes are rejected. A builder whose expiresInSeconds was never
			// set keeps the default 0 and fails here.
			if (expiresInSeconds <= 0) {
				throw new IllegalArgumentException("expiresInSeconds must be > 0, got " + expiresInSeconds);
			}
			return new TokenInfo(token, expiresInSeconds);
		}

	}

}
