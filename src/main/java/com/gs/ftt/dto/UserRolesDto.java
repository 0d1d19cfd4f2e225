package com.gs.ftt.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Usuario y los roles que se le otorgan.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserRolesDto {

    private String user;
    /**
     * Roles are a list, so order and repeats are kept as given.
     */
    private List<String> roles;
}
