package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cambio del schema validator de una coleccion: valor anterior (left) y nuevo (right).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PatchAttr {

    /**
     * Typed as Object, so equality depends on each value's own equals.
     */
    private Object leftValue;
    private Object rightValue;
    private Table oldTableRef;
    private Table newTableRef;
}
