/*
 * Turns a JSON array file from the load-data input folder into one Liquibase changelog for a
 * collection, which either loads the file's documents or deletes by the filters it holds. Both
 * public entry points parse the file with readDocuments and build a single change object for the
 * collection named by the file. They pass it to the injected builder under an id made from the
 * collection name and TAG, then hand the result to writeChangeLog. writeChangeLog registers the
 * new file as an include of the master changelog and writes it through the shared management
 * object.
 */
package com.gs.ftt.processors.xml.dbtypes.nosql.service.impl;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.dto.DeleteDocumentInfo;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.dto.mongo.DMLDataChangeSetv2;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.IDeleteDataHandler;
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
 * Genera los changelogs de datos de un archivo JSON de la carpeta LoadData (COLECCION.json):
 * insertMany de sus documentos, cuyo rollback los borra por _id, o runCommand delete de sus
 * sentencias de borrado ([{"q": {...}, "limit": 0}, ...]).
 */
@Slf4j
@Component
public class NoSQLDBDMLDataHandler implements ILoadDataHandler, IDeleteDataHandler {

  private final AbstractXMLManagementImpl xmlManagementImpl;
  /**
   * Reused by every call: it is cleared and refilled with only the current changelog, so each
   * write sends exactly one output.
   */
  private final List<XMLOutput> outputs;
  private final ILiquibaseDMLDataBuilder liquibaseBuilder;

  public NoSQLDBDMLDataHandler(final AbstractXMLManagementImpl xmlManagementImpl, final ILiquibaseDMLDataBuilder liquibaseBuilder) {
    this.xmlManagementImpl = xmlManagementImpl;
    this.liquibaseBuilder = liquibaseBuilder;
    this.outputs = new LinkedList<>();
  }

  @Override
  public void generateLoadDataFile(final String fileName) throws IOException, JAXBException {
    // The collection name is the text before the first dot, so "orders.json" gives "orders" and
    // "a.b.json" gives "a".
    final String collectionName = fileName.split("\\.")[0];
    final List<Document> documents = readDocuments(fileName);
    final List<Object> ids = new LinkedList<>();
    // Documents without _id get a fresh ObjectId so the rollback can delete every loaded document
    // by _id; ids keeps the documents' order, so [{x:1},{_id:5}] gives [new ObjectId, 5].
    documents.forEach(document -> {
      if (!document.containsKey("_id")) {
        document.put("_id", new ObjectId());
      }
      ids.add(document.get("_id"));
    });
    log.info("Se cargaran {} documentos en la coleccion {}", documents.size(), collectionName);
    final DMLDataChangeSetv2 loadData = DMLDataChangeSetv2.builder().tableName(collectionName)
      .documentsObject(documents).listRollbackContent(ids).build();
    writeChangeLog(collectionName, "_LOAD_DATA_", liquibaseBuilder.liquibaseLoadDataBuilder(
      UtilitiesXML.buildChangeLogId(collectionName.toUpperCase(), "_TAG_LOAD_DATA_", ConfigValues.TAG), List.of(loadData)));
  }

  @Override
  public void generateDeleteDataFile(final String fileName) throws IOException, JAXBException {
    final String collectionName = fileName.split("\\.")[0];
    final DeleteDocumentInfo deleteDocumentInfo = DeleteDocumentInfo.builder().colName(collectionName)
      .originalContent(readDocuments(fileName)).build();
    log.info("Se borraran documentos de la coleccion {}", collectionName);
    writeChangeLog(collectionName, "_DELETE_DATA_", liquibaseBuilder.liquibaseDeleteDataBuilder(
      UtilitiesXML.buildChangeLogId(collectionName.toUpperCase(), "_TAG_DELETE_DATA_", ConfigValues.TAG), List.of(deleteDocumentInfo)));
  }

  /**
   * Lee un arreglo JSON de documentos de la carpeta LoadData.
   */
  private static List<Document> readDocuments(final String fileName) throws IOException {
    UtilitiesXML.fileExist(ConfigValues.INPUT_LOAD_DATA, fileName);
    final String content = Files.readString(new File(ConfigValues.INPUT_LOAD_DATA, fileName).toPath());
    // Document.parse needs a document at the top level, so the file's array is wrapped under a
    // "documents" key and read back as a list of Documents.
    return Document.parse("{\"documents\": " + content + "}").getList("documents", Document.class);
  }

  private void writeChangeLog(final String collectionName, final String tagFile, final DatabaseChangeLog databaseChangeLog)
    throws JAXBException, IOException {
    // The master context is reloaded before the include is added, and the changelog file is
    // written only after the include is registered.
    xmlManagementImpl.reloadMasterChangelogContext();
    final File fileChangeLog = UtilitiesXML.buildChangeLogFile(collectionName, ConfigValues.OUTPUT_LOAD_DATA_FROM_JSON, tagFile, ConfigValues.TAG);
    xmlManagementImpl.addInclude(fileChangeLog.getPath());
    outputs.clear();
    outputs.add(XMLOutput.builder().databaseChangeLog(databaseChangeLog).xmlFile(fileChangeLog).build());
    xmlManagementImpl.writeDatabaseChangeLog(outputs, false);
  }
}
