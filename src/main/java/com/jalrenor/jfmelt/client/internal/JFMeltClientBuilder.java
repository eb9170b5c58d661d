package com.jalrenor.jfmelt.client.internal;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.jfmelt.client.EventSchema;
import com.jalrenor.jfmelt.client.EventSplitFunction;
import com.jalrenor.jfmelt.client.JFMeltClient;
import com.jalrenor.jfmelt.client.JFMeltConfigProperties;
import com.jalrenor.jfmelt.client.MetaTenantProvider;
import com.jalrenor.jfmelt.client.MultiTenantConfig;
import com.jalrenor.jfmelt.client.TenantIdProvider;
import com.jalrenor.jfmelt.client.TokenProvider;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jfrog.access.client.AccessClientProvider;
import org.jfrog.access.multitenant.MultiTenantService;
import org.jfrog.access.multitenant.TenantContextProvider;
import org.jfrog.client5.util.ServicelistLoader;
import org.jfrog.client5.util.SysConfigServicelistLoader;
import org.jfrog.eventing.facade.EventingFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder for {@link JFMeltClient} instances.
 * <p>
 * The caller is responsible for wiring an {@link AccessClientProvider} (or a plain
 * {@link TokenProvider}) together with an optional {@link MetaTenantProvider}
 * for multi-tenant mode.
 * <p>
 * Required fields: {@code serviceName}, {@code serviceId}, and exactly one
 * of {@code accessClientProvider} / {@code tokenProvider}.
 * <p>
 * Configuration resolution:
 * <pre>
 *   .enabled(...)         → overrides JFMeltConfigProperties.isEnabled
 *   .jfbusUrl(...)        → overrides JFMeltConfigProperties.getJfbusUrl
 *   .routerHost / routerPort
 *                         → derive the JFBus URL and, when not set otherwise,
 *                           the backend gRPC endpoint
 *   .multiTenant(...)     → overrides the multi-tenant fields
 *   .backendEndpoint(...) → overrides the audit-mode gRPC endpoint
 * </pre>
 */
public final class JFMeltClientBuilder {

    private static final Logger log = LoggerFactory.getLogger(JFMeltClientBuilder.class);

    /**
     * JFBus service id used to look up the JFBus URL from the
     * {@link ServicelistLoader} when no JFBus URL is configured.
     */
    static final String JFBUS_SERVICE_NAME = "jfbus";

    private String serviceName;
    private String serviceId;
    private AccessClientProvider accessClientProvider;
    private TokenProvider tokenProvider;
    private MultiTenantConfig multiTenantConfig;
    private MetaTenantProvider metaTenantProvider;
    private JFMeltConfigProperties configProperties;
    private EventingFacade eventingFacade;
    private TenantIdProvider tenantIdProvider;
    /**
     * Optional lookup table used to resolve the JFBus URL when no JFBus URL
     * is configured. Defaults to {@code new SysConfigServicelistLoader()} at build time.
     * See {@link JFMeltClientBuilder#servicelistLoader(ServicelistLoader)}.
     */
    private ServicelistLoader servicelistLoader;

    // Builder-level overrides applied on top of the JFMeltConfigProperties copy
    private Boolean enabledOverride;
    private String jfbusUrlOverride;
    private String routerHost;
    private Integer routerPort;
    private List<EventSchema> eventSchemas;
    private EventSplitFunction eventSplitFunction;
    private String backendEndpointOverride;
    private Long schemaRegistrationRetryIntervalSecsOverride;

    /**
     * Sets the service name (e.g. "artifactory", "xray", "distribution").
     * Used in logging. Required.
     */
    public JFMeltClientBuilder serviceName(String name) {
        this.serviceName = name;
        return this;
    }

    /**
     * Sets the per-instance service ID. Required.
     */
    public JFMeltClientBuilder serviceId(String id) {
        this.serviceId = id;
        return this;
    }

