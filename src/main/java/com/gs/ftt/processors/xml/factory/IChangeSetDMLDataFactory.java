package com.gs.ftt.processors.xml.factory;

import com.gs.ftt.dto.DeleteDocumentInfo;
import com.gs.ftt.dto.mongo.DMLDataChangeSetv2;
import com.gs.ftt.dto.mongo.OperationDocumentInfo;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;

/**
 * Interfaz principal para la creación de ChangeSets de MongoDB
 * relacionados con operaciones de carga de datos y manipulación.
 */
public interface IChangeSetDMLDataFactory {

        /**
         * Crea un ChangeSet para cargar datos en una colección.
         * @param author Autor del changeSet.
         * @param tag Tag de la HU.
         * @param dmlData Wrapper con la información de datos a cargar.
         * @return Objeto ChangeSet de Liquibase para MongoDB.
         */
        DatabaseChangeLog.ChangeSet changeSetLoadData(String author, String tag, DMLDataChangeSetv2 dmlData);

        /**
         * Crea un ChangeSet para eliminar datos de una colección.
         * @param author Autor del changeSet.
         * @param tag Tag de la HU.
         * @param deleteInfo Wrapper con la información de datos a eliminar.
         * @return Objeto ChangeSet de Liquibase para MongoDB.
         */
        DatabaseChangeLog.ChangeSet changeSetDeleteData(String author, String tag, DeleteDocumentInfo deleteInfo);

        /**
         * Crea un ChangeSet que ejecuta comandos MongoDB (como `db.runCommand`).
         * @param author Autor del changeSet.
         * @param tag Tag de la HU.
         * @param operationInfo Wrapper con los comandos a ejecutar.
         * @return Objeto ChangeSet de Liquibase para MongoDB.
         */
        DatabaseChangeLog.ChangeSet changeSetRunCommandData(String author, String tag, OperationDocumentInfo operationInfo);

}
