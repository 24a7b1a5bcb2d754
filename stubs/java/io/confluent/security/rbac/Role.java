// Replacement for the RBAC role definition: a named role in a namespace with its access policies.
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class Role {
  @JsonProperty public final String name;
  @JsonProperty public final String displayName;
  @JsonProperty public final String namespace;
  @JsonProperty public final boolean deprecated;
  @JsonProperty public final String description;
  @JsonProperty public final AccessPolicy policy;
  @JsonProperty public final Set<AccessPolicy> policies;

  @JsonCreator
  public Role(@JsonProperty("name") String name,
              @JsonProperty("displayName") String displayName,
              @JsonProperty("namespace") String namespace,
              @JsonProperty("deprecated") boolean deprecated,
              @JsonProperty("description") String description,
              @JsonProperty("policy") AccessPolicy policy,
              @JsonProperty("policies") Collection<AccessPolicy> policies) {
    this.name = name;
    this.displayName = displayName;
    this.namespace = namespace;
    this.deprecated = deprecated;
    this.description = description;
    this.policy = policy;
    this.policies = policies == null ? null : new LinkedHashSet<>(policies);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Role)) {
      return false;
    }
    Role that = (Role) o;
    return deprecated == that.deprecated && Objects.equals(name, that.name)
        && Objects.equals(displayName, that.displayName) && Objects.equals(namespace, that.namespace)
        && Objects.equals(description, that.description) && Objects.equals(policy, that.policy)
        && Objects.equals(policies, that.policies);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, displayName, namespace, deprecated, description, policy, policies);
  }
}