    public JFMeltClientBuilder accessClientProvider(AccessClientProvider provider) {
        this.accessClientProvider = provider;
        return this;
    }

    /**
     * Token-based alternative to {@link #accessClientProvider(AccessClientProvider)}.
     * Mutually exclusive with {@code accessClientProvider}; {@code build()}
     * throws when both are supplied.
     */
    public JFMeltClientBuilder tokenProvider(TokenProvider provider) {
        this.tokenProvider = provider;
        return this;
    }

    /** Sets the complete multi-tenant configuration. */
    public JFMeltClientBuilder multiTenantConfig(MultiTenantConfig config) {
        this.multiTenantConfig = config;
        return this;
    }

    /**
     * Enables or disables the JFMelt client. When false, {@link #build()}
     * returns a {@link NoOpJFMeltClient}.
     */
    public JFMeltClientBuilder enabled(boolean enabled) {
        // Stored boxed so that null means "not set" and the value from configProperties is kept.
        this.enabledOverride = enabled;
        return this;
    }

    /**
     * Overrides the JFBus URL. {@link #routerHost(String)} and
     * {@link #routerPort(int)} write to the same override, so the last of
     * these calls determines the URL.
     */
    public JFMeltClientBuilder jfbusUrl(String url) {
        this.jfbusUrlOverride = url;
        return this;
    }

    /**
     * Per-field JFBus routing override. Once {@link #routerPort(int)} is set
     * the builder derives {@code http://<routerHost>:<routerPort>/jfbus}
     * as the JFBus URL, replacing any URL set before.
     * If {@code routerHost} is null/blank the client falls back to
     * {@code localhost}.
     */
    public JFMeltClientBuilder routerHost(String routerHost) {
        this.routerHost = routerHost;
        if (this.routerPort != null) {
            // The URL is only re-derived once a port is known. Setting just a host leaves any
            // jfbusUrl override untouched, and a host set before the port is picked up by
            // routerPort.
            this.jfbusUrlOverride = deriveJfbusUrl(routerHost, this.routerPort);
        }
        return this;
    }

    /**
     * Per-field JFBus routing override. Combined with {@link #routerHost(String)}
     * the builder derives {@code http://<routerHost>:<routerPort>/jfbus}
     * as the JFBus URL, replacing any URL set before.
     */
    public JFMeltClientBuilder routerPort(int routerPort) {
        // Zero and negative ports are rejected immediately, before any field changes.
        if (routerPort <= 0) {
            throw new IllegalArgumentException("routerPort must be positive, got " + routerPort);
        }
        this.routerPort = routerPort;
        this.jfbusUrlOverride = deriveJfbusUrl(this.routerHost, routerPort);
        return this;
    }

    /**
     * Enables or disables multi-tenant mode. When {@code true} the supplied
     * {@code metaTenantId} is used as the meta-tenant and wired as a fixed
     * {@link MetaTenantProvider}. When {@code false}, any
     * previously-set multi-tenant config and provider are cleared.
     *
     * @throws IllegalArgumentException if {@code enabled} is true and {@code metaTenantId} is null/blank
     */
    public JFMeltClientBuilder multiTenant(boolean enabled, String metaTenantId) {
        if (!enabled) {
            // Clears both fields, including a provider set separately via metaTenantProvider, so
            // the order of these calls matters.
            this.multiTenantConfig = null;
            this.metaTenantProvider = null;
            return this;
        }
        if (metaTenantId == null || metaTenantId.isBlank()) {
            throw new IllegalArgumentException(
                    "metaTenantId is required when multi-tenant is enabled");
        }
        // Replaces any provider set earlier through metaTenantProvider(...). Call
        // metaTenantProvider after this method if a dynamic provider should win.
        this.multiTenantConfig = MultiTenantConfig.enabled(metaTenantId);
        // Static convenience: wire a capturing provider that returns the same id each call.
        this.metaTenantProvider = () -> metaTenantId;
        return this;
    }

