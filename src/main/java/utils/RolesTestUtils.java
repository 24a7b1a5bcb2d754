/*
 * Builds expected Role objects for RBAC tests and fetches the actual roles to compare against,
 * either from a roles JSON resource on the classpath or over HTTP from the server's security roles
 * endpoints. The factory methods nest: resourceOperation values go into an AccessPolicy from
 * clusterPolicy, resourcePolicy or scopedResourcePolicy, which goes into a Role, and the constants
 * at the top are built this way at class load. Reading from a file turns each role's single
 * "policy" into a "policies" array so every role has the same shape. Each endpoint helper asserts
 * the HTTP status with TestNG first and parses the body only on 200.
 */
package utils;

import com.bazaarvoice.jolt.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;

import io.confluent.security.authorizer.utils.JsonMapper;
import io.confluent.security.rbac.AccessPolicy;
import io.confluent.security.rbac.AccessPolicy.ResourceOperations;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.testng.Assert;

public class RolesTestUtils {
    /**
     * Cluster-scoped, non-resource policy granting "All" operations on resource type "All".
     */
    public static final Role SYSTEM_ADMIN_ROLE = role("SystemAdmin",
            clusterPolicy(Arrays.asList(resourceOperation("All", ImmutableSet.of("All")))));
    public static final Role SECURITY_ADMIN_ROLE = role("SecurityAdmin",
            clusterPolicy(Arrays.asList(resourceOperation("All", ImmutableSet.of("DescribeAccess")))));
    /**
     * These entries name resource types with empty operation sets.
     */
    public static final Role CLUSTER_ADMIN_ROLE = role("ClusterAdmin",
            clusterPolicy(Arrays.asList(resourceOperation("Topic", Collections.emptySet()),
                    resourceOperation("Group", Collections.emptySet()))));
    /**
     * Shared by ResourceOwner, OrgResourceOwner and EnvResourceOwner, which differ only in the
     * scope string of their policy.
     */
    static final List<ResourceOperations> resourceOwnerOps = Arrays.asList(
            resourceOperation("Cluster", ImmutableSet.of("DescribeAccess", "AlterAccess")),
            resourceOperation("Topic", ImmutableSet.of("DescribeAccess", "AlterAccess")),
            resourceOperation("Group", ImmutableSet.of("DescribeAccess", "AlterAccess")),
            resourceOperation("TransactionalId", ImmutableSet.of("DescribeAccess", "AlterAccess")),
            resourceOperation("Connector", ImmutableSet.of("DescribeAccess", "AlterAccess")));
    public static final Role RESOURCE_OWNER_ROLE = role("ResourceOwner", resourcePolicy(resourceOwnerOps));
    public static final Role DEVELOPER_READ_ROLE = role("DeveloperRead", resourcePolicy(Arrays.asList(
            resourceOperation("Topic", Collections.emptySet()),
            resourceOperation("Group", Collections.emptySet()))));

    /**
     * Same operations as RESOURCE_OWNER_ROLE with scope "organization" instead of "cluster"; the
     * next constant uses "environment".
     */
    public static final Role ORG_RESOURCE_OWNER_ROLE = role("OrgResourceOwner",
        scopedResourcePolicy("organization", resourceOwnerOps));

    public static final Role ENV_RESOURCE_OWNER_ROLE = role("EnvResourceOwner",
        scopedResourcePolicy("environment", resourceOwnerOps));

    /**
     * The one-argument form uses a non-resource "cluster" policy with no operations; both forms
     * pass "public" and false, with null in the other slots.
     */
    public static Role role(String roleName) {
        return new Role(roleName, null, "public", false, null, new AccessPolicy("cluster", false, Collections.emptyList()), null);
    }
    public static Role role(String roleName, AccessPolicy accessPolicy) {
        return new Role(roleName, null, "public", Boolean.FALSE, null, accessPolicy, null);
    }

    /**
     * clusterPolicy and resourcePolicy both fix scope "cluster" and differ only in the boolean
     * (false here, true there); scopedResourcePolicy takes the scope from the caller.
     */
    public static AccessPolicy clusterPolicy(Collection<ResourceOperations> resourceOperations) {
        return new AccessPolicy("cluster", false, resourceOperations);
    }

    public static AccessPolicy resourcePolicy(Collection<ResourceOperations> resourceOperations) {
        return new AccessPolicy("cluster", true, resourceOperations);
    }

    public static AccessPolicy scopedResourcePolicy(String scope, Collection<ResourceOperations> resourceOperations) {
        return new AccessPolicy(scope, true, resourceOperations);
    }

