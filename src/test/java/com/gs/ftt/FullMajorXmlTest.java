/*
 * Applies HU1 from the first model version once with FULL_MAJOR before all tests, then checks the
 * created collections, their validator and their index. It also checks that a later MAJOR run
 * stops: with the same HU it fails as a reprocess, and with a new HU on the same model it fails
 * because the collection is already registered. The second case also checks that no HU2 output is
 * written.
 */
package com.gs.ftt;

import com.gs.ftt.configuration.HuAlreadyExistsException;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * FULL_MAJOR aplica la HU en la base de datos; un MAJOR posterior se detiene si la HU ya se aplico
 * o si crea una coleccion ya registrada. Las detenciones no cambian la base de datos, por eso las pruebas
 * comparten una sola corrida de FULL_MAJOR.
 */
class FullMajorXmlTest {

    @BeforeAll
    static void setUp() throws IOException {
        TestProject.reset();
        TestProject.copyInput("models/modelo_v1.xml", "ErwinModel");
        TestProject.run("--ACTION=FULL_MAJOR", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=modelo_v1.xml");
    }

    @Test
    void fullMajorCreatesCollectionsWithValidatorAndIndex() {
        // FULL_MAJOR also keeps the generated collection changelog on disk, not only the applied
        // changes.
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/schema/collections/HU1/CUENTA_CRTB_HU1.xml"))).isTrue();
        try (MongoClient client = TestProject.client()) {
            MongoDatabase db = client.getDatabase(TestProject.DB_NAME);
            assertThat(db.listCollectionNames()).contains("CLIENTE", "CUENTA");
            // The validator lives in the collection options, which only listCollections returns,
            // not listCollectionNames.
            Document cuenta = db.listCollections().into(new ArrayList<>()).stream()
                    .filter(collection -> "CUENTA".equals(collection.getString("name"))).findFirst().orElseThrow();
            assertThat(cuenta.get("options", Document.class).toJson()).contains("\"required\": [\"numero\"]");
            assertThat(db.getCollection("CUENTA").listIndexes().map(index -> index.getString("name")))
                    .contains("XIE1CUENTA");
        }
    }

    @Test
    void majorOfAppliedHuStopsAsReprocess() {
        // The HU1 tag is already in the database, so this run must stop with a message about
        // reprocessing.
        assertThatThrownBy(() -> TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=SCH",
                "--AUTHOR=ana", "--TAG_HU=HU1", "--INPUT_FILE=modelo_v1.xml"))
                .isInstanceOf(HuAlreadyExistsException.class).hasMessageContaining("reproceso");
    }

    @Test
    void majorOfNewHuStopsWhenCollectionIsRegistered() {
        assertThatThrownBy(() -> TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=SCH",
                "--AUTHOR=ana", "--TAG_HU=HU2", "--INPUT_FILE=modelo_v1.xml"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("ya se encuentra registrada");
        // The stop happens before any HU2 changelog or load master changelog is written.
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/schema/collections/HU2"))).isFalse();
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/master-changelog/master-changelog-load-HU2.xml")))
                .isFalse();
    }
}
