package com.gs.ftt.service.impl.xml;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.service.IXMLHandler;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;
import com.gs.ftt.service.IActionHandler;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Handler for the PatchXmlActionHandler bean: builds the patch from the old and new model files
 * without running an update.
 */
@Slf4j
@Component("PatchXmlActionHandler")
public class PatchXmlActionHandlerImpl implements IActionHandler {

    private final IXMLHandler xmlHandler;

    public PatchXmlActionHandlerImpl(IXMLHandler xmlHandler) {
        this.xmlHandler = xmlHandler;
    }

    /***
     * Metodo exec()- Permite manejar proceso PatchXmlAction para instalacion desde XML.
     * @implNote La clase se utiliza para la version parche XML
     * @throws IOException          Exception lanzada cuando ocurre un error de entrada o salida
     * @throws JAXBException             Exception lanzada cuando error en el análisis sintáctico
     */
    @Override
    public void exec() throws IOException, JAXBException {
        // Only the arquitecto archetype, compared ignoring case; other values throw before any
        // file is checked.
        if(ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("arquitecto")){
            log.info("Inicia PatchXmlAction.");
            log.info("Se procesa archivo de tipo XML.");
            log.info("Value oldFile: {}", ConfigValues.OLD_FILE);
            log.info("Value newFile: {}", ConfigValues.NEW_FILE);
            //Se verifica que exista el modelo anterior.
            UtilitiesXML.fileExist(ConfigValues.INPUT_DIR_MODEL, ConfigValues.OLD_FILE);
            //Se verifica que exista el modelo nuevo.
            UtilitiesXML.fileExist(ConfigValues.INPUT_DIR_MODEL, ConfigValues.NEW_FILE);
            // Exact-case profile match picks the DBA or SCH patch handler; any other profile skips
            // both but still saves the PATCH model.
            if (ConfigValues.PROFILE.equals("DBA")) {
                xmlHandler.patchVersionHandlerDBA(ConfigValues.OLD_FILE, ConfigValues.NEW_FILE);
            } else if (ConfigValues.PROFILE.equals("SCH")) {
                xmlHandler.patchVersionHandlerSCH(ConfigValues.OLD_FILE, ConfigValues.NEW_FILE);
            }
            UtilitiesXML.saveErwinVModel("PATCH");
            log.info("Termina PatchXmlAction.");
        } else {
            throw new LiquibaseProcessingException("Lo sentimos este proceso solo aplica para el arquetipo de arquitecto");
        }
    }
}
