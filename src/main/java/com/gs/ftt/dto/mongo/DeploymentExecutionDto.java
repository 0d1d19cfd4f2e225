package com.gs.ftt.dto.mongo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Elemento de una lista de ejecucion de despliegue (DeploymentExecution).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeploymentExecutionDto {

    /**
     * Boxed Integer, so an entry built without an order keeps null rather than 0.
     */
    private Integer deploymentOrder;
    private String action;
    private String fileName;
}
