/*
 * Lombok data holder for one collection, named by colName, with its ids, original documents and
 * rollback document text.
 */
package com.gs.ftt.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.bson.Document;

/**
 * Documentos a borrar de una coleccion.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteDocumentInfo {

    private String colName;
    private List<String> ids;
    private List<Document> originalContent;
    private List<String> rollbackDocuments;
}
