/*
 * Starts metadata-server test clusters twice, first with hash-file password login for alice and
 * bob, then with token login for alice, and prints what each server's roles endpoint returns. Each
 * run looks up the port the server actually listens on, and its finally block shuts the clusters
 * down and then hands that port back to MdsTestUtil.
 */
import static utils.MdsTestUtil.basicAuthHeader;

import com.fasterxml.jackson.databind.JsonNode;
import io.confluent.security.rbac.Role;
import io.confluent.security.test.utils.RbacClusters;
import java.util.List;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.RolesTestUtils;

/** What a test of this library does: start clusters from a config, then ask their MDS for roles. */
public class Example {
  public static void main(String[] args) throws Exception {
    RbacClusters clusters = new RbacClusters(KafkaConfigTool.justHash("mds", "alice", "bob"));
    int port = MdsTestUtil.lookupActualMdsPort(clusters);
    try {
      System.out.println("MDS port (justHash): " + port);
      // The last argument is the HTTP status the call expects; with 200 the parsed role list comes
      // back.
      JsonNode roles = RolesTestUtils.rolesJsonFromRolesEndpoint("v2", port, basicAuthHeader("alice"), null, 200);
      System.out.println("Roles as alice: " + roles.findValuesAsText("name"));
      // Role.equals compares every field, policies included, so this prints true only if the
      // served role matches the constant exactly.
      Role systemAdmin = RolesTestUtils.roleFromRolesEndpoint("SystemAdmin", "v2", port, basicAuthHeader("alice"), 200);
      System.out.println("SystemAdmin equals SYSTEM_ADMIN_ROLE: " + systemAdmin.equals(RolesTestUtils.SYSTEM_ADMIN_ROLE));
      // The one-argument basicAuthHeader uses the user name as the password too, so "wrong" fails
      // login; the call expects 401 and its result is dropped.
      RolesTestUtils.rolesJsonFromRolesEndpoint("v2", port, basicAuthHeader("alice", "wrong"), null, 401);
      System.out.println("Wrong password for alice: 401");
    } finally {
      clusters.shutdown();
      MdsTestUtil.releasePort(port);
    }

    RbacClusters.Config config = KafkaConfigTool.hashWithTokens("mds", List.of("alice"));
    clusters = new RbacClusters(config);
    port = MdsTestUtil.lookupActualMdsPort(clusters);
    try {
      // This path holds the private key that the server's configured public key verifies, so a
      // token signed with it is accepted.
      String keyPairPath = config.metadataBrokerConfig.get("confluent.metadata.server.token.key.path");
      String token = KafkaConfigTool.generateToken(keyPairPath, "alice");
      // A compact JWT has three dot-separated parts and is far longer than 24 characters, so the
      // substring cannot run past the end.
      System.out.println("Token for alice: " + token.substring(0, 24) + "...");
      System.out.println("SystemAdmin with the token (hashWithTokens): "
          + RolesTestUtils.roleJsonFromRolesEndpoint("SystemAdmin", "v2", port, "Bearer " + token, 200));
    } finally {
      clusters.shutdown();
      MdsTestUtil.releasePort(port);
    }
  }
}
