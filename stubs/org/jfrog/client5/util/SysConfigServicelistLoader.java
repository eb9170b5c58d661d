// Stand-in for the client library's system-config service list, which no registry serves; see README.
package org.jfrog.client5.util;

/** Reads a service's URL from the Java system property {@code servicelist.<service>.url}. */
public class SysConfigServicelistLoader implements ServicelistLoader {

    @Override
    public boolean hasService(String serviceName) {
        return getUrl(serviceName) != null;
    }

    @Override
    public String getUrl(String serviceName) {
        return System.getProperty("servicelist." + serviceName + ".url");
    }
}
