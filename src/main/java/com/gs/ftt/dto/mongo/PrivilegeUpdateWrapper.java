/*
 * Pairs the previous and updated versions of a privilege grant so a privilege change can travel as
 * one serializable object with Lombok-generated accessors.
 */
package com.gs.ftt.dto.mongo;

import java.io.Serializable;

import lombok.Data;

@Data
public class PrivilegeUpdateWrapper implements Serializable {
	private static final long serialVersionUID = -8215270177521633672L;
	
	private GrantPrivilegesDto oldGantPrivilege;
	private GrantPrivilegesDto newGantPrivilege;
	
	public PrivilegeUpdateWrapper(GrantPrivilegesDto oldGantPrivilege, GrantPrivilegesDto newGantPrivilege) {
		this.oldGantPrivilege = oldGantPrivilege;
		this.newGantPrivilege = newGantPrivilege;
	}
}
