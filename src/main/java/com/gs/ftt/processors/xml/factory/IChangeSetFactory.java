package com.gs.ftt.processors.xml.factory;

import com.gs.ftt.dto.ForeignKey;
import com.gs.ftt.dto.GrantDto;
import com.gs.ftt.dto.Index;
import com.gs.ftt.dto.PatchAttr;
import com.gs.ftt.dto.PatchColumn;
import com.gs.ftt.dto.PatchConstraint;
import com.gs.ftt.dto.PatchIndex;
import com.gs.ftt.dto.PrimaryKey;
import com.gs.ftt.dto.RoleDto;
import com.gs.ftt.dto.SequenceXmlDto;
import com.gs.ftt.dto.Table;
import com.gs.ftt.dto.Tablespace;
import com.gs.ftt.dto.UniqueConstraint;
import com.gs.ftt.dto.UserDto;
import com.gs.ftt.dto.mongo.GrantUpdateWrapper;
import com.gs.ftt.dto.mongo.PrivilegeUpdateWrapper;
import com.gs.ftt.dto.mongo.RoleUpdateWrapper;
import com.gs.ftt.dto.mongo.UserUpdateWrapper;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;

import java.util.List;

/**
 * Interfaz para la creación de ChangeSets de Liquibase.
 * Define los métodos para crear diferentes tipos de ChangeSets.
 */
public interface IChangeSetFactory {

  /**
   * Crea un ChangeSet para la creación de una tabla.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param table El objeto Table a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateTable(String snapshotPath, String tablespaceName, Table table);

  /**
   * Crea un ChangeSet para la creación de un índice.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param index El objeto Index a crear.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetCreateIndex(String snapshotPath, String tablespaceName, Index index);

  /**
   * Crea un ChangeSet para eliminar un índice.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param index El objeto Index con información del índice a eliminar.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetDropIndex(String snapshotPath, String tablespaceName, Index index);

  /**
   * Crea un ChangeSet para añadir una clave primaria.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param primaryKey El objeto PrimaryKey a añadir.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetAddPrimaryKey(String snapshotPath, String tablespaceName, PrimaryKey primaryKey);

  /**
   * Crea un ChangeSet para añadir una restricción única.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param uniqueConstraint El objeto UniqueConstraint a añadir.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetAddUniqueConstraint(String snapshotPath, String tablespaceName,
      UniqueConstraint uniqueConstraint);

  /**
   * Crea un ChangeSet para añadir una clave foránea (referencia).
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param foreignKey El objeto ForeignKey a añadir.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetAddForeignKey(String snapshotPath, String tablespaceName, ForeignKey foreignKey);

  /**
   * Crea un ChangeSet para modificar una columna.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param patchColumn Los datos de parche para la columna.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetPatchColumn(String snapshotPath, String tablespaceName,
      PatchColumn patchColumn);

  /**
   * Crea un ChangeSet para modificar una restricción.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param patchConstraint Los datos de parche para la restricción.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetPatchConstraint(String snapshotPath, String tablespaceName,
      PatchConstraint patchConstraint);

  /**
   * Crea un ChangeSet para modificar un índice.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param patchIndex Los datos de parche para el índice.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetPatchIndex(String snapshotPath, String tablespaceName, PatchIndex patchIndex);

  /**
   * Crea un ChangeSet para modificar un atributo.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param patchAttr Los datos de parche para el atributo.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetPatchAttr(String snapshotPath, String tablespaceName, PatchAttr patchAttr);

  /**
   * Crea un ChangeSet para la creación de una secuencia.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param sequence El objeto SequenceXmlDto a crear.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetCreateSequence(String snapshotPath, String tablespaceName,
      SequenceXmlDto sequence);

  /**
   * Crea una lista de ChangeSets a partir del listado de objetos de un tablespace.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param tablespace El objeto Tablespace que contiene los objetos a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateTablespace(String snapshotPath, String tablespaceName,
      Tablespace tablespace);

  /**
   * Crea una lista de ChangeSets a partir de los objetos de usuario.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param userDto El objeto UserDto a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateUsers(String snapshotPath, String tablespaceName, UserDto userDto);

  /**
   * Crea una lista de ChangeSets a partir de una actualización de usuario.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param user El objeto con la actualizacion del usuario.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateUsersv2(String snapshotPath, String tablespaceName, UserUpdateWrapper user);

  /**
   * Crea una lista de ChangeSets a partir de roles.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param roleDto El objeto RoleDto a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateRole(String snapshotPath, String tablespaceName,
      RoleDto roleDto);

  /**
   * Crea una lista de ChangeSets a partir de roles. 
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param roleUpdate El objeto RoleUpdateWrapper a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateRolev2(String snapshotPath, String tablespaceName,
      RoleUpdateWrapper roleUpdate);

  /**
   * Crea ChangeSets para eliminar un rol.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param roleUpdate El objeto con la actualizacion del rol.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetDropRole(String snapshotPath, String tablespaceName, RoleUpdateWrapper roleUpdate);

  /**
   * Crea ChangeSets para eliminar un usuario.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param userUpdate El objeto con la actualizacion del usuario.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetDropUser(String snapshotPath, String tablespaceName, UserUpdateWrapper userUpdate);

  /**
   * Crea ChangeSets para eliminar un grant.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param grantUpdate El objeto con la actualizacion del grant.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetDropGrant(String snapshotPath, String tablespaceName, GrantUpdateWrapper grantUpdate);

    /**
     * Crea ChangeSets para eliminar un privilegio.
     *
     * @param snapshotPath Ruta base para el contexto.
     * @param tablespaceName Nombre del tablespace.
     * @param privilegeUpdate El objeto con la actualizacion del privilegio.
     * @return Lista de ChangeSets de Liquibase.
     */
    List<DatabaseChangeLog.ChangeSet> changeSetDropPrivilege(String snapshotPath, String tablespaceName, PrivilegeUpdateWrapper privilegeUpdate);

    /**
   * Crea una lista de ChangeSets a partir de privilegios.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param grantDto El objeto GrantDto a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateGrant(String snapshotPath, String tablespaceName,
      GrantDto grantDto);

  /**
   * Crea una lista de ChangeSets a partir de privilegios
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName nombre del tablspace
   * @param grantUpdate grant update dto
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateGrantv2(String snapshotPath, String tablespaceName,
      GrantUpdateWrapper grantUpdate);

  /**
   * Crea una lista de ChangeSets a partir de una actualización de privilegios.
   *
   * @param snapshotPath Ruta base para el contexto.
   * @param tablespaceName Nombre del tablespace.
   * @param privilegeUpdate El objeto PrivilegeUpdateWrapper a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreatePrivilegev2(String snapshotPath, String tablespaceName,
                                                               PrivilegeUpdateWrapper privilegeUpdate);
}
