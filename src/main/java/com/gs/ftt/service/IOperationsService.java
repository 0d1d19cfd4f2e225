package com.gs.ftt.service;

import com.gs.ftt.dto.mongo.CreateRoleDto;
import com.gs.ftt.dto.mongo.CreateUserDto;
import com.gs.ftt.dto.mongo.GrantRolesDto;

import java.util.List;

/**
 * Contrato de operaciones directas (modo NATIVE) sobre usuarios, roles y grants
 * de la base de datos destino.
 */
public interface IOperationsService {

    /**
     * Obtiene los nombres de todos los usuarios de la base de datos.
     *
     * @return nombres de los usuarios.
     */
    List<String> getUserAllUserNames();

    /**
     * Obtiene los nombres de todos los roles definidos por el usuario en la base de datos.
     *
     * @return nombres de los roles.
     */
    List<String> getUserAllRoleNames();

    /**
     * Elimina los usuarios indicados.
     *
     * @param users usuarios a eliminar.
     */
    void dropUser(List<CreateUserDto> users);

    /**
     * Elimina los roles indicados.
     *
     * @param roles roles a eliminar.
     */
    void dropRole(List<CreateRoleDto> roles);

    /**
     * Crea los usuarios indicados.
     *
     * @param users usuarios a crear.
     */
    void createUser(List<CreateUserDto> users);

    /**
     * Crea los roles indicados.
     *
     * @param roles roles a crear.
     */
    void createRole(List<CreateRoleDto> roles);

    /**
     * Otorga roles a usuarios existentes.
     *
     * @param grants grants a aplicar.
     */
    void applyRole(List<GrantRolesDto> grants);
}
