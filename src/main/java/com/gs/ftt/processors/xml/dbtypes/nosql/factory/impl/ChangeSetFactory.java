/*
 * Adapts the shared change set factory interface to a MongoDB target. Collection, index, user,
 * role, grant and privilege requests are passed on to the injected CollectionChangeSetProcessor.
 * Before a collection is created, each column's SQL type and nullability are turned into a
 * $jsonSchema validator and attached to the table. The type map is filled by init(), so
 * buildSchemaValidator only works after Spring has run that post-construct step. Primary keys,
 * foreign keys, sequences, column and constraint patches and unique constraints produce null, and
 * tablespaces produce an empty list.
 */
package com.gs.ftt.processors.xml.dbtypes.nosql.factory.impl;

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
import com.gs.ftt.enums.AlterOption;
import com.gs.ftt.processors.xml.factory.IChangeSetFactory;
import com.gs.ftt.processors.xml.processortools.CollectionChangeSetProcessor;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ChangeSetFactory implements IChangeSetFactory{

    /**
     * Keys are disjoint sets of upper-case SQL type names, and each maps to a BSON type alias. A
     * lookup scans the entries for the set that contains the type. A type in no set gets no
     * bsonType.
     */
    private Map<Set<String>, String> mapMongoDataTypeMap;

    private final CollectionChangeSetProcessor collectionService;

    @PostConstruct
    public void init() {
        // Stays null until init runs, so buildSchemaValidator on an instance Spring has not
        // initialised throws NullPointerException.
        mapMongoDataTypeMap = new HashMap<>();
        // Precision is stripped before lookup, so NUMBER(10) and NUMBER(12,2) both become double.
        mapMongoDataTypeMap.put(Set.of("NUMBER"), "double");
        mapMongoDataTypeMap.put(Set.of("VARCHAR2", "CHAR", "CLOB", "ROWID"), "string");
        mapMongoDataTypeMap.put(Set.of("BLOB", "RAW"), "binData");
        mapMongoDataTypeMap.put(Set.of("DATE", "TIMESTAMP"), "date");
        mapMongoDataTypeMap.put(Set.of("BOOLEAN"), "bool");
    }

    public ChangeSetFactory(CollectionChangeSetProcessor collectionService) {
        this.collectionService = collectionService;
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateTable(String author, String tag, Table table) {
        // The validator JSON is stored on the table before delegating, so the processor receives
        // it with the table instead of as a separate argument.
        table.setAdditionalInformation(buildSchemaValidator(table));
        return collectionService.changeSetCreateTable(author, tag, table);
    }

    /**
     * Opciones de createCollection con el validator $jsonSchema de la coleccion: el bsonType de cada
     * campo segun su tipo de dato y los campos NOT NULL como requeridos.
     */
    public String buildSchemaValidator(Table table) {
        Document properties = new Document();
        List<String> required = new ArrayList<>();
        table.getColumns().forEach(column -> {
            // Drops everything from the first parenthesis, then trims and upper-cases it. For
            // example, " varchar2(50 char) " gives "VARCHAR2" and "Timestamp(6)" gives
            // "TIMESTAMP". A null type becomes "", which is in no key set.
            String dataType = column.getType() == null ? "" : column.getType().replaceAll("\\(.*", "").trim().toUpperCase();
            Document property = new Document();
            // HashMap order is unspecified, but the key sets share no names, so at most one entry
            // can match and findFirst is deterministic.
            mapMongoDataTypeMap.entrySet().stream()
                    .filter(entry -> entry.getKey().contains(dataType))
                    .findFirst()
                    .ifPresent(entry -> property.append("bsonType", entry.getValue()));
            if (column.getComment() != null) {
                property.append("description", column.getComment());
            }
            // Each column gets a property even when its type matched nothing, so it appears with
            // no constraint. A repeated column name overwrites the earlier property.
            properties.append(column.getName(), property);
            // Only an explicit FALSE makes a field required; a null nullable flag leaves it
            // optional.
            if (Boolean.FALSE.equals(column.getNullable())) {
                required.add(column.getName());
            }
        });
        Document jsonSchema = new Document("bsonType", "object");
        // The required key is left out entirely when no column is NOT NULL.
        if (!required.isEmpty()) {
            jsonSchema.append("required", required);
        }
        jsonSchema.append("properties", properties);
        // A table with one NOT NULL column ID of type NUMBER gives {"validator": {"$jsonSchema":
        // {"bsonType": "object", "required": ["ID"], "properties": {"ID": {"bsonType":
        // "double"}}}}}.
        return new Document("validator", new Document("$jsonSchema", jsonSchema)).toJson();
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetCreateIndex(String author, String tag, Index index) {
        return collectionService.changeSetCreateIndex(author, tag, index);
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetDropIndex(String author, String tag, Index index) {
        return collectionService.changeSetDropIndex(author, tag, index);
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetAddPrimaryKey(String author, String tag, PrimaryKey primaryKey) {
        return null;
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetAddForeignKey(String author, String tag, ForeignKey foreignKey) {
        return null;
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetPatchAttr(String author, String tag, PatchAttr patchAttr) {
        // Passes the attribute's left and right values and old and new table references on, with
        // the final flag fixed to true.
        return collectionService.changeSetModifySchemaValidator(author, tag, patchAttr.getLeftValue(), patchAttr.getRightValue(), patchAttr.getOldTableRef(), patchAttr.getNewTableRef(), true);
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetCreateSequence(String author, String tag, SequenceXmlDto sequence) {
        return null;
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateTablespace(String author, String tag, Tablespace table) {
        // Returns an immutable empty list, so callers can iterate it but not add to it.
        return List.of();
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetPatchColumn(String author, String tag, PatchColumn patchColumn) {
        return null;
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetPatchConstraint(String author, String tag, PatchConstraint patchConstraint) {
        return null;
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetPatchIndex(String author, String tag, PatchIndex patchIndex) {
        // ADD builds the index from the modified definition, and DROP removes the previous
        // definition. Any other option gives an empty ChangeSet rather than null. A null alter
        // operation throws NullPointerException here.
        if ( patchIndex.getAlterOperation().getAlterOption().equals(AlterOption.ADD) ) {
            return changeSetCreateIndex(author, tag, patchIndex.getModifiedIndex());
        } else if ( patchIndex.getAlterOperation().getAlterOption().equals(AlterOption.DROP) ) {
            return changeSetDropIndex(author, tag, patchIndex.getPreviousIndex());
        }
        return new DatabaseChangeLog.ChangeSet();
    }

    @Override
    public DatabaseChangeLog.ChangeSet changeSetAddUniqueConstraint(String author, String tag, UniqueConstraint uniqueConstraint) {
        return null;
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateUsers(String author, String tag, UserDto user) {
        return collectionService.changeSetCreateUser(author, tag, user);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateUsersv2(String author, String tag, UserUpdateWrapper user) {
        // The v2 variants take update wrapper types instead of the plain DTOs and reach the
        // matching v2 processor methods.
        return collectionService.changeSetCreateUserv2(author, tag, user);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateRole(String author, String tag, RoleDto role) {
        return collectionService.changeSetCreateRole(author, tag, role);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateRolev2(String author, String tag, RoleUpdateWrapper role) {
        return collectionService.changeSetCreateRolev2(author, tag, role);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetDropRole(String author, String tag, RoleUpdateWrapper role) {
        return collectionService.changeSetDropRole(author, tag, role);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetDropGrant(String author, String tag, GrantUpdateWrapper grant) {
        return collectionService.changeSetDropGrant(author, tag, grant);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetDropPrivilege(String author, String tag, PrivilegeUpdateWrapper grant) {
        // Receives a PrivilegeUpdateWrapper even though the parameter is named grant, and passes
        // it to the privilege drop method.
        return collectionService.changeSetDropPrivilege(author, tag, grant);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetDropUser(String author, String tag, UserUpdateWrapper user) {
        return collectionService.changeSetDropUser(author, tag, user);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateGrant(String author, String tag, GrantDto grant) {
        return collectionService.changeSetCreateGrant(author, tag, grant);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateGrantv2(String author, String tag, GrantUpdateWrapper grant) {
        return collectionService.changeSetCreateGrantv2(author, tag, grant);
    }

    @Override
    public List<DatabaseChangeLog.ChangeSet> changeSetCreatePrivilegev2(String author, String tag, PrivilegeUpdateWrapper grant) {
        return collectionService.changeSetCreatePrivilegev2(author, tag, grant);
    }
}
