package com.gs.ftt.service.impl.xml;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.processors.xml.service.IXMLHandler;
import com.gs.ftt.service.IActionHandler;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Handler for the LoadDataActionHandler bean: loads data from the configured input file without
 * running an update afterward, and with no archetype or profile restriction.
 */
@Slf4j
@Component("LoadDataActionHandler")
public class LoadDataActionHandlerImpl implements IActionHandler {

    private final IXMLHandler xmlHandler;

    public LoadDataActionHandlerImpl(IXMLHandler xmlHandler) {
        this.xmlHandler = xmlHandler;
    }

    /**
     * Metodo exec()- Permite manejar la carga de datos a partir del archivo de entrada.
     * @throws IOException          Exception lanzada cuando ocurre un error de entrada o salida
     * @throws JAXBException             Exception lanzada cuando no se puede convertir correctamente el modelo
     */
    @Override
    public void exec() throws IOException, JAXBException {
        log.info("Inicia LoadDataAction.");
        xmlHandler.loadData(ConfigValues.INPUT_FILE);
        log.info("Termina LoadDataAction.");
    }


}
