/*
 * Carries the old and new versions of a role definition together so that a role update moves as
 * one object.
 */
package com.gs.ftt.dto.mongo;

import lombok.Data;

@Data
public class RoleUpdateWrapper {
	
	private CreateRoleDto oldRole;
	private CreateRoleDto newRole;
	
	public RoleUpdateWrapper(CreateRoleDto oldRole, CreateRoleDto newRole) {
		this.oldRole = oldRole;
		this.newRole = newRole;
	}
	
}
