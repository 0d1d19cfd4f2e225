/*
 * Builds a snapshot package from the project's resources and the run's deployment inputs. It
 * clears and recreates the output directories and mirrors the resource directory layout into a
 * dump area. It then copies the inputs for the chosen archetype: the Erwin model only for
 * "arquitecto", plus the DML JSON collections named in master changelogs. Next it writes the
 * deployment-execution JSON lists, generates and runs the sync, Maven wrapper and package scripts,
 * moves the artifact and deletes the temporary directories. The three injected DTO lists are
 * shared mutable state: each copied file appends an entry, and the lists are serialized only after
 * all copies finish.
 */
package com.gs.ftt.service.impl.snapshot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.mongo.DeploymentExecutionDto;
import com.gs.ftt.processors.xml.schema.erwin.ERwin;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLParser;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.utils.tools.CommandExecutor;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.mutable.MutableObject;
import org.springframework.stereotype.Component;

import static com.gs.ftt.configuration.ConfigValues.*;

@Slf4j
@Component
public class SnapShotGenerator extends AbstractXMLParser<ERwin,DatabaseChangeLog> {

    /**
     * Runs the generated scripts; each script path is resolved against OUTPUT_SNAPSHOT_SCRIPT
     * before it is handed over.
     */
    private final CommandExecutor commandExecutor;
    /**
     * Deployment lists filled by the add methods and serialized by writeDeploymentExecution.
     * dbaArqExecutionDtos gets entries from both add methods, dbaDevExecutionDtos only from
     * addToDeploymentExecutionList, and schExecutionDtos only from
     * addToDeploymentExecutionDataList.
     */
    private final List<DeploymentExecutionDto> dbaDevExecutionDtos;
    private final List<DeploymentExecutionDto> dbaArqExecutionDtos;
    private final List<DeploymentExecutionDto> schExecutionDtos;
    private static final String RESOURCES_BASE_PATH="src/main/resources";
    /**
     * Directory names handed to UtilSnap.generateDirectoryStructure when the RESOURCES_BASE_PATH
     * tree is mirrored into the dump area.
     */
    private static final Set<String> arqDirectories = Set.of(
                                           "collections",
                                                 "grants",
                                                 "indexes",
                                                 "roles",
                                                 "users",
                                                 "json",
                                                 "master-changelog",
                                            "upload-data",
            "DeploymentExecution",
                                            "ErwinModel",
                                           "LoadData",
                                         "ReleaseInput",
                                        "ReleaseOutput"
            );

    /**
     * The base class receives the ERwin and DatabaseChangeLog types; the dbaExecutionDtos
     * parameter is stored as dbaDevExecutionDtos.
     */
    public SnapShotGenerator(CommandExecutor commandExecutor, List<DeploymentExecutionDto> dbaExecutionDtos,List<DeploymentExecutionDto> dbaArqExecutionDtos,List<DeploymentExecutionDto> schExecutionDtos) throws JAXBException {
        super(ERwin.class, DatabaseChangeLog.class);
        this.commandExecutor = commandExecutor;
        this.dbaDevExecutionDtos=dbaExecutionDtos;
        this.dbaArqExecutionDtos=dbaArqExecutionDtos;
        this.schExecutionDtos=schExecutionDtos;
    }

