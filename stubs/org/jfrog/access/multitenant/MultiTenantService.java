// Stand-in for the access library's multi-tenant service, which no registry serves; see README.
package org.jfrog.access.multitenant;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;

import java.util.Optional;

/** Gives the tenant context mounted for the current call, if any. */
public interface MultiTenantService {

    Optional<TenantContext> getOptionalTenantContext();
}
