/*
 * Turns one input file of MongoDB run commands into Liquibase change logs and writes them through
 * AbstractXMLManagementImpl. generateRunCommandDataFile has CommandProcessor fill a list of
 * OperationDocumentInfo from the file. It then reloads the master changelog context, registers an
 * include and an output for each operation, and writes all outputs in one call.
 */
package com.gs.ftt.processors.xml.dbtypes.nosql.service.impl;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dao.ISchemaDao;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.dto.mongo.OperationDocumentInfo;
import com.gs.ftt.processors.xml.processortools.CommandProcessor;
import com.gs.ftt.processors.xml.service.ILiquibaseDMLDataBuilder;
import com.gs.ftt.processors.xml.service.IRunCommandDataHandler;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class NoSQLDBRunCommandDataHandler implements IRunCommandDataHandler {
  private ISchemaDao schemaDao;
  private final AbstractXMLManagementImpl xmlManagementImpl;
  /**
   * Kept across calls; processRunCommand clears it before building, so each call writes only the
   * outputs of its own file.
   */
  private final List<XMLOutput> outputs;
  private final ILiquibaseDMLDataBuilder liquibaseBuilder;
  private static final String TABLE_NAME_IDENTIFIER = "tableName";
  private final CommandProcessor commandProcessor;

  public NoSQLDBRunCommandDataHandler(@Qualifier("DatabaseSchemaDao")ISchemaDao schemaDao, final AbstractXMLManagementImpl xmlManagementImpl, ILiquibaseDMLDataBuilder liquibaseBuilder,
    final CommandProcessor commandProcessor){
    this.schemaDao = schemaDao;
    this.xmlManagementImpl = xmlManagementImpl;
    this.commandProcessor = commandProcessor;
    this.outputs = new LinkedList<>();
    this.liquibaseBuilder = liquibaseBuilder;
  }

  @Override
  public void generateRunCommandDataFile ( String fileName) throws IOException, JAXBException {
    final List<OperationDocumentInfo> operations = new LinkedList<>();
    handleSingleFile(operations, fileName);
    processRunCommand(operations);
  }

  /**
   * Any exception from the command processor is rethrown as an IOException that keeps its message.
   * An empty result only logs a warning, and the write phase still runs with no outputs.
   */
  private void handleSingleFile(List<OperationDocumentInfo> operations, String fileName) throws IOException {
    try {
      commandProcessor.handleSingleFileForCommands(operations, fileName);
      if (operations.isEmpty()) {
        log.warn("No se generó OperationDocumentInfo para: " + fileName);
      }
    } catch (LiquibaseProcessingException e) {
      throw new IOException("Error en handleSingleFile: " + e.getMessage(), e);
    } catch (Exception e) {
      throw new IOException("Error inesperado: " + e.getMessage(), e);
    }
  }

  private void buildChangeLogByCSV (final List<OperationDocumentInfo> runCommands){
    if(runCommands!= null && !runCommands.isEmpty()){
      runCommands.forEach(this::buildRunCommandDataToChangeLog);
    }
  }

  private void buildRunCommandDataToChangeLog(final OperationDocumentInfo runCommand){
    if(runCommand != null){
      // The base name is the text before the first dot; for example "users.roles.json" gives
      // "users". It names the output file and, upper-cased, forms the changelog id.
      final String[] name = runCommand.getFileName().split("\\.");
      final File fileChangeLog = UtilitiesXML.buildChangeLogFile(name[0], ConfigValues.OUTPUT_LOAD_DATA_FROM_JSON, "_RCMD_DATA_", ConfigValues.TAG);
      // Each operation gets its own include and its own output entry, so N operations produce N
      // change log files.
      xmlManagementImpl.addInclude(fileChangeLog.getPath());
      outputs.add(XMLOutput.builder()
        .databaseChangeLog(liquibaseBuilder.liquibaseRunCommandDataBuilder(UtilitiesXML.buildChangeLogId(name[0].toUpperCase(), "_TAG_RCMD_DATA_",
          ConfigValues.TAG), runCommand))
        .xmlFile(fileChangeLog)
        .build());
    }
  }
  /**
   * The context is reloaded first, so the includes added while building go into a fresh context
   * before all outputs are written together.
   */
  private void processRunCommand(final List<OperationDocumentInfo> runCommands) throws JAXBException, IOException {
      xmlManagementImpl.reloadMasterChangelogContext();
      this.outputs.clear();
      buildChangeLogByCSV(runCommands);
      xmlManagementImpl.writeDatabaseChangeLog(this.outputs, false);
  }


}
