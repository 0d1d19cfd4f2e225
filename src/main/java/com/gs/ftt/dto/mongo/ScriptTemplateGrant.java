/*
 * JaVers entity, identified by its id, that groups the role grants and privilege grants of one
 * script template.
 */
package com.gs.ftt.dto.mongo;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.javers.core.metamodel.annotation.Entity;
import org.javers.core.metamodel.annotation.Id;

@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ScriptTemplateGrant {
	@Id
	private String id;
	/**
	 * Both lists start empty rather than null when the no-arg constructor is used, so callers can
	 * add to them at once; the all-args constructor can still pass null.
	 */
	private List<GrantRolesDto> createGrantList = new ArrayList<GrantRolesDto>(); 
	private List<GrantPrivilegesDto> createPrivelegeList = new ArrayList<GrantPrivilegesDto>(); 
}
