package com.jalrenor.jfmelt.client;

import org.slf4j.MDC;

/**
 * Resolves the tenant identifier for JFMelt calls. The default
 * implementation reads from SLF4J's {@link org.slf4j.MDC MDC} under the
 * {@code tenantid} key.
 *
 * <p><b>Threading:</b> implementations must be safe to call from any thread.
 */
@FunctionalInterface
public interface TenantIdProvider {

    /**
     * Returns the tenant identifier for the current request, or {@code null}
     * if no tenant is in scope.
     */
    String getTenantId();

    /**
     * Reads {@code tenantid} from SLF4J's MDC. Returns {@code null} when the
     * MDC has no value for the key.
     */
    static TenantIdProvider fromMDC() {
        // Read at call time on the calling thread, so the result follows whatever that thread
        // currently has in its MDC.
        return () -> MDC.get(JFMeltClient.MDC_TENANT_ID);
    }

    /**
     * Returns a provider that always yields the stripped {@code tenantId}.
     *
     * @throws IllegalArgumentException if {@code tenantId} is {@code null},
     *                                  empty, or blank
     */
    static TenantIdProvider fixed(String tenantId) {
        if (tenantId == null || tenantId.isBlank()) {
            throw new IllegalArgumentException("tenantId must not be null or blank");
        }
        // Stripped once here so every call returns the same value. The blank check above runs
        // first, so the stripped id is never empty.
        String stripped = tenantId.strip();
        return () -> stripped;
    }

    /**
     * Returns a provider that always returns {@code null}.
     */
    static TenantIdProvider noop() {
        return () -> null;
    }

}
