/*
 * Maintains the Liquibase master changelog XML files for one run: a global master, plus a
 * per-scenario master in the same folder, both chosen by the PROFILE argument. The constructor
 * resolves both paths, reads or creates the files, and caches the global master's include paths.
 * addInclude collects generated script paths into currentIncludes, and into filteredIncludes when
 * they are not already in the global master. writeDatabaseChangeLog writes each generated script,
 * can check the database for collections that are already registered (SCH profile), and then calls
 * writeMasterChangeLog, which appends filteredIncludes to the global master for the init and
 * schema scenarios or merges them into the per-scenario master otherwise.
 * reloadMasterChangelogContext clears both include sets and rereads the master from disk, so later
 * additions are compared against the current file.
 */
package com.gs.ftt.processors.xml.service.impl;

import com.gs.ftt.AppArgs;
import com.gs.ftt.AppExecuteParams;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.HuAlreadyExistsException;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.constants.ConstantValidation;
import com.gs.ftt.dao.ISchemaDao;
import com.gs.ftt.dto.DatabaseChangelogDto;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.utils.tools.HUValidator;
import com.gs.ftt.utils.tools.ProcessedHUManager;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component that reads and writes DatabaseChangeLog objects through the inherited readXML
 * and writeXML. Every public write replaces the whole target file with a freshly built changelog
 * that holds only the chosen elements.
 */
