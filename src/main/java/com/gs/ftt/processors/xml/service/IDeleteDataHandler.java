/*
 * Declares one operation that builds delete-data output from a file name.
 */
package com.gs.ftt.processors.xml.service;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

public interface IDeleteDataHandler {
    void generateDeleteDataFile(String fileName) throws IOException, JAXBException;
}
