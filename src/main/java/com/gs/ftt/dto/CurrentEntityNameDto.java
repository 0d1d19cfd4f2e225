package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Nombre de la entidad en proceso.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CurrentEntityNameDto {

    private String currentEntityName;
}
