/*
 * Generates changelog documents for NoSQL collections, indexes, users, roles, role grants and role
 * privileges. In the NATIVE execution mode it instead applies user and role changes directly
 * through IOperationsService. Each process method clears the shared outputs list. Private builders
 * then each register one include path with xmlManagementImpl and append a matching XMLOutput, and
 * the method hands outputs to writeDatabaseChangeLog. Major versions emit everything in the input.
 * Patch versions compare an old and a new group and emit only differences: DBA objects through
 * Javers or per-key maps, schema objects through DatabaseDiffUtil.
 */
package com.gs.ftt.processors.xml.dbtypes.nosql.service.impl;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.dao.ISchemaDao;
import com.gs.ftt.dto.DatabaseChangelogDto;
import com.gs.ftt.dto.PatchAttr;
import com.gs.ftt.dto.PatchIndex;
import com.gs.ftt.dto.PatchTable;
import com.gs.ftt.dto.ScriptTemplateDto;
import com.gs.ftt.dto.Table;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.dto.mongo.CreateRoleDto;
import com.gs.ftt.dto.mongo.CreateUserDto;
import com.gs.ftt.dto.mongo.GrantPrivilegesDto;
import com.gs.ftt.dto.mongo.GrantRolesDto;
import com.gs.ftt.dto.mongo.GrantUpdateWrapper;
import com.gs.ftt.dto.mongo.ObjectsDto;
import com.gs.ftt.dto.mongo.PrivilegeDto;
import com.gs.ftt.dto.mongo.PrivilegeUpdateWrapper;
import com.gs.ftt.dto.mongo.RoleUpdateWrapper;
import com.gs.ftt.dto.mongo.RolesDto;
import com.gs.ftt.dto.mongo.ScriptTemplateGrant;
import com.gs.ftt.dto.mongo.ScriptTemplateRole;
import com.gs.ftt.dto.mongo.ScriptTemplateUser;
import com.gs.ftt.dto.mongo.UserUpdateWrapper;
import com.gs.ftt.enums.AlterOption;
import com.gs.ftt.processors.xml.factory.impl.DatabaseObjectsGroupDBA;
import com.gs.ftt.processors.xml.factory.impl.DatabaseObjectsGroupSCH;
import com.gs.ftt.processors.xml.processortools.ScriptTemplateProcessor;
import com.gs.ftt.processors.xml.service.IDataBaseHandler;
import com.gs.ftt.processors.xml.service.ILiquibaseBuilder;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.service.IOperationsService;
import com.gs.ftt.utils.DatabaseDiffUtil;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.Change;
import org.javers.core.diff.Diff;
import org.javers.core.diff.changetype.NewObject;
import org.javers.core.diff.changetype.ObjectRemoved;
import org.javers.core.diff.changetype.ValueChange;
import org.javers.core.diff.changetype.container.ListChange;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component under the bean name MongoClientDriverHandler, not the class
 * name, so any lookup by name must use that string.
 */
@Slf4j
@Component("MongoClientDriverHandler")
public class NoSQLDBHandler implements IDataBaseHandler {

    /**
     * Componente responsable de gestionar los archivos XML de cambios en la base de datos.
     * Se encarga de crear, modificar y organizar los XML según los cambios detectados.
     */
    private final AbstractXMLManagementImpl xmlManagementImpl;

    /**
     * Acumulador de estructuras XML generadas durante el procesamiento.
     */
    private final List<XMLOutput> outputs;

    /**
     * Produces the changelog object stored in each XMLOutput; every build, update and delete
     * helper calls exactly one of its methods with an id from UtilitiesXML.buildChangeLogId.
     */
    private final ILiquibaseBuilder liquibaseBuilder;

    /**
     * Used only in processPatchVersionSCH to turn a table present in both versions into a
     * PatchTable; a null result is treated as no difference.
     */
    private final DatabaseDiffUtil databaseDiffUtil;

    /**
     * Backs the native DBA mode: it lists the user and role names already in the database and runs
     * the drop, create and role-grant operations.
     */
    private final IOperationsService iOperationsService;

    private ISchemaDao schemaDao;

    public NoSQLDBHandler(AbstractXMLManagementImpl xmlManagementImpl, ILiquibaseBuilder liquibaseBuilder,
                          DatabaseDiffUtil databaseDiffUtil, IOperationsService iOperationsService,
                          @Qualifier("DatabaseSchemaDao") ISchemaDao schemaDao) {
        this.xmlManagementImpl = xmlManagementImpl;
        this.liquibaseBuilder = liquibaseBuilder;
        this.databaseDiffUtil = databaseDiffUtil;
        // A single list per instance; with Spring's default singleton scope every call reuses it,
        // which is why each changelog-generating process method clears it before building.
        this.outputs = new LinkedList<>();
        this.iOperationsService = iOperationsService;
        this.schemaDao = schemaDao;
    }

    /**
     * Procesa cambios en objetos de configuración RBAC de nivel DBA para una versión principal.
     *
     * Este método genera los XML necesarios para cambios en componentes como
     * usuarios, roles y privilegios de bases de datos, basándose en la información
     * recibida desde un grupo de objetos DBA.
     *
     * @param databaseObjectsGroupDBA grupo de objetos DBA con los datos base para
     *                                generar scripts de produccion.
     */
    @Override
    public void processMajorDbaVersion(DatabaseObjectsGroupDBA databaseObjectsGroupDBA) throws JAXBException, IOException {
        // The native branch runs only when EXECUTION_MODE is set and equals NATIVE ignoring case
        // and surrounding blanks, so " native " qualifies; null or any other value takes the
        // changelog-generation branch.
        if (ConfigValues.EXECUTION_MODE != null
                && ConfigValues.EXECUTION_MODE.trim().equalsIgnoreCase("NATIVE")) {
            log.info("INICIA PROCESO DE MAJOR PARA DBA NATIVAMENTE");

            // Template codes are parsed into typed user, role and grant sections; the steps below
            // call getUsers() and getRoles() without a null check, so the template must define
            // both sections.
            final ObjectsDto objects = ScriptTemplateProcessor.processTemplateCodeList(databaseObjectsGroupDBA.getObjects());

            // Ejecución directa
            // 1. Eliminar Usuarios
            final List<String> allUserInDB = iOperationsService.getUserAllUserNames();

            // Selects configured users whose names already exist in the database. Step 3 re-reads
            // the names after this drop, so users dropped here are no longer found there and are
            // created again from the configuration. getUsersToDelete throws if the configured user
            // list is empty while the database has users.
            final List<CreateUserDto> userToDelete = getUsersToDelete(allUserInDB, objects.getUsers().getCreateUserList());
            if (!userToDelete.isEmpty()) {
                iOperationsService.dropUser(userToDelete);
            } else {
                log.info("No hay usuarios para eliminar.");
            }

            // 2. Eliminar roles
            final List<String> allRolesInDB = iOperationsService.getUserAllRoleNames();
            // Same rule for roles: configured roles that already exist are dropped here and are
            // then missing from the names read in step 4, so they are recreated from the
            // configuration.
            final List<CreateRoleDto> rolesToDelete = getRolesToDelete(allRolesInDB, objects.getRoles().getCreateRolesList());
            if (!rolesToDelete.isEmpty()) {
                iOperationsService.dropRole(rolesToDelete);
            } else {
                log.info("No hay roles para eliminar.");
            }

            // 3. Crear usuarios nuevos
            final List<String> allUserInDBForCreate = iOperationsService.getUserAllUserNames();

            // The names are read again after the drops rather than reusing allUserInDB, which
            // would still contain the dropped users and make getUsersToCreate skip them. Example:
            // database {app, audit}, configuration {app, report}: step 1 drops app, this list is
            // {audit}, and both app and report are created.
            final List<CreateUserDto> userToCreate = getUsersToCreate(allUserInDBForCreate, objects.getUsers().getCreateUserList());
            if (!userToCreate.isEmpty()) {
                iOperationsService.createUser(userToCreate);
            } else {
                log.info("No hay usuarios para crear.");
            }

            // 4. Crear roles nuevos
            final List<String> allRolesInDBForCreate = iOperationsService.getUserAllRoleNames();

            // Role creation repeats the user pattern with the role names read after step 2, so
            // configured roles dropped there are included in rolesToCreate.
            final List<CreateRoleDto> rolesToCreate = getRolesToCreate(allRolesInDBForCreate, objects.getRoles().getCreateRolesList());
            if (!rolesToCreate.isEmpty()) {
                iOperationsService.createRole(rolesToCreate);
            } else {
                log.info("No hay roles para crear.");
            }

            // 5. Aplicar grants a usuarios existentes
            final List<String> allUserExistInDB = iOperationsService.getUserAllUserNames();
            // Grants are skipped when the grants section is null or its grant list is empty, which
            // also keeps getGrantsToApply from throwing on an empty list. Otherwise only grants
            // whose target user exists after the creations above are applied.
            final List<GrantRolesDto> grantsToApply = objects.getGrants() == null || objects.getGrants().getCreateGrantList().isEmpty()
                    ? Collections.emptyList() : getGrantsToApply(allUserExistInDB, objects.getGrants().getCreateGrantList());
            if (!grantsToApply.isEmpty()) {
                iOperationsService.applyRole(grantsToApply);
            } else {
                log.info("No hay grants para aplicar.");
            }

            log.info("TERMINA PROCESO DE MAJOR PARA DBA NATIVAMENTE");
        } else {
            log.info("INICIA PROCESO MAJOR PARA DBA");
            // The context is reloaded and outputs cleared before building, so entries from a
            // previous call are not passed to writeDatabaseChangeLog again; it receives exactly
            // what buildGroupChangelog added.
            xmlManagementImpl.reloadMasterChangelogContext();
            this.outputs.clear();
            buildGroupChangelog(databaseObjectsGroupDBA.getObjects());
            xmlManagementImpl.writeDatabaseChangeLog(outputs, true);
        }

    }

    /**
     * Procesa cambios en objetos de esquema (tablas, colecciones, índices) para una versión base.
     *
     * Este método se encarga de generar los archivos XML necesarios para la creación
     * de tablas e índices.
     *
     * @param databaseObjectsGroupSCH grupo de objetos de esquema con tablas e índices a evaluar.
     * @throws JAXBException if xml fail.
     * @throws IOException if file fail.
     */
    @Override
    public void processMajorVersion(DatabaseObjectsGroupSCH databaseObjectsGroupSCH) throws JAXBException, IOException {
        // Every table in the group becomes a new collection plus its indexes; nothing is compared
        // with an earlier version in this path.
        xmlManagementImpl.reloadMasterChangelogContext();
        this.outputs.clear();
        this.buildGroupChangeLogByTable(databaseObjectsGroupSCH.getTables());
        xmlManagementImpl.writeDatabaseChangeLog(outputs, true);
    }

