/*
 * Holds the run's whole configuration as public static fields, so any class can read it without
 * injection. Spring fills these once through the constructor, from command-line arguments
 * (AppArgs), execution parameters (AppExecuteParams) and Liquibase properties. initialize copies
 * the raw values, then derives SCENARIO, ROLLBACK_ONLY_TAG, the full connection URL and the
 * input-file paths, and runs argument validation last. The initialize* setters let later steps
 * overwrite single values after startup; initializeArgRbTag, for instance, changes ROLLBACK_TAG_HU
 * without re-deriving SCENARIO.
 */
package com.gs.ftt.configuration;

import com.gs.ftt.AppArgs;
import com.gs.ftt.AppExecuteParams;
import com.gs.ftt.LiquibaseProperties;
import com.gs.ftt.utils.Utilities;

import java.io.File;
import java.util.Locale;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Clase encargada de proporcionar los valores necesarios
 * para el funcionamiento de otras clases por medio de los argumentos extraidos en
 * tiempo de ejecucion y de archivos de properties disponibles en el proyecto
 * @see LiquibaseProperties
 */
@Slf4j
@Component
public class ConfigValues {

    /**
     * Set only by the constructor, not by initialize, so getArgValue and setArgValue throw
     * NullPointerException until a ConfigValues bean has been created.
     */
    private static AppArgs appArgs;
    public static String COLUMN_REGEX;
    public static String COLUMN_VALUE;
    public static String TAG;
    public static String TABLE_SPACE_TABLE;
    public static String TABLE_SPACE_INDEX;
    public static String AUTHOR;
    public static String SCHEMA;
    public static String PROFILE;
    public static String INPUT_FILE;
    public static String INPUT_FILE_RB;
    public static String LOAD_DATA_TYPE_SQL;
    public static String ACTION;
    public static String ROLLBACK_TAG_HU;
    public static String OLD_FILE;
    public static String NEW_FILE;
    public static String SCENARIO;
    public static String FORMATTER_SQL;
    public static String INPUT_TYPE;
    public static String END_DELIMITER;
    public static String END_DELIMITER_RB;
    public static String EXECUTION_MODE;
    /**
     * Null until initialize runs; afterwards it is true unless the ROLLBACK_ONLY_TAG argument is
     * the word false, in any letter case.
     */
    public static Boolean ROLLBACK_ONLY_TAG;

    public static String OUTPUT_DIR_TABLES;
    public static String OUTPUT_DIR_USERS;
    public static String OUTPUT_DIR_GRANTS;
    public static String OUTPUT_DIR_ROLES;
    public static String OUTPUT_DIR_DATABASES;
    public static String OUTPUT_DIR_SCHEMAS;
    public static String OUTPUT_DIR_TASK;
    public static String OUTPUT_DIR_WAREHOUSE;
    public static String OUTPUT_DIR_SEQUENCE;
    public static String OUTPUT_DIR_TABLESPACE;
    public static String OUTPUT_DIR_MATERILIZED_VIEW;
    public static String OUTPUT_DIR_INDEX;
    public static String OUTPUT_DIR_TYPES;
    public static String OUTPUT_DIR_MASTER;
    public static String INPUT_DIR_MODEL;
    public static String DEF_OUTPUT_DIR_MASTER;
    public static String MASTER_FILE_MASK;
    public static String INPUT_DIR_HUT;
    public static String SQL_INPUT;
    public static String INPUT_LOAD_DATA_DESCRIPTOR;
    public static String INPUT_LOAD_DATA;
    public static String OUTPUT_LOAD_DATA_FROM_CSV;
    public static String OUTPUT_LOAD_DATA_FROM_JSON;
    public static String TAB_COLUMNS_QUERY;
    public static String PK_COLUMNS_QUERY;
    public static String ALL_COLUMNS_QUERY;
    public static String INVALID_OBJECTS_QUERY;
    public static String ALL_ERRORS_QUERY;
    public static String OUTPUT_COMPILE_DIR;

    public static String OUTPUT_DIR_MASTER_SCENARIO;
    public static String OUTPUT_DIR_MASTER_DBA;
    public static String DEF_OUTPUT_DIR_MASTER_QA;
    public static String DATABASE_CHANGELOG_QUERY;
    public static String DATABASE_CHANGELOG_QUERY_SF;
    /**
     * Primitive, so it reads 0 rather than null before initialize has run.
     */
    public static int MAX_OBJECTS_BY_HU;

