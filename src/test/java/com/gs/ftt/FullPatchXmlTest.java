/*
 * Tests the FULL_PATCH action against the MongoDB server that TestProject starts, reading the
 * results straight from the database. Each test begins from a project where FULL_MAJOR has already
 * put the v1 model in place under tag HU1. One test then applies the v1-to-v2 differences with
 * FULL_PATCH. The other generates them with PATCH, applies them with LIQUIBASE_UPDATE and rolls
 * HU2 back. The validator and indexNames helpers read live collection options and index names, so
 * no generated files are checked.
 */
package com.gs.ftt;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.util.ArrayList;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * FULL_PATCH aplica en la base de datos las diferencias del modelo sobre la HU aplicada por FULL_MAJOR; el
 * rollback de la HU del parche regresa el validator y los indices anteriores.
 */
class FullPatchXmlTest {

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
        TestProject.copyInput("models/modelo_v1.xml", "ErwinModel");
        TestProject.copyInput("models/modelo_v2.xml", "ErwinModel");
        // Both models are copied before this run because every test later diffs v1 against v2, and
        // after this run CUENTA is expected with XIE1CUENTA and a double saldo.
        TestProject.run("--ACTION=FULL_MAJOR", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=modelo_v1.xml");
    }

    @Test
    void fullPatchAppliesNewCollectionValidatorAndIndexes() {
        TestProject.run("--ACTION=FULL_PATCH", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU2",
                "--OLD_FILE=modelo_v1.xml", "--NEW_FILE=modelo_v2.xml");

        try (MongoClient client = TestProject.client()) {
            MongoDatabase db = client.getDatabase(TestProject.DB_NAME);
            assertThat(validator(db, "CUENTA")).contains("\"saldo\": {\"bsonType\": \"string\"}");
            assertThat(validator(db, "MOVIMIENTO")).contains("\"required\": [\"folio\"]");
            // Both checks are needed: the index removed in v2 must be gone and the new one
            // present, which shows the patch drops and creates indexes.
            assertThat(indexNames(db, "CUENTA")).contains("XIE2CUENTA").doesNotContain("XIE1CUENTA");
            assertThat(indexNames(db, "MOVIMIENTO")).contains("XAK1MOVIMIENTO");
        }
    }

    @Test
    void rollbackOfPatchHuRestoresValidatorAndIndexes() {
        // The patch is generated and applied in two separate steps here, so that
        // LIQUIBASE_ROLLBACK has an applied HU2 tag to revert.
        TestProject.run("--ACTION=PATCH", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU2",
                "--OLD_FILE=modelo_v1.xml", "--NEW_FILE=modelo_v2.xml");
        TestProject.run("--ACTION=LIQUIBASE_UPDATE", "--PROFILE=SCH", "--TAG_HU=HU2");

        TestProject.run("--ACTION=LIQUIBASE_ROLLBACK", "--PROFILE=SCH", "--ROLLBACK_TAG_HU=HU2");

        try (MongoClient client = TestProject.client()) {
            MongoDatabase db = client.getDatabase(TestProject.DB_NAME);
            // MOVIMIENTO is created only by HU2, so its absence shows the rollback dropped it,
            // while CUENTA from HU1 stays.
            assertThat(db.listCollectionNames()).contains("CUENTA").doesNotContain("MOVIMIENTO");
            assertThat(validator(db, "CUENTA")).contains("\"saldo\": {\"bsonType\": \"double\"}");
            assertThat(indexNames(db, "CUENTA")).contains("XIE1CUENTA").doesNotContain("XIE2CUENTA");
        }
    }

    /**
     * Finds the collection's entry in listCollections by its name and returns that entry's options
     * document as JSON, which is where the validator sits. orElseThrow fails the test when the
     * collection does not exist.
     */
    private static String validator(MongoDatabase db, String collection) {
        return db.listCollections().into(new ArrayList<>()).stream()
                .filter(document -> collection.equals(document.getString("name"))).findFirst().orElseThrow()
                .get("options", Document.class).toJson();
    }

    private static Iterable<String> indexNames(MongoDatabase db, String collection) {
        // The mapped iterable is lazy, so the index query runs only when AssertJ iterates it
        // inside the try block, while the client is still open.
        return db.getCollection(collection).listIndexes().map(index -> index.getString("name"));
    }
}
