/*
 * Checks that MAJOR with INPUT_TYPE=JS turns the createIndex statements of a script into a single
 * CLIENTE index changelog for HU6. Each index is paired with a dropIndexes rollback, and the HU
 * master includes the file.
 */
package com.gs.ftt;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MajorJsTest {

    @Test
    void createIndexStatementsBecomeOneIndexChangelogWithRollbacks() throws IOException {
        TestProject.reset();
        TestProject.copyInput("js/indices.js", "ReleaseInput");

        TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=JS", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU6",
                "--SCENARIO=HU6", "--INPUT_FILE=indices.js");

        // The TTL option expireAfterSeconds must carry over from the script into the second
        // index's options.
        assertThat(TestProject.read("db/schema/indexes/HU6/CLIENTE_CRT_INDEX_HU6.xml")).contains(
                "<ns2:keys>{\"nombre\": 1}</ns2:keys>", "{\"dropIndexes\": \"CLIENTE\", \"index\": \"IX_CLIENTE_NOMBRE\"}",
                "<ns2:keys>{\"alta\": -1}</ns2:keys>", "\"expireAfterSeconds\": 3600",
                "{\"dropIndexes\": \"CLIENTE\", \"index\": \"IX_CLIENTE_ALTA\"}");
        assertThat(TestProject.read("db/master-changelog/master-changelog-load-HU6.xml"))
                .contains("db/schema/indexes/HU6/CLIENTE_CRT_INDEX_HU6.xml");
    }
}
