package com.gs.ftt.service.impl.liquibase;

import com.gs.ftt.configuration.BuildArgsConfig;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.service.IActionHandler;
import com.gs.ftt.utils.tools.CommandExecutor;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 *
 * Clase encargada de ejecutar el proceso de rollback desde liquibase
 *
 */
@Component("LiquibaseRollbackActionHandler")
@Slf4j
public class LiquibaseRollbackActionHandlerImpl implements IActionHandler {
    private final CommandExecutor commandExecutor;
    private final BuildArgsConfig buildArgsConfig;
    private AbstractXMLManagementImpl xmlManagementImpl;

    public LiquibaseRollbackActionHandlerImpl(CommandExecutor commandExecutor, BuildArgsConfig buildArgsConfig,
            @Lazy AbstractXMLManagementImpl xmlManagementImpl) {
        this.commandExecutor = commandExecutor;
        this.buildArgsConfig = buildArgsConfig;
        this.xmlManagementImpl = xmlManagementImpl;
    }

    @Override
    public void exec() throws JAXBException {
        //Construimos los argumentos del comando
        log.info("Inicia LiquibaseRollbackAction.");
        // The same arguments are used for both the tag check and the rollback.
        StringBuilder args = buildArgsConfig.buildArgsParameter();

        //Validamos que el tag exista en la DB 
        if (commandExecutor.runTagExist(args.toString(), ConfigValues.ROLLBACK_TAG_HU)) {
				Set<String> changesets = new LinkedHashSet<>();
                // Si es true hacemos el rollback de la hu de lo contrario no necesitamos realizar esta logica.
                if (ConfigValues.ROLLBACK_ONLY_TAG) {
                    //Obtenemos los included o changesets de todo el masterchangelog
                    Set<DatabaseChangeLog.Include> globalIncludes = xmlManagementImpl.getIncludesFromMasterChangeLog();
                    //Obtenemos los includes del tag desde masterchangelog
                    Set<DatabaseChangeLog.Include> huIncludes = xmlManagementImpl.getIncludesFromMasterChangeLogByTag();

                    //Realizamos bckup de masterchangelog principal
                    try {
                        // The backup must succeed before the master changelog is overwritten. Any
                        // failure is wrapped in LiquibaseProcessingException before anything has
                        // been changed.
                        xmlManagementImpl.backupMasterChangeLog();
                    } catch (Exception e) {
                        log.error("Ocurrio un error al intentar realizar bckup del masterChangeLog. " + e.getMessage());
                        throw new LiquibaseProcessingException(
                                "Ocurrio un error al intentar realizar bckup del masterChangeLog. " + e.getMessage());
                    }

                    // Escribimos en el masterChangeLog solo los included de la HU
                    xmlManagementImpl.overwriteChangeLog(huIncludes);

                    // Ejecutamos el comando rollback hasta el tag
                    try {
                        // The rollback runs while the master changelog lists only the tag's
                        // includes.
                        changesets = commandExecutor.runRollback(args.toString());
                    } catch (LiquibaseProcessingException e) {
                        log.info("No fue posible ejecutar correctamente el rollback. Restaurando masterChangeLog...");
                        // The global includes are restored before rethrowing, so a failed rollback
                        // does not leave the master changelog reduced to the tag's includes.
                        xmlManagementImpl.overwriteChangeLog(globalIncludes);
                        log.info("Se restauro correctamente el masterChangeLog...");
                        throw e;
                    }
                    // Escribimos en el masterChangeLog los included globales si no salio exception
                    xmlManagementImpl.overwriteChangeLog(globalIncludes);

                    // File and include cleanup only happens when the rollback reported changesets.
                    if (!changesets.isEmpty()) {
                        log.info("Rolling Back total Changeset=[{}]", changesets.size());
                        // Encontramos los paths para borrar los archivos de los changesets
                        Pattern pattern = Pattern.compile("Rolling Back Changeset:\\s+(.*?)::");
                        // For example, "Rolling Back Changeset: db/hu1/a.xml::1::dev" yields
                        // db/hu1. Lines that do not match, or paths without a parent, become null.
                        Set<Path> paths =
                                changesets.stream().map(changeset -> {
                                    Matcher matcher = pattern.matcher(changeset);
                                    return matcher.find() ? Paths.get(matcher.group(1)).getParent()
                                            : null;
                                }).collect(Collectors.toCollection(LinkedHashSet::new));
                        log.info("Paths para realizar limpieza: [{}]", paths);

                        // Null entries are skipped. The first IOException stops the loop as an
                        // unchecked LiquibaseProcessingException.
                        paths.stream().filter(Objects::nonNull).forEach(path -> {
                            try {
                                this.xmlManagementImpl.deleteFiles(path);
                            } catch (IOException e) {
                                throw new LiquibaseProcessingException("Error al borrar path " + path + ". " + e.getMessage());
                            }
                        });
                    

                        // Eliminamos del masterChangeLog los includes de archivos inexistentes
                        this.xmlManagementImpl.deleteIncludesMissingFiles();
                        //Eliminamos el masterChangeLog dinamico
                        this.xmlManagementImpl.deleteOnlyMaster(true);
                    }
                } else {
                    // In this branch the master changelog is never rewritten, and nothing is
                    // cleaned up after the rollback.
                    log.info("ROLLBACK_ONLY_TAG=false, se realizara rollback de todos los include hasta el tag {}",
                            ConfigValues.ROLLBACK_TAG_HU);
                    changesets = commandExecutor.runRollback(args.toString());
                }
			}
        else
            throw new LiquibaseProcessingException(
                    "El tag " + ConfigValues.ROLLBACK_TAG_HU + " no existe. No es posible hacer rollback.");
    }
}
