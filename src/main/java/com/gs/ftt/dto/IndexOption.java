package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Opcion adicional de un indice (por ejemplo expireAfterSeconds).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class IndexOption {

    private String id;
    private String name;
    /**
     * Integer, so an option without a value stays null rather than 0.
     */
    private Integer defaultValue;
}