    public static String JS_INPUT;

    /**
     * Set by the SQL and JS input branches of initialize, and overwritten by
     * initializeNameObjectToDeploy.
     */
    public static String PATH_INPUT_FILE;
    public static String TARGET_LOAD_DATA_DIR;
    public static boolean IS_DATA_TBS_FROM_MODEL;
    public static boolean IS_INDEX_TBS_FROM_MODEL;
    public static boolean IS_SCHEMA_FROM_MODEL;

    public static String SQL_CONTENT;
    public static String DEFAULT_INDEX_MONGO;
    public static String QUERY_SF_DATABASECHANGELOG;
    public static String PATH_QA_SCENARIO;
    public static String PATH_SCH_SCENARIO;
    public static String PATH_DBA_SCENARIO;
    public static String PATH_CHANGELOGS;
    public static String LB_PROPERTY_URL;
    public static String LB_PROPERTY_USERNAME;
    public static String LB_PROPERTY_PWD;
    public static String LB_PROPERTY_DRIVER;
    public static String LB_PROPERTY_DBNAME;
    public static String LB_PROPERTY_DBNAME_OBJECTS;

    public static String OUTPUT_SNAPSHOT;
    public static String OUTPUT_SNAPSHOT_DUMP;
    public static String OUTPUT_SNAPSHOT_SCRIPT;
    public static String SNAPSHOT_ID;
    public static String ERWIN_MODEL_NEW_VERSION_PATH;
    public static String APPLY_CHANGES;
    public static String URL_FULL_DB;

    /**
     * Reads live from the stored AppArgs, so it sees setArgValue writes that the static copies
     * made by initialize do not.
     */
    public static String getArgValue(String key) {

        return appArgs.getArgValue(key);
    }

    /**
     * Changes only the stored AppArgs; static fields such as TAG or SCHEMA keep their earlier
     * copies unless initialize runs again.
     */
    public static void setArgValue(String key, String value) {

        appArgs.setArgValue(key, value);
    }

    /**
     * These defaults apply at class load. initialize never resets them, so values set through the
     * initialize* setters survive a second initialize call.
     */
    public static boolean FLAG_DELETE = Boolean.FALSE;
    public static String TYPE_ARCHETYPE;

    public static String INPUT_DEPLOYMENT_EXECUTION;
    public static String PATH_INPUT_FILE_EXECUTION;
    /**
     * Turned on by initialize when a JSON input yields a non-empty execution path; initialize
     * never turns it off again.
     */
    public static boolean FLAG_COMMAND_CMD = Boolean.FALSE;
    /**
     * Starts TRUE and changes only through initializeReprocessingEnabled.
     */
    public static boolean IS_REPROCESSING_ENABLED = Boolean.TRUE;
    public static boolean FIRST_EXECUTION_EXISTED = Boolean.FALSE;

    /**
     * Spring calls this when it creates the bean. It stores the AppArgs for the static accessors
     * before delegating to initialize.
     */
    public ConfigValues(AppArgs appArgs, AppExecuteParams appExecuteParams, LiquibaseProperties liquibaseProperties) {
        ConfigValues.appArgs = appArgs;
        initialize(appArgs, appExecuteParams, liquibaseProperties);
    }

