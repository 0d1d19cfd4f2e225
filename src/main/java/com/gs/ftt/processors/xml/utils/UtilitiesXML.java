/*
 * Static helpers that turn a parsed JAXB data model into pieces of Liquibase changelog output: a
 * parent-first entity order, tablespace and schema names, partition clauses, and changelog file
 * names and ids. When the model is the source, the tablespace and schema lookups read switches
 * from ConfigValues and walk nested optional elements, throwing NoSuchElementException that names
 * the first missing one. A second group rewrites MongoDB shell commands into single-line JSON
 * commands and builds their rollback commands, using regular expressions to extract the arguments
 * and Jackson to reorder and serialize them. The rest manages files under the configured changelog
 * and model directories: removing include lines and tag folders, finding the single XML model file
 * and copying the model into the new-version folder.
 */
package com.gs.ftt.processors.xml.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.Column;
import com.gs.ftt.dto.PartitionDescriptor;
import com.gs.ftt.dto.UserRolesDto;
import com.gs.ftt.dto.mongo.GrantPrivilegesDto;
import com.gs.ftt.enums.PartitionType;
import com.gs.ftt.processors.xml.schema.erwin.ChildRelationshipsRefArrayType;
import com.gs.ftt.processors.xml.schema.erwin.ChildRelationshipsRefType;
import com.gs.ftt.processors.xml.schema.erwin.EntityGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.EntityPropsType;
import com.gs.ftt.processors.xml.schema.erwin.EntityType;
import com.gs.ftt.processors.xml.schema.erwin.HideInPhysicalType;
import com.gs.ftt.processors.xml.schema.erwin.KeyGroupPropsType;
import com.gs.ftt.processors.xml.schema.erwin.KeyGroupType;
import com.gs.ftt.processors.xml.schema.erwin.ModelType;
import com.gs.ftt.processors.xml.schema.erwin.OraclePartitionDescriptionGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.OraclePartitionDescriptionType;
import com.gs.ftt.processors.xml.schema.erwin.OraclePhysicalObjectStorageGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.OraclePhysicalObjectStoragePropsType;
import com.gs.ftt.processors.xml.schema.erwin.OraclePhysicalObjectStorageType;
import com.gs.ftt.processors.xml.schema.erwin.OraclePhysicalStorageGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.OraclePhysicalStorageType;
import com.gs.ftt.processors.xml.schema.erwin.OracleTablespaceGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.OracleTablespaceType;
import com.gs.ftt.processors.xml.schema.erwin.RelationshipGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.RelationshipType;
import com.gs.ftt.processors.xml.schema.erwin.SequencePropsType;
import com.gs.ftt.processors.xml.schema.erwin.UserFormattedPhysicalNameType;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Every member is static; several methods read switches and paths from ConfigValues on each call,
 * so changing those values changes later results.
 */
@Slf4j
public class UtilitiesXML {

    /**
     * Message prefix for table tablespace errors; callers append the table's physical name, which
     * is empty when the entity has none.
     */
    private static final String GET_TBS_TABLE_MSSG = "No se puede obtener el tablespace para la tabla ";
    /**
     * Same prefix for index (key group) tablespace errors, completed with the key group's physical
     * name.
     */
    private static final String GET_TBS_INDEX_MSSG = "No se puede obtener el tablespace para el indice ";

    /**
     * No instances are needed since every method is static; the constructor is package-private, so
     * only code in this package can create one.
     */
    UtilitiesXML() {

    }

    /**
     * Orders entity ids so that an entity follows the parents of the relationships its
     * child-relationship refs point to. Each pass of the while loop scans the entities not yet
     * ordered and appends those with no unresolved parent. Example: B refers to relationship R
     * whose parent is A, listed as B then A. Pass one skips B because A is not yet ordered, then
     * adds A. Pass two adds B, giving [A, B].
     */
    public static List<String> getEntityOrder(ModelType model){
        List<String> setOrder = new LinkedList<>();
        // Without entity groups nothing is added and the empty list is returned; the ordering and
        // the logging below run only when entities exist.
        Optional.ofNullable(model.getEntityGroups()).map(EntityGroupsType::getEntity).ifPresent(entities -> {
            // When the model has no relationship groups, the else branch keeps the model order and
            // adds every non-null entity id in one go, with no dependency check.
            Optional.ofNullable(model.getRelationshipGroups()).map(RelationshipGroupsType::getRelationship)
                    .ifPresentOrElse(relationships -> {
                                // Repeats passes until setOrder holds as many ids as there are
                                // entities; each pass adds only entities whose parents are already
                                // ordered.
                                while (setOrder.size() < entities.size()) {
                                    // The filter is evaluated element by element, so an entity
                                    // added earlier in the same pass already counts as ordered for
                                    // entities checked later in that pass, and it is not visited
                                    // again.
                                    entities.stream()
                                            .filter(entity -> !setOrder.contains(entity.getId()))
                                            .forEach(entityFilter -> {
                                                ChildRelationshipsRefArrayType childRelationshipsRefArray = entityFilter.getEntityProps().getChildRelationshipsRefArray();
                                                if (childRelationshipsRefArray != null) {
                                                    Set<String> setChildOrder = childRelationshipsRefArray.getChildRelationshipsRef().stream()
                                                            .filter(childRef -> {
                                                                        // Linear search of all relationships for the
                                                                        // referenced id; a ref with no matching relationship
                                                                        // is filtered out and so never holds the entity
                                                                        // back.
                                                                        Optional<RelationshipType> relationship = relationships.stream().filter(rs -> rs.getId().equals(childRef.getValue())).findAny();
                                                                        if (relationship.isPresent()) {
                                                                            String parentEntityRef = relationship.get().getRelationshipProps().getParentEntityRef();
                                                                            // A relationship whose parent is the entity itself
                                                                            // is dropped from the pending set, so a
                                                                            // self-reference does not block the entity.
                                                                            if (entityFilter.getId().equals(parentEntityRef)) {
                                                                                // es autorreferencial se rompe la relacion
                                                                                log.info("Relación autorreferencial detectada: {}", entityFilter.getId());
                                                                                return false;
                                                                            }
                                                                            // The ref stays pending only while its parent entity
                                                                            // is not yet in setOrder.
                                                                            return !setOrder.contains(parentEntityRef);
                                                                        }
                                                                        return false;
                                                                    }
                                                            )
                                                            .map(ChildRelationshipsRefType::getValue)
                                                            .collect(Collectors.toSet());
                                                    // No pending refs means all parents are placed, so
                                                    // the entity joins the order now; otherwise it waits
                                                    // for a later pass.
                                                    if (setChildOrder.isEmpty()) {
                                                        setOrder.add(entityFilter.getId());
                                                    } else if (setChildOrder.size() == 1 && setChildOrder.contains(entityFilter.getId())) {
                                                        // es autorreferencial se rompe la relacion
                                                        setOrder.add(entityFilter.getId());
                                                    }
                                                } else {
                                                    // An entity without a child-relationship ref array
                                                    // depends on nothing and is placed in the first
                                                    // pass.
                                                    setOrder.add(entityFilter.getId());
                                                }
                                            });
                                }
                            }
                            ,
                            () -> entities.stream()
                                    .map(EntityType::getId)
                                    .filter(Objects::nonNull)
                                    .forEach(setOrder::add)
                    );
            // After ordering, each id is matched back to its entity to log the physical names in
            // dependency order; entities without a physical name are skipped in the log.
            log.info("getEntityOrder.Obteniendo el orden de dependencia entre entidades:.:");
            setOrder.forEach(
                    orderId ->
                            entities.stream()
                                    .filter(entity -> entity.getId().equals(orderId))
                                    .findAny()
                                    .ifPresent(entitySel -> Optional.ofNullable(entitySel.getEntityProps())
                                            .map(EntityPropsType::getUserFormattedPhysicalName)
                                            .map(UserFormattedPhysicalNameType::getValue)
                                            .ifPresent(value -> log.info("{}", value))));
        });
        return setOrder;
    }

