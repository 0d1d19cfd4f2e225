/*
 * Tests the SNAPSHOT action and the script builders in UtilSnap. The main test first runs the
 * program, which saves the S1 snapshot settings and then stops. It then sets up the model, load
 * data and masters by hand and drives SnapShotGenerator with a CommandExecutor that runs no shell.
 * That executor records each script by file name and captures the state of snapshot/dump at fixed
 * points, because the dump is deleted before exec returns. The Windows test switches os.name to
 * get .bat scripts and checks that every Maven launch uses call.
 */
package com.gs.ftt;

import com.gs.ftt.service.impl.snapshot.SnapShotGenerator;
import com.gs.ftt.service.impl.snapshot.UtilSnap;
import com.gs.ftt.utils.tools.CommandExecutor;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class SnapshotTest {

    /**
     * This is the folder where the generator builds the snapshot project; it must no longer exist
     * at the end.
     */
    private static final Path DUMP = Paths.get("snapshot", "dump");
    private static final String MASTERS = "db/master-changelog/";

    @BeforeEach
    void setUp() throws IOException {
        TestProject.reset();
    }

    @Test
    void snapshotWithoutIdStopsNamingIt() {
        assertThat(TestProject.runFailing("--ACTION=SNAPSHOT", "--PROFILE=SCH", "--SCENARIO=schema"))
                .contains("SNAPSHOT_ID");
    }

    /**
     * Los pasos propios del snapshot sin correr Maven: los scripts se registran y el empaquetado deja un jar vacio.
     */
    @Test
    void snapshotCopiesTheLoadedDataWritesScriptsAndLauncherAndCleansTheDump() throws IOException, JAXBException {
        // la corrida real fija la configuracion del snapshot S1 y se detiene porque el modelo aun no esta
        assertThat(TestProject.runFailing("--ACTION=SNAPSHOT", "--PROFILE=SCH", "--SCENARIO=schema",
                "--SNAPSHOT_ID=S1", "--INPUT_FILE=modelo_v1.xml")).contains("INPUT_FILE=modelo_v1.xml");
        TestProject.copyInput("models/modelo_v1.xml", "ErwinModel");
        Path resources = TestProject.RESOURCES;
        // CLIENTE.json holds one document and CUENTA.json an empty array; only CLIENTE.json is
        // expected to reach the dump.
        Files.writeString(resources.resolve("LoadData/CLIENTE.json"), "[{\"nombre\": \"Ana\"}]");
        Files.writeString(resources.resolve("LoadData/CUENTA.json"), "[]");
        Files.writeString(resources.resolve(MASTERS + "master-changelog-init.xml"), "<databaseChangeLog/>");
        Files.writeString(resources.resolve(MASTERS + "master-changelog-load-schema.xml"), "<databaseChangeLog>\n"
                + "    <include file=\"src/main/resources/db/schema/DML/json/HU3/CLIENTE_LOAD_DATA_HU3.xml\" context=\"HU3\"/>\n"
                + "</databaseChangeLog>");

        // Insertion order is kept, and the map's size after each put tells the executor which
        // script is running.
        Map<String, String> seen = new LinkedHashMap<>();
        CommandExecutor scripts = new CommandExecutor() {
            @Override
            public void runScript(Path script) {
                try {
                    seen.put(script.getFileName().toString(), Files.readString(script));
                    Path dumpResources = DUMP.resolve(TestProject.RESOURCES);
                    // A size of 1 after the put means this is the first script run, so the dump's
                    // deployment file and LoadData listing are captured at that point.
                    if (seen.size() == 1) {
                        seen.put("DeploymentExecutionDev.json", Files.readString(dumpResources.resolve("DeploymentExecution/DeploymentExecutionDev.json")));
                        seen.put("LoadData", String.join(",", dumpResources.resolve("LoadData").toFile().list()));
                    } else if (seen.containsKey("mvn_package.sh")) {
                        seen.put("SnapshotLauncher.java", Files.readString(DUMP.resolve("src/main/java/com/gs/ftt/mongo/snapshot/SnapshotLauncher.java")));
                        seen.put("pom.xml", Files.readString(DUMP.resolve("pom.xml")));
                        seen.put("db movido", String.valueOf(Files.isDirectory(dumpResources.resolve("src/main/resources/" + MASTERS))));
                        seen.put("snap.jpg", String.valueOf(Files.size(dumpResources.resolve("img/snap.jpg")) > 0));
                        Files.createDirectories(DUMP.resolve("target/snapshot"));
                        Files.createFile(DUMP.resolve("target/snapshot/snapshot-liquibase-launcher-S1.jar"));
                    }
                } catch (IOException e) {
                    // The exception is wrapped as unchecked because this override declares no
                    // checked exceptions.
                    throw new UncheckedIOException(e);
                }
            }
        };
        // exec runs the whole snapshot, with every script going to the recording executor.
        new SnapShotGenerator(scripts, new ArrayList<>(), new ArrayList<>(), new ArrayList<>()).exec();

        // The dump script syncs with tags derived from the snapshot id, S1-sch and S1-dba, and
        // passes APPLY_CHANGES=false.
        assertThat(seen.get("generate_dump.sh")).contains("--ACTION=SYNC_DB", "--TAG_HU=S1-sch",
                "--INPUT_FILE=DeploymentExecutionDev.json", "--APPLY_CHANGES=false", "--TAG_HU=S1-dba");
        assertThat(seen.get("wrapper_install.sh")).contains("mvn -N io.takari:maven:wrapper");
        assertThat(seen.get("mvn_package.sh")).contains("mvn -N clean package");
        // Only the non-empty CLIENTE.json must be copied into the dump.
        assertThat(seen.get("LoadData")).isEqualTo("CLIENTE.json");
        assertThat(seen.get("DeploymentExecutionDev.json")).contains("\"modelo_v1.xml\"", "\"CLIENTE.json\"", "\"loadData\"");
        assertThat(seen.get("SnapshotLauncher.java")).contains("package com.gs.ftt.mongo.snapshot;", "SNAPSHOT_ID = \"S1\"",
                "master-changelog-init.xml", "master-changelog-load-schema.xml");
        assertThat(seen.get("pom.xml")).contains("snapshot-liquibase-launcher-S1.jar",
                "<mainClass>com.gs.ftt.mongo.snapshot.SnapshotLauncher</mainClass>");
        // These values were captured inside the executor, since the dump no longer exists once
        // exec returns.
        assertThat(seen).containsEntry("db movido", "true").containsEntry("snap.jpg", "true");
        // The empty jar made during mvn_package.sh must end up directly in snapshot, while the
        // dump and scripts folders are removed.
        assertThat(Paths.get("snapshot", "snapshot-liquibase-launcher-S1.jar")).exists();
        assertThat(DUMP).doesNotExist();
        assertThat(Paths.get("snapshot", "scripts")).doesNotExist();
    }

    /**
     * En Windows mvn es un .cmd: sin call el script no retoma el control y no revisa el codigo de salida.
     */
    @Test
    void windowsScriptsCallMavenSoTheyCheckItsExitCode(@TempDir Path scripts) throws IOException {
        // os.name is saved and restored in finally, so the rest of the JVM sees the real value
        // again.
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            // The builders pick the .bat variant from os.name, which is why the assertions read
            // .bat files.
            UtilSnap.buildSyncScript("arquitecto", scripts, "S1");
            UtilSnap.buildMvnWrapperScript(scripts);
            UtilSnap.buildMvnPackage(scripts, scripts, scripts, "S1");
        } finally {
            System.setProperty("os.name", os);
        }
        // Every Maven launch, whether at the start of a script line or after &&, must be prefixed
        // by call; the negative checks catch any bare mvn.
        assertThat(Files.readString(scripts.resolve("generate_dump.bat")))
                .contains("\ncall mvn exec:java", "\" && call mvn exec:java").doesNotContain("\nmvn ", "&& mvn ");
        assertThat(Files.readString(scripts.resolve("wrapper_install.bat"))).contains("\ncall mvn -N io.takari:maven:wrapper");
        assertThat(Files.readString(scripts.resolve("mvn_package.bat"))).contains("\ncall mvn -N clean package");
    }
}
