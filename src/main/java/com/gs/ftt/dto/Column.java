/*
 * Lombok data holder for one model attribute, also reused as an index key column through
 * sortOrder, indexType and weights. orderId is a primitive short and defaults to 0.
 */
package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Atributo de una entidad del modelo (campo de la coleccion).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Column {

    private String id;
    private String name;
    private String type;
    private Boolean nullable;
    private String defaultValue;
    private String comment;
    private short orderId;
    private String sortOrder;
    private String indexType;
    private String weights;
}