    /**
     * Returns the table tablespace name. With IS_DATA_TBS_FROM_MODEL off it returns
     * TABLE_SPACE_TABLE from configuration. With it on, it follows the entity's storage groups to
     * a tablespace ref and resolves that id through getTBSFromModel, so both the ref and the
     * model's tablespace groups must be present.
     */
    public static String getTBS(EntityType entityType, OracleTablespaceGroupsType oracleTablespaceGroups) {
        if (ConfigValues.IS_DATA_TBS_FROM_MODEL) {
            // Used only to complete error messages; an entity without a physical name gives an
            // empty string here rather than failing.
            String tableName = Optional.ofNullable(entityType.getEntityProps())
                    .map(EntityPropsType::getUserFormattedPhysicalName)
                    .map(UserFormattedPhysicalNameType::getValue)
                    .orElse("");

            // Each step of the chain throws NoSuchElementException naming the missing element, so
            // the first absent level decides the message.
            OraclePhysicalObjectStorageGroupsType oraclePhysicalStorageGroups =
                    Optional.ofNullable(entityType.getOraclePhysicalObjectStorageGroups())
                            .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OraclePhysicalObjectStorageGroups. " + GET_TBS_TABLE_MSSG + tableName));
            OraclePhysicalObjectStorageType oraclePhysicalStorage = Optional.ofNullable(oraclePhysicalStorageGroups.getOraclePhysicalObjectStorage())
                    .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OraclePhysicalObjectStorage. " + GET_TBS_TABLE_MSSG + tableName));
            OraclePhysicalObjectStoragePropsType storagePropsType =
                    Optional.ofNullable(oraclePhysicalStorage.getOraclePhysicalObjectStorageProps())
                            .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OraclePhysicalObjectStorageProps. " + GET_TBS_TABLE_MSSG + tableName));
            String oracleTablespaceRef = Optional.ofNullable(storagePropsType.getOracleTablespaceRef())
                    .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OracleTablespaceRef. " + GET_TBS_TABLE_MSSG + tableName));
            return getTBSFromModel(tableName, oracleTablespaceRef, oracleTablespaceGroups);
        } else {
            return ConfigValues.TABLE_SPACE_TABLE;
        }
    }

    /**
     * Returns the index tablespace for a key group. With IS_INDEX_TBS_FROM_MODEL off it returns
     * TABLE_SPACE_INDEX; with it on, a partitioned index and a plain index are handled differently
     * below.
     */
    public static String getIndexTBS(KeyGroupType keyGroup, OracleTablespaceGroupsType oracleTablespaceGroups) {
        if (ConfigValues.IS_INDEX_TBS_FROM_MODEL) {
            String keyGroupName = Optional.ofNullable(keyGroup.getKeyGroupProps())
                    .map(KeyGroupPropsType::getUserFormattedPhysicalName)
                    .map(UserFormattedPhysicalNameType::getValue)
                    .orElse("");
            // A MutableObject holder is used because the lambdas below cannot assign to a local
            // variable; its starting value is what comes back when the partitioned branch runs.
            MutableObject<String> tbs = new MutableObject<>("");
            Optional.ofNullable(keyGroup.getKeyGroupProps())
                    .map(KeyGroupPropsType::getOracleIndexPartitionType)
                    .ifPresentOrElse(
                            oraclePartitionType -> {
                                // Partitioned index: the tablespaces live on the partition
                                // descriptions, so this branch only checks that the descriptions
                                // exist, logs their count and leaves tbs at its starting value.
                                log.info("Se encontro OracleIndexPartitionType {} para KeyGroup {}", oraclePartitionType, keyGroupName);
                                List<OraclePartitionDescriptionType> descriptionTypeList =
                                        Optional.ofNullable(keyGroup.getOraclePartitionDescriptionGroups())
                                                .map(OraclePartitionDescriptionGroupsType::getOraclePartitionDescription)
                                                .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OraclePartitionDescription. " + GET_TBS_INDEX_MSSG + keyGroupName));
                                log.info("Tablespace de indice definido en particiones. Se encontro OraclePartitionDescription para KeyGroup {}. totalPartition={}", keyGroupName, descriptionTypeList.size());
                            },
                            () -> {
                                // Plain index: walks the same storage chain as getTBS, and each
                                // missing level raises NoSuchElementException with the key group
                                // name.
                                OraclePhysicalObjectStorageGroupsType oraclePhysicalStorageGroups =
                                        Optional.ofNullable(keyGroup.getOraclePhysicalObjectStorageGroups())
                                                .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OraclePhysicalObjectStorageGroups. " + GET_TBS_INDEX_MSSG + keyGroupName));
                                OraclePhysicalObjectStorageType oraclePhysicalStorage = Optional.ofNullable(oraclePhysicalStorageGroups.getOraclePhysicalObjectStorage())
                                        .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OraclePhysicalObjectStorage. " + GET_TBS_INDEX_MSSG + keyGroupName));
                                OraclePhysicalObjectStoragePropsType storagePropsType =
                                        Optional.ofNullable(oraclePhysicalStorage.getOraclePhysicalObjectStorageProps())
                                                .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OraclePhysicalObjectStorageProps. " + GET_TBS_INDEX_MSSG + keyGroupName));
                                String oracleTablespaceRef = Optional.ofNullable(storagePropsType.getOracleTablespaceRef())
                                        .orElseThrow(() -> new NoSuchElementException("No se encuentra el elemento OracleTablespaceRef. " + GET_TBS_INDEX_MSSG + keyGroupName));
                                // Resolves the ref against the model's tablespaces, passing the
                                // key group's physical name for the not-found message.
                                tbs.setValue(getTBSFromModel(keyGroup.getKeyGroupProps().getUserFormattedPhysicalName().getValue(), oracleTablespaceRef, oracleTablespaceGroups));
                            }
                    );
            return tbs.getValue();
        } else {
            return ConfigValues.TABLE_SPACE_INDEX;
        }
    }

    /**
     * Looks up the tablespace whose id equals tableSpaceId and returns its physical name. Throws
     * NoSuchElementException when the model has no tablespace groups or no tablespace has that id;
     * objectName serves only in the message.
     */
    public static String getTBSFromModel(String objectName, String tableSpaceId,OracleTablespaceGroupsType oracleTablespaceGroups) {
        if(oracleTablespaceGroups == null) {
            throw new NoSuchElementException("No se encontro el definido el grupo de Tablespace en el modelo");
        }else {
            // findAny returns one match; if several tablespaces share the id, any one of them may
            // be returned.
            Optional<OracleTablespaceType> optTablespace = oracleTablespaceGroups.getOracleTablespace()
                    .stream()
                    .filter(tablespace -> tablespace.getId().equals(tableSpaceId))
                    .findAny();

            if (optTablespace.isPresent()) {
                return optTablespace.get().getOracleTablespaceProps().getUserFormattedPhysicalName().getValue();
            } else {
                throw new NoSuchElementException("No se encontro Tablespace para el objeto " + objectName);
            }
        }
    }

