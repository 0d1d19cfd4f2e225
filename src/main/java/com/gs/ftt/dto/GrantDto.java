package com.gs.ftt.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Grant con su comando y su rollback.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GrantDto {

    private String name;
    private String accionMongo;
    private String rollback;
}
