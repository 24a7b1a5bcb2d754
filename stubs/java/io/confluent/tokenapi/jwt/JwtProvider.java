// Replacement for the token service's JWT issuer: signs RS256 tokens with the private key of a PEM key pair file.
package io.confluent.tokenapi.jwt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public class JwtProvider {
  private PrivateKey privateKey;
  private String issuer;

  public void configure(Map<String, ?> configs) {
    String keyPath = (String) configs.get("token.key.path");
    issuer = (String) configs.get("token.issuer");
    try {
      String pem = Files.readString(Paths.get(keyPath)).replaceAll("-----[A-Z ]+-----", "");
      privateKey = KeyFactory.getInstance("RSA")
          .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
    } catch (IOException | GeneralSecurityException e) {
      throw new ConfigException("token.key.path", keyPath, e.toString());
    }
  }

  public String newJwsToken(KafkaPrincipal principal, String... audiences) throws JoseException {
    return newJwsToken(null, principal, audiences);
  }

  public String newJwsToken(String orgResourceId, KafkaPrincipal principal, String... audiences)
      throws JoseException {
    JwtClaims claims = new JwtClaims();
    claims.setSubject(principal.getName());
    if (issuer != null) {
      claims.setIssuer(issuer);
    }
    if (audiences.length > 0) {
      claims.setAudience(audiences);
    }
    if (orgResourceId != null) {
      claims.setClaim("orgResourceId", orgResourceId);
    }
    claims.setIssuedAtToNow();
    claims.setExpirationTimeMinutesInTheFuture(60);
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(privateKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }
}
