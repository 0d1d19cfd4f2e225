/*
 * Tests LIQUIBASE_ROLLBACK. The apply helper generates two tags with MAJOR and applies each with
 * LIQUIBASE_UPDATE. Rolling HU1 back must then drop only HU1's collections, delete its changelog
 * folders, remove its includes from the schema master and leave one backup of the master as it was
 * before. A second test checks that an unknown tag stops the program with a
 * LiquibaseProcessingException.
 */
package com.gs.ftt;

import com.gs.ftt.configuration.LiquibaseProcessingException;

import com.mongodb.client.MongoClient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * LIQUIBASE_ROLLBACK revierte solo la HU del tag, limpia sus archivos e includes y respalda el master.
 */
class LiquibaseRollbackTest {

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
    }

    @Test
    void rollbackDropsTheHuAndKeepsTheOtherHus() throws IOException {
        TestProject.copyInput("models/modelo_v1.xml", "ErwinModel");
        TestProject.copyInput("models/modelo_sucursal.xml", "ErwinModel");
        apply("HU1", "modelo_v1.xml");
        apply("HU2", "modelo_sucursal.xml");

        // HU1 was applied before HU2, yet only HU1's collections CLIENTE and CUENTA must go, while
        // SUCURSAL from HU2 stays.
        TestProject.run("--ACTION=LIQUIBASE_ROLLBACK", "--PROFILE=SCH", "--ROLLBACK_TAG_HU=HU1");

        try (MongoClient client = TestProject.client()) {
            assertThat(client.getDatabase(TestProject.DB_NAME).listCollectionNames())
                    .contains("SUCURSAL").doesNotContain("CLIENTE", "CUENTA");
        }
        assertThat(TestProject.read("db/master-changelog/master-changelog-load-schema.xml"))
                .contains("SUCURSAL_CRTB_HU2.xml").doesNotContain("/HU1/");
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/schema/collections/HU1"))).isFalse();
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/schema/indexes/HU1"))).isFalse();
        // The backup folder is named after the rolled-back tag and must hold exactly one file.
        // That file is the master taken before the HU1 includes were removed, so it still lists
        // both tags.
        try (Stream<Path> backups = Files.list(TestProject.RESOURCES.resolve("db/master-changelog/bckups/HU1"))) {
            List<Path> files = backups.toList();
            assertThat(files).hasSize(1);
            assertThat(Files.readString(files.get(0))).contains("CLIENTE_CRTB_HU1.xml", "SUCURSAL_CRTB_HU2.xml");
        }
    }

    @Test
    void rollbackToUnknownTagStops() {
        // run is used instead of runFailing so the exception type itself can be asserted, not only
        // its root message.
        assertThatThrownBy(() -> TestProject.run("--ACTION=LIQUIBASE_ROLLBACK", "--PROFILE=SCH", "--ROLLBACK_TAG_HU=HU9"))
                .isInstanceOf(LiquibaseProcessingException.class).hasMessageContaining("El tag HU9 no existe");
    }

    /**
     * MAJOR only writes the changelogs; LIQUIBASE_UPDATE with the same tag applies them, so each
     * call leaves the tag applied in the database.
     */
    private static void apply(String tag, String model) {
        TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=" + tag,
                "--INPUT_FILE=" + model);
        TestProject.run("--ACTION=LIQUIBASE_UPDATE", "--PROFILE=SCH", "--TAG_HU=" + tag);
    }
}