    public void exec() {
        // Both config values are required, and a null fails here before any directory is touched.
        final String snapID = Optional.ofNullable(ConfigValues.SNAPSHOT_ID).orElseThrow(() -> new LiquibaseProcessingException("SNAPSHOT_ID no puede ser null."));
        final String archetypeType = Optional.ofNullable(ConfigValues.TYPE_ARCHETYPE).orElseThrow(() -> new LiquibaseProcessingException("ARCHETYPE_TYPE no puede ser null."));
        log.info("SnapshotGenerator ARCHETYPE_TYPE=[{}], SNAPSHOT_ID=[{}]", archetypeType,snapID);

        // Set.of is immutable, so UtilSnap receives a mutable HashSet copy.
        Set<String> directories=new HashSet<>(arqDirectories);
        try {
            // Deletes any earlier snapshot output so stale files never reach the new package;
            // createDirectories then rebuilds the script and dump directories with their parents.
            if(Files.exists(Paths.get(OUTPUT_SNAPSHOT))){
                cleanSnapshotDir(Paths.get(OUTPUT_SNAPSHOT));
            }
            Files.createDirectories(Paths.get(OUTPUT_SNAPSHOT_SCRIPT));
            Files.createDirectories(Paths.get(OUTPUT_SNAPSHOT_DUMP));
        } catch (IOException e) {
            // This failure and the one below are thrown before the outer try, so they trigger no
            // cleanup of OUTPUT_SNAPSHOT.
            throw new LiquibaseProcessingException("Error al crear directorio para snapshot. " + e.getMessage());
        }
        try {
            //estructura base del arquetipo
            UtilSnap.generateDirectoryStructure(Paths.get(RESOURCES_BASE_PATH), Paths.get(ConfigValues.OUTPUT_SNAPSHOT_DUMP).resolve(RESOURCES_BASE_PATH), directories);
            // recursos generales para los dos tipo de arquetipo
            UtilSnap.copyResources(OUTPUT_SNAPSHOT_DUMP, archetypeType);
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al generar estructura del arquetipo en tmp. "+ e.getMessage());
        }
        try {
            // The comparison ignores case, so "Arquitecto" also matches; every other value,
            // including any misspelling, takes the developer path.
            if (archetypeType.equalsIgnoreCase("arquitecto")) {
                snapArquitecto();
            } else {
                snapDesarrollador();
            }

            String scriptSnapshotName = null;
            String scriptMvnWrapperName = null;
            String scriptCompressName = null;
            String scriptMvnPackageName = null;
            //generar script de ejecucion de archivos para el snapshot y runner-snapshot
            try {
                // The script builders return file names, which are resolved against the script
                // directory when run. The order is fixed: sync, wrapper, packageArtifact, the
                // package script, then mvArtifact.
                scriptSnapshotName = UtilSnap.buildSyncScript(archetypeType, Paths.get(OUTPUT_SNAPSHOT_SCRIPT), snapID);
                scriptMvnWrapperName = UtilSnap.buildMvnWrapperScript(Paths.get(OUTPUT_SNAPSHOT_SCRIPT));
                scriptMvnPackageName = UtilSnap.buildMvnPackage(Paths.get(OUTPUT_SNAPSHOT_SCRIPT),Paths.get(OUTPUT_SNAPSHOT),Paths.get(OUTPUT_SNAPSHOT_DUMP),snapID);
            } catch (IOException e) {
                throw new LiquibaseProcessingException("Error al generar scripts. " + e.getMessage());
            }
            commandExecutor.runScript(Paths.get(OUTPUT_SNAPSHOT_SCRIPT).resolve(scriptSnapshotName));
            commandExecutor.runScript(Paths.get(OUTPUT_SNAPSHOT_SCRIPT).resolve(scriptMvnWrapperName));
            try {
                UtilSnap.packageArtifact(Paths.get(OUTPUT_SNAPSHOT_DUMP),snapID);
                commandExecutor.runScript(Paths.get(OUTPUT_SNAPSHOT_SCRIPT).resolve(scriptMvnPackageName));
                UtilSnap.mvArtifact(Paths.get(OUTPUT_SNAPSHOT),Paths.get(OUTPUT_SNAPSHOT_DUMP),snapID);
            } catch (IOException e) {
                throw new LiquibaseProcessingException("Error en packageArtifact. "+ e.getMessage());
            }
            // After the artifact has been moved, only the dump and script directories are removed;
            // OUTPUT_SNAPSHOT itself stays.
            try {
                if(Files.exists(Paths.get(OUTPUT_SNAPSHOT_DUMP))){
                    cleanSnapshotDir(Paths.get(OUTPUT_SNAPSHOT_DUMP));
                }
                if(Files.exists(Paths.get(OUTPUT_SNAPSHOT_SCRIPT))){
                    cleanSnapshotDir(Paths.get(OUTPUT_SNAPSHOT_SCRIPT));
                }
            } catch (IOException e) {
                throw new LiquibaseProcessingException("Error al limpiar directorio generados de snapshot. "+ e.getMessage() );
            }
        }catch (LiquibaseProcessingException e){
            // On a failure in the build phase the whole OUTPUT_SNAPSHOT tree is removed. A failed
            // cleanup is only logged, so the original exception is what gets rethrown.
            if(Files.exists(Paths.get(OUTPUT_SNAPSHOT))){
                try {
                    cleanSnapshotDir(Paths.get(OUTPUT_SNAPSHOT));
                }catch (IOException e1){
                    log.error("Error al limpiar directorio "+OUTPUT_SNAPSHOT);
                }
            }
            throw e;
        }
    }

