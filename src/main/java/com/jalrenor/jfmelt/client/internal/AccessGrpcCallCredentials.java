package com.jalrenor.jfmelt.client.internal;

import io.grpc.CallCredentials;
import io.grpc.Metadata;
import io.grpc.SecurityLevel;
import io.grpc.Status;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-RPC bearer-token credentials that pulls the admin token from
 * {@link QueueTokenProvider} on each call and writes it as
 * {@code Authorization: Bearer <token>}.
 *
 * <p><b>Threading:</b> {@link #applyRequestMetadata} does its work inside
 * {@code appExecutor.execute(…)}, so blocking I/O for the token fetch is allowed.
 *
 * <p><b>Lifecycle:</b> holds no resources of its own; it borrows
 * {@link QueueTokenProvider}'s lifecycle.
 */
final class AccessGrpcCallCredentials extends CallCredentials {

  private static final Logger log = LoggerFactory.getLogger(AccessGrpcCallCredentials.class);

  /**
   * {@code Authorization} metadata key with the ASCII string marshaller.
   */
  static final Metadata.Key<String> AUTHORIZATION_KEY = Metadata.Key.of(
      "Authorization",
      Metadata.ASCII_STRING_MARSHALLER);

  private static final String BEARER_PREFIX = "Bearer ";

  private final QueueTokenProvider tokenSource;
  /** Becomes {@code true} once the plaintext-channel warning has been logged. */
  private final AtomicBoolean insecureChannelWarned = new AtomicBoolean(false);

  AccessGrpcCallCredentials(QueueTokenProvider tokenSource) {
    this.tokenSource = Objects.requireNonNull(tokenSource, "tokenSource is required");
  }

  /**
   * Drops the cached admin token so the next {@link #applyRequestMetadata} obtains a fresh one.
   */
  void invalidateToken() {
    tokenSource.invalidate();
  }

  /**
   * Logs a one-shot warning the first time a request goes out over a channel whose
   * negotiated security level is {@link SecurityLevel#NONE}.
   */
  private void warnIfInsecureChannel(RequestInfo requestInfo) {
    // compareAndSet lets exactly one thread log, even when several plaintext calls start at once.
    if (requestInfo.getSecurityLevel() == SecurityLevel.NONE
        && insecureChannelWarned.compareAndSet(false, true)) {
      log.warn("JFMelt gRPC channel negotiated SecurityLevel.NONE (plaintext); "
               + "the admin bearer token will be sent in cleartext. Expected for "
               + "in-cluster plaintext traffic, but a misconfiguration on a "
               + "cross-network channel \u2014 use grpcs:// or https:// there. (logged once)");
    }
  }

  @Override
  public void applyRequestMetadata(RequestInfo requestInfo, Executor appExecutor, MetadataApplier applier) {
    // The warning check, token fetch and header write all run on appExecutor, so a token fetch
    // that blocks never blocks the thread that started the call.
    appExecutor.execute(() -> {
      try {
        warnIfInsecureChannel(requestInfo);
        String token = tokenSource.getToken();
        Metadata headers = new Metadata();
        // The prefix is added here, so the token must arrive without it.
        headers.put(AUTHORIZATION_KEY, BEARER_PREFIX + token);
        applier.apply(headers);
      } catch (TransportException e) {
        // Token-source failures become UNAUTHENTICATED and keep the original message and cause.
        applier.fail(Status.UNAUTHENTICATED
            .withDescription(e.getMessage())
            .withCause(e));
      } catch (Throwable t) {
        // Every other failure also ends in applier.fail, so the call always gets either headers or
        // an error status.
        applier.fail(Status.UNAUTHENTICATED
            .withDescription("Unexpected error producing JFMelt gRPC credentials: " + t.getMessage())
            .withCause(t));
      }
    });
  }

}
