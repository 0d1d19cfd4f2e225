/*
 * Tests MAJOR with the SCH profile on the v1 model. It expects one changelog per collection with
 * its JSON schema validator and a dropCollection rollback, an index changelog with a dropIndexes
 * rollback, and an HU master that lists them with CLIENTE first. A second test checks that a
 * missing INPUT_FILE stops the run with a message naming it, before any output folder is written.
 */
package com.gs.ftt;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MajorXmlSchTest {

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
        TestProject.copyInput("models/modelo_v1.xml", "ErwinModel");
    }

    @Test
    void majorWritesCollectionsWithValidatorAndIndexesParentFirst() throws IOException {
        TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=modelo_v1.xml");

        String cuenta = TestProject.read("db/schema/collections/HU1/CUENTA_CRTB_HU1.xml");
        assertThat(cuenta).contains("<tagDatabase tag=\"HU1\"/>", "createCollection collectionName=\"CUENTA\"",
                "\"required\": [\"numero\"]", "\"saldo\": {\"bsonType\": \"double\"}", "dropCollection collectionName=\"CUENTA\"");
        // CLIENTE's validator must leave out the required key entirely, rather than write an empty
        // array.
        assertThat(TestProject.read("db/schema/collections/HU1/CLIENTE_CRTB_HU1.xml"))
                .contains("\"alta\": {\"bsonType\": \"date\"}").doesNotContain("required");
        assertThat(TestProject.read("db/schema/indexes/HU1/CUENTA_CRT_INDEX_HU1.xml"))
                .contains("{\"numero\": 1}", "\"name\": \"XIE1CUENTA\"", "{\"dropIndexes\": \"CUENTA\", \"index\": \"XIE1CUENTA\"}");

        String master = TestProject.read("db/master-changelog/master-changelog-load-HU1.xml");
        // isPositive also rejects the -1 that indexOf returns when a name is missing; without it,
        // a missing CLIENTE would pass the isLessThan ordering check.
        assertThat(master.indexOf("CLIENTE_CRTB_HU1.xml")).isPositive()
                .isLessThan(master.indexOf("CUENTA_CRTB_HU1.xml"));
        assertThat(master).contains("CUENTA_CRT_INDEX_HU1.xml");
    }

    @Test
    void majorWithoutInputFileStopsNamingIt() {
        assertThat(TestProject.runFailing("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana",
                "--TAG_HU=HU1")).contains("INPUT_FILE");
        // The stop must come before the HU1 collections folder is created.
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/schema/collections/HU1"))).isFalse();
    }
}
