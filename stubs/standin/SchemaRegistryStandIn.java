// Stand-in for the JFMelt schema-registry gRPC server, which can't be had here; see README.
package standin;

import com.jalrenor.jfmelt.v1.schema.EventServiceGrpc;
import com.jalrenor.jfmelt.v1.schema.Schemamanager;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code EventService.RegisterEvent}: answers UNAUTHENTICATED without a bearer token and keeps a
 * version per (service name, event name): the first is 1, the same schema hash keeps its version
 * and a new hash gets the next one. Prints each registration with its {@code x-tenant-id} header.
 */
public final class SchemaRegistryStandIn extends EventServiceGrpc.EventServiceImplBase {

    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> TENANT_ID =
            Metadata.Key.of("x-tenant-id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Context.Key<String> TENANT = Context.key("tenant");

    private record Registered(String hash, int version) {}

    private final Map<String, Registered> versions = new ConcurrentHashMap<>();

    /** A new registry behind its bearer-token check, to be added to a server. */
    public static ServerServiceDefinition service() {
        return ServerInterceptors.intercept(new SchemaRegistryStandIn(), new ServerInterceptor() {
            @Override
            public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
                    ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
                String auth = headers.get(AUTHORIZATION);
                if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                    call.close(Status.UNAUTHENTICATED.withDescription("bearer token required"), new Metadata());
                    return new ServerCall.Listener<>() {};
                }
                return Contexts.interceptCall(Context.current().withValue(TENANT, headers.get(TENANT_ID)),
                        call, headers, next);
            }
        });
    }

    /** Starts a registry on localhost; port 0 picks a free one. */
    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port))
                .addService(service()).build().start();
    }

    @Override
    public void registerEvent(Schemamanager.RegisterEventRequest request,
                              StreamObserver<Schemamanager.RegisterEventResponse> responseObserver) {
        Schemamanager.RegisterEventResponse.Builder response = Schemamanager.RegisterEventResponse.newBuilder();
        for (Schemamanager.RegisterEventItem item : request.getEventsList()) {
            Registered registered = versions.compute(item.getServiceName() + "/" + item.getEventName(),
                    (key, old) -> old == null ? new Registered(item.getSchemaHash(), 1)
                            : old.hash().equals(item.getSchemaHash()) ? old
                            : new Registered(item.getSchemaHash(), old.version() + 1));
            System.out.println("[schema-registry] tenant=" + TENANT.get() + " service="
                    + item.getServiceName() + " event=" + item.getEventName() + " hash="
                    + item.getSchemaHash() + " version=" + registered.version());
            response.addResults(Schemamanager.RegisterEventResponseItem.newBuilder()
                    .setEventName(item.getEventName()).setVersion(registered.version()));
        }
        responseObserver.onNext(response.build());
        responseObserver.onCompleted();
    }
}
