/*
 * Reads the liquibase DATABASECHANGELOG collection and checks which collections exist in MongoDB.
 * Both operations open a short-lived client from the static ConfigValues URL and database name and
 * close it before returning. Driver MongoException is rethrown as LiquibaseProcessingException
 * with the driver message added. An absent changelog collection gives an empty list instead of an
 * error.
 */
package com.gs.ftt.dao.impl;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dao.ISchemaDao;
import com.gs.ftt.dto.DatabaseChangelogDto;
import com.gs.ftt.dto.mongo.CollectionValidationDto;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Sorts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.bson.Document;
import org.springframework.stereotype.Component;

/**
 * Implementacion de {@link ISchemaDao} para MongoDB usando el driver sincrono.
 * Cada consulta abre un MongoClient de vida corta con la cadena de conexion
 * {@link ConfigValues#URL_FULL_DB} sobre la base de datos {@link ConfigValues#LB_PROPERTY_DBNAME}.
 */
@Slf4j
@Component("MongoClientDriverDBSchemaDao")
public class MongoSchemaDaoImpl implements ISchemaDao {

    /**
     * Coleccion de bitacora de liquibase.
     */
    public static final String DATABASECHANGELOG = "DATABASECHANGELOG";

    /**
     * Document field names read from each changelog entry.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_AUTHOR = "author";
    private static final String FIELD_FILENAME = "fileName";
    private static final String FIELD_TAG = "tag";
    private static final String FIELD_ORDEREXECUTED = "orderExecuted";

    /**
     * Lee la coleccion DATABASECHANGELOG ordenada por ORDEREXECUTED.
     *
     * @return registros de la bitacora; lista vacia si la coleccion no existe.
     */
    @Override
    public List<DatabaseChangelogDto> getDataBaseChangelog() {
        log.info("Consultando la coleccion {} en la base de datos [{}]", DATABASECHANGELOG,
                ConfigValues.LB_PROPERTY_DBNAME);
        // Try-with-resources closes the client on every path, including the early return and the
        // exception.
        try (MongoClient client = createClient()) {
            MongoDatabase database = getDatabase(client);
            // Checking the name list first means a database that never ran liquibase returns an
            // empty, mutable list instead of querying the collection.
            Set<String> collections = listCollectionNames(database);
            if (!collections.contains(DATABASECHANGELOG)) {
                log.info("La coleccion {} no existe, no hay cambios registrados.", DATABASECHANGELOG);
                return new ArrayList<>();
            }

            List<DatabaseChangelogDto> changelog = new ArrayList<>();
            // Entries come back sorted ascending by orderExecuted, the order the DTO list keeps.
            for (Document document : database.getCollection(DATABASECHANGELOG)
                    .find()
                    .sort(Sorts.ascending(FIELD_ORDEREXECUTED))) {
                // A missing field becomes null and a non-string value becomes its toString text.
                changelog.add(new DatabaseChangelogDto(
                        asString(document.get(FIELD_ID)),
                        asString(document.get(FIELD_AUTHOR)),
                        asString(document.get(FIELD_FILENAME)),
                        asString(document.get(FIELD_TAG))));
            }
            log.info("Se obtuvieron {} registros de la coleccion {}.", changelog.size(), DATABASECHANGELOG);
            return changelog;
        } catch (MongoException e) {
            throw new LiquibaseProcessingException("Error al consultar la coleccion " + DATABASECHANGELOG
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * Separa los nombres recibidos en colecciones existentes y no existentes
     * segun listCollectionNames de la base de datos.
     *
     * @param collectionNames nombres de las colecciones a validar.
     * @return resultado con las colecciones existentes y las no existentes.
     */
    @Override
    public CollectionValidationDto validateCollectionsExist(List<String> collectionNames) {
        List<String> existing = new ArrayList<>();
        List<String> nonExisting = new ArrayList<>();
        // Null or empty input returns two empty lists without opening a connection.
        if (collectionNames == null || collectionNames.isEmpty()) {
            log.warn("No se recibieron colecciones para validar.");
            return new CollectionValidationDto(existing, nonExisting);
        }

        try (MongoClient client = createClient()) {
            Set<String> collections = listCollectionNames(getDatabase(client));
            // Duplicates are checked once, in first-seen order: [a, b, a] checks a and then b. A
            // null name is reported as non-existing.
            for (String name : new LinkedHashSet<>(collectionNames)) {
                if (name != null && collections.contains(name)) {
                    existing.add(name);
                } else {
                    nonExisting.add(name);
                }
            }
        } catch (MongoException e) {
            throw new LiquibaseProcessingException("Error al validar la existencia de colecciones: "
                    + e.getMessage(), e);
        }
        log.info("Colecciones existentes: {} | Colecciones no existentes: {}", existing, nonExisting);
        return new CollectionValidationDto(existing, nonExisting);
    }

    private MongoClient createClient() {
        // Blank is treated like missing, so no connection is tried without a URL.
        if (ConfigValues.URL_FULL_DB == null || ConfigValues.URL_FULL_DB.isBlank()) {
            throw new LiquibaseProcessingException("No se ha configurado la cadena de conexion a la base de datos (url).");
        }
        return MongoClients.create(ConfigValues.URL_FULL_DB);
    }

    private MongoDatabase getDatabase(MongoClient client) {
        // Checked after the client exists, so the client opened by the caller is still closed by
        // its try block.
        if (ConfigValues.LB_PROPERTY_DBNAME == null || ConfigValues.LB_PROPERTY_DBNAME.isBlank()) {
            throw new LiquibaseProcessingException("No se ha configurado el nombre de la base de datos.");
        }
        return client.getDatabase(ConfigValues.LB_PROPERTY_DBNAME);
    }

    private Set<String> listCollectionNames(MongoDatabase database) {
        Set<String> names = new LinkedHashSet<>();
        // Copies every collection name from the server into an ordered set.
        database.listCollectionNames().into(names);
        return names;
    }

    private String asString(Object value) {
        // Keeps null as null instead of the text "null".
        return value == null ? null : value.toString();
    }
}
