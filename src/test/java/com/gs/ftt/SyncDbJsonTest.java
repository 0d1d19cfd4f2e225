/*
 * Tests SYNC_DB with a JSON deployment list. The list, two models and the CLIENTE load data are
 * copied in, and a single run must generate and apply everything under HU7. The test checks the
 * database contents, checks that CUENTA's collection changelog comes before CLIENTE's load data in
 * the schema master, and checks that no HU7 master is left behind.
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
 * SYNC_DB con INPUT_TYPE=JSON corre la lista de despliegue en el orden de deploymentOrder.
 */
class SyncDbJsonTest {

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
        TestProject.copyInput("models/modelo_v1.xml", "ErwinModel");
        TestProject.copyInput("models/modelo_sucursal.xml", "ErwinModel");
        TestProject.copyInput("sync/CLIENTE.json", "LoadData");
        TestProject.copyInput("sync/despliegue.json", "DeploymentExecution");
    }

    @Test
    void syncAppliesTheListInDeploymentOrder() throws IOException {
        TestProject.run("--ACTION=SYNC_DB", "--INPUT_TYPE=JSON", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU7",
                "--INPUT_FILE=despliegue.json");

        try (MongoClient client = TestProject.client()) {
            MongoDatabase db = client.getDatabase(TestProject.DB_NAME);
            assertThat(db.listCollectionNames()).contains("CLIENTE", "CUENTA", "SUCURSAL");
            // Exactly these two names, in any order, means the load data ran once with no
            // duplicate documents.
            assertThat(db.getCollection("CLIENTE").find().map(document -> document.getString("nombre")))
                    .containsExactlyInAnyOrder("Ana", "Luis");
        }
        String master = TestProject.read("db/master-changelog/master-changelog-load-schema.xml");
        // isPositive rules out a missing entry, which indexOf reports as -1 and which would
        // otherwise pass the ordering check.
        assertThat(master.indexOf("CUENTA_CRTB_HU7.xml")).isPositive()
                .isLessThan(master.indexOf("CLIENTE_LOAD_DATA_HU7.xml"));
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/master-changelog/master-changelog-load-HU7.xml")))
                .isFalse();
    }
}