    /**
     * Wires a dynamic {@link MetaTenantProvider}. Only consulted when
     * multi-tenant mode is enabled (via {@link #multiTenant(boolean, String)}
     * or via {@link MultiTenantConfig}).
     */
    public JFMeltClientBuilder metaTenantProvider(MetaTenantProvider provider) {
        // A later multiTenant(true, ...) call replaces this provider with a fixed one.
        this.metaTenantProvider = provider;
        return this;
    }

    /**
     * Convenience overload: wires a dynamic meta-tenant source from a
     * {@link MultiTenantService}.
     * <p>
     * <b>Caution:</b> the id is taken from the currently mounted tenant context.
     * Cell-pinned producers should call {@link #multiTenant(boolean, String)}
     * with the cell meta-tenant id instead, so the JFBus token subject is
     * anchored to the cell meta-tenant rather than the calling customer tenant.
     *
     * @throws NullPointerException if {@code multiTenantService} is null
     */
    public JFMeltClientBuilder metaTenantProvider(MultiTenantService multiTenantService) {
        // Fails while configuring instead of on the first getTenantId call.
        Objects.requireNonNull(multiTenantService, "multiTenantService is required");
        return metaTenantProvider(adaptMultiTenantService(multiTenantService));
    }

    public JFMeltClientBuilder configProperties(JFMeltConfigProperties properties) {
        this.configProperties = properties;
        return this;
    }

    /**
     * Registers the event schemas declared by this JFMelt caller. A non-empty
     * list enables audit support. Null / empty clears any previously
     * registered list.
     */
    public JFMeltClientBuilder eventSchemas(List<EventSchema> eventSchemas) {
        this.eventSchemas = (eventSchemas == null || eventSchemas.isEmpty())
                ? null : List.copyOf(eventSchemas);
        return this;
    }

    /**
     * Overrides the backend gRPC endpoint (e.g.
     * {@code grpc://host:5665}). If not set, the builder auto-derives it
     * from {@code (routerHost, routerPort)} when a router port is set,
     * event schemas are registered and
     * {@link JFMeltConfigProperties#getBackendEndpoint()} is blank.
     * Explicit {@code .backendEndpoint(...)} always wins.
     */
    public JFMeltClientBuilder backendEndpoint(String backendEndpoint) {
        this.backendEndpointOverride = backendEndpoint;
        return this;
    }

    /**
     * Overrides the schema-registration retry interval
     * ({@link JFMeltConfigProperties#getSchemaRegistrationRetryIntervalSecs()}).
     */
    public JFMeltClientBuilder schemaRegistrationRetryIntervalSecs(long secs) {
        if (secs <= 0L) {
            throw new IllegalArgumentException(
                    "schemaRegistrationRetryIntervalSecs must be positive, got " + secs);
        }
        this.schemaRegistrationRetryIntervalSecsOverride = secs;
        return this;
    }

    /**
     * Registers the function used by the built client to split events.
     */
    public JFMeltClientBuilder eventSplitFunction(EventSplitFunction eventSplitFunction) {
        this.eventSplitFunction = eventSplitFunction;
        return this;
    }

    /**
     * Supplies a pre-built {@link EventingFacade}, bypassing the built-in
     * {@code EventingFacadeFactory}. When not set, the builder auto-creates
     * a facade from the resolved {@code jfbusUrl} (a configured URL
     * wins, otherwise the {@link ServicelistLoader} is consulted).
     */
    public JFMeltClientBuilder eventingFacade(EventingFacade eventingFacade) {
        this.eventingFacade = eventingFacade;
        return this;
    }

    /**
     * Supplies the {@link TenantIdProvider} used by the built client.
     * Defaults to {@link TenantIdProvider#fromMDC()}.
     */
    public JFMeltClientBuilder tenantIdProvider(TenantIdProvider tenantIdProvider) {
        this.tenantIdProvider = tenantIdProvider;
        return this;
    }

