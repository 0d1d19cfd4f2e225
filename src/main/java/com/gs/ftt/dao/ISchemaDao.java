package com.gs.ftt.dao;

import com.gs.ftt.dto.DatabaseChangelogDto;
import com.gs.ftt.dto.mongo.CollectionValidationDto;

import java.util.List;

/**
 * Contrato de acceso a la informacion de esquema de la base de datos destino.
 * Permite consultar la bitacora de liquibase (DATABASECHANGELOG) y validar
 * la existencia de colecciones.
 */
public interface ISchemaDao {

    /**
     * Obtiene los registros de la coleccion DATABASECHANGELOG de liquibase,
     * ordenados por su orden de ejecucion.
     *
     * @return lista de registros; lista vacia si la coleccion no existe.
     */
    List<DatabaseChangelogDto> getDataBaseChangelog();

    /**
     * Valida cuales de las colecciones indicadas existen en la base de datos.
     *
     * @param collectionNames nombres de las colecciones a validar.
     * @return resultado con las colecciones existentes y las no existentes.
     */
    CollectionValidationDto validateCollectionsExist(List<String> collectionNames);
}
