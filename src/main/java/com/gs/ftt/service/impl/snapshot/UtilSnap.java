/*
 * Static helpers that prepare a stand-alone "dump" Maven project for a snapshot and package it.
 * They mirror selected directories, copy property files and the pom, and write OS-specific batch
 * or shell scripts that run Maven inside the dump folder. They also strip and reorganise the
 * dump's resources, render a launcher class and a pom from Mustache templates, and move the built
 * jar. No state is kept between calls besides the file system. Relative paths such as
 * "src/main/resources/db" and "pom.xml" resolve against the process working directory.
 * packageArtifact creates the target/snapshot folder from which mvArtifact later takes the jar.
 */
package com.gs.ftt.service.impl.snapshot;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.gs.ftt.configuration.LiquibaseProcessingException;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UtilSnap {

    // Crea en targetDir los directorios permitidos encontrados en sourceDir

    public static void generateDirectoryStructure(Path sourceDir, Path targetDir, Set<String> carpetasPermitidas)
            throws IOException {
        // preVisitDirectory also sees sourceDir itself, so if its own name is allowed, relativize
        // yields an empty path and only targetDir is created. Matching uses just the last name
        // segment, so an allowed name matches at any depth. For example, sourceDir /a, directory
        // /a/x/db and allowed {"db"} create target/x/db, including the intermediate x.
        Files.walkFileTree(sourceDir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                String carpetaActual = dir.getFileName().toString();
                // Si la carpeta actual está en la lista de permitidas, la creamos en el destino
                if (carpetasPermitidas.contains(carpetaActual)) {
                    Path nuevaUbicacion = targetDir.resolve(sourceDir.relativize(dir));

                    Files.createDirectories(nuevaUbicacion);
                    
                    // Skipping the subtree means allowed folders nested inside an already matched
                    // folder are never created separately.
                    return FileVisitResult.SKIP_SUBTREE; // No explorar más en esta carpeta
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Files are never copied; only the directory skeleton is reproduced.
                return FileVisitResult.CONTINUE; // Ignorar los archivos dentro de la carpeta
            }
        });
    }

    public static void copyResources(String targetDir, String archetypeType) throws IOException {
        // Relative path, so the source files are read from the current working directory's
        // src/main/resources/db.
        Path pathProperies = Paths.get("src").resolve("main").resolve("resources").resolve("db");
        // The comparison ignores case, so "Arquitecto" also gets liquibase-init.properties; every
        // other archetype gets only the schema properties and the pom.
        if (archetypeType.equalsIgnoreCase("arquitecto")) {
            // Copiar liquibase-init.properties
            Path sourceInitProperties = pathProperies.resolve("liquibase-init.properties");
            // The target is targetDir/src/main/resources/db/...; Files.copy does not create parent
            // folders, so that directory must already exist or a NoSuchFileException is thrown.
            Path tagetInitProperties = Paths.get(targetDir).resolve(pathProperies).resolve("liquibase-init.properties");
            Files.copy(sourceInitProperties, tagetInitProperties, StandardCopyOption.REPLACE_EXISTING);
        }
        // Copiar liquibase-schema.properties
        Path sourceSchemaProperties = pathProperies.resolve("liquibase-schema.properties");
        Path tagetSchemaProperties = Paths.get(targetDir).resolve(pathProperies).resolve("liquibase-schema.properties");
        Files.copy(sourceSchemaProperties, tagetSchemaProperties, StandardCopyOption.REPLACE_EXISTING);
        // Copiar pom.xml
        Path sourcePom = Paths.get("pom.xml");
        Path targetPom = Paths.get(targetDir).resolve("pom.xml");
        Files.copy(sourcePom, targetPom, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes the script into scriptPath and returns only its file name, not the full path. The
     * script changes to the parent of scriptPath, checks that dump and dump/pom.xml exist, and
     * runs Liquibase sync through mvn exec:java.
     */
    public static String buildSyncScript(String archetype, Path scriptPath, String snapId) throws IOException {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // Any os.name containing "win" after lower-casing selects the .bat variant; every other
        // system gets a .sh script.
        String scriptName = os.contains("win") ? "generate_dump.bat" : "generate_dump.sh";
        Path fullPah = scriptPath.resolve(scriptName);
        List<String> lines = new ArrayList<>();


        // Comandos base según SO
        boolean isWindows = os.contains("win");
        String cdCommand = "cd";
        // On Windows "call" is needed so that control returns to the batch file after mvn, which
        // is itself a batch script.
        String mvnCommand = isWindows ? "call mvn" : "mvn";
        String basePath = scriptPath.toString();

        if (isWindows) {
            lines.add("@echo off");
        }

        // A forward slash is appended even on Windows, where cd also accepts it.
        lines.add(cdCommand + " " + basePath + "/..");
        lines.add("echo Inicia ejecucion de script generate_dump");
        // Verificar directorio dump
        if (isWindows) {
            lines.add("if not exist dump (");
            lines.add("  echo Error: La carpeta dump no existe");
            lines.add("  exit /b 1");
            lines.add(")");
        } else {
            lines.add("[ -d dump ] || { echo 'Error: La carpeta dump no existe'; exit 1; }");
        }

        lines.add(cdCommand + " dump");

        // Verificar pom.xml
        if (isWindows) {
            lines.add("if not exist pom.xml (");
            lines.add("  echo Error: No se encontró pom.xml");
            lines.add("  exit /b 1");
            lines.add(")");
        } else {
            lines.add("[ -f pom.xml ] || { echo 'Error: No se encontró pom.xml'; exit 1; }");
        }

        // Añadir el comando principal

        StringBuilder sbSyncAction = new StringBuilder();
        // For "arquitecto" two invocations are chained with &&, so the DBA run starts only if the
        // schema run succeeds. The tag is snapId with spaces turned into underscores plus a
        // suffix; for example, snapId "v 1" gives TAG_HU values "v_1-sch" and "v_1-dba".
        if (archetype.equalsIgnoreCase("arquitecto")) {
            sbSyncAction.append(mvnCommand + " exec:java").append(" ")
                    .append("-D exec.args=\"").append("--INPUT_TYPE=")
                    .append("JSON").append(" ")
                    .append("--ACTION=").append("SYNC_DB").append(" ")
                    .append("--AUTHOR=").append("dump").append(" ")
                    .append("--TAG_HU=").append(snapId.replace(" ", "_")).append("-sch ")
                    .append("--INPUT_FILE=").append("DeploymentExecutionDev.json").append(" ")
                    .append("--PROFILE=").append("SCH").append(" ")
                    .append("--SCENARIO=").append("schema").append(" ")
                    .append("--APPLY_CHANGES=").append("false");
            sbSyncAction.append("\"").append(" && ");
            sbSyncAction.append(mvnCommand + " exec:java").append(" ")
                    .append("-D exec.args=\"").append("--INPUT_TYPE=")
                    .append("JSON").append(" ")
                    .append("--ACTION=").append("SYNC_DB").append(" ")
                    .append("--AUTHOR=").append("dump").append(" ")
                    .append("--TAG_HU=").append(snapId.replace(" ", "_")).append("-dba ")
                    .append("--INPUT_FILE=").append("DeploymentExecutionDba.json").append(" ")
                    .append("--PROFILE=").append("DBA").append(" ")
                    .append("--SCENARIO=").append("init").append(" ")
                    .append("--APPLY_CHANGES=").append("false");
            sbSyncAction.append("\"");
        } else {
            sbSyncAction.append(mvnCommand + " exec:java").append(" ")
                    .append("-D exec.args=\"").append("--INPUT_TYPE=")
                    .append("JSON").append(" ")
                    .append("--ACTION=").append("SYNC_DB").append(" ")
                    .append("--AUTHOR=").append("dump").append(" ")
                    .append("--TAG_HU=").append(snapId.replace(" ", "_")).append("-sch ")
                    .append("--INPUT_FILE=").append("DeploymentExecution.json").append(" ")
                    .append("--PROFILE=").append("SCH").append(" ")
                    .append("--SCENARIO=").append("schema").append(" ")
                    .append("--APPLY_CHANGES=").append("false");
        }

        // The full command is echoed before it runs, so the log shows exactly what was executed.
        lines.add("echo \"Ejecutando comando: " + sbSyncAction.toString() + "\"");

        // Añadir validación del resultado
        if (isWindows) {
            lines.add(sbSyncAction.toString());
            // ERRORLEVEL is tested right after the Maven line, before any other command can
            // overwrite it.
            lines.add("if %ERRORLEVEL% neq 0 (");
            lines.add("  echo Error en liquibase. Deteniendo ejecución...");
            lines.add("  exit /b 1");
            lines.add(")");
        } else {
            lines.add(sbSyncAction.toString());
            // $? must be read on the line immediately after the command, because any intermediate
            // command would replace it.
            lines.add("[ $? -ne 0 ] && { echo 'Error en liquibase. Deteniendo ejecución...'; exit 1; }");
        }

        // Files.write with default options creates the script or truncates an existing one, so
        // regenerating replaces the previous content.
        lines.add("echo Termina ejecucion de script generate_dump");

        // Escribir el archivo
        Files.write(fullPah, lines);

        // Configurar permisos ejecutables
        fullPah.toFile().setExecutable(true);
        return scriptName;
    }

    /**
     * Builds a script that changes into scriptPath/../dump and installs the Maven Wrapper there,
     * stopping with exit code 1 if that step fails; the generated file name is returned.
     */
    public static String buildMvnWrapperScript(Path scriptPath) throws IOException {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String scriptName = os.contains("win") ? "wrapper_install.bat" : "wrapper_install.sh";
        Path fullPah = scriptPath.resolve(scriptName);
        List<String> lines = new ArrayList<>();

        boolean isWindows = os.contains("win");
        String cdCommand = "cd";
        String mvnCommand = isWindows ? "call mvn" : "mvn";
        String basePath = scriptPath.toString();

        if (isWindows) {
            lines.add("@echo off");
        }

        // Nos movemos a la carpeta dump
        lines.add(cdCommand + " " + basePath + "/../dump");

        lines.add("echo Inicia ejecucion de script wrapper_install");

        // Comando para instalar Maven Wrapper
        lines.add("echo Instalando Maven Wrapper...");
        // -N runs the plugin non-recursively, on the dump project only and not on any modules.
        lines.add(mvnCommand + " -N io.takari:maven:wrapper");

        if (isWindows) {
            lines.add("if %ERRORLEVEL% neq 0 (");
            lines.add("  echo Error instalando Maven Wrapper");
            lines.add("  exit /b 1");
            lines.add(")");
        } else {
            lines.add("[ $? -ne 0 ] && { echo 'Error instalando Maven Wrapper'; exit 1; }");
        }

        lines.add("echo Termina ejecucion de script wrapper_install");

        // Escribir el archivo
        Files.write(fullPah, lines);
        // Configurar permisos ejecutables
        fullPah.toFile().setExecutable(true);
        return scriptName;
    }

    /**
     * Same script pattern as the other builders: change into scriptPath/../dump, run "mvn -N clean
     * package", and abort on a non-zero exit code. The file name is returned.
     */
    public static String buildMvnPackage(Path scriptPath, Path snapshotPath, Path dumpPath, String snapshotId) throws IOException {
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String scriptName = os.contains("win") ? "mvn_package.bat" : "mvn_package.sh";
        Path fullPah = scriptPath.resolve(scriptName);
        List<String> lines = new ArrayList<>();

        // Comandos base según SO
        boolean isWindows = os.contains("win");
        String cdCommand = "cd";
        String mvnCommand = isWindows ? "call mvn" : "mvn";
        String basePath = scriptPath.toString();

        if (isWindows) {
            lines.add("@echo off");
        }

        lines.add(cdCommand + " " + basePath + "/../dump");
        // %CD% is expanded by cmd.exe to the current directory; a POSIX shell prints it literally.
        lines.add("echo Inicia ejecucion de script mvn_package \"%CD%\"");

        lines.add(mvnCommand + " -N clean package");

        // Verificar resultado
        if (isWindows) {
            lines.add("if %ERRORLEVEL% neq 0 (");
            lines.add("  echo Error al empaquetar SnapshotLauncher jar");
            lines.add("  exit /b 1");
            lines.add(")");
        } else {
            lines.add("[ $? -ne 0 ] && { echo 'Error al empaquetar SnapshotLauncher jar'; exit 1; }");
        }

        lines.add("echo Termina ejecucion de script mvn_package");

        // Escribir el archivo
        Files.write(fullPah, lines);
        // Configurar permisos ejecutables
        fullPah.toFile().setExecutable(true);
        return scriptName;
    }

    /**
     * Order matters here. The target folders are created, unneeded resource folders removed and
     * the image copied. The db folder is then moved under a nested src/main/resources, and only
     * after that are the launcher class and packaging pom generated.
     */
    public static void packageArtifact(Path dumpPath, String snapshotId) throws IOException {

        // Prepara el proyecto dump: borra carpetas innecesarias, copia la imagen, mueve db
        // y genera SnapshotLauncher.java y el pom.xml de empaquetado

        Set<String> setDirToRemove = Set.of("DeploymentExecution", "ErwinModel", "LoadData", "ReleaseInput", "ReleaseOutput");
        // target/snapshot is created up front because mvArtifact later looks for the jar in this
        // folder.
        Files.createDirectories(dumpPath.resolve("target").resolve("snapshot"));
        Files.createDirectories(dumpPath.resolve("src").resolve("main").resolve("resources").resolve("img"));
        // An IOException for one folder is only logged as a warning, so the remaining folders are
        // still processed; folders that don't exist are skipped by deleteRecursively.
        setDirToRemove.forEach(dir -> {
            try {
                deleteRecursively(dumpPath.resolve("src").resolve("main").resolve("resources").resolve(dir));
            } catch (IOException e) {
                log.warn("Error al intentar borrar directorio {}. {}", dir, e.getMessage());
            }
        });
        // The image is read from the classpath, and try-with-resources closes the stream after the
        // copy.
        try (InputStream snap = UtilSnap.class.getResourceAsStream("/img/snap.jpg")) {
            Files.copy(snap,
                    dumpPath.resolve("src").resolve("main").resolve("resources").resolve("img").resolve("snap.jpg"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(dumpPath
                .resolve("src")
                .resolve("main")
                .resolve("resources")
                .resolve("src")
                .resolve("main")
                .resolve("resources"));
        // After the move, the db folder sits at resources/src/main/resources/db, so it keeps the
        // src/main/resources/db path relative to the resources folder.
        moverDirectorio(dumpPath.resolve("src").resolve("main").resolve("resources").resolve("db"),
                dumpPath.resolve("src").resolve("main").resolve("resources").resolve("src").resolve("main").resolve("resources").resolve("db"));
        buildSnapshotLauncherClass(dumpPath, snapshotId);
        buildPomPackageArtifact(dumpPath, snapshotId);
    }

    /**
     * A missing path is a no-op. Otherwise Files.walk lists every entry, and reverse lexicographic
     * order puts children before their parents, so each directory is already empty when it is
     * deleted. For example, a, a/b and a/b/c.txt are deleted as c.txt, b, a.
     */
    public static void deleteRecursively(Path path) throws IOException {
        if (Files.notExists(path)) {
            return; // No existe, nada que borrar
        }
        // Recorre el árbol en orden inverso (archivos antes que directorios)
        try (Stream<Path> walk = Files.walk(path)) {
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.delete(p);
                        } catch (IOException e) {
                            // The lambda cannot throw a checked exception, so the first failure is
                            // wrapped and stops the remaining deletions.
                            throw new RuntimeException("Error al borrar: " + p, e);
                        }
                    });
        }
    }


    // Metodo para mover el directorio
    public static void moverDirectorio(Path origen, Path destino) throws IOException {
        // Works in two passes, copy then delete, so origen is removed only after the whole copy
        // pass finished without an exception.
        Files.walkFileTree(origen, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Path targetDir = destino.resolve(origen.relativize(dir));
                // Directories are created before their files are visited, so every copy below has
                // an existing parent.
                Files.createDirectories(targetDir); // Crear la misma estructura de directorios
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path destinoArchivo = destino.resolve(origen.relativize(file));
                // REPLACE_EXISTING overwrites files already present at the destination instead of
                // failing.
                Files.copy(file, destinoArchivo, StandardCopyOption.REPLACE_EXISTING); // Copiar archivos
                return FileVisitResult.CONTINUE;
            }
        });
        // Second pass: files are deleted as they are visited, and each directory in
        // postVisitDirectory once its contents are gone, ending with origen itself.
        Files.walkFileTree(origen, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file); // Eliminar los archivos
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir); // Eliminar el directorio vacío
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Renders SnapshotLauncher.java into dumpPath/src/main/java/com/gs/ftt/mongo/snapshot,
     * creating that package folder first. Both I/O and template errors are rethrown as
     * LiquibaseProcessingException carrying only the original message.
     */
    public static void buildSnapshotLauncherClass(Path dumpPath, String snapshotId) {
        log.info("DUMPPATH {}", dumpPath);
        Path packagePath = Path.of("src", "main", "java", "com", "gs", "ftt", "mongo", "snapshot");
        try {
            Files.createDirectories(dumpPath.resolve(packagePath));
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al crear directorio. [buildSnapshotLauncherClass]:" + e.getMessage());
        }
        MustacheFactory mf = new DefaultMustacheFactory();
        // The template name is resolved through DefaultMustacheFactory's resource lookup, not
        // relative to dumpPath.
        Mustache mustache = mf.compile("template/snapshot-launcher.mustache");
        try (FileWriter writer = new FileWriter(dumpPath.resolve(packagePath).resolve("SnapshotLauncher.java").toString())) {
            // snapshotId is the only value passed to the template; the writer is flushed before
            // try-with-resources closes it.
            mustache.execute(writer, Map.of("snapshotId", snapshotId)).flush();
        } catch (Exception e) {
            throw new LiquibaseProcessingException("Error al generar SnapshotLauncher. [buildSnapshotLauncherClass]:" + e.getMessage());
        }
    }

    /**
     * Renders the packaging pom from its template with snapshotId as the only variable; FileWriter
     * truncates any pom.xml already in dumpPath.
     */
    public static void buildPomPackageArtifact(Path dumpPath, String snapshotId) {
        MustacheFactory mf = new DefaultMustacheFactory();
        Mustache mustache = mf.compile("template/snapshot-pom-config.mustache");
        try (FileWriter writer = new FileWriter(dumpPath.resolve("pom.xml").toString())) {
            mustache.execute(writer, Map.of("snapshotId", snapshotId)).flush();
        } catch (Exception e) {
            throw new LiquibaseProcessingException("Error al generar pom.xml. [buildPomPackageArtifact]:" + e.getMessage());
        }
    }

    /**
     * Moves snapshot-liquibase-launcher-<snapshotId>.jar from dump/target/snapshot into
     * snapshotPath, replacing a jar of the same name. For example, id "abc" moves
     * snapshot-liquibase-launcher-abc.jar. If the jar was not built, Files.move throws.
     */
    public static void mvArtifact(Path snapshotPath, Path dumpPath, String snapshotId) throws IOException {
        Files.move(dumpPath.resolve("target").resolve("snapshot").resolve("snapshot-liquibase-launcher-".concat(snapshotId).concat(".jar")),
                snapshotPath.resolve("snapshot-liquibase-launcher-".concat(snapshotId).concat(".jar")),
                StandardCopyOption.REPLACE_EXISTING);
    }

}
