package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Registro de la coleccion DATABASECHANGELOG de liquibase.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DatabaseChangelogDto {

    private String id;
    private String author;
    private String filename;
    private String tag;
}
