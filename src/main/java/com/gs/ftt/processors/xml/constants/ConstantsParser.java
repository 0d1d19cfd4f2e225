package com.gs.ftt.processors.xml.constants;

import com.gs.ftt.configuration.LiquibaseProcessingException;

/**
 * Holds shared constants only and is never instantiated. Code matches on the string values, not on
 * the names: FK holds "IF" and INDEX_ENTRY holds "IE", so a relation tag read from the model is
 * compared against these exact texts. Several numeric constants share a value.
 * NOT_NULL_OPTION_TYPE, DEFAULT_ITEM and CERO are all 0. ORACLE_INDEX_STORAGE_TYPE and
 * ORACLE_INDEX_LOCAL_PARTITION_TYPE are both 1. A value alone therefore does not tell which of
 * them a caller meant. The Oracle partition types are strings ("1", "2", "12"), so they must be
 * compared with equals rather than ==, and "12" is a value of its own. The ERwin root element and
 * the ERwin namespace each come in two spellings, so a check that accepts only one spelling misses
 * files written with the other. The Liquibase property keys ("url", "username", "password",
 * "driver" and the rest) must match the property names exactly as they are written.
 */
public class ConstantsParser {

    /**
     * Constant representing the primary key relation.
     */
    public static final String PK = "PK";

    /**
     * Constant representing the foreign key relation.
     */
    public static final String FK = "IF";

    /**
     * Constant representing the index entry relation.
     */
    public static final String INDEX_ENTRY = "IE";

    //INDEX_PREFIX
    /**
     * Constant representing the index prefix.
     */
    public static final String INDEX_PREFIX = "IX";

    /**
     * Constant representing the alternate key relation.
     */
    public static final String ALTERNATE_KEY = "AK";

    //GET OPTION TYPE CONSTRAINT
    /**
     * Constant representing the not null option type constraint.
     */
    public static final int NOT_NULL_OPTION_TYPE = 0;

    //SQL COLUMN COMMENTS
    /**
     * Constant representing the column order reference.
     */
    public static final int COLUMN_ORDER_REF = 1000;

    //DROP INDEX
    /**
     * Constant representing the drop index attribute.
     */
    public static final String DROP_INDEX_ATTRIBUTE = "dropIndex";

    //CHANGE_SET LOAD DATA HEADER COLUMN NAMES
    /**
     * Constant representing the header attribute for load data.
     */
    public static final String HEADER_LOAD_DATA__ATTRIBUTE = "header";

    //GET CHILD RELATIONSHIPS REF ARRAY TAG FROM XML
    /**
     * Constant representing the child relationship reference array tag.
     */
    public static final String CHILD_RELATIONSHIPS_REF_ARRAY = "Child_Relationships_Ref_Array";

    //GET USER FORMATTED PHYSICAL NAME TAG FROM XML
    /**
     * Constant representing the user formatted physical name tag.
     */
    public static final String USER_FORMATTED_PHYSICAL_NAME = "User_Formatted_Physical_Name";

    //GET COMMENTS
    /**
     * Constant representing the comment tag.
     */
    public static final String COMMENT = "Comment";

    //GET ATTRIBUTES REF
    /**
     * Constant representing the attributes reference array tag.
     */
    public static final String ATTRIBUTES_ORDER_REF_ARRAY = "Attributes_Order_Ref_Array";

    //PARTITION INFORMATION
    /**
     * Constant representing the Oracle data storage type.
     */
    public static final String ORACLE_DATA_STORAGE_TYPE = "Oracle_Data_Storage_Type";

    /**
     * Constant representing the Oracle regular storage reference.
     */
    public static final String ORACLE_REGULAR_STORAGE_REF = "Oracle_Regular_Storage_Ref";

    /**
     * Constant representing the Oracle index storage reference.
     */
    public static final String ORACLE_INDEX_STORAGE_REF = "Oracle_Index_Storage_Ref";

