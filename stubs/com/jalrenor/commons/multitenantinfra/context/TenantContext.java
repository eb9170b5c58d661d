// Stand-in for the multi-tenant infrastructure's tenant context, which no registry serves; see README.
package com.jalrenor.commons.multitenantinfra.context;

/** A mounted tenant. */
public interface TenantContext {

    String getId();
}