    private boolean validateCollectionExist() {
        List<String> includeList = outputs.stream()
                .map(include -> include.getXmlFile().getAbsoluteFile().getPath())
                .collect(Collectors.toList());

        List<DatabaseChangelogDto> responseCollectionValidation = schemaDao.getDataBaseChangelog();

        List<String> filesDatabaseChangelog = responseCollectionValidation.stream()
                .map(src -> src.getFilename())
                .collect(Collectors.toList());
        return includeList.stream()
                .map(this::extractKey)
                .anyMatch(key -> filesDatabaseChangelog.stream()
                        .map(this::extractKey)
                        .anyMatch(dbKey -> {
                            boolean match = dbKey.equals(key);
                            if (match) {
                                log.error("MATCH encontrado :: includeKey= " + key + " | dbKey= " + dbKey);
                            }
                            return match;
                        })
                );
    }

    private String extractKey(String path) {
        String fileName = Paths.get(path).getFileName().toString();
        int idx = fileName.indexOf("_CRTB_");
        return (idx > 0) ? fileName.substring(0, idx + "_CRTB_".length()) : fileName;
    }

    /**
     * Valida si una colección de datos es válida (no nula y no vacía).
     *
     * @param collection colección a validar.
     * @return true si la colección tiene datos, false en caso contrario.
     */
    private boolean hasData(final Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * Procesa parches entre dos configuraciones RBAC para nivel DBA.
     *
     * Este método detecta y genera los XML necesarios para aplicar
     * cambios como adiciones, eliminaciones o actualizaciones de usuarios, roles,
     * grants y privilegios entre dos versiones de objetos de configuración DBA.
     *
     * @param oldObjectsGroup versión anterior del grupo de objetos DBA.
     * @param newObjectsGroup versión nueva del grupo de objetos DBA.
     */
    @Override
    public void processPatchVersionDBA(DatabaseObjectsGroupDBA oldObjectsGroup, DatabaseObjectsGroupDBA newObjectsGroup) throws JAXBException, IOException {
        log.info("INICIA EL PROCESO PATCH PARA USER/GRANTS/ROLES");
        xmlManagementImpl.reloadMasterChangelogContext();
        this.outputs.clear();

        // Both groups go through the same template parsing, so the diffs below compare DTOs of the
        // same shape.
        final ObjectsDto objectsOld = ScriptTemplateProcessor.processTemplateCodeList(oldObjectsGroup.getObjects());
        final ObjectsDto objectsNew = ScriptTemplateProcessor.processTemplateCodeList(newObjectsGroup.getObjects());

        // Each of the four kinds is diffed only when both versions carry a non-empty list of it.
        // If the old version has no privileges and the new one has three, this check fails and no
        // privilege changelog is produced at all.
        if (objectsOld.getGrants() != null && objectsNew.getGrants() != null
                && hasData(objectsOld.getGrants().getCreatePrivelegeList())
                && hasData(objectsNew.getGrants().getCreatePrivelegeList())) {
            updatePrivilegesDBA(objectsOld.getGrants(), objectsNew.getGrants());
        } else {
            log.info("No se encontraron privileges para procesar en patch.");
        }

        // Grants and privileges share the ScriptTemplateGrant section but are checked separately,
        // so a version with privileges and no grant entries still has its privileges diffed.
        if (objectsOld.getGrants() != null && objectsNew.getGrants() != null
                && hasData(objectsOld.getGrants().getCreateGrantList())
                && hasData(objectsNew.getGrants().getCreateGrantList())) {
            updateGrantDBA(objectsOld.getGrants(), objectsNew.getGrants());
        } else {
            log.info("No se encontraron grants para procesar en patch.");
        }

        if (objectsOld.getUsers() != null && objectsNew.getUsers() != null
                && hasData(objectsOld.getUsers().getCreateUserList())
                && hasData(objectsNew.getUsers().getCreateUserList())) {
            updateUserDBA(objectsOld.getUsers(), objectsNew.getUsers());
        } else {
            log.info("No se encontraron users para procesar en patch.");
        }

        if (objectsOld.getRoles() != null && objectsNew.getRoles() != null
                && hasData(objectsOld.getRoles().getCreateRolesList())
                && hasData(objectsNew.getRoles().getCreateRolesList())) {
            updateRolesDBA(objectsOld.getRoles(), objectsNew.getRoles());
        } else {
            log.info("No se encontraron roles para procesar en patch.");
        }

        // The diffs above register includes in the order privileges, grants, users, roles; this
        // call rearranges them so every drop precedes every creation or alteration before the
        // changelog is written.
        sortIncludesByDependency();
        xmlManagementImpl.writeDatabaseChangeLog(outputs, true);
        log.info("TERMINA EL PROCESO PATCH PARA USER/GRANTS/ROLES");

    }

    /**
     * Reorders the current include paths into groups: grant drops, user drops, role drops, then
     * role creations or alterations, user creations or alterations, and grant creations. Each path
     * is classified by substring in the order tested below, so a path with _DROP_GRANT_PRV_ lands
     * among grant drops and one with _CRT_GRNT_PRV_ among grant creations. A path matching none of
     * the markers is not copied into the sorted list, so a new DBA file marker must be added here.
     * Order inside each group is kept.
     */
    private void sortIncludesByDependency() {
        // A copy is taken because the live include list is cleared below before being replaced.
        List<String> includes = new ArrayList<>(xmlManagementImpl.getCurrentIncludes());

        List<String> dropGrants = new ArrayList<>();
        List<String> dropUsers = new ArrayList<>();
        List<String> dropRoles = new ArrayList<>();

        List<String> createRoles = new ArrayList<>();
        List<String> createUsers = new ArrayList<>();
        List<String> createGrants = new ArrayList<>();

        for (String file : includes) {
            if (file.contains("DROP_GRANT")) {
                dropGrants.add(file);
            } else if (file.contains("DROP_USER")) {
                dropUsers.add(file);
            } else if (file.contains("_DROP_ROLE_")) {
                dropRoles.add(file);
            } else if (file.contains("_CRROLE_") || file.contains("_ALTR_ROLE_")) {
                createRoles.add(file);
            } else if (file.contains("CRT_USER_") || file.contains("ALTR_USER_")) {
                createUsers.add(file);
            } else if (file.contains("CRT_GRNT_")) {
                createGrants.add(file);
            }
        }

        List<String> sortedIncludes = new ArrayList<>();

        sortedIncludes.addAll(dropGrants);
        sortedIncludes.addAll(dropUsers);
        sortedIncludes.addAll(dropRoles);

        sortedIncludes.addAll(createRoles);
        sortedIncludes.addAll(createUsers);
        sortedIncludes.addAll(createGrants);

        // Only the include order changes; the outputs list keeps the order in which the files were
        // built.
        xmlManagementImpl.getCurrentIncludes().clear();
        xmlManagementImpl.setCurrentIncludes(sortedIncludes);
    }

    /**
     * Procesa cambios en esquemas (tablas e índices) entre dos configuraciones de esquema (SCH).
     *
     * @param oldObjectsGroupsSCH grupo de objetos de esquema anterior.
     * @param newObjectsGroupsSCH grupo de objetos de esquema nuevo.
     */
    @Override
    public void processPatchVersionSCH(DatabaseObjectsGroupSCH oldObjectsGroupsSCH, DatabaseObjectsGroupSCH newObjectsGroupsSCH)
            throws JAXBException, IOException {
        this.outputs.clear();

        // Old table names form the lookup set. A table is treated as new when its exact,
        // case-sensitive name is absent, and otherwise it is matched with its old version by that
        // name.
        final Set<String> setTableName = oldObjectsGroupsSCH.getTables()
                .stream()
                .map(Table::getTableName)
                .collect(Collectors.toSet());

        final DatabaseObjectsGroupSCH deltaDatabaseObjectsGroupSCH = new DatabaseObjectsGroupSCH();

        // Tables found only in the new version are copied whole into the delta and later get full
        // collection and index changelogs.
        newObjectsGroupsSCH.getTables()
                .stream()
                .filter(table -> !setTableName.contains(table.getTableName()))
                .forEach(newTable -> deltaDatabaseObjectsGroupSCH.getTables().add(newTable));

        // Tables present in both versions are diffed. Tables that exist only in the old version
        // produce no output in this method.
        newObjectsGroupsSCH.getTables().stream()
                .filter(table -> setTableName.contains(table.getTableName()))
                .forEach(newTable -> oldObjectsGroupsSCH.getTables().stream()
                        .filter(oldTable -> oldTable.getTableName().equals(newTable.getTableName()))
                        .findAny()
                        .ifPresent(oldTableSelected -> {
                            // A null PatchTable means no difference and is not added to the delta.
                            final PatchTable patchTable = databaseDiffUtil.processTableChanges(oldTableSelected, newTable);
                            if (patchTable != null) {
                                deltaDatabaseObjectsGroupSCH.getPatchTables().add(patchTable);
                            }
                        }));
        // Creation files enter outputs before any patch file, so new collections come first in the
        // written changelog.
        this.buildGroupChangeLogByTable(deltaDatabaseObjectsGroupSCH.getTables());

        if (deltaDatabaseObjectsGroupSCH.getPatchTables() != null && !deltaDatabaseObjectsGroupSCH.getPatchTables().isEmpty()) {
            // A reversed copy drives the index drops while the original order drives column
            // changes and index additions. Example: patches for [orders, items] drop indexes on
            // items then orders, then alter orders then items.
            final List<PatchTable> reversePatchTables = new LinkedList<>(deltaDatabaseObjectsGroupSCH.getPatchTables());
            Collections.reverse(reversePatchTables);
            this.buildGroupChangeLogByPatchTable(deltaDatabaseObjectsGroupSCH.getPatchTables(), reversePatchTables);
        }
        xmlManagementImpl.writeDatabaseChangeLog(outputs, true);
    }

    /**
     * Construye XMLs de changeLog para tablas e índices a partir de una lista de tablas.
     *
     * @param tables lista de tablas con información de índices.
     */
    private void buildGroupChangeLogByTable(List<Table> tables) {
        // For each table the collection file is built before its index file, so a table's index
        // changelog always follows its creation in outputs; null or empty input adds nothing.
        if (tables != null && !tables.isEmpty()) {
            tables.forEach(table -> {
                this.buildCollectionToChangeLog(table);
                this.buildIndexToChangeLog(table);
            });
        }
    }

    /**
     * Construye los XMLs necesarios para aplicar cambios en parches de tablas.
     *
     * Esto incluye la gestión de columnas modificadas, eliminaciones e índices.
     *
     * @param patchTables      lista de tablas con cambios a aplicar.
     * @param reversePatchTables lista invertida de tablas para generar las eliminaciones de índices.
     */
    private void buildGroupChangeLogByPatchTable(List<PatchTable> patchTables, List<PatchTable> reversePatchTables) {
        // All index drops for all tables are emitted first, walking the reversed list, before any
        // column change or index addition.
        if (reversePatchTables != null && !reversePatchTables.isEmpty()) {
            reversePatchTables.forEach(patchTable -> {
                // Only DROP operations are taken here; every PatchIndex needs a non-null alter
                // operation and option, otherwise the stream throws NullPointerException.
                final List<PatchIndex> dropPatchIndexs = patchTable.getPatchIndexs().stream()
                        .filter(constraint -> constraint.getAlterOperation().getAlterOption().equals(AlterOption.DROP))
                        .toList();
                if (!dropPatchIndexs.isEmpty()) {
                    this.buildPatchDropIndexToChangeLog(patchTable.getTableName(), dropPatchIndexs);
                }
            });
        }

        if (patchTables != null && !patchTables.isEmpty()) {
            patchTables.forEach(patchTable -> {
                // For each table the column alteration file is built before its added-index file;
                // a table with no attribute changes produces only the index file.
                if (!patchTable.getPatchAttrs().isEmpty()) {
                    this.buildPatchAttrToChangeLog(patchTable.getTableName(), patchTable.getPatchAttrs());
                }
                // Operations other than ADD and DROP fall into neither list and produce no file.
                final List<PatchIndex> addPatchIndexs = filterIndex(patchTable);
                if (!addPatchIndexs.isEmpty()) {
                    this.buildPatchAddIndexToChangeLog(patchTable.getTableName(), addPatchIndexs);
                }
            });
        }
    }

    /**
     * Filtra la lista de cambios en índices (`PatchIndex`) dentro de un `PatchTable`
     * y devuelve únicamente aquellos que corresponden a una operación `ADD`.
     *
     * <p>Este método es útil cuando se requiere identificar solo los índices nuevos
     * que deben ser agregados a la base de datos durante una migración o un parche.</p>
     *
     * @param patchTable el objeto {@link PatchTable} que contiene la lista de índices (`PatchIndex`)
     *                   con operaciones asociadas.
     * @return una lista de objetos {@link PatchIndex} que tienen el tipo de operación {@code AlterOption.ADD}.
     *
     * <p><b>Ejemplo de uso:</b></p>
     * <pre>{@code
     * List<PatchIndex> nuevosIndices = filterIndex(patchTable);
     * }</pre>
     */
    public List<PatchIndex> filterIndex(PatchTable patchTable) {
        // Example: a patch holding ADD idx_a, DROP idx_b and ADD idx_c returns [idx_a, idx_c] in
        // their original order; a null operation or option throws NullPointerException.
        return patchTable.getPatchIndexs().stream()
                .filter(constraint -> constraint.getAlterOperation().getAlterOption().equals(AlterOption.ADD))
                .toList();
    }

    /**
     * Emits one changelog per table. The file is named from the table name with the _CRTB_ marker
     * under OUTPUT_DIR_TABLES, and its path is registered as an include. An XMLOutput then pairs
     * that file with a tables document for just this table, under an id carrying _TAG_CRTB_ and
     * the configured TAG. The later build, update and delete helpers follow the same three steps
     * with their own directory, file marker and id marker. Registering the include and adding the
     * output together keeps the two in step.
     */
    private void buildCollectionToChangeLog(Table table) {
        if (table != null) {
            final File fileChangeLog = UtilitiesXML.buildChangeLogFile(table.getTableName(), ConfigValues.OUTPUT_DIR_TABLES,
                    "_CRTB_", ConfigValues.TAG);
            xmlManagementImpl.addInclude(fileChangeLog.getPath());
            this.outputs.add(XMLOutput.builder()
                    .databaseChangeLog(this.liquibaseBuilder.liquibaseTablesBuilder(
                            UtilitiesXML.buildChangeLogId(table.getTableName(), "_TAG_CRTB_", ConfigValues.TAG),
                            List.of(table)))
                    .xmlFile(fileChangeLog)
                    .build());
        }
    }

    /**
     * Tables with a null or empty index list are skipped, so no empty index file is written;
     * otherwise all of the table's indexes go into one file.
     */
    private void buildIndexToChangeLog(Table table) {
        if (table != null && table.getIndexs() != null && !table.getIndexs().isEmpty()) {
            final File fileChangeLog = UtilitiesXML.buildChangeLogFile(table.getTableName(), ConfigValues.OUTPUT_DIR_INDEX,
                    "_CRT_INDEX_", ConfigValues.TAG);
            xmlManagementImpl.addInclude(fileChangeLog.getPath());
            this.outputs.add(XMLOutput.builder()
                    .databaseChangeLog(this.liquibaseBuilder.liquibaseIndexesBuilder(
                            UtilitiesXML.buildChangeLogId(table.getTableName(), "_TAG_INDEX_", ConfigValues.TAG),
                            table.getIndexs()))
                    .xmlFile(fileChangeLog)
                    .build());
        }
    }

    /**
     * Uses the same _CRT_INDEX_ file marker and index directory as fresh index creation, but the
     * changeset id carries _TAG_ALTB_INDEX_ADD_ and the document lists only the added indexes.
     */
    private void buildPatchAddIndexToChangeLog(String tableName, List<PatchIndex> addPatchIndexs) {
        final File fileChangeLog = UtilitiesXML.buildChangeLogFile(tableName, ConfigValues.OUTPUT_DIR_INDEX,
                "_CRT_INDEX_", ConfigValues.TAG);
        xmlManagementImpl.addInclude(fileChangeLog.getPath());
        this.outputs.add(XMLOutput.builder()
                .databaseChangeLog(this.liquibaseBuilder.liquibasePatchAddIndexBuilder(
                        UtilitiesXML.buildChangeLogId(tableName, "_TAG_ALTB_INDEX_ADD_", ConfigValues.TAG),
                        addPatchIndexs))
                .xmlFile(fileChangeLog)
                .build());
    }

    /**
     * Writes every dropped index of one table into a single file marked _DROP_INDEX_ with an id
     * carrying _TAG_ALTB_INDEX_DROP_.
     */
    private void buildPatchDropIndexToChangeLog(String tableName, List<PatchIndex> dropPatchIndexs) {
        final File fileChangeLog = UtilitiesXML.buildChangeLogFile(tableName, ConfigValues.OUTPUT_DIR_INDEX,
                "_DROP_INDEX_", ConfigValues.TAG);
        xmlManagementImpl.addInclude(fileChangeLog.getPath());
        this.outputs.add(XMLOutput.builder()
                .databaseChangeLog(this.liquibaseBuilder.liquibasePatchDropIndexBuilder(
                        UtilitiesXML.buildChangeLogId(tableName, "_TAG_ALTB_INDEX_DROP_", ConfigValues.TAG),
                        dropPatchIndexs))
                .xmlFile(fileChangeLog)
                .build());
    }

    /**
     * All attribute changes of one table go into one _ALTB_COLUMNS_ file under the tables
     * directory, next to the collection creation files.
     */
    private void buildPatchAttrToChangeLog(String tableName, List<PatchAttr> patchAttrs) {
        final File fileChangeLog = UtilitiesXML.buildChangeLogFile(tableName, ConfigValues.OUTPUT_DIR_TABLES,
                "_ALTB_COLUMNS_", ConfigValues.TAG);
        xmlManagementImpl.addInclude(fileChangeLog.getPath());
        this.outputs.add(XMLOutput.builder()
                .databaseChangeLog(this.liquibaseBuilder.liquibasePatchAttrBuilder(
                        UtilitiesXML.buildChangeLogId(tableName, "_TAG_ALTB_COLUMNS_", ConfigValues.TAG),
                        patchAttrs))
                .xmlFile(fileChangeLog)
                .build());
    }

    /**
     * Construye los archivos XML necesarios para aplicar cambios en roles, usuarios,
     * privilegios y concesiones definidos en los scripts DBA.
     *
     * @param scriptTemplateDtoList lista de scripts de plantilla con definiciones de objetos.
     */
    private void buildGroupChangelog(List<ScriptTemplateDto> scriptTemplateDtoList) {

        // The templates are parsed again here, independently of the native branch. Each absent
        // section becomes an empty list through Optional, so a template without grants still
        // yields its roles and users.
        final ObjectsDto objects = ScriptTemplateProcessor.processTemplateCodeList(scriptTemplateDtoList);

        List<RoleUpdateWrapper> wrappersRoles = Optional.ofNullable(objects.getRoles())
                .map(r -> r.getCreateRolesList())
                .orElse(Collections.emptyList())
                .stream()
                .map(role -> new RoleUpdateWrapper(null, role))
                .toList();

        List<UserUpdateWrapper> wrappersUser = Optional.ofNullable(objects.getUsers())
                .map(u -> u.getCreateUserList())
                .orElse(Collections.emptyList())
                .stream()
                .map(user -> new UserUpdateWrapper(null, user))
                .toList();

        List<GrantUpdateWrapper> wrappersGrant = Optional.ofNullable(objects.getGrants())
                .map(g -> g.getCreateGrantList())
                .orElse(Collections.emptyList())
                .stream()
                .map(grant -> new GrantUpdateWrapper(null, grant))
                .toList();

        List<PrivilegeUpdateWrapper> wrappersPrivilege = Optional.ofNullable(objects.getGrants())
                .map(g -> g.getCreatePrivelegeList())
                .orElse(Collections.emptyList())
                .stream()
                .map(priv -> new PrivilegeUpdateWrapper(null, priv))
                .toList();

        // Files are built in the order roles, users, role grants, privileges, and this path does
        // not reorder the includes afterwards.
        if (!wrappersRoles.isEmpty()) {
            this.buildRoleToChangeLogv2(wrappersRoles);
        }
        if (!wrappersUser.isEmpty()) {
            this.buildUserToChangeLogv2(wrappersUser);
        }

        if (!wrappersGrant.isEmpty()) {
            this.buildGrantToChangeLogv2(wrappersGrant);
        }

        if (!wrappersPrivilege.isEmpty()) {
            this.buildGrantPrivilegeToChangeLogv2(wrappersPrivilege);
        }
    }

    /**
     * Construye archivos XML individuales para cada rol en la lista proporcionada.
     *
     * Este método genera un changelog por rol, incluyéndolo en el índice XML y
     * agregándolo a la lista interna de salida.
     *
     * @param createRolesList lista de DTOs de roles a crear
     */
    private void buildRoleToChangeLogv2(List<RoleUpdateWrapper> createRolesList) {
        if (createRolesList != null) {
            for (RoleUpdateWrapper roleDto : createRolesList) {
                // One file and changeset per role, named from getNewRole().getCreateRole(); every
                // wrapper passed here must have a non-null new side or this line throws.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(roleDto.getNewRole().getCreateRole(), ConfigValues.OUTPUT_DIR_ROLES,
                        "_CRROLE_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibaseRoleBuilderv2(
                                UtilitiesXML.buildChangeLogId(roleDto.getNewRole().getCreateRole(), "_TAG_CR_ROLE_", ConfigValues.TAG),
                                List.of(roleDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void buildUserToChangeLogv2(List<UserUpdateWrapper> user) {
        if (user != null) {
            for (UserUpdateWrapper userDto : user) {
                // Requires a non-null new user, which holds for the wrappers from
                // buildGroupChangelog and for the new-user list of updateUserDBA.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(userDto.getNewUser().getCreateUser(),
                        ConfigValues.OUTPUT_DIR_USERS, "_CRT_USER_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibaseUserBuilderv2(
                                UtilitiesXML.buildChangeLogId(userDto.getNewUser().getCreateUser(), "_TAG_CR_USER_", ConfigValues.TAG),
                                List.of(userDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void buildGrantToChangeLogv2(List<GrantUpdateWrapper> grantRoles) {
        if (grantRoles != null) {
            for (GrantUpdateWrapper grantDto : grantRoles) {
                // Grant files are keyed by the target user name, so each user's grant entry gets
                // its own _CRT_GRNT_ file.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(grantDto.getNewGant().getGrantRolesToUser(),
                        ConfigValues.OUTPUT_DIR_GRANTS, "_CRT_GRNT_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibaseGrantBuilderv2(
                                UtilitiesXML.buildChangeLogId(grantDto.getNewGant().getGrantRolesToUser(), "_TAG_CR_GRANT_", ConfigValues.TAG),
                                List.of(grantDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void buildGrantPrivilegeToChangeLogv2(List<PrivilegeUpdateWrapper> grantRoles) {
        if (grantRoles != null) {
            for (PrivilegeUpdateWrapper grantDto : grantRoles) {
                // Privilege files are keyed by role name; their _CRT_GRNT_PRV_ marker also
                // contains CRT_GRNT_, so sortIncludesByDependency groups them with grant
                // creations.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(grantDto.getNewGantPrivilege().getGrantPrivilegesToRole(),
                        ConfigValues.OUTPUT_DIR_GRANTS, "_CRT_GRNT_PRV_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibasePrivilageBuilderv2(
                                UtilitiesXML.buildChangeLogId(grantDto.getNewGantPrivilege().getGrantPrivilegesToRole(), "_TAG_CR_GRANT_PRIV", ConfigValues.TAG),
                                List.of(grantDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void updateRoleToChangeLog(List<RoleUpdateWrapper> createRolesList) {
        if (createRolesList != null) {
            for (RoleUpdateWrapper roleDto : createRolesList) {
                // Uses the same role builder as creation with _ALTR_ROLE_ markers;
                // sortIncludesByDependency groups these alterations with role creations.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(roleDto.getNewRole().getCreateRole(), ConfigValues.OUTPUT_DIR_ROLES,
                        "_ALTR_ROLE_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibaseRoleBuilderv2(
                                UtilitiesXML.buildChangeLogId(roleDto.getNewRole().getCreateRole(), "_TAG_ALTR_ROLE_", ConfigValues.TAG),
                                List.of(roleDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void deleteRoleToChangeLog(List<RoleUpdateWrapper> createRolesList) {
        if (createRolesList != null) {
            for (RoleUpdateWrapper roleDto : createRolesList) {
                // Deletions are keyed by the old side, because the wrappers built for removed
                // roles carry a null new role.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(roleDto.getOldRole().getCreateRole(), ConfigValues.OUTPUT_DIR_ROLES,
                        "_DROP_ROLE_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibaseRoleDrop(
                                UtilitiesXML.buildChangeLogId(roleDto.getOldRole().getCreateRole(), "_TAG_DROP_ROLE_", ConfigValues.TAG),
                                List.of(roleDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void updateUserToChangeLog(List<UserUpdateWrapper> createUserList) {
        if (createUserList != null) {
            for (UserUpdateWrapper userDto : createUserList) {
                // Alterations reuse the user builder of creation; the wrappers from updateUserDBA
                // hold only the user name and the changed property on each side.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(userDto.getNewUser().getCreateUser(), ConfigValues.OUTPUT_DIR_USERS,
                        "_ALTR_USER_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibaseUserBuilderv2(
                                UtilitiesXML.buildChangeLogId(userDto.getNewUser().getCreateUser(), "_TAG_ALTR_USER_", ConfigValues.TAG),
                                List.of(userDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void deleteUserToChangeLog(List<UserUpdateWrapper> createUserList) {
        if (createUserList != null) {
            for (UserUpdateWrapper userDto : createUserList) {
                // Keyed by the old user, since removed-user wrappers have no new side; the
                // _DROP_USER_ marker places these among user drops when includes are sorted.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(userDto.getOldUser().getCreateUser(), ConfigValues.OUTPUT_DIR_USERS,
                        "_DROP_USER_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibaseUserDrop(
                                UtilitiesXML.buildChangeLogId(userDto.getOldUser().getCreateUser(), "_TAG_DROP_USER_", ConfigValues.TAG),
                                List.of(userDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void deleteGrantToChangeLog(List<GrantUpdateWrapper> createGantList) {
        if (createGantList != null) {
            for (GrantUpdateWrapper grantDto : createGantList) {
                // Receives both whole-user grant removals and partial role revocations from
                // updateGrantDBA; both carry only the old side.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(grantDto.getOldGant().getGrantRolesToUser(),
                        ConfigValues.OUTPUT_DIR_GRANTS, "_DROP_GRANT_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibaseGrantDrop(
                                UtilitiesXML.buildChangeLogId(grantDto.getOldGant().getGrantRolesToUser(), "_TAG_ALTR_USER_", ConfigValues.TAG),
                                List.of(grantDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    private void deletePrivageToChangeLog(List<PrivilegeUpdateWrapper> createGantList) {
        if (createGantList != null) {
            for (PrivilegeUpdateWrapper grantDto : createGantList) {
                // Receives both removed roles and partially revoked privileges from
                // updatePrivilegesDBA, each keyed by role name on the old side.
                final File fileChangeLog = UtilitiesXML.buildChangeLogFile(grantDto.getOldGantPrivilege().getGrantPrivilegesToRole(),
                        ConfigValues.OUTPUT_DIR_GRANTS, "_DROP_GRANT_PRV_", ConfigValues.TAG);
                xmlManagementImpl.addInclude(fileChangeLog.getPath());
                this.outputs.add(XMLOutput.builder()
                        .databaseChangeLog(this.liquibaseBuilder.liquibasePrivelegeDrop(
                                UtilitiesXML.buildChangeLogId(grantDto.getOldGantPrivilege().getGrantPrivilegesToRole(), "_TAG_ALTR_USER_", ConfigValues.TAG),
                                List.of(grantDto)))
                        .xmlFile(fileChangeLog)
                        .build());
            }
        }
    }

    /**
     * Enlaza usuarios con sus respectivos roles a partir de una lista de concesiones de roles.
     *
     * Si el nombre del usuario coincide, los roles son asignados directamente al usuario.
     *
     * @param users      lista de usuarios a enriquecer
     * @param grantRoles lista de concesiones con roles asignados
     * @return lista de usuarios actualizada con sus respectivos roles
     */
    private List<CreateUserDto> matchRolesToUsers(List<CreateUserDto> users, List<GrantRolesDto> grantRoles) {
        for (CreateUserDto user : users) {
            for (GrantRolesDto grantRole : grantRoles) {
                if (grantRole.getGrantRolesToUser().equals(user.getCreateUser())) {
                    final List<RolesDto> matchedRoles = grantRole.getRoles()
                            .stream()
                            .map(role -> {
                                final RolesDto r = new RolesDto();
                                r.setRole(role.getRole());
                                r.setDb(role.getDb());
                                return r;
                            })
                            .toList();
                    user.setRoles(matchedRoles);
                    break;
                }
            }
        }
        return users;
    }

    /**
     * Returns the users in newUsers whose name does not appear in oldUsers. When oldUsers is null
     * or empty every element of newUsers is returned as is, null entries included; otherwise null
     * users and users with a null name are skipped. Example: old [ana, bob], new [bob, carl, null]
     * gives [carl]. Matching is by exact name, so a changed password on bob is not reported.
     */
    public List<CreateUserDto> findNewUsers(List<CreateUserDto> oldUsers, List<CreateUserDto> newUsers) {
        final List<CreateUserDto> result = new ArrayList<>();

        // Si la lista vieja es vacía o null
        if (oldUsers == null || oldUsers.isEmpty()) {
            // Si también nueva es vacía, devolver vacía
            if (newUsers == null || newUsers.isEmpty()) {
                return result;
            }
            // Si la nueva tiene datos, todos los nuevos son nuevos usuarios
            result.addAll(newUsers);
            return result;
        }

        // Si nueva lista es vacía o null pero la vieja no, no hay nuevos usuarios
        if (newUsers == null || newUsers.isEmpty()) {
            return result;
        }

        // Crear un set con los usuarios viejos para búsqueda rápida
        Set<String> oldUsernames = new HashSet<>();
        for (CreateUserDto oldUser : oldUsers) {
            if (oldUser != null && oldUser.getCreateUser() != null) {
                oldUsernames.add(oldUser.getCreateUser());
            }
        }

        // Filtrar usuarios en newUsers que no están en oldUsernames
        for (CreateUserDto newUser : newUsers) {
            if (newUser != null && newUser.getCreateUser() != null) {
                if (!oldUsernames.contains(newUser.getCreateUser())) {
                    result.add(newUser);
                }
            }
        }

        return result;
    }

    /**
     * Same rules as findNewUsers applied to role names: example old [reader], new [reader, admin]
     * gives [admin], and an empty old list returns every new role.
     */
    public List<CreateRoleDto> findNewRoles(List<CreateRoleDto> oldList, List<CreateRoleDto> newList) {
        List<CreateRoleDto> result = new ArrayList<>();

        // Si la lista vieja es vacía o null
        if (oldList == null || oldList.isEmpty()) {
            // Si también nueva es vacía, devolver vacía
            if (newList == null || newList.isEmpty()) {
                return result;
            }
            // Si la nueva tiene datos, todos los nuevos son nuevos
            result.addAll(newList);
            return result;
        }

        // Si nueva lista es vacía o null pero la vieja no, no hay nuevos
        if (newList == null || newList.isEmpty()) {
            return result;
        }

        // Crear un set con los roles viejos para búsqueda rápida
        Set<String> oldRolesnames = new HashSet<>();
        for (CreateRoleDto oldItem : oldList) {
            if (oldItem != null && oldItem.getCreateRole() != null) {
                oldRolesnames.add(oldItem.getCreateRole());
            }
        }

        // Filtrar roles en newList que no están en oldRolesnames
        for (CreateRoleDto newItem : newList) {
            if (newItem != null && newItem.getCreateRole() != null) {
                if (!oldRolesnames.contains(newItem.getCreateRole())) {
                    result.add(newItem);
                }
            }
        }

        return result;
    }

    /**
     * Returns configured users whose name is already in the database, in configuration order. A
     * null or empty database list returns an immutable empty list before validation, so an empty
     * configuration only throws when the database has users. Example: database [app, audit],
     * configuration [app, report] gives [app].
     */
    public List<CreateUserDto> getUsersToDelete(List<String> existingUserNames, List<CreateUserDto> createUsersList) {
        if (existingUserNames == null || existingUserNames.isEmpty()) {
            log.info("No hay usuarios existentes en la base de datos. No se eliminarán usuarios.");
            return Collections.emptyList();
        }

        // Validar createUsersList
        validateCreateUsersList(createUsersList);

        // A HashSet makes each membership test constant time; duplicate database names collapse
        // into one entry.
        final Set<String> userSet = new HashSet<>(existingUserNames);

        // Filtrar usuarios que existen en ambas listas
        final List<CreateUserDto> matchingUsers = createUsersList.stream()
                .filter(userDto -> userSet.contains(userDto.getCreateUser()))
                .toList();

        log.info("Se encontraron {} coincidencias en la lista de usuarios.", matchingUsers.size());
        return matchingUsers;
    }

    /**
     * Throws IllegalArgumentException for a null or empty list, which stops the native flow before
     * any drop or create is issued for an empty configuration.
     */
    private void validateCreateUsersList(List<CreateUserDto> createUsersList) {
        if (createUsersList == null || createUsersList.isEmpty()) {
            throw new IllegalArgumentException("La lista de usuarios a crear no puede ser nula o vacía.");
        }
        log.info("Validación de la lista de usuarios a crear completada: {} usuarios a comparar.", createUsersList.size());
    }

    /**
     * Mirrors getUsersToDelete for roles: database [reader, writer], configuration [writer, admin]
     * gives [writer], and an empty database list returns empty without validating.
     */
    public List<CreateRoleDto> getRolesToDelete(List<String> existingRoleNames, List<CreateRoleDto> createRolesList) {
        if (existingRoleNames == null || existingRoleNames.isEmpty()) {
            log.info("No hay roles existentes en la base de datos. No se eliminarán roles.");
            return Collections.emptyList();
        }

        // Validar createRolesList
        validateCreateRolesList(createRolesList);

        final Set<String> roleSet = new HashSet<>(existingRoleNames);

        // Filtrar roles que existen en ambas listas
        final List<CreateRoleDto> matchingRoles = createRolesList.stream()
                .filter(roleDto -> roleSet.contains(roleDto.getCreateRole()))
                .toList();

        log.info("Se encontraron {} roles coincidentes para eliminar.", matchingRoles.size());
        return matchingRoles;
    }

    private void validateCreateRolesList(List<CreateRoleDto> createRolesList) {
        if (createRolesList == null || createRolesList.isEmpty()) {
            throw new IllegalArgumentException("La lista de roles a crear no puede ser nula o vacía.");
        }
        log.info("Validación de la lista de roles a crear completada: {} roles a comparar.", createRolesList.size());
    }

    /**
     * Validation runs first here, so an empty configuration throws even against an empty database,
     * unlike getUsersToDelete. With no existing names every configured user is returned in a new
     * mutable list; otherwise only those whose name is absent. Example: existing [audit],
     * configuration [app, report] gives [app, report].
     */
    public List<CreateUserDto> getUsersToCreate(List<String> existingUserNames, List<CreateUserDto> createUsersList) {
        // Validar createUsersList
        validateCreateUsersList(createUsersList);

        // Si no hay usuarios existentes, entonces todos los usuarios deben ser creados
        if (existingUserNames == null || existingUserNames.isEmpty()) {
            log.info("No hay usuarios existentes en la base de datos. Se crearán todos los usuarios proporcionados.");
            return new ArrayList<>(createUsersList); // Devuelve todos los usuarios de createUsersList
        }

        final Set<String> userSet = new HashSet<>(existingUserNames);

        // Filtrar los usuarios de createUsersList que no estén en existingUserNames
        final List<CreateUserDto> usersToCreate = createUsersList.stream()
                .filter(userDto -> !userSet.contains(userDto.getCreateUser()))
                .toList();

        log.info("Se encontraron {} usuarios que no existen en la base de datos y deben ser creados.", usersToCreate.size());
        return usersToCreate;
    }

    /**
     * Mirrors getUsersToCreate for roles: existing [reader], configuration [reader, admin] gives
     * [admin]; an empty configuration throws before the database list is checked.
     */
    public List<CreateRoleDto> getRolesToCreate(List<String> existingRoleNames, List<CreateRoleDto> createRolesList) {
        // Validar createRolesList
        validateCreateRolesList(createRolesList);

        // Si no hay roles existentes, entonces todos los roles deben ser creados
        if (existingRoleNames == null || existingRoleNames.isEmpty()) {
            log.info("No hay roles existentes en la base de datos. Se crearán todos los roles proporcionados.");
            return new ArrayList<>(createRolesList); // Devuelve todos los roles de createRolesList
        }

        final Set<String> roleSet = new HashSet<>(existingRoleNames);

        // Filtrar los roles de createRolesList que no estén en existingRoleNames
        final List<CreateRoleDto> rolesToCreate = createRolesList.stream()
                .filter(roleDto -> !roleSet.contains(roleDto.getCreateRole()))
                .toList();

        log.info("Se encontraron {} roles que no existen en la base de datos y deben ser creados.", rolesToCreate.size());
        return rolesToCreate;
    }

    /**
     * Keeps grants whose target user is in existingUserNames, in list order; an empty grant list
     * throws, while an empty user list returns empty after validation. Example: users [app],
     * grants for app and report gives only the app grant.
     */
    public List<GrantRolesDto> getGrantsToApply(List<String> existingUserNames, List<GrantRolesDto> grantRolesList) {
        // Validar grantRolesList
        validateGrantRolesList(grantRolesList);

        // Si no hay usuarios existentes, no aplicar ningún grant
        if (existingUserNames == null || existingUserNames.isEmpty()) {
            log.info("No hay usuarios existentes en la base de datos. No se aplicarán grants.");
            return Collections.emptyList();
        }

        final Set<String> userSet = new HashSet<>(existingUserNames);

        // Filtrar los grants de grantRolesList que se apliquen a usuarios que estén en existingUserNames
        final List<GrantRolesDto> matchingGrants = grantRolesList.stream()
                .filter(grant -> userSet.contains(grant.getGrantRolesToUser()))
                .toList();

        log.info("Se encontraron {} grants coincidentes con usuarios existentes.", matchingGrants.size());
        return matchingGrants;
    }

    private void validateGrantRolesList(List<GrantRolesDto> grantRolesList) {
        if (grantRolesList == null || grantRolesList.isEmpty()) {
            throw new IllegalArgumentException("La lista de grants a aplicar no puede ser nula o vacía.");
        }
        log.info("Validación de la lista de grants completada: {} grants a comparar.", grantRolesList.size());
    }

    /**
     * Diffs two role templates with Javers and sorts the changes into new, modified and removed
     * role wrappers, then writes alteration, creation and drop files in that order. RolesDto is
     * registered as a value type, so Javers compares each nested RolesDto with equals as a whole
     * instead of tracking it as its own object.
     */
    private void updateRolesDBA(ScriptTemplateRole roleOld, ScriptTemplateRole roleNew) {
        List<RoleUpdateWrapper> rolesNuevos = new ArrayList<>();
        List<RoleUpdateWrapper> rolesModificados = new ArrayList<>();
        List<RoleUpdateWrapper> rolesEliminados = new ArrayList<>();

        Javers javers = JaversBuilder.javers()
                .registerValue(RolesDto.class)
                .build();

        // Both templates must carry the same id, otherwise IllegalArgumentException is thrown
        // before any file is built; the old template's id must be non-null.
        if (!roleOld.getId().equals(roleNew.getId())) {
            throw new IllegalArgumentException("Los ids no coinciden en el scriptTemplate de roles");
        }

        Diff diff = javers.compare(roleOld, roleNew);

        diff.getChanges().forEach(change -> {

            // Changes whose affected id contains roles/ are skipped here; the nested role lists
            // they belong to are compared as a whole in handleListChangeCorrected.
            if (isEmbeddedRoleChange(change)) {
                // Se procesa dentro del ListChange
                log.debug("Ignorando cambio embebido: {}", change);
                return;
            }

            if (change instanceof NewObject no) {

                // For a new role the old side of the wrapper is a copy of the new role rather than
                // null, and the role itself is tagged new.
                CreateRoleDto newRole = (CreateRoleDto) no.getAffectedObject().orElse(null);

                if (newRole != null) {
                    newRole.setOperationType("new");
                    rolesNuevos.add(new RoleUpdateWrapper(cloneRoleDto(newRole), newRole));
                }

            } else if (change instanceof ObjectRemoved or) {

                // The removed role is tagged deleted and wrapped with a null new side, which is
                // why deleteRoleToChangeLog reads the old side.
                CreateRoleDto oldRole = (CreateRoleDto) or.getAffectedObject().orElse(null);

                if (oldRole != null) {
                    oldRole.setOperationType("deleted");
                    rolesEliminados.add(new RoleUpdateWrapper(oldRole, null));
                }

            } else if (change instanceof ValueChange vc) {

                // A value change of a role property becomes a minimal old/new pair in
                // rolesModificados.
                handleValueChange(vc, rolesModificados);

            } else if (change instanceof ListChange lc) {

                // List changes are checked against roles already recorded as new or removed, so a
                // role added or dropped in this diff is not reported again as modified.
                handleListChangeCorrected(lc, rolesNuevos, rolesEliminados, rolesModificados, roleOld, roleNew);
            }
        });

        rolesModificados.forEach(r -> log.info("MODIFICADO: {}", r.getNewRole()));

        // Role files are written as alterations, creations, then drops; in the DBA patch flow
        // sortIncludesByDependency later moves the drops ahead.
        this.updateRoleToChangeLog(rolesModificados);
        this.buildRoleToChangeLogv2(rolesNuevos);
        this.deleteRoleToChangeLog(rolesEliminados);
    }

    /**
     * Treats a change as part of a nested role entry when the text of its global id contains
     * roles/; this is a plain substring test on the id value.
     */
    private boolean isEmbeddedRoleChange(Change change) {

        String path = change.getAffectedGlobalId().value();

        return path.contains("roles/");
    }

    /**
     * Copies the name, the privilege list (a new list holding the same privilege objects) and the
     * nested roles (new RolesDto instances from role and db). operationType is not copied, so
     * callers set it afterwards; a null original throws.
     */
    private CreateRoleDto cloneRoleDto(CreateRoleDto original) {

        CreateRoleDto clone = new CreateRoleDto();

        clone.setCreateRole(original.getCreateRole());

        clone.setPrivileges(
                original.getPrivileges() != null
                        ? new ArrayList<>(original.getPrivileges())
                        : new ArrayList<>()
        );

        List<RolesDto> cleanRoles = new ArrayList<>();

        if (original.getRoles() != null) {
            for (RolesDto r : original.getRoles()) {
                cleanRoles.add(new RolesDto(r.getRole(), r.getDb()));
            }
        }

        clone.setRoles(cleanRoles);

        return clone;
    }

    /**
     * Builds a minimal old/new pair for one changed property, taking the role name from the last
     * segment of the affected id. Changes where either side is null are ignored, so a property set
     * for the first time or cleared gives no modification. Each ValueChange yields its own
     * wrapper, so two changed properties on one role give two wrappers.
     */
    private void handleValueChange(ValueChange vc, List<RoleUpdateWrapper> rolesModificados) {

        String property = vc.getPropertyName();
        String roleId = vc.getAffectedGlobalId().value();

        Object oldVal = vc.getLeft();
        Object newVal = vc.getRight();

        // The pair is built only when both values are present and differ by equals.
        if (oldVal != null && newVal != null && !oldVal.equals(newVal)) {

            String createRole = extractRoleName(roleId);

            CreateRoleDto oldRole = buildOldRole(createRole, property, oldVal);
            CreateRoleDto newRole = buildNewRole(createRole, property, newVal);

            rolesModificados.add(new RoleUpdateWrapper(oldRole, newRole));
        }
    }

    private void handleListChange(ListChange lc, List<RoleUpdateWrapper> rolesNuevos,
                                  List<RoleUpdateWrapper> rolesEliminados,
                                  List<RoleUpdateWrapper> rolesModificados,
                                  ScriptTemplateRole roleOld,
                                  ScriptTemplateRole roleNew) {

        String property = lc.getPropertyName();

        // Los cambios en la lista principal de roles se procesan como nuevos/eliminados
        if ("createRolesList".equalsIgnoreCase(property)) {
            return;
        }

        String roleId = lc.getAffectedGlobalId().value();
        String createRole = extractRoleName(roleId);

        // Evitar duplicados si ya fue procesado como new/delete
        boolean yaProcesado = rolesNuevos.stream()
                .anyMatch(r -> r.getNewRole() != null &&
                        createRole.equals(r.getNewRole().getCreateRole()))
                ||
                rolesEliminados.stream()
                        .anyMatch(r -> r.getOldRole() != null &&
                                createRole.equals(r.getOldRole().getCreateRole()));

        if (yaProcesado) {
            return;
        }

        CreateRoleDto oldRoleObj = findRoleByName(roleOld, createRole);
        CreateRoleDto newRoleObj = findRoleByName(roleNew, createRole);

        CreateRoleDto oldRole = cloneRoleDto(oldRoleObj);
        oldRole.setOperationType("update");

        CreateRoleDto newRole = cloneRoleDto(newRoleObj);
        newRole.setOperationType("update");

        rolesModificados.add(new RoleUpdateWrapper(oldRole, newRole));
    }

    /**
     * Turns a list change on a role's nested properties into one modification carrying that role's
     * full nested role lists before and after. Changes to createRolesList itself are handled as
     * NewObject or ObjectRemoved, and roles already recorded as new or removed are skipped to
     * avoid a second wrapper for the same role.
     */
    private void handleListChangeCorrected(ListChange lc,
                                           List<RoleUpdateWrapper> rolesNuevos,
                                           List<RoleUpdateWrapper> rolesEliminados,
                                           List<RoleUpdateWrapper> rolesModificados,
                                           ScriptTemplateRole roleOld,
                                           ScriptTemplateRole roleNew) {

        String property = lc.getPropertyName();

        // Los cambios en la lista principal de roles se procesan como nuevos/eliminados
        if ("createRolesList".equalsIgnoreCase(property)) return;

        String roleId = lc.getAffectedGlobalId().value();
        // The role name is taken from the last slash-separated segment of the affected id, as in
        // handleValueChange.
        String createRole = extractRoleName(roleId);

        // Verificamos si ya se procesó este role como nuevo o eliminado
        boolean yaProcesado = rolesNuevos.stream()
                .anyMatch(r -> r.getNewRole() != null && createRole.equals(r.getNewRole().getCreateRole()))
                ||
                rolesEliminados.stream()
                        .anyMatch(r -> r.getOldRole() != null && createRole.equals(r.getOldRole().getCreateRole()));

        if (yaProcesado) return;

        // ----------------------------
        // Extraer listas completas de roles antes y después
        // ----------------------------
        List<RolesDto> oldRolesList = roleOld.getCreateRolesList().stream()
                .filter(r -> createRole.equals(r.getCreateRole()))
                .flatMap(r -> r.getRoles() != null ? r.getRoles().stream() : Stream.empty())
                .collect(Collectors.toList());

        // The equality check below compares the lists element by element with RolesDto.equals, so
        // a pure reordering still counts as a change and produces a modification.
        List<RolesDto> newRolesList = roleNew.getCreateRolesList().stream()
                .filter(r -> createRole.equals(r.getCreateRole()))
                .flatMap(r -> r.getRoles() != null ? r.getRoles().stream() : Stream.empty())
                .collect(Collectors.toList());

        // Si no hay cambios reales, salir
        if (Objects.equals(oldRolesList, newRolesList)) return;

        // ----------------------------
        // Crear DTOs simplificados
        // ----------------------------
        CreateRoleDto oldRoleDto = buildOldRole(createRole, property, oldRolesList);
        // Both sides pass the property name, so setChangedPropertyRole fills the nested roles only
        // when the changed property is roles.
        CreateRoleDto newRoleDto = buildNewRole(createRole, property, newRolesList);

        // Agregar a la lista de modificados
        rolesModificados.add(new RoleUpdateWrapper(oldRoleDto, newRoleDto));
    }

    private CreateRoleDto findRoleByName(ScriptTemplateRole templateRole, String roleName) {
        return templateRole.getCreateRolesList().stream()
                .filter(r -> r.getCreateRole().equals(roleName))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No se encontró role: " + roleName));
    }

    /**
     * Returns the text after the last slash; with no slash lastIndexOf gives -1 and the whole id
     * is returned. Example: a/b/reportRole gives reportRole.
     */
    private String extractRoleName(String roleId) {
        return roleId.substring(roleId.lastIndexOf("/") + 1);
    }

    /**
     * Sets only the name, an empty privilege list and the changed property; operationType stays
     * unset on the old side, while buildNewRole marks the new side update.
     */
    private CreateRoleDto buildOldRole(String createRole, String property, Object value) {

        CreateRoleDto oldRole = new CreateRoleDto();
        oldRole.setCreateRole(createRole);
        oldRole.setPrivileges(new ArrayList<>());

        setChangedPropertyRole(oldRole, property, value);

        cleanRoles(oldRole);

        return oldRole;
    }

    private CreateRoleDto buildNewRole(String createRole, String property, Object value) {

        CreateRoleDto newRole = new CreateRoleDto();
        newRole.setCreateRole(createRole);

        setChangedPropertyRole(newRole, property, value);

        newRole.setOperationType("update");
        newRole.setPrivileges(new ArrayList<>());

        cleanRoles(newRole);

        return newRole;
    }

    /**
     * Replaces the nested roles with new RolesDto objects built from each role and db, so the DTO
     * holds its own instances; a null list is left null.
     */
    private void cleanRoles(CreateRoleDto role) {

        if (role.getRoles() != null) {

            List<RolesDto> cleaned = new ArrayList<>();

            for (RolesDto r : role.getRoles()) {

                cleaned.add(new RolesDto(r.getRole(), r.getDb()));
            }

            role.setRoles(cleaned);
        }
    }

    /**
     * Diffs two user templates with a default Javers instance. NewObject and ObjectRemoved changes
     * become whole-user creations or drops tagged new or deleted. Each ValueChange becomes a pair
     * of minimal user DTOs holding only the name and that property, and other change kinds produce
     * nothing. Files are written as alterations, creations, then drops.
     */
    private void updateUserDBA(ScriptTemplateUser userOld, ScriptTemplateUser userNew) {
        List<UserUpdateWrapper> userNuevos = new ArrayList<>();
        List<UserUpdateWrapper> userModificados = new ArrayList<>();
        List<UserUpdateWrapper> userEliminados = new ArrayList<>();

        Javers javers = JaversBuilder.javers().build();

        // The two templates must share an id; otherwise IllegalArgumentException is thrown and no
        // user file is built.
        if (!userOld.getId().equals(userNew.getId())) {
            throw new IllegalArgumentException("Los ids no coinciden en el scriptTemplate de usuarios");
        }

        Diff diff = javers.compare(userOld, userNew);

        if (!diff.getChanges().isEmpty()) {
            diff.getChanges().forEach(change -> {
                if (change instanceof NewObject) {
                    // The affected object must be present, since Optional.get throws
                    // NoSuchElementException otherwise; the input DTO itself is tagged, not a
                    // copy.
                    CreateUserDto newUser = (CreateUserDto) ((NewObject) change).getAffectedObject().get();
                    newUser.setOperationType("new");
                    userNuevos.add(new UserUpdateWrapper(null, newUser));

                } else if (change instanceof ObjectRemoved) {
                    CreateUserDto oldUser = (CreateUserDto) ((ObjectRemoved) change).getAffectedObject().get();
                    oldUser.setOperationType("deleted");
                    userEliminados.add(new UserUpdateWrapper(oldUser, null));

                } else if (change instanceof ValueChange vc) {
                    String property = vc.getPropertyName();
                    String userId = vc.getAffectedGlobalId().value();
                    Object oldVal = vc.getLeft();
                    Object newVal = vc.getRight();

                    // Null-to-value and value-to-null changes are skipped. Example: bob's pwd
                    // changing from one value to another gives old {bob, old pwd} and new {bob,
                    // new pwd, update}.
                    if (oldVal != null && newVal != null && !oldVal.equals(newVal)) {
                        // El nombre del usuario es el último segmento del id global
                        String createUser = userId.substring(userId.lastIndexOf("/") + 1);

                        // Crear DTO con el cambio mínimo
                        CreateUserDto oldUser = new CreateUserDto();
                        oldUser.setCreateUser(createUser);
                        setChangedProperty(oldUser, property, oldVal);

                        CreateUserDto newUser = new CreateUserDto();
                        newUser.setCreateUser(createUser);
                        setChangedProperty(newUser, property, newVal);

                        newUser.setOperationType("update");

                        userModificados.add(new UserUpdateWrapper(oldUser, newUser));
                    }
                }
            });
        }

        // The logs read the new side for creations and modifications and the old side for
        // removals, matching how each wrapper was filled above.
        log.info("Nuevos: {}", userNuevos.stream().map(wrapper -> wrapper.getNewUser().getCreateUser()).toList());
        log.info("Modificados: {}", userModificados.stream().map(wrapper -> wrapper.getNewUser().getCreateUser()).toList());
        log.info("Eliminados: {}", userEliminados.stream().map(wrapper -> wrapper.getOldUser().getCreateUser()).toList());
        this.updateUserToChangeLog(userModificados);
        this.buildUserToChangeLogv2(userNuevos);
        this.deleteUserToChangeLog(userEliminados);
    }

    /**
     * Only pwd and roles are copied onto the DTO; any other property is logged as a warning and
     * the DTO keeps only its name. The roles cast is unchecked, so a list of another element type
     * fails only when its items are read.
     */
    private void setChangedProperty(CreateUserDto user, String property, Object value) {
        switch (property) {
            case "pwd" -> user.setPwd((String) value);
            case "roles" -> user.setRoles((List<RolesDto>) value);
            default -> log.warn("Propiedad {} no mapeada en CreateUserDto", property);
        }
    }

    /**
     * Accepts roles lists whose elements are RolesDto, maps with role and db keys, or any other
     * object. Map entries need both keys, otherwise toString throws NullPointerException; other
     * objects become a role with db set to dbdocument. A role property renames the DTO, and any
     * other property is ignored. Example: a map {role=reader, db=sales} becomes a RolesDto with
     * role reader and db sales.
     */
    private void setChangedPropertyRole(CreateRoleDto role, String property, Object value) {

        if ("roles".equals(property)) {

            if (value instanceof List) {

                List<RolesDto> roles = ((List<?>) value).stream()
                        .map(o -> {

                            if (o instanceof RolesDto r) {
                                return r;
                            }

                            if (o instanceof Map<?, ?> map) {
                                RolesDto r = new RolesDto();
                                r.setRole(map.get("role").toString());
                                r.setDb(map.get("db").toString());
                                return r;
                            }

                            RolesDto r = new RolesDto();
                            r.setRole(o.toString());
                            r.setDb("dbdocument");
                            return r;
                        })
                        .toList();

                role.setRoles(roles);
            }

        }

        else if ("role".equals(property)) {
            // Renaming uses toString on the new value, so a null value for the role property
            // throws.
            role.setCreateRole(value.toString());
        }
    }

    private void updateGrantDBA2(ScriptTemplateGrant grantOld, ScriptTemplateGrant grantNew) {
        List<GrantUpdateWrapper> grantNuevos = new ArrayList<>();
        List<GrantUpdateWrapper> grantEliminados = new ArrayList<>();

        if (!grantOld.getId().equals(grantNew.getId())) {
            throw new IllegalArgumentException("Los ids no coinciden en el scriptTemplate de grants");
        }

        // Map grants
        Map<String, GrantRolesDto> oldMap = grantOld.getCreateGrantList().stream()
                .collect(Collectors.toMap(GrantRolesDto::getGrantRolesToUser, g -> g));

        Map<String, GrantRolesDto> newMap = grantNew.getCreateGrantList().stream()
                .collect(Collectors.toMap(GrantRolesDto::getGrantRolesToUser, g -> g));

        // Detectar eliminados
        for (Map.Entry<String, GrantRolesDto> oldEntry : oldMap.entrySet()) {
            String user = oldEntry.getKey();
            GrantRolesDto oldGrant = oldEntry.getValue();
            GrantRolesDto newGrant = newMap.get(user);

            if (newGrant == null) {
                GrantRolesDto deleted = new GrantRolesDto();
                deleted.setGrantRolesToUser(user);
                deleted.setRoles(oldGrant.getRoles());
                deleted.setOperationType("deleted");
                String rolesStr = oldGrant.getRoles().stream()
                        .map(RolesDto::getRole)
                        .map(r -> "\"" + r + "\"")
                        .collect(Collectors.joining(", "));
                deleted.setRollbackCommand("db.grantRolesToUser(\"" + user + "\", [" + rolesStr + "])");
                grantEliminados.add(new GrantUpdateWrapper(deleted, null));

            } else if (!oldGrant.getRoles().equals(newGrant.getRoles())) {
                // Roles cambiaron: eliminados y nuevos
                // Siempre creamos deleted, aunque la lista de roles sea vacía

                GrantRolesDto deleted = new GrantRolesDto();

                deleted.setGrantRolesToUser(user);

                deleted.setRoles(oldGrant.getRoles()); // roles viejos, aunque la lista esté vacía

                deleted.setOperationType("deleted");

                String rolesStrDel = oldGrant.getRoles().stream()
                        .map(RolesDto::getRole)
                        .map(r -> "\"" + r + "\"")
                        .collect(Collectors.joining(", "));

                deleted.setRollbackCommand("db.grantRolesToUser(\"" + user + "\", [" + rolesStrDel + "])");

                grantEliminados.add(new GrantUpdateWrapper(deleted, null));

                // Siempre creamos added, aunque la lista de roles sea vacía

                GrantRolesDto added = new GrantRolesDto();

                added.setGrantRolesToUser(user);

                added.setRoles(newGrant.getRoles()); // roles nuevos, aunque la lista esté vacía

                added.setOperationType("new");

                String rolesStrAdd = newGrant.getRoles().stream()
                        .map(RolesDto::getRole)
                        .map(r -> "\"" + r + "\"")
                        .collect(Collectors.joining(", "));

                added.setRollbackCommand("db.grantRolesToUser(\"" + user + "\", [" + rolesStrAdd + "])");

                grantNuevos.add(new GrantUpdateWrapper(null, added));
            }
        }

        // Detectar nuevos
        for (Map.Entry<String, GrantRolesDto> newEntry : newMap.entrySet()) {
            String user = newEntry.getKey();

            if (!oldMap.containsKey(user)) {
                GrantRolesDto added = newEntry.getValue();
                added.setOperationType("new");
                String rolesStrAdd = added.getRoles().stream()
                        .map(RolesDto::getRole)
                        .map(r -> "\"" + r + "\"")
                        .collect(Collectors.joining(", "));
                added.setRollbackCommand("db.grantRolesToUser(\"" + user + "\", [" + rolesStrAdd + "])");
                grantNuevos.add(new GrantUpdateWrapper(null, added));
            }
        }

        log.info("Nuevos JUST: {}", grantNuevos.stream().map(wrapper -> wrapper.getNewGant().getGrantRolesToUser()).toList());
        log.info("Eliminados JUST: {}", grantEliminados.stream().map(wrapper -> wrapper.getOldGant().getGrantRolesToUser()).toList());

        // Generar XML o scripts
        this.buildGrantToChangeLogv2(grantNuevos);
        this.deleteGrantToChangeLog(grantEliminados);
    }

    /**
     * Compares grants per target user instead of through Javers. Both lists are keyed by user with
     * Collectors.toMap, which throws IllegalStateException if one version names the same user
     * twice. Users only in the old version yield a full deletion, and users only in the new
     * version are added whole. Users in both with differing role lists yield a revocation of the
     * removed roles and an addition of the new ones.
     */
    private void updateGrantDBA(ScriptTemplateGrant grantOld, ScriptTemplateGrant grantNew) {
        List<GrantUpdateWrapper> grantNuevos = new ArrayList<>();
        List<GrantUpdateWrapper> grantEliminados = new ArrayList<>();

        // The old and new grant templates must carry the same id, otherwise
        // IllegalArgumentException is thrown before any grant is compared.
        if (!grantOld.getId().equals(grantNew.getId())) {
            throw new IllegalArgumentException("Los ids no coinciden en el scriptTemplate de grants");
        }

        // Mapeo de grants por usuario
        Map<String, GrantRolesDto> oldMap = grantOld.getCreateGrantList().stream()
                .collect(Collectors.toMap(GrantRolesDto::getGrantRolesToUser, g -> g));

        Map<String, GrantRolesDto> newMap = grantNew.getCreateGrantList().stream()
                .collect(Collectors.toMap(GrantRolesDto::getGrantRolesToUser, g -> g));

        // Every old user is recorded below, so the second loop picks exactly the users present
        // only in the new version.
        Set<String> processedUsers = new HashSet<>();

        // Detectar cambios entre old y new
        for (Map.Entry<String, GrantRolesDto> oldEntry : oldMap.entrySet()) {
            String user = oldEntry.getKey();
            GrantRolesDto oldGrant = oldEntry.getValue();
            GrantRolesDto newGrant = newMap.get(user);

            if (newGrant == null) {
                // Usuario eliminado completamente
                GrantRolesDto deleted = new GrantRolesDto();
                deleted.setGrantRolesToUser(user);
                deleted.setRoles(oldGrant.getRoles());
                deleted.setOperationType("deleted");

                String rolesStr = oldGrant.getRoles().stream()
                        .map(RolesDto::getRole)
                        .map(r -> "\"" + r + "\"")
                        .collect(Collectors.joining(", "));
                // The rollback is a grantRolesToUser shell call listing the old roles; user app
                // with roles reader and writer gives db.grantRolesToUser("app", ["reader",
                // "writer"]).
                deleted.setRollbackCommand("db.grantRolesToUser(\"" + user + "\", [" + rolesStr + "])");

                grantEliminados.add(new GrantUpdateWrapper(deleted, null));

            } else if (!oldGrant.getRoles().equals(newGrant.getRoles())) {
                // Roles cambiaron
                Set<String> oldRoles = oldGrant.getRoles().stream()
                        .map(RolesDto::getRole)
                        .collect(Collectors.toSet());

                // The lists are reduced to sets of role names, dropping db and order. Example: old
                // [reader, writer], new [writer, admin] gives revoke {reader} and grant {admin};
                // old [reader, writer] against new [writer, reader] differ as lists but give two
                // empty sets and no file.
                Set<String> newRoles = newGrant.getRoles().stream()
                        .map(RolesDto::getRole)
                        .collect(Collectors.toSet());

                // Roles a revocar: en old pero no new
                Set<String> rolesToRevoke = new HashSet<>(oldRoles);
                rolesToRevoke.removeAll(newRoles);

                // Roles a asignar: en new pero no old
                Set<String> rolesToGrant = new HashSet<>(newRoles);
                rolesToGrant.removeAll(oldRoles);

                // Crear wrapper para revocar roles
                if (!rolesToRevoke.isEmpty()) {
                    // Revocation entries hold only role names, with db unset on these RolesDto;
                    // HashSet iteration order is unspecified, so the role order here and in the
                    // rollback text may vary between runs.
                    GrantRolesDto revoked = new GrantRolesDto();
                    revoked.setGrantRolesToUser(user);
                    revoked.setRoles(rolesToRevoke.stream()
                            .map(r -> {
                                RolesDto role = new RolesDto();
                                role.setRole(r);
                                return role;
                            })
                            .toList());
                    revoked.setOperationType("revoked");
                    String rolesStrRevoke = rolesToRevoke.stream()
                            .map(r -> "\"" + r + "\"")
                            .collect(Collectors.joining(", "));
                    revoked.setRollbackCommand("db.grantRolesToUser(\"" + user + "\", [" + rolesStrRevoke + "])");

                    grantEliminados.add(new GrantUpdateWrapper(revoked, null));
                }

                // Crear wrapper para asignar roles nuevos
                if (!rolesToGrant.isEmpty()) {
                    GrantRolesDto added = new GrantRolesDto();
                    added.setGrantRolesToUser(user);
                    added.setRoles(rolesToGrant.stream()
                            .map(r -> {
                                RolesDto role = new RolesDto();
                                role.setRole(r);
                                return role;
                            })
                            .toList());
                    // Partial additions are tagged role_added, distinct from new, which marks
                    // users appearing for the first time.
                    added.setOperationType("role_added");
                    String rolesStrAdd = rolesToGrant.stream()
                            .map(r -> "\"" + r + "\"")
                            .collect(Collectors.joining(", "));
                    added.setRollbackCommand("db.grantRolesToUser(\"" + user + "\", [" + rolesStrAdd + "])");

                    grantNuevos.add(new GrantUpdateWrapper(null, added));
                }
            }
            // Users are recorded whether or not their roles changed, so unchanged users are
            // excluded from the new-user pass.
            processedUsers.add(user);
        }

        // Detectar usuarios nuevos que no estaban en old
        for (Map.Entry<String, GrantRolesDto> newEntry : newMap.entrySet()) {
            String user = newEntry.getKey();
            if (!processedUsers.contains(user)) {
                // The new version's DTO is tagged and given its rollback in place, so the input
                // template object itself is modified.
                GrantRolesDto added = newEntry.getValue();
                added.setOperationType("new");
                String rolesStrAdd = added.getRoles().stream()
                        .map(RolesDto::getRole)
                        .map(r -> "\"" + r + "\"")
                        .collect(Collectors.joining(", "));
                added.setRollbackCommand("db.grantRolesToUser(\"" + user + "\", [" + rolesStrAdd + "])");

                grantNuevos.add(new GrantUpdateWrapper(null, added));
            }
        }

        log.info("Nuevos (o roles agregados): {}", grantNuevos.stream()
                .map(wrapper -> wrapper.getNewGant().getGrantRolesToUser() + " (" +
                        wrapper.getNewGant().getOperationType() + ")")
                .toList());

        log.info("Eliminados (o roles revocados): {}", grantEliminados.stream()
                .map(wrapper -> wrapper.getOldGant().getGrantRolesToUser() + " (" +
                        wrapper.getOldGant().getOperationType() + ")")
                .toList());

        // Generar scripts XML o cualquier otra acción
        this.deleteGrantToChangeLog(grantEliminados);
        // Revocation files are built before addition files, and sortIncludesByDependency later
        // keeps grant drops ahead of grant creations.
        this.buildGrantToChangeLogv2(grantNuevos);
    }

    /**
     * Compares role privileges between versions, keyed by role name with Collectors.toMap, which
     * throws IllegalStateException on a repeated role in either version. Roles only in the new
     * version are added whole and roles only in the old are revoked whole. Roles in both have
     * their privilege lists diffed with Javers, giving separate revoke and add entries. Unlike the
     * other DBA diffs, no template id check is made here.
     */
    private void updatePrivilegesDBA(ScriptTemplateGrant privOld, ScriptTemplateGrant privNew) {
        List<PrivilegeUpdateWrapper> privNuevos = new ArrayList<>();
        List<PrivilegeUpdateWrapper> privEliminados = new ArrayList<>();

        Map<String, GrantPrivilegesDto> oldRolesMap = privOld.getCreatePrivelegeList().stream()
                .collect(Collectors.toMap(GrantPrivilegesDto::getGrantPrivilegesToRole, Function.identity()));

        Map<String, GrantPrivilegesDto> newRolesMap = privNew.getCreatePrivelegeList().stream()
                .collect(Collectors.toMap(GrantPrivilegesDto::getGrantPrivilegesToRole, Function.identity()));

        // PrivilegeDto is registered as a value object, so list items are compared by their
        // properties rather than by identity.
        Javers javers = JaversBuilder.javers()
                .registerValueObject(PrivilegeDto.class) // <- Nivel de objeto simple
                .build();

        // --------------------------------------------
        // 1. Roles nuevos
        // --------------------------------------------
        for (Map.Entry<String, GrantPrivilegesDto> newEntry : newRolesMap.entrySet()) {
            String role = newEntry.getKey();

            if (!oldRolesMap.containsKey(role)) {
                GrantPrivilegesDto added = newEntry.getValue();
                added.setOperationType("new");
                // The rollback comes from UtilitiesXML.scriptRollbackGrantPrivilegeMongo, and the
                // input DTO is tagged and updated in place rather than copied.
                added.setRollbackCommand(UtilitiesXML.scriptRollbackGrantPrivilegeMongo(added));
                privNuevos.add(new PrivilegeUpdateWrapper(null, added));
            }
        }

        // --------------------------------------------
        // 2. Roles eliminados
        // --------------------------------------------
        for (Map.Entry<String, GrantPrivilegesDto> oldEntry : oldRolesMap.entrySet()) {
            String role = oldEntry.getKey();

            if (!newRolesMap.containsKey(role)) {
                GrantPrivilegesDto deleted = oldEntry.getValue();
                deleted.setOperationType("deleted");

                // Rollback
                ObjectNode root = JsonNodeFactory.instance.objectNode();
                // For a removed role the rollback is a JSON text rather than the helper's script,
                // for example {"grantPrivilegesToRole":"reportRole","privileges":[...]} with one
                // element per privilege from toJsonNode.
                root.put("grantPrivilegesToRole", deleted.getGrantPrivilegesToRole());
                ArrayNode privilegesArray = root.putArray("privileges");

                deleted.getPrivileges().forEach(p -> privilegesArray.add(p.toJsonNode()));

                deleted.setRollbackCommand(root.toString());

                privEliminados.add(new PrivilegeUpdateWrapper(deleted, null));
            }
        }

        // --------------------------------------------
        // 3. Cambios en privilegios de roles existentes
        // --------------------------------------------
        for (Map.Entry<String, GrantPrivilegesDto> newEntry : newRolesMap.entrySet()) {
            String role = newEntry.getKey();

            if (oldRolesMap.containsKey(role)) {
                GrantPrivilegesDto oldDto = oldRolesMap.get(role);
                GrantPrivilegesDto newDto = newEntry.getValue();

                // Comparamos a nivel de lista de privilegios
                Diff diff = javers.compare(oldDto.getPrivileges(), newDto.getPrivileges());

                // Only ListChange results are used. Removed items are those on the left absent
                // from the new list, and added items those on the right absent from the old list,
                // judged by PrivilegeDto.equals through contains. Example: old [find, insert], new
                // [insert, update] gives a revoke entry with [find] and an add entry with
                // [update].
                for (Change change : diff.getChanges()) {
                    if (change instanceof ListChange lc) {
                        // Negativo: privilegios que existían y fueron eliminados por la nueva versión
                        List<PrivilegeDto> removed = lc.getLeft().stream() // left -> objetos
                                .filter(o -> o instanceof PrivilegeDto)
                                .map(o -> (PrivilegeDto) o)
                                .filter(p -> !newDto.getPrivileges().contains(p))
                                .toList();
                        // Revocations for an existing role carry only the removed privileges, not
                        // the role's full list.
                        if (!removed.isEmpty()) {
                            GrantPrivilegesDto revokedDto = new GrantPrivilegesDto();
                            revokedDto.setGrantPrivilegesToRole(role);
                            revokedDto.setPrivileges(removed);
                            revokedDto.setOperationType("deleted");
                            revokedDto.setRollbackCommand(UtilitiesXML.scriptRollbackGrantPrivilegeMongo(revokedDto));
                            privEliminados.add(new PrivilegeUpdateWrapper(revokedDto, null));
                        }

                        // Positivo: privilegios nuevos agregados por la nueva versión
                        List<PrivilegeDto> added = lc.getRight().stream() // right -> objetos
                                .filter(o -> o instanceof PrivilegeDto)
                                .map(o -> (PrivilegeDto) o)
                                .filter(p -> !oldDto.getPrivileges().contains(p))
                                .toList();
                        if (!added.isEmpty()) {
                            GrantPrivilegesDto addedDto = new GrantPrivilegesDto();
                            addedDto.setGrantPrivilegesToRole(role);
                            addedDto.setPrivileges(added);
                            addedDto.setOperationType("new");
                            addedDto.setRollbackCommand(UtilitiesXML.scriptRollbackGrantPrivilegeMongo(addedDto));
                            privNuevos.add(new PrivilegeUpdateWrapper(null, addedDto));
                        }
                    }
                }

                // The Javers diff is printed only when it found changes; this log has no effect on
                // the files produced.
                if (!diff.getChanges().isEmpty()) {
                    log.info("Detectado cambio en privilegios para role {}: {}", role, diff.prettyPrint());
                }
            }
        }

        // --------------------------------------------
        // Logs de control
        // --------------------------------------------
        log.info("Roles NUEVOS / privilegios agregados: {}",
                privNuevos.stream().map(wrapper -> wrapper.getNewGantPrivilege().getGrantPrivilegesToRole()).toList());

        log.info("Roles ELIMINADOS / privilegios revocados: {}",
                privEliminados.stream().map(wrapper -> wrapper.getOldGantPrivilege().getGrantPrivilegesToRole()).toList());

        // --------------------------------------------
        // Generar XMLs o scripts según corresponda
        // --------------------------------------------
        this.deletePrivageToChangeLog(privEliminados);
        // As with grants, revocation files are built before additions, and the privilege markers
        // sort into the grant drop and grant creation groups.
        this.buildGrantPrivilegeToChangeLogv2(privNuevos);
    }

}