    /**
     * Order matters here. Plain values are copied before the derivations that read them:
     * OUTPUT_COMPILE_DIR before TARGET_LOAD_DATA_DIR, and SQL_INPUT, JS_INPUT and
     * INPUT_DEPLOYMENT_EXECUTION before the input paths. appArgs.validate runs only after every
     * field is set. A repeated call overwrites each field assigned here and leaves all others as
     * they were.
     */
    public static void initialize(AppArgs appArgs, AppExecuteParams appExecuteParams, LiquibaseProperties liquibaseProperties) {

        TYPE_ARCHETYPE = appExecuteParams.getLiquibaseArchetype();
        appArgs.validateArquetipo(TYPE_ARCHETYPE);

        COLUMN_REGEX = appArgs.getArgValue("COLUMN_UPDATE");
        COLUMN_VALUE = appArgs.getArgValue("COLUMN_VALUE");
        TAG = appArgs.getArgValue("TAG_HU");
        TABLE_SPACE_TABLE = appArgs.getArgValue("DATA_TBSPACE");
        TABLE_SPACE_INDEX = appArgs.getArgValue("INDEX_TBSPACE");
        AUTHOR = appArgs.getArgValue("AUTHOR");
        SCHEMA = appArgs.getArgValue("SCHEMA");
        PROFILE = appArgs.getArgValue("PROFILE");
        INPUT_FILE = appArgs.getArgValue("INPUT_FILE");
        INPUT_FILE_RB = appArgs.getArgValue("INPUT_FILE_RB");
        LOAD_DATA_TYPE_SQL = appArgs.getArgValue("LOAD_TYPE");
        ACTION = appArgs.getArgValue("ACTION");
        ROLLBACK_TAG_HU = appArgs.getArgValue("ROLLBACK_TAG_HU");
        OLD_FILE = appArgs.getArgValue("OLD_FILE");
        NEW_FILE = appArgs.getArgValue("NEW_FILE");
        INPUT_TYPE = appArgs.getArgValue("INPUT_TYPE");
        FORMATTER_SQL = appArgs.getArgValue("FORMATTER_SQL");
        END_DELIMITER = appArgs.getArgValue("END_DELIMITER");
        END_DELIMITER_RB = appArgs.getArgValue("END_DELIMITER_RB");
        EXECUTION_MODE = appArgs.getArgValue("EXECUTION_MODE");
        APPLY_CHANGES = appArgs.getArgValue("APPLY_CHANGES");
        // An absent argument gives TRUE and 'false' in any case gives false; any other text, such
        // as 'no' or '0', also gives true.
        ROLLBACK_ONLY_TAG = Optional.ofNullable(appArgs.getArgValue("ROLLBACK_ONLY_TAG")).map(e -> !e.equalsIgnoreCase("false")).orElse(Boolean.TRUE);
        SNAPSHOT_ID = appArgs.getArgValue("SNAPSHOT_ID");

        ERWIN_MODEL_NEW_VERSION_PATH = appExecuteParams.getErwinVModelNewVersionDir();


        OUTPUT_SNAPSHOT = appExecuteParams.getOutputSnapshotDir();
        OUTPUT_SNAPSHOT_SCRIPT = appExecuteParams.getOutputSnapshotScriptsDir();
        OUTPUT_SNAPSHOT_DUMP = appExecuteParams.getOutputSnapshotDumpDir();


        // With a rollback tag, an explicit SCENARIO wins; otherwise the profile decides: SCH gives
        // schema, DBA gives init, and anything else gives the SCENARIO argument, which is null on
        // that path. Without a rollback tag, SCENARIO is used if given, else TAG_HU, so TAG_HU=T1
        // with no SCENARIO yields T1.
        SCENARIO = Optional.ofNullable(appArgs.getArgValue("ROLLBACK_TAG_HU"))
                .map(tagValue -> {
                    String scenarioArg = appArgs.getArgValue("SCENARIO");
                    String profile = appArgs.getArgValue("PROFILE");
                    // PROFILE must be present whenever ROLLBACK_TAG_HU is given without SCENARIO,
                    // because toUpperCase is called on it.
                    return scenarioArg == null ? switch (profile.toUpperCase()) {
                        case "SCH" -> "schema";
                        case "DBA" -> "init";
                        case "QA" -> appArgs.getArgValue("SCENARIO");
                        default -> appArgs.getArgValue("SCENARIO");
                    } : scenarioArg;
                })
                .orElseGet(() -> {
                    String scenarioArg = appArgs.getArgValue("SCENARIO");
                    if (scenarioArg == null) {
                        return appArgs.getArgValue("TAG_HU");
                    }
                    return scenarioArg;
                });


        OUTPUT_DIR_TABLES = appExecuteParams.getOutputDirTables();
        OUTPUT_DIR_TYPES = appExecuteParams.getOutputDirTypes();
        OUTPUT_DIR_USERS = appExecuteParams.getOutputDirUsers();
        OUTPUT_DIR_GRANTS = appExecuteParams.getOutputDirGrants();
        OUTPUT_DIR_ROLES = appExecuteParams.getOutputDirRoles();
        OUTPUT_DIR_DATABASES = appExecuteParams.getOutputDirDatabases();
        OUTPUT_DIR_SCHEMAS = appExecuteParams.getOutputDirSchemas();
        OUTPUT_DIR_TASK = appExecuteParams.getOutputDirTasks();
        OUTPUT_DIR_WAREHOUSE = appExecuteParams.getOutputDirWarehouses();
        OUTPUT_DIR_SEQUENCE = appExecuteParams.getOutputDirSequence();
        OUTPUT_DIR_TABLESPACE = appExecuteParams.getOutputDirTablespace();
        OUTPUT_DIR_MATERILIZED_VIEW = appExecuteParams.getOutputDirMaterialicedViews();
        OUTPUT_DIR_INDEX = appExecuteParams.getOutputDirIndex();
        OUTPUT_DIR_MASTER = appExecuteParams.getOutputDirMaster();
        INPUT_DIR_MODEL = appExecuteParams.getInputDirModel();
        DEF_OUTPUT_DIR_MASTER = appExecuteParams.getDefOutputDirMaster();
        DEF_OUTPUT_DIR_MASTER_QA = appExecuteParams.getOutputDirMasterQA();
        MASTER_FILE_MASK = appExecuteParams.getMasterFileMask();
        INPUT_DIR_HUT = appExecuteParams.getInputDirHut();
        SQL_INPUT = appExecuteParams.getSqlInput();

        JS_INPUT = appExecuteParams.getJsInput();

        INPUT_LOAD_DATA_DESCRIPTOR = appExecuteParams.getInputLoadDataDescriptor();
        INPUT_LOAD_DATA = appExecuteParams.getInputLoadData();
        OUTPUT_LOAD_DATA_FROM_CSV = appExecuteParams.getOutputLoadDataFromCSV();
        OUTPUT_LOAD_DATA_FROM_JSON = appExecuteParams.getOutputLoadDataFromJSON();
        TAB_COLUMNS_QUERY = appExecuteParams.getTabColumsnQuery();
        PK_COLUMNS_QUERY = appExecuteParams.getPkColumsnQuery();
        ALL_COLUMNS_QUERY = appExecuteParams.getAllColumsnQuery();
        INVALID_OBJECTS_QUERY = appExecuteParams.getInvalidObjectsQuery();
        ALL_ERRORS_QUERY = appExecuteParams.getAllErrorsQuery();
        OUTPUT_COMPILE_DIR = appExecuteParams.getOutputCompileDir();

        OUTPUT_DIR_MASTER_SCENARIO = appExecuteParams.getOutputDirMasterScenario();
        OUTPUT_DIR_MASTER_DBA = appExecuteParams.getOutputDirMasterDba();
        DATABASE_CHANGELOG_QUERY = appExecuteParams.getDatabaseChangelogQuery();
        DATABASE_CHANGELOG_QUERY_SF = appExecuteParams.getDatabaseChangelogQuerySf();
        MAX_OBJECTS_BY_HU = appExecuteParams.getMaxObjectsByHu();
        DEFAULT_INDEX_MONGO = appExecuteParams.getDefaultIndexMongo();
        QUERY_SF_DATABASECHANGELOG = appExecuteParams.getQueryDatabasechangelogSf();
        PATH_CHANGELOGS = appExecuteParams.getPathChangelogs();
        INPUT_DEPLOYMENT_EXECUTION = appExecuteParams.getInputDeplomentExecution();

        LB_PROPERTY_USERNAME = liquibaseProperties.getLiquibaseProperty("username");
        LB_PROPERTY_PWD = liquibaseProperties.getLiquibaseProperty("password");
        LB_PROPERTY_DRIVER = liquibaseProperties.getLiquibaseProperty("driver");
        LB_PROPERTY_URL = liquibaseProperties.getLiquibaseProperty("url");

        // The full URL is built only when both the url and the driver properties exist. Otherwise
        // URL_FULL_DB keeps its previous value, which is null on the first run.
        if (LB_PROPERTY_URL != null && LB_PROPERTY_DRIVER != null) {
            URL_FULL_DB = Utilities.generateMongoDBUrl(LB_PROPERTY_URL, LB_PROPERTY_USERNAME, LB_PROPERTY_PWD);
            log.info("");
            // The full URL carries the credentials, so only the base URL is logged
            log.info("Connecting to " + LB_PROPERTY_URL);
            log.info("");
        }

        // Joins the compile directory and the tag with the platform separator, so out and T1 give
        // out/T1 on Unix. With no TAG the field is left untouched.
        if (TAG != null) {
            TARGET_LOAD_DATA_DIR = OUTPUT_COMPILE_DIR.concat(File.separator).concat(TAG);
        }

        // The type is upper-cased with Locale.ROOT, so sql, Sql and SQL all match whatever the
        // default locale is. Types other than SQL, JSON and JS set no path at all.
        if (INPUT_TYPE != null && INPUT_FILE != null) {

            if ("SQL".equals(INPUT_TYPE.toUpperCase(Locale.ROOT))) {

                // Besides the path, the SQL branch reads the file's contents into SQL_CONTENT
                // during startup.
                PATH_INPUT_FILE = Utilities.sanitizedPath(SQL_INPUT.concat(File.separator).concat(INPUT_FILE));
                SQL_CONTENT = Utilities.getSqlContent(PATH_INPUT_FILE);
            } else if ("JSON".equals(INPUT_TYPE.toUpperCase(Locale.ROOT))) {

                PATH_INPUT_FILE_EXECUTION = Utilities.sanitizedPath(INPUT_DEPLOYMENT_EXECUTION.concat(File.separator).concat(INPUT_FILE));
                // An empty sanitized path leaves FLAG_COMMAND_CMD at its previous value.
                if (!PATH_INPUT_FILE_EXECUTION.isEmpty()) {
                    initializeFlagCMDSync(true); // Se habilita el flag de ejecucion por comando
                }
            } else if ("JS".equals(INPUT_TYPE.toUpperCase(Locale.ROOT))) {

                PATH_INPUT_FILE = JS_INPUT.concat(File.separator).concat(INPUT_FILE);

            }
        }
        // The tablespace and schema source flags are copied from AppArgs after input handling,
        // independently of the input type.
        IS_DATA_TBS_FROM_MODEL = appArgs.isDataTbsFromModel();

        IS_INDEX_TBS_FROM_MODEL = appArgs.isIndexTbsFromModel();

        IS_SCHEMA_FROM_MODEL = appArgs.isSchemaFromModel();

        // Argument validation runs last, after all static fields have been assigned from the same
        // AppArgs.
        appArgs.validate();

    }

