package com.gs.ftt.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Diferencias de una coleccion entre dos versiones del modelo.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PatchTable {

    private String tableName;
    private List<PatchAttr> patchAttrs;
    /**
     * Lombok generates getPatchIndexs and the builder method patchIndexs from this field name.
     */
    private List<PatchIndex> patchIndexs;
}