    /**
     * Constant representing the Oracle partition type.
     */
    public static final String ORACLE_PARTITION_TYPE = "Oracle_Partition_Type";

    /**
     * Constant representing the Oracle regular storage type.
     */
    public static final byte ORACLE_REGULAR_STORAGE_TYPE = 0;

    /**
     * Constant representing the Oracle index storage type.
     */
    public static final byte ORACLE_INDEX_STORAGE_TYPE = 1;

    /**
     * Constant representing the Oracle range partition type.
     */
    public static final String ORACLE_RANGE_PARTITION_TYPE = "1";

    /**
     * Constant representing the Oracle index local partition type.
     */
    public static final byte ORACLE_INDEX_LOCAL_PARTITION_TYPE = 1;

    /**
     * Constant representing the Oracle list partition type.
     */
    public static final String ORACLE_LIST_PARTITION_TYPE = "2";

    /**
     * Constant representing the Oracle composite range list partition type.
     */
    public static final String ORACLE_COMPOSITE_RANGE_LIST_PARTITION_TYPE = "12";

    //VALUE TRUE
    /**
     * Constant representing the true value.
     */
    public static final String TRUE_VALUE = "true";

    //DEFAULT ITEM
    /**
     * Constant representing the default item value.
     */
    public static final int DEFAULT_ITEM = 0;

    /**
     * Constant representing the TBS partition identifier.
     */
    public static final String TBS_PARTITION = "TBS_PARTITION";

    //Change Sets Rollback sentences
    /**
     * Constant representing the after column identifier.
     */
    public static final String AFTER_COLUMN = "AFTER_COLUMN";

    /**
     * Counterpart of AFTER_COLUMN among the change set rollback markers. As with AFTER_COLUMN, the
     * value is the constant's own name as text.
     */
    public static final String BEFORE_COLUMN = "BEFORE_COLUMN";

    //LIQUIBASE PROPERTIES
    /**
     * Constant representing the Liquibase URL property.
     */
    public static final String LIQUIBASE_URL_PROP = "url";

    /**
     * Constant representing the Liquibase username property.
     */
    public static final String LIQUIBASE_USERNAME_PROP = "username";

    /**
     * Constant representing the Liquibase password property.
     */
    public static final String LIQUIBASE_IDENT_PROP = "password";

    /**
     * Constant representing the Liquibase driver property.
     */
    public static final String LIQUIBASE_DRIVER_PROP = "driver";

    /**
     * Constant representing the Liquibase database name property.
     */
    public static final String LIQUIBASE_DB_NAME_PROP = "dbName";

    /**
     * Constant representing the Liquibase schema name property.
     */
    public static final String LIQUIBASE_SCHEMA_NAME_PROP = "schemaName";

    /**
     * Constant representing the Liquibase account name property.
     */
    public static final String LIQUIBASE_ACCOUNT_NAME_PROP = "accountName";

    /**
     * Constant representing the Liquibase URL connect property.
     */
    public static final String LIQUIBASE_URL_CONNECT_PROP = "urlConnect";

    //ORACLE DRIVER
    /**
     * Constant representing the Oracle driver.
     */
    public static final String ORACLE_DRIVER = "OracleDriver";

    /**
     * Constant representing the MongoDB driver.
     */
    public static final String MONGODB_DRIVER = "MongoClientDriver";

    //CONTEXT BEANS
    /**
     * Constant representing the handler context bean.
     */
    public static final String CTX_HANDLER = "Handler";

    /**
     * Constant representing the CS factory context bean.
     */
    public static final String CTX_CSFACTORY = "CSFactory";

    /**
     * Constant representing the LD CS factory context bean.
     */
    public static final String CTX_LDCSFACTORY = "LDCSFactory";

    /**
     * Constant representing the DB schema DAO context bean.
     */
    public static final String CTX_DBCHEMA_DAO = "DBSchemaDao";