    /**
     * Supplies the {@link ServicelistLoader} used by {@link #build()} to
     * resolve the JFBus URL when no JFBus URL is configured.
     * Defaults to {@code new SysConfigServicelistLoader()}.
     */
    public JFMeltClientBuilder servicelistLoader(ServicelistLoader servicelistLoader) {
        this.servicelistLoader = servicelistLoader;
        return this;
    }

    /**
     * Builds the configured {@link JFMeltClient}.
     *
     * @throws NullPointerException  if {@code serviceName} / {@code serviceId}
     *                               is absent, or if both
     *                               {@code accessClientProvider} and
     *                               {@code tokenProvider} are null
     * @throws IllegalStateException if both {@code accessClientProvider} and
     *                               {@code tokenProvider} are set (mutually exclusive)
     * @throws IllegalStateException if no JFBus URL is configured and
     *                               the servicelist loader does not know
     *                               about the JFBus service or returns a blank URL
     */
    public JFMeltClient build() {
        Objects.requireNonNull(serviceName, "serviceName is required");
        Objects.requireNonNull(serviceId, "serviceId is required");
        validateAuthSources();

        // All overrides below are written to this new instance; the configProperties field itself
        // is never modified by build().
        JFMeltConfigProperties config = new JFMeltConfigProperties(configProperties);
        config.setServiceName(serviceName);
        config.setServiceId(serviceId);
        if (multiTenantConfig != null) {
            // Only a non-null builder config replaces the multi-tenant settings carried in
            // configProperties. Otherwise those settings pass through unchanged.
            config.setMultiTenantConfig(multiTenantConfig);
        }
        if (enabledOverride != null) {
            config.setEnabled(enabledOverride);
        }
        if (jfbusUrlOverride != null) {
            config.setJfbusUrl(jfbusUrlOverride);
        }
        if (backendEndpointOverride != null) {
            config.setBackendEndpoint(backendEndpointOverride);
        } else if (routerPort != null
                && eventSchemas != null && !eventSchemas.isEmpty()
                && !isNotBlank(config.getBackendEndpoint())) {
            config.setBackendEndpoint(deriveGrpcEndpoint(routerHost, routerPort));
        }
        if (schemaRegistrationRetryIntervalSecsOverride != null) {
            // Math.toIntExact throws ArithmeticException when the value does not fit an int, e.g.
            // 3_000_000_000 seconds, so the failure surfaces at build time.
            config.setSchemaRegistrationRetryIntervalSecs(
                    Math.toIntExact(schemaRegistrationRetryIntervalSecsOverride));
        }

        // Validate after builder overrides have been applied so that jfbusUrl
        // set via .jfbusUrl() or .routerHost()/.routerPort() is picked up.
        config.validate();

        // Audit sub-config is only enforced when the caller actually asked
        // for it (eventSchemas list or backendEndpoint).
        if (isAuditRequested(config)) {
            config.validateAudit();
        }

        if (!config.isEnabled()) {
            log.info("JFMelt client is disabled, using no-op implementation");
            // The disabled check comes after validate and validateAudit, so a disabled client with
            // invalid settings still fails to build instead of quietly returning a no-op.
            return new NoOpJFMeltClient();
        }

        // Multi-tenant mode needs a meta-tenant id at build time; without one
        // fall back to a no-op client and report the misconfiguration.
        if (config.isMultiTenantEnabled()) {
            MultiTenantConfig effectiveMt = config.getMultiTenantConfig();
            String metaId = effectiveMt != null ? effectiveMt.getMetaTenantId() : null;
            // A blank or absent meta-tenant id downgrades to a no-op client with a warning rather
            // than throwing. Callers get a client that silently drops everything.
            if (metaId == null || metaId.isBlank()) {
                log.warn("JFMelt client has multi-tenant mode enabled but "
                        + "meta tenant ID is missing — client will not perform any actions");
                return new NoOpJFMeltClient();
            }
        }

        // Not an error: the client still builds, and the provider is never read because
        // resolveMetaTenantIdSupplier and adaptForEventingFacade both check multi-tenant mode
        // first.
        if (metaTenantProvider != null && !config.isMultiTenantEnabled()) {
            // The provider is only consulted in multi-tenant mode; the caller
            // likely forgot to enable it.
            log.warn("metaTenantProvider was supplied but multi-tenant mode is "
                    + "disabled — ignoring; token subjects and JFBus headers will "
                    + "follow single-tenant semantics");
        }

        // Meta-tenant supplier shared by the JFBus token source and the gRPC
        // client. Returns null in single-tenant mode; in multi-tenant mode it
        // resolves to {@link #metaTenantProvider} when set, or the static meta
        // tenant from the multi-tenant config.
        Supplier<String> metaTenantIdSupplier = resolveMetaTenantIdSupplier(config);

        // Built before any thread, channel or facade is created, so duplicate event names
        // (IllegalArgumentException) leave nothing running. When audit was requested only through
        // a backend endpoint, the schema list is empty and so is the store.
        Map<String, EventSchema> eventSchemaStore = isAuditRequested(config)
                ? buildEventSchemaStore(getEventSchemasForBuild()) : null;

        // ===== Resolve the EventingFacade =====
        // A caller-supplied facade is used as-is and not owned.
        // Otherwise auto-build one from the JFBus URL and own it, together
        // with the JFBus token source for whichever auth source was given.
        EventingFacade resolvedFacade = eventingFacade;
        String urlSource = "n/a";
        boolean ownsFacade;
        if (resolvedFacade == null) {
            UrlResolution urlResolution = resolveJfbusUrl(config);
            // The resolved URL is written back into config so the facade factory, the transport
            // and the startup log all see the same value. With a caller-supplied facade this is
            // skipped, so config's jfbusUrl may stay blank and urlSource stays "n/a".
            config.setJfbusUrl(urlResolution.url);
            urlSource = urlResolution.source;
            log.info("No EventingFacade provided, auto-creating from jfbusUrl: {} (resolved-via={})",
                    sanitizeUrl(config.getJfbusUrl()), urlSource);

            QueueTokenProvider jfbusToken = buildJfbusTokenSource(config, metaTenantIdSupplier);
            // Adapt the caller's MetaTenantProvider into the eventing-facade
            // TenantContextProvider; null when multi-tenant mode is off.
            TenantContextProvider eventingTenantCtx =
                    adaptForEventingFacade(metaTenantProvider, config);
            resolvedFacade = EventingFacadeFactory.create(config, jfbusToken, eventingTenantCtx);
            // An auto-created facade is owned by the transport; a caller-supplied one stays owned
            // by the caller (ownsFacade false).
            ownsFacade = true;
        } else {
            ownsFacade = false;
        }

        // Explicit .tenantIdProvider(...) wins; otherwise default to the SLF4J MDC.
        TenantIdProvider resolvedProvider = tenantIdProvider;
        if (resolvedProvider == null) {
            // The SLF4J MDC is the default tenant source when none was supplied.
            resolvedProvider = TenantIdProvider.fromMDC();
        }

        JFBusTransport transport = new JFBusTransport(config, resolvedFacade, ownsFacade, config.isMultiTenantEnabled());
        TransportBackendAdapter backendClient = new TransportBackendAdapter(transport, config);
        EventSender eventSender = new EventSender(config, backendClient);

        SchemaRegistry schemaRegistry = null;
        SchemaRetryScheduler retryScheduler = null;
        SchemaRegistryClient grpcClient = null;
        if (isAuditRequested(config)) {
            // Audit-support wiring, using an admin-scope token source.
            QueueTokenProvider grpcTokenSource = QueueTokenProvider.forAdminScope(
                    accessClientProvider, tokenProvider, config);
            AccessGrpcCallCredentials grpcCreds = new AccessGrpcCallCredentials(grpcTokenSource);
            String grpcEndpoint = config.getEffectiveSchemaRegistrationEndpoint();
            // The gRPC client gets both the credentials and the meta-tenant supplier.
            grpcClient = new JFMeltGrpcClientImpl(grpcEndpoint, grpcCreds, metaTenantIdSupplier);
            // Config values are in seconds and converted to milliseconds, e.g. a backoff of 2
            // becomes 2000L.
            RetryPolicy retryPolicy = new RetryPolicy(
                    config.getMaxRetries(),
                    config.getRetryBackoffSecs() * 1000L,
                    config.getRetryMaxIntervalSecs() * 1000L,
                    config.getRetryMultiplier(),
                    0.2);
            schemaRegistry = new SchemaRegistry(grpcClient, retryPolicy);
            retryScheduler = new SchemaRetryScheduler(schemaRegistry, config.getSchemaRegistrationRetryIntervalSecs());
            retryScheduler.start();
            log.info("Audit support activated: grpcEndpoint={}, schemas={}, "
                            + "retryIntervalSecs={}, registerMaxAttempts={}, "
                            + "registerBackoffSecs={}..{} x{}",
                    sanitizeUrl(grpcEndpoint), eventSchemaStore.size(),
                    config.getSchemaRegistrationRetryIntervalSecs(),
                    config.getMaxRetries(),
                    config.getRetryBackoffSecs(),
                    config.getRetryMaxIntervalSecs(),
                    config.getRetryMultiplier());
        }

        // Startup log: one line reflecting the effective configuration. Tokens
        // are never logged — only the shape of what got wired.
        String mode = config.isMultiTenantEnabled() ? "multi-tenant" : "single-tenant";
        // Safe to infer from a single null check because exactly one auth source is set.
        String authSource = (accessClientProvider != null) ? "accessClientProvider" : "tokenProvider";
        String tenantSource;
        if (config.isMultiTenantEnabled() && metaTenantProvider != null) {
            tenantSource = "metaTenantProvider";
        } else if (config.isMultiTenantEnabled()) {
            tenantSource = "multiTenantConfig";
        } else {
            tenantSource = "none";
        }
        log.info("JFMelt client initialized: service='{}', mode={}, jfbus={} (resolved-via={}), "
                        + "ownsFacade={}, auth={}, tenant={}, audit={}",
                config.getServiceName(), mode,
                sanitizeUrl(config.getJfbusUrl()), urlSource,
                ownsFacade, authSource, tenantSource,
                (schemaRegistry != null ? "enabled" : "disabled"));

        JFMeltClientImpl client = new JFMeltClientImpl(config, eventSender, transport, resolvedProvider,
                schemaRegistry, retryScheduler, grpcClient, eventSchemaStore);
        // Assigned after construction; the adapter receives whatever was set, including null.
        client.splitFunction = PublicSplitFunctionAdapter.toInternal(eventSplitFunction);
        return client;
    }

