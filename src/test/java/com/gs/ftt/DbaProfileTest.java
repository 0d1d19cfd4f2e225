/*
 * Tests of the DBA profile, where the model's script templates for roles, users and grants become
 * changelogs or are run directly. Before each test the project is reset and the first model
 * version is copied into ErwinModel. Tests read the generated changelog files and the master
 * changelog's order of entries, or query the database through info, which indexes the usersInfo or
 * rolesInfo answer by name. Covered are MAJOR, FULL_MAJOR, a PATCH from the first to the second
 * model version, the NATIVE execution mode, and a template that mixes users and roles.
 */
package com.gs.ftt;

import com.gs.ftt.configuration.LiquibaseProcessingException;

import com.mongodb.client.MongoClient;

import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Perfil DBA: los Script_Templates del modelo (roles, usuarios y grants) pasan a changelogs, se aplican
 * con liquibase o directamente (modo NATIVE).
 */
class DbaProfileTest {

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
        TestProject.copyInput("models/dba_v1.xml", "ErwinModel");
    }

    @Test
    void majorWritesRoleUserGrantAndPrivilegeChangelogsWithRollbacks() throws IOException {
        TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=DBA", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=dba_v1.xml");

        // Each changelog holds the forward command and its inverse as the rollback, for example
        // createRole with dropRole.
        assertThat(TestProject.read("db/init/roles/HU1/ESCRITOR_CRROLE_HU1.xml"))
                .contains("\"createRole\" : \"escritor\"", "\"role\" : \"read\"", "\"dropRole\": \"escritor\"");
        assertThat(TestProject.read("db/init/users/HU1/ANA_CRT_USER_HU1.xml"))
                .contains("\"createUser\" : \"ana\"", "\"pwd\" : \"secreto1\"", "\"dropUser\": \"ana\"");
        assertThat(TestProject.read("db/init/grants/HU1/LUIS_CRT_GRNT_HU1.xml"))
                .contains("\"grantRolesToUser\" : \"luis\"", "\"roles\" : [ \"escritor\" ]",
                        "\"revokeRolesFromUser\": \"luis\"");
        // The privilege rollback is written as compact JSON naming the database and the exact
        // actions that were granted.
        assertThat(TestProject.read("db/init/grants/HU1/LECTOR_CRT_GRNT_PRV_HU1.xml"))
                .contains("\"grantPrivilegesToRole\" : \"lector\"", "\"collection\" : \"CUENTA\"",
                        "{\"revokePrivilegesFromRole\":\"lector\",\"privileges\":[{\"resource\":{\"db\":\"appdb\",\"collection\":\"CLIENTE\"},\"actions\":[\"find\",\"insert\"]}");

        String master = TestProject.read("db/master-changelog/master-changelog-HU1.xml");
        // isPositive also fails when the name is missing, since indexOf then returns -1; the
        // entries must list roles, then users, then their grants.
        assertThat(master.indexOf("LECTOR_CRROLE_HU1.xml")).isPositive()
                .isLessThan(master.indexOf("ANA_CRT_USER_HU1.xml"));
        assertThat(master.indexOf("ANA_CRT_USER_HU1.xml")).isLessThan(master.indexOf("ANA_CRT_GRNT_HU1.xml"));
        assertThat(master).contains("ESCRITOR_CRROLE_HU1.xml", "LUIS_CRT_USER_HU1.xml", "LUIS_CRT_GRNT_HU1.xml",
                "LECTOR_CRT_GRNT_PRV_HU1.xml");
    }

    @Test
    void fullMajorAppliesUsersRolesGrantsAndPrivileges() {
        TestProject.run("--ACTION=FULL_MAJOR", "--INPUT_TYPE=XML", "--PROFILE=DBA", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=dba_v1.xml");

        Map<String, Document> users = info("usersInfo", "users", "user");
        // containsOnlyKeys requires exactly these two users, with no extra ones.
        assertThat(users).containsOnlyKeys("ana", "luis");
        assertThat(users.get("ana").toJson()).contains("\"roles\": [{\"role\": \"lector\", \"db\": \"appdb\"}]");
        assertThat(users.get("luis").toJson()).contains("\"roles\": [{\"role\": \"escritor\", \"db\": \"appdb\"}]");
        Map<String, Document> roles = info("rolesInfo", "roles", "role");
        // The privilege documents are present only because info adds showPrivileges to the
        // command.
        assertThat(roles.get("lector").toJson()).contains(
                "{\"resource\": {\"db\": \"appdb\", \"collection\": \"CLIENTE\"}, \"actions\": [\"find\", \"insert\"]}",
                "{\"resource\": {\"db\": \"appdb\", \"collection\": \"CUENTA\"}, \"actions\": [\"find\"]}");
        assertThat(roles.get("escritor").toJson()).contains("\"roles\": [{\"role\": \"read\", \"db\": \"appdb\"}]");
    }

    @Test
    void patchWritesDropsFirstAndTheyApply() throws IOException {
        // The second version is copied in first, but only the first version is applied, so HU1 is
        // in the database before the patch.
        TestProject.copyInput("models/dba_v2.xml", "ErwinModel");
        TestProject.run("--ACTION=FULL_MAJOR", "--INPUT_TYPE=XML", "--PROFILE=DBA", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=dba_v1.xml");

        TestProject.run("--ACTION=PATCH", "--INPUT_TYPE=XML", "--PROFILE=DBA", "--AUTHOR=ana", "--TAG_HU=HU2",
                "--OLD_FILE=dba_v1.xml", "--NEW_FILE=dba_v2.xml");

        String master = TestProject.read("db/master-changelog/master-changelog-HU2.xml");
        // containsSubsequence fixes the order: privilege drops, grant drops and user drops all
        // come before the role change and the new grant.
        assertThat(master).containsSubsequence("LECTOR_DROP_GRANT_PRV_HU2.xml", "LUIS_DROP_GRANT_HU2.xml",
                "LUIS_DROP_USER_HU2.xml", "ESCRITOR_ALTR_ROLE_HU2.xml", "ANA_CRT_GRNT_HU2.xml");
        assertThat(TestProject.read("db/init/roles/HU2/ESCRITOR_ALTR_ROLE_HU2.xml"))
                .contains("\"updateRole\" : \"escritor\"", "\"role\" : \"readWrite\"", "\"role\" : \"read\"");

        // Applying HU2 removes one user, gives the remaining user a second role, switches the
        // role's inherited role to readWrite and removes the CUENTA privilege.
        TestProject.run("--ACTION=LIQUIBASE_UPDATE", "--PROFILE=DBA", "--TAG_HU=HU2");

        Map<String, Document> users = info("usersInfo", "users", "user");
        assertThat(users).containsOnlyKeys("ana");
        assertThat(users.get("ana").toJson()).contains(
                "[{\"role\": \"lector\", \"db\": \"appdb\"}, {\"role\": \"escritor\", \"db\": \"appdb\"}]");
        Map<String, Document> roles = info("rolesInfo", "roles", "role");
        assertThat(roles.get("escritor").toJson()).contains("\"roles\": [{\"role\": \"readWrite\", \"db\": \"appdb\"}]");
        assertThat(roles.get("lector").toJson()).contains("CLIENTE").doesNotContain("CUENTA");
    }

    @Test
    void nativeMajorCreatesUsersRolesAndGrantsWithoutChangelog() {
        // In NATIVE mode the objects are created directly in the database and no users or grants
        // changelog folders are written.
        TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=DBA", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=dba_v1.xml", "--EXECUTION_MODE=NATIVE");

        Map<String, Document> users = info("usersInfo", "users", "user");
        assertThat(users).containsOnlyKeys("ana", "luis");
        assertThat(users.get("luis").toJson()).contains("\"roles\": [{\"role\": \"escritor\", \"db\": \"appdb\"}]");
        assertThat(info("rolesInfo", "roles", "role")).containsOnlyKeys("lector", "escritor");
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/init/users/HU1"))).isFalse();
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/init/grants/HU1"))).isFalse();
    }

    @Test
    void nativeMajorWithoutRoleGrantsCreatesUsersAndRoles() throws IOException {
        // Writes a variant of the model without the grantRolesToUser lines, to check that users
        // and roles are still created when no role grants exist.
        Files.writeString(TestProject.RESOURCES.resolve("ErwinModel/dba_sin_grants.xml"),
                TestProject.read("ErwinModel/dba_v1.xml").replaceAll("db\\.grantRolesToUser\\(.*\\);\n", ""));
        TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=DBA", "--AUTHOR=ana", "--TAG_HU=HU1",
                "--INPUT_FILE=dba_sin_grants.xml", "--EXECUTION_MODE=NATIVE");

        assertThat(info("usersInfo", "users", "user")).containsOnlyKeys("ana", "luis");
        assertThat(info("rolesInfo", "roles", "role")).containsOnlyKeys("lector", "escritor");
    }

    @Test
    void templateMixingUsersAndRolesStops() throws IOException {
        TestProject.copyInput("models/dba_mezcla.xml", "ErwinModel");

        // The run fails on the mixed template before anything is written for the users of HU1.
        assertThatThrownBy(() -> TestProject.run("--ACTION=MAJOR", "--INPUT_TYPE=XML", "--PROFILE=DBA",
                "--AUTHOR=ana", "--TAG_HU=HU1", "--INPUT_FILE=dba_mezcla.xml"))
                .isInstanceOf(LiquibaseProcessingException.class)
                .hasMessageContaining("usuarios").hasMessageContaining("contiene una mezcla");
        assertThat(Files.exists(TestProject.RESOURCES.resolve("db/init/users/HU1"))).isFalse();
    }

    /**
     * Usuarios o roles de la base de datos del sustituto por nombre (rolesInfo con privilegios).
     */
    static Map<String, Document> info(String command, String list, String name) {
        try (MongoClient client = TestProject.client()) {
            // Both commands are sent with showPrivileges, and the answer's list field holds one
            // document per user or role.
            Document answer = client.getDatabase(TestProject.DB_NAME)
                    .runCommand(new Document(command, 1).append("showPrivileges", true));
            Map<String, Document> found = new LinkedHashMap<>();
            // Entries are keyed by their name field in the server's order, and a repeated name
            // keeps the last entry.
            answer.getList(list, Document.class).forEach(entry -> found.put(entry.getString(name), entry));
            return found;
        }
    }
}