    /**
     * Deletes bottom-up: files in visitFile, and each directory in postVisitDirectory after its
     * children, so Files.delete never meets a non-empty directory. The success line is logged even
     * when the path did not exist.
     */
    private void cleanSnapshotDir(Path path) throws IOException{
        if(Files.exists(path)){
            Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)  throws IOException {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        log.info("cleanSnapshotDir a directorio [{}]. [SUCCESS]",path);
    }

    public void snapArquitecto(){
        try {
            // Holders let the lambdas below set values, since lambdas can only capture effectively
            // final locals.
            MutableObject<String> mErwinFileName = new MutableObject<>();

            MutableObject<Path> mErwinFilePath = new MutableObject<>();

            // When INPUT_FILE is set, the model is taken from INPUT_DIR_MODEL and must exist.
            // Otherwise the file name is looked up in ERWIN_MODEL_NEW_VERSION_PATH.
            Optional.ofNullable(INPUT_FILE).ifPresentOrElse(fileName -> {
                log.info("SnapshotGenerator entrada por INPUT_FILE=[{}]", fileName);

                mErwinFileName.setValue(fileName);
                mErwinFilePath.setValue(Paths.get(INPUT_DIR_MODEL.concat(File.separator).concat(mErwinFileName.getValue())));

                if (!Files.exists(mErwinFilePath.getValue())) {
                    throw new LiquibaseProcessingException("No existe el archivo INPUT_FILE=" + mErwinFileName.getValue());
                }

            }, () -> {
                log.info("SnapshotGenerator entrada por internal VMODEL obteniendo nombre del archivo erwin...");

                mErwinFileName.setValue(UtilitiesXML.getErwinModelFileName(ERWIN_MODEL_NEW_VERSION_PATH));

                mErwinFilePath.setValue(Paths.get(ERWIN_MODEL_NEW_VERSION_PATH.concat(File.separator).concat(mErwinFileName.getValue())));
                log.info("SnapshotGenerator archivo encontrado [{}]", mErwinFileName.getValue());
            });

            // Definicion de rutas de entrada.
            Path uploadDataFilePath = Paths.get(INPUT_LOAD_DATA.concat(File.separator));
            // Both master changelogs are scanned for DML includes, and each must exist, or
            // getDmlCollectionNamesFromChangelogs throws.
            Path initChangeLogFilePath = Paths.get(DEF_OUTPUT_DIR_MASTER.concat(File.separator)).resolve("master-changelog-init.xml");
            Path loadDataChangeLogFilePath = Paths.get(DEF_OUTPUT_DIR_MASTER.concat(File.separator)).resolve("master-changelog-load-schema.xml");

            List<Path> masterChangelogPaths = new ArrayList<>();
            masterChangelogPaths.add(initChangeLogFilePath);
            masterChangelogPaths.add(loadDataChangeLogFilePath);

            // 1. Copiar modelo erwin a directorio de trabajo
            copyErwinModel(mErwinFilePath.getValue(),Paths.get(OUTPUT_SNAPSHOT_DUMP).resolve(RESOURCES_BASE_PATH).resolve("ErwinModel").resolve(mErwinFileName.getValue()));

            // --- Copiar las colecciones (DML) ---
            Set<String> dmlCollectionNames = getDmlCollectionNamesFromChangelogs(masterChangelogPaths);
            // Keeps the load-data relative layout inside the dump directory.
            Path targetPath = Paths.get(OUTPUT_SNAPSHOT_DUMP).resolve(INPUT_LOAD_DATA);
            copySpecificFiles(uploadDataFilePath, targetPath, dmlCollectionNames);

            // Generacion de Deployment Execution para el paquete
            writeDeploymentExecution(OUTPUT_SNAPSHOT_DUMP,"DeploymentExecutionDba.json",dbaDevExecutionDtos);
            // Must run after the Erwin copy and the DML copies, because those calls append the
            // entries written here. DeploymentExecutionDba.json receives dbaDevExecutionDtos, and
            // DeploymentExecutionDev.json receives dbaArqExecutionDtos.
            writeDeploymentExecution(OUTPUT_SNAPSHOT_DUMP,"DeploymentExecutionDev.json",dbaArqExecutionDtos);

            log.info("List DBA {}",dbaDevExecutionDtos);
            log.info("List DBA {}",dbaArqExecutionDtos);

        }catch (LiquibaseProcessingException e){
            log.error("SnapshotArquitectoError. " + e.getMessage());
            throw e;
        }
    }

    /**
     * Satisfies the base class's abstract parser contract; this class parses nothing and returns
     * null.
     */
    @Override
    public Object parser(File file) throws JAXBException, FileNotFoundException {
        return null;
    }

    /**
     * The target is overwritten if present. Its file name is recorded with action "new" in both
     * DBA lists only after the copy succeeds.
     */
    private void copyErwinModel(Path source, Path target) {
        try {
            Files.copy(source, target,StandardCopyOption.REPLACE_EXISTING);
            addToDeploymentExecutionList(target.toFile().getName(),"new");
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al copiar archivo erwin model. "+ e.getMessage());
        }
    }

    /**
     * deploymentOrder is 1-based and taken from the current list size: a list holding 2 entries
     * gets order 3.
     */
    private void addToDeploymentExecutionList(String fileName,String action){
        dbaDevExecutionDtos.add(DeploymentExecutionDto.builder().action(action).fileName(fileName).deploymentOrder(dbaDevExecutionDtos.size() + 1).build());
        dbaArqExecutionDtos.add(DeploymentExecutionDto.builder().action(action).fileName(fileName).deploymentOrder(dbaArqExecutionDtos.size() + 1).build());
    }

    /**
     * Data files go to the SCH list and the DBA-architect list but not the DBA-dev list. On the
     * architect path the Erwin model therefore comes first in dbaArqExecutionDtos, followed by the
     * loadData files.
     */
    private void addToDeploymentExecutionDataList(String fileName,String action){
        schExecutionDtos.add(DeploymentExecutionDto.builder().action(action).fileName(fileName).deploymentOrder(schExecutionDtos.size() + 1).build());
        dbaArqExecutionDtos.add(DeploymentExecutionDto.builder().action(action).fileName(fileName).deploymentOrder(dbaArqExecutionDtos.size() + 1).build());
    }

    /**
     * Copia archivos de un directorio de origen a un destino que coinciden con una lista de nombres de colección base.
     *
     * @param sourceDir El directorio de origen.
     * @param targetDir El directorio de destino.
     * @param collectionBaseNames Un conjunto con los nombres base de las colecciones a copiar.
     */
    private void copySpecificFiles(Path sourceDir, Path targetDir, Set<String> collectionBaseNames) {
        // Prepara la lista de nombres en mayúsculas para una comparación eficiente.
        final Set<String> upperCaseNamesToFind = collectionBaseNames.stream()
                .map(String::toUpperCase)
                .collect(Collectors.toSet());

        // An empty set returns before targetDir is created, so no target directory appears.
        if (upperCaseNamesToFind.isEmpty()) {
            log.info("No se especificaron nombres de colección DML para copiar. Omitiendo paso.");
            return;
        }

        // Files.walk with depth 1 yields sourceDir itself plus its direct children; isRegularFile
        // drops sourceDir, and subdirectories are never entered.
        try {
            // Asegura que el directorio de destino exista.
            Files.createDirectories(targetDir);

            // Itera sobre los archivos en el directorio de origen.
            try (Stream<Path> stream = Files.walk(sourceDir, 1)) {
                stream.filter(Files::isRegularFile)
                        //  filtro para que solo procese archivos .json
                        .filter(candidate -> candidate.getFileName().toString().toLowerCase().endsWith(".json"))
                        .forEach(sourceFile -> {
                            // lastIndexOf('.') is always found because the name passed the .json
                            // filter. For example, "Clientes.JSON" becomes "Clientes", which is
                            // compared as "CLIENTES".
                            String fileName = sourceFile.getFileName().toString();
                            // Extrae el nombre base del archivo (ej. "ERWIN_MODEL.json" -> "ERWIN_MODEL")
                            String nameWithoutExt = fileName.substring(0, fileName.lastIndexOf('.'));

                            // Comprueba si el nombre base del archivo (en mayúsculas) está en la lista de búsqueda.
                            if (upperCaseNamesToFind.contains(nameWithoutExt.toUpperCase())) {
                                // deploymentOrder follows the order in which Files.walk lists the
                                // directory, which is not sorted here.
                                try {
                                    Path destinationFile = targetDir.resolve(fileName);
                                    Files.copy(sourceFile, destinationFile, StandardCopyOption.REPLACE_EXISTING);
                                    addToDeploymentExecutionDataList(fileName,"loadData");
                                    log.info("Copiando archivo de colección DML coincidente: {}", sourceFile);
                                } catch (IOException e) {
                                    // Envuelve la IOException checada en una RuntimeException para usarla en lambdas.
                                    throw new UncheckedIOException("Error al copiar el archivo " + fileName, e);
                                }
                            }
                        });
            }
        } catch (IOException | UncheckedIOException e) {
            // Captura cualquier excepción (tanto de la configuración inicial como desenvuelta del lambda) y la relanza como RuntimeException.
            Throwable cause = (e instanceof UncheckedIOException) ? e.getCause() : e;
            // The UncheckedIOException from the lambda is unwrapped, so the cause attached is the
            // original IOException in both paths.
            throw new LiquibaseProcessingException("Error al procesar o copiar archivos de colección desde " + sourceDir, cause);
        }
    }

    /**
     * Scans the text line by line with a regex instead of parsing XML, so only include tags whose
     * file attribute comes first and sits on one line are seen. Example:
     * file="db\DML\json\CLIENTES_001.json" is normalized to db/DML/json/CLIENTES_001.json, passes
     * the /DML/json/ check, and yields the collection CLIENTES, the text before the first
     * underscore.
     */
    private Set<String> getDmlCollectionNamesFromChangelogs(List<Path> masterChangelogPaths) {
        Set<String> collectionNames = new HashSet<>();
        // Patrón para encontrar la etiqueta <include file="..." />
        Pattern includePattern = Pattern.compile("<include\\s+file=\"([^\"]+)\"");

        for (Path masterPath : masterChangelogPaths) {
            try (Stream<String> lines = Files.lines(masterPath)) {
                lines.forEach(line -> {
                    // find() matches anywhere in the trimmed line, but only the first include on
                    // each line is read.
                    Matcher matcher = includePattern.matcher(line.trim());
                    if (matcher.find()) {
                        String filePath = matcher.group(1).replace('\\', '/');
                        if (filePath.contains("/DML/json/")) {
                            // Extrae el nombre del archivo y obtiene el prefijo de la colección
                            String fileName = Paths.get(filePath).getFileName().toString();
                            String[] parts = fileName.split("_");
                            if (parts.length > 0) {
                                String collectionName = parts[0];
                                collectionNames.add(collectionName);
                                log.info("Colección DML encontrada: [{}]", collectionName);
                            }
                        }
                    }
                });
            } catch (IOException e) {
                // A missing or unreadable master changelog aborts the whole snapshot.
                throw new LiquibaseProcessingException("Error de I/O al leer el changelog maestro: " + masterPath, e);
            }
        }
        return collectionNames;
    }

    /**
     * Writes to dump/src/main/resources/DeploymentExecution/fileName. Jackson does not create
     * parent directories, so if DeploymentExecution is missing the write fails with the
     * IOException handled below.
     */
    private void writeDeploymentExecution(String outputDir,String fileName,List<DeploymentExecutionDto> executionDtos){
        ObjectMapper objectMapper= new ObjectMapper();
        try {
            Path path= Paths.get(outputDir).resolve(RESOURCES_BASE_PATH).resolve("DeploymentExecution").resolve(fileName);
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
            objectMapper.writeValue(new File(path.toString()),executionDtos);
        }catch (IOException e){

            throw new LiquibaseProcessingException("Error al generar archivo. "+fileName+". "+ e.getMessage());
        }
    }

    /**
     * The developer path reads only the load-schema changelog, copies no Erwin model and writes
     * only schExecutionDtos, to DeploymentExecution.json.
     */
    public void snapDesarrollador(){
        try {
            // Definicion de rutas de entrada.
            Path uploadDataFilePath = Paths.get(INPUT_LOAD_DATA.concat(File.separator));
            Path loadDataChangeLogFilePath = Paths.get(DEF_OUTPUT_DIR_MASTER.concat(File.separator)).resolve("master-changelog-load-schema.xml");

            List<Path> masterChangelogPaths = new ArrayList<>();
            masterChangelogPaths.add(loadDataChangeLogFilePath);

            // --- Copiar las colecciones (DML) ---
            Set<String> dmlCollectionNames = getDmlCollectionNamesFromChangelogs(masterChangelogPaths);
            Path targetPath = Paths.get(OUTPUT_SNAPSHOT_DUMP).resolve(INPUT_LOAD_DATA);
            copySpecificFiles(uploadDataFilePath, targetPath, dmlCollectionNames);
            // Generacion de Deployment Execution para el paquete
            writeDeploymentExecution(OUTPUT_SNAPSHOT_DUMP,"DeploymentExecution.json",schExecutionDtos);
            log.info("List SCH {}",schExecutionDtos);
        }catch (LiquibaseProcessingException e){
            log.error("SnapshotArquitectoError. " + e.getMessage());
            throw e;
        }
    }


}
