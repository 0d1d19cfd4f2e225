/*
 * Defines the string fragments used to name change tags, file identifiers and changeSet
 * identifiers, grouped by prefix: values starting "_TAG_", values starting "_ID_" and shorter
 * values with neither. Nearly every value starts and ends with an underscore, so placing one
 * between two other parts keeps them separated, e.g. "HU1" + TAG_CREATE + "T1" gives
 * "HU1_TAG_CRTB_T1". A constant's name and value often spell things differently, so the value
 * alone decides the text produced, and changing a value changes every string built from it.
 */
package com.gs.ftt.constants;

public final class Nomenclatura
{

        /**
         * Private so the class holds only static constants and is never instantiated.
         */
        private Nomenclatura(){
                super();
        }

        // AREGLOS PARA CADA TIPO DE CAMBIO
        public static final String TAG_CREATE = "_TAG_CRTB_";
        /**
         * TAG_CREATE_GRANT_PRIV begins with this value, so a contains() test for "_TAG_CR_GRANT_"
         * matches strings carrying either constant.
         */
        public static final String TAG_CREATE_GRANT = "_TAG_CR_GRANT_";
        public static final String TAG_CREATE_GRANT_PRIV = "_TAG_CR_GRANT_PRIV";
        public static final String TAG_CREATE_USER = "_TAG_CR_USER_";
        public static final String TAG_ALTER_USER = "_TAG_ALTR_USER_";
        public static final String TAG_DROP_USER = "_TAG_DROP_USER_";
        public static final String TAG_CREATE_ROLE = "_TAG_CR_ROLE_";
        public static final String TAG_ALTER_ROLE = "_TAG_ALTR_ROLE_";
        public static final String TAG_DROP_ROLE = "_TAG_DROP_ROLE_";
        public static final String TAG_INSERT = "_TAG_INSERT_";
        /**
         * Every later TAG_ALTB_ value begins with this text, so a startsWith or contains test on
         * it matches all seven of them.
         */
        public static final String TAG_ALTB = "_TAG_ALTB_";
        public static final String TAG_ALTB_CONST_DROP = "_TAG_ALTB_CONST_DROP_";
        public static final String TAG_ALTB_CONST_ADD = "_TAG_ALTB_CONST_ADD_";
        public static final String TAG_ALTB_COLUMNS = "_TAG_ALTB_COLUMNS_";
        public static final String TAG_ALTB_INDEX_ADD = "_TAG_ALTB_INDEX_ADD_";
        public static final String TAG_ALTB_INDEX_DROP = "_TAG_ALTB_INDEX_DROP_";
        /**
         * Its value is "_TAG_ALTB_CONST_", with a T its name lacks; TAG_ALTB_CONST_DROP and
         * TAG_ALTB_CONST_ADD contain it, so a contains() check on it also matches those two.
         */
        public static final String TAG_ALTB_CONS = "_TAG_ALTB_CONST_";
        public static final String TAG_ALTB_PK = "_TAG_ALTB_PK_";
        public static final String TAG_INDEX = "_TAG_INDEX_";
        public static final String TAG_SEQ = "_TAG_SEQ_";
        public static final String TAG_SP = "_TAG_SP_";
        public static final String TAG_PKG = "_TAG_PKG_";
        public static final String TAG_TYPE = "_TAG_TYPE_";
        public static final String TAG_USR = "_TAG_USR_";
        public static final String TAG_TBS = "_TAG_TBS_";
        public static final String TAG_GRNT = "_TAG_GRNT_";
        public static final String TAG_VIEW = "_TAG_CRVIEW_";
        public static final String TAG_LOAD_DATA = "_TAG_LOAD_DATA_";
        public static final String TAG_DELETE_DATA = "_TAG_DELETE_DATA_";
        public static final String TAG_RUN_COMMAND_DATA = "_TAG_RCMD_DATA_";
        public static final String TAG_COMPILE_OBJECTS = "_TAG_COMPILE_OBJECTS_";


        // For filenames
        public static final String ID_CREATE = "_ID_CRTB_";
        /**
         * Each file-name value here has the "_ID_" prefix and a trailing underscore, so "HU1" +
         * ID_INDEX + "IX1" + ".sql" gives "HU1_ID_INDEX_IX1.sql".
         */
        public static final String ID_SEQUENCE = "_ID_SEQ_";
        public static final String ID_TYPE = "_ID_CRTYPE_";
        public static final String ID_VIEW = "_ID_VIEW_";
        public static final String ID_ALTB_PK = "_ID_ALTB_PK_";
        public static final String ID_ALTB_UNIQUE_CONS = "_ID_ALTB_UNIQUE_CONS_";
        public static final String ID_ALTB_PK_ADD = "_ID_ALTB_PK_ADD_";
        public static final String ID_ALTB_PK_DROP = "_ID_ALTB_PK_DROP_";
        public static final String ID_ALTB_FK = "_ID_ALTB_FK_";
        public static final String ID_ALTB_COLUMNS = "_ID_ALTB_COLUMNS_";
        public static final String ID_INDEX = "_ID_INDEX_";
        public static final String ID_REMARKS = "_ID_REMARKS_";
        public static final String ID_PROCEDURE = "_ID_SP_";
        public static final String ID_PACKAGE = "_ID_PKG_";
        public static final String ID_USER = "_ID_USR_";
        public static final String ID_TABLESPACE = "_ID_TBS_";
        public static final String ID_GRANT = "_ID_GRNT_";
        public static final String ID_INSERT = "_ID_INSERT_";

