/*
 * Serializable role reference made of a role name and its database, mapped to the JSON keys "role"
 * and "db" and compared by both values.
 */
package com.gs.ftt.dto.mongo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RolesDto implements Serializable {
	private static final long serialVersionUID = -4662134587631918634L;
	@JsonProperty("role")
	private String role;
	@JsonProperty("db")
	private String db;

	public RolesDto(String role) {
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof RolesDto))
			return false;
		RolesDto rolesDto = (RolesDto) o;
		return Objects.equals(role, rolesDto.role) && Objects.equals(db, rolesDto.db);
	}

	@Override
	public int hashCode() {
		return Objects.hash(role, db);
	}
}
