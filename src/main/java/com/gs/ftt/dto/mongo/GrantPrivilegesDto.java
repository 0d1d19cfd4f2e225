/*
 * Describes granting a list of privileges to a named role. A rollback command and an operation
 * type travel with it but stay out of JSON. It is not a Javers entity, and equality covers both
 * the role name and its privileges.
 */
package com.gs.ftt.dto.mongo;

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

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class GrantPrivilegesDto implements Serializable {

  @Serial private static final long serialVersionUID = 172938462198L;

  @JsonProperty("grantPrivilegesToRole")
  private String grantPrivilegesToRole;

  @JsonProperty("privileges")
  private List<PrivilegeDto> privileges;

  /**
   * Set in code only; Jackson skips it in both directions.
   */
  @JsonIgnore private String rollbackCommand;

  @JsonIgnore private String operationType;

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    GrantPrivilegesDto that = (GrantPrivilegesDto) o;
    // List equality calls PrivilegeDto.equals element by element in order, so the same privileges
    // listed in another order are unequal.
    return Objects.equals(grantPrivilegesToRole, that.grantPrivilegesToRole) && Objects.equals(privileges, that.privileges);
  }

  @Override
  public int hashCode() {
    return Objects.hash(grantPrivilegesToRole, privileges);
  }
}
