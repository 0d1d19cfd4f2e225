/*
 * Holds a user definition (name, password and granted roles) for Jackson binding and Javers
 * tracking, identified and compared by user name alone.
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

import org.javers.core.metamodel.annotation.Entity;
import org.javers.core.metamodel.annotation.Id;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Entity
public class CreateUserDto implements Serializable {
  @Serial
  private static final long serialVersionUID = -8215270177521633672L;

  @Id
  @JsonProperty("user")
  private String createUser;

  /**
   * Left out of the generated toString, so the password does not show up wherever the object is
   * printed.
   */
  @JsonProperty("pwd")
  @ToString.Exclude
  private String pwd;

  @JsonProperty("roles")
  private List<RolesDto> roles;

  /**
   * Jackson neither reads nor writes this field.
   */
  @JsonIgnore
  private String operationType;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		CreateUserDto that = (CreateUserDto) o;
		// Password and roles are ignored, so two objects that differ only in password still
		// compare equal.
		return Objects.equals(createUser, that.createUser);
	}

	@Override
	public int hashCode() {
		return Objects.hash(createUser);
	}
}
