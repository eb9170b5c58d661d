package com.jalrenor.jfmelt.client.internal;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

/**
 * Classifies failures as retryable / non-retryable for the schema
 * registration retry loop in {@link SchemaRegistry}.
 *
 * <p>Strategy:
 * <ul>
 *   <li>{@code false} when the cause chain contains a
 *       {@link StatusRuntimeException} whose gRPC {@link Status.Code} is one
 *       of {@code PERMISSION_DENIED}, {@code UNAUTHENTICATED},
 *       {@code NOT_FOUND}, {@code INVALID_ARGUMENT},
 *       {@code FAILED_PRECONDITION}, {@code ALREADY_EXISTS},
 *       {@code UNIMPLEMENTED}, {@code OUT_OF_RANGE}, {@code ABORTED},
 *       {@code CANCELLED}, {@code DATA_LOSS}, or {@code OK}. Those are
 *       deterministic responses from the server — re-sending the same
 *       schema hash won't change the outcome.</li>
 *   <li>{@code true} for everything else: {@code UNAVAILABLE},
 *       {@code DEADLINE_EXCEEDED}, {@code RESOURCE_EXHAUSTED},
 *       {@code INTERNAL}, {@code UNKNOWN}, codes we don't recognize,
 *       and non-gRPC failures (e.g. {@link java.net.ConnectException},
 *       wrapped RPC timeouts surfaced as IOException). Those are treated
 *       as transient and a retry may succeed.</li>
 * </ul>
 */
final class RetryableErrors {

    private RetryableErrors() {
        // utility class
    }

    /**
     * Returns {@code true} when {@code t} (or any throwable in its cause
     * chain) represents a transient failure that warrants a retry. Returns
     * {@code false} for a {@code null} throwable and for gRPC status codes
     * that indicate the request itself is bad (auth, validation, logic) and
     * won't succeed unchanged.
     */
    static boolean isRetryable(Throwable t) {
        if (t == null) {
            return false;
        }
        // Walks outward from t through getCause(); the first StatusRuntimeException found decides,
        // even if a deeper cause carries a different code.
        Throwable cur = t;
        while (cur != null) {
            if (cur instanceof StatusRuntimeException sre) {
                return isRetryableCode(sre.getStatus().getCode());
            }
            // Stops on a throwable that names itself as its cause, so that chain cannot loop
            // forever.
            if (cur == cur.getCause()) {
                break;
            }
            cur = cur.getCause();
        }
        // No gRPC status in the chain — transient by default (channel-level
        // failures, socket timeouts, etc.).
        return true;
    }

    /**
     * Per-code policy.
     */
    static boolean isRetryableCode(Status.Code code) {
        return switch (code) {
            case UNAVAILABLE, DEADLINE_EXCEEDED, RESOURCE_EXHAUSTED,
                 INTERNAL, UNKNOWN -> true;
            case PERMISSION_DENIED, UNAUTHENTICATED, NOT_FOUND,
                 INVALID_ARGUMENT, FAILED_PRECONDITION, ALREADY_EXISTS,
                 UNIMPLEMENTED, OUT_OF_RANGE, ABORTED, CANCELLED,
                 DATA_LOSS, OK -> false;
            // Codes not listed above, including ones added to gRPC later, count as transient.
            default -> true;
        };
    }
}
