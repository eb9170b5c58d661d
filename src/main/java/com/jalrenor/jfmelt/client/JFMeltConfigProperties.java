package com.jalrenor.jfmelt.client;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration properties for the JFMelt client.
 * Can be bound to application configuration or set programmatically.
 */
@Setter
@Getter
public class JFMeltConfigProperties {

    /**
     * All time defaults are whole seconds; the Duration getters below convert them.
     */
    public static final String DEFAULT_JFBUS_URL = "http://localhost:8046/jfbus";
    public static final int DEFAULT_MAX_EVENT_BUFFER_COUNT = 5000;
    public static final int DEFAULT_MAX_BATCH_SIZE = 500;
    public static final int DEFAULT_FLUSH_INTERVAL_SECS = 10;
    public static final int DEFAULT_REQUEST_TIMEOUT_SECS = 30;
    public static final int DEFAULT_SHUTDOWN_TIMEOUT_SECS = 30;
    public static final int DEFAULT_MAX_RETRIES = 3;
    /**
     * Zero is a valid backoff, unlike the intervals above.
     */
    public static final int DEFAULT_RETRY_BACKOFF_SECS = 1;
    /**
     * Audit retry tuning; validateAudit() requires the max interval to be positive.
     */
    public static final int DEFAULT_RETRY_MAX_INTERVAL_SECS = 30;
    public static final double DEFAULT_RETRY_MULTIPLIER = 2.0;
    /**
     * 3600 seconds, one hour.
     */
    public static final int DEFAULT_SCHEMA_REGISTRATION_RETRY_INTERVAL_SECS = 3600;

    /**
     * Whether the client is enabled.
     */
    private boolean enabled = true;

    /**
     * Whether audit support is enabled. Defaults to {@code false}.
     */
    private boolean enableAudit = false;

    /**
     * Whether Snowplow events are enabled.
     */
    private boolean enableSnowplow = true;

    /**
     * JFBus URL for sending events (Snowplow).
     */
    private String jfbusUrl = DEFAULT_JFBUS_URL;

    /**
     * Maximum number of events to buffer.
     */
    private int maxEventBufferCount = DEFAULT_MAX_EVENT_BUFFER_COUNT;

    /**
     * Maximum batch size for each flush.
     */
    private int maxBatchSize = DEFAULT_MAX_BATCH_SIZE;

    /**
     * Flush interval in seconds.
     */
    private int flushIntervalSecs = DEFAULT_FLUSH_INTERVAL_SECS;

    /**
     * Request timeout in seconds.
     */
    private int requestTimeoutSecs = DEFAULT_REQUEST_TIMEOUT_SECS;

    /**
     * Shutdown timeout in seconds.
     */
    private int shutdownTimeoutSecs = DEFAULT_SHUTDOWN_TIMEOUT_SECS;

    /**
     * Maximum number of retry attempts for failed requests.
     */
    private int maxRetries = DEFAULT_MAX_RETRIES;

    /**
     * Retry backoff in seconds.
     */
    private int retryBackoffSecs = DEFAULT_RETRY_BACKOFF_SECS;

    // ---- Audit retry/backoff tuning ----

    /**
     * Maximum backoff interval (seconds) for audit retries.
     */
    private int retryMaxIntervalSecs = DEFAULT_RETRY_MAX_INTERVAL_SECS;

    /**
     * Multiplier applied per retry attempt for audit retries.
     * Must be &gt;= 1.0.
     */
    private double retryMultiplier = DEFAULT_RETRY_MULTIPLIER;

    /**
     * Service name for Snowplow events.
     */
    private String serviceName;

    /**
     * Service ID for Snowplow events.
     */
    private String serviceId;

    /**
     * Multi-tenant configuration.
     */
    private MultiTenantConfig multiTenantConfig;

    /**
     * Backend endpoint base URL. Required when audit support is enabled.
     */
    private String backendEndpoint;

    /**
     * Schema registration endpoint URL (overrides backendEndpoint for registration calls only).
     * If not set, defaults to backendEndpoint.
     */
    private String schemaRegistrationEndpoint;

    /**
     * Interval in seconds for schema registration retry attempts (default 1 hour).
     * Must be positive when audit support is enabled.
     */
    private int schemaRegistrationRetryIntervalSecs = DEFAULT_SCHEMA_REGISTRATION_RETRY_INTERVAL_SECS;

    /**
     * Default constructor.
     */
    public JFMeltConfigProperties() {
    }

