// Stand-in for the eventing library's facade, which no registry serves; see README.
package org.jfrog.eventing.facade;

import java.util.List;

/** Produces messages to a topic. */
public interface EventingFacade {

    void produce(List<Message> messages, TopicId topicId);
}
