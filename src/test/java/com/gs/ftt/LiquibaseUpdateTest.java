/*
 * Tests LIQUIBASE_UPDATE for one tag. MAJOR writes the HU1 changelogs and their HU master, and the
 * update applies them. The update also moves their includes into the schema master and removes the
 * HU master. The DATABASECHANGELOG count checks how many changesets were recorded.
 */
package com.gs.ftt;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * LIQUIBASE_UPDATE de una HU aplica su master y pasa sus archivos al master global.
 */
class LiquibaseUpdateTest {

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
        TestProject.copyInput("models/modelo_v1.xml", "ErwinModel");
    }

    @Test
    void updateAppliesHuMasterAndMovesItsIncludesToSchemaMaster() throws IOException {
        TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=modelo_v1.xml");
        // Deleting the schema master first shows that the update creates it when it is absent,
        // instead of needing one to exist.
        Files.delete(TestProject.RESOURCES.resolve("db/master-changelog/master-changelog-load-schema.xml"));
        TestProject.run("--ACTION=LIQUIBASE_UPDATE", "--PROFILE=SCH", "--TAG_HU=HU1");

        assertThat(TestProject.read("db/master-changelog/master-changelog-load-schema.xml")).contains(
                "db/schema/collections/HU1/CLIENTE_CRTB_HU1.xml", "db/schema/collections/HU1/CUENTA_CRTB_HU1.xml",
                "db/schema/indexes/HU1/CUENTA_CRT_INDEX_HU1.xml");
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/master-changelog/master-changelog-load-HU1.xml")))
                .isFalse();
        try (MongoClient client = TestProject.client()) {
            MongoDatabase db = client.getDatabase(TestProject.DB_NAME);
            assertThat(db.listCollectionNames()).contains("CLIENTE", "CUENTA");
            // Six rows must be recorded for HU1's collection and index changelogs together.
            assertThat(db.getCollection("DATABASECHANGELOG").countDocuments()).isEqualTo(6);
        }
    }
}
