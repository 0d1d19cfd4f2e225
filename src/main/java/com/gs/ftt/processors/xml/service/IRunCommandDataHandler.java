/*
 * Declares one operation that builds run-command output from a file name.
 */
package com.gs.ftt.processors.xml.service;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

public interface IRunCommandDataHandler {
    void generateRunCommandDataFile(String fileName)throws IOException, JAXBException;
}
