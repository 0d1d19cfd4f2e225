/*
 * Lombok data holder for a model entity: its name, comment, attribute list, index list and extra
 * information text.
 */
package com.gs.ftt.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entidad del modelo (coleccion).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Table {

    private String id;
    private String tableName;
    private String comment;
    private List<Column> columns;
    private List<Index> indexs;
    private String additionalInformation;
}
