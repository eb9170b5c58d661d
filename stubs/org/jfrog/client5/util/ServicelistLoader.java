// Stand-in for the client library's service list, which no registry serves; see README.
package org.jfrog.client5.util;

/** Looks up the URL of a named service. */
public interface ServicelistLoader {

    boolean hasService(String serviceName);

    String getUrl(String serviceName);
}
