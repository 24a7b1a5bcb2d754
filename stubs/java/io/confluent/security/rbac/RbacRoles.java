// Replacement for the RBAC role set: the roles of a roles file such as roles.json beside it.
package io.confluent.security.rbac;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

public class RbacRoles {
  @JsonProperty public final List<Role> roles;

  @JsonCreator
  public RbacRoles(@JsonProperty("roles") List<Role> roles) {
    this.roles = roles;
  }
}
