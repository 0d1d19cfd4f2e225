package com.gs.ftt.service.impl.xml;

import com.gs.ftt.configuration.BuildArgsConfig;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.service.IXMLHandler;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.service.IActionHandler;
import com.gs.ftt.utils.tools.CommandExecutor;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Clase FullMajorXmlActionHandlerImpl que permite manejar la FullMajorAction
 * @implSpec Liquibase FullMajorAction
 */
@Slf4j
@Component("FullMajorXmlActionHandler")
public class FullMajorXmlActionHandlerImpl implements IActionHandler {

    private final IXMLHandler xmlHandler;
    private final CommandExecutor commandExecutor;
    private final BuildArgsConfig buildArgsConfig;

    public FullMajorXmlActionHandlerImpl(IXMLHandler xmlHandler,
                                         CommandExecutor commandExecutor,
                                         BuildArgsConfig buildArgsConfig) {
        this.xmlHandler = xmlHandler;
        this.commandExecutor = commandExecutor;
        this.buildArgsConfig = buildArgsConfig;
    }

    /***
     * Metodo exec()- Permite manejar proceso FullMajorAction para instalacion desde XML
     * @implNote El proceso solo se ejecuta para el arquetipo de tipo arquitecto y el comando asociado sera FullMajorAction
     * @throws IOException          Exception lanzada cuando no se puede escribir, leer o encontrar un archivo
     * @throws JAXBException             Exception lanzada cuando error en la lectura del modelo
     */
    @Override
    public void exec() throws IOException, JAXBException {
        // Only the arquitecto archetype, compared ignoring case, may run this; qa is rejected
        // here, unlike in the data handlers.
        if(ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("arquitecto")){
            log.info("Inicia FullMajorAction.");
            log.info("Se procesa archivo de tipo XML.");
            StringBuilder args = buildArgsConfig.buildArgsParameter();
            // Checks the input file in the model directory before any model handling or update.
            UtilitiesXML.fileExist(ConfigValues.INPUT_DIR_MODEL, ConfigValues.INPUT_FILE);
            // Profile comparison is case-sensitive, unlike the archetype check. A profile other
            // than exactly DBA or SCH skips model handling, yet the update and the MAJOR model
            // save still run.
            if (ConfigValues.PROFILE.equals("DBA")) {
                xmlHandler.majorVersionDbaHandler(ConfigValues.INPUT_FILE);
            } else if (ConfigValues.PROFILE.equals("SCH")) {
                xmlHandler.majorVersionHandler(ConfigValues.INPUT_FILE);
            }
            Set<String> changesetsUpdated = commandExecutor.runUpdateCatchErrors(args.toString());
            // The model is saved as MAJOR only after the update returns, so if the update throws,
            // no save happens.
            UtilitiesXML.saveErwinVModel("MAJOR");
            log.info("Se procesaron {} changesets.", changesetsUpdated.size());
            log.info("Termina FullMajorAction.");
        } else {
            throw new LiquibaseProcessingException("Lo sentimos este proceso solo aplica para el arquetipo de arquitecto");
        }
    }

}
