package com.jalrenor.jfmelt.client;

import java.time.Instant;

/**
 * Snapshot of the event buffer state.
 *
 * @param pendingCount  Events currently buffered.
 * @param droppedCount  Events discarded.
 * @param sentCount     Events sent.
 * @param totalEmitted  Total events emitted.
 * @param lastFlushTime Instant of the most recent flush.
 */
public record BufferStats(
        long    pendingCount,
        long    droppedCount,
        long    sentCount,
        long    totalEmitted,
        Instant lastFlushTime
) {
    /**
     * A null lastFlushTime prints as the text "null" through string concatenation, so toString
     * never throws on it; the counts print as plain longs.
     */
    @Override
    public String toString() {
        return "BufferStats{"
                + "pending=" + pendingCount
                + ", dropped=" + droppedCount
                + ", sent=" + sentCount
                + ", totalEmitted=" + totalEmitted
                + ", lastFlushTime=" + lastFlushTime
                + '}';
    }
}
