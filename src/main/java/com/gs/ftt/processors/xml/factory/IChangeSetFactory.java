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
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param table El objeto Table a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateTable(String author, String tag, Table table);

  /**
   * Crea un ChangeSet para la creación de un índice.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param index El objeto Index a crear.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetCreateIndex(String author, String tag, Index index);

  /**
   * Crea un ChangeSet para eliminar un índice.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param index El objeto Index con información del índice a eliminar.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetDropIndex(String author, String tag, Index index);

  /**
   * Crea un ChangeSet para añadir una clave primaria.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param primaryKey El objeto PrimaryKey a añadir.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetAddPrimaryKey(String author, String tag, PrimaryKey primaryKey);

  /**
   * Crea un ChangeSet para añadir una restricción única.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param uniqueConstraint El objeto UniqueConstraint a añadir.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetAddUniqueConstraint(String author, String tag,
      UniqueConstraint uniqueConstraint);

  /**
   * Crea un ChangeSet para añadir una clave foránea (referencia).
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param foreignKey El objeto ForeignKey a añadir.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetAddForeignKey(String author, String tag, ForeignKey foreignKey);

  /**
   * Crea un ChangeSet para modificar una columna.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param patchColumn Los datos de parche para la columna.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetPatchColumn(String author, String tag,
      PatchColumn patchColumn);

  /**
   * Crea un ChangeSet para modificar una restricción.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param patchConstraint Los datos de parche para la restricción.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetPatchConstraint(String author, String tag,
      PatchConstraint patchConstraint);

  /**
   * Crea un ChangeSet para modificar un índice.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param patchIndex Los datos de parche para el índice.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetPatchIndex(String author, String tag, PatchIndex patchIndex);

  /**
   * Crea un ChangeSet para modificar un atributo.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param patchAttr Los datos de parche para el atributo.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetPatchAttr(String author, String tag, PatchAttr patchAttr);

  /**
   * Crea un ChangeSet para la creación de una secuencia.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param sequence El objeto SequenceXmlDto a crear.
   * @return El ChangeSet de Liquibase.
   */
  DatabaseChangeLog.ChangeSet changeSetCreateSequence(String author, String tag,
      SequenceXmlDto sequence);

  /**
   * Crea una lista de ChangeSets a partir del listado de objetos de un tablespace.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param tablespace El objeto Tablespace que contiene los objetos a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateTablespace(String author, String tag,
      Tablespace tablespace);

  /**
   * Crea una lista de ChangeSets a partir de los objetos de usuario.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param userDto El objeto UserDto a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateUsers(String author, String tag, UserDto userDto);

  /**
   * Crea una lista de ChangeSets a partir de una actualización de usuario.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param user El objeto con la actualizacion del usuario.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateUsersv2(String author, String tag, UserUpdateWrapper user);

  /**
   * Crea una lista de ChangeSets a partir de roles.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param roleDto El objeto RoleDto a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateRole(String author, String tag,
      RoleDto roleDto);

  /**
   * Crea una lista de ChangeSets a partir de roles. 
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param roleUpdate El objeto RoleUpdateWrapper a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateRolev2(String author, String tag,
      RoleUpdateWrapper roleUpdate);

  /**
   * Crea ChangeSets para eliminar un rol.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param roleUpdate El objeto con la actualizacion del rol.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetDropRole(String author, String tag, RoleUpdateWrapper roleUpdate);

  /**
   * Crea ChangeSets para eliminar un usuario.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param userUpdate El objeto con la actualizacion del usuario.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetDropUser(String author, String tag, UserUpdateWrapper userUpdate);

  /**
   * Crea ChangeSets para eliminar un grant.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param grantUpdate El objeto con la actualizacion del grant.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetDropGrant(String author, String tag, GrantUpdateWrapper grantUpdate);

    /**
     * Crea ChangeSets para eliminar un privilegio.
     *
     * @param author Autor del changeSet.
     * @param tag Tag de la HU.
     * @param privilegeUpdate El objeto con la actualizacion del privilegio.
     * @return Lista de ChangeSets de Liquibase.
     */
    List<DatabaseChangeLog.ChangeSet> changeSetDropPrivilege(String author, String tag, PrivilegeUpdateWrapper privilegeUpdate);

    /**
   * Crea una lista de ChangeSets a partir de privilegios.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param grantDto El objeto GrantDto a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateGrant(String author, String tag,
      GrantDto grantDto);

  /**
   * Crea una lista de ChangeSets a partir de privilegios
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param grantUpdate grant update dto
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreateGrantv2(String author, String tag,
      GrantUpdateWrapper grantUpdate);

  /**
   * Crea una lista de ChangeSets a partir de una actualización de privilegios.
   *
   * @param author Autor del changeSet.
   * @param tag Tag de la HU.
   * @param privilegeUpdate El objeto PrivilegeUpdateWrapper a crear.
   * @return Lista de ChangeSets de Liquibase.
   */
  List<DatabaseChangeLog.ChangeSet> changeSetCreatePrivilegev2(String author, String tag,
                                                               PrivilegeUpdateWrapper privilegeUpdate);
}