    public static ResourceOperations resourceOperation(String resourceType, Collection<String> operations) {
        return new ResourceOperations(resourceType, operations);
    }

    public static boolean isClusterRole(String rolename) {
        // Rebuilt on every call; matching is exact and case-sensitive, so "systemadmin" gives
        // false, and the set includes "UserAdmin" and "Operator", which have no constant here.
        Set<String> clusterRoles = new HashSet<>(Arrays.asList("SystemAdmin", "UserAdmin", "SecurityAdmin",
                "Operator", "ClusterAdmin"));
        return clusterRoles.contains(rolename);
    }

    public static JsonNode rolesJsonNode(String rolesFileName) throws IOException {
        JsonNode fromFile;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(RbacRoles.class.getClassLoader().getResourceAsStream(rolesFileName)))) {
            // If the top-level object has no "roles" field, get returns null and the loop below
            // throws a NullPointerException.
            fromFile = JsonMapper.objectMapper().readTree(reader).get("roles");
            // If a role has a "policy": { ... } element, we move it into its
            // "policies": [ { ... } ] element, creating that element if needed
            for (JsonNode role: fromFile) {
                JsonNode policy = role.get("policy");
                // Example: {"name":"X","policy":P} becomes {"name":"X","policies":[P]}; with an
                // existing "policies":[Q] it becomes [Q,P], appended after existing entries.
                if (policy != null) {
                    ((ObjectNode)role).remove("policy");
                    // Assumes an existing "policies" value is a JSON array; any other node type
                    // fails this cast.
                    ArrayNode policies = (ArrayNode)role.get("policies");
                    if (policies != null)
                        policies.add(policy);
                    else {
                        policies = new ArrayNode(JsonNodeFactory.instance);
                        policies.add(policy);
                        ((ObjectNode) role).set("policies", policies);
                    }
                }
            }
        }
        return fromFile;
    }

    public static JsonNode roleJsonNode(String rolesFileName, String roleName) throws IOException {
        JsonNode roles = rolesJsonNode(rolesFileName);
        for (JsonNode r: roles) {
            // First match by exact name wins; a role without a "name" field makes get return null
            // and asText throw.
            if (r.get("name").asText().equals(roleName)) return r;
        }
        return null;
    }

    public static JsonNode rolesJsonFromRolesEndpoint(String version, int actualMdsPort,
                                                      String authHeaderValue, String namespace, int expectedStatus) throws JsonProcessingException {
        Client client = ClientBuilder.newClient();
        Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort)).
                path("/" + version + "/roles").
                queryParam("namespace", namespace).
                request("application/json").
                header("Authorization", authHeaderValue).
                get();
        // Asserted before the 200 check, so an expected non-200 status passes and returns null,
        // while a mismatch fails the test.
        Assert.assertEquals(response.getStatus(), expectedStatus);
        // Only a 200 body is parsed; for any other expected status, such as 403, the caller gets
        // null.
        if (response.getStatus() != 200) return null;
        return JsonMapper.objectMapper().readTree(response.readEntity(String.class));
    }
    public static Map<String, Object> roleJsonFromRolesEndpoint(String roleName, String version, int actualMdsPort,
                                                                String authHeaderValue, int expectedStatus) {
        Client client = ClientBuilder.newClient();
        // try-with-resources closes the response and the finally block closes the client, even
        // when the assertion fails.
        try (Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort)).
                path("/" + version + "/roles/" + roleName).
                request("application/json").
                header("Authorization", authHeaderValue).
                get()) {
            Assert.assertEquals(response.getStatus(), expectedStatus);
            if (response.getStatus() != 200) return null;
            // Parsed into a generic map rather than a Role, so callers compare raw JSON field
            // values.
            return JsonUtils.stringToType(response.readEntity(String.class),
                    new TypeReference<Map<String, Object>>() {});
        } finally {
            client.close();
        }
    }

    public static Role roleFromRolesEndpoint(String roleName, String version, int actualMdsPort,
                                             String authHeaderValue, int expectedStatus) {
        Client client = ClientBuilder.newClient();
        try (Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort)).
                path("/" + version + "/roles/" + roleName).
                request("application/json").
                header("Authorization", authHeaderValue).
                get()) {
            Assert.assertEquals(response.getStatus(), expectedStatus);
            if (response.getStatus() != 200) return null;
            // Here the same body is mapped straight into a Role, so it can be compared with the
            // constants built above.
            return JsonUtils.stringToType(response.readEntity(String.class),
                    new TypeReference<Role>() {
                    });
        } finally {
            client.close();
        }
    }
}
