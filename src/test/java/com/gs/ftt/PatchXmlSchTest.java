/*
 * Tests PATCH for the SCH profile between the v1 and v2 models. It expects a create changelog for
 * the new MOVIMIENTO collection and a collMod changelog for CUENTA whose rollback restores the old
 * validator. It also expects separate create and drop index changelogs, all included in the HU2
 * master, with only the new model left in ErwinModel/vmodel. Patching a model against itself must
 * write no changelog folders and a master with no includes.
 */
package com.gs.ftt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * PATCH de perfil SCH: diferencias entre dos versiones del modelo erwin (coleccion nueva, cambio de validator,
 * indice agregado y eliminado), incluidas en el master de la HU.
 */
class PatchXmlSchTest {

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
        TestProject.copyInput("models/modelo_v1.xml", "ErwinModel");
        TestProject.copyInput("models/modelo_v2.xml", "ErwinModel");
    }

    @Test
    void patchWritesNewCollectionValidatorChangeAndIndexChanges() throws IOException {
        TestProject.run("--ACTION=PATCH", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU2",
                "--OLD_FILE=modelo_v1.xml", "--NEW_FILE=modelo_v2.xml");

        assertThat(TestProject.read("db/schema/collections/HU2/MOVIMIENTO_CRTB_HU2.xml"))
                .contains("createCollection collectionName=\"MOVIMIENTO\"", "\"required\": [\"folio\"]");
        String alter = TestProject.read("db/schema/collections/HU2/CUENTA_ALTB_COLUMNS_HU2.xml");
        assertThat(alter).contains("\"collMod\" : \"CUENTA\"");
        // Splitting the text at <rollback> checks direction: the forward collMod sets saldo to
        // string, and the rollback sets it back to double. This JSON is pretty-printed, which is
        // why the expected text has a newline and an indent.
        assertThat(alter.substring(alter.indexOf("<rollback>"))).contains("\"saldo\" : {\n          \"bsonType\" : \"double\"");
        assertThat(alter.substring(0, alter.indexOf("<rollback>"))).contains("\"saldo\" : {\n          \"bsonType\" : \"string\"");
        assertThat(TestProject.read("db/schema/indexes/HU2/CUENTA_CRT_INDEX_HU2.xml"))
                .contains("{\"idCliente\": -1}", "\"name\": \"XIE2CUENTA\"").doesNotContain("XIE1CUENTA");
        // Besides the dropIndexes command, the drop changelog must carry XIE1CUENTA's old keys and
        // options.
        assertThat(TestProject.read("db/schema/indexes/HU2/CUENTA_DROP_INDEX_HU2.xml"))
                .contains("{\"dropIndexes\": \"CUENTA\", \"index\": \"XIE1CUENTA\"}", "{\"numero\": 1}",
                        "{\"name\": \"XIE1CUENTA\", \"unique\": false}");
        assertThat(TestProject.read("db/master-changelog/master-changelog-load-HU2.xml")).contains(
                "MOVIMIENTO_CRTB_HU2.xml", "MOVIMIENTO_CRT_INDEX_HU2.xml", "CUENTA_ALTB_COLUMNS_HU2.xml",
                "CUENTA_CRT_INDEX_HU2.xml", "CUENTA_DROP_INDEX_HU2.xml");
        // containsExactly fails on any extra file, so the v1 model must not remain in vmodel after
        // the patch.
        try (Stream<Path> vmodel = Files.list(TestProject.RESOURCES.resolve("ErwinModel/vmodel"))) {
            assertThat(vmodel.map(path -> path.getFileName().toString())).containsExactly("modelo_v2.xml");
        }
    }

    @Test
    void patchOfIdenticalModelsWritesNoChangelog() throws IOException {
        TestProject.run("--ACTION=PATCH", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU3",
                "--OLD_FILE=modelo_v2.xml", "--NEW_FILE=modelo_v2.xml");

        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/schema/collections/HU3"))).isFalse();
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/schema/indexes/HU3"))).isFalse();
        // The HU master is still written for identical models, but it must contain no include
        // element.
        assertThat(TestProject.read("db/master-changelog/master-changelog-load-HU3.xml")).doesNotContain("<include");
    }
}
