/*
 * Looks up an erwin entity by id in the model and copies its id, the given name and its comment
 * onto a Table.
 */
package com.gs.ftt.processors.xml.processortools;

import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.Table;
import com.gs.ftt.processors.xml.schema.erwin.EntityType;
import com.gs.ftt.processors.xml.schema.erwin.ModelType;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Obtiene las entidades del modelo erwin y arma la tabla (coleccion) de cada una.
 */
@Slf4j
@Component
public class EntityProcessor {

    /**
     * Returns the first entity whose id matches; no match throws LiquibaseProcessingException
     * naming the id, and a null entityId throws NullPointerException from equals.
     */
    public EntityType obtenerEntidadPorId(ModelType model, String entityId) {
        return model.getEntityGroups().getEntity().stream()
                .filter(entity -> entityId.equals(entity.getId()))
                .findFirst()
                .orElseThrow(() -> new LiquibaseProcessingException("No se encontro la entidad con id " + entityId));
    }

    public void configurarTabla(Table table, EntityType entity, String entityName) {
        log.info("Se procesa la entidad {}", entityName);
        table.setId(entity.getId());
        // The name comes from the argument, not from the entity.
        table.setTableName(entityName);
        table.setComment(entity.getEntityProps().getComment());
    }
}
