package com.gs.ftt.dto.mongo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bson.Document;

/**
 * Documentos a insertar en una coleccion y sus _id para el rollback.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DMLDataChangeSetv2 {

    private String tableName;
    private List<Document> documentsObject;
    /**
     * List of Object so _id values of any BSON type fit, such as ObjectId or String.
     */
    private List<Object> listRollbackContent;
}
