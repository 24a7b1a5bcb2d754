/*
 * Checks the config builders of KafkaConfigTool: the property maps and user file they produce for
 * hash, no-auth, LDAP-with-OAuth and OIDC setups, the audit-log switches, a two-node config, and
 * the RSA key files and signed tokens. Tests that only build a config hand its listener port back
 * through releaseListenerPort. IDP is a fixed identity provider whose endpoint and issuer the
 * OAuth test expects to find copied into the config.
 */
package utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import io.confluent.kafka.server.plugins.auth.token.IdentityProviderService;
import io.confluent.security.test.utils.RbacClusters;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.RsaKeyUtil;
import org.testng.annotations.Test;

public class KafkaConfigToolTest {
  static final IdentityProviderService IDP = new IdentityProviderService() {
    public String getJwksEndpoint() {
      // This URL is only compared in this file, never fetched.
      return "http://localhost:1/jwks";
    }

    public String getIssuer() {
      return "idp-issuer";
    }
  };

  static int releaseListenerPort(RbacClusters.Config config) {
    int port = URI.create(config.metadataBrokerConfig.get("confluent.metadata.server.listeners")).getPort();
    MdsTestUtil.releasePort(port);
    return port;
  }

  @Test
  public void hashLoginFileListsUsersThenBrokerUser() throws Exception {
    List<String> users = List.of("alice", "bob");
    RbacClusters.Config config = KafkaConfigTool.justHash("mds", users);
    releaseListenerPort(config);
    assertEquals(users, List.of("alice", "bob"));
    // One "name: password" line per listed user, in the given order and with the password equal to
    // the name, then the broker user last.
    assertEquals(Files.readAllLines(Paths.get(config.metadataBrokerConfig.get("confluent.metadata.server.user.store.file.path"))),
        List.of("alice: alice", "bob: bob", "mds: mds"));
  }

  @Test
  public void noAuthKeepsMdsUserAndLetsAnonymousIn() {
    RbacClusters.Config config = KafkaConfigTool.noAuth("kafka");
    releaseListenerPort(config);
    Map<String, String> props = config.metadataBrokerConfig;
    // Whatever name is passed to noAuth, the broker user stays mds.
    assertEquals(config.brokerUser, "mds");
    assertTrue(props.get("super.users").contains("User:ANONYMOUS"));
    // With NONE the metadata server lets every request through, with or without an Authorization
    // header.
    assertEquals(props.get("confluent.metadata.server.authentication.method"), "NONE");
    assertEquals(props.get("confluent.security.event.logger.enable"), "false");
  }

  @Test
  public void ldapWithOauthSetsListenersUserStoreAndIdentityProvider() {
    RbacClusters.Config config = KafkaConfigTool.ldapWithOauth(389, "kafka", 9192, IDP);
    releaseListenerPort(config);
    Map<String, String> props = config.metadataBrokerConfig;
    // The given port 9192 goes to the EXTERNAL listener and the next port, 9193, to the INTERNAL
    // one.
    assertEquals(props.get("listeners"), "EXTERNAL://localhost:9192,INTERNAL://localhost:9193");
    assertEquals(props.get("confluent.metadata.server.user.store"), "LDAP_WITH_OAUTH");
    assertEquals(props.get("confluent.metadata.server.oauthbearer.jwks.endpoint.url"), IDP.getJwksEndpoint());
    assertEquals(props.get("confluent.metadata.server.oauthbearer.expected.issuer"), "idp-issuer");

    // A port of -1 leaves the listeners property out altogether.
    RbacClusters.Config defaults = KafkaConfigTool.ldapWithOauth(389, "kafka", -1, IDP);
    releaseListenerPort(defaults);
    assertFalse(defaults.metadataBrokerConfig.containsKey("listeners"));
  }

  @Test
  public void oidcCallerSettingsReplaceDefaults() {
    // A caller-supplied setting wins over the builder's default for the same key.
    RbacClusters.Config config = KafkaConfigTool.hashWithTokensAndOidc("mds", List.of("alice"),
        Map.of("confluent.metadata.server.sso.mode", "none"));
    releaseListenerPort(config);
    assertEquals(config.metadataBrokerConfig.get("confluent.metadata.server.sso.mode"), "none");
  }

  @Test
  public void auditLogsTurnBackOn() {
    // A bare Config reserves no listener port, so there is nothing to release.
    RbacClusters.Config config = new RbacClusters.Config();
    // Turning the logs off first checks that turning them on overwrites the value already there.
    KafkaConfigTool.turnOffAuditLogs(config);
    KafkaConfigTool.turnOnAuditLogs(config);
    assertEquals(config.metadataBrokerConfig.get("confluent.security.event.logger.enable"), "true");
  }

  @Test
  public void twoNodeConfigStartsTwoMetadataServers() throws Exception {
    RbacClusters clusters = new RbacClusters(KafkaConfigTool.ldapWithTokensTwoNodes(389, "mds"));
    try {
      // Nodes 0 and 1 are the two metadata servers, and each must listen on a port of its own.
      assertNotEquals(MdsTestUtil.lookupActualMdsPort(clusters, 0), MdsTestUtil.lookupActualMdsPort(clusters, 1));
    } finally {
      clusters.shutdown();
    }
  }

  @Test
  public void tokenCarriesClaimsAndVerifiesOnlyWithItsPublicKey() throws Exception {
    KafkaConfigTool.TokenPemFiles pemFiles = KafkaConfigTool.createTokenPemFiles();
    // Two audiences are passed; verification below asks for aud-1, which the token's list
    // contains.
    String token = KafkaConfigTool.generateTokenWithOrgResourceId(pemFiles.tokenKeyPair, "alice", "issuer",
        "org-1", "aud-1", "aud-2");

    JwtClaims claims = new JwtConsumerBuilder().setVerificationKey(publicKey(pemFiles.tokenPublicKey))
        .setExpectedAudience("aud-1").build().processToClaims(token);
    assertEquals(claims.getSubject(), "alice");
    assertEquals(claims.getIssuer(), "issuer");
    assertEquals(claims.getAudience(), List.of("aud-1", "aud-2"));
    assertEquals(claims.getClaimValue("orgResourceId"), "org-1");

    // A freshly made second key pair cannot verify a token signed with the first pair's private
    // key. Audience checks are switched off, so the failure can only come from the signature.
    String otherPublicKey = KafkaConfigTool.createTokenPemFiles().tokenPublicKey;
    assertThrows(InvalidJwtException.class, () -> new JwtConsumerBuilder().setVerificationKey(publicKey(otherPublicKey))
        .setSkipDefaultAudienceValidation().build().process(token));
  }

  /**
   * Reads a PEM public key from a file path such as the one createTokenPemFiles returns.
   */
  private static java.security.PublicKey publicKey(String path) throws Exception {
    return new RsaKeyUtil().fromPemEncoded(Files.readString(Paths.get(path)));
  }
}
