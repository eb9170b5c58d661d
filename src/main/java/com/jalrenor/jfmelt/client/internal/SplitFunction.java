package com.jalrenor.jfmelt.client.internal;

import java.util.List;

/**
 * Strategy for splitting an oversized event into smaller
 * {@link SplitFragment}s. Implementations may throw, checked or unchecked.
 */
@FunctionalInterface
interface SplitFunction {

    /**
     * Gets the whole event in one request and returns its fragments.
     */
    List<SplitFragment> split(SplitEventRequest request) throws Exception;
}
