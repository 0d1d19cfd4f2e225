/*
 * Holds one role definition (its name, privileges and inherited roles) for Jackson binding and for
 * Javers change tracking. In Javers the role name alone is the identity, and equality uses the
 * same key.
 */
package com.gs.ftt.dto.mongo;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.javers.core.metamodel.annotation.Entity;
import org.javers.core.metamodel.annotation.Id;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Entity
public class CreateRoleDto implements Serializable {

  @Serial private static final long serialVersionUID = 3713660231952093357L;

  /**
   * Written out as "role". Input may use either "role" or "createRole".
   */
  @Id
  @JsonProperty("role")
  @JsonAlias("createRole")
  private String createRole;

  @JsonProperty("privileges")
  private List<ResourceDto> privileges;

  @JsonProperty("roles")
  private List<RolesDto> roles;

  /**
   * Jackson neither reads nor writes this field, so it can only be set in code.
   */
  @JsonIgnore private String operationType;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CreateRoleDto that = (CreateRoleDto) o;
    // Only the name counts, so two roles with different privileges or roles still compare equal.
    return Objects.equals(createRole, that.createRole);
  }

  @Override
  public int hashCode() {
    return Objects.hash(createRole);
  }
}
