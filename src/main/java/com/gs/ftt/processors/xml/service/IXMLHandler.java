/*
 * Declares the file-name entry points, each of which may fail with JAXB or I/O errors. It covers
 * major and patch handling for SCH and DBA files, where the patch methods take an old and a new
 * file, plus load, delete and run-command data.
 */
package com.gs.ftt.processors.xml.service;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

public interface IXMLHandler {

    void majorVersionHandler(String fileName) throws JAXBException, IOException;
    void patchVersionHandlerSCH(String oldFileName, String newFileName) throws JAXBException, IOException;
    void majorVersionDbaHandler(String fileName) throws JAXBException, IOException;
    void patchVersionHandlerDBA(String oldFileName, String newFileName) throws JAXBException, IOException;
    void loadData(String fileName) throws IOException, JAXBException;
    void deleteData(String fileName) throws IOException, JAXBException;
    void runCommandData(String fileName) throws IOException, JAXBException;
}
