/*
 * Lombok data holder that pairs a generated DatabaseChangeLog with the File it is written to.
 * DataBaseBeansConfig shares a list of these.
 */
package com.gs.ftt.dto;

import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Changelog generado y el archivo donde se escribe.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class XMLOutput {

    private String idObject;
    private String objectName;
    private DatabaseChangeLog databaseChangeLog;
    private File xmlFile;
}
