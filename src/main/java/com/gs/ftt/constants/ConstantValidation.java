/*
 * Collects the argument keys, action names, profile and archetype values, yes/no answers and SQL
 * keyword fragments as String constants, plus immutable Sets that list the keys each action
 * requires. Every set is built with Set.of when the class initialises, so it is unmodifiable,
 * holds no null and would stop class loading with IllegalArgumentException if an element were
 * repeated. Set.of gives no iteration order, so code reading a set should not expect its elements
 * in the order written. Matching against these values with contains or equals is case-sensitive.
 */
package com.gs.ftt.constants;

import java.util.Set;

public final class ConstantValidation {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ConstantValidation(){
        super();
    }

    /**
     * Each string below is the text of an argument key, which may differ from the constant's name,
     * as with ARG_TAG_VERSION holding "TAG_HU".
     */
    public static final String ARG_ACTION = "ACTION";

    public static final String ARG_INPUT_TYPE = "INPUT_TYPE";

    public static final String ARG_SCHEMA = "SCHEMA";

    public static final String ARG_INPUT_FILE = "INPUT_FILE";

    public static final String ARG_INPUT_FILE_RB = "INPUT_FILE_RB";

    public static final String ARG_END_DELIMITER = "END_DELIMITER";

    public static final String ARG_END_DELIMITER_RB = "END_DELIMITER_RB";

    public static final String ARG_EXECUTION_MODE = "EXECUTION_MODE";

    public static final String ARG_OLD_FILE = "OLD_FILE";

    public static final String ARG_NEW_FILE = "NEW_FILE";

    /**
     * Holds "LOAD_TYPE", not the text of its own name, so any lookup by this key uses that shorter
     * string.
     */
    public static final String ARG_LOAD_DATA_TYPE_SQL = "LOAD_TYPE";

    public static final String ARG_DATA_TABLESPACE = "DATA_TBSPACE";

    public static final String ARG_INDEX_TABLESPACE  = "INDEX_TBSPACE";

    public static final String ARG_TAG_VERSION = "TAG_HU";

    public static final String ARG_AUTHOR = "AUTHOR";

    public static final String ARG_OUTPUT_DIR_TABLES = "OUTPUT_DIR_TABLES";

    public static final String ARG_OUTPUT_DIR_INDEX = "OUTPUT_DIR_INDEX";

    public static final String ARG_OUTPUT_DIR_MASTERCHL = "OUTPUT_DIR_MASTERCHL";

    public static final String ARG_INPUT_DIR_MODEL = "INPUT_DIR_MODEL";

    public static final String ARG_MODEL_FILE = "MODEL_FILE";

    public static final String ARG_TBS_FROM_MODEL = "TBS_FROM_MODEL";

    public static final String ARG_PROFILE = "PROFILE";

    /**
     * The key texts here are "COLUMN_UPDATE" and "COLUMN_VALUE"; the constant names do not spell
     * them.
     */
    public static final String ARG_REGEX_COLUMN = "COLUMN_UPDATE";

    public static final String ARG_VALUE_COLUMN = "COLUMN_VALUE";

    public static final String ARG_SCENARIO = "SCENARIO";

    /**
     * Lower case, unlike the keys around it, so an exact equals against "SCHEMA" is false.
     */
    public static final String DEFAULT_SCENARIO = "schema";

    public static final String ARG_ROLLBACK_COUNT = "ROLLBACK_COUNT";

    public static final String ARG_ROLLBACK_ONLY_TAG = "ROLLBACK_ONLY_TAG";

    public static final String XML_TYPE = "XML";

    public static final String SQL_TYPE = "SQL";

    public static final String JS_TYPE ="JS";

    public static final String FORMATTER_TYPE ="FORMATTER";

    public static final String UPDATE_TYPE ="UPDATE";

    /**
     * Joined with UPDATE_TYPE it gives "LIQUIBASE_" + "UPDATE" = "LIQUIBASE_UPDATE", the same text
     * as ACTION_LB_UPDATE; ACTION_LB_ROLLBACK and ACTION_LB_STATUS start with this prefix too.
     */
    public static final String LIQUIBASE_COMMAND_PREFIX = "LIQUIBASE_";