@Slf4j
@Component
public class AbstractXMLManagementImpl
        extends AbstractXMLParser<DatabaseChangeLog, DatabaseChangeLog> {

    /**
     * Include file paths from the global master, as of construction or the last
     * reloadMasterChangelogContext. addInclude checks against it, and writeMasterChangeLog does
     * not refresh it after appending.
     */
    private List<String> globalMasterIncludes;

    /**
     * Include paths read from the per-scenario master; it is an empty list when that file was
     * missing at startup or no scenario was given.
     */
    private List<String> globalMasterIncludesByHu;
    /**
     * Set contiene las rutas completas de los xml scripts
     * generados para las entidades existentes, procesadas por corrida del programa.
     */
    private final Set<String> currentIncludes;
    /**
     * Subset of added includes that were not already in globalMasterIncludes, kept in insertion
     * order. This is what writeMasterChangeLog turns into include elements, and it is what
     * getCurrentIncludes returns.
     */
    private final Set<String> filteredIncludes;

    /**
     * Marks the spot in the configured output path that the constructor replaces with the scenario
     * name.
     */
    public static final String SCENARIO_IDENTIFIER = "<SCENARIO>";

    /**
     * Both separators are used to match a tag only as a whole path segment: tag HU-1 matches
     * ".../HU-1/a.xml" or "...\HU-1\a.xml" but not ".../HU-12/a.xml".
     */
    public static final String SEPARATOR = "/";
    public static final String WIN_SEPARATOR ="\\";


    /**
     * Global master path, picked by profile (DBA, SCH or QA) in the constructor.
     */
    private final File masterChangelogFile;

    /**
     * Per-scenario master in the same folder as the global master. When neither SCENARIO nor
     * TAG_HU is given, it points at master-changelog-empty.xml, which the constructor does not
     * create.
     */
    private final File masterChangelogFileByHU;


    /**
     * In-memory global master. Its element list is changed in place by writeMasterChangeLog,
     * writeMasterChangeLogGlobal and deleteIncludesFromMasterChangeLog, so it stays in step with
     * what those methods write.
     */
    private DatabaseChangeLog masterDatabaseChangeLog;

    /**
     * Null when the per-scenario file did not exist at startup; writeMasterChangeLog rereads it
     * from disk before merging, so it does not depend on this startup value.
     */
    private DatabaseChangeLog masterDatabaseChangeLogByHU;

    private final ProcessedHUManager processedHUManager;

    /**
     * TAG_HU, or ROLLBACK_TAG_HU when TAG_HU is absent; it is null if neither argument was given.
     */
    private final String tagHu;

    private final HUValidator huValidator;

    private ISchemaDao schemaDao;

    public AbstractXMLManagementImpl(final AppArgs appArgs, final AppExecuteParams appExecuteParams, final ProcessedHUManager processedHUManager, final HUValidator huValidator, @Qualifier("DatabaseSchemaDao") final ISchemaDao schemaDao) throws jakarta.xml.bind.JAXBException {
        super(DatabaseChangeLog.class, DatabaseChangeLog.class);
        this.processedHUManager = processedHUManager;
        this.huValidator = huValidator;
        this.schemaDao = schemaDao;

        this.currentIncludes = new LinkedHashSet<>();
        this.filteredIncludes = new LinkedHashSet<>();
        //  obtenemos el tag de la HU para identificar cuantos includes tenemos procesados que pertenecen al tag
        tagHu = Optional.ofNullable(appArgs.getArgValue("TAG_HU")).orElse(appArgs.getArgValue("ROLLBACK_TAG_HU"));

        String masterPath;
        String profile = appArgs.getArgValue("PROFILE");

        // The profile selects the master path and initializes the matching ConfigValues paths. Any
        // other value, including a missing PROFILE (null never equals the literals), raises
        // LiquibaseProcessingException.
        if ("DBA".equalsIgnoreCase(profile)) {
            masterPath = appExecuteParams.getOutputDirMasterDba();
            ConfigValues.initializePathDba(masterPath);
        } else if ("SCH".equalsIgnoreCase(profile)) {
            // SCENARIO defaults to "schema" and fills the placeholder, e.g. scenario "init" turns
            // ".../<SCENARIO>/master.xml" into ".../init/master.xml".
            String scenario = Optional.ofNullable(appArgs.getArgValue("SCENARIO")).orElse("schema");
            masterPath = appExecuteParams.getOutputDirMasterScenario().replace("<SCENARIO>", scenario);
            ConfigValues.initializePathSCH(masterPath);

        } else if ("QA".equalsIgnoreCase(profile)) {
            String scenario = Optional.ofNullable(appArgs.getArgValue("SCENARIO")).orElse("schema");
            masterPath = appExecuteParams.getOutputDirMasterQA().replace("<SCENARIO>", scenario);
            ConfigValues.initializePathQa(masterPath);
        } else {
            throw new LiquibaseProcessingException("Error el perfil no existe: "+profile);
        }

        this.masterChangelogFile = new File(masterPath);

        // When the master file exists, it is parsed and its include paths cached. Otherwise an
        // empty changelog is written, so the exists() checks in later methods pass and writes can
        // proceed.
        if (masterChangelogFile.exists()) {
            log.info("XMLManagementImpl archivo master [{}]", masterChangelogFile.getName());
            this.masterDatabaseChangeLog = readXML(masterChangelogFile);
            this.globalMasterIncludes = getIncludesFileFromMasterChangeLog(masterDatabaseChangeLog, masterChangelogFile);
            log.info("Se obtuvo correctamente contenido del master changeLog {}", globalMasterIncludes.size());
        } else {
            log.info("No se encontro archivo masterChangelog [{}], se crea uno por default!!", masterChangelogFile.getPath());
            createEmptyMasterChangelogFile();
            this.globalMasterIncludes = new LinkedList<>();
            this.masterDatabaseChangeLog = new DatabaseChangeLog();
        }

        // This fallback differs from the one above: the scenario here falls back to TAG_HU rather
        // than "schema". So an SCH run with neither SCENARIO nor TAG_HU gets a global master but
        // no per-scenario master.
        String scenario = Optional.ofNullable(appArgs.getArgValue("SCENARIO")).orElse(appArgs.getArgValue("TAG_HU"));
        if (scenario == null) {
            log.warn("No se proporcionó SCENARIO ni TAG_VERSION, no se generará masterChangelogFileByHU");
            // The early return still assigns every final field. masterDatabaseChangeLogByHU stays
            // null here.
            this.masterChangelogFileByHU = new File(masterChangelogFile.getParent(), "master-changelog-empty.xml");
            this.masterDatabaseChangeLogByHU = null;
            this.globalMasterIncludesByHu = new LinkedList<>();
            return;
        }
        String nameByHU;
        // Name example: with scenario HU-7, DBA gives master-changelog-HU-7.xml and SCH gives
        // master-changelog-load-HU-7.xml. QA is rejected at this point even though it passed the
        // first profile check, so a QA run with SCENARIO or TAG_HU set fails.
        if ("DBA".equalsIgnoreCase(profile)) {
            nameByHU = "master-changelog-" + scenario + ".xml";
        } else if ("SCH".equalsIgnoreCase(profile)) {
            nameByHU = "master-changelog-load-" + scenario + ".xml";
        } else if ("QA".equalsIgnoreCase(profile)) {
            throw new LiquibaseProcessingException("Proceso no soportado aun para QA");
        } else {
            throw new LiquibaseProcessingException("Perfil no soportado: " + profile);
        }

        // The per-scenario master lives beside the global master; the folder is created only when
        // missing, and failure aborts construction.
        File folderHU = new File(masterChangelogFile.getParent());

        if (!folderHU.exists()) {
            if (!folderHU.mkdirs()) {
                log.error("No se pudo crear el directorio para master HU: {}", folderHU.getPath());
                throw new RuntimeException("No se pudo crear directorio para master HU");
            }
        }

        this.masterChangelogFileByHU = new File(folderHU, nameByHU);

        // An existing per-scenario master is parsed. Otherwise an empty file is written while the
        // in-memory object stays null.
        if (masterChangelogFileByHU.exists()) {
            this.masterDatabaseChangeLogByHU = readXML(masterChangelogFileByHU);
            this.globalMasterIncludesByHu = getIncludesFileFromMasterChangeLog(masterDatabaseChangeLogByHU, masterChangelogFileByHU);
            log.info("Se obtuvo correctamente contenido del master HU changeLog [{}]", masterChangelogFileByHU.getName());
        } else {
            log.info("No se encontro archivo masterChangelogByHU [{}], se crea uno por default!!", masterChangelogFileByHU.getPath());
            this.createEmptyMasterChangelogFileHU(masterChangelogFileByHU);
            this.masterDatabaseChangeLogByHU = null;
            this.globalMasterIncludesByHu = new LinkedList<>();
        }
    }

    @Override
    public Object parser(File file) throws JAXBException, FileNotFoundException {
        DatabaseChangeLog databaseMasterChangeLog = null;
        try {
            databaseMasterChangeLog = readXML(file);
        } catch (Exception e) {
            log.info("Error al leer archivo de entrada.", e);
            throw new LayerInstantiationException(e);
        }
        return databaseMasterChangeLog;
    }


    /**
     * Returns the include paths from the in-memory master (not the disk file) whose path contains
     * tagHu as a directory segment in either separator style. It returns an empty set when the
     * master file is missing or has no elements.
     */
    public Set<String> getIncludesFileFromMasterChangeLogByTag() {
        Set<String> listFiles = new LinkedHashSet<>();
        if (!masterChangelogFile.exists()) {
            return listFiles;
        }
        List<Object> listElements = masterDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll();
        if (listElements != null && !listElements.isEmpty()) {
            listFiles = listElements
                    .stream()
                    .filter(DatabaseChangeLog.Include.class::isInstance)
                    .map(DatabaseChangeLog.Include.class::cast)
                    .map(DatabaseChangeLog.Include::getFile)
                    .filter(fileInclude -> fileInclude.contains(SEPARATOR.concat(tagHu).concat(SEPARATOR)) || fileInclude.contains(WIN_SEPARATOR.concat(tagHu).concat(WIN_SEPARATOR)))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return listFiles;
    }

    /**
     * Same tag filter as the method above, but it keeps the Include objects themselves, preserving
     * file order.
     */
    public Set<DatabaseChangeLog.Include> getIncludesFromMasterChangeLogByTag() {
        Set<DatabaseChangeLog.Include> listFiles = new LinkedHashSet<>();
        if (!masterChangelogFile.exists()) {
            return listFiles;
        }
        List<Object> listElements = masterDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll();
        if (listElements != null && !listElements.isEmpty()) {
            listFiles = listElements
                    .stream()
                    .filter(DatabaseChangeLog.Include.class::isInstance)
                    .map(DatabaseChangeLog.Include.class::cast)
                    .filter(include -> include.getFile().contains(SEPARATOR.concat(tagHu).concat(SEPARATOR)) || include.getFile().contains(WIN_SEPARATOR.concat(tagHu).concat(WIN_SEPARATOR)))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return listFiles;
    }


    /**
     * @param databaseChangeLog object
     * @param masterChangelogFile FILE
     * @return obtiene la lista de rutas de los includes a partir de master change
     */
    public List<String> getIncludesFileFromMasterChangeLog(final DatabaseChangeLog databaseChangeLog, final File masterChangelogFile) {
        // Used by the constructor and by reload to cache include paths. The LinkedList keeps file
        // order and any duplicate paths; elements that are not includes are skipped.
        List<String> listFiles = new LinkedList<>();
        if (!masterChangelogFile.exists()) {
            return listFiles;
        }
        List<Object> listElements = databaseChangeLog.getChangeSetOrIncludeOrIncludeAll();
        if (listElements != null && !listElements.isEmpty()) {
            listFiles = listElements
                    .stream()
                    .filter(DatabaseChangeLog.Include.class::isInstance)
                    .map(DatabaseChangeLog.Include.class::cast)
                    .map(DatabaseChangeLog.Include::getFile)
                    .collect(Collectors.toCollection(LinkedList::new));
        }
        return listFiles;
    }

    /**
     * All Include elements of the in-memory master, in file order. Whether equal includes merge in
     * the set depends on DatabaseChangeLog.Include's equality.
     */
    public Set<DatabaseChangeLog.Include> getIncludesFromMasterChangeLog() {
        Set<DatabaseChangeLog.Include> listFiles = new LinkedHashSet<>();
        if (!masterChangelogFile.exists()) {
            return listFiles;
        }
        List<Object> listElements = masterDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll();
        if (listElements != null && !listElements.isEmpty()) {
            listFiles = listElements
                    .stream()
                    .filter(DatabaseChangeLog.Include.class::isInstance)
                    .map(DatabaseChangeLog.Include.class::cast)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return listFiles;
    }

    /**
     * The parameter shadows the tagHu field, so any tag can be removed, not only the one from this
     * run. Matching includes are removed from the in-memory list itself, and the master file is
     * rewritten; nothing happens when the file is missing.
     */
    public void deleteIncludesFromMasterChangeLog(String tagHu) {
        log.info("Se eliminara tag: {}, del archivo : {}", tagHu, masterChangelogFile);
        if (masterChangelogFile.exists()) {
            List<Object> listElements = masterDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll();
            if (listElements != null && !listElements.isEmpty()) {
                Iterator<Object> itElements = listElements.iterator();
                while (itElements.hasNext()) {
                    Object objElement = itElements.next();
                    if (objElement instanceof DatabaseChangeLog.Include include) {
                        if (include.getFile().contains(SEPARATOR.concat(tagHu).concat(SEPARATOR)) || include.getFile().contains(WIN_SEPARATOR.concat(tagHu).concat(WIN_SEPARATOR))) {
                            itElements.remove();
                        }
                    }
                }
            }
            // A fresh changelog carries over only the element list, including changesets and other
            // elements that are not includes, and replaces the master file.
            DatabaseChangeLog newNatabaseChangeLog = new DatabaseChangeLog();
            newNatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll().addAll(listElements);
            try {
                writeXML(newNatabaseChangeLog, masterChangelogFile, UtilitiesXML.getAditionalProperties());
            } catch (jakarta.xml.bind.JAXBException e) {
                throw new LiquibaseProcessingException("Error al eliminar includes de masterchangelog" + masterChangelogFile, e);
            }
        }
    }

    /**
     * Elimina los includes del master changelog que ya no existen
     * en el sistema de archivos
     */
    public void deleteIncludesMissingFiles() throws jakarta.xml.bind.JAXBException {
        // Works from a fresh disk read, not the in-memory master, so it sees includes that
        // writeMasterChangeLog just wrote. The in-memory masterDatabaseChangeLog is left
        // unchanged.
        if (!masterChangelogFile.exists()) {
            return;
        }

        log.info("Se ejecuta deleteIncludesMissingFiles");

        DatabaseChangeLog currentDatabaseChangeLog = readXML(masterChangelogFile);

        List<Object> listElements = currentDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll();

        if (listElements == null || listElements.isEmpty()) {
            log.info("El master changelog no contiene elementos, no se realizará ningún cambio.");
            return;
        }

        boolean removed = false;

        Iterator<Object> itElements = listElements.iterator();          //recorre todos los elementos

        while (itElements.hasNext()) {
            Object objElement = itElements.next();      // obtiene un elemento
            // Relative include paths are checked against the process working directory, because
            // Paths.get resolves them there.
            if ((objElement instanceof DatabaseChangeLog.Include include && !java.nio.file.Files.exists(Paths.get(include.getFile())))) {  /// valida que el include exista en la ruta especificada.
                itElements.remove();
                removed = true;
                log.info("Se remueve include [{}] del master changelLog. No se encontró el archivo al que hace referencia.",include.getFile());  // si no existe se elimina y se registra en el log.
            }
        }

        // The file is rewritten only when at least one include was dropped, which keeps an
        // untouched master byte-for-byte the same.
        if (removed) {
            DatabaseChangeLog newDatabaseChangeLog = new DatabaseChangeLog();
            newDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll().addAll(listElements);
            writeXML(newDatabaseChangeLog,masterChangelogFile,UtilitiesXML.getAditionalProperties());
            log.info("Master changelog actualizado. Includes inválidos eliminados.");
        } else {
            log.info("No se encontraron includes inválidos, el master changelog no se modificó.");
        }
    }

    /**
     * Escribe la lista de cambios en los xml scripts
     * con la estructura que leera liquibase
     * Crea los Xml Scripts, uno por cada entidad de negocio
     * @param outputs
     * lista de salida con la informacion para ser generada
     * @param fileCleaning
     * indica si se limpian los archivos existentes y los includes sin archivo
     * @throws JAXBException
     * @throws IOException
     */
    public void writeDatabaseChangeLog(final List<XMLOutput> outputs, final boolean fileCleaning) throws jakarta.xml.bind.JAXBException, IOException {

        // When reprocessing is enabled and the tag already exists, the per-scenario master is
        // deleted only if it has no includes (flag false), and the run aborts before any script is
        // written.
        if (ConfigValues.IS_REPROCESSING_ENABLED) {
            log.info("La bandera de reproceso de HU esta prendida y se procede a  validar si existe la HU");
            boolean tagExist = huValidator.tagExist();
            if (tagExist) {
                deleteOnlyMaster(false);
                throw new HuAlreadyExistsException("Error, se ha detectado un reproceso por favor de seguir las instrucciones, si el error persiste contactar a soporte (Liquibase-devs)");
            }
        }

        // Runs even when outputs is empty. It uses currentIncludes, so it covers every added path,
        // including those already in the global master, and with fileCleaning it clears stale
        // files from those folders before the new scripts are written.
        createDirIfNotExist(this.currentIncludes, fileCleaning);

        if (outputs != null && !outputs.isEmpty()) {
            log.info("writeDatabaseChangeLog. outputs=[{}]", outputs.size());
            // A JAXB failure ends the forEach with an unchecked exception, and scripts written
            // before it stay on disk.
            outputs.forEach(xmlOutput -> {
                try {
                    writeXML(xmlOutput.getDatabaseChangeLog(), xmlOutput.getXmlFile(), UtilitiesXML.getAditionalProperties());
                } catch (jakarta.xml.bind.JAXBException e) {
                    log.error("Ocurrio un error al generar archivo liquibase {}. Entity {}", xmlOutput.getIdObject(), xmlOutput.getObjectName(), e);
                    throw new LiquibaseProcessingException("Ocurrio un error al generar archivo liquibase {}. Entity {}", e);
                }
            });

            // Only the SCH profile, and not author "dump", checks the generated create-collection
            // scripts against the filenames the database changelog already records.
            if (ConfigValues.PROFILE.equalsIgnoreCase("SCH") && !"dump".equalsIgnoreCase(ConfigValues.AUTHOR)) {
                boolean existecoollection = validateCollectionExist(outputs);
                if (existecoollection) {
                    log.warn("Se encontraron colecciones existentes, se procede a limpiar archivos temporales");
                    // On a match, each generated file and its whole parent folder are removed
                    // recursively, the per-scenario master is force-deleted, and the run aborts
                    // before the master is updated.
                    outputs.stream()
                            .map(XMLOutput::getXmlFile)
                            .forEach(file -> {
                                try {
                                    // Borra el archivo si existe
                                    Files.deleteIfExists(file.toPath());
                                    log.info("Archivo eliminado [{}]", file.getPath());

                                    // Obtiene el directorio padre del archivo
                                    Path parentFolder = file.toPath().getParent();

                                    // Si el directorio existe, se elimina con todo su contenido
                                    if (parentFolder != null && Files.isDirectory(parentFolder)) {
                                        deleteFilesRecursively(parentFolder);
                                    }
                                } catch (IOException e) {
                                    throw new LiquibaseProcessingException("Error al borrar archivo o directorio " + file.getPath(), e);
                                }
                            });
                    deleteOnlyMaster(true);
                    throw new IllegalArgumentException("Al menos una de las colecciones que intentas dar de alta ya se encuentra registrada en la base de datos");
                }
            }

            log.info("No se encontraron colecciones existentes, continuando con el proceso...");
            // The master is written first, so the optional missing-file cleanup rereads the file
            // including the new includes.
            writeMasterChangeLog();
            if (fileCleaning)
                deleteIncludesMissingFiles();
        }
    }

    /**
     * Parent folders are gathered into a set so each is handled once, e.g. a/x.xml and a/y.xml
     * give the single folder a. Existing folders are only cleaned, and missing ones are created
     * with their ancestors.
     */
    private void createDirIfNotExist(final Set<String> paths, final boolean fileCleaning) {
        paths.stream()
                .map(Paths::get)
                .map(Path::getParent)
                .collect(Collectors.toSet())
                .stream()
                .forEach(entryPath -> {
                    try {
                        if (Files.exists(entryPath)) {

                            if(fileCleaning)
                                deleteFiles(entryPath);

                        } else {
                            log.info("La ruta: [{}] no existe, :.:se crea el directorio:.:", entryPath);
                            Files.createDirectories(entryPath);
                        }
                    } catch (IOException e) {
                        throw new LiquibaseProcessingException("Error al crear directorio " + entryPath, e);
                    }
                });
    }

    /**
     * Escribe el XMl Template del master changelog, especificando los includes
     * que se generaron para cada script del tipo single files
     * @throws JAXBException conversion al formato XML mediante JAXBContext
     */
    public void writeMasterChangeLog() throws jakarta.xml.bind.JAXBException {
        // Does nothing when the master is missing or no new includes were collected.
        if (masterChangelogFile.exists() && !filteredIncludes.isEmpty()) {
            log.info("writeMasterChangeLog. currentIncludes=[{}]", filteredIncludes.size());
            List<DatabaseChangeLog.Include> includes = new LinkedList<>();
            filteredIncludes.forEach(filePath -> {
                DatabaseChangeLog.Include include = new DatabaseChangeLog.Include();
                include.setFile(filePath);
                //Si estoy en actions que usan labels entonces coloco el valor de TAG como contexto
                if (ConstantValidation.ACTIONS_WITH_LABELS.contains(ConfigValues.ACTION.toUpperCase())) {
                    include.setContext(ConfigValues.TAG);
                }
                includes.add(include);
            });


            //Si trabajo este escenario se agregan los includes al master change log
            if (ConfigValues.SCENARIO.equalsIgnoreCase("init") || ConfigValues.SCENARIO.equalsIgnoreCase("schema")) {
                List<Object> listElements = masterDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll();
                listElements.addAll(includes);
                DatabaseChangeLog newDatabaseChangeLog = new DatabaseChangeLog();
                newDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll().addAll(listElements);
                writeXML(newDatabaseChangeLog, masterChangelogFile, UtilitiesXML.getAditionalProperties());
            } //Se crea un master change para cada HU
            // Any other scenario merges into the per-scenario master, rereading it from disk
            // first. Includes are deduplicated by file path with the first occurrence kept:
            // on-disk a, b, a plus new b, c gives a, b, c. Elements that are not includes keep
            // their place.
            if (!ConfigValues.SCENARIO.equalsIgnoreCase("init") && !ConfigValues.SCENARIO.equalsIgnoreCase("schema")) {
                DatabaseChangeLog newDatabaseChangeLogByHu = new DatabaseChangeLog();
                Set<String> seenFiles = new LinkedHashSet<>();
                List<Object> finalElements = new ArrayList<>();

                if (masterChangelogFileByHU.exists()) {
                    masterDatabaseChangeLogByHU = readXML(masterChangelogFileByHU);
                    for (Object element : masterDatabaseChangeLogByHU.getChangeSetOrIncludeOrIncludeAll()) {
                        if (element instanceof DatabaseChangeLog.Include include) {
                            if (seenFiles.add(include.getFile())) {
                                finalElements.add(include);
                            }
                        } else {
                            finalElements.add(element);
                        }
                    }
                }

                for (DatabaseChangeLog.Include include : includes) {
                    if (seenFiles.add(include.getFile())) {
                        finalElements.add(include);
                    }
                }

                newDatabaseChangeLogByHu.getChangeSetOrIncludeOrIncludeAll().addAll(finalElements);
                writeXML(newDatabaseChangeLogByHu, masterChangelogFileByHU, UtilitiesXML.getAditionalProperties());
            }
        }
    }

    /**
     * Each pending entry is cut at the first "::" and backslashes become slashes, e.g.
     * "db\x.xml::12::dev" becomes "db/x.xml". Entries whose normalized path already appears among
     * the master's normalized include paths are skipped. The rest are appended to the in-memory
     * master, and the file is rewritten even when nothing is new.
     */
    public void writeMasterChangeLogGlobal(final Set<String> changesetsPending) throws jakarta.xml.bind.JAXBException {
        if (masterChangelogFile.exists()) {
            log.info("writeMasterChangeLogGlobal. currentIncludes pending=[{}]", changesetsPending.size());
            List<DatabaseChangeLog.Include> includes = new LinkedList<>();
            changesetsPending.forEach(entry -> {
                // Extraer solo la ruta del archivo antes de "::"
                String filePath = entry.split("::")[0];

                // Normalización para que SIEMPRE sea el mismo formato:
                filePath = filePath.replace("\\", "/");

                DatabaseChangeLog.Include include = new DatabaseChangeLog.Include();
                include.setFile(filePath);

                if (ConstantValidation.ACTIONS_WITH_LABELS.contains(ConfigValues.ACTION.toUpperCase())) {
                    include.setContext(ConfigValues.TAG);
                }

                includes.add(include);
            });

            List<Object> listElements = masterDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll();

            // normalizar los includes existentes en master
            Set<String> existing = listElements.stream()
                    .filter(DatabaseChangeLog.Include.class::isInstance)
                    .map(DatabaseChangeLog.Include.class::cast)
                    .map(DatabaseChangeLog.Include::getFile)
                    .map(f -> f.replace("\\", "/"))
                    .collect(Collectors.toSet());

            // solo tomar includes NUEVOS (normalizados)
            List<DatabaseChangeLog.Include> nuevos = includes.stream()
                    .filter(inc -> !existing.contains(inc.getFile().replace("\\", "/")))
                    .collect(Collectors.toList());

            log.info("Incluyendo [{}] nuevos de [{}] pendientes ({} ya estaban en master)",
                    nuevos.size(), includes.size(), includes.size() - nuevos.size());

            listElements.addAll(nuevos);

            DatabaseChangeLog newDatabaseChangeLog = new DatabaseChangeLog();
            newDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll().addAll(listElements);
            writeXML(newDatabaseChangeLog, masterChangelogFile, UtilitiesXML.getAditionalProperties());
        }
    }

    /**
     * Deletes the per-scenario master named from tagHu for DBA or SCH; other profiles only log a
     * warning. Deletion is forced by a rollback tag or by the flag. Otherwise the file is deleted
     * only when its text has no "<include". A failed delete is only logged, while any exception
     * becomes a RuntimeException.
     */
    public void deleteOnlyMaster(final boolean flagToDelete) {
        try {
            String name = null;
            if("DBA".equalsIgnoreCase(ConfigValues.PROFILE)){
                name = "master-changelog-".concat(tagHu).concat(".xml");
            } else if("SCH".equalsIgnoreCase(ConfigValues.PROFILE)) {
                name = "master-changelog-load-".concat(tagHu).concat(".xml");
            }

            if (name == null) {
                log.warn("No se pudo determinar el nombre del archivo a borrar. Perfil '{}' no es DBA o SCH.", ConfigValues.PROFILE);
                return;
            }

            String folderPath = masterChangelogFile.getParent();
            File fileToDelete = new File(folderPath, name);

            log.info("Master a borrar {}, con nombre: {}", fileToDelete, name);

            if (!fileToDelete.exists()) {
                log.info("El archivo no existe, no se necesita borrar: {}", fileToDelete.getAbsolutePath());
                return;
            }

            log.info("Archivo encontrado: {}", fileToDelete.getAbsolutePath());

            boolean shouldDelete = ConfigValues.ROLLBACK_TAG_HU != null || flagToDelete;

            if (!shouldDelete) {
                // Si no es por rollback ni forzado, verificamos si el archivo tiene <include>
                String content = new String(Files.readAllBytes(fileToDelete.toPath()), StandardCharsets.UTF_8);
                // Plain text search, not XML parsing. An empty changelog such as one from
                // createEmptyMasterChangelogFileHU has no "<include" and so gets deleted.
                if (!content.contains("<include")) {
                    log.info("El archivo no tiene includes. Se procederá a borrar.");
                    shouldDelete = true;
                } else {
                    log.info("El archivo contiene includes, no se borra.");
                }
            } else {
                log.info("Borrado forzado por rollback o por flag de error.");
            }

            if (shouldDelete) {
                boolean deleted = fileToDelete.delete();
                if (deleted) {
                    log.info("Archivo borrado exitosamente: {}", fileToDelete.getAbsolutePath());
                } else {
                    log.error("No se pudo borrar el archivo: {}", fileToDelete.getAbsolutePath());
                }
            }

        } catch (Exception e) {
            log.error("Ocurrió un error al intentar borrar el archivo master.", e);
            throw new RuntimeException("Error durante el borrado del changelog", e);
        }
    }

    /**
     * Sobrescribe el masterChangelog con un nuevo conjunto de includes.
     *
     * @param currentIncludes nuevos includes
     * @throws jakarta.xml.bind.JAXBException If an error occurs during the marshalling.
     */
    public void overwriteChangeLog(final Set<DatabaseChangeLog.Include> currentIncludes) throws jakarta.xml.bind.JAXBException {
        // Replaces every element of the master with the given includes, dropping changesets and
        // other entries. An empty set or a missing file throws instead of writing.
        if (masterChangelogFile.exists() && !currentIncludes.isEmpty()) {
            log.info("overwriteChangeLog. currentIncludes=[{}]", currentIncludes.size());
            DatabaseChangeLog newDatabaseChangeLog = new DatabaseChangeLog();
            newDatabaseChangeLog.getChangeSetOrIncludeOrIncludeAll().addAll(currentIncludes);
            writeXML(newDatabaseChangeLog, masterChangelogFile, UtilitiesXML.getAditionalProperties());
        } else {
            throw new LiquibaseProcessingException("No se encontraron changeset para hacer rollback.");
        }
    }

    /**
     * Rereads the master and recomputes globalMasterIncludes, and clears both include sets so the
     * next batch starts empty. It does nothing when the file is missing.
     */
    public void reloadMasterChangelogContext() throws jakarta.xml.bind.JAXBException {
        if (masterChangelogFile.exists()) {
            log.info("reloadMasterChangelogContext archivo master [{}]", masterChangelogFile.getName());
            this.masterDatabaseChangeLog = readXML(masterChangelogFile);
            filteredIncludes.clear();
            currentIncludes.clear();
            this.globalMasterIncludes = getIncludesFileFromMasterChangeLog(masterDatabaseChangeLog, masterChangelogFile);
            log.info("Se actualizo correctamente el Contexto del master changeLog");
        }
    }

    /**
     * A path already in the global master is skipped for filteredIncludes but always recorded in
     * currentIncludes, so its folder is still prepared. With the master holding a.xml,
     * addInclude("a.xml") adds it to currentIncludes only.
     */
    public void addInclude(final String include) {
        if (!globalMasterIncludes.contains(include)) {
            this.filteredIncludes.add(include);
        }
        this.currentIncludes.add(include);
    }

    /**
     * Returns the live filteredIncludes set, not currentIncludes, so changes by the caller affect
     * the next writeMasterChangeLog.
     */
    public Set<String> getCurrentIncludes() {
        return filteredIncludes;
    }

    /**
     * Adds straight to filteredIncludes without the global-master check and without touching
     * currentIncludes.
     */
    public void setCurrentIncludes(List<String> currentIncludes) {
        this.filteredIncludes.addAll(currentIncludes);
    }

    /**
     * Deletes only the regular entries directly inside the folder and keeps subfolders. The folder
     * itself is removed only if nothing is left. A folder with no such entries is left untouched.
     */
    public void deleteFiles(final Path path) throws IOException {
        if (path.toFile().isDirectory() && countFiles(path) > 0) {
            log.info("Borrando el contenido del directorio [{}]. Archivos encontrados [{}]", path.toFile().getPath(), countFiles(path));
            try (Stream<Path> files = Files.list(path)) {
                files
                        .filter(Predicate.not(Files::isDirectory))
                        .forEach(file -> {
                            try {
                                Files.delete(file);
                                log.info("Archivo borrado. [{}]", file.toFile().getPath());
                            } catch (IOException e) {
                                throw new LiquibaseProcessingException("Error al borrar directorio " + file, e);
                            }
                        });
            }
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                if (!stream.iterator().hasNext()) {
                    Files.delete(path);
                }
            }
        }
    }

    /**
     * Counts entries directly inside the folder that are not directories; subfolder contents are
     * not counted.
     */
    private long countFiles(final Path path) throws IOException {
        try (Stream<Path> files = Files.list(path)) {
            return files.filter(Predicate.not(Files::isDirectory)).count();
        }
    }


    /**
     * Writes an empty changelog over the global master path.
     */
    public void createEmptyMasterChangelogFile() throws jakarta.xml.bind.JAXBException {
        writeXML(new DatabaseChangeLog(), masterChangelogFile, UtilitiesXML.getAditionalProperties());
    }

    /**
     * Writes an empty changelog at the given path; the constructor uses it for a missing
     * per-scenario master.
     */
    public void createEmptyMasterChangelogFileHU(final File masterChangelogFileHu) throws jakarta.xml.bind.JAXBException {
        writeXML(new DatabaseChangeLog(), masterChangelogFileHu, UtilitiesXML.getAditionalProperties());
    }

    /**
     * Copies the master into bckups/<ROLLBACK_TAG_HU> beside it, adding the current millisecond
     * count to the name: with currentMS 12345, master.xml becomes master-12345.xml. Every ".xml"
     * in the name is replaced, and an existing target is overwritten.
     */
    public void backupMasterChangeLog() throws IOException {
        log.info("Backup masterChangeLog=[{}], ROLLBACK_TAG_HU=[{}]", masterChangelogFile.getName(), ConfigValues.ROLLBACK_TAG_HU);
        Path bckupbasePath = Paths.get(masterChangelogFile.getParentFile().getPath().concat(File.separator).concat("bckups").concat(File.separator).concat(ConfigValues.ROLLBACK_TAG_HU));
        if (!Files.exists(bckupbasePath)) {
            log.info("Directorio para bckup no existe se procede a crearlo...");
            Files.createDirectories(bckupbasePath);
        }
        Long currentMS = System.currentTimeMillis();
        Path targetPath = bckupbasePath.resolve(masterChangelogFile.getName().replace(".xml", "-".concat(String.valueOf(currentMS).concat(".xml"))));
        Files.copy(Paths.get(masterChangelogFile.getPath()), targetPath, StandardCopyOption.REPLACE_EXISTING);
        log.info("Backup success. targetPath=[{}]", targetPath);
    }

    /**
     * Only generated files whose path contains "_CRTB_" are checked. Each is reduced to a key and
     * compared against the key of every filename the schema DAO returns. "users_CRTB_001.xml" and
     * "db/users_CRTB_v2.xml" both give "users_CRTB_" and therefore match.
     */
    private boolean validateCollectionExist(List<XMLOutput> outputs) {
        // 1) Obtener las rutas de los xml generados
        List<String> includeList = outputs.stream()
                .map(xmlOutput -> xmlOutput.getXmlFile().getAbsoluteFile().getPath())
                .collect(Collectors.toList());


        List<DatabaseChangelogDto> responseCollectionValidation = schemaDao.getDataBaseChangelog();
        List<String> filesDatabaseChangelog = responseCollectionValidation.stream()
                .map(DatabaseChangelogDto::getFilename)
                .collect(Collectors.toList());


        return includeList.stream()
                .filter(file -> file.contains("_CRTB_"))
                .map(this::extractKey)
                .anyMatch(key ->
                        filesDatabaseChangelog.stream()
                                .map(this::extractKey)
                                .anyMatch(dbKey -> {
                                    boolean match = dbKey.equals(key);
                                    if (match) {
                                        log.error("MATCH encontrado :: includeKey= " + key + " | dbKey= " + dbKey);
                                    }
                                    return match;
                                })
                );
    }

    /**
     * Key is the file name up to and including "_CRTB_". A name without the marker, or one that
     * starts with it (idx 0), is returned whole, so only identical names match.
     */
    private String extractKey(String path) {
        String fileName = Paths.get(path).getFileName().toString();
        int idx = fileName.indexOf("_CRTB_");
        return (idx > 0) ? fileName.substring(0, idx + "_CRTB_".length()) : fileName;
    }

    /**
     * Deletes depth-first so each folder is empty before its own deletion. The listing is copied
     * to a list before recursing, and a missing path is a no-op.
     */
    public void deleteFilesRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return; // Si no existe, no hacemos nada
        }

        if (Files.isDirectory(path)) {
            try (Stream<Path> entries = Files.list(path)) {
                for (Path entry : entries.toList()) { // Convierte el Stream en lista
                    deleteFilesRecursively(entry); // Llamada recursiva
                }
            }
        }

        Files.delete(path); // Borra archivos y directorios vacíos
        log.info("Archivo/Directorio eliminado [{}]", path);
    }

}
