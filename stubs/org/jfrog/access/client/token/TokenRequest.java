// Stand-in for the access client's token request, which no registry serves; see README.
package org.jfrog.access.client.token;

/**
 * What a token is asked for: scope, lifetime, audience, description, and the subject it is
 * issued for (null when none applies).
 */
public record TokenRequest(String scope, long expiresInSeconds, String audience,
                           String description, String subject) {
}
