/*
 * Wraps the caller's public split function so the internal split path can call it. Each internal
 * request, including its size figures, is rebuilt as a public request. The public function then
 * runs on it, and each returned fragment's payload and entities become an internal fragment,
 * keeping the list order. Exceptions thrown by the caller's function are not caught here;
 * invokeParentSplit reports them as SPLIT_FUNCTION_FAILED.
 */
package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.EventSplitFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapts the caller's public {@link EventSplitFunction} to the internal {@link SplitFunction}.
 */
final class PublicSplitFunctionAdapter {

    private PublicSplitFunctionAdapter() {
    }

    /** Null stays null; a null fragment stays null so that validation rejects it. */
    static SplitFunction toInternal(EventSplitFunction function) {
        if (function == null) {
            return null;
        }
        return request -> {
            SplitSizeInfo size = request.size;
            List<com.jalrenor.jfmelt.client.SplitFragment> fragments = function.split(
                    new com.jalrenor.jfmelt.client.SplitEventRequest(request.eventType,
                            request.eventName, request.schema, request.payload, request.entities,
                            size == null ? null : new com.jalrenor.jfmelt.client.SplitSizeInfo(
                                    size.contentBytes(), size.wireBytes(),
                                    size.contentLimit(), size.wireLimit())));
            // A null list passes through as null, which invokeParentSplit reports as
            // EMPTY_SPLIT_RESULT.
            if (fragments == null) {
                return null;
            }
            List<SplitFragment> internal = new ArrayList<>(fragments.size());
            for (com.jalrenor.jfmelt.client.SplitFragment f : fragments) {
                internal.add(f == null ? null : new SplitFragment(f.getPayload(), f.getEntities()));
            }
            return internal;
        };
    }
}
