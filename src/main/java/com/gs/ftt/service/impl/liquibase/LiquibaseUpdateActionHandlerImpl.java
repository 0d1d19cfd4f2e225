package com.gs.ftt.service.impl.liquibase;

import com.gs.ftt.configuration.BuildArgsConfig;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.service.IActionHandler;
import com.gs.ftt.utils.tools.CommandExecutor;

import jakarta.xml.bind.JAXBException;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 *
 * Clase encargada de ejecutar el proceso de update desde liquibase, si existe algun error se hace un rollback by tag
 *
 */
@Component("LiquibaseUpdateActionHandler")
@Slf4j
public class LiquibaseUpdateActionHandlerImpl implements IActionHandler {
    private final CommandExecutor commandExecutor;
    private final BuildArgsConfig buildArgsConfig;
    private AbstractXMLManagementImpl xmlManagementImpl;

    public LiquibaseUpdateActionHandlerImpl(CommandExecutor commandExecutor, BuildArgsConfig buildArgsConfig,
            AbstractXMLManagementImpl xmlManagementImpl) {
        this.commandExecutor = commandExecutor;
        this.buildArgsConfig = buildArgsConfig;
        this.xmlManagementImpl = xmlManagementImpl;
    }

    @Override
    public void exec() throws JAXBException {
        log.info("Inicia LiquibaseUpdateAction.");
        StringBuilder args = buildArgsConfig.buildArgsParameter();
        // "init" and "schema" are compared case-insensitively. In these scenarios the master
        // changelog is not rewritten.
        boolean isGlobalScenario =
                "init".equalsIgnoreCase(ConfigValues.SCENARIO) || "schema".equalsIgnoreCase(ConfigValues.SCENARIO);

        try {
            // Execute Liquibase update and get the updated changesets
            Set<String> changesetsUpdated = commandExecutor.runUpdateCatchErrors(args.toString());

            if (!isGlobalScenario) {
                // Clean changeset paths and remove duplicates while preserving order
                Set<String> cleaned = cleanChangesetPaths(changesetsUpdated);
                 // Write based on new changesets
                xmlManagementImpl.writeMasterChangeLogGlobal(cleaned);
                xmlManagementImpl.deleteOnlyMaster(true); 
            }
            // Log summary message
            log.info("Se procesaron {} changesets.", changesetsUpdated.size());
        } catch (LiquibaseProcessingException e) {
            // Global scenarios rethrow the error. Any other scenario swallows it and rolls the
            // database back to the scenario tag instead.
            if (isGlobalScenario) {
                throw new LiquibaseProcessingException("Error al aplicar comando update. ", e);
            } else {
                log.info("Se ejecutara RB desde comando update");
                purgeDatabaseAndMaster();
            }
        }
        log.info("Termina LiquibaseUpdateAction.");
    }

    /**
     * Remove duplicate and whitespace
     * 
     * Removes leading info and everything after 'ran successfully'
     * Only gets the path inside {@code <changeset id="" author=""> :: <path> }
     * Deletes duplicates and whitespace
     *
     * @param rawChangesets raw changeset lines from the update output
     * @return the cleaned changeset paths, in their original order
     */
    public Set<String> cleanChangesetPaths(Set<String> rawChangesets) {
        // For example, "[INFO] ChangeSet db\hu1\a.xml::1::dev ran successfully in 10ms" becomes
        // "db/hu1/a.xml". The LinkedHashSet keeps the first occurrence of each path in order.
        // Empty input gives an empty set.
        return rawChangesets.stream().map(entry -> {
            // Remove leading info like "[INFO] ChangeSet "
            String cleaned = entry.replaceFirst("^\\[INFO\\]\\s*ChangeSet\\s*", "");
            // Remove everything after " ran successfully"
            int ranIndex = cleaned.indexOf(" ran successfully");
            // When there is no " ran successfully" marker, only the "::" split trims the entry.
            if (ranIndex != -1) {
                cleaned = cleaned.substring(0, ranIndex);
            }

            // Keep only the part before "::"
            cleaned = cleaned.split("::")[0];
            // Normalize slashes and trim whitespace
            cleaned = cleaned.replace("\\", "/").trim();
            return cleaned;
        }).collect(Collectors.toCollection(LinkedHashSet::new)); // ensures removal of duplicates
    }

    /**
     * Purge database and master changelog
     */
    public void purgeDatabaseAndMaster() {
        // The database is rolled back first, then the dynamic master is deleted, and finally the
        // includes for ConfigValues.TAG are removed.
        processClearDb();
        xmlManagementImpl.deleteOnlyMaster(true);
        UtilitiesXML.validateAndLogDeletion(ConfigValues.TAG);
        xmlManagementImpl.deleteIncludesFromMasterChangeLog(ConfigValues.TAG);
    }

    /**
     * Process clear database, rolling back to the scenario tag if it exists
     */
    private void processClearDb() {
        String argumentosTagExist = "";
        String argumentosRB = "";

        // Any profile other than SCH or DBA leaves both argument strings empty.
        if ("SCH".equalsIgnoreCase(ConfigValues.PROFILE)) {
            argumentosTagExist = "-P load-schema -D test-scenario=" + ConfigValues.SCENARIO;
            argumentosRB = "-P load-schema -D test-scenario=" + ConfigValues.SCENARIO + " -D liquibase.rollbackTag="
                    + ConfigValues.SCENARIO;
        } else if ("DBA".equalsIgnoreCase(ConfigValues.PROFILE)) {
            argumentosTagExist = "-P init -D test-scenario=" + ConfigValues.SCENARIO;
            argumentosRB = "-P init -D test-scenario=" + ConfigValues.SCENARIO + " -D liquibase.rollbackTag="
                    + ConfigValues.SCENARIO;
        }
        // The rollback is only attempted when ConfigValues.TAG exists. Otherwise nothing is rolled
        // back.
        boolean tagFoundGlobal = commandExecutor.runTagExist(argumentosTagExist, ConfigValues.TAG);

        if (tagFoundGlobal) {
            rollback(argumentosRB);
        }
    }

    /**
     * Rollback
     *
     * @param argumentos arguments for the rollback command
     */
    private void rollback(String argumentos) {
        Set<String> changesets = commandExecutor.runRollback(argumentos);
        log.info("Se ejecuto rollback por hu con un total de changeset=[{}]", changesets.size());

        if (!changesets.isEmpty()) {
            log.info("Se reversaron todos los cambios aplicados en la DB");
        }
    }
}