    private record UrlResolution(String url, String source) {
    }

    /**
     * Resolves the effective JFBus URL for this client and describes where it
     * came from. Resolution order:
     * <ol>
     *   <li>The {@code jfbusUrl} on the effective {@link JFMeltConfigProperties}
     *       (from the caller's config bean or the builder overrides).</li>
     *   <li>The injected {@link ServicelistLoader} (defaults to
     *       {@link SysConfigServicelistLoader}) — look up the {@code jfbus}
     *       service.</li>
     * </ol>
     * <p>
     * Throws {@link IllegalStateException} if (2) needs to run but the
     * loader doesn't know about JFBus or returns a blank URL.
     */
    private UrlResolution resolveJfbusUrl(JFMeltConfigProperties config) {
        String explicit = config.getJfbusUrl();
        if (isNotBlank(explicit)) {
            return new UrlResolution(explicit, "explicit-config");
        }
        // Without an injected loader, a fresh SysConfigServicelistLoader is created on each build
        // call.
        ServicelistLoader loader = (servicelistLoader != null)
                ? servicelistLoader
                : new SysConfigServicelistLoader();
        if (!loader.hasService(JFBUS_SERVICE_NAME)) {
            throw new IllegalStateException(
                    "jfbusUrl is not set and the ServicelistLoader ("
                            + loader.getClass().getSimpleName() + ") does not know about "
                            + "service '" + JFBUS_SERVICE_NAME + "'. Set jfbusUrl explicitly or wire the "
                            + "service registry before building the client.");
        }
        String resolved = loader.getUrl(JFBUS_SERVICE_NAME);
        // Both an unknown service and a blank URL fail the build, so a client is never built
        // without a JFBus URL.
        if (!isNotBlank(resolved)) {
            throw new IllegalStateException(
                    "ServicelistLoader returned a blank URL for service '" + JFBUS_SERVICE_NAME + "'.");
        }
        // The label only records which kind of loader produced the URL; it is used for logging.
        String source = (servicelistLoader != null)
                ? "servicelist-loader-custom"
                : "servicelist-loader-sysconfig";
        return new UrlResolution(resolved, source);
    }

