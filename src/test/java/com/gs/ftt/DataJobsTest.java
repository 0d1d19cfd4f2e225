/*
 * End-to-end tests of the data actions, each starting from TestProject.reset and driving the
 * program through TestProject.run with command-line options. Tests that only generate changelogs
 * read the XML text, often splitting it at the first "<rollback>" into a forward part and a
 * rollback part. The FULL_ actions and LIQUIBASE_ actions are checked against the documents left
 * in the CLIENTE collection, which the helpers read and write through short-lived MongoDB clients.
 */
package com.gs.ftt;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Trabajos de datos sobre archivos de la carpeta LoadData: LOAD_DATA, FULL_LOAD_DATA, DELETE_DATA,
 * FULL_DELETE_DATA y RUN_COMMAND_DATA.
 */
class DataJobsTest {

    /**
     * Captures the 24 lowercase hex digits of an extended-JSON "$oid" value, written with exactly
     * one space after the colon and around nothing else.
     */
    private static final Pattern OID = Pattern.compile("\"\\$oid\": \"([0-9a-f]{24})\"");

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
    }

    @Test
    void loadDataWritesInsertManyWhoseRollbackDeletesThoseIds() throws IOException {
        TestProject.copyInput("data/load/CLIENTE.json", "LoadData");
        Path dml = TestProject.RESOURCES.resolve("db/schema/DML");
        // These deletes run in this order because Files.delete only removes empty directories.
        // With the DML tree gone, the test shows that LOAD_DATA creates its output folders itself.
        Files.delete(dml.resolve("json/.gitkeep"));
        Files.delete(dml.resolve("json"));
        Files.delete(dml);
        TestProject.run("--ACTION=LOAD_DATA", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1", "--INPUT_FILE=CLIENTE.json");

        String changelog = TestProject.read("db/schema/DML/json/HU1/CLIENTE_LOAD_DATA_HU1.xml");
        assertThat(changelog).contains("<ns2:insertMany collectionName=\"CLIENTE\">");
        // parts[0] is the forward insertMany and parts[1] is everything after the first rollback
        // tag.
        String[] parts = changelog.split("<rollback>");
        List<String> inserted = oids(parts[0]);
        assertThat(inserted).hasSize(2).contains("65a1b2c3d4e5f60718293a4b");
        assertThat(parts[1]).contains("{\"delete\": \"CLIENTE\"", "\"C2\"");
        // The rollback must delete exactly the inserted ids, in the same order.
        assertThat(oids(parts[1])).containsExactlyElementsOf(inserted);
        // The generated data changelog is registered in the HU's load master changelog under a
        // context equal to the HU tag.
        assertThat(TestProject.read("db/master-changelog/master-changelog-load-HU1.xml"))
                .contains("CLIENTE_LOAD_DATA_HU1.xml\" context=\"HU1\"");
    }

    @Test
    void fullLoadDataInsertsAndRollbackOfItsHuRemovesThem() throws IOException {
        TestProject.copyInput("data/load/CLIENTE.json", "LoadData");
        TestProject.run("--ACTION=FULL_LOAD_DATA", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1", "--SCENARIO=schema",
                "--INPUT_FILE=CLIENTE.json");
        // The load is applied directly, so three documents exist before the HU1 rollback removes
        // every one of them.
        assertThat(clientes()).hasSize(3);

        TestProject.run("--ACTION=LIQUIBASE_ROLLBACK", "--PROFILE=SCH", "--ROLLBACK_TAG_HU=HU1");
        assertThat(clientes()).isEmpty();
    }

    @Test
    void deleteDataWritesDeleteCommandWithEmptyRollback() throws IOException {
        TestProject.copyInput("data/delete/CLIENTE.json", "LoadData");
        TestProject.run("--ACTION=DELETE_DATA", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1", "--INPUT_FILE=CLIENTE.json");

        // The command is parsed and re-serialized so the XML's whitespace and line breaks do not
        // affect the exact comparison below.
        String command = Document.parse(between(TestProject.read("db/schema/DML/json/HU1/CLIENTE_DELETE_DATA_HU1.xml"),
                "<ns2:command>", "</ns2:command>")).toJson();
        // limit 0 removes every match of a filter, while limit 1 removes at most one.
        assertThat(command).isEqualTo("{\"delete\": \"CLIENTE\", \"deletes\": [{\"q\": {\"nombre\": \"Ana\"}, \"limit\": 0}, "
                + "{\"q\": {\"edad\": {\"$gt\": 40}}, \"limit\": 1}]}");
        // The delete changelog has an empty rollback element, so rolling it back restores nothing.
        assertThat(TestProject.read("db/schema/DML/json/HU1/CLIENTE_DELETE_DATA_HU1.xml")).contains("<rollback/>");
    }

    @Test
    void fullDeleteDataRemovesMatchingDocuments() throws IOException {
        insertClientes(new Document("nombre", "Ana").append("edad", 30), new Document("nombre", "Luis").append("edad", 41),
                new Document("nombre", "Eva").append("edad", 25));
        TestProject.copyInput("data/delete/CLIENTE.json", "LoadData");
        TestProject.run("--ACTION=FULL_DELETE_DATA", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1", "--INPUT_FILE=CLIENTE.json");

        // Only the document that matches neither the name filter nor the age greater than 40
        // filter remains.
        assertThat(clientes()).extracting(cliente -> cliente.getString("nombre")).containsExactly("Eva");
    }

    @Test
    void runCommandDataWritesForwardAndRollbackCommandsThatUpdateApplies() throws IOException {
        insertClientes(new Document("nombre", "Eva").append("edad", 25));
        try (MongoClient client = TestProject.client()) {
            client.getDatabase(TestProject.DB_NAME).createCollection("CUENTA");
        }
        TestProject.copyInput("data/ajuste.js", "LoadData");
        TestProject.run("--ACTION=RUN_COMMAND_DATA", "--PROFILE=SCH", "--AUTHOR=ana", "--TAG_HU=HU1", "--INPUT_FILE=ajuste.js");

        // The changelog name is derived from the upper-cased script name with the RCMD_DATA suffix
        // and the HU tag.
        String[] parts = TestProject.read("db/schema/DML/json/HU1/AJUSTE_RCMD_DATA_HU1.xml").split("<rollback>");
        assertThat(parts[0]).contains("\"$set\": {\"edad\": 26}", "\"insert\": \"CUENTA\"");
        // The rollback reverses each forward step: it restores the old age and deletes what was
        // inserted into CUENTA.
        assertThat(parts[1]).contains("\"$set\": {\"edad\": 25}", "\"delete\": \"CUENTA\"");

        // Applying the HU with LIQUIBASE_UPDATE proves the generated forward commands run: age 25
        // becomes 26.
        TestProject.run("--ACTION=LIQUIBASE_UPDATE", "--PROFILE=SCH", "--TAG_HU=HU1");
        assertThat(clientes()).extracting(cliente -> cliente.getInteger("edad")).containsExactly(26);
    }

    /**
     * Returns every captured id in order of appearance, including duplicates.
     */
    private static List<String> oids(String text) {
        List<String> ids = new ArrayList<>();
        Matcher matcher = OID.matcher(text);
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    /**
     * Takes the text between the first occurrence of start and the first occurrence of end.
     */
    private static String between(String text, String start, String end) {
        return text.substring(text.indexOf(start) + start.length(), text.indexOf(end));
    }

    private static void insertClientes(Document... documents) {
        try (MongoClient client = TestProject.client()) {
            client.getDatabase(TestProject.DB_NAME).getCollection("CLIENTE").insertMany(List.of(documents));
        }
    }

    private static List<Document> clientes() {
        try (MongoClient client = TestProject.client()) {
            MongoCollection<Document> clientes = client.getDatabase(TestProject.DB_NAME).getCollection("CLIENTE");
            return clientes.find().into(new ArrayList<>());
        }
    }
}
