/*
 * Reads an ERwin XML model and builds one Table per entity, collected in a DatabaseObjectsGroupSCH
 * in the order returned by UtilitiesXML.getEntityOrder. For each entity id, EntityProcessor finds
 * and configures the table, ColumnProcessor supplies its columns and IndexProcessor builds its
 * indexes from the entity and the table. A CurrentEntityNameDto created for each parse holds the
 * physical name of the entity being processed. A parse stops with a LiquibaseProcessingException
 * when the file cannot be read or when an entity repeats a non-blank indexType across its index
 * columns.
 */
package com.gs.ftt.processors.xml.dbtypes.nosql.service.impl;

import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.Column;
import com.gs.ftt.dto.CurrentEntityNameDto;
import com.gs.ftt.dto.Index;
import com.gs.ftt.dto.Table;
import com.gs.ftt.processors.xml.factory.impl.DatabaseObjectsGroupSCH;
import com.gs.ftt.processors.xml.processortools.ColumnProcessor;
import com.gs.ftt.processors.xml.processortools.EntityProcessor;
import com.gs.ftt.processors.xml.processortools.IndexProcessor;
import com.gs.ftt.processors.xml.schema.erwin.ERwin;
import com.gs.ftt.processors.xml.schema.erwin.EntityGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.EntityType;
import com.gs.ftt.processors.xml.schema.erwin.ModelType;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLParser;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.processors.xml.utils.ValidationHelper;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component("MongoClientDriverSchParser")
public class NoSQLDBParserSCHAbstract extends AbstractXMLParser<ERwin, DatabaseChangeLog> {

  private final ColumnProcessor columnProcessor;
  private final IndexProcessor indexProcessor;
  private final EntityProcessor entityProcessor;

  /**
   * The constructor passes the base class the JAXB types for ERwin input and the Liquibase change
   * log, and stores the three processors that each entity is run through.
   */
  public NoSQLDBParserSCHAbstract(final ColumnProcessor columnProcessor, final IndexProcessor indexProcessor,
    final EntityProcessor entityProcessor) throws JAXBException {
    super(ERwin.class, DatabaseChangeLog.class);
    this.columnProcessor = columnProcessor;
    this.indexProcessor = indexProcessor;
    this.entityProcessor = entityProcessor;
  }

  @Override
  public Object parser(final File file) {
    final CurrentEntityNameDto currentEntityNameDto = new CurrentEntityNameDto();
    final DatabaseObjectsGroupSCH databaseObjectsGroupsSCH = new DatabaseObjectsGroupSCH();
    log.info("Inicia parser archivo {}", file);
    final ERwin erwinDocument = obtenerErwinDocument(file);
    final ModelType model = erwinDocument.getModel();
    ValidationHelper.validateNotNull(model, "Model");
    log.info("Model.name={}, Model.id={}", model.getName(), model.getId());
    final EntityGroupsType entityGroupsType = model.getEntityGroups();
    // When the model has no entity groups, an empty group is returned and nothing else is done.
    if (entityGroupsType != null) {
      log.info("Obteniendo el orden de dependencia entre entidades:.:");
      // Tables are appended in this list's order, so the output order follows the dependency order
      // computed here.
      final List<String> setOrder = UtilitiesXML.getEntityOrder(model);
      setOrder.forEach(orderId -> procesarEntidad(orderId, model, currentEntityNameDto, databaseObjectsGroupsSCH));
      log.info("Termina proceso para archivo {}. Model.name={}, Model.id={}", file, model.getName(), model.getId());
    } else {
      log.info("ATENCION:: No se encontraros collecciones que parser");
    }
    return databaseObjectsGroupsSCH;
  }

  private ERwin obtenerErwinDocument(final File file) {
    ERwin erwinDocument;
    try {
      erwinDocument = this.readXML(file);
    } catch (LiquibaseProcessingException e) {
      log.info("Error al leer archivo de entrada. {}", e.getMessage());
      throw new LiquibaseProcessingException(e);
    }
    return erwinDocument;
  }

  private void procesarEntidad(final String orderId, final ModelType model, final CurrentEntityNameDto currentEntityNameDto,
    final DatabaseObjectsGroupSCH databaseObjectsGroupsSCH) {
    final Table table = new Table();
    final EntityType entity = entityProcessor.obtenerEntidadPorId(model, orderId);
    // The entity's user-formatted physical name becomes the current entity name and is also handed
    // to configurarTabla.
    final String entityName = entity.getEntityProps().getUserFormattedPhysicalName().getValue();
    currentEntityNameDto.setCurrentEntityName(entityName);
    entityProcessor.configurarTabla(table, entity, entityName);
    final List<Column> entityColumns = columnProcessor.procesarColumnas(entity);
    table.setColumns(entityColumns);
    // Indexes are built only after the columns have been set on the table that is passed in.
    final List<Index> indexs = this.indexProcessor.procesarIndices(entity, table);

    // The duplicate check runs before the table is added, so an entity that fails adds nothing,
    // and the exception ends the whole parse.
    if (hasDuplicateIndexType(indexs)) {
      List<String> duplicates = getDuplicateIndexTypes(indexs);
      throw new LiquibaseProcessingException("Se encontraron valores duplicados en indexType. valores: ".concat(duplicates.toString()));
    }
    table.setIndexs(indexs);
    databaseObjectsGroupsSCH.getTables().add(table);
  }

  /**
   * Checks indexType across every column of every index, not within each index on its own, so two
   * different indexes that each have a "text" column count as a duplicate. Null, empty and
   * whitespace-only values are skipped, and the check stops at the first repeat.
   */
  public static boolean hasDuplicateIndexType(List<Index> indexList) {
    Set<String> indexTypeSet = new HashSet<>();
    for (Index index : indexList) {
      for (Column column : index.getColumnNames()) {
        String indexType = column.getIndexType();
        if (indexType != null && !indexType.trim().isEmpty()) {
          if (!indexTypeSet.add(indexType)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns each repeated type once, in HashSet order. Unlike hasDuplicateIndexType, only null and
   * empty values are skipped here; whitespace-only values are kept.
   */
  public static List<String> getDuplicateIndexTypes(List<Index> indexList) {
    Set<String> seenIndexTypes = new HashSet<>();
    // The second filter relies on the shared set: the first sighting of a type is added and
    // dropped, and later sightings pass. For example "text", "text", "text" collects to {text}.
    Set<String> duplicateIndexTypes = indexList.stream()
      .flatMap(index -> index.getColumnNames().stream())
      .map(Column::getIndexType)
      .filter(index -> index != null && !index.isEmpty())
      .filter(indexType -> !seenIndexTypes.add(indexType))
      .collect(Collectors.toSet());
    return new ArrayList<>(duplicateIndexTypes);
  }
}
