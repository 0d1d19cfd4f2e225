package com.gs.ftt.processors.xml.service;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

public interface IXMLHandler {

    void majorVersionHandler(String rawDataFileContents) throws JAXBException, IOException;
    void patchVersionHandlerSCH(String currentDbStructure, String updateDbStructure) throws JAXBException, IOException;
    void majorVersionDbaHandler(String rawDataFileContents) throws JAXBException, IOException;
    void patchVersionHandlerDBA(String currentDbStructure, String updateDbStructure) throws JAXBException, IOException;
    void loadData(String rawDataFileContents) throws IOException, JAXBException;
    void deleteData(String rawDataFileContents) throws IOException, JAXBException;
    void runCommandData(String rawDataFileContents) throws IOException, JAXBException;
}
