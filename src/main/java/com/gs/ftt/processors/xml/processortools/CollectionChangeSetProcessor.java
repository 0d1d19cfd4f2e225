/*
 * Turns table, index, user, role, grant and privilege models into Liquibase changesets for
 * MongoDB. Each public method builds one ChangeSet whose id is the tag, a fixed infix and the
 * object's name, and whose author is the caller's value. It adds the forward change first and a
 * Rollback child after it. The Rollback may be left empty. Command JSON comes from one of three
 * places: Jackson ObjectMapper trees, BSON Documents, or strings already prepared on the DTOs or
 * by UtilitiesXML script helpers. The index methods share the private key, sort-order and
 * drop-command helpers. Every call builds its own mappers and nodes, so no state carries over
 * between calls.
 */
package com.gs.ftt.processors.xml.processortools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.GrantDto;
import com.gs.ftt.dto.Index;
import com.gs.ftt.dto.RoleDto;
import com.gs.ftt.dto.Table;
import com.gs.ftt.dto.UserDto;
import com.gs.ftt.dto.mongo.GrantUpdateWrapper;
import com.gs.ftt.dto.mongo.PrivilegeUpdateWrapper;
import com.gs.ftt.dto.mongo.RoleUpdateWrapper;
import com.gs.ftt.dto.mongo.UserUpdateWrapper;
import com.gs.ftt.processors.xml.constants.BsonConstants;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.schema.liquibase.core.Rollback;
import com.gs.ftt.processors.xml.schema.liquibase.mongodb.CreateCollection;
import com.gs.ftt.processors.xml.schema.liquibase.mongodb.CreateIndex;
import com.gs.ftt.processors.xml.schema.liquibase.mongodb.DropCollection;
import com.gs.ftt.processors.xml.schema.liquibase.mongodb.RunCommand;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.springframework.stereotype.Component;

/**
 * Stateless Spring bean; the class declares no fields, so one shared instance can serve concurrent
 * callers. Lombok's Slf4j supplies the log field used by the index methods.
 */
@Component
@Slf4j
public class CollectionChangeSetProcessor {

    /**
     * Produces a one-element list holding a createCollection change whose rollback drops the same
     * collection. The id follows tag + "_ID_CRTB_" + table name, so tag "R1" and table "orders"
     * give "R1_ID_CRTB_orders".
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateTable(String author, String tag, Table table) {
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // Configure ChangeSet ID and Author
        sbTagId.append(tag)
                .append("_ID_CRTB_")
                .append(table.getTableName());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        // Create CreateCollection ChangeSet
        CreateCollection createCollection = new CreateCollection();
        createCollection.setCollectionName(table.getTableName());

        // Inyecta JSON si existe
        if (table.getAdditionalInformation() != null) {
            // The additional information is passed through untouched as the collection options.
            // When it is null, no options are set and the collection is created with server
            // defaults.
            createCollection.setOptions(table.getAdditionalInformation());
        }
        changeSet.getChangeSetChildren().add(createCollection);

        // Create Rollback ChangeSet
        Rollback rollback = new Rollback();
        // The rollback drops the collection by the same table name used for creation, so rolling
        // back removes exactly what the forward change made.
        DropCollection dropCollection = new DropCollection();
        dropCollection.setCollectionName(table.getTableName());
        rollback.getContent().add(dropCollection);
        // The rollback is appended after the forward change. Every method in this class keeps that
        // child order.
        changeSet.getChangeSetChildren().add(rollback);

        changeSets.add(changeSet);
        return changeSets;
    }

    /**
     * Builds a createIndex change plus a rollback that drops the index by name. Keys and options
     * are both built as BSON Documents and handed over as JSON strings. The id is tag +
     * "_ID_INDEX_" + index name.
     */
    public DatabaseChangeLog.ChangeSet changeSetCreateIndex(String author, String tag, Index index) {
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // Configure ChangeSet ID and Author
        sbTagId.append(tag)
                .append("_ID_INDEX_")
                .append(index.getIndexName());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        // Create CreateIndex ChangeSet
        CreateIndex createIndex = new CreateIndex();
        createIndex.setCollectionName(index.getTableName());
        // org.bson.Document keeps insertion order, so the index keys come out in column order.
        // Column order defines a compound index's prefix.
        Document keys = new Document();
        if (index.getColumnNames() != null) {

            // A column with a non-empty index type uses that type string as its key value;
            // otherwise the sort order becomes 1 or -1. Example: name ASC, age DESC and bio with
            // type "text" give {"name": 1, "age": -1, "bio": "text"}. A column with neither a type
            // nor a sort order makes getShorOrderValue throw.
            index.getColumnNames().forEach(column -> {
                if (column.getIndexType() != null && !column.getIndexType().isEmpty()) {
                    keys.append(column.getName(), column.getIndexType());
                } else {
                    keys.append(column.getName(), getShorOrderValue(column.getSortOrder(), column.getName()));
                }
            });
            // Keys are set only when the column list is non-null; with a null list the CreateIndex
            // carries no keys at all.
            createIndex.setKeys(keys.toJson());
        }

        // The options always carry the index name and the unique flag. The rollback's drop command
        // later finds the index by this same name.
        Document options = new Document();
        options.append("name", index.getIndexName());
        options.append("unique", index.getIsUnique());
        if (index.getColumnNames() != null) {
            // Weights go into a HashMap, so their JSON order need not follow column order; only
            // the name-to-weight pairs are carried over.
            Map<String, Integer> weights = new HashMap<>();

            index.getColumnNames().stream()
                    .filter(column -> column.getWeights() != null)
                    .forEach(column -> {
                        try {
                            // Each weight must parse as a base-10 int. "10" becomes 10, while
                            // "high" or " 10" raises LiquibaseProcessingException naming the
                            // column, and that aborts the whole changeset build.
                            int weightValue = Integer.parseInt(column.getWeights());
                            weights.put(column.getName(), weightValue);
                        } catch (NumberFormatException e) {
                            throw new LiquibaseProcessingException("Error al convertir el valor de weights a entero para la columna: "
                                    + column.getName(), e);
                        }
                    });

            // The weights key is added only when at least one column supplied a weight, so indexes
            // that are not weighted carry no empty weights object.
            if (!weights.isEmpty()) {
                options.append("weights", weights);
            }
        }
        if (index.getIndexOption() != null) {
            // Each extra option is appended under its own name with its default value. Document is
            // map-backed, so an option named "name" or "unique" replaces the value set above.
            index.getIndexOption().forEach(i -> {
                log.info("Lo que no se que es: Index option: {}", i);
                options.append(i.getName(), i.getDefaultValue());
            });
        }
        createIndex.setOptions(options.toJson()); // <- serializa a JSON
        // Create Rollback ChangeSet
        Rollback rollback = new Rollback();

        // When addRollback is false, the Rollback stays empty but is still attached at the end.
        if (index.getAddRollback()) {
            RunCommand runCommand = new RunCommand();
            // Example: table "orders" and index "idx_date" give {"dropIndexes": "orders", "index":
            // "idx_date"}.
            String rbcommand = buildDropIndexCommand(index.getTableName(), index.getIndexName());
            runCommand.setCommand(rbcommand);
            rollback.getContent().add(runCommand);
        }

        changeSet.getChangeSetChildren().add(createIndex);
        changeSet.getChangeSetChildren().add(rollback);
        return changeSet;
    }