    /**
     * Constant representing the handler DB context bean.
     */
    public static final String CTX_HANDLER_DB = "HandlerDB";

    /**
     * Constant representing the parser context bean.
     */
    public static final String CTX_PARSER = "Parser";

    /**
     * Constant representing the load data handler context bean.
     */
    public static final String CTX_LOAD_DATA_HANDLER = "LoadDataHandler";

    /**
     * Constant representing the compile handler context bean.
     */
    public static final String CTX_COMPILE_HANDLER = "CompileHandler";

    /**
     * Constant representing the action handler context bean.
     */
    public static final String CTX_ACTION_HANDLER = "ActionHandler";
    /**
     * Constant representing the prefix for Liquibase commands.
     */
    public static final String LIQUIBASE_COMMAND_PREFIX = "LiquibaseCommand";

    //ERWIN CONSTANTS

    /**
     * Constant representing the start of the Erwin XML root element.
     */
    public static final String ERWIN_XML_START_ROOT_ELEMENT = "<ERwin";

    /**
     * Constant representing the start of the Erwin XML root element (lowercase).
     */
    public static final String ERWIN_XML_START_ROOT_ELEMENT_TO = "<erwin";

    /**
     * Constant representing the end of the Erwin XML root element.
     */
    public static final String ERWIN_XML_END_ROOT_ELEMENT = "</ERwin";

    /**
     * Constant representing the end of the Erwin XML root element (lowercase).
     */
    public static final String ERWIN_XML_END_ROOT_ELEMENT_TO = "</erwin";

    /**
     * Constant representing the Erwin XML namespace.
     */
    public static final String ERWIN_XML_NAMESPACE = "http://www.ca.com/erwin";

    /**
     * Constant representing the alternative Erwin XML namespace.
     */
    public static final String ERWIN_XML_NAMESPACE_TO = "http://www.erwin.com/dm";

    /**
     * Constant representing the default encoding.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Constant representing the default separator.
     */
    public static final String DEFAULT_SEPARATOR = ",";

    /**
     * Constant representing the value zero.
     */
    public static final int CERO = 0;

    /**
     * Constant representing the value two.
     */
    public static final int DOS = 2;

    /**
     * Constant representing a new line character.
     */
    public static final String NEW_LINE = "\n";

    /**
     * Constant representing a tab character.
     */
    public static final String TAB = "\t";

    /**
     * Constant representing the equals sign character.
     */
    public static final String CH_EQUALS = "=";

    /**
     * Constant representing a single quote character.
     */
    public static final String CH_SINGLE_QUOTE = "'";

    /**
     * Constant representing the 'where' XML element.
     */
    public static final String WHERE_XML_ELEMENT = "where";

    /**
     * Constant representing the value in 'where' clause XML element.
     */
    public static final String VALUE_WHERE_CLAUSE_XML_ELEMENT = ":value";

    /**
     * Constant representing the 'AND' identifier used in SQL-like queries.
     */
    public static final String AND_IDENTIFIER = " AND ";

    /**
     * Constant representing the Liquibase namespace.
     */
    public static final String NAMESPACE_LIQUIBASE = "http://www.liquibase.org/xml/ns/dbchangelog";

    /**
     * Constant representing the JSON file extension.
     */
    public static final String JSON_EXTENSION = ".json";

    /**
     * Constant representing the CSV file extension.
     */
    public static final String CSV_EXTENSION = ".csv";

    /**
     * Constant representing the SQL file extension.
     */
    public static final String SQL_EXTENSION = ".sql";

    /**
     * Constant representing the false value.
     */
    public static final String FALSE_VALUE = "false";

    /**
     * Prevents instantiation of this constants class.
     */
    private ConstantsParser() {
        // Throwing here, rather than only keeping the constructor private, makes creation through
        // reflection fail as well. No instance is ever needed because every member is static.
        throw new LiquibaseProcessingException("Constants class cannot be instantiated");
    }
}
