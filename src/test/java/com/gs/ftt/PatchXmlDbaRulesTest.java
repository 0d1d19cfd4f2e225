package com.gs.ftt;

import java.io.IOException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Reglas de diferencias del PATCH DBA que no cubre {@link DbaProfileTest}: del modelo v2 al v3 se agrega un usuario
 * y cambia la clave de otro, se agrega un rol y se elimina otro, se revoca un rol de un grant y se da uno nuevo,
 * se agrega un privilegio y cambian las acciones de otro. Las pruebas comparten una sola corrida del PATCH.
 */
class PatchXmlDbaRulesTest {

    /**
     * Filled once in setUp. Every test reads the same PATCH run, so no test may change the
     * generated files.
     */
    private static String master;

    @BeforeAll
    static void setUp() throws IOException {
        TestProject.reset();
        TestProject.copyInput("models/dba_v2.xml", "ErwinModel");
        TestProject.copyInput("models/dba_v3.xml", "ErwinModel");
        // PATCH only writes files and nothing is applied to a database. All checks here are on the
        // generated changelogs.
        TestProject.run("--ACTION=PATCH", "--INPUT_TYPE=XML", "--PROFILE=DBA", "--AUTHOR=ana", "--TAG_HU=HU3",
                "--OLD_FILE=dba_v2.xml", "--NEW_FILE=dba_v3.xml");
        master = TestProject.read("db/master-changelog/master-changelog-HU3.xml");
    }

    @Test
    void userAddedIsCreatedAndUserChangedUpdatesOnlyWhatChanged() throws IOException {
        assertThat(TestProject.read("db/init/users/HU3/EVA_CRT_USER_HU3.xml"))
                .contains("\"createUser\" : \"eva\"", "\"dropUser\": \"eva\"");
        // Only the password changed, so roles must not appear. The old password is kept for the
        // rollback.
        assertThat(TestProject.read("db/init/users/HU3/ANA_ALTR_USER_HU3.xml"))
                .contains("\"updateUser\" : \"ana\"", "\"pwd\" : \"secreto9\"", "\"pwd\" : \"secreto1\"")
                .doesNotContain("roles");
    }

    @Test
    void roleRemovedIsDroppedBeforeRoleAddedIsCreated() throws IOException {
        // containsSubsequence checks order: the removed role is dropped before the new one is
        // created. The drop file recreates escritor with readWrite as its rollback.
        assertThat(master).containsSubsequence("ESCRITOR_DROP_ROLE_HU3.xml", "AUDITOR_CRROLE_HU3.xml");
        assertThat(TestProject.read("db/init/roles/HU3/ESCRITOR_DROP_ROLE_HU3.xml"))
                .contains("\"dropRole\": \"escritor\"", "\"createRole\" : \"escritor\"", "\"role\" : \"readWrite\"");
    }

    @Test
    void grantRevokesTheRoleTakenAwayAndGrantsTheNewUser() throws IOException {
        // The revoke comes before the role drop, and the new user is created before it is granted
        // a role.
        assertThat(master).containsSubsequence("ANA_DROP_GRANT_HU3.xml", "ESCRITOR_DROP_ROLE_HU3.xml",
                "EVA_CRT_USER_HU3.xml", "EVA_CRT_GRNT_HU3.xml");
        assertThat(TestProject.read("db/init/grants/HU3/ANA_DROP_GRANT_HU3.xml"))
                .contains("\"revokeRolesFromUser\": \"ana\"", "[\"escritor\"]")
                .doesNotContain("lector");
        assertThat(TestProject.read("db/init/grants/HU3/EVA_CRT_GRNT_HU3.xml"))
                .contains("\"grantRolesToUser\" : \"eva\"", "\"roles\" : [ \"auditor\" ]");
    }

    @Test
    void privilegeChangedIsRevokedThenGrantedAndPrivilegeAddedIsGranted() throws IOException {
        // A changed privilege is revoked with its old actions and then granted with the new ones,
        // in that order.
        assertThat(master).containsSubsequence("LECTOR_DROP_GRANT_PRV_HU3.xml", "LECTOR_CRT_GRNT_PRV_HU3.xml");
        assertThat(TestProject.read("db/init/grants/HU3/LECTOR_DROP_GRANT_PRV_HU3.xml"))
                .contains("{\"revokePrivilegesFromRole\":\"lector\",\"privileges\":[{\"resource\":{\"db\":\"appdb\",\"collection\":\"CLIENTE\"},\"actions\":[\"find\",\"insert\"]}]}");
        assertThat(TestProject.read("db/init/grants/HU3/LECTOR_CRT_GRNT_PRV_HU3.xml"))
                .contains("\"grantPrivilegesToRole\" : \"lector\"", "\"actions\" : [ \"find\" ]");
        assertThat(TestProject.read("db/init/grants/HU3/AUDITOR_CRT_GRNT_PRV_HU3.xml"))
                .contains("\"grantPrivilegesToRole\" : \"auditor\"", "\"collection\" : \"CUENTA\"");
    }
}
