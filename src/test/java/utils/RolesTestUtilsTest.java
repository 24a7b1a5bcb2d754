/*
 * Checks RolesTestUtils against the bundled roles.json and against a live metadata server. It
 * covers reading role definitions from the file, which roles count as cluster roles, and the roles
 * endpoint under hash-file password login and under token login. The live tests build RbacClusters
 * from a KafkaConfigTool config, compare the endpoint's answers with the file or a constant, and
 * shut the clusters down in finally.
 */
package utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static utils.MdsTestUtil.basicAuthHeader;

import com.fasterxml.jackson.databind.JsonNode;
import io.confluent.security.test.utils.RbacClusters;
import java.util.List;
import org.testng.annotations.Test;

public class RolesTestUtilsTest {
  @Test
  public void rolesFileMovesPolicyIntoPolicies() throws Exception {
    // After loading, no role keeps a single policy field; it has been moved into the policies
    // array.
    for (JsonNode role : RolesTestUtils.rolesJsonNode("roles.json")) {
      assertFalse(role.has("policy"));
    }
    // SystemAdmin has one policy and Operator two, the second of them resource-level. An unknown
    // name gives null rather than an error.
    assertEquals(RolesTestUtils.roleJsonNode("roles.json", "SystemAdmin").get("policies").size(), 1);
    JsonNode operatorPolicies = RolesTestUtils.roleJsonNode("roles.json", "Operator").get("policies");
    assertEquals(operatorPolicies.size(), 2);
    assertTrue(operatorPolicies.get(1).get("resourceLevel").asBoolean());
    assertNull(RolesTestUtils.roleJsonNode("roles.json", "NoSuchRole"));
  }

  @Test
  public void clusterRoles() {
    assertTrue(RolesTestUtils.isClusterRole("SystemAdmin"));
    assertFalse(RolesTestUtils.isClusterRole("DeveloperRead"));
    // A null name is simply not a cluster role; no exception is thrown.
    assertFalse(RolesTestUtils.isClusterRole(null));
  }

  @Test
  public void rolesEndpointUnderHashLogin() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.justHash("mds", "alice", "bob");
    RbacClusters clusters = new RbacClusters(config);
    try {
      int port = MdsTestUtil.lookupActualMdsPort(clusters);
      // The port the server reports must be the one the config's listener URL named;
      // releaseListenerPort also hands that port back.
      assertEquals(port, KafkaConfigToolTest.releaseListenerPort(config));
      String alice = basicAuthHeader("alice");
      // Without a namespace the endpoint lists the same role names, in the same order, as
      // roles.json.
      assertEquals(RolesTestUtils.rolesJsonFromRolesEndpoint("v1", port, alice, null, 200).findValuesAsText("name"),
          RolesTestUtils.rolesJsonNode("roles.json").findValuesAsText("name"));
      // On the expected 401 the helper returns null instead of a body.
      assertNull(RolesTestUtils.rolesJsonFromRolesEndpoint("v1", port, basicAuthHeader("alice", "wrong"), null, 401));
      assertEquals(RolesTestUtils.roleFromRolesEndpoint("SystemAdmin", "v1", port, alice, 200),
          RolesTestUtils.SYSTEM_ADMIN_ROLE);
      // An unknown role name gives 404 and null.
      assertNull(RolesTestUtils.roleJsonFromRolesEndpoint("NoSuchRole", "v1", port, alice, 404));
    } finally {
      clusters.shutdown();
    }
  }

  @Test
  public void rolesEndpointChecksTokens() throws Exception {
    RbacClusters.Config config = KafkaConfigTool.hashWithTokens("mds", List.of("alice"));
    RbacClusters clusters = new RbacClusters(config);
    try {
      int port = MdsTestUtil.lookupActualMdsPort(clusters);
      KafkaConfigToolTest.releaseListenerPort(config);
      // This token is signed with the private key the server's config points at. otherToken comes
      // from a freshly made key pair, so the server's public key rejects it with 401.
      String token = KafkaConfigTool.generateToken(
          config.metadataBrokerConfig.get("confluent.metadata.server.token.key.path"), "alice");
      String otherToken = KafkaConfigTool.generateToken(KafkaConfigTool.createTokenPemFiles().tokenKeyPair, "alice");
      assertEquals(RolesTestUtils.roleJsonFromRolesEndpoint("SystemAdmin", "v1", port, "Bearer " + token, 200)
          .get("name"), "SystemAdmin");
      assertNull(RolesTestUtils.roleJsonFromRolesEndpoint("SystemAdmin", "v1", port, "Bearer " + otherToken, 401));
    } finally {
      clusters.shutdown();
    }
  }
}