    /**
     * Copy constructor. Copies all fields of {@code other}; a {@code null} argument leaves the defaults.
     */
    public JFMeltConfigProperties(JFMeltConfigProperties other) {
        // Every field is listed by hand; a new field must be added here or copies keep its
        // default.
        if (other != null) {
            this.enabled = other.enabled;
            this.enableAudit = other.enableAudit;
            this.enableSnowplow = other.enableSnowplow;
            this.jfbusUrl = other.jfbusUrl;
            this.maxEventBufferCount = other.maxEventBufferCount;
            this.maxBatchSize = other.maxBatchSize;
            this.flushIntervalSecs = other.flushIntervalSecs;
            this.requestTimeoutSecs = other.requestTimeoutSecs;
            this.shutdownTimeoutSecs = other.shutdownTimeoutSecs;
            this.maxRetries = other.maxRetries;
            this.retryBackoffSecs = other.retryBackoffSecs;
            this.retryMaxIntervalSecs = other.retryMaxIntervalSecs;
            this.retryMultiplier = other.retryMultiplier;
            this.serviceName = other.serviceName;
            this.serviceId = other.serviceId;
            this.multiTenantConfig = other.multiTenantConfig; // MultiTenantConfig is itself immutable
            this.backendEndpoint = other.backendEndpoint;
            this.schemaRegistrationEndpoint = other.schemaRegistrationEndpoint;
            this.schemaRegistrationRetryIntervalSecs = other.schemaRegistrationRetryIntervalSecs;
        }
    }

    /**
     * Duration.ofSeconds never returns null; a negative seconds value yields a negative Duration,
     * which validate() rejects for the three intervals it checks.
     */
    public Duration getFlushInterval() {
        return Duration.ofSeconds(flushIntervalSecs);
    }

    public Duration getRequestTimeout() {
        return Duration.ofSeconds(requestTimeoutSecs);
    }

    public Duration getShutdownTimeout() {
        return Duration.ofSeconds(shutdownTimeoutSecs);
    }

    public Duration getRetryBackoff() {
        return Duration.ofSeconds(retryBackoffSecs);
    }

    /**
     * False when no multi-tenant config is set, as well as when it is set but disabled.
     */
    public boolean isMultiTenantEnabled() {
        return multiTenantConfig != null && multiTenantConfig.isEnabled();
    }

    /**
     * Validates emit-path configuration. Audit-specific validation lives in
     * {@link #validateAudit()}.
     *
     * @throws IllegalArgumentException if any emit-path config value is invalid
     */
    public void validate() {
        // Only emit-path values are checked; jfbusUrl, the enable flags and all audit values are
        // not looked at here.
        if (serviceName == null || serviceName.isBlank()) {
            throw new IllegalArgumentException("serviceName is required");
        }
        if (serviceId == null || serviceId.isBlank()) {
            throw new IllegalArgumentException("serviceId is required");
        }

        // Zero is rejected for both limits.
        if (maxEventBufferCount <= 0) {
            throw new IllegalArgumentException("maxEventBufferCount must be positive");
        }
        if (maxBatchSize <= 0) {
            throw new IllegalArgumentException("maxBatchSize must be positive");
        }
        // Zero retries is allowed.
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must be non-negative");
        }
        // Zero is rejected: 0 seconds gives Duration.ZERO, which fails the positive check.
        validatePositiveDuration(getFlushInterval(), "flushInterval");
        validatePositiveDuration(getRequestTimeout(), "requestTimeout");
        validatePositiveDuration(getShutdownTimeout(), "shutdownTimeout");

        // Zero backoff is accepted; the null test cannot fire because getRetryBackoff always
        // builds a Duration.
        if (getRetryBackoff() == null || getRetryBackoff().isNegative()) {
            throw new IllegalArgumentException("retryBackoff must be non-negative");
        }
    }

    /**
     * Validates audit configuration.
     *
     * @throws IllegalArgumentException if any audit-specific value is invalid
     */
    public void validateAudit() {
        // This method does not run the emit-path checks in validate(); audit callers run both.
        if (backendEndpoint == null || backendEndpoint.isBlank()) {
            throw new IllegalArgumentException(
                "backendEndpoint is required when audit support is enabled");
        }
        if (schemaRegistrationRetryIntervalSecs <= 0) {
            throw new IllegalArgumentException(
                "schemaRegistrationRetryIntervalSecs must be positive");
        }
        if (retryMaxIntervalSecs <= 0) {
            throw new IllegalArgumentException(
                "retryMaxIntervalSecs must be positive");
        }
        // 1.0 is the smallest accepted multiplier.
        if (retryMultiplier < 1.0) {
            throw new IllegalArgumentException(
                "retryMultiplier must be >= 1.0");
        }
    }

    /**
     * A blank override counts as unset and falls back to backendEndpoint, which may itself be null
     * if validateAudit() was not run.
     */
    public String getEffectiveSchemaRegistrationEndpoint() {
        return (schemaRegistrationEndpoint != null && !schemaRegistrationEndpoint.isBlank())
            ? schemaRegistrationEndpoint
            : backendEndpoint;
    }

    private void validatePositiveDuration(Duration duration, String name) {
        if (duration == null || duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException(name + " must be a positive duration");
        }
    }
}
