package com.gs.ftt.dto;

import com.gs.ftt.enums.AlterOption;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Operacion de alteracion aplicada a un objeto.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlterOperation {

    /**
     * Left null when built with the no-args constructor or an empty builder.
     */
    private AlterOption alterOption;
}
