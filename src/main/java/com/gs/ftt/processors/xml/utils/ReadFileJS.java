/*
 * Reads a whole MongoDB script file into a string, logging the path first.
 */
package com.gs.ftt.processors.xml.utils;

import com.gs.ftt.configuration.LiquibaseProcessingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

/**
 * Lectura de los archivos js con las sentencias de MongoDB.
 */
@Slf4j
public final class ReadFileJS {

    private ReadFileJS() {
    }

    public static String readFileJS(String path) {
        log.info("Se lee el archivo js {}", path);
        try {
            // Files.readString decodes as UTF-8; read failures are rethrown as
            // LiquibaseProcessingException with the path.
            return Files.readString(Paths.get(path));
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al leer el archivo js " + path, e);
        }
    }
}
