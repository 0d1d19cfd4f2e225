/*
 * Checks that bad startup arguments stop the program with the exact message main shows. The cases
 * are an unknown ACTION, reported together with its INPUT_TYPE, and an app.liquibase-archetype
 * value outside the allowed ones.
 */
package com.gs.ftt;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class StartArgumentsTest {

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
    }

    @Test
    void unknownActionStopsNamingIt() {
        assertThat(TestProject.runFailing("--ACTION=MIGRATE", "--INPUT_TYPE=XML", "--PROFILE=SCH"))
                .isEqualTo("Accion no soportada: ACTION=MIGRATE, INPUT_TYPE=XML");
    }

    @Test
    void archetypeOutsideTheAllowedOnesStops() {
        assertThat(TestProject.runFailing("--ACTION=LIQUIBASE_UPDATE", "--PROFILE=SCH", "--TAG_HU=HU1",
                "--app.liquibase-archetype=invitado")).startsWith("Arquetipo no valido: invitado");
    }
}
