package com.jalrenor.jfmelt.client;

/**
 * Sizing metrics for a candidate split.
 *
 * @param contentBytes inner content size before any compression.
 * @param wireBytes    size on the wire.
 * @param contentLimit the content size limit.
 * @param wireLimit    the wire size limit.
 */
public record SplitSizeInfo(
        int contentBytes,
        int wireBytes,
        int contentLimit,
        int wireLimit
) {}
