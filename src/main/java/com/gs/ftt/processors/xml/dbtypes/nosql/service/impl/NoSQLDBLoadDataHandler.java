package com.gs.ftt.processors.xml.dbtypes.nosql.service.impl;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.dto.mongo.DMLDataChangeSetv2;
import com.gs.ftt.processors.xml.service.ILiquibaseDMLDataBuilder;
import com.gs.ftt.processors.xml.service.ILoadDataHandler;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.stereotype.Component;

/**
 * Genera el changelog insertMany de un archivo JSON de documentos (LoadData/COLECCION.json);
 * su rollback borra los documentos por _id.
 */
@Slf4j
@Component
public class NoSQLDBLoadDataHandler implements ILoadDataHandler {

  private final AbstractXMLManagementImpl xmlManagementImpl;
  private final List<XMLOutput> outputs;
  private final ILiquibaseDMLDataBuilder liquibaseBuilder;

  public NoSQLDBLoadDataHandler(final AbstractXMLManagementImpl xmlManagementImpl, final ILiquibaseDMLDataBuilder liquibaseBuilder) {
    this.xmlManagementImpl = xmlManagementImpl;
    this.liquibaseBuilder = liquibaseBuilder;
    this.outputs = new LinkedList<>();
  }

  @Override
  public void generateLoadDataFile(final String fileName) throws IOException, JAXBException {
    final String collectionName = fileName.split("\\.")[0];
    final List<Document> documents = readDocuments(fileName);
    final List<String> ids = new LinkedList<>();
    documents.forEach(document -> {
      if (!document.containsKey("_id")) {
        document.put("_id", new ObjectId());
      }
      ids.add(document.getObjectId("_id").toHexString());
    });
    log.info("Se cargaran {} documentos en la coleccion {}", documents.size(), collectionName);
    final DMLDataChangeSetv2 loadData = DMLDataChangeSetv2.builder().tableName(collectionName)
      .documentsObject(documents).listRollbackContent(ids).build();

    xmlManagementImpl.reloadMasterChangelogContext();
    final File fileChangeLog = UtilitiesXML.buildChangeLogFile(collectionName, ConfigValues.OUTPUT_LOAD_DATA_FROM_JSON, "_LOAD_DATA_", ConfigValues.TAG);
    xmlManagementImpl.addInclude(fileChangeLog.getPath());
    outputs.add(XMLOutput.builder()
      .databaseChangeLog(liquibaseBuilder.liquibaseLoadDataBuilder(UtilitiesXML.buildChangeLogId(collectionName.toUpperCase(), "_TAG_LOAD_DATA_",
        ConfigValues.TAG), List.of(loadData)))
      .xmlFile(fileChangeLog)
      .build());
    xmlManagementImpl.writeDatabaseChangeLog(outputs, false);
  }

  /**
   * Lee un arreglo JSON de documentos de la carpeta LoadData.
   */
  static List<Document> readDocuments(final String fileName) throws IOException {
    UtilitiesXML.fileExist(ConfigValues.INPUT_LOAD_DATA, fileName);
    final String content = Files.readString(new File(ConfigValues.INPUT_LOAD_DATA, fileName).toPath());
    return Document.parse("{\"documents\": " + content + "}").getList("documents", Document.class);
  }
}
