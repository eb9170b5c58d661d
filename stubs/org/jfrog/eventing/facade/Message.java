// Stand-in for the eventing library's message, which no registry serves; see README.
package org.jfrog.eventing.facade;

import java.time.Instant;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/** One message: payload bytes, key, timestamp, headers and the tenant it belongs to. */
@Builder
@Getter
public class Message {

    private final byte[] payload;
    private final String key;
    private final Instant timestamp;
    private final Map<String, String> headers;
    private final String tenantId;
}