     /* Definition of all the arguments for all actions*/
    //Arguments required to build the 'Create tablespace statement depending on the definition of tablespace
    public static final Set<String> ARGS_REQUIRED_TO_TBS = Set.of(ARG_DATA_TABLESPACE, ARG_INDEX_TABLESPACE);

    /**
     * Holds the same four keys as ARGS_REQUIRED_FULL_MAJOR_ACTION, so the two sets are equal by
     * Set.equals.
     */
    public static final Set<String> ARGS_REQUIRED_MAJOR_ACTION = Set.of(ARG_INPUT_FILE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_PROFILE);

    public static final String ARCHITECT_ARCHETYPE = "arquitecto";

    public static final String ARCHETYPE_DEVELOPMENT = "desarrollador";

    public static final String ARCHETYPE_QA = "qa";

    //This set will be used to validate that the archetype introduced by the user is the correct one
    public static final Set<String> ARGS_ARCHETYPES = Set.of(ARCHITECT_ARCHETYPE, ARCHETYPE_DEVELOPMENT, ARCHETYPE_QA);

    public static final Set<String> ARGS_REQUIRED_FULL_MAJOR_ACTION = Set.of(ARG_INPUT_FILE, ARG_AUTHOR,  ARG_TAG_VERSION, ARG_PROFILE);


    /**
     * The compile sets leave out ARG_INPUT_FILE, unlike the major and load sets; both compile sets
     * hold the same three keys.
     */
    public static final Set<String> ARGS_REQUIRED_COMPILE_ACTION = Set.of(ARG_AUTHOR,ARG_TAG_VERSION,  ARG_PROFILE);

    public static final Set<String> ARGS_REQUIRED_FULL_COMPILE_ACTION = Set.of(ARG_AUTHOR, ARG_TAG_VERSION, ARG_PROFILE);

    public static final Set<String> ARGS_REQUIRED_LOAD_DATA_ACTION = Set.of(ARG_INPUT_FILE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_PROFILE);

    /**
     * Differs from ARGS_REQUIRED_LOAD_DATA_ACTION only by ARG_INPUT_FILE_RB, giving five keys
     * against four.
     */
    public static final Set<String> ARGS_REQUIRED_LOAD_DATA_ACTION_SQL = Set.of(ARG_INPUT_FILE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_PROFILE, ARG_INPUT_FILE_RB);

    public static final Set<String> ARGS_REQUIRED_FULL_LOAD_DATA_ACTION = Set.of(ARG_INPUT_FILE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_PROFILE);

    /**
     * Patch sets take ARG_OLD_FILE and ARG_NEW_FILE in place of ARG_INPUT_FILE.
     */
    public static final Set<String> ARGS_REQUIRED_PATCH_ACTION = Set.of(ARG_OLD_FILE, ARG_NEW_FILE, ARG_AUTHOR,ARG_TAG_VERSION, ARG_PROFILE);

    public static final Set<String> ARGS_REQUIRED_FULL_PATCH_ACTION = Set.of(ARG_OLD_FILE, ARG_NEW_FILE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_PROFILE);

    public static final String ACTION_MAJOR = "MAJOR";

    /**
     * Same text "MIGRATE" as ACTION_MIGRATE further down, so either constant matches the same
     * action string.
     */
    public static final String ACTION_MIGRATION = "MIGRATE";

    public static final String ACTION_PATCH = "PATCH";

    public static final String ACTION_LOAD_DATA = "LOAD_DATA";

    public static final String ACTION_DELETE_DATA = "DELETE_DATA";

    public static final String ACTION_FULL_LOAD_DATA = "FULL_LOAD_DATA";

    public static final String ACTION_FULL_DELETE_DATA = "FULL_DELETE_DATA";

    public static final String ACTION_COMPILE = "COMPILE";

    public static final String ACTION_FULL_COMPILE = "FULL_COMPILE";

    public static final String ACTION_FULL_PATCH = "FULL_PATCH";

    public static final String ACTION_FULL_MAJOR = "FULL_MAJOR";