    /**
     * Resolves the tablespace for one named partition. It finds the description by exact name,
     * takes its regular storage ref, and finds the physical storage with that id inside the same
     * description. It then resolves that storage's tablespace ref with getTBSFromModel. Any
     * missing link throws NoSuchElementException; entityName is used only in the messages.
     */
    public static String getTBSFromOraclePartitionDescription(OraclePartitionDescriptionGroupsType oraclePartitionDescriptionGroups,
                                                              OracleTablespaceGroupsType oracleTablespaceGroups, String partitionName, String entityName) {
        Map<String,String> mapTBS = new HashMap<>();
        List<OraclePartitionDescriptionType> oraclePartitionDescription = oraclePartitionDescriptionGroups.getOraclePartitionDescription();
        // The name comparison is case-sensitive; a partition name with no description fails here,
        // before any storage lookup.
        OraclePartitionDescriptionType partitionDescription = oraclePartitionDescription.stream()
                .filter(description -> partitionName.equals(description.getName())).findAny()
                .orElseThrow(() -> new NoSuchElementException("No se encontro Tablespace para la particion " + partitionName));
        // Id of the physical storage entry that carries the tablespace ref for this partition.
        String id = partitionDescription.getOraclePartitionDescriptionProps().getOracleRegularStorageRef();
        OraclePhysicalStorageGroupsType oraclePhysicalStorageGroups =
                partitionDescription.getOraclePhysicalStorageGroups();
        // Only the storage groups nested in this description are searched, not those of the
        // entity.
        if(oraclePhysicalStorageGroups !=null ) {
            List<OraclePhysicalStorageType> listOraclePhysicalStorage = oraclePhysicalStorageGroups.getOraclePhysicalStorage();
            Optional<OraclePhysicalStorageType> optOraclePhysicalStorage = listOraclePhysicalStorage
                    .stream().filter(physicalStorage -> physicalStorage.getId().equals(id))
                    .findAny();
            if(optOraclePhysicalStorage.isPresent()) {
                String tablespaceRef = optOraclePhysicalStorage.get().getOraclePhysicalStorageProps().getOracleTablespaceRef();
                // The single TBS_PARTITION entry holds the resolved name; a null physical name
                // from the model becomes a not-found error instead of being returned.
                mapTBS.put("TBS_PARTITION", getTBSFromModel(partitionName, tablespaceRef,oracleTablespaceGroups));
                if (mapTBS.get("TBS_PARTITION") != null) {
                    return mapTBS.get("TBS_PARTITION");
                } else {
                    throw new NoSuchElementException("No se encontro Tablespace para la particion " + partitionName);
                }
            } else {
                throw new NoSuchElementException("No se encontro Tablespace para entity " + entityName);
            }
        } else {
            throw new NoSuchElementException("No se encontro Tablespace para entity " + entityName);
        }
    }

    /**
     * Schema for a table: the model's Schema_Name when IS_SCHEMA_FROM_MODEL is on, otherwise the
     * configured SCHEMA. With the model switch on, a missing schema name throws rather than
     * falling back to configuration.
     */
    public static String getSchemaToTable(String entityName,EntityPropsType entityPropsType ) {
        if (ConfigValues.IS_SCHEMA_FROM_MODEL) {
            if (entityPropsType.getSchemaName() != null) {
                return entityPropsType.getSchemaName();
            } else {
                throw new NoSuchElementException("No se encontro Schema_Name para entity " + entityName);
            }
        } else {
            return ConfigValues.SCHEMA;
        }
    }

    /**
     * Same rule for sequences; the error message uses the sequence's physical name, or an empty
     * string when it has none.
     */
    public static String getSchemaToSequence(SequencePropsType sequencePropsType) {
        if (ConfigValues.IS_SCHEMA_FROM_MODEL) {
            if (sequencePropsType.getSchemaName() != null) {
                return sequencePropsType.getSchemaName();
            } else {
                throw new NoSuchElementException("No se encontro Schema_Name para sequence " +
                        Optional.ofNullable(sequencePropsType).map(SequencePropsType::getUserFormattedPhysicalName)
                                .map(UserFormattedPhysicalNameType::getValue)
                                .orElse(""));
            }
        } else {
            return ConfigValues.SCHEMA;
        }
    }

    /**
     * Same rule for key groups; keyGroupName only feeds the error message.
     */
    public static String getSchemaToKeyGroup(String keyGroupName,KeyGroupPropsType keyGroupPropsType ) {
        if (ConfigValues.IS_SCHEMA_FROM_MODEL) {
            if (keyGroupPropsType.getSchemaName() != null) {
                return keyGroupPropsType.getSchemaName();
            } else {
                throw new NoSuchElementException("No se encontro Schema_Name para entity " + keyGroupName);
            }
        } else {
            return ConfigValues.SCHEMA;
        }
    }

