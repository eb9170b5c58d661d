// Stand-in for the eventing library's JFBus facade, which no registry serves; see README.
package org.jfrog.eventing.facade.impl.jfbus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import org.jfrog.access.multitenant.TenantContextProvider;
import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.facade.Message;
import org.jfrog.eventing.facade.TopicId;
import org.jfrog.eventing.jfbus.client.JfbusBrokerRestClient;

/**
 * Sends each produce call through the broker client, with the caller's user agent and, when the
 * tenant context provider is enabled, its tenant id.
 */
@Builder
public class JfbusEventingFacade implements EventingFacade, AutoCloseable {

    static final String TENANT_HEADER = "X-Tenant-Id";

    private final JfbusBrokerRestClient brokerClient;
    private final TenantContextProvider tenantContextProvider;
    private final String callerUserAgent;

    @Override
    public void produce(List<Message> messages, TopicId topicId) {
        Map<String, String> headers = new HashMap<>();
        if (callerUserAgent != null) {
            headers.put("User-Agent", callerUserAgent);
        }
        if (tenantContextProvider != null && tenantContextProvider.isEnabled()) {
            headers.put(TENANT_HEADER, tenantContextProvider.getTenantId());
        }
        brokerClient.produce(topicId, messages, headers);
    }

    @Override
    public void close() {
        // The RestClient holds no connections of its own to release.
    }
}
