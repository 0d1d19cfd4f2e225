/*
 * Turns requests that name a model file into work for the database, load, delete and run-command
 * handlers. The major and patch methods resolve each name under ConfigValues.INPUT_DIR_MODEL and
 * parse it with the parser bean qualified as DataBaseParser. They cast the result to the DBA or
 * SCH object group the method expects and hand it to the DataBaseHandler bean. Load, delete and
 * run-command requests pass the bare file name straight to their own handler without parsing it.
 */
package com.gs.ftt.processors.xml.service.impl;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.processors.xml.factory.impl.DatabaseObjectsGroupDBA;
import com.gs.ftt.processors.xml.factory.impl.DatabaseObjectsGroupSCH;
import com.gs.ftt.processors.xml.schema.erwin.ERwin;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.IDataBaseHandler;
import com.gs.ftt.processors.xml.service.IDeleteDataHandler;
import com.gs.ftt.processors.xml.service.ILoadDataHandler;
import com.gs.ftt.processors.xml.service.IRunCommandDataHandler;
import com.gs.ftt.processors.xml.service.IXMLHandler;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class XMLHandler implements IXMLHandler {

    /**
     * Shared by all four major and patch methods. The type it returns depends on the parsed file,
     * so each caller's cast must match the file's content or a ClassCastException is thrown.
     */
    private final AbstractXMLParser<ERwin, DatabaseChangeLog> abstractXmlParser;

    private final IDataBaseHandler dataBaseHandler;

    private final ILoadDataHandler loadDataHandler;

    private final IDeleteDataHandler deleteDataHandler;

    private final IRunCommandDataHandler runCommandDataHandler;

    public XMLHandler(@Qualifier("DataBaseParser") AbstractXMLParser<ERwin, DatabaseChangeLog> abstractXmlParser,
                      @Qualifier("DataBaseHandler") IDataBaseHandler dataBaseHandler,
                      ILoadDataHandler loadDataHandler,
                      IDeleteDataHandler deleteDataHandler,
                      IRunCommandDataHandler runCommandDataHandler) {
        this.abstractXmlParser = abstractXmlParser;
        this.dataBaseHandler = dataBaseHandler;
        this.loadDataHandler = loadDataHandler;
        this.deleteDataHandler = deleteDataHandler;
        this.runCommandDataHandler = runCommandDataHandler;
    }

    @Override
    public void majorVersionDbaHandler(String fileName) throws JAXBException, IOException {
        // The path is the directory, then the platform separator, then the name. An empty object
        // list skips processing without writing any log.
        DatabaseObjectsGroupDBA databaseObjectsGroupDBA = (DatabaseObjectsGroupDBA) abstractXmlParser.parser(new File(ConfigValues.INPUT_DIR_MODEL.concat(File.separator).concat(fileName)));
        if (!databaseObjectsGroupDBA.getObjects().isEmpty()) {
            dataBaseHandler.processMajorDbaVersion(databaseObjectsGroupDBA);
        }
    }

    @Override
    public void majorVersionHandler(String fileName) throws JAXBException, IOException {
        DatabaseObjectsGroupSCH databaseObjectsGroupsSCH = (DatabaseObjectsGroupSCH) abstractXmlParser.parser(new File(ConfigValues.INPUT_DIR_MODEL.concat(File.separator).concat(fileName)));

        // Unlike the DBA variant, an empty SCH group is logged as a warning before returning, so
        // processMajorVersion never receives an empty group.
        if (databaseObjectsGroupsSCH.isEmpty()) {
            log.warn("No se encontraron objetos que procesar en el archivo {}", fileName);
            return;
        }
        dataBaseHandler.processMajorVersion(databaseObjectsGroupsSCH);
    }

    @Override
    public void patchVersionHandlerDBA(String oldFileName, String newFileName) throws JAXBException, IOException {
        // The old file is parsed before the new one. Both groups are passed on without an
        // emptiness check, so the database handler receives them even when either group has no
        // objects.
        DatabaseObjectsGroupDBA oldObjectsGroupDBA = (DatabaseObjectsGroupDBA) abstractXmlParser.parser(new File(ConfigValues.INPUT_DIR_MODEL.concat(File.separator).concat(oldFileName)));
        DatabaseObjectsGroupDBA newObjectsGroupDBA = (DatabaseObjectsGroupDBA) abstractXmlParser.parser(new File(ConfigValues.INPUT_DIR_MODEL.concat(File.separator).concat(newFileName)));
        dataBaseHandler.processPatchVersionDBA(oldObjectsGroupDBA, newObjectsGroupDBA);
    }

    @Override
    public void patchVersionHandlerSCH(String oldFileName, String newFileName) throws JAXBException, IOException {
        DatabaseObjectsGroupSCH oldObjectsGroupsSCH = (DatabaseObjectsGroupSCH) abstractXmlParser.parser(new File(ConfigValues.INPUT_DIR_MODEL.concat(File.separator).concat(oldFileName)));
        DatabaseObjectsGroupSCH newObjectsGroupsSCH = (DatabaseObjectsGroupSCH) abstractXmlParser.parser(new File(ConfigValues.INPUT_DIR_MODEL.concat(File.separator).concat(newFileName)));
        dataBaseHandler.processPatchVersionSCH(oldObjectsGroupsSCH, newObjectsGroupsSCH);
    }

    @Override
    public void loadData(String fileName) throws IOException, JAXBException {
        // No path is built here: the load handler receives the name exactly as given, not joined
        // to INPUT_DIR_MODEL.
        loadDataHandler.generateLoadDataFile(fileName);
    }

    @Override
    public void deleteData(String fileName) throws IOException, JAXBException {
        deleteDataHandler.generateDeleteDataFile(fileName);
    }

    @Override
    public void runCommandData(String fileName) throws IOException, JAXBException {
        runCommandDataHandler.generateRunCommandDataFile(fileName);
    }
}
