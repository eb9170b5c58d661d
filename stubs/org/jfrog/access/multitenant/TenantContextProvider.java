// Stand-in for the access library's tenant context provider, which no registry serves; see README.
package org.jfrog.access.multitenant;

/** Tells whether tenant scoping is on, and the current tenant id. */
public interface TenantContextProvider {

    boolean isEnabled();

    String getTenantId();
}
