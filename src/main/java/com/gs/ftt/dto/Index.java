/*
 * Lombok data holder for an index: its collection, its key columns reusing Column, and its extra
 * options. The Boolean flags may be null.
 */
package com.gs.ftt.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Indice de una coleccion.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Index {

    private String id;
    private String tableName;
    private String indexName;
    private Boolean isUnique;
    private List<Column> columnNames;
    private List<IndexOption> indexOption;
    private Boolean addRollback;
}
