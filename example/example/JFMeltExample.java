/*
 * Builds one client with audit enabled and then emits four events before a single flush: a small
 * Snowplow page view, an audit login_success, a Snowplow payload too large for one message, and a
 * Snowplow signup with an anonymized field. The builder's token provider returns a made-up token
 * that embeds whatever scope is requested. Its endpoint ports come from the registry.port and
 * jfbus.port system properties, with 5665 and 8046 as defaults. The single flush waits up to ten
 * seconds for all four events before the stats are printed and the client is shut down.
 */
package example;

import com.jalrenor.jfmelt.client.EmitEventRequest;
import com.jalrenor.jfmelt.client.EventSchema;
import com.jalrenor.jfmelt.client.EventType;
import com.jalrenor.jfmelt.client.JFMeltClient;
import com.jalrenor.jfmelt.client.JFMeltConfigProperties;
import com.jalrenor.jfmelt.client.TokenInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A caller of the library: emits a Snowplow event, an audit event, an oversize Snowplow event and
 * an event with an anonymized field to the stand-in servers started by {@code standin.StandInServers}.
 */
public final class JFMeltExample {

    /**
     * Every Snowplow event here reuses this one schema URI, whatever its event name.
     */
    private static final String SCHEMA = "iglu:com.example/page_view/jsonschema/1-0-0";

    public static void main(String[] args) {
        JFMeltConfigProperties config = new JFMeltConfigProperties();
        config.setEnableAudit(true);

        JFMeltClient client = JFMeltClient.builder()
                .serviceName("shop")
                .serviceId("shop-1")
                .configProperties(config)
                .tokenProvider(request -> TokenInfo.builder()
                        .token("example-token-" + request.scope())
                        .expiresInSeconds(request.expiresInSeconds())
                        .build())
                .backendEndpoint("grpc://localhost:" + Integer.getInteger("registry.port", 5665))
                .jfbusUrl("http://localhost:" + Integer.getInteger("jfbus.port", 8046) + "/jfbus")
                .eventSchemas(List.of(EventSchema.builder()
                        .eventName("login_success")
                        .schemaBody(Map.of("type", "object",
                                "properties", Map.of("user", Map.of("type", "string"))))
                        .build()))
                .build();

        client.emitEvent(EmitEventRequest.builder().eventType(EventType.SNOWPLOW)
                .eventName("page_view").schema(SCHEMA)
                .payload(Map.of("page", "/home")).build());

        // The name login_success must match a schema given to eventSchemas; the tests show an
        // unregistered audit name is refused with ValidationException.
        client.emitEvent(EmitEventRequest.builder().eventType(EventType.AUDIT)
                .eventName("login_success")
                .payload(Map.of("user", "example-user", "actor", Map.of("id", "u-1"))).build());

        // Wrapped in a HashMap because Map.of is immutable and the loop below adds entries.
        Map<String, Object> export = new HashMap<>(Map.of("job", "export-7"));
        for (int part = 0; part < 5; part++) {
            // Each row is 74 characters, about 77 bytes as JSON, so a part is about 38,500 bytes
            // and five parts about 192 KB. That exceeds the 140 KiB per-chunk content bound the
            // tests check, so this event is sent as several chunks.
            export.put("part" + part, Collections.nCopies(500, "row of part " + part + " " + "x".repeat(60)));
        }
        client.emitEvent(EmitEventRequest.builder().eventType(EventType.SNOWPLOW)
                .eventName("bulk_export").schema(SCHEMA).payload(export).build());

        // The email value is sent as a Base58 SHA-256 fingerprint, while plan passes through as
        // is.
        client.emitEvent(EmitEventRequest.builder().eventType(EventType.SNOWPLOW)
                .eventName("signup").schema(SCHEMA)
                .payload(Map.of("email", "someone@example.com", "plan", "free"))
                .anonymizeFieldKeys(List.of("email")).build());

        // Emits only queue events; this waits for all four to be delivered or dropped.
        client.flush(Duration.ofSeconds(10));
        System.out.println("stats: " + client.stats());
        client.shutdown();
    }
}
