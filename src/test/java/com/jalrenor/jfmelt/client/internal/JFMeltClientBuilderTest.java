/*
 * Checks the client builder: bad settings fail with IllegalArgumentException as soon as they are
 * set, and a schema listed twice fails when build is called. A client with multi-tenancy enabled
 * but no tenant source still builds and accepts events. The tenant adapter and the URL cleaner
 * used for logging are tested on their own. Each test starts from one minimal builder and adds
 * only the setting under test.
 */
package com.jalrenor.jfmelt.client.internal;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalrenor.jfmelt.client.EventSchema;
import com.jalrenor.jfmelt.client.JFMeltClient;
import com.jalrenor.jfmelt.client.MultiTenantConfig;
import com.jalrenor.jfmelt.client.TokenInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class JFMeltClientBuilderTest {

    /**
     * A minimal valid builder. The token provider ignores the request and always returns a
     * 60-second token "t".
     */
    private static JFMeltClientBuilder builder() {
        return JFMeltClient.builder().serviceName("svc").serviceId("svc-1")
                .tokenProvider(request -> TokenInfo.builder().token("t").expiresInSeconds(60).build());
    }

    @Test
    void argumentsAndSchemasAreCheckedWhileBuilding() {
        // A router port of 0, a 0-second retry interval and a blank tenant value are each rejected
        // by the setter, before build.
        assertThrows(IllegalArgumentException.class, () -> builder().routerPort(0));
        assertThrows(IllegalArgumentException.class, () -> builder().schemaRegistrationRetryIntervalSecs(0));
        assertThrows(IllegalArgumentException.class, () -> builder().multiTenant(true, " "));
        EventSchema schema = EventSchema.builder().eventName("e").schemaBody(Map.of("type", "object")).build();
        // The same schema listed twice makes build throw.
        assertThrows(IllegalArgumentException.class, () -> builder().backendEndpoint("grpc://localhost:1")
                .eventSchemas(List.of(schema, schema)).build());
    }

    @Test
    void multiTenantWithoutMetaTenantGivesTheNoOpClient() {
        // With multi-tenancy on and no tenant service, the client still accepts emitEvent(null)
        // without throwing.
        try (JFMeltClient client = builder()
                .multiTenantConfig(MultiTenantConfig.builder().enabled(true).build()).build()) {
            assertDoesNotThrow(() -> client.emitEvent(null));
        }
        // getTenantId throws IllegalStateException when there is no tenant context, and returns
        // the context's id when there is one.
        assertThrows(IllegalStateException.class,
                () -> JFMeltClientBuilder.adaptMultiTenantService(Optional::empty).getTenantId());
        assertEquals("meta-1", JFMeltClientBuilder.adaptMultiTenantService(() -> Optional.of(() -> "meta-1")).getTenantId());
    }

    @Test
    void loggedUrlsLoseTheirCredentials() {
        // The "user:pw@" part is dropped while port, path and query stay. A URL that can't be
        // parsed (a space in the host) becomes a fixed placeholder.
        assertEquals("http://host:8046/jfbus", JFMeltClientBuilder.sanitizeUrl("http://user:pw@host:8046/jfbus"));
        assertEquals("http://host/jfbus?q=1", JFMeltClientBuilder.sanitizeUrl("http://host/jfbus?q=1"));
        assertEquals("<invalid-url>", JFMeltClientBuilder.sanitizeUrl("http://bad host"));
    }
}
