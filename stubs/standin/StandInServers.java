// Starts the JFBus and schema-registry stand-ins of stubs/ and stays up; see README.
package standin;

/**
 * Ports come from the system properties {@code jfbus.port} (default 8046) and
 * {@code registry.port} (default 5665).
 */
public final class StandInServers {

    private StandInServers() {
    }

    public static void main(String[] args) throws Exception {
        JfbusStandIn bus = JfbusStandIn.start(Integer.getInteger("jfbus.port", 8046));
        io.grpc.Server registry = SchemaRegistryStandIn.start(Integer.getInteger("registry.port", 5665));
        System.out.println("JFBus stand-in on http://localhost:" + bus.port() + "/jfbus, "
                + "schema registry stand-in on grpc://localhost:" + registry.getPort());
        registry.awaitTermination();
    }
}
