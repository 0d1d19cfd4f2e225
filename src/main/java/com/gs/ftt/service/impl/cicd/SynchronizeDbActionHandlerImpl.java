/*
 * Runs a validated, ordered list of deployment executions against the database and rolls back when
 * one of them fails. exec loads the executions, validates them with DeploymentExecutionValidator,
 * sorts them by deploymentOrder and, only for the arquitecto archetype, walks them in turn. Each
 * step sets shared ConfigValues state (the reprocessing flag and the object name to deploy) and
 * dispatches on its action to a generating handler and then to the Liquibase update handler. A
 * failure at any step triggers a tag-based rollback, removes the master changelog and its includes
 * for ConfigValues.TAG, and throws a wrapped exception that stops the remaining steps.
 */
package com.gs.ftt.service.impl.cicd;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.mongo.DeploymentExecutionDto;
import com.gs.ftt.dto.mongo.ValidationError;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.processors.xml.utils.DeploymentExecutionValidator;
import com.gs.ftt.service.IActionHandler;
import com.gs.ftt.utils.Utilities;
import com.gs.ftt.utils.tools.CommandExecutor;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementación concreta para sincronizar hacia la base de datos las ejecuciones de despliegue.
 * Ejecuta cada acción en el orden indicado y, ante un error, revierte los cambios aplicados.
 */
@Slf4j
@Component("SyncDbJsonActionHandler") // Registro con nombre específico en Spring
public class SynchronizeDbActionHandlerImpl implements IActionHandler {

    /**
     * There is one handler per allowed action, each chosen by its name qualifier, and
     * applyChangues runs the Liquibase update handler after every one of them.
     */
    private final IActionHandler majorXmlActionHandlerImpl;
    private final IActionHandler loadDataActionHandlerImpl;
    private final IActionHandler patchXmlActionHandlerImpl;
    private final IActionHandler updateLiquibaseActionHandler;
    private final IActionHandler runCommandDataActionHandler;
    /**
     * Used only during cleanup, to test whether the tag exists and to run rollbacks.
     */
    private final CommandExecutor commandExecutor;

    /**
     * Master changelog manager: it is called with false after a fully successful run, and with
     * true, plus include removal, after a failure.
     */
    private AbstractXMLManagementImpl xmlManagementImpl;

    /**
     * Constructor con inyección de dependencias mediante calificadores específicos.
     *
     * @param majorXmlActionHandlerImpl     Manejador para acciones de tipo "new".
     * @param loadDataActionHandlerImpl     Manejador para acciones de tipo "loaddata".
     * @param patchXmlActionHandlerImpl     Manejador para acciones de tipo "update".
     * @param runCommandDataActionHandler   Manejador para acciones de tipo "runcommand".
     * @param updateLiquibaseActionHandler  Manejador para acciones adicionales de Liquibase.
     * @param commandExecutor               Ejecutor genérico de comandos.
     * @param xmlManagementImpl             Gestor del master changelog.
     */
    public SynchronizeDbActionHandlerImpl(
            @Qualifier("MajorXmlActionHandler") IActionHandler majorXmlActionHandlerImpl,
            @Qualifier("LoadDataActionHandler") IActionHandler loadDataActionHandlerImpl,
            @Qualifier("PatchXmlActionHandler") IActionHandler patchXmlActionHandlerImpl,
            @Qualifier("RunCommandDataActionHandler") IActionHandler runCommandDataActionHandler,
            @Qualifier("LiquibaseUpdateActionHandler") IActionHandler updateLiquibaseActionHandler,
            CommandExecutor commandExecutor,
            AbstractXMLManagementImpl xmlManagementImpl) {
        this.majorXmlActionHandlerImpl = majorXmlActionHandlerImpl;
        this.loadDataActionHandlerImpl = loadDataActionHandlerImpl;
        this.patchXmlActionHandlerImpl = patchXmlActionHandlerImpl;
        this.updateLiquibaseActionHandler = updateLiquibaseActionHandler;
        this.runCommandDataActionHandler = runCommandDataActionHandler;
        this.commandExecutor = commandExecutor;
        this.xmlManagementImpl = xmlManagementImpl;
    }