    /**
     * Mirror of changeSetCreateIndex. The forward step is a dropIndexes command, and the rollback
     * rebuilds the dropped index with the same key, weight and option rules. The id uses the same
     * tag + "_ID_INDEX_" + name pattern.
     */
    public DatabaseChangeLog.ChangeSet changeSetDropIndex(String author, String tag, Index index) {
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // Configure ChangeSet ID and Author
        sbTagId.append(tag)
                .append("_ID_INDEX_")
                .append(index.getIndexName());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        RunCommand runCommand = new RunCommand(); // comando que se ejecuta
        // The forward change is a raw runCommand rather than a dedicated drop-index element. Its
        // JSON comes from buildDropIndexCommand, so it targets the index by name on the index's
        // table.
        String rbcommand = buildDropIndexCommand(index.getTableName(), index.getIndexName());
        runCommand.setCommand(rbcommand);

        // Rollback: vuelve a crear el indice eliminado
        Rollback rollback = new Rollback();
        // The index is recreated only when addRollback is true. The key and options built here
        // must match the original definition, or the restored index would differ from the dropped
        // one.
        if (index.getAddRollback()) {
            CreateIndex createIndex = new CreateIndex();
            createIndex.setCollectionName(index.getTableName());
            Document keys = new Document();
            if (index.getColumnNames() != null) {

                // Same key rule as on creation: an explicit index type wins, and otherwise the
                // ASC/DESC sort order becomes 1 or -1.
                index.getColumnNames().forEach(column -> {
                    if (column.getIndexType() != null && !column.getIndexType().isEmpty()) {
                        keys.append(column.getName(), column.getIndexType());
                    } else {
                        log.info("Entre en el else");

                        keys.append(column.getName(), getShorOrderValue(column.getSortOrder(), column.getName()));
                    }
                });
                createIndex.setKeys(keys.toJson());
            }

            Document options = new Document();
            options.append("name", index.getIndexName());
            options.append("unique", index.getIsUnique());

            if (index.getColumnNames() != null) {
                Map<String, Integer> weights = new HashMap<>();

                // Weights must again parse as ints. A bad value throws here even though it only
                // affects the rollback, so the forward drop is never produced either.
                index.getColumnNames().stream()
                        .filter(column -> column.getWeights() != null)
                        .forEach(column -> {
                            try {
                                int weightValue = Integer.parseInt(column.getWeights());
                                weights.put(column.getName(), weightValue);
                            } catch (NumberFormatException e) {
                                throw new LiquibaseProcessingException("Error al convertir el valor de weights a entero para la columna: "
                                        + column.getName(), e);
                            }
                        });

                if (!weights.isEmpty()) {
                    options.append("weights", weights);
                }
            }
            if (index.getIndexOption() != null) {
                // Index options are appended after name and unique, so an option with either of
                // those names overrides them, just as in changeSetCreateIndex.
                index.getIndexOption().forEach(i -> options.append(i.getName(), i.getDefaultValue()));
            }

            createIndex.setOptions(options.toJson()); // <- serializa a JSON

            rollback.getContent().add(createIndex);
        }
        // The drop command goes in as the forward change, and the Rollback, which is empty when
        // addRollback is false, follows it.
        changeSet.getChangeSetChildren().add(runCommand);
        changeSet.getChangeSetChildren().add(rollback);

        return changeSet;
    }

