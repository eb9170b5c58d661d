// Stand-in for the eventing library's topic id, which no registry serves; see README.
package org.jfrog.eventing.facade;

import lombok.Builder;
import lombok.Getter;

/** A topic, named within a namespace. */
@Builder
@Getter
public class TopicId {

    private final String namespace;
    private final String name;
}
