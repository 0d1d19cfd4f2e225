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
         * @param snapshotPath Ruta del snapshot.
         * @param tablespaceName Nombre de la colección.
         * @param dmlData Wrapper con la información de datos a cargar.
         * @return Objeto ChangeSet de Liquibase para MongoDB.
         */
        DatabaseChangeLog.ChangeSet changeSetLoadData(String snapshotPath, String tablespaceName, DMLDataChangeSetv2 dmlData);

        /**
         * Crea un ChangeSet para eliminar datos de una colección.
         * @param snapshotPath Ruta del snapshot.
         * @param tablespaceName Nombre de la colección.
         * @param deleteInfo Wrapper con la información de datos a eliminar.
         * @return Objeto ChangeSet de Liquibase para MongoDB.
         */
        DatabaseChangeLog.ChangeSet changeSetDeleteData(String snapshotPath, String tablespaceName, DeleteDocumentInfo deleteInfo);

        /**
         * Crea un ChangeSet que ejecuta comandos MongoDB (como `db.runCommand`).
         * @param snapshotPath Ruta del snapshot.
         * @param tablespaceName Nombre de la base de datos.
         * @param operationInfo Wrapper con los comandos a ejecutar.
         * @return Objeto ChangeSet de Liquibase para MongoDB.
         */
        DatabaseChangeLog.ChangeSet changeSetRunCommandData(String snapshotPath, String tablespaceName, OperationDocumentInfo operationInfo);

}
