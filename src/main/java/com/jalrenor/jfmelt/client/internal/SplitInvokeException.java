package com.jalrenor.jfmelt.client.internal;

/**
 * Thrown when a split (the caller's split function or the built-in chunker) gives no usable
 * fragments; the reason says why.
 */
class SplitInvokeException extends Exception {

    enum Reason {
        /** The split function threw. */
        SPLIT_FUNCTION_FAILED,
        /** The split function returned no fragments. */
        EMPTY_SPLIT_RESULT,
        /** A returned fragment cannot be used. */
        INVALID_SPLIT_RESULT,
        /** The split could not be prepared or routed. */
        INTERNAL_ERROR
    }

    private final Reason reason;

    SplitInvokeException(Reason reason, String message) {
        this(reason, message, null);
    }

    SplitInvokeException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    Reason getReason() {
        return reason;
    }
}
