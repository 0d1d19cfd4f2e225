/*
 * Checks that CommandProcessor.handleSingleFileForCommands reads a db.runCommand script by bare
 * file name from the folder in ConfigValues.INPUT_LOAD_DATA. It must split the script into forward
 * commands, rollback commands and the collections they touch. Whether a collection exists comes
 * from an in-memory ISchemaDao backed by EXISTING, so no database is needed. A good script must
 * yield bare JSON commands; a bad one must raise LiquibaseProcessingException with a message that
 * names the problem.
 */
package com.gs.ftt.processors.xml.processortools;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dao.ISchemaDao;
import com.gs.ftt.dto.DatabaseChangelogDto;
import com.gs.ftt.dto.mongo.CollectionValidationDto;
import com.gs.ftt.dto.mongo.OperationDocumentInfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Reglas con las que CommandProcessor separa un archivo db.runCommand en comandos y comandos de rollback.
 */
class CommandProcessorTest {

    /**
     * Only these names count as existing; every other name lands in the missing list.
     */
    private static final Set<String> EXISTING = Set.of("CLIENTE", "CUENTA");

    @TempDir
    Path loadData;

    private final CommandProcessor processor = new CommandProcessor(new ISchemaDao() {
        @Override
        public List<DatabaseChangelogDto> getDataBaseChangelog() {
            return List.of();
        }

        @Override
        public CollectionValidationDto validateCollectionsExist(List<String> names) {
            // Splits the asked names in two, existing first: [CLIENTE, NOEXISTE] gives ([CLIENTE],
            // [NOEXISTE]).
            return new CollectionValidationDto(names.stream().filter(EXISTING::contains).toList(),
                    names.stream().filter(name -> !EXISTING.contains(name)).toList());
        }
    });

    @BeforeEach
    void setUp() {
        // ConfigValues.INPUT_LOAD_DATA is static, so it is pointed at this test's fresh folder
        // before each run; the tests pass only the file name and rely on the lookup under this
        // folder.
        ConfigValues.INPUT_LOAD_DATA = loadData.toString();
    }

    @Test
    void splitsCommandsAtRollbackMarkerAndNamesTheirCollections() throws IOException {
        try (InputStream input = getClass().getResourceAsStream("/data/ajuste.js")) {
            Files.copy(input, loadData.resolve("ajuste.js"));
        }

        OperationDocumentInfo operation = processor.handleSingleFileForCommands(new ArrayList<>(), "ajuste.js").get(0);

        assertThat(operation.getCollectionNames()).containsExactlyInAnyOrder("CLIENTE", "CUENTA");
        // Each forward command must be reduced to its JSON object, with the db.runCommand wrapper
        // stripped.
        assertThat(operation.getForwardCommands()).hasSize(2).allMatch(command -> command.startsWith("{") && command.endsWith("}"));
        assertThat(operation.getForwardCommands().get(0)).contains("\"$set\": {\"edad\": 26}").doesNotContain("db.runCommand");
        // containsExactly also fixes the order: rollbacks must come out in the order the script
        // gives them.
        assertThat(operation.getRollbackCommands()).containsExactly(
                "{\"update\": \"CLIENTE\", \"updates\": [{\"q\": {\"nombre\": \"Eva\"}, \"u\": {\"$set\": {\"edad\": 25}}}]}",
                "{\"delete\": \"CUENTA\", \"deletes\": [{\"q\": {\"numero\": \"C-1\"}, \"limit\": 0}]}");
    }

    /**
     * The '|' delimiter keeps the JSON commas inside the first column. The three rows are an
     * unknown collection, unquoted keys (which give an empty list in the message) and a script
     * without --ROLLBACK.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "db.runCommand({\"update\": \"NOEXISTE\", \"updates\": []}) --ROLLBACK db.runCommand({\"update\": \"NOEXISTE\", \"updates\": []}) | Colecciones no existentes: [NOEXISTE]",
        "db.runCommand({update: CLIENTE, updates: []}) --ROLLBACK db.runCommand({update: CLIENTE, updates: []}) | Colecciones no existentes: []",
        "db.runCommand({\"update\": \"CLIENTE\", \"updates\": []}) | --ROLLBACK"
    })
    void stopsWhenCollectionsAreUnknownOrRollbackIsMissing(String content, String message) throws IOException {
        Files.writeString(loadData.resolve("cmd.js"), content);

        assertThatThrownBy(() -> processor.handleSingleFileForCommands(new ArrayList<>(), "cmd.js"))
                .isInstanceOf(LiquibaseProcessingException.class).hasMessageContaining(message);
    }
}
