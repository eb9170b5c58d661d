// Stand-in for the eventing library's JFBus REST client, which no registry serves; see README.
package org.jfrog.eventing.jfbus.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.TopicId;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClient;

/**
 * POSTs the messages of one topic as a JSON array to
 * {@code <base>/api/v1/topics/<namespace>/<name>/messages}; the payload travels base64-encoded.
 * An HTTP error status is thrown by the RestClient.
 */
public class JfbusBrokerRestClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final RestClient restClient;

    public JfbusBrokerRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    public void produce(TopicId topic, List<Message> messages, Map<String, String> headers) {
        List<Map<String, Object>> body = new ArrayList<>(messages.size());
        for (Message m : messages) {
            Map<String, Object> wire = new LinkedHashMap<>();
            wire.put("key", m.getKey());
            wire.put("tenantId", m.getTenantId());
            wire.put("timestamp", m.getTimestamp() != null ? m.getTimestamp().toEpochMilli() : null);
            wire.put("headers", m.getHeaders());
            wire.put("payload", m.getPayload());
            body.add(wire);
        }
        byte[] json;
        try {
            json = MAPPER.writeValueAsBytes(body);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("messages cannot be serialized: " + e.getMessage(), e);
        }
        restClient.post()
                .uri("/api/v1/topics/{namespace}/{name}/messages", topic.getNamespace(), topic.getName())
                .headers(h -> headers.forEach(h::set))
                .contentType(MediaType.APPLICATION_JSON)
                .body(json)
                .retrieve()
                .toBodilessEntity();
    }
}
