/*
 * Checks RetryPolicy's backoff (growth from the initial delay, the cap and the jitter spread) and
 * that a zero attempt budget still allows one attempt.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RetryPolicyTest {

    @Test
    void backoffGrowsFromTheInitialUpToTheCapSpreadByTheJitter() {
        // With no jitter the delay is 1000 × 2^(n−1): 1000, 2000 and 4000, then 8000 capped to
        // 5000.
        RetryPolicy exact = new RetryPolicy(5, 1000, 5000, 2.0, 0.0);
        assertEquals(1000, exact.backoffMillisForAttempt(1));
        assertEquals(2000, exact.backoffMillisForAttempt(2));
        assertEquals(4000, exact.backoffMillisForAttempt(3));
        assertEquals(5000, exact.backoffMillisForAttempt(4));

        RetryPolicy jittered = new RetryPolicy(5, 1000, 5000, 2.0, 0.2);
        // Attempt 2 is 2000 ms, and a jitter of 0.2 keeps every draw within ±20%, that is 1600 to
        // 2400. This is checked over 200 draws.
        for (int i = 0; i < 200; i++) {
            long backoff = jittered.backoffMillisForAttempt(2);
            assertTrue(backoff >= 1600 && backoff <= 2400, "backoff " + backoff);
        }
    }

    @Test
    void noAttemptBudgetStillAllowsOneAttempt() {
        assertEquals(1, new RetryPolicy(0, 1000, 5000, 2.0, 0.2).maxAttempts());
        assertEquals(3, new RetryPolicy(3, 1000, 5000, 2.0, 0.2).maxAttempts());
    }
}