    private int mapSortOrder(String value) {
        if (value == null) {
            return 1; // Valor por defecto
        }
        return BsonConstants.SORT_ORDER_MAP.get(value.toUpperCase().trim()); // Convertir a entero para BSON
    }

    /**
     * Builds a collMod command that replaces a collection's validator. rightValue holds the new
     * definition and leftValue the old one; both must be JSON Strings because of the casts. Only
     * the top-level "validator" member of each is kept. Example: '{"validator": {"$jsonSchema":
     * {}}, "validationLevel": "strict"}' for table "orders" becomes {"collMod": "orders",
     * "validator": {"$jsonSchema": {}}}.
     */
    public DatabaseChangeLog.ChangeSet changeSetModifySchemaValidator(
            String author, String tag,
            Object leftValue, Object rightValue,
            Table oldEntityRef, Table newEntityRef,
            boolean addRollback) {

        // Create the ChangeSet object
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        // The id follows tag + "_ID_ALTB_COLUMNS_" + new table name.
        StringBuilder sbTagId = new StringBuilder();
        // Configure ChangeSet ID and Author
        sbTagId.append(tag)
                .append("_ID_ALTB_COLUMNS_")
                .append(newEntityRef.getTableName());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        RunCommand runCommand = new RunCommand();
        // One plain mapper serves both the forward command and the rollback command; each call
        // pretty-prints its own output.
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // A rightValue that is not valid JSON ends in LiquibaseProcessingException carrying
            // Jackson's message. A non-String value fails on the cast before parsing.
            JsonNode validatorNode = objectMapper.readTree((String) rightValue);

            // Extraer solo el contenido de "validator" y colocarlo directamente en "collMod"
            ObjectNode collModNode = objectMapper.createObjectNode();
            collModNode.put("collMod", newEntityRef.getTableName());
            // When the input has no "validator" key, an empty object is sent, and collMod with {}
            // clears validation instead of failing.
            collModNode.set("validator", Optional.ofNullable(validatorNode.get("validator"))
                    .orElse(objectMapper.createObjectNode()));

            runCommand.setCommand(objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(collModNode));
        } catch (JsonProcessingException e) {
            throw new LiquibaseProcessingException("No se pudo obtener el nuevo schema validator. " + e.getMessage(), e);
        }

        changeSet.getChangeSetChildren().add(runCommand);

        // 2. Rollback
        Rollback rollback = new Rollback();

        // The rollback restores the old validator only when addRollback is true; otherwise an
        // empty Rollback is attached.
        if (addRollback) {
            RunCommand runCmdRollback = new RunCommand();

            try {
                JsonNode validatorNodeRollback = objectMapper.readTree((String) leftValue);

                ObjectNode collModNodeRollback = objectMapper.createObjectNode();
                // The rollback targets the old entity's table name, so it addresses the collection
                // as it was named before the change.
                collModNodeRollback.put("collMod", oldEntityRef.getTableName());
                collModNodeRollback.set("validator", Optional.ofNullable(validatorNodeRollback.get("validator"))
                        .orElse(objectMapper.createObjectNode()));

                runCmdRollback.setCommand(objectMapper.writerWithDefaultPrettyPrinter()
                        .writeValueAsString(collModNodeRollback));
            } catch (JsonProcessingException e) {
                throw new LiquibaseProcessingException("No se pudo obtener el schema validator anterior para el rollback. " + e.getMessage(), e);
            }

            rollback.getContent().add(runCmdRollback);

        }

        changeSet.getChangeSetChildren().add(rollback);

