/*
 * Holds shared strings: filename separators and extensions, "qa" and "desarrollador" matching the
 * archetypes in ConstantValidation, a Snowflake JDBC URL, and Windows batch lines checking
 * ERRORLEVEL and exiting with code 1.
 */
package com.gs.ftt.constants;

public class Constants
{
     public static final String GUION_BAJO = "_";
     public static final String EXT_FILE = ".xml";
     public static final String EXT_FILE_SQL = ".sql";
     public static final String PUNTO = ".";
     public static final String QA = "qa";
     public static final String DESARROLLLADOR = "desarrollador";
     public static final String HOST_SF = "jdbc:snowflake://<accountName>.snowflakecomputing.com";
     public static final String RESOURCES = "resources";

     public static final String ECHO_OFF = "@echo off";
     public static final String EXIT_B1 = "  exit /b 1";
     public static final String IF_ERROR_NEQ = "if %ERRORLEVEL% neq 0 (";

}
