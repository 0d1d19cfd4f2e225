/*
 * Reads an ERwin XML model file and turns each of its script templates into a ScriptTemplateDto,
 * collected in a DatabaseObjectsGroupDBA for the DBA profile. parser loads the document through
 * the inherited readXML, sorts the templates by object order and copies their properties into
 * DTOs. It then checks that each template's code holds only one kind of operation: role creation,
 * user creation or grants. If any template mixes kinds or has blank code, the whole parse fails
 * with a LiquibaseProcessingException that lists the template names. Otherwise it returns the
 * group with its DTOs sorted by object order, which is empty when the model has no templates.
 */
package com.gs.ftt.processors.xml.dbtypes.nosql.service.impl;

import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.ScriptTemplateDto;
import com.gs.ftt.processors.xml.factory.impl.DatabaseObjectsGroupDBA;
import com.gs.ftt.processors.xml.schema.erwin.ERwin;
import com.gs.ftt.processors.xml.schema.erwin.ModelType;
import com.gs.ftt.processors.xml.schema.erwin.ScriptTemplateGroupsType;
import com.gs.ftt.processors.xml.schema.erwin.ScriptTemplatePropsType;
import com.gs.ftt.processors.xml.schema.erwin.ScriptTemplateType;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLParser;
import com.gs.ftt.processors.xml.utils.ValidationHelper;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component("MongoClientDriverDbaParser")
public class NoSQLDBParserDBAAbstract extends AbstractXMLParser<ERwin, DatabaseChangeLog> {

  /**
   * Passes the base class the JAXB root types for reading ERwin XML and for the Liquibase change
   * log; creating the JAXB context may throw JAXBException.
   */
  public NoSQLDBParserDBAAbstract() throws JAXBException {
    super(ERwin.class, DatabaseChangeLog.class);
  }

