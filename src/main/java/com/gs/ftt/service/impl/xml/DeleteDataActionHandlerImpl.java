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
 * Handler registered under the bean name DeleteDataActionHandler; removes the data described by
 * the configured input file.
 */
@Slf4j
@Component("DeleteDataActionHandler")
public class DeleteDataActionHandlerImpl implements IActionHandler {

    private final IXMLHandler xmlHandler;

    public DeleteDataActionHandlerImpl(IXMLHandler xmlHandler) {
        this.xmlHandler = xmlHandler;
    }

    /**
     * Metodo exec()- Permite manejar el borrado de datos a partir del archivo de entrada.
     * @implNote El proceso solo se ejecuta para los arquetipos de arquitecto y QA
     * @throws IOException          Exception lanzada cuando ocurre un error de entrada o salida
     * @throws JAXBException             Exception lanzada cuando no se puede convertir correctamente el modelo
     */
    @Override
    public void exec() throws IOException, JAXBException {
        // The archetype check ignores case, so "QA" or "Arquitecto" also pass; for any other value
        // nothing is deleted and the run stops with a LiquibaseProcessingException.
        if(ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("arquitecto") || ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("qa")){
            log.info("Inicia DeleteDataAction.");
            xmlHandler.deleteData(ConfigValues.INPUT_FILE);
            log.info("Termina DeleteDataAction.");
        } else {
            throw new LiquibaseProcessingException("Lo sentimos este proceso solo aplica para el arquetipo de arquitecto y QA");
        }
    }


}
