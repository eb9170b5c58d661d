package com.jalrenor.jfmelt.client;

/**
 * A SAM interface for obtaining the current meta-tenant ID.
 */
@FunctionalInterface
public interface MetaTenantProvider {

    /**
     * Returns the current meta-tenant ID.
     *
     * @return the meta-tenant ID
     */
    String getTenantId();
}
