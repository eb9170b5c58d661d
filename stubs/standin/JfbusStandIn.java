// Stand-in for the JFBus message bus server, which can't be had here; see README.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts what {@code JfbusBrokerRestClient} posts to {@code /jfbus/api/v1/topics/<ns>/<name>/messages},
 * answers 401 without a bearer token, keeps each message and prints one line per message.
 */
public final class JfbusStandIn {

    /** One message as the bus received it; the payload decoded as UTF-8 text. */
    public record Received(String topic, String tenantId, String key, Map<String, String> headers,
                           String payload) {}

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern PATH =
            Pattern.compile("/jfbus/api/v1/topics/([^/]+)/([^/]+)/messages");

    private final HttpServer server;
    private final List<Received> received = new CopyOnWriteArrayList<>();

    private JfbusStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/jfbus/", this::handle);
    }

    /** Starts the bus on localhost; port 0 picks a free one. */
    public static JfbusStandIn start(int port) throws IOException {
        JfbusStandIn bus = new JfbusStandIn(port);
        bus.server.start();
        return bus;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The messages received on a topic name, in order. */
    public List<Received> received(String topic) {
        return received.stream().filter(r -> r.topic().equals(topic)).toList();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            JsonNode messages = MAPPER.readTree(exchange.getRequestBody());
            for (JsonNode m : messages) {
                Received r = new Received(path.group(2), m.path("tenantId").asText(null),
                        m.path("key").asText(null),
                        MAPPER.convertValue(m.path("headers"), MAPPER.getTypeFactory()
                                .constructMapType(Map.class, String.class, String.class)),
                        new String(m.path("payload").binaryValue(), StandardCharsets.UTF_8));
                received.add(r);
                System.out.println("[jfbus] topic=" + path.group(1) + "/" + r.topic()
                        + " tenant=" + r.tenantId() + " key=" + r.key() + " headers=" + r.headers()
                        + " payload=" + r.payload());
            }
            exchange.sendResponseHeaders(200, -1);
        }
    }
}
