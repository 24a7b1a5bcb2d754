// Replacement for the RBAC access policy: a scope, whether it binds to resources, and the operations per resource type.
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class AccessPolicy {
  @JsonProperty public final String scope;
  @JsonProperty public final boolean resourceLevel;
  @JsonProperty public final Set<ResourceOperations> resourceOperations;

  @JsonCreator
  public AccessPolicy(@JsonProperty("scope") String scope,
                      @JsonProperty("resourceLevel") boolean resourceLevel,
                      @JsonProperty("resourceOperations") Collection<ResourceOperations> resourceOperations) {
    this.scope = scope;
    this.resourceLevel = resourceLevel;
    this.resourceOperations = resourceOperations == null ? null : new LinkedHashSet<>(resourceOperations);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AccessPolicy)) {
      return false;
    }
    AccessPolicy that = (AccessPolicy) o;
    return resourceLevel == that.resourceLevel && Objects.equals(scope, that.scope)
        && Objects.equals(resourceOperations, that.resourceOperations);
  }

  @Override
  public int hashCode() {
    return Objects.hash(scope, resourceLevel, resourceOperations);
  }

  public static class ResourceOperations {
    @JsonProperty public final String resourceType;
    @JsonProperty public final Set<String> operations;

    @JsonCreator
    public ResourceOperations(@JsonProperty("resourceType") String resourceType,
                              @JsonProperty("operations") Collection<String> operations) {
      this.resourceType = resourceType;
      this.operations = operations == null ? null : new LinkedHashSet<>(operations);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ResourceOperations
          && Objects.equals(resourceType, ((ResourceOperations) o).resourceType)
          && Objects.equals(operations, ((ResourceOperations) o).operations);
    }

    @Override
    public int hashCode() {
      return Objects.hash(resourceType, operations);
    }
  }
}