    /**
     * Método principal que valida y ordena las ejecuciones de despliegue
     * por deploymentOrder y las procesa según el tipo de arquetipo.
     *
     * @throws IOException En caso de error al leer/escribir archivos o carpetas.
     */
    @Override
    public void exec() throws IOException, JAXBException {

        log.info(" - - - Se inicia el comando de sincronizacion hacia la base de datos - - -");

        /*Obtencion de fileName ordenado*/
        List<DeploymentExecutionDto> deplomentExecutionList = handlerValidateObjects();

        // The validator has already rejected null orders, and the list is discarded on any error,
        // so unboxing in comparingInt never sees a null. The order is ascending, so orders 3, 1, 2
        // run as 1, 2, 3.
        deplomentExecutionList.sort(Comparator.comparingInt(DeploymentExecutionDto::getDeploymentOrder));

        // Any other archetype, including a null one, ends in an exception after validation and
        // sorting have already run.
        if ("arquitecto".equals(ConfigValues.TYPE_ARCHETYPE)) {
            handlerProcessArchitect(deplomentExecutionList);
            return;
        }

        throw new LiquibaseProcessingException("Tipo de arquetipo: [" + ConfigValues.TYPE_ARCHETYPE + "] no permitido para la accion: [" + ConfigValues.ACTION + "]");
    }

    /**
     * Metodo encargado de obtener las ejecuciones de despliegue
     * para luego realizar validaciones de informacion de la lista.
     */
    private List<DeploymentExecutionDto> handlerValidateObjects() {

        List<DeploymentExecutionDto> deploymentExecutions = Utilities.getDeploymentExecutions();

        DeploymentExecutionValidator validator = new DeploymentExecutionValidator();

        // All errors are gathered first and thrown together in one message, so no step executes if
        // any entry is invalid.
        List<ValidationError> errores = validator.validate(deploymentExecutions);

        if (errores.isEmpty()) {
            return deploymentExecutions;
        }

        throw new LiquibaseProcessingException("Se encontraron estas anomalias:  " + errores);
    }

    private void handlerProcessArchitect(List<DeploymentExecutionDto> deplomentExecutionList) {

        IntStream.range(0, deplomentExecutionList.size()).forEach(i -> {
            DeploymentExecutionDto process = deplomentExecutionList.get(i);
            // Only the first step in sorted order runs with reprocessing enabled, and later steps
            // run with it disabled. The flag and the object name are global values overwritten
            // before each dispatch, so steps must run one at a time in this order.
            if (i == 0) {
                ConfigValues.initializeReprocessingEnabled(true);
            } else {
                ConfigValues.initializeReprocessingEnabled(false);
            }

            ConfigValues.initializeNameObjectToDeploy(process.getFileName());
            handlerCommandExecutor(process.getAction());
        });

        // Reached only if every step succeeded, because a failing step throws out of the forEach
        // and skips this call.
        xmlManagementImpl.deleteOnlyMaster(false);
    }

    private void handlerCommandExecutor(String action) {

        try {
            // The validator limits actions to these four lowercase values; any other action would
            // match no case and do nothing. Each branch generates its files and then applies them.
            switch (action.toLowerCase()) {
                case "new" -> {
                    majorXmlActionHandlerImpl.exec();
                    applyChangues();
                }
                case "update" -> {
                    patchXmlActionHandlerImpl.exec();
                    applyChangues();
                }
                case "loaddata" -> {
                    loadDataActionHandlerImpl.exec();
                    applyChangues();
                }
                case "runcommand" -> {
                    runCommandDataActionHandler.exec();
                    applyChangues();
                }
            }
        } catch (JAXBException | IOException | LiquibaseProcessingException | ClassCastException exception) {

            // The catch also covers the LiquibaseProcessingException from applyChangues, so a
            // failed database update is rolled back just like a failed generation step. The
            // rollback runs first, then the master changelog and the TAG includes are removed, and
            // only then is the original error wrapped and rethrown.
            processClearDb();

            // Limpieza del master changelog y del tag antes de propagar el error
            xmlManagementImpl.deleteOnlyMaster(true);
            UtilitiesXML.validateAndLogDeletion(ConfigValues.TAG);
            xmlManagementImpl.deleteIncludesFromMasterChangeLog(ConfigValues.TAG);

            throw new LiquibaseProcessingException("Ocurrió un error al ejecutar el comando: " + action + "\n\n\n Error: ", exception);
        }
    }

