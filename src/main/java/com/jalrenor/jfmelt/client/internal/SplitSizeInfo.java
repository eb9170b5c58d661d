package com.jalrenor.jfmelt.client.internal;

/**
 * Carries the byte meters and limits from the buffer flush path.
 */
record SplitSizeInfo(int contentBytes, int wireBytes, int contentLimit, int wireLimit) {}