  @Override
  public Object parser(final File file) {
    log.info("=========================== INICIA PROCESO DE PARSEO PARA CREAR OBJETOS PARA PERFIL DBA ===========================");
    // Keyed by template name, so when two templates share a name only the verdict of the one
    // processed last is kept; false marks a template that failed isUniqueTemplateCode.
    final Map<String, Boolean> mapTemplateUnique = new HashMap<>();
    final DatabaseObjectsGroupDBA databaseObjectsGroupsDBA = new DatabaseObjectsGroupDBA();
    // se valida que el modelo exista.
    log.info("Inicia parser archivo {}", file);
    final ERwin erwinDocument = obtenerErwinDocument(file);
    final ModelType model = erwinDocument.getModel();
    ValidationHelper.validateNotNull(model, "Model");
    log.info("Model.name={}, Model.id={}", model.getName(), model.getId());
    final ScriptTemplateGroupsType scriptTemplateGroupsType = model.getScriptTemplateGroups();
    if (scriptTemplateGroupsType != null && scriptTemplateGroupsType.getScriptTemplate() != null) {
      ValidationHelper.validateNotNull(scriptTemplateGroupsType, "ScriptTemplateGroupsType");
      final List<ScriptTemplateType> scriptTemplateTypeList = scriptTemplateGroupsType.getScriptTemplate();
      // Sorts the model's own list in place, and templates with null props sort first, so the null
      // check below rejects them before any DTO is built.
      scriptTemplateTypeList.sort(Comparator.comparing(ScriptTemplateType::getScriptTemplateProps,
          Comparator.nullsFirst(Comparator.comparingInt(ScriptTemplatePropsType::getObjectOrder))));
      scriptTemplateTypeList.forEach(scriptTemplateType -> {
        final ScriptTemplatePropsType scriptTemplatePropsType = scriptTemplateType.getScriptTemplateProps();
        ValidationHelper.validateNotNull(scriptTemplatePropsType, "ScriptTemplatePropsType");

        final ScriptTemplateDto scriptTemplateDto = new ScriptTemplateDto();
        scriptTemplateDto.setName(scriptTemplatePropsType.getName());
        scriptTemplateDto.setId(scriptTemplatePropsType.getLongId());
        scriptTemplateDto.setType(scriptTemplatePropsType.getType());
        scriptTemplateDto.setTemplateCode(scriptTemplatePropsType.getTemplateCode());
        scriptTemplateDto.setGeneratedAsPreScript(scriptTemplatePropsType.getGenerateAsPreScript());
        scriptTemplateDto.setObjectOrder(scriptTemplatePropsType.getObjectOrder());
        // The DoNotGenerate, UserFormattedName and UserFormattedPhysicalName elements must all be
        // present, because their getValue is called without a null check.
        scriptTemplateDto.setDontGenerate(scriptTemplatePropsType.getDoNotGenerate().getValue());
        scriptTemplateDto.setUserFormattedName(scriptTemplatePropsType.getUserFormattedName().getValue());
        scriptTemplateDto.setUserFormattedPhysicalName(scriptTemplatePropsType.getUserFormattedPhysicalName().getValue());

        // Every template is added to the group even when it fails this check; the failure is only
        // raised after the whole list has been read.
        final boolean isUniqueObject = this.isUniqueTemplateCode(scriptTemplateDto.getTemplateCode());
        mapTemplateUnique.put(scriptTemplateDto.getName(), isUniqueObject);
        databaseObjectsGroupsDBA.getObjects().add(scriptTemplateDto);
      });

      // Builds a comma-separated list with a trailing comma, in HashMap iteration order; for
      // example two failing templates A and B give "A,B," or "B,A,".
      StringBuilder falseKeys = new StringBuilder();
      mapTemplateUnique.entrySet().stream().forEach(entry -> {
        if (Boolean.FALSE.equals(entry.getValue())) {
          falseKeys.append(entry.getKey() + ",");
        }
      });
      if (!falseKeys.toString().isEmpty()) {
        throw new LiquibaseProcessingException("Los siguientes scriptTemplate: ".concat(falseKeys.toString())
            .concat(" contiene una mezcla de operaciones de roles, usuarios y grants . Define un template independiente para cada tipo brow."));
      }
    } else {
      log.info("No se encontraron elementos user y roles para dar de alta");
    }

    // Makes a sorted copy of the collected DTOs by their objectOrder, then writes it back into the
    // group below.
    final List<ScriptTemplateDto> sortedList = Optional.ofNullable(databaseObjectsGroupsDBA)
      .map(DatabaseObjectsGroupDBA::getObjects)
      .orElse(Collections.emptyList())
      .stream()
      .sorted(Comparator.comparing(ScriptTemplateDto::getObjectOrder))
      .collect(Collectors.toList());

    log.info("Termina proceso para archivo {}. Model.name={}, Model.id={}", file, model.getName(), model.getId());
    if (databaseObjectsGroupsDBA != null) {
      if (databaseObjectsGroupsDBA.getObjects() == null) {
        databaseObjectsGroupsDBA.setObjects(new ArrayList<>());
      }
      // Clears the group's list and refills it so that it holds exactly the sorted copy and no
      // duplicates.
      databaseObjectsGroupsDBA.getObjects().clear();
      databaseObjectsGroupsDBA.getObjects().addAll(sortedList);
    }
    return databaseObjectsGroupsDBA;
  }

  /**
   * A LiquibaseProcessingException raised while reading is logged at info level and rethrown
   * wrapped in a new LiquibaseProcessingException.
   */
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

  // Un template solo es valido si contiene un unico tipo de operacion: roles, usuarios o grants.
  private boolean isUniqueTemplateCode(String templateCode) {
    // Returns true only when exactly one of the three flags is set, and null or blank code counts
    // as mixed. The match ignores case and works on substrings, so the text anywhere in the code
    // counts; for example "db.createRole(...); db.grantRolesToUser(...)" sets both the role and
    // grant flags and returns false.
    if (templateCode == null || templateCode.isBlank()) {
      return false;
    }
    String code = templateCode.toLowerCase();
    boolean hasRole = code.contains("db.createrole");
    boolean hasUser = code.contains("db.createuser");
    // Either grant call sets the same flag, so a template that uses both grantRolesToUser and
    // grantPrivilegesToRole still counts as a single kind.
    boolean hasGrant = code.contains("db.grantrolestouser") || code.contains("db.grantprivilegestorole");
    if (hasRole && !hasUser && !hasGrant)
      return true;
    if (hasUser && !hasGrant && !hasRole)
      return true;
    if (hasGrant && !hasRole && !hasUser)
      return true;
    return false;
  }
}