    public static final String ACTION_INTEGRATION = "INTEGRATION";

    /* Profile namings*/
    public static final String PROFILE_DBA = "DBA";

    public static final String PROFILE_SCHEMA = "SCH";

    public static final String PROFILE_QA = "QA";

    /* For confirmation of variables*/
    public static final Set<String> CONFIRMATION_YES = Set.of("SI", "S");
    /**
     * Both sets hold only upper-case answers and share no element, so an answer such as "si"
     * matches neither unless upper-cased first, and no answer can be in both.
     */
    public static final Set<String> CONFIRMATION_NO = Set.of("NO", "N");

    /* General constants*/
    public static final String PARTITION_MAXVALUE = "MAXVALUE";

    public static final String PARTITION_VARCHAR2_TYPE = "VARCHAR2";

    public static final String PARTITION_CHAR_TYPE = "CHAR";

    /**
     * Spaces on both sides let this sit between two words; PARTITION_SELECTOR and
     * SUBPARTITION_SELECTOR carry only a trailing space, so they add none before themselves.
     */
    public static final String PARTITION_LOCAL_SELECTOR = " LOCAL ";

    public static final String PARTITION_TYPE = " PARTITION BY ";

    public static final String SUBPARTITION_TYPE = " SUBPARTITION BY ";

    public static final String PARTITION_SELECTOR = "PARTITION ";

    public static final String SUBPARTITION_SELECTOR = "SUBPARTITION ";

    public static final String PARTITION_TBS_SELECTOR = " TABLESPACE ";

    public static final String PARTITION_VALUE_SELECTOR = " VALUES ";

    /**
     * PARTITION_VALUE_SELECTOR + PARTITION_LESSTHAN_SELECTOR gives " VALUES LESS THAN ".
     */
    public static final String PARTITION_LESSTHAN_SELECTOR = "LESS THAN ";

    /**
     * These fragments carry their own spaces, so ALTER_TABLE_SELECTOR + "T" +
     * DROP_CONSTRAINT_SELECTOR + "C" + KEEP_INDEX_SELECTOR gives "ALTER TABLE T DROP CONSTRAINT C
     * KEEP INDEX".
     */
    public static final String ALTER_TABLE_SELECTOR = "ALTER TABLE ";

    public static final String DROP_CONSTRAINT_SELECTOR = " DROP CONSTRAINT ";

    public static final String KEEP_INDEX_SELECTOR = " KEEP INDEX";

    public static final String ALTER_OBJ_SELECTOR = "ALTER ";

    public static final String COMPILE_OBJ_SELECTOR = "COMPILE";

    public static final String REBUILD_OBJ_SELECTOR = "REBUILD";

    public static final String BODY_IDENTIFIER = "BODY";

    public static final String SPACE = " ";

    /**
     * If passed to String.split this acts as a plain character, since ';' has no regex meaning.
     */
    public static final String SPLIT_STATEMENT = ";";

    /*Constants related to the major cases*/
    public static final String ARG_ROLLBACK_TAG_HU = "ROLLBACK_TAG_HU";

    public static final String ARG_FORMATTER_SQL = "FORMATTER_SQL";


    /*Definition of the arguments required per action*/
    //First, the definition of the MAJOR action/or Base line
    public static final Set<String> ARGS_REQUIRED_ACTION_SQL_MAJOR = Set.of(ARG_INPUT_TYPE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_INPUT_FILE, ARG_PROFILE);

    /**
     * The JS variant adds ARG_SCENARIO to the five SQL major keys.
     */
    public static final Set<String> ARGS_REQUIRED_ACTION_JS_MAJOR = Set.of(ARG_INPUT_TYPE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_INPUT_FILE, ARG_PROFILE, ARG_SCENARIO);

    /**
     * Adds ARG_ROLLBACK_TAG_HU to the SQL major keys; ARGS_REQUIRED_ACTION_TEST_PATCH holds the
     * same six.
     */
    public static final Set<String> ARGS_REQUIRED_ACTION_SQL_PATCH = Set.of(ARG_INPUT_TYPE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_INPUT_FILE, ARG_PROFILE, ARG_ROLLBACK_TAG_HU);

