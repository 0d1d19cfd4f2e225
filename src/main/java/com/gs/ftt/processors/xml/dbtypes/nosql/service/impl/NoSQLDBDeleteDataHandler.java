package com.gs.ftt.processors.xml.dbtypes.nosql.service.impl;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.dto.DeleteDocumentInfo;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.processors.xml.service.IDeleteDataHandler;
import com.gs.ftt.processors.xml.service.ILiquibaseDMLDataBuilder;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Genera el changelog runCommand delete de un archivo JSON con las sentencias de borrado
 * (LoadData/COLECCION.json: [{"q": {...}, "limit": 0}, ...]).
 */
@Slf4j
@Component
public class NoSQLDBDeleteDataHandler implements IDeleteDataHandler {

  private final AbstractXMLManagementImpl xmlManagementImpl;
  private final List<XMLOutput> outputs;
  private final ILiquibaseDMLDataBuilder liquibaseBuilder;

  public NoSQLDBDeleteDataHandler(final AbstractXMLManagementImpl xmlManagementImpl, final ILiquibaseDMLDataBuilder liquibaseBuilder) {
    this.xmlManagementImpl = xmlManagementImpl;
    this.liquibaseBuilder = liquibaseBuilder;
    this.outputs = new LinkedList<>();
  }

  @Override
  public void generateDeleteDataFile(final String fileName) throws IOException, JAXBException {
    final String collectionName = fileName.split("\\.")[0];
    final DeleteDocumentInfo deleteDocumentInfo = DeleteDocumentInfo.builder().colName(collectionName)
      .originalContent(NoSQLDBLoadDataHandler.readDocuments(fileName)).build();
    log.info("Se borraran documentos de la coleccion {}", collectionName);

    xmlManagementImpl.reloadMasterChangelogContext();
    final File fileChangeLog = UtilitiesXML.buildChangeLogFile(collectionName, ConfigValues.OUTPUT_LOAD_DATA_FROM_JSON, "_DELETE_DATA_", ConfigValues.TAG);
    xmlManagementImpl.addInclude(fileChangeLog.getPath());
    outputs.add(XMLOutput.builder()
      .databaseChangeLog(liquibaseBuilder.liquibaseDeleteDataBuilder(UtilitiesXML.buildChangeLogId(collectionName.toUpperCase(), "_TAG_DELETE_DATA_",
        ConfigValues.TAG), List.of(deleteDocumentInfo)))
      .xmlFile(fileChangeLog)
      .build());
    xmlManagementImpl.writeDatabaseChangeLog(outputs, false);
  }
}
