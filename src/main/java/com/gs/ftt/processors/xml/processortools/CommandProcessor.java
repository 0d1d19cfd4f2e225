/*
 * Turns one command file from the load-data input directory into an OperationDocumentInfo. The
 * file is read whole, and the collection names its commands target are collected and checked
 * through the schema DAO. The text before the first --ROLLBACK marker, matched in any case, gives
 * the forward db.runCommand bodies, and the text after it gives the rollback ones. The result is
 * appended to the caller's list, which is returned, and failures end in
 * LiquibaseProcessingException.
 */
package com.gs.ftt.processors.xml.processortools;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dao.ISchemaDao;
import com.gs.ftt.dto.mongo.CollectionValidationDto;
import com.gs.ftt.dto.mongo.OperationDocumentInfo;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.processors.xml.utils.ValidationHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CommandProcessor {

    private ISchemaDao schemaDao;

    /**
     * The injected DAO is used only to ask which of the collected collections exist.
     */
    public CommandProcessor(@Qualifier("DatabaseSchemaDao")ISchemaDao schemaDao) {
        this.schemaDao = schemaDao;
    }

    public List<OperationDocumentInfo> handleSingleFileForCommands(List<OperationDocumentInfo> operations, String fileName)
            throws IOException, LiquibaseProcessingException {

        // The lookahead splits only at the last dot, so "load.users.js" gives "load.users" and
        // "js", and a name with no dot stays whole.
        String[] tokenFileName = fileName.split("\\.(?=[^\\.]+$)");
        ValidationHelper.validateNotNull(tokenFileName[0], "TABLE_NAME_IDENTIFIER");
        List<String> collectionNames = new LinkedList<>();
        UtilitiesXML.fileExist(ConfigValues.INPUT_LOAD_DATA, fileName);

        // Leer todo el contenido del archivo
        StringBuilder content = new StringBuilder();
        // Every line is rejoined with "\n", so the later regexes see uniform line breaks; any read
        // failure is rethrown wrapped.
        try (BufferedReader br = new BufferedReader(new FileReader(ConfigValues.INPUT_LOAD_DATA.concat(File.separator).concat(fileName)))) {
            String line = null;
            while ((line = br.readLine()) != null)
                content.append(line).append("\n");
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al obtener archivo. ", e);
        }

        // Extraer nombres de colecciones del contenido completo
        String fullContent = content.toString();
        // The set drops duplicates, so the order of collectionNames is not defined.
        Set<String> uniqueCollections = extractCollectionNames(fullContent);
        collectionNames.addAll(uniqueCollections);
        CollectionValidationDto responseCollectionValidation = this.schemaDao.validateCollectionsExist(collectionNames);
        // Processing continues only when nothing is missing and at least one collection exists, so
        // a file naming no collection fails in the else branch with an empty list in its message.
        if(responseCollectionValidation.getNonExistingCollections().isEmpty() && !responseCollectionValidation.getExistingCollections().isEmpty()){
            log.info("Las collections existen en la DB, se procede con la ejecucion.");
            // Separar comandos forward y rollback
            String[] parts = fullContent.split("(?i)--ROLLBACK");

            // Fewer than two parts means no marker was found; text after a second marker is never
            // read.
            if (parts.length < 2)
                throw new LiquibaseProcessingException(menssageNonExistingWordRollback(responseCollectionValidation.getNonExistingCollections()));


            // Extraer comandos forward y rollback
            List<String> forwardCommands = extractCommands(parts[0]);
            List<String> rollbackCommands = extractCommands(parts[1]);
            OperationDocumentInfo operationInfo = OperationDocumentInfo.builder()
                    .fileName(fileName)
                    .collectionNames(collectionNames)
                    .forwardCommands(forwardCommands)
                    .rollbackCommands(rollbackCommands)
                    .build();
            operations.add(operationInfo);
            return operations;
        }else{
            throw new LiquibaseProcessingException(menssageNonExistingCollections(responseCollectionValidation.getNonExistingCollections()));
        }
    }

    /**
     * Matches an update, insert or delete key, quoted or not, followed by a colon and a quoted
     * value. For example, update: "orders" and "delete" : " logs " give orders and logs after
     * trimming, while blank or $-prefixed values are skipped.
     */
    private Set<String> extractCollectionNames(String content) {
        Set<String> collections = new HashSet<>();

        // Patrón para buscar "update|insert|delete": "nombreColeccion"
        Pattern pattern = Pattern.compile(
                "\"?(update|insert|delete)\"?\\s*:\\s*\"([^\"]+)\"",
                Pattern.MULTILINE
        );

        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String rawColName = matcher.group(2);
            String colName = rawColName.trim();
            // Filtrar nombres vacíos o con prefijo $
            if (!colName.isEmpty() && !colName.startsWith("$"))
                collections.add(colName);
        }

        return collections;
    }

    /**
     * Null or blank input gives an empty list; otherwise the brace body of each db.runCommand call
     * is returned, trimmed, in order.
     */
    private List<String> extractCommands(String content) {
        List<String> commands = new ArrayList<>();

        if (content == null || content.trim().isEmpty()) return commands;

        // Patrón para comandos db.runCommand
        Pattern pattern = Pattern.compile(
                "db\\.runCommand\\s*\\(\\s*(\\{[\\s\\S]*?\\})\\s*\\)",
                Pattern.DOTALL | Pattern.MULTILINE
        );

        // The lazy body stops at the first closing brace followed by optional whitespace and a
        // parenthesis, so nested objects such as {u: {$set: {x: 1}}} stay whole unless an inner
        // "})" appears.
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            String commandContent = matcher.group(1).trim();
            if (!commandContent.isEmpty())
                commands.add(commandContent);
        }

        return commands;
    }

    private String detectOperationType(String firstCommandJson) {
        if (firstCommandJson.contains("\"update\"")) return "UPDATE";
        if (firstCommandJson.contains("\"insert\"")) return "INSERT";
        if (firstCommandJson.contains("\"delete\"")) return "DELETE";
        return "UNKNOWN";
    }

    private String cleanJson(String json) {
        // Eliminar comentarios y espacios extra
        json = json.replaceAll("/\\*.*?\\*/", "") // Comentarios de bloque
                .replaceAll("//.*?(?=\n|$)", ""); // Comentarios de línea

        // Eliminar espacios en blanco al inicio/final y colapsar espacios
        return json.trim().replaceAll("\\s+", " ");
    }

    private boolean isValidJson(String json) {
        // Validación básica de estructura JSON
        return json.startsWith("{")
                && json.endsWith("}")
                && json.length() > 2;
    }

    private String menssageNonExistingCollections(List<String> nonExisting) {
        return "Colecciones no existentes: " + nonExisting.toString();
    }

    private String menssageNonExistingWordRollback(List<String> nonExisting) {
        return "No se enecontro la palabra --ROLLBACK ";
    }
}