    /**
     * This setter and the ones below record values that initialize never fills, such as scenario
     * paths and database names, or they overwrite single fields once startup is over.
     */
    public static void initializePathQa(String pathQA) {
        PATH_QA_SCENARIO = pathQA;
    }

    public static void initializePathSCH(String pathSHC) {
        PATH_SCH_SCENARIO = pathSHC;
    }

    public static void initializePathDba(String pathDBA) {
        PATH_DBA_SCENARIO = pathDBA;
    }

    public static void initializeDbName(String dbName) {
        LB_PROPERTY_DBNAME = dbName;
    }

    public static void initializeDBNameForObjects(String dbName) {
        LB_PROPERTY_DBNAME_OBJECTS = dbName;
    }

    /**
     * Replaces ROLLBACK_TAG_HU only; SCENARIO, which initialize derived from it, is not
     * recomputed.
     */
    public static void initializeArgRbTag(String tag) {
        ROLLBACK_TAG_HU = tag;
    }

    /**
     * Points both INPUT_FILE and PATH_INPUT_FILE at the object and derives the old/new file pair.
     * Every '.xml' is removed and '_old.xml' appended, so 'obj.xml' gives OLD_FILE 'obj_old.xml'
     * and NEW_FILE 'obj.xml'. A null argument throws NullPointerException at replace.
     */
    public static void initializeNameObjectToDeploy(String objectToDeploy) {
        PATH_INPUT_FILE = objectToDeploy;
        INPUT_FILE = objectToDeploy;
        initializeOldFile(objectToDeploy.replace(".xml", "").trim().concat("_old.xml"));
        initializeNewFile(objectToDeploy);
        log.info("");

    }

    public static void initializeFlagCMDSync(boolean isCommandSync) {
        FLAG_COMMAND_CMD = isCommandSync;
    }

    public static void initializeOldFile(String value) {
        OLD_FILE = value;
    }

    public static void initializeNewFile(String value) {
        NEW_FILE = value;
    }

    /**
     * Overrides the TRUE default; nothing in initialize resets it.
     */
    public static void initializeReprocessingEnabled(boolean enabled) {
        IS_REPROCESSING_ENABLED = enabled;
    }

    /**
     * Like the other flag setters, its value persists across later initialize calls.
     */
    public static void initializeFirstExecution(boolean firstExecution) {
        FIRST_EXECUTION_EXISTED = firstExecution;
    }

}