    /**
     * Enforces that exactly one of {@code accessClientProvider} and
     * {@code tokenProvider} is set.
     */
    private void validateAuthSources() {
        // Thrown as NullPointerException to match the requireNonNull checks for serviceName and
        // serviceId.
        if (accessClientProvider == null && tokenProvider == null) {
            throw new NullPointerException(
                    "accessClientProvider or tokenProvider is required (set exactly one)");
        }
        if (accessClientProvider != null && tokenProvider != null) {
            throw new IllegalStateException(
                    "accessClientProvider and tokenProvider are mutually exclusive — set exactly one");
        }
    }

    /**
     * Wraps whichever auth source {@link #build()} was given into the
     * {@link QueueTokenProvider} used for JFBus, forwarding the
     * {@code metaTenantIdSupplier}.
     */
    private QueueTokenProvider buildJfbusTokenSource(JFMeltConfigProperties config,
                                                     Supplier<String> metaTenantIdSupplier) {
        if (tokenProvider != null) {
            return QueueTokenProvider.forTokenProvider(tokenProvider, config, metaTenantIdSupplier);
        }
        return QueueTokenProvider.forAccessClient(accessClientProvider, config, metaTenantIdSupplier);
    }

    /**
     * Resolves the meta-tenant id supplier. In single-tenant mode the supplier
     * returns {@code null}. In multi-tenant mode the caller-set
     * {@code metaTenantProvider} wins, otherwise the meta tenant id from the
     * multi-tenant config is returned.
     */
    private Supplier<String> resolveMetaTenantIdSupplier(JFMeltConfigProperties config) {
        if (!config.isMultiTenantEnabled()) {
            // Single-tenant mode always yields null, so consumers must accept a null meta-tenant
            // id.
            return () -> null;
        }
        if (metaTenantProvider != null) {
            // A method reference, so a dynamic provider is consulted on every get rather than
            // snapshotted at build time.
            return metaTenantProvider::getTenantId;
        }
        // Multi-tenant without an explicit provider: snapshot the configured
        // meta tenant id, which build() has already checked to be non-blank.
        String staticMetaId = config.getMultiTenantConfig().getMetaTenantId();
        return () -> staticMetaId;
    }

