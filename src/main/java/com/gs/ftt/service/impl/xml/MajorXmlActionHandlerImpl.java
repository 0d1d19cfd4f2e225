package com.gs.ftt.service.impl.xml;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.service.IXMLHandler;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.service.IActionHandler;
import com.gs.ftt.utils.tools.HUValidator;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Clase MajorXmlActionHandlerImpl que permite manejar la instalación de XML Major Version.
 */
@Slf4j
@Component("MajorXmlActionHandler")
public class MajorXmlActionHandlerImpl implements IActionHandler {

    private final IXMLHandler xmlHandler;
    private final HUValidator huValidator;

    public MajorXmlActionHandlerImpl(IXMLHandler xmlHandler, HUValidator huValidator) {
        this.xmlHandler = xmlHandler;
        this.huValidator = huValidator;
    }

    /***
     * Metodo exec()- Permite manejar proceso MajorXmlAction para instalación desde XML.
     * @implNote La clase se utiliza para la version Mayor XML
     * @throws IOException          Exception lanzada cuando no se puede escribir, leer o encontrar un archivo
     * @throws JAXBException             Exception lanzada cuando no se puede realizar alguna acción con XML
     */
    @Override
    public void exec() throws IOException, JAXBException {
        log.info("Inicia MajorXmlAction.");
        log.info("Se procesa archivo de tipo XML.");
        // The input file is checked before the archetype, so a missing file fails even for an
        // archetype that would be rejected below.
        UtilitiesXML.fileExist(ConfigValues.INPUT_DIR_MODEL, ConfigValues.INPUT_FILE);
        // Only arquitecto, compared ignoring case, runs the major step; anything else throws.
        if(ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("arquitecto")){
            // Exact-case profile match; a profile other than DBA or SCH runs neither handler but
            // still saves the MAJOR model. No update is run here, unlike
            // FullMajorXmlActionHandler.
            if (ConfigValues.PROFILE.equals("DBA")) {
                xmlHandler.majorVersionDbaHandler(ConfigValues.INPUT_FILE);
            } else if (ConfigValues.PROFILE.equals("SCH")) {
                xmlHandler.majorVersionHandler(ConfigValues.INPUT_FILE);
            }
            UtilitiesXML.saveErwinVModel("MAJOR");
            log.info("Termina MajorXmlAction.");
        } else {
            throw new LiquibaseProcessingException("Lo sentimos este proceso solo aplica para el arquetipo de arquitecto");
        }
    }
}
