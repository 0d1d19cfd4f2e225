/*
 * Describes granting roles to a named user, with rollback and operation-type fields kept out of
 * JSON. Equality and hash use the user name and the role list.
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
public class GrantRolesDto implements Serializable {

    @Serial
    private static final long serialVersionUID = -2483132661628411095L;

    @JsonProperty("grantRolesToUser")
    private String grantRolesToUser;

    @JsonProperty("roles")
    private List<RolesDto> roles;

    @JsonIgnore
    private String rollbackCommand;

    @JsonIgnore
    private String operationType;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The pattern binds that only when o is a GrantRolesDto or a subtype; null gives false.
        if (!(o instanceof GrantRolesDto that)) return false;
        // Role lists compare in order; rollbackCommand and operationType play no part.
        return Objects.equals(grantRolesToUser, that.grantRolesToUser) &&
                Objects.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(grantRolesToUser, roles);
    }

}