    /**
     * Adapts the caller's {@link MetaTenantProvider} into the
     * {@link TenantContextProvider} the auto-built {@link EventingFacade}
     * expects. Only wraps when multi-tenant mode is on — otherwise the
     * facade receives {@code null}.
     */
    private static TenantContextProvider adaptForEventingFacade(
            MetaTenantProvider provider, JFMeltConfigProperties config) {
        if (provider == null || !config.isMultiTenantEnabled()) {
            return null;
        }
        return new TenantContextProvider() {
            @Override
            public boolean isEnabled() {
                // Always true because this adapter is only created when multi-tenant mode is on;
                // otherwise the facade receives null.
                return true;
            }

            @Override
            public String getTenantId() {
                return provider.getTenantId();
            }
        };
    }

    /**
     * Adapts a {@link MultiTenantService} into a {@link MetaTenantProvider}.
     * <p>
     * The returned provider re-evaluates on every {@code getTenantId()}
     * call and throws when no non-blank tenant context is mounted.
     * <p>
     * Package-private so tests can drive it directly.
     */
    static MetaTenantProvider adaptMultiTenantService(MultiTenantService mt) {
        // Evaluated lazily on every getTenantId call, not at build time. A missing or blank tenant
        // context therefore throws IllegalStateException from inside the client at use time.
        return () -> mt.getOptionalTenantContext()
                .map(TenantContext::getId)
                .filter(JFMeltClientBuilder::isNotBlank)
                .orElseThrow(() -> new IllegalStateException(
                        "metaTenantProvider(MultiTenantService) was invoked without a "
                                + "mounted tenant context (or the mounted id is blank). "
                                + "For cell-pinned producers, use multiTenant(true, cellMetaTenantId) "
                                + "instead so the JFBus token subject is anchored to the cell "
                                + "meta-tenant rather than the calling customer tenant."));
    }

