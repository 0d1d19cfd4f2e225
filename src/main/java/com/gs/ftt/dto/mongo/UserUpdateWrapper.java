/*
 * Pairs a user's previous and updated definitions in one serializable object; its only constructor
 * takes both, so both are supplied when it is built.
 */
package com.gs.ftt.dto.mongo;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserUpdateWrapper implements Serializable {
	private static final long serialVersionUID = -8215270177521633672L;
	
	private CreateUserDto oldUser;
	private CreateUserDto newUser;
	
	public UserUpdateWrapper(CreateUserDto oldUser, CreateUserDto newUser) {
		this.oldUser = oldUser;
		this.newUser = newUser;
	}
}
