package com.gs.ftt.service.impl.xml;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.service.IXMLHandler;
import com.gs.ftt.service.IActionHandler;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Handler for the RunCommandDataActionHandler bean: runs the data commands taken from the input
 * file.
 */
@Slf4j
@Component("RunCommandDataActionHandler")
public class RunCommandDataActionHandlerImpl implements IActionHandler {

    private final IXMLHandler xmlHandler;

    public RunCommandDataActionHandlerImpl(IXMLHandler xmlHandler) {
        this.xmlHandler = xmlHandler;
    }

    /**
     * Metodo exec()- permite ejecutar los comandos de datos a partir del archivo de entrada XML
     * @implNote Solo se ejecuta para los perfiles SCH y QA
     * @throws IOException          Exception lanzada cuando no se puede escribir, leer o encontrar un archivo
     * @throws JAXBException             Exception lanzada cuando no se puede convertir correctamente el modelo
     */
    @Override
    public void exec() throws IOException, JAXBException {
        if(ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("arquitecto") || ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("qa")){
            // Constant-first comparison, so a null profile does not throw. An accepted archetype
            // with a profile other than exactly SCH or QA returns silently, with nothing logged or
            // run.
            if("SCH".equals(ConfigValues.PROFILE) || "QA".equals(ConfigValues.PROFILE)){
                log.info("Inicia runCommandDataAction.");
                xmlHandler.runCommandData(ConfigValues.INPUT_FILE);
                log.info("Termina runCommandDataAction.");
            }
        } else {
            throw new LiquibaseProcessingException("Lo sentimos este proceso solo aplica para el arquetipo de arquitecto");
        }

    }
}