    /**
     * Needs no author or input file, unlike the SQL and JS sets, but does need ARG_FORMATTER_SQL.
     */
    public static final Set<String> ARGS_REQUIRED_ACTION_INTEGRATION = Set.of(ARG_TAG_VERSION, ARG_PROFILE, ARG_SCENARIO, ARG_FORMATTER_SQL);

    public static final String ACTION_MIGRATE = "MIGRATE";
    /**
     * Same five keys as ARGS_REQUIRED_ACTION_SQL_MAJOR and ARGS_REQUIRED_ACTION_TEST.
     */
    public static final Set<String> ARGS_REQUIRED_ACTION_MIGRATE = Set.of(ARG_INPUT_TYPE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_INPUT_FILE, ARG_PROFILE);

    public static final String ACTION_LB_UPDATE = "LIQUIBASE_UPDATE";
    /**
     * The Liquibase update and status sets need only ARG_PROFILE; rollback also needs
     * ARG_ROLLBACK_TAG_HU.
     */
    public static final Set<String> ARGS_REQUIRED_ACTION_LB_UPDATE = Set.of(ARG_PROFILE);

    public static final String ACTION_LB_ROLLBACK = "LIQUIBASE_ROLLBACK";
    public static final Set<String> ARGS_REQUIRED_ACTION_LB_ROLLBACK = Set.of(ARG_PROFILE, ARG_ROLLBACK_TAG_HU);

    public static final String ACTION_FORMATTER = "FORMATTER";
    public static final Set<String> ARGS_REQUIRED_ACTION_FORMATTER = Set.of(ARG_TAG_VERSION, ARG_PROFILE);

    public static final String ACTION_LB_STATUS = "LIQUIBASE_STATUS";
    public static final Set<String> ARGS_REQUIRED_ACTION_LB_STATUS = Set.of(ARG_PROFILE);

    public static final String ACTION_ROLLBACK_INTEGRATION = "ROLLBACK_INTEGRATION";
    public static final Set<String> ARGS_REQUIRED_ACTION_ROLLBACK_INTEGRATION = Set.of(ARG_PROFILE);


    public static final String ACTION_SYNC = "SYNC_DB";
    /**
     * The only required-argument set here that lists ARG_ACTION itself among its keys.
     */
    public static final Set<String> ARGS_REQUIRED_ACTION_SYNC = Set.of(ARG_INPUT_TYPE, ARG_ACTION, ARG_AUTHOR, ARG_TAG_VERSION, ARG_INPUT_FILE, ARG_PROFILE);

    public static final String ACTION_TEST = "TEST";
    public static final Set<String> ARGS_REQUIRED_ACTION_TEST = Set.of(ARG_INPUT_TYPE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_INPUT_FILE, ARG_PROFILE);

    public static final String ACTION_TEST_PATCH = "TEST_PATCH";
    public static final Set<String> ARGS_REQUIRED_ACTION_TEST_PATCH = Set.of(ARG_INPUT_TYPE, ARG_AUTHOR, ARG_TAG_VERSION, ARG_INPUT_FILE, ARG_PROFILE, ARG_ROLLBACK_TAG_HU);

    /**
     * The four load and delete data actions; membership is an exact string match, so "LOAD_DATA"
     * is in it but "load_data" is not.
     */
    public static final Set<String> ACTIONS_WITH_LABELS = Set.of(ACTION_DELETE_DATA, ACTION_FULL_DELETE_DATA, ACTION_FULL_LOAD_DATA, ACTION_LOAD_DATA);

    public static final String ARG_SNAPSHOT_ID = "SNAPSHOT_ID";

    /**
     * Needs profile, scenario and ARG_SNAPSHOT_ID, with no author or tag.
     */
    public static final Set<String> ARGS_REQUIRED_ACTION_SNAPSHOT = Set.of(ARG_PROFILE, ARG_SCENARIO, ARG_SNAPSHOT_ID);

    public static final String ACTION_SNAPSHOT = "SNAPSHOT";

    public static final String ARG_APPLY_CHANGES = "APPLY_CHANGES";

}
