package com.jalrenor.jfmelt.client;

import lombok.Getter;

/**
 * Configuration for multi-tenant meta-tenant resolution.
 *
 * <p>Instances are immutable. Use the static factories or {@link #builder()}.</p>
 */
@Getter
public final class MultiTenantConfig {

    /**
     * Fields are final and set only through the private constructor, so an instance never changes
     * after creation.
     */
    private final boolean enabled;

    /**
     * The meta-tenant ID. Required by {@link #enabled(String)}.
     */
    private final String metaTenantId;

    private MultiTenantConfig(boolean enabled, String metaTenantId) {
        this.enabled      = enabled;
        this.metaTenantId = metaTenantId;
    }

    /**
     * Creates a disabled configuration.
     *
     * @return a config with {@code enabled=false}
     */
    public static MultiTenantConfig disabled() {
        // A disabled config always carries a null metaTenantId.
        return new MultiTenantConfig(false, null);
    }

    /**
     * Creates an enabled configuration with the given meta-tenant ID.
     *
     * @param metaTenantId meta-tenant ID; must not be blank
     * @return a config with {@code enabled=true} and the supplied meta-tenant ID
     */
    public static MultiTenantConfig enabled(String metaTenantId) {
        // Null and blank IDs are rejected only on this factory path.
        if (metaTenantId == null || metaTenantId.isBlank()) {
            throw new IllegalArgumentException(
                    "metaTenantId is required when multi-tenant mode is enabled");
        }
        return new MultiTenantConfig(true, metaTenantId);
    }

    /**
     * Returns a new builder for configuring a {@link MultiTenantConfig}.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // A null metaTenantId prints as 'null' inside the quotes.
        return "MultiTenantConfig{enabled=" + enabled + ", metaTenantId='" + metaTenantId + "'}";
    }

    /**
     * Builder for {@link MultiTenantConfig}.
     *
     * <pre>{@code
     * MultiTenantConfig config = MultiTenantConfig.builder()
     *     .enabled(true)
     *     .metaTenantId("another-meta-tenant")
     *     .build();
     * }</pre>
     */
    public static final class Builder {

        /**
         * Defaults to disabled with no meta-tenant ID.
         */
        private boolean enabled      = false;
        private String  metaTenantId;

        private Builder() {}

        /**
         * Enables or disables multi-tenant mode.
         *
         * @param enabled {@code true} to enable multi-tenant mode
         * @return this builder
         */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Sets the meta-tenant ID.
         *
         * @param metaTenantId meta-tenant ID
         * @return this builder
         */
        public Builder metaTenantId(String metaTenantId) {
            this.metaTenantId = metaTenantId;
            return this;
        }

        /**
         * Builds the immutable {@link MultiTenantConfig}.
         *
         * @return the config
         */
        public MultiTenantConfig build() {
            // No validation here: enabled(true) with a null or blank metaTenantId builds without
            // error, unlike enabled(String).
            return new MultiTenantConfig(enabled, metaTenantId);
        }
    }
}