        return changeSet;
    }

    /**
     * Wraps commands that were already prepared on the DTO. getAccionMongo becomes the forward
     * runCommand and getRollback becomes the rollback, both used verbatim without parsing. The id
     * is tag + "_CRT_USER_" + user name.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateUser(String author, String tag, UserDto user) {
        // Lista que contendrá los ChangeSets generados
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // Configura el ID y autor del ChangeSet mediante concatenación segura
        sbTagId.append(tag)
                .append("_CRT_USER_")
                .append(user.getName());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());
        // Se crea el comando de ejecución en MongoDB
        RunCommand runCommand = new RunCommand();
        // Se asigna el JSON generado anteriormente como comando en MongoDB
        runCommand.setCommand(user.getAccionMongo());
        changeSet.getChangeSetChildren().add(runCommand);

        Rollback rollback = new Rollback();
        RunCommand rollbackCommand = new RunCommand();
        rollbackCommand.setCommand(user.getRollback()); // Se asigna el JSON generado anteriormente como comando de
                                                        // rollback en MongoDB
        rollback.getContent().add(rollbackCommand);
        changeSet.getChangeSetChildren().add(rollback);

        // Agrega el ChangeSet a la lista de cambios
        changeSets.add(changeSet);

        return changeSets;
    }

    /**
     * Same pass-through pattern as changeSetCreateUser for roles: the DTO's forward and rollback
     * strings become runCommands as they are. The id is tag + "_CRROLE_" + role name.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateRole(String author, String tag, RoleDto role) {
        // Lista que contendrá los ChangeSets generados
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // Configura el ID y autor del ChangeSet mediante concatenación segura
        sbTagId.append(tag)
                .append("_CRROLE_")
                .append(role.getName());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());
        RunCommand runCommand = new RunCommand();
        runCommand.setCommand(role.getAccionMongo());
        changeSet.getChangeSetChildren().add(runCommand);
        Rollback rollback = new Rollback();
        RunCommand rollbackCommand = new RunCommand();
        rollbackCommand.setCommand(role.getRollback());
        rollback.getContent().add(rollbackCommand);
        changeSet.getChangeSetChildren().add(rollback);
        // Agrega el ChangeSet a la lista de cambios
        changeSets.add(changeSet);

        return changeSets;
    }

    /**
     * Builds a create or an update of a MongoDB user from the wrapper's new user. An operation
     * type of "update" in any letter case selects updateUser, and any other value, including null,
     * selects createUser. The rollback either reapplies the old user through updateUser or runs
     * the drop-user script for the new name.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateUserv2(String author, String tag, UserUpdateWrapper user) {
        // Lista que contendrá los ChangeSets generados
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        ObjectMapper objectMapper = new ObjectMapper();
        // INDENT_OUTPUT makes writeValueAsString pretty-print, so the stored command is multi-line
        // JSON.
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        // updateUser solo lleva los campos que cambiaron: los nulos no se envian
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        StringBuilder sbTagId = new StringBuilder();

        // The id infix follows the same operation test used later: "_ALT_USER_" for updates and
        // "_CRT_USER_" for creates, each followed by the user name from getCreateUser.
        if (user.getNewUser().getOperationType() != null
                && user.getNewUser().getOperationType().equalsIgnoreCase("update")) {
            // Configura el ID y autor del ChangeSet mediante concatenación segura
            sbTagId.append(tag)
                    .append("_ALT_USER_")
                    .append(user.getNewUser().getCreateUser());
        } else {
            sbTagId.append(tag)
                    .append("_CRT_USER_")
                    .append(user.getNewUser().getCreateUser());
        }

        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        RunCommand runCommand = new RunCommand();

        try {
            // Serializar el objeto a formato JSON con Jackson
            String scriptJson = objectMapper.writeValueAsString(user.getNewUser());

            String updatedJson = null;

            // Reemplaza "user" por "updateUser" o "createUser" en el string JSON
            if (user.getNewUser().getOperationType() != null
                    && user.getNewUser().getOperationType().equalsIgnoreCase("update")) {
                // The bean serializes its name under a "user" property. String.replace swaps every
                // exact occurrence of the quoted token, so {"user": "app"} becomes {"updateUser":
                // "app"}, making the command name the first key.
                updatedJson = scriptJson.replace("\"user\"", "\"updateUser\"");
            } else {
                updatedJson = scriptJson.replace("\"user\"", "\"createUser\"");
            }

            // Under NON_NULL, only the non-null fields of the new user reach the command, so
            // fields left unset are not sent to the server.
            runCommand.setCommand(updatedJson);

        } catch (JsonProcessingException e) {
            // Manejar el error de serialización
            throw new LiquibaseProcessingException("Error serializing grant to JSON", e);
        }

        changeSet.getChangeSetChildren().add(runCommand);

        Rollback rollback = new Rollback();
        RunCommand rollbackCommand = new RunCommand();

        // For updates, the old user is serialized the same way and sent as updateUser. NON_NULL
        // also applies here, so a field that is null on the old user is omitted and is not reset
        // by the rollback.
        if (user.getNewUser().getOperationType() != null
                && user.getNewUser().getOperationType().equalsIgnoreCase("update")) {

            try {
                // Utiliza Jackson para serializar el JavaBean a formato JSON
                String scriptJsonRB = objectMapper.writeValueAsString(user.getOldUser());

                // Reemplaza "user" por "updateUser" en el string JSON
                String updatedJson = scriptJsonRB.replace("\"user\"", "\"updateUser\"");

                // Ahora puedes asignar el JSON modificado al comando de rollback
                rollbackCommand.setCommand(updatedJson);
                rollback.getContent().add(rollbackCommand);

            } catch (JsonProcessingException e) {
                // A serialization failure in the rollback escapes as a plain RuntimeException,
                // unlike the forward step, which wraps it in LiquibaseProcessingException.
                throw new RuntimeException(e);
            }

        } else {
            // For creates, the rollback is the script UtilitiesXML builds from the new user's
            // name.
            String rbCommand = UtilitiesXML.scriptRollbackUserMongo(user.getNewUser().getCreateUser());
            rollbackCommand.setCommand(rbCommand); // Se asigna el JSON generado anteriormente como comando de rollback
                                                   // en MongoDB
            rollback.getContent().add(rollbackCommand);
        }

        changeSet.getChangeSetChildren().add(rollback);
        // Agrega el ChangeSet a la lista de cambios
        changeSets.add(changeSet);

        return changeSets;
    }

    /**
     * Role counterpart of changeSetCreateUserv2. The command is rebuilt as a fresh ObjectNode so
     * that its keys come out in a fixed order: command name, privileges, roles. MongoDB reads the
     * first key of a command document as the command name. Bean property order from valueToTree
     * does not guarantee that, which is why the node is rebuilt.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateRolev2(String author, String tag,
            RoleUpdateWrapper roleWrapper) {
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

        StringBuilder sbTagId = new StringBuilder();

        // Calling equalsIgnoreCase on the literal handles a null operation type, which then counts
        // as a create. The id uses "_ALTR_ROLE_" for updates and "_CRROLE_" otherwise.
        if ("update".equalsIgnoreCase(roleWrapper.getNewRole().getOperationType())) {
            sbTagId.append(tag).append("_ALTR_ROLE_").append(roleWrapper.getNewRole().getCreateRole());
        } else {
            sbTagId.append(tag).append("_CRROLE_").append(roleWrapper.getNewRole().getCreateRole());
        }

        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        RunCommand runCommand = new RunCommand();
        try {
            ObjectNode rawNode = objectMapper.valueToTree(roleWrapper.getNewRole());
            ObjectNode orderedNode = objectMapper.createObjectNode();

            // Renombrar "role" a "updateRole" o "createRole"
            JsonNode roleName = rawNode.get("role");
            // Without a "role" property on the bean, no command-name key is written, and the
            // command starts with privileges.
            if (roleName != null) {
                if ("update".equalsIgnoreCase(roleWrapper.getNewRole().getOperationType())) {
                    orderedNode.set("updateRole", roleName);
                } else {
                    orderedNode.set("createRole", roleName);
                }
            }

            // Preservar "privileges"
            if (rawNode.has("privileges")) {
                // Privileges are copied as a subtree without reshaping; only the roles array is
                // normalized below.
                orderedNode.set("privileges", rawNode.get("privileges"));
            }

            // Preservar y normalizar "roles"
            if (rawNode.has("roles")) {
                // Each inherited role is cut down to its role and db fields. {"role": "read",
                // "db": "sales", "extra": 1} becomes {"role": "read", "db": "sales"}. Every entry
                // must have both fields.
                ArrayNode rolesArray = objectMapper.createArrayNode();
                for (JsonNode roleNode : rawNode.get("roles")) {
                    ObjectNode r = objectMapper.createObjectNode();
                    r.put("role", roleNode.get("role").asText());
                    r.put("db", roleNode.get("db").asText());
                    rolesArray.add(r);
                }
                orderedNode.set("roles", rolesArray);
            }

            String updatedJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(orderedNode);
            runCommand.setCommand(updatedJson);
        } catch (JsonProcessingException e) {
            throw new LiquibaseProcessingException("Error serializing role to JSON", e);
        }

        changeSet.getChangeSetChildren().add(runCommand);

        Rollback rollback = new Rollback();
        RunCommand rollbackCommand = new RunCommand();

        // An update's rollback rebuilds the old role with the same ordering and normalization,
        // under updateRole, so the previous privileges and inherited roles are reinstated.
        if ("update".equalsIgnoreCase(roleWrapper.getNewRole().getOperationType())) {
            try {
                ObjectNode rawNodeRB = objectMapper.valueToTree(roleWrapper.getOldRole());
                ObjectNode orderedNodeRB = objectMapper.createObjectNode();

                // Renombrar "role" a "updateRole"
                JsonNode oldRoleName = rawNodeRB.get("role");
                if (oldRoleName != null) {
                    orderedNodeRB.set("updateRole", oldRoleName);
                }

                // Preservar "privileges" y "roles"
                if (rawNodeRB.has("privileges")) {
                    orderedNodeRB.set("privileges", rawNodeRB.get("privileges"));
                }

                if (rawNodeRB.has("roles")) {
                    ArrayNode rolesArray = objectMapper.createArrayNode();
                    for (JsonNode roleNode : rawNodeRB.get("roles")) {
                        ObjectNode r = objectMapper.createObjectNode();
                        r.put("role", roleNode.get("role").asText());
                        r.put("db", roleNode.get("db").asText());
                        rolesArray.add(r);
                    }
                    orderedNodeRB.set("roles", rolesArray);
                }

                String rollbackJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(orderedNodeRB);
                rollbackCommand.setCommand(rollbackJson);
                rollback.getContent().add(rollbackCommand);
            } catch (JsonProcessingException e) {
                // A serialization failure in the rollback surfaces as a plain RuntimeException.
                throw new RuntimeException(e);
            }
        } else {
            // A create's rollback is the drop script that UtilitiesXML builds from the new role's
            // name.
            String rbCommand = UtilitiesXML.scriptRollbackRoleMongo(roleWrapper.getNewRole().getCreateRole());
            rollbackCommand.setCommand(rbCommand);
            rollback.getContent().add(rollbackCommand);
        }

        changeSet.getChangeSetChildren().add(rollback);
        changeSets.add(changeSet);

        return changeSets;
    }

    /**
     * Drops the old role and keeps what is needed to recreate it. The forward command is the same
     * UtilitiesXML role script that serves as the rollback for role creation. The rollback is a
     * createRole command rebuilt from the old role. The id is tag + "_DROP_ROLE_" + old role name.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetDropRole(String author, String tag, RoleUpdateWrapper role) {
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();

        try {
            DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

            StringBuilder sbTagId = new StringBuilder();

            // Configura el ID y autor del ChangeSet mediante concatenación segura
            sbTagId.append(tag)
                    .append("_DROP_ROLE_")
                    .append(role.getOldRole().getCreateRole());
            changeSet.setAuthor(author);
            changeSet.setId(sbTagId.toString());

            RunCommand runCommand = new RunCommand(); // comando que se ejecuta
            String jsonCommand = UtilitiesXML.scriptRollbackRoleMongo(role.getOldRole().getCreateRole());
            runCommand.setCommand(jsonCommand);
            changeSet.getChangeSetChildren().add(runCommand);


            // Rollback: vuelve a crear el rol eliminado
            Rollback rollback = new Rollback();
            RunCommand runCommandRB = new RunCommand();
            // The old role is turned into a tree so its fields can be reordered. createRole must
            // come first for MongoDB to recognize the command.
            ObjectNode root = objectMapper.valueToTree(role.getOldRole());

            // Crear un nuevo ObjectNode que reorganice los campos
            ObjectNode orderedRoot = objectMapper.createObjectNode();

            // "role" -> "createRole"
            orderedRoot.set("createRole", root.get("role"));

            // Preservar "privileges"
            if (root.has("privileges")) {
                // When the bean has no privileges property, an empty array is written instead, so
                // the recreate command always carries privileges and roles keys.
                orderedRoot.set("privileges", root.get("privileges"));
            } else {
                orderedRoot.putArray("privileges"); // fallback: array vacío
            }

            // Preservar "roles"
            if (root.has("roles")) {
                // The roles are copied as they are, with no reduction to role/db, unlike the path
                // in changeSetCreateRolev2.
                orderedRoot.set("roles", root.get("roles"));
            } else {
                orderedRoot.putArray("roles");
            }

            String rollbackJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(orderedRoot);
            runCommandRB.setCommand(rollbackJson);
            rollback.getContent().add(runCommandRB);

            changeSet.getChangeSetChildren().add(rollback);

            // Agrega el ChangeSet a la lista de cambios
            changeSets.add(changeSet);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        return changeSets;
    }

    /**
     * Revokes a user's role grant and keeps a rollback that grants the roles again. The forward
     * command is the UtilitiesXML script built from the old grant's stored rollback command. The
     * id is tag + "_DROP_ROLE_" + user name.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetDropGrant(String author, String tag, GrantUpdateWrapper grant) {
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

        try {
            DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
            StringBuilder sbTagId = new StringBuilder();

            // Configura el ID y autor del ChangeSet mediante concatenación segura
            sbTagId.append(tag)
                    .append("_DROP_ROLE_")
                    .append(grant.getOldGant().getGrantRolesToUser());
            changeSet.setAuthor(author);
            changeSet.setId(sbTagId.toString());

            // Se crea el comando de ejecución en MongoDB
            RunCommand runCommand = new RunCommand();

            // Se asigna el JSON generado anteriormente como comando en MongoDB
            String revokeJson = UtilitiesXML.scriptRollbackGrantMongo(grant.getOldGant().getRollbackCommand());
            runCommand.setCommand(revokeJson);
            changeSet.getChangeSetChildren().add(runCommand);

            Rollback rollback = new Rollback();
            RunCommand rollbackCommand = new RunCommand();
            ObjectNode node = objectMapper.createObjectNode();
            // The re-grant is built by hand as {"grantRolesToUser": user, "roles": [...]}, which
            // puts the command name first.
            node.put("grantRolesToUser", grant.getOldGant().getGrantRolesToUser());

            ArrayNode rolesArray = node.putArray("roles");
            // Only each role's name is written, as a plain string. Roles "read" and "readWrite"
            // give "roles": ["read", "readWrite"].
            grant.getOldGant().getRoles().forEach(r -> rolesArray.add(r.getRole()));

            // formatear el json
            String grantJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
            rollbackCommand.setCommand(grantJson);

            rollback.getContent().add(rollbackCommand);

            changeSet.getChangeSetChildren().add(rollback);

            // Agrega el ChangeSet a la lista de cambios
            changeSets.add(changeSet);
        } catch (JsonProcessingException e) {
            // Manejar el error de serialización
            throw new LiquibaseProcessingException("Error serializing grant to JSON", e);
        }

        return changeSets;
    }

    /**
     * Revokes privileges from a role. The forward command comes from the UtilitiesXML privilege
     * script built from the old privilege object. The rollback serializes that same object back
     * into a grant command. The id is tag + "_DROP_ROLE_" + the role from
     * getGrantPrivilegesToRole.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetDropPrivilege(String author, String tag,
            PrivilegeUpdateWrapper grant) {
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

        try {
            DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
            StringBuilder sbTagId = new StringBuilder();

            // Configura el ID y autor del ChangeSet mediante concatenación segura
            sbTagId.append(tag)
                    .append("_DROP_ROLE_")
                    .append(grant.getOldGantPrivilege().getGrantPrivilegesToRole());
            changeSet.setAuthor(author);
            changeSet.setId(sbTagId.toString());

            // Se crea el comando de ejecución en MongoDB
            RunCommand runCommand = new RunCommand();

            // Se asigna el JSON generado anteriormente como comando en MongoDB
            String revokeJson = UtilitiesXML.scriptRollbackGrantPrivilegeMongo(grant.getOldGantPrivilege());
            runCommand.setCommand(revokeJson);
            changeSet.getChangeSetChildren().add(runCommand);

            Rollback rollback = new Rollback();
            RunCommand rollbackCommand = new RunCommand();
            // The old privilege bean is serialized directly with no reordering. Its property order
            // decides which key comes first in the rollback command.
            String grantJson = objectMapper.writeValueAsString(grant.getOldGantPrivilege());
            rollbackCommand.setCommand(grantJson);

            rollback.getContent().add(rollbackCommand);

            changeSet.getChangeSetChildren().add(rollback);

            // Agrega el ChangeSet a la lista de cambios
            changeSets.add(changeSet);
        } catch (JsonProcessingException e) {
            // Manejar el error de serialización
            throw new LiquibaseProcessingException("Error serializing grant to JSON", e);
        }

        return changeSets;
    }

    /**
     * Drops the old user, with a rollback that recreates it. The forward command is the
     * UtilitiesXML script for the old user's name. The id is tag + "_DROP_USER_" + that name.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetDropUser(String author, String tag, UserUpdateWrapper user) {
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();

        try {
            DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

            StringBuilder sbTagId = new StringBuilder();

            // Configura el ID y autor del ChangeSet mediante concatenación segura
            sbTagId.append(tag)
                    .append("_DROP_USER_")
                    .append(user.getOldUser().getCreateUser());
            changeSet.setAuthor(author);
            changeSet.setId(sbTagId.toString());

            RunCommand runCommand = new RunCommand(); // comando que se ejecuta
            String jsonCommand = UtilitiesXML.scriptRollbackUserMongo(user.getOldUser().getCreateUser());
            runCommand.setCommand(jsonCommand);
            changeSet.getChangeSetChildren().add(runCommand);

            // Rollback: vuelve a crear el usuario eliminado
            Rollback rollback = new Rollback();
            RunCommand runCommandRB = new RunCommand();
            // This mapper has no NON_NULL setting, so null fields of the old user are written as
            // JSON nulls in the recreate command.
            String scriptJsonRB = objectMapper.writeValueAsString(user.getOldUser());
            // Renaming the quoted "user" token to "createUser" makes the serialized old user a
            // createUser command with the name as its first key.
            String dropJson = scriptJsonRB.replace("\"user\"", "\"createUser\"");
            runCommandRB.setCommand(dropJson);
            rollback.getContent().add(runCommandRB);

            changeSet.getChangeSetChildren().add(rollback);

            // Agrega el ChangeSet a la lista de cambios
            changeSets.add(changeSet);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        return changeSets;
    }

    /**
     * Method create grant with rol and privilege
     * 
     * @param author who generates the change
     * @param tag tag how component
     * @param grant grant to create
     * @return list with the generated change set
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateGrant(String author, String tag, GrantDto grant) {
        // Lista que contendrá los ChangeSets generados
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();
        // As in changeSetCreateUser, the forward and rollback commands are taken verbatim from the
        // DTO. The id is tag + "_CRROLE_" + grant name.
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // Configura el ID y autor del ChangeSet mediante concatenación segura
        sbTagId.append(tag)
                .append("_CRROLE_")
                .append(grant.getName());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());
        // Se crea el comando de ejecución en MongoDB
        RunCommand runCommand = new RunCommand();
        // Se asigna el JSON generado anteriormente como comando en MongoDB
        runCommand.setCommand(grant.getAccionMongo());
        changeSet.getChangeSetChildren().add(runCommand);
        Rollback rollback = new Rollback();
        RunCommand rollbackCommand = new RunCommand();
        rollbackCommand.setCommand(grant.getRollback()); // Se asigna el JSON generado anteriormente como comando de
                                                         // rollback en MongoDB
        rollback.getContent().add(rollbackCommand);
        changeSet.getChangeSetChildren().add(rollback);
        // Agrega el ChangeSet a la lista de cambios
        changeSets.add(changeSet);

        return changeSets;
    }

    /**
     * Grants roles to a user. The rollback revoke command is built first from the new grant's
     * stored rollback command, and then the forward grant JSON is built. Both children are still
     * added with the forward change first.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetCreateGrantv2(String author, String tag, GrantUpdateWrapper grant) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

        // Lista que contendrá los ChangeSets generados
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // Configura el ID y autor del ChangeSet mediante concatenación segura
        sbTagId.append(tag)
                .append("_CRT_GRNT_")
                .append(grant.getNewGant().getGrantRolesToUser());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        Rollback rollback = new Rollback();
        RunCommand rollbackCommand = new RunCommand();

        try {
            // Se asigna el JSON generado anteriormente como comando de rollback en MongoDB
            String rbCommand = UtilitiesXML.scriptRollbackGrantMongo(grant.getNewGant().getRollbackCommand());
            rollbackCommand.setCommand(rbCommand);
        } catch (Exception e) {
            throw new LiquibaseProcessingException("Error processing rollback command", e);
        }
        rollback.getContent().add(rollbackCommand);

        // Se crea el comando de ejecución en MongoDB
        RunCommand runCommand = new RunCommand();

        try {
            // Crear un objeto JSON manualmente con los datos del grant
            ObjectNode node = objectMapper.createObjectNode();
            // Example: user "app" with roles "read" and "dbAdmin" gives {"grantRolesToUser":
            // "app", "roles": ["read", "dbAdmin"]}. Only role names are sent, not their databases.
            node.put("grantRolesToUser", grant.getNewGant().getGrantRolesToUser());

            ArrayNode rolesArray = node.putArray("roles");
            grant.getNewGant().getRoles().forEach(r -> rolesArray.add(r.getRole()));

            // formatear el json
            String scriptJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);

            // Asignamos el JSON al comando de ejecución en MongoDB
            runCommand.setCommand(scriptJson);

        } catch (JsonProcessingException e) {
            // Manejar el error de serialización
            throw new LiquibaseProcessingException("Error serializing grant to JSON", e);
        }

        changeSet.getChangeSetChildren().add(runCommand);
        changeSet.getChangeSetChildren().add(rollback);

        // Agrega el ChangeSet a la lista de cambios
        changeSets.add(changeSet);

        return changeSets;
    }


    /**
     * Grants privileges to a role. The rollback comes from the UtilitiesXML privilege script for
     * the new privilege object, and the forward command is that object serialized as is. The id is
     * tag + "_CRT_GRNT_PRV_" + target role.
     */
    public List<DatabaseChangeLog.ChangeSet> changeSetCreatePrivilegev2(String author, String tag, PrivilegeUpdateWrapper grant) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

        // Lista que contendrá los ChangeSets generados
        List<DatabaseChangeLog.ChangeSet> changeSets = new LinkedList<>();
        DatabaseChangeLog.ChangeSet changeSet = new DatabaseChangeLog.ChangeSet();
        StringBuilder sbTagId = new StringBuilder();

        // Configura el ID y autor del ChangeSet mediante concatenación segura
        sbTagId.append(tag)
                .append("_CRT_GRNT_PRV_")
                .append(grant.getNewGantPrivilege().getGrantPrivilegesToRole());
        changeSet.setAuthor(author);
        changeSet.setId(sbTagId.toString());

        Rollback rollback = new Rollback();
        RunCommand rollbackCommand = new RunCommand();

        try {
            // Se asigna el JSON generado anteriormente como comando de rollback en MongoDB
            String rbCommand = UtilitiesXML.scriptRollbackGrantPrivilegeMongo(grant.getNewGantPrivilege());
            rollbackCommand.setCommand(rbCommand);
        } catch (Exception e) {
            throw new LiquibaseProcessingException("Error processing rollback command", e);
        }

        rollback.getContent().add(rollbackCommand);

        // Se crea el comando de ejecución en MongoDB
        RunCommand runCommand = new RunCommand();

        try {
            // Serializar el privilegio a JSON
            String scriptJson = objectMapper.writeValueAsString(grant.getNewGantPrivilege());

            // Asignamos el JSON al comando de ejecución en MongoDB
            runCommand.setCommand(scriptJson);

        } catch (JsonProcessingException e) {
            // Manejar el error de serialización
            throw new LiquibaseProcessingException("Error serializing grant to JSON", e);
        }

        changeSet.getChangeSetChildren().add(runCommand);
        changeSet.getChangeSetChildren().add(rollback);

        // Agrega el ChangeSet a la lista de cambios
        changeSets.add(changeSet);

        return changeSets;
    }

    /**
     * Produces the BSON JSON used both as the drop-index forward command and as the create-index
     * rollback. "dropIndexes" is appended first, so it is the command name.
     */
    private static String buildDropIndexCommand(String collectionName, String indexName) {
        Document command = new Document();
        command.append("dropIndexes", collectionName);
        command.append("index", indexName);
        return command.toJson();
    }

    /**
     * Maps a column's sort order to the BSON index direction, ignoring case and surrounding
     * spaces: " asc " gives 1 and "Desc" gives -1. A null or blank value throws
     * IllegalArgumentException, and any other text throws LiquibaseProcessingException. The index
     * methods call it only when a column has no index type.
     */
    private int getShorOrderValue(String shotValue, String atributoName) {
        if (shotValue == null || shotValue.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Se detecto que shotValue esta vacio o es null para este index: " + atributoName +
                            ". No debe tener ese valor, ya que cuando no se define un tipo de index, el index se crea acorde al shot value, por favor modifica el modelo");
        }

        return switch (shotValue.trim().toUpperCase()) {
            case "ASC" -> 1;
            case "DESC" -> -1;
            default -> throw new LiquibaseProcessingException("Invalid shot value: " + shotValue);
        };
    }

}
