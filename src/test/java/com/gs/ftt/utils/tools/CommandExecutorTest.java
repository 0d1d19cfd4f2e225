/*
 * Checks the static helpers that CommandExecutor uses to read the output lines of the Liquibase
 * Maven plugin: applied changesets, rolled-back changesets, tag existence and error lines. It also
 * runs two small shell scripts through runScript. A non-zero exit must become a
 * LiquibaseProcessingException carrying the exit code and only the script's error lines.
 */
package com.gs.ftt.utils.tools;

import com.gs.ftt.configuration.LiquibaseProcessingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pruebas de las reglas con que CommandExecutor interpreta la salida del plugin de Liquibase.
 */
class CommandExecutorTest {

    @Test
    void changesetsRanPicksAppliedLinesInOrder() {
        // Mixes Maven noise, a "Running Changeset:" line and the b.xml success line twice.
        List<String> lines = List.of(
                "[INFO] Scanning for projects...",
                "[INFO] ChangeSet db/hu/HU1/collections/b.xml::2::ana ran successfully in 12ms",
                "Running Changeset: db/hu/HU1/collections/b.xml::2::ana",
                "[INFO] ChangeSet db/hu/HU1/collections/a.xml::1::ana ran successfully in 3ms",
                "[INFO] ChangeSet db/hu/HU1/collections/b.xml::2::ana ran successfully in 12ms",
                "[INFO] BUILD SUCCESS");

        Set<String> ran = CommandExecutor.changesetsRan(lines);

        // List.copyOf keeps the set's iteration order. So the result must keep first-seen order,
        // drop the repeated b.xml line and keep each line whole, [INFO] prefix included.
        assertEquals(List.of(
                "[INFO] ChangeSet db/hu/HU1/collections/b.xml::2::ana ran successfully in 12ms",
                "[INFO] ChangeSet db/hu/HU1/collections/a.xml::1::ana ran successfully in 3ms"), List.copyOf(ran));
        // No matching line gives an empty set, not null.
        assertTrue(CommandExecutor.changesetsRan(List.of("[INFO] BUILD SUCCESS")).isEmpty());
    }

    @Test
    void tagExistsTellsExistingFromMissing() {
        List<String> exists = List.of("[INFO] The tag 'HU1' already exists in mongodb://127.0.0.1/test");
        List<String> missing = List.of("[INFO] The tag 'HU1' does NOT exist in mongodb://127.0.0.1/test");

        // True only for the same tag name in an "already exists" line; a "does NOT exist" line or
        // another tag gives false.
        assertTrue(CommandExecutor.tagExists(exists, "HU1"));
        assertFalse(CommandExecutor.tagExists(missing, "HU1"));
        assertFalse(CommandExecutor.tagExists(exists, "HU2"));
    }

    @Test
    void changesetsRolledBackPicksRollbackLines() {
        // i.xml appears twice, spelled Changeset and ChangeSet.
        List<String> lines = List.of(
                "[INFO] Rolling Back Changeset: db/hu/HU1/indexes/i.xml::3::ana",
                "[INFO] Rolling Back ChangeSet: db/hu/HU1/indexes/i.xml::3::ana",
                "Rolling Back Changeset: db/hu/HU1/collections/a.xml::1::ana",
                "[INFO] ChangeSet db/hu/HU1/collections/a.xml::1::ana ran successfully in 3ms",
                "[INFO] BUILD SUCCESS");

        Set<String> rolledBack = CommandExecutor.changesetsRolledBack(lines);

        // Both spellings collapse into one entry spelled Changeset and without the [INFO] prefix;
        // order follows first appearance.
        assertEquals(List.of(
                "Rolling Back Changeset: db/hu/HU1/indexes/i.xml::3::ana",
                "Rolling Back Changeset: db/hu/HU1/collections/a.xml::1::ana"), List.copyOf(rolledBack));
    }

    @Test
    void errorLinesPicksMavenAndLiquibaseErrors() {
        List<String> lines = List.of(
                "[INFO] Starting Liquibase",
                "[ERROR] Failed to execute goal liquibase:rollback",
                "ERROR: Could not find tag 'HU9' in the database");

        // Both the Maven "[ERROR]" form and the plain "ERROR:" form count; the [INFO] line is left
        // out.
        assertEquals(List.of(
                "[ERROR] Failed to execute goal liquibase:rollback",
                "ERROR: Could not find tag 'HU9' in the database"), CommandExecutor.errorLines(lines));
    }

    @Test
    void runScriptFailsWithTheScriptErrorLines(@TempDir Path dir) throws IOException {
        Path ok = Files.writeString(dir.resolve("ok.sh"), "echo listo\n");
        Path failing = Files.writeString(dir.resolve("falla.sh"), "echo inicio\necho 'ERROR: sin conexion'\nexit 3\n");
        CommandExecutor executor = new CommandExecutor();

        // Exit code 0 from the script must not throw.
        executor.runScript(ok);
        LiquibaseProcessingException e = assertThrows(LiquibaseProcessingException.class, () -> executor.runScript(failing));

        assertTrue(e.getMessage().contains("codigo de salida 3"));
        assertTrue(e.getMessage().contains("ERROR: sin conexion"));
        // The normal echo line must stay out of the message: only error lines are carried.
        assertFalse(e.getMessage().contains("inicio"));
    }
}
