package com.jalrenor.jfmelt.client;

import java.util.List;

/**
 * Hook that the host application implements to split oversized events.
 *
 * <p>The host inspects {@link SplitEventRequest#getPayload()},
 * {@link SplitEventRequest#getEntities()}, and the embedded size info to decide
 * how to fragment the data, then returns one {@link SplitFragment} per desired
 * sub-event.</p>
 */
@FunctionalInterface
public interface EventSplitFunction {

    /**
     * Splits the supplied {@link SplitEventRequest} into one or more
     * {@link SplitFragment}s.
     *
     * @param request the oversized event's full state
     * @return one or more fragments, in order
     * @throws Exception on any failure
     */
    List<SplitFragment> split(SplitEventRequest request) throws Exception;
}