    private static Map<String, EventSchema> buildEventSchemaStore(List<EventSchema> schemas) {
        if (schemas == null || schemas.isEmpty()) {
            return Collections.emptyMap();
        }
        // A LinkedHashMap keeps the schemas in list order. Duplicates are rejected rather than
        // letting the last one win.
        Map<String, EventSchema> store = new LinkedHashMap<>(schemas.size());
        for (EventSchema schema : schemas) {
            String key = schema.getEventName();
            if (store.containsKey(key)) {
                throw new IllegalArgumentException(
                        "Duplicate EventSchema for eventName='" + key
                                + "'; each event name must appear at most once in the eventSchemas list");
            }
            store.put(key, schema);
        }
        // Read-only view, so the built client cannot alter the registered schema set.
        return Collections.unmodifiableMap(store);
    }

    private static boolean isNotBlank(String s) {
        return s != null && !s.isBlank();
    }

    private static String effectiveRouterHost(String routerHost) {
        // A null, empty or whitespace-only host falls back to localhost, for both the JFBus URL
        // and the gRPC endpoint.
        return isNotBlank(routerHost) ? routerHost : "localhost";
    }

    private static String deriveJfbusUrl(String routerHost, int routerPort) {
        return "http://" + effectiveRouterHost(routerHost) + ":" + routerPort + "/jfbus";
    }

    private static String deriveGrpcEndpoint(String routerHost, int routerPort) {
        return "grpc://" + effectiveRouterHost(routerHost) + ":" + routerPort;
    }

    /**
     * Audit support is only initialised when the caller has declared a
     * non-empty {@link #eventSchemas(List)} list or a backend gRPC endpoint.
     */
    private boolean isAuditRequested(JFMeltConfigProperties config) {
        // Uses the builder's schema list but the config's endpoint. An endpoint coming only from
        // configProperties therefore also turns audit on.
        return (eventSchemas != null && !eventSchemas.isEmpty())
                || isNotBlank(config.getBackendEndpoint());
    }

    List<EventSchema> getEventSchemasForBuild() {
        // Never returns null; an absent list becomes an empty one.
        return (eventSchemas != null) ? eventSchemas : Collections.emptyList();
    }

    /**
     * Strips the userInfo component (embedded credentials) from a URL before it
     * is logged. Package-private for tests.
     */
    static String sanitizeUrl(String url) {
        if (url == null) return null;
        try {
            URI uri = URI.create(url);
            // URLs without credentials are returned unchanged, including any query or fragment.
            if (uri.getUserInfo() == null) {
                return url;
            }
            URI stripped = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(),
                    uri.getPath(), null, null);
            return stripped.toString();
        } catch (Exception e) {
            // Malformed input, e.g. URI.create throwing IllegalArgumentException, is never echoed
            // into logs.
            return "<invalid-url>";
        }
    }
}
