/*
 * Wraps every new call so the tenant header is added when the call starts. The supplier is read
 * once per call, so a changed tenant reaches later calls. A null supplier, or a null or blank id,
 * sends the call without the header.
 */
package com.jalrenor.jfmelt.client.internal;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import java.util.function.Supplier;

/**
 * Puts the meta-tenant id, when the supplier gives a non-blank one, into the
 * {@code x-tenant-id} header of each call.
 */
final class TenantIdClientInterceptor implements ClientInterceptor {

    /**
     * The same key name the tests' registry interceptor reads, so both must change together.
     */
    static final Metadata.Key<String> TENANT_ID_KEY =
            Metadata.Key.of("x-tenant-id", Metadata.ASCII_STRING_MARSHALLER);

    private final Supplier<String> metaTenantIdSupplier;

    TenantIdClientInterceptor(Supplier<String> metaTenantIdSupplier) {
        this.metaTenantIdSupplier = metaTenantIdSupplier;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(
            MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                String tenantId = metaTenantIdSupplier != null ? metaTenantIdSupplier.get() : null;
                if (tenantId != null && !tenantId.isBlank()) {
                    headers.put(TENANT_ID_KEY, tenantId);
                }
                // Added before delegating, because the call's headers are sent when start runs.
                super.start(responseListener, headers);
            }
        };
    }
}
