/*
 * Lombok data holder with only the sequence's formatted physical name.
 */
package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Secuencia del modelo.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SequenceXmlDto {

    private String userFormattedPhysicalName;
}
