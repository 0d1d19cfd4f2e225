package com.gs.ftt.service.impl.xml;

import com.gs.ftt.configuration.BuildArgsConfig;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.service.IXMLHandler;
import com.gs.ftt.service.IActionHandler;
import com.gs.ftt.utils.tools.CommandExecutor;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Clase FullDeleteDataActionHandlerImpl que permite manejar la FullDeleteDataAction
 * @implSpec Liquibase FullDeleteDataAction
 */
@Slf4j
@Component("FullDeleteDataActionHandler")
public class FullDeleteDataActionHandlerImpl implements IActionHandler {

    private final IXMLHandler xmlHandler;
    private final CommandExecutor commandExecutor;
    private final BuildArgsConfig buildArgsConfig;

    public FullDeleteDataActionHandlerImpl(IXMLHandler xmlHandler,
                                           CommandExecutor commandExecutor,
                                           BuildArgsConfig buildArgsConfig) {
        this.xmlHandler = xmlHandler;
        this.commandExecutor = commandExecutor;
        this.buildArgsConfig = buildArgsConfig;
    }

    /**
     * Metodo exec() que permite manejar la FullDeleteDataAction: borra los datos y ejecuta la actualizacion
     * @throws IOException Exception lanzada cuando no se puede escribir, leer y encontrar el archivo
     * @throws JAXBException Exception lanzada cuando no se puede convertir correctamente el modelo
     * @implSpec Liquibase FullDeleteDataAction
     */
    @Override
    public void exec() throws IOException, JAXBException {
        // Same archetype gate as DeleteDataActionHandler: only arquitecto or qa, compared ignoring
        // case. Any other archetype throws before arguments are built or data is touched.
        if(ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("arquitecto") || ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("qa")){
            log.info("Inicia FullDeleteDataAction.");
            // The update arguments are built once and passed as a single string to the update
            // below.
            StringBuilder args = buildArgsConfig.buildArgsParameter();
            xmlHandler.deleteData(ConfigValues.INPUT_FILE);
            // The update runs only after deleteData returns; if deleteData throws, no update is
            // run. The returned set holds the processed changesets, and its size is what gets
            // logged.
            Set<String> changesetsUpdated = commandExecutor.runUpdateCatchErrors(args.toString());
            log.info("Se procesaron {} changesets.", changesetsUpdated.size());
            log.info("Termina FullLoadDataAction.");
        } else {
            throw new LiquibaseProcessingException("Lo sentimos este proceso solo aplica para el arquetipo de arquitecto y QA");
        }
    }

}
