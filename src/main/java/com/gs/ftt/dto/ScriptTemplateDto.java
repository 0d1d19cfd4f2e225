/*
 * Lombok data holder for one model script template and its attributes. objectOrder is an Integer
 * and may be null. The other fields are text as read.
 */
package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Script template del modelo erwin (usuarios, roles o grants).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScriptTemplateDto {

    private String id;
    private String name;
    private String type;
    private String templateCode;
    private String generatedAsPreScript;
    private Integer objectOrder;
    private String dontGenerate;
    private String userFormattedName;
    private String userFormattedPhysicalName;
}
