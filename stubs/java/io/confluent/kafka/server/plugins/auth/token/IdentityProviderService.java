// Stand-in for the identity provider that the library's caller hands in: its JWKS endpoint and issuer.
package io.confluent.kafka.server.plugins.auth.token;

public interface IdentityProviderService {
  String getJwksEndpoint();

  String getIssuer();
}
