package com.jalrenor.jfmelt.client.internal;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Attempt budget and exponential backoff for schema registration. At least one attempt is always
 * made, so a budget of 0 still registers once.
 *
 * @param maxAttempts          total attempts, raised to 1 when lower
 * @param initialBackoffMillis backoff after the first failed attempt
 * @param maxBackoffMillis     cap on any backoff before jitter
 * @param multiplier           growth factor per attempt
 * @param jitter               fraction by which each backoff is spread up or down
 */
record RetryPolicy(int maxAttempts, long initialBackoffMillis, long maxBackoffMillis,
                   double multiplier, double jitter) {

    RetryPolicy {
        maxAttempts = Math.max(1, maxAttempts);
    }

    static RetryPolicy noRetry() {
        return new RetryPolicy(1, 0L, 0L, 1.0, 0.0);
    }

    /**
     * Backoff after the given failed attempt (1-based): initial * multiplier^(attempt-1), capped at
     * the maximum, then spread by +/- jitter.
     */
    long backoffMillisForAttempt(int attempt) {
        double base = Math.min(initialBackoffMillis * Math.pow(multiplier, Math.max(0, attempt - 1)),
                maxBackoffMillis);
        double spread = 1.0 + jitter * (ThreadLocalRandom.current().nextDouble() * 2.0 - 1.0);
        return Math.max(0L, Math.round(base * spread));
    }
}
