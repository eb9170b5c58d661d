package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.jfmelt.client.JFMeltConfigProperties;

import java.io.IOException;

import org.jfrog.access.client.AccessClientProvider;
import org.jfrog.access.multitenant.TenantContextProvider;
import org.jfrog.eventing.facade.EventingFacade;
import org.jfrog.eventing.facade.impl.jfbus.JfbusEventingFacade;
import org.jfrog.eventing.jfbus.client.JfbusBrokerRestClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

/**
 * Creates a bootstrapped {@link EventingFacade} using {@link JfbusEventingFacade} and
 * {@link JfbusBrokerRestClient}.
 */
final class EventingFacadeFactory {

    private static final Logger log = LoggerFactory.getLogger(EventingFacadeFactory.class);

    private EventingFacadeFactory() {
    }

    /**
     * Creates a bootstrapped {@link EventingFacade} with token-based authentication.
     *
     * @param config            the client configuration
     * @param accessClientProvider the user-provided {@link AccessClientProvider}
     * @param metaTenantId      the meta tenant id used by the token provider
     * @return a configured EventingFacade ready for event sending
     */
    static EventingFacade create(
            JFMeltConfigProperties config,
            AccessClientProvider accessClientProvider,
            String metaTenantId) {

        // Delegates without a tenant context provider.
        QueueTokenProvider tokenProvider = new QueueTokenProvider(accessClientProvider, config, metaTenantId);
        return create(config, tokenProvider, null);
    }

    /**
     * Creates a bootstrapped {@link EventingFacade} with token-based authentication
     * and an explicit {@link TenantContextProvider}.
     *
     * @param config                the client configuration
     * @param tokenProvider         the {@link QueueTokenProvider} used for request authentication
     * @param tenantContextProvider the tenant context for multitenant scoping, may be null
     * @return a configured EventingFacade ready for event sending
     */
    static EventingFacade create(
            JFMeltConfigProperties config,
            QueueTokenProvider tokenProvider,
            TenantContextProvider tenantContextProvider) {

        // The same string goes into the X-JFEVT-CLIENT header and the facade's caller user agent.
        String userAgent = JFMeltConstants.CLIENT_USER_AGENT_PREFIX + config.getServiceName();
        // The same timeout applies to both connect and read. It must fit in an int of
        // milliseconds, which is about 24.8 days.
        int timeoutMs = (int) config.getRequestTimeout().toMillis();
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setConnectTimeout(timeoutMs);
        requestFactory.setReadTimeout(timeoutMs);

        String jfbusUrl = config.getJfbusUrl();
        RestClient restClient = RestClient.builder()
                .baseUrl(jfbusUrl)
                .requestFactory(requestFactory)
                .requestInterceptor(new TokenAuthInterceptor(tokenProvider))
                .defaultHeader(JFMeltConstants.CLIENT_HEADER_NAME, userAgent)
                .build();

        JfbusBrokerRestClient brokerRestClient = new JfbusBrokerRestClient(restClient);

        JfbusEventingFacade facade = JfbusEventingFacade.builder()
                .brokerClient(brokerRestClient)
                .tenantContextProvider(tenantContextProvider)
                .callerUserAgent(userAgent)
                .build();

        // The URL is sanitized before it is logged.
        log.info("Created EventingFacade for JFBus at {} (service: {}, tenantContext: {})",
                JFMeltClientBuilder.sanitizeUrl(jfbusUrl), config.getServiceName(),
                tenantContextProvider != null ? "provided" : "none");

        return facade;
    }

    /**
     * Interceptor that adds a bearer token, when one is available, to every outgoing JFBus request.
     */
    private static class TokenAuthInterceptor implements ClientHttpRequestInterceptor {

        private final QueueTokenProvider tokenProvider;

        TokenAuthInterceptor(QueueTokenProvider tokenProvider) {
            this.tokenProvider = tokenProvider;
        }

        @Override
        public ClientHttpResponse intercept(
                HttpRequest request,
                byte[] body,
                ClientHttpRequestExecution execution)
                throws IOException {

            try {
                // The token is fetched on every request, so any caching or refresh is up to the
                // provider.
                String token = tokenProvider.getToken();
                // A null or blank token sends the request with no Authorization header.
                if (token != null && !token.isBlank()) {
                    request.getHeaders().setBearerAuth(token);
                }
            } catch (TransportException e) {
                // intercept may only throw IOException, so the transport failure is wrapped and
                // the request is not sent.
                throw new IOException("Auth token acquisition failed for JFBus request: " + e.getMessage(), e);
            }
            return execution.execute(request, body);
        }
    }
}