    /**
     * Marshaller properties for changelog XML: indented output and a schemaLocation holding the
     * dbchangelog namespace followed by its XSD, each followed by a space. A LinkedHashMap keeps
     * the properties in insertion order.
     */
    public static Map<String,Object> getAditionalProperties() {
        Map<String,Object> aditionalProperties = new LinkedHashMap<>();
        StringBuilder sbSchemaLocation = new StringBuilder();
        sbSchemaLocation.append("http://www.liquibase.org/xml/ns/dbchangelog").append(" ");
        sbSchemaLocation.append("http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.8.xsd").append(" ");

        aditionalProperties.put(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        aditionalProperties.put(Marshaller.JAXB_SCHEMA_LOCATION, sbSchemaLocation.toString());
        return aditionalProperties;
    }

    /**
     * Variant for changelogs that use the Liquibase MongoDB extension: the schemaLocation text
     * also lists the mongodb namespace between the dbchangelog namespace and its XSD.
     */
    public static Map<String,Object> getAditionalPropertiesExtMongoDB() {
        Map<String,Object> aditionalProperties = new LinkedHashMap<>();
        StringBuilder sbSchemaLocation = new StringBuilder();
        sbSchemaLocation.append("http://www.liquibase.org/xml/ns/dbchangelog").append(" ");
        sbSchemaLocation.append("http://www.liquibase.org/xml/ns/mongodb").append(" ");
        sbSchemaLocation.append("http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-3.8.xsd").append(" ");


        aditionalProperties.put(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        aditionalProperties.put(Marshaller.JAXB_SCHEMA_LOCATION, sbSchemaLocation.toString());
        return aditionalProperties;
    }

    /**
     * Deletes the entries directly inside the directory and keeps the directory itself.
     * File.delete returns false rather than throwing, so a nested non-empty folder or a file that
     * cannot be removed stays in place silently. A missing directory raises
     * LiquibaseProcessingException, whose message holds the literal {} followed by the path.
     */
    public static void deleteDirectory(File directory) {
        if (directory.exists()) {
            List.of(directory.listFiles()).forEach(File::delete);
        }else {
            throw new LiquibaseProcessingException("No se encontro el directorio {}" + directory.getPath());
        }
    }

    /**
     * Does nothing for a missing file; Files.delete throws IOException when the path is a
     * non-empty directory or cannot be removed.
     */
    public static void deleteFile(File file) throws IOException {
        if (file.exists()) {
            Files.delete(Paths.get(file.getPath()));
        }
    }

    /**
     * Logs the path of each direct entry of the directory; like deleteDirectory, it throws when
     * the directory does not exist.
     */
    public static void listDirectory(File directory) {
        log.info("* Archivos en directorio {}", directory.getPath());
        if(directory.exists()) {
            List.of(directory.listFiles()).forEach(e -> log.info(String.valueOf(e)));
        }else {
            throw new LiquibaseProcessingException("No se encontro el directorio {}" + directory.getPath());
        }
    }

    /**
     * Counts direct entries, files and subdirectories alike, without recursing.
     */
    public static int countFileDirectory(File directory) {
        if(directory.exists()) {
            return List.of(directory.listFiles()).size();
        }else {
            throw new LiquibaseProcessingException("No se encontro el directorio {}" + directory.getPath());
        }
    }

    /**
     * Copies the list into a new LinkedList typed as T, checking each element with
     * clazz.isInstance. The first element of another type stops the copy with ClassCastException,
     * so either the whole result is returned or none of it.
     */
    public static <T> List<T> castList(List<?> list, Class<T> clazz) {
        List<T> result = new LinkedList<>();
        for(Object obj: list) {
            if(clazz.isInstance(obj)) {
                result.add(clazz.cast(obj));
            } else {
                throw new ClassCastException("No se puede aplicar un cast " + obj.getClass().getName() + " a " + clazz.getName());
            }
        }
        return result;
    }

    /**
     * Returns the value of the first element whose local name equals localPart. Only the local
     * part is compared, so the namespace is ignored. Null means no element matched, though a
     * matched element can also hold null.
     */
    public static Object getElement(List<JAXBElement<?>> elements, String localPart) {
        for(JAXBElement<?> element : elements) {
            if(element.getName().getLocalPart().equals(localPart)) {
                return element.getValue();
            }
        }
        return null;
    }

    /**
     * String form of getElement; the cast throws ClassCastException when the matched element's
     * value is not a String.
     */
    public static String getStringElement(List<JAXBElement<?>> elements, String localPart) {
        for(JAXBElement<?> element : elements) {
            if(element.getName().getLocalPart().equals(localPart)) {
                return (String) element.getValue();
            }
        }
        return null;
    }

    /**
     * Builds the table partitioning clause from the descriptor, or returns an empty string when
     * the descriptor or its partition type is null. A composite range-list descriptor gets RANGE
     * partitions, each holding LIST subpartitions with their tablespaces. Any other type gets one
     * level of partitions with a tablespace each. Example for a one-column range type: " PARTITION
     * BY <type> (C1) (PARTITION P1 VALUES LESS THAN (10) TABLESPACE T1, PARTITION P2 VALUES LESS
     * THAN (MAXVALUE) TABLESPACE T2)".
     */
    public static String generatePartitionClause(PartitionDescriptor partitionDescriptor) {
        StringBuilder partitionClause = new StringBuilder();
        if(partitionDescriptor != null && partitionDescriptor.getPartitionType() != null) {
            if(partitionDescriptor.getPartitionType().equals(PartitionType.COMPOSITE_RANGE_LIST)) {

                // Column names go into a LinkedHashSet, so repeats are dropped and declaration
                // order is kept. One character-typed column (VARCHAR2 or CHAR prefix) is enough to
                // quote every partition value.
                Set<String> setColumns = new LinkedHashSet<>();
                MutableBoolean isVarchar = new MutableBoolean(false);
                boolean isVarcharSubpartColumnRef = false;
                partitionDescriptor.getColumns().forEach(column -> {
                    if (column.getType().toUpperCase().startsWith("VARCHAR2") || column.getType().toUpperCase().startsWith("CHAR")) {
                        // si es VARCHAR2 o CHAR
                        isVarchar.setValue(true);
                    }
                    setColumns.add(column.getName());
                });
                // para columna de subparticion
                Column columnSubpartitionRef = partitionDescriptor.getColumnSubpartitionRef();
                // The subpartition column has its own quoting flag, since its type can differ from
                // that of the partition columns.
                if (columnSubpartitionRef.getType().toUpperCase().startsWith("VARCHAR2") || columnSubpartitionRef.getType().toUpperCase().startsWith("CHAR")) {
                    // si es VARCHAR2 o CHAR
                    isVarcharSubpartColumnRef = true;
                }
                // Set.toString gives "[A, B]"; removing the brackets leaves the comma-separated
                // column list "A, B" used inside the parentheses.
                partitionClause.append(" PARTITION BY ").append(PartitionType.RANGE.toString()).append(" (")
                        .append(setColumns.toString().replace("[", "").replace("]", "")).append(")")
                        .append(" SUBPARTITION BY ").append(PartitionType.LIST.toString()).append(" (")
                        .append(columnSubpartitionRef.getName()).append(") (");
                // Counters start at 1, and a separator is added only while the counter is below
                // the list size, so the last item gets no trailing comma. With two partitions, 1 <
                // 2 adds ", " and 2 < 2 does not.
                MutableInt partitionCount = new MutableInt(1);
                // Copies the flag into an effectively final local so the lambda can read it;
                // isVarcharSubpartColumnRef is reassigned above and cannot be captured directly.
                boolean isSubpartVarchar = isVarcharSubpartColumnRef;
                partitionDescriptor.getPartitions().forEach(partition -> {
                            // In the composite case, partition bounds always use RANGE formatting
                            // (LESS THAN), while subpartitions use LIST formatting below.
                            partitionClause.append("PARTITION ").append(partition.getName()).append(" VALUES ")
                                    .append(getPartitionValue(partition.getValues(), PartitionType.RANGE, isVarchar.booleanValue()))
                                    .append(" ( ");
                            MutableInt subpartitionCount = new MutableInt(1);
                            partition.getSubpartitions().forEach(subpartition -> {
                                partitionClause.append("SUBPARTITION ").append(subpartition.getName()).append(" VALUES ")
                                        .append(getPartitionValue(subpartition.getValues(), PartitionType.LIST, isSubpartVarchar)) // tipo de la columna de subparticion
                                        .append(" TABLESPACE ").append(subpartition.getTableSpace());
                                // Same counter rule per partition: subpartitions are
                                // comma-separated with none after the last one, and the counter
                                // restarts at 1 for each partition.
                                if(subpartitionCount.getValue() < partition.getSubpartitions().size()) {
                                    partitionClause.append(", ");
                                }
                                subpartitionCount.increment();
                            });
                            // Closes the subpartition list opened after the partition's bound.
                            partitionClause.append(")");
                            if(partitionCount.getValue() < partitionDescriptor.getPartitions().size()) {
                                partitionClause.append(", ");
                            }
                            partitionCount.increment();
                        }
                );
                // Closes the partition list opened after the SUBPARTITION BY column.
                partitionClause.append(")");

            }else {

                // Single-level case: the same column collection and quoting flag as above, using
                // the descriptor's own partition type both in the header and for formatting each
                // partition's values.
                Set<String> setColumns = new LinkedHashSet<>();
                MutableBoolean isVarchar = new MutableBoolean(false);
                partitionDescriptor.getColumns().forEach(column -> {
                    if (column.getType().toUpperCase(Locale.ROOT).startsWith("VARCHAR2") || column.getType().toUpperCase(Locale.ROOT).startsWith("CHAR")) {
                        // si es VARCHAR2 o CHAR
                        isVarchar.setValue(true);
                    }
                    setColumns.add(column.getName());
                });

                partitionClause.append(" PARTITION BY ").append(partitionDescriptor.getPartitionType().toString())
                        .append(" (")
                        .append(setColumns.toString().replace("[", "").replace("]", ""))
                        .append(")")
                        .append(" (");
                MutableInt partitionCount = new MutableInt(1);
                partitionDescriptor.getPartitions().forEach(partition -> {
                            partitionClause.append("PARTITION ").append(partition.getName()).append(" VALUES ")
                                    .append(getPartitionValue(partition.getValues(), partitionDescriptor.getPartitionType(), isVarchar.booleanValue()))
                                    .append(" TABLESPACE ").append(partition.getTableSpace());
                            if(partitionCount.getValue() < partitionDescriptor.getPartitions().size()) {
                                partitionClause.append(", ");
                            }
                            partitionCount.increment();
                        }
                );
                // With no partitions, the clause ends in " ()" after the column list.
                partitionClause.append(")");
            }
        }
        return partitionClause.toString();
    }

    /**
     * Formats partition bound values. RANGE yields "LESS THAN (...)", LIST yields "(...)", and any
     * other type yields an empty string. When isVarchar is true, each value except MAXVALUE (any
     * case) is wrapped in single quotes, and duplicates collapse through the LinkedHashSet.
     * Example: ["A", "maxvalue"] as RANGE with isVarchar gives "LESS THAN ('A', maxvalue)".
     */
    public static String getPartitionValue(List<String> listValues, PartitionType partitionType, boolean isVarchar) {
        StringBuilder sbValues = new StringBuilder();
        if(PartitionType.RANGE == partitionType) {

            Set<String> setValues = new LinkedHashSet<>();
            listValues.forEach( value -> {
                        StringBuilder cleanValue = new StringBuilder(value);
                        // MAXVALUE is left unquoted so the bound stays the bare word rather than a
                        // string literal.
                        if(isVarchar && !value.equalsIgnoreCase("MAXVALUE")) {
                            cleanValue.insert(0, "'").append("'");
                        }
                        setValues.add(cleanValue.toString());
                        cleanValue.setLength(0);
                    }
            );
            // Joining through Set.toString and stripping the brackets also removes any square
            // bracket inside a value.
            sbValues.append("(").append(setValues.toString().replace("[", "").replace("]", "")).append(")");
            // The prefix is inserted after the list is built, so the result starts with LESS THAN.
            sbValues.insert(0, "LESS THAN ");
        } else if(PartitionType.LIST == partitionType) {

            // LIST applies the same quoting and de-duplication but adds no prefix: ["X", "Y"] with
            // quoting gives "('X', 'Y')".
            Set<String> setValues = new LinkedHashSet<>();
            listValues.forEach( value -> {
                        StringBuilder cleanValue = new StringBuilder(value);
                        if ( isVarchar && !value.equalsIgnoreCase("MAXVALUE")) {
                            cleanValue.insert(0, "'").append("'");
                        }
                        setValues.add(cleanValue.toString());
                        cleanValue.setLength(0);
                    }
            );
            sbValues.append("(").append(setValues.toString().replace("[", "").replace("]", "")).append(")");
        }
        return sbValues.toString();
    }

    /**
     * Builds a local index partition clause naming each descriptor partition and its tablespace,
     * e.g. " LOCAL  (PARTITION P1 TABLESPACE T1, PARTITION P2 TABLESPACE T2)". The two appended
     * pieces leave a double space before the parenthesis. The values and partition type are not
     * used.
     */
    public static String generateIndexPartitionClause(PartitionDescriptor partitionDescriptor) {
        StringBuilder partitionClause = new StringBuilder();
        partitionClause.append(" LOCAL ").append(" (");
        MutableInt partitionCount = new MutableInt(1);
        partitionDescriptor.getPartitions().forEach(partition -> {
            partitionClause.append("PARTITION ").append(partition.getName())
                    .append(" TABLESPACE ").append(partition.getTableSpace());
            if(partitionCount.getValue() < partitionDescriptor.getPartitions().size()) {
                partitionClause.append(", ");
            }
            partitionCount.increment();
        });
        partitionClause.append(")");
        return partitionClause.toString();
    }

    /**
     * Builds the drop-constraint statement: schema "S", table "T" and constraint "C" give "ALTER
     * TABLE S.T DROP CONSTRAINT C KEEP INDEX". A null schema leaves the table name unqualified.
     */
    public static String buildDropConstraintStatement(String tableName, String schema, String constraintName) {
        StringBuilder sbStatement = new StringBuilder();
        sbStatement.append("ALTER TABLE ")
                .append(Optional.ofNullable(schema).map(schemaValue -> schemaValue.concat(".").concat(tableName))
                        .orElse(tableName))
                .append(" DROP CONSTRAINT ").append(constraintName).append(" KEEP INDEX");
        return sbStatement.toString();
    }

    /**
     * Finds the neighbours of a column position. AFTER_COLUMN maps to the column whose order id is
     * one greater than newColumnOrderId, and BEFORE_COLUMN to the one whose order id is one less.
     * Example: new id 3 with columns B at 2 and D at 4 gives AFTER_COLUMN=D and BEFORE_COLUMN=B. A
     * missing neighbour leaves its key absent, and if two columns share an order id, the later one
     * wins.
     */
    public static Map<String, String> getColumnRef(List<Column> columns, short newColumnOrderId) {
        Map<String, String> mapColumnRef = new HashMap<>();
        columns.forEach( column -> {
            // The short is promoted to int before adding or subtracting, so the arithmetic cannot
            // wrap at the short limit.
            if(column.getOrderId() == newColumnOrderId + 1) {
                mapColumnRef.put("AFTER_COLUMN", column.getName());
            }
            if(column.getOrderId() == newColumnOrderId - 1) {
                mapColumnRef.put("BEFORE_COLUMN", column.getName());
            }
        });
        return mapColumnRef;
    }

    /**
     * Builds the path outputDir/tagVersion/OBJECT + tagFile + tagVersion + .xml, with the object
     * name upper-cased in the root locale. For example, ("emp", "out", "_CT_", "v1") gives
     * out/v1/EMP_CT_v1.xml. Only the File object is created, not the file or its folder.
     */
    public static File buildChangeLogFile(String objectName, String outputDirPath,
                                          String tagFile, String tagVersion) {
        StringBuilder sbFilePath = new StringBuilder();
        sbFilePath.append(outputDirPath).append(File.separator)
                .append(tagVersion).append(File.separator)
                .append(objectName.toUpperCase(Locale.ROOT))
                .append(tagFile)
                .append(tagVersion)
                .append(".xml");
        return new File(sbFilePath.toString());
    }

    /**
     * The changeset id is version, tag and object name concatenated with no separator and no case
     * change, so ("emp", "_CT_", "v1") gives "v1_CT_emp", unlike the upper-cased file name.
     */
    public static String buildChangeLogId(String objectName, String tagFile,
                                          String tagVersion) {
        // id concatenate version
        StringBuilder sbChangeSetId = new StringBuilder();
        sbChangeSetId.append(tagVersion).append(tagFile).append(objectName);
        return sbChangeSetId.toString();
    }

    /**
     * Casts obj to clazz, calls its public no-argument getValue() by reflection and returns the
     * result's toString. A null obj or a null getValue() result gives null; an obj of another
     * class throws ClassCastException from the cast.
     */
    public static <T> String getStringValue(Object obj, Class<T> clazz) {
        return Optional.ofNullable(obj).map(found -> clazz.cast(found))
                .map(target -> {
                    try {
                        // Usamos reflexión para acceder a 'getValue()' en el objeto dinámicamente
                        Object value = target.getClass().getMethod("getValue").invoke(target);
                        return value != null ? value.toString() : null;
                    } catch (Exception e) {
                        // Any reflection failure, such as a missing public getValue method, is
                        // rethrown as ExceptionInInitializerError with the cause text in the
                        // message.
                        throw new ExceptionInInitializerError("Error invocando el método getValue" + e);
                    }
                }).orElse(null);
    }

    /**
     * True only when the element exists and its value parses as true with Boolean.parseBoolean,
     * which accepts "true" in any case; null, an absent value or any other text gives false.
     */
    public static boolean isHideValue(HideInPhysicalType hideInPhysicalType) {
        return Optional.ofNullable(hideInPhysicalType).map(
                HideInPhysicalType::getValue
        ).map(Boolean::parseBoolean).orElse(false);
    }


    /**
     * Checks that path + separator + fileName exists and throws ExceptionInInitializerError when
     * it does not; the file is not opened or read.
     */
    public static void fileExist(String path, String fileName){
        Path filePath = Path.of(path.concat(File.separator).concat(fileName));
        if(!Files.exists(filePath)) {
            throw new ExceptionInInitializerError("No existe el archivo " + fileName);
        }
    }

    /**
     * Rollback for a created MongoDB user: a multi-line JSON dropUser command with the name
     * inserted as given, so "app" gives a dropUser field of "app".
     */
    public static String scriptRollbackUserMongo(String nameObject) {
        String template = "{\n" +
                "    \"dropUser\": \"%s\"\n" +
                "}";
        return String.format(template, nameObject);
    }

    /**
     * Same template for a role, producing a dropRole command.
     */
    public static String scriptRollbackRoleMongo(String nameObject) {
        String template = "{\n" +
                "    \"dropRole\": \"%s\"\n" +
                "}";
        return String.format(template, nameObject);
    }

    /**
     * Rollback for a grantRolesToUser shell command: the user and roles are parsed out and placed
     * into a revokeRolesFromUser command. An action that does not match the expected shell form
     * throws LiquibaseProcessingException.
     */
    public static String scriptRollbackGrantMongo(String accionMongo) {
        UserRolesDto grant = parseGrantRolesCommand(accionMongo);
        if(grant!=null){
            // Roles are joined with a quote-comma-quote separator and the template supplies the
            // outer quotes, so r1 and r2 become ["r1", "r2"]; an empty bracket list leaves a
            // single empty role.
            String rolesJson = String.join("\", \"", grant.getRoles());
            String template = "{\n" +
                    "    \"revokeRolesFromUser\": \"%s\",\n" +
                    "    \"roles\": [\"%s\"]\n" +
                    "}";
            return String.format(template, grant.getUser(), rolesJson);
        }
        throw new LiquibaseProcessingException("Error al generar el comando para revocar un grantRole a un " +
                "usuario: "+accionMongo);
    }

    /**
     * Rollback for granted privileges: a revokePrivilegesFromRole command naming the same role,
     * with each privilege converted by its toJsonNode into the privileges array.
     * ObjectNode.toString gives compact single-line JSON with Jackson's escaping.
     */
    public static String scriptRollbackGrantPrivilegeMongo(GrantPrivilegesDto dto) {
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.put("revokePrivilegesFromRole", dto.getGrantPrivilegesToRole());
        ArrayNode privilegesArray = root.putArray("privileges");
        dto.getPrivileges().forEach(privilege -> privilegesArray.add(privilege.toJsonNode()));
        return root.toString();
    }

    /**
     * Extracts the user and role names from a db.grantRolesToUser("user", [ ... ]) call found
     * anywhere in the text, and returns null when there is no match.
     */
    private static UserRolesDto parseGrantRolesCommand(String command) {
        // Expresión regular para capturar usuario y roles
        String regex = "db\\.grantRolesToUser\\(\"([^\"]+)\"\\s*,\\s*\\[(.*?)\\]\\)";
        // The user must be double-quoted without inner quotes, whitespace is allowed around the
        // comma, and the lazy role group stops at the first "])".
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(command);

        if (matcher.find()) {
            String user = matcher.group(1); // Usuario
            String rolesString = matcher.group(2); // Roles

            // Divide los roles y los limpia de espacios
            String[] rolesArray = rolesString.split(",");
            List<String> roles = new ArrayList<>();
            for (String role : rolesArray) {
                // Each comma-separated piece is trimmed and stripped of all double quotes, so
                // "r1", "r2" yields r1 and r2; a role name therefore cannot contain a comma.
                roles.add(role.trim().replaceAll("\"", "")); // Elimina comillas y espacios
            }

            // Crea y devuelve el objeto UserRolesDto
            return new UserRolesDto(user, roles);
        }

        return null;
    }


    /**
     * Pulls the object argument out of a shell call such as db.createRole({...}); and returns it
     * as JSON text with bare keys quoted. Null or blank input, and text without a matching braced
     * argument, both throw IllegalArgumentException.
     */
    private static String commandMongo(String accionMongo ) {
        final String JSON_EXTRACTION_PATTERN = "\\{(.*)\\}\\);";
        // DOTALL lets the argument span lines, and the greedy group runs from the first brace to
        // the last "});", so nested objects stay inside.
        final Pattern PATTERN = Pattern.compile(JSON_EXTRACTION_PATTERN, Pattern.DOTALL);
        if (accionMongo == null || accionMongo.isBlank()) {
            throw new IllegalArgumentException("El texto de entrada no puede ser nulo o vacío.");
        }
        Matcher matcher = PATTERN.matcher(accionMongo);
        // Example: db.createRole({role: "r", roles: []}); gives {role: "r", roles: []}, which
        // addQuotesToKeys turns into {"role": "r", "roles": []}.
        if (matcher.find()) {
            // Extraer el contenido JSON y construir el JSON válido
            String jsonContent = "{" + matcher.group(1).trim() + "}";
            // Agregar comillas a las claves no entre comillas
            return addQuotesToKeys(jsonContent);
        } else {
            throw new IllegalArgumentException("No se encontró un JSON válido en el texto proporcionado.");
        }
    }

    /**
     * Wraps bare keys in double quotes. A key is a run of letters, digits or underscores that
     * directly follows an opening brace, a comma or whitespace, and is followed by optional spaces
     * and a colon. Keys already in quotes are left alone because a quote precedes them.
     */
    private static String addQuotesToKeys(String jsonString) {
        // Regex para identificar las claves no entre comillas
        String regex = "(?<=[{,\\s])([a-zA-Z0-9_]+)(?=\\s*:)"; // Identifica claves no entre comillas
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(jsonString);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // The replacement text is only quotes around word characters, so it never contains a
            // dollar sign or backslash that appendReplacement would read as a group reference or
            // escape.
            matcher.appendReplacement(sb, "\"" + matcher.group(1) + "\"");
        }
        matcher.appendTail(sb);

        return sb.toString();
    }

    /**
     * Converts a createRole shell call into a single-line JSON createRole command. It parses the
     * call, renames role to createRole and points every nested db field at the configured
     * database. It then rebuilds the command with only createRole, privileges and roles, in that
     * order. Keys outside those three are dropped, and missing ones are written as null.
     */
    public static String accionMongoRole(String accionMongo ) {
        ObjectMapper objectMapper = new ObjectMapper();
        String commandoMongo = commandMongo(accionMongo);
        // Jackson parses strictly, so values in the shell text must already be valid JSON, such as
        // double-quoted strings; anything else surfaces as LiquibaseProcessingException wrapping
        // the JsonProcessingException.
        try {
            // Parsear el JSON y renombrar 'role' como 'createRole'
            Map<String, Object> jsonMap = objectMapper.readValue(commandoMongo, Map.class);
            // Removing and re-adding moves the value under the new key.
            if (jsonMap.containsKey("role")) {
                jsonMap.put("createRole", jsonMap.remove("role"));
            }
            // Runs before the ordered copy, so the rewritten privilege and role entries are what
            // gets serialized.
            replaceDbValue(jsonMap, ConfigValues.LB_PROPERTY_DBNAME);

            // Crear el objeto ordenado
            LinkedHashMap<String, Object> orderedMap = new LinkedHashMap<>();
            // A LinkedHashMap fixes the output key order, independent of where the rename left
            // createRole in the parsed map.
            orderedMap.put("createRole", jsonMap.get("createRole"));
            orderedMap.put("privileges", jsonMap.get("privileges"));
            orderedMap.put("roles", jsonMap.get("roles"));

            // Convertir el resultado a JSON de nuevo
            String orderedJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(orderedMap);
            // The pretty printer adds line breaks; stripping CR, LF and the &#13; entity leaves
            // one line that keeps the indentation spaces.
            orderedJson = orderedJson.replace("&#13;", "").replace("\r", "").replace("\n", "");
            return orderedJson;

        } catch (JsonProcessingException e) {
            throw new LiquibaseProcessingException(e);
        }
    }



    /**
     * Recursively sets every key named db to newDbValue: in this map, in nested maps and in maps
     * held directly in lists. Lists nested inside lists are not descended, and list items that are
     * not maps are left as they are.
     */
    private static void replaceDbValue(Map<String, Object> map, String newDbValue) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Si la clave es "db", se reemplaza su valor
            if ("db".equals(key)) {
                // Replacing the value of an existing key is not a structural change for the
                // hash-based maps Jackson produces, so the entrySet iteration continues.
                map.put(key, newDbValue);
            } else if (value instanceof Map) {
                // Recurre sobre sub-mapas
                replaceDbValue((Map<String, Object>) value, newDbValue);
            } else if (value instanceof List) {
                // Recorre listas (y busca sub-mapas)
                List<?> list = (List<?>) value;
                for (Object item : list) {
                    if (item instanceof Map) {
                        replaceDbValue((Map<String, Object>) item, newDbValue);
                    }
                }
            }
        }
    }

    /**
     * Converts a createUser shell call the same way as accionMongoRole. It renames user to
     * createUser and keeps only createUser, pwd and roles, in that order. The db fields are not
     * rewritten here, and missing keys become null.
     */
    public static String accionMongoUser(String accionMongo ) {
        ObjectMapper objectMapper = new ObjectMapper();
        String commandoMongo = commandMongo(accionMongo);
        try {
            // Parsear el JSON y renombrar 'user' como 'createUser'
            Map<String, Object> jsonMap = objectMapper.readValue(commandoMongo, Map.class);
            if (jsonMap.containsKey("user")) {
                jsonMap.put("createUser", jsonMap.remove("user"));
            }

            // Crear el objeto ordenado
            LinkedHashMap<String, Object> orderedMap = new LinkedHashMap<>();
            orderedMap.put("createUser", jsonMap.get("createUser"));
            orderedMap.put("pwd", jsonMap.get("pwd"));
            orderedMap.put("roles", jsonMap.get("roles"));

            // Convertir el resultado a JSON de nuevo
            String orderedJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(orderedMap);
            orderedJson = orderedJson.replace("&#13;", "").replace("\r", "").replace("\n", "");
            return orderedJson;

        } catch (JsonProcessingException e) {
            throw new LiquibaseProcessingException(e);
        }
    }

    /**
     * Turns a db.grantRolesToUser("user", [...]); call into a pretty JSON grantRolesToUser command
     * whose roles are objects holding the role name and the configured database. Example:
     * db.grantRolesToUser("u", ["r1", "r2"]); gives roles [{role: r1, db: <config>}, {role: r2,
     * db: <config>}]. Unlike parseGrantRolesCommand, this pattern needs the comma right after the
     * user's closing quote, a non-empty role list and the trailing ");". A mismatch throws
     * IllegalArgumentException.
     */
    public static String convertMongoCommandToJson(String command) {
        // Expresión regular para capturar grantRolesToUser y roles
        String regex = "db\\.grantRolesToUser\\(\"([^\"]+)\",\\s*\\[([^\\]]+)\\]\\);";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(command);

        if (!matcher.find()) {
            throw new IllegalArgumentException("El comando proporcionado no es válido: " + command);
        }

        String user = matcher.group(1); // Usuario
        String rolesString = matcher.group(2); // Lista de roles sin corchetes

        // Procesar roles para convertirlos en una lista
        String[] rolesArray = rolesString.replace("\"", "").split(",\\s*");

        // Crear un objeto genérico usando Map para construir el JSON
        Map<String, Object> jsonMap = new HashMap<>();
        jsonMap.put("grantRolesToUser", user);

        // Crear la lista de roles como un arreglo de mapas
        List<Map<String, String>> roles = new ArrayList<>();
        // The quotes were removed and the string split on commas plus trailing whitespace, and
        // each name is trimmed again before it is stored.
        for (String role : rolesArray) {
            Map<String, String> roleMap = new HashMap<>();
            roleMap.put("role", role.trim());
            roleMap.put("db", ConfigValues.LB_PROPERTY_DBNAME);
            roles.add(roleMap);
        }
        jsonMap.put("roles", roles);

        // Usar Jackson para serializar y poner pretty json
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonSerializado = "";
        try {
            // Serialization failures are wrapped in LiquibaseProcessingException; the result is
            // collapsed to one line like the other Mongo converters.
            jsonSerializado = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonMap);
            // quitar caracteres especiales y dejar una sola linea
            jsonSerializado = jsonSerializado.replace("&#13;", "").replace("\r", "") .replace("\n", "");
        } catch (Exception e) {
            throw new LiquibaseProcessingException(e);
        }
        return jsonSerializado;
    }


    public static void deleteIncludes(String filePath, String tag) {
        // 1. Reemplaza temporalmente los separadores según el SO
        String separator = File.separator.equals("\\") ? "\\\\" : File.separator;

        // 2. Construye una nueva expresión regular con el separador adecuado
        String regex = ".*" + separator + tag + separator + ".*";
        File file = new File(filePath);
        List<String> linesToKeep = new ArrayList<>();

        // The whole file is read into memory before it is reopened for writing, since FileWriter
        // truncates the file when it opens it.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Solo agrega líneas que no coincidan con el patrón
                if (!line.matches(regex)) {
                    linesToKeep.add(line);
                }
            }
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error leyendo el archivo: " + filePath, e);
        }

        // Escribe de nuevo las líneas filtradas al archivo
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            // Kept lines are written back with the platform line separator, so the original line
            // endings are normalized.
            for (String line : linesToKeep) {
                bw.write(line);
                bw.newLine();
            }
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error escribiendo el archivo: " + filePath, e);
        }

        // Folder removal happens only after the file has been rewritten; a read or write failure
        // throws before any folder is touched.
        UtilitiesXML.validateAndLogDeletion(tag);
    }



    /**
     * Deletes every folder named after the tag below the changelog base, then walks the tree again
     * to check. A leftover folder is only logged as a warning, never thrown.
     */
    public static void validateAndLogDeletion(String rollbackTagHu) {
        removeDirectoriesWithTag(rollbackTagHu);
        boolean isDeleted = validateDeletion(rollbackTagHu);
        if (isDeleted) {
            log.info("La operación de eliminación fue exitosa.");
        } else {
            log.warn("Algunas carpetas no se eliminaron correctamente. Por favor, verifica.");
        }
    }

    /**
     * Walks the whole tree under PATH_CHANGELOGS and deletes each directory whose own name equals
     * targetTag exactly, including all of its content. A missing base directory is logged and
     * treated as nothing to do.
     */
    public static void removeDirectoriesWithTag(String targetTag) {
        Path basePath = Paths.get(ConfigValues.PATH_CHANGELOGS);

        if (!Files.exists(basePath)) {
            log.info("El directorio base no existe: {}", ConfigValues.PATH_CHANGELOGS);
            return;
        }

        try {
            // Matches compare only the last path element, so a folder named after the tag is
            // removed at any depth, not just directly under the base.
            Files.walk(basePath).filter(Files::isDirectory)
                    .filter(path -> path.getFileName().toString().equals(targetTag))
                    .forEach(UtilitiesXML::deleteDirectoryRecursively);
        }
        catch (IOException e) {
            log.info("Error al recorrer el directorio: {}", ConfigValues.PATH_CHANGELOGS);
            throw new LiquibaseProcessingException("Error al eliminar carpetas", e);
        }
    }

    /**
     * Deletes a directory tree from the bottom up. A file that cannot be deleted is logged and
     * skipped so the walk goes on; only a failure to walk the tree throws.
     */
    private static void deleteDirectoryRecursively(Path directory) {
        try {
            // In reverse order each path comes before its own parent, because a parent is a prefix
            // of its children and sorts first; directories are therefore emptied before they are
            // deleted.
            Files.walk(directory).sorted((path1, path2) -> path2.compareTo(path1)) // Ordenar para eliminar primero los archivos, luego las carpetas
                    .forEach(path -> {
                        try {
                            Files.delete(path);
                            log.info("Eliminado: {}", path);
                        } catch (IOException e) {
                            log.info("Error al eliminar: {}", path);
                        }
                    });
        }
        catch (IOException e) {
            log.info("Error al eliminar el directorio: {}", directory);
            throw new LiquibaseProcessingException("Error al eliminar el directorio: " + directory, e);
        }
    }

    /**
     * Returns true when the base directory is missing or no directory anywhere under it is named
     * targetTag, logging which case applied.
     */
    public static boolean validateDeletion(String targetTag) {
        Path basePath = Paths.get(ConfigValues.PATH_CHANGELOGS);

        if (!Files.exists(basePath)) {
            log.info("El directorio base no existe: {}", ConfigValues.PATH_CHANGELOGS);
            return true; // Si el directorio base no existe, se considera eliminado
        }

        // try-with-resources closes the walk stream and the directory handles it holds.
        try (Stream<Path> paths = Files.walk(basePath)) {
            boolean exists = paths.filter(Files::isDirectory)
                    .anyMatch(path -> path.getFileName().toString().equals(targetTag));

            if (exists) {
                log.info("Todavía existen carpetas con el nombre '{}' en: {}", targetTag, ConfigValues.PATH_CHANGELOGS);
            } else {
                log.info("Todas las carpetas con el nombre '{}' fueron eliminadas correctamente.", targetTag);
            }

            return !exists; // Retorna `true` si no existen carpetas con la etiqueta
        } catch (IOException e) {
            log.info("Error al validar la eliminación en el directorio: {}", ConfigValues.PATH_CHANGELOGS);
            throw new LiquibaseProcessingException("Error al validar la eliminación", e);
        }
    }

    /**
     * Returns the name of the only .xml entry directly inside basePath. A missing directory, zero
     * or several matches, or a listing error throws LiquibaseProcessingException. The suffix test
     * is case-sensitive and counts directories too.
     */
    public static String getErwinModelFileName(String basePath) {
        Path path = Paths.get(basePath);
        if (!Files.exists(path)) {
            throw new LiquibaseProcessingException("No existe el directorio " + basePath);
        }

        try {
            String fileName;
            // Files.list streams are single-use, so one listing counts the matches and a second,
            // separately closed listing fetches the name.
            try (Stream<Path> streamFiles = Files.list(path)) {
                long fileCount = streamFiles
                        .filter(file -> file.getFileName().toString().endsWith(".xml"))
                        .count();
                // Example: a folder with a.xml and b.xml gives fileCount=2 and fails here, before
                // the name lookup.
                if (fileCount != 1) {
                    throw new LiquibaseProcessingException("No se esperaba el valor de fileCount=" + fileCount + ". Path=" + basePath);
                }
                // Reabrimos el stream para encontrar el archivo
                try (Stream<Path> newStream = Files.list(path)) {
                    fileName = newStream
                            .filter(file -> file.getFileName().toString().endsWith(".xml"))
                            .findFirst()
                            .map(Path::toFile)
                            .map(File::getName)
                            .orElseThrow(() -> new LiquibaseProcessingException("No se encontraron archivos .xml en " + basePath));
                }
            }
            return fileName;
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al obtener archivo. " + e.getMessage(), e);
        }
    }

    /**
     * Copies a model file into ERWIN_MODEL_NEW_VERSION_PATH after removing the regular files
     * already there. MAJOR copies INPUT_FILE and PATCH copies NEW_FILE, both from INPUT_DIR_MODEL,
     * replacing a target of the same name.
     */
    public static void saveErwinVModel(String action) throws IOException {
        log.info("Inicia saveErwinVModel action [{}].", action);

        // The target folder is created first, even for an action that then throws
        // IllegalArgumentException.
        Files.createDirectories(Paths.get(ConfigValues.ERWIN_MODEL_NEW_VERSION_PATH));

        switch (action){
            // Clearing before copying leaves the copied model as the only regular file in the
            // folder.
            case "MAJOR" -> {
                cleanVModelDir(Paths.get(ConfigValues.ERWIN_MODEL_NEW_VERSION_PATH));

                Path sourcePath = Paths.get(ConfigValues.INPUT_DIR_MODEL.concat(File.separator).concat(ConfigValues.INPUT_FILE));
                Path targetPath = Paths.get(ConfigValues.ERWIN_MODEL_NEW_VERSION_PATH.concat(File.separator).concat(ConfigValues.INPUT_FILE));
                Files.copy(sourcePath,targetPath, StandardCopyOption.REPLACE_EXISTING);

                log.info("saveErwinVModel archivo copiado correctamente source=[{}], target=[{}].", sourcePath, targetPath);
            }
            // Same steps as MAJOR, but the source is the NEW_FILE model.
            case "PATCH" -> {
                cleanVModelDir(Paths.get(ConfigValues.ERWIN_MODEL_NEW_VERSION_PATH));

                Path copyPathSource = Paths.get(ConfigValues.INPUT_DIR_MODEL.concat(File.separator).concat(ConfigValues.NEW_FILE));
                Path copyPathTarget = Paths.get(ConfigValues.ERWIN_MODEL_NEW_VERSION_PATH.concat(File.separator).concat(ConfigValues.NEW_FILE));
                Files.copy(copyPathSource,copyPathTarget, StandardCopyOption.REPLACE_EXISTING);

                log.info("saveErwinVModel archivo copiado correctamente source=[{}], target=[{}].", copyPathSource, copyPathTarget);
            }
            default -> throw new IllegalArgumentException("Unexpected value: " + action);
        }

        log.info("Termina saveErwinVModel action [{}].", action);
    }

    /**
     * Deletes the regular files directly in path and leaves subdirectories and their contents
     * alone. Any failure, including a missing folder, is rethrown as LiquibaseProcessingException
     * carrying only the original message, without the exception as cause.
     */
    public static void cleanVModelDir(Path path){
        log.info("Inicia cleanVModelDir.");
        try (DirectoryStream<Path> streamDir = Files.newDirectoryStream(path)) {
            for (Path archivo : streamDir) {
                if (Files.isRegularFile(archivo)) {
                    Files.delete(archivo);
                    log.info("Archivo [{}] ha sido borrado del directorio [{}].", archivo,path);
                }
            }
        } catch (Exception e) {
            throw new LiquibaseProcessingException("Error al limpiar vmodel dir. " + e.getMessage());
        }
        log.info("Termina cleanVModelDir.");
    }

}
