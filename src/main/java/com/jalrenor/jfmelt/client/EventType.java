/*
 * Names the two event kinds, each paired with a fixed topic name string.
 */
package com.jalrenor.jfmelt.client;

import lombok.Getter;

@Getter
public enum EventType {
    SNOWPLOW("snowplow_events"),
    AUDIT("events_audit");

    private final String topicName;

    EventType(String topicName) {
        this.topicName = topicName;
    }
}
