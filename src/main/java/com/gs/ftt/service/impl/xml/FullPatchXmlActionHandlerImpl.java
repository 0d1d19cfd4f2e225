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
 * Clase FullPatchXmlActionHandlerImpl que permite manejar la FullPatchAction
 * @implSpec Liquibase FullPatchXmlAction
 */
@Slf4j
@Component("FullPatchXmlActionHandler")
public class FullPatchXmlActionHandlerImpl implements IActionHandler {

    private final IXMLHandler xmlHandler;
    private final CommandExecutor commandExecutor;
    private final BuildArgsConfig buildArgsConfig;

    public FullPatchXmlActionHandlerImpl(IXMLHandler xmlHandler,
                                         CommandExecutor commandExecutor,
                                         BuildArgsConfig buildArgsConfig) {
        this.xmlHandler = xmlHandler;
        this.commandExecutor = commandExecutor;
        this.buildArgsConfig = buildArgsConfig;
    }

    /**
     * Metodo exec- Permite manejar proceso FullPatchAction para instalacion desde XML.
     * @implNote El proceso solo se ejecuta para el arquetipo de tipo arquitecto y el comando asociado sera FullPatchAction
     * @throws IOException          Exception lanzada cuando no se puede escribir o leer un archivo
     * @throws JAXBException             Exception lanzada cuando no se puede encontrar o leer el modelo
     */
    @Override
    public void exec() throws IOException, JAXBException {
        // Restricted to the arquitecto archetype, compared ignoring case; any other value throws
        // before files are checked.
        if(ConfigValues.TYPE_ARCHETYPE.equalsIgnoreCase("arquitecto")){
            log.info("Inicia FullPatchAction.");
            log.info("Se procesa archivo de tipo XML.");
            StringBuilder args = buildArgsConfig.buildArgsParameter();
            //Se verifica que exista el modelo anterior.
            UtilitiesXML.fileExist(ConfigValues.INPUT_DIR_MODEL, ConfigValues.OLD_FILE);
            //Se verifica que exista el modelo nuevo.
            UtilitiesXML.fileExist(ConfigValues.INPUT_DIR_MODEL, ConfigValues.NEW_FILE);
            // Always uses the SCH patch handler: unlike PatchXmlActionHandler there is no profile
            // branch, so a DBA profile also takes this path.
            xmlHandler.patchVersionHandlerSCH(ConfigValues.OLD_FILE, ConfigValues.NEW_FILE);
            // The update runs after the patch step, and the returned set's size is logged as the
            // count of processed changesets.
            Set<String> changesetsUpdated = commandExecutor.runUpdateCatchErrors(args.toString());
            log.info("Se procesaron {} changesets.", changesetsUpdated.size());
            // Unlike the major handler, the count is logged before the PATCH model save; the save
            // happens only if the update returns.
            UtilitiesXML.saveErwinVModel("PATCH");
            log.info("Termina FullPatchAction.");
        } else {
            throw new LiquibaseProcessingException("Lo sentimos este proceso solo aplica para el arquetipo de arquitecto");
        }
    }

    private boolean alterSentenceExists(Set<String> changesets){
        return changesets.stream().anyMatch(changeset -> changeset.contains("_ALTB_"));
    }

}
