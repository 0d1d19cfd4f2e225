package com.gs.ftt.dto.mongo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Resultado de validar la existencia de colecciones en la base de datos.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CollectionValidationDto {

    private List<String> existingCollections;
    /**
     * MongoSchemaDaoImpl puts a null input name in this list.
     */
    private List<String> nonExistingCollections;
}
