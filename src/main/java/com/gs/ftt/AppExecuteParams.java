/*
 * Spring binds each application property under the app prefix to the field of the same name
 * through the setters that Lombok @Data generates. With relaxed binding, app.output-dir-tables
 * fills outputDirTables. A property that is not set leaves a String field null.
 */
package com.gs.ftt;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Carpetas y valores de configuracion del programa (application.properties, prefijo app).
 */
@Data
@Component
@ConfigurationProperties(prefix = "app")
public class AppExecuteParams {

    /**
     * Holds the archetype value as bound from configuration. AppArgs.validateArquetipo checks a
     * value like this against the allowed set.
     */
    private String liquibaseArchetype;
    private String erwinVModelNewVersionDir;
    private String outputSnapshotDir;
    private String outputSnapshotScriptsDir;
    private String outputSnapshotDumpDir;
    private String outputDirTables;
    private String outputDirTypes;
    private String outputDirUsers;
    private String outputDirGrants;
    private String outputDirRoles;
    private String outputDirDatabases;
    private String outputDirSchemas;
    private String outputDirTasks;
    private String outputDirWarehouses;
    private String outputDirSequence;
    private String outputDirTablespace;
    private String outputDirMaterialicedViews;
    private String outputDirIndex;
    private String outputDirMaster;
    private String inputDirModel;
    private String defOutputDirMaster;
    private String outputDirMasterQA;
    private String masterFileMask;
    private String inputDirHut;
    private String sqlInput;
    private String jsInput;
    private String inputLoadDataDescriptor;
    private String inputLoadData;
    private String outputLoadDataFromCSV;
    private String outputLoadDataFromJSON;
    private String tabColumsnQuery;
    private String pkColumsnQuery;
    private String allColumsnQuery;
    private String invalidObjectsQuery;
    private String allErrorsQuery;
    private String outputCompileDir;
    private String outputDirMasterScenario;
    private String outputDirMasterDba;
    private String databaseChangelogQuery;
    private String databaseChangelogQuerySf;
    /**
     * A primitive int, so it is 0 rather than null when the property is missing.
     */
    private int maxObjectsByHu;
    private String defaultIndexMongo;
    private String queryDatabasechangelogSf;
    private String pathChangelogs;
    private String inputDeplomentExecution;
}