    private void handlerProcessDeveloper(List<DeploymentExecutionDto> deplomentExecutionList) {

        deplomentExecutionList.forEach(process -> {
            if (!process.getAction().equalsIgnoreCase("new") && !process.getAction().equalsIgnoreCase("update")) {
                ConfigValues.initializeNameObjectToDeploy(process.getFileName());
                handlerCommandExecutor(process.getAction());
            } else {
                throw new LiquibaseProcessingException("Action no permitida, solo se permite carga de data en este arquetipo");
            }
        });

    }

    private void handlerProcessQa(List<DeploymentExecutionDto> deplomentExecutionList) {

    }

    private void applyChangues() {
        // Only the text false, in any letter case, disables applying; null, empty or any other
        // value runs the Liquibase update.
        if (ConfigValues.APPLY_CHANGES != null && "false".equalsIgnoreCase(ConfigValues.APPLY_CHANGES)) {
            log.info("APPLY_CHANGES deshabilitado APPLY_CHANGES=[{}]", ConfigValues.APPLY_CHANGES);
        } else {
            try {
                updateLiquibaseActionHandler.exec();
            } catch (IOException | JAXBException | LiquibaseProcessingException | ClassCastException e) {
                // Wrapping turns every failure into a LiquibaseProcessingException, which the
                // caller's catch handles by rolling back.
                throw new LiquibaseProcessingException(e);
            }
        }

    }

    private void processClearDb() {

        // The TAG value is used both to check that the tag exists and as liquibase.rollbackTag in
        // the rollback arguments.
        String huTecnica = ConfigValues.TAG;
        String argumentosTagExistSCH = "-P load-schema -D test-scenario=schema";
        String argumentosTagExistDBA = "-P init -D test-scenario=init";

        String argumentosRBDBA = "-P init -D test-scenario=init -D liquibase.rollbackTag=" + huTecnica;
        String argumentosRBSCH = "-P load-schema -D test-scenario=schema -D liquibase.rollbackTag=" + huTecnica;

        // For arquitecto, the SCH profile is checked and rolled back first. If the tag also exists
        // under the DBA profile, SCH is rolled back again before DBA. Both checks always run, and
        // a missing tag is only logged.
        if ("arquitecto".equals(ConfigValues.TYPE_ARCHETYPE)) {

            if (commandExecutor.runTagExist(argumentosTagExistSCH, huTecnica)) {
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                rollback(argumentosRBSCH);
            } else {

                log.info("NO SE ENCONTRO TAG {} PARA HACER ROLLBACK en el perfil SCH", huTecnica);
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
            }

            if (commandExecutor.runTagExist(argumentosTagExistDBA, huTecnica)) {
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                rollback(argumentosRBSCH);
                rollback(argumentosRBDBA);
            } else {

                log.info("NO SE ENCONTRO TAG {} PARA HACER ROLLBACK en el perfil DBA", huTecnica);
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
            }

            return;
        }

        // For desarrollador, only the SCH profile is checked and rolled back. Any other archetype
        // throws from inside the caller's catch block, so this exception propagates instead of the
        // wrapped original.
        if ("desarrollador".equals(ConfigValues.TYPE_ARCHETYPE)) {

            if (commandExecutor.runTagExist(argumentosTagExistSCH, huTecnica)) {
                rollback(argumentosRBSCH);
            } else {

                log.info("NO SE ENCONTRO TAG {} PARA HACER ROLLBACK en el perfil SCH", huTecnica);
                log.info("");
                log.info("");
                log.info("");
                log.info("");
                log.info("");
            }
            return;
        }

        throw new LiquibaseProcessingException("Arquetipo no soportado para limpieza ....");

    }

    private void rollback(String argumentos) {
        // The size of the returned set is logged as the changeset count, and the success message
        // is written only when the set is not empty.
        Set<String> changesets = commandExecutor.runRollback(argumentos);
        log.info("Se ejecuto rollback con un total de changeset=[{}]", changesets.size());
        if (!changesets.isEmpty()) {
            log.info("Se reversaron todos los cambios aplicados en la DB");
        }
    }
}