        // For xml changeSets
        public static final String CREATE_TABLE = "_CRTB_";
        /**
         * ChangeSet fragments have no "_TAG_" or "_ID_" prefix; this one reads "_ALTB_ADD_CONST_",
         * a different word order from TAG_ALTB_CONST_ADD.
         */
        public static final String ALTER_TABLE_ADD_CONST =  "_ALTB_ADD_CONST_";
        public static final String ALTER_TABLE_DROP_CONST = "_ALTB_DROP_CONST_";
        public static final String ALTER_TABLE_COLUMNS = "_ALTB_COLUMNS_";
        public static final String ALTER_TABLE_CONST = "_ALTB_CONST_";
        public static final String ALTER_TABLE_PK = "_ALTB_PK_";
        public static final String ALTER_TABLE_COLUMN = "_ALTB_ADDC_";
        public static final String ALTER_TABLE_TYPE = "_ALTB_CHT_";
        public static final String CREATE_INDEX = "_CRT_INDEX_";
        public static final String DROP_INDEX = "_DROP_INDEX_";
        public static final String CREATE_TABLESPACE = "_CRT_TBS_";
        public static final String CREATE_GRANTS = "_CRT_GRNT_";
        /**
         * ALTER_GRANTS gives "_ALTR_GRNT_" while ALTR_GRANT gives "_ALTR_GRANT_"; the two are
         * distinct values.
         */
        public static final String ALTER_GRANTS = "_ALTR_GRNT_";
        public static final String CREATE_GRANTS_PRIV = "_CRT_GRNT_PRV_";
        public static final String CREATE_USER = "_CRT_USER_";
        public static final String ALTR_USER = "_ALTR_USER_";
        public static final String ALTR_GRANT = "_ALTR_GRANT_";
        public static final String DROP_GRANT = "_DROP_GRANT_";
        /**
         * ALTER_USER is "_ALT_USER_" while ALTR_USER is "_ALTR_USER_", so these similarly named
         * constants produce different strings.
         */
        public static final String ALTER_USER = "_ALT_USER_";
        public static final String DROP_USER = "_DROP_USER_";
        public static final String CREATE_PACKAGE = "_CRT_PKG_";
        public static final String CREATE_SEQUENCE = "_CRT_SEQ_";
        public static final String CREATE_PROCEDURE = "_CRT_SP_";
        public static final String CREATE_TYPE = "_CRT_TYPE_";
        public static final String CREATE_VIEW = "_CRT_VIEW_";
        public static final String INSERT_INTO = "_INSERT_DATA_";
        public static final String CREATE_PKG_SP = "_CR_PKG_SP_";
        /**
         * These four names start with ID_ but their values lack the "_ID_" prefix; TAG_LOAD_DATA
         * puts "_TAG" in front, giving "_TAG_LOAD_DATA_".
         */
        public static final String ID_LOAD_DATA = "_LOAD_DATA_";
        public static final String ID_DELETE_DATA = "_DELETE_DATA_";
        public static final String ID_RUN_COMMAND_DATA = "_RCMD_DATA_";
        public static final String ID_COMPILE_OBJECTS = "_COMPILE_OBJECTS_";
        public static final String ID_ALTB = "_ALTB_";


        /**
         * A second, shorter spelling set: CREATE_SEQ "_CRSEQ_" sits beside CREATE_SEQUENCE
         * "_CRT_SEQ_", and CREATE_SP "_CRSP_" beside CREATE_PROCEDURE "_CRT_SP_", so the constant
         * chosen decides which spelling appears.
         */
        public static final String CREATE_PKG = "_CRPKG_";
        public static final String UPDATE_PKG = "_UPDPKG_";
        public static final String CREATE_FN = "_CRFN_";
        public static final String UPDATE_FN = "_UPDFN_";
        public static final String CREATE_SP = "_CRSP_";
        public static final String UPDATE_SP = "_UPDSP_";
        public static final String CREATE_SEQ = "_CRSEQ_";
        public static final String TAG_CREATE_SEQUENCE = "_TAG_CR_SEQ_";
        /**
         * These role values pair with TAG_CREATE_ROLE, TAG_ALTER_ROLE and TAG_DROP_ROLE defined
         * above.
         */
        public static final String CREATE_ROLE = "_CRROLE_";
        public static final String ALTER_ROLE =  "_ALTR_ROLE_";
        public static final String DROP_ROLE = "_DROP_ROLE_";
        /**
         * Each create value from here on has a TAG_ twin that inserts "TAG_" and an underscore
         * after CR, e.g. "_CRDB_" against "_TAG_CR_DB_", just as "_CRSEQ_" pairs with
         * "_TAG_CR_SEQ_".
         */
        public static final String CREATE_DB = "_CRDB_";
        public static final String TAG_CREATE_DB = "_TAG_CR_DB_";
        public static final String CREATE_SCHEMAS = "_CRSCH_";
        public static final String TAG_CREATE_SCH = "_TAG_CR_SCH_";
        public static final String CREATE_TASK = "_CRTSK_";        
        public static final String TAG_CREATE_TASK = "_TAG_CR_TSK_";
        public static final String CREATE_WH = "_CRWH_";        
        public static final String TAG_CREATE_WH = "_TAG_CR_WH_";
}
