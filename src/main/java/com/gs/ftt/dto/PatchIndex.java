package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cambio de un indice entre dos versiones del modelo.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PatchIndex {

    /**
     * alterOperation says which change applies; previous and modified hold the index before and
     * after.
     */
    private AlterOperation alterOperation;
    private Index previousIndex;
    private Index modifiedIndex;
}
