/*
 * Declares one operation that builds load-data output from a file name.
 */
package com.gs.ftt.processors.xml.service;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

public interface ILoadDataHandler {
    void generateLoadDataFile(String fileName)throws IOException, JAXBException;
}
