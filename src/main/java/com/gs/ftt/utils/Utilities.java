/*
 * Static helpers that add credentials to a MongoDB URL, read a file into a string, normalize a
 * path, and load the deployment execution list from a JSON file. IO failures are wrapped in
 * LiquibaseProcessingException together with the affected path.
 */
package com.gs.ftt.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.mongo.DeploymentExecutionDto;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Utilerias generales del programa.
 */
@Slf4j
public final class Utilities {

    private static final String MONGODB_PREFIX = "mongodb://";

    private Utilities() {
    }

    /**
     * Agrega usuario y password (si los hay) a la url de MongoDB.
     */
    public static String generateMongoDBUrl(String url, String username, String password) {
        // With a blank user or a URL without the prefix, the URL comes back unchanged even when a
        // password is given.
        if (username == null || username.isBlank() || !url.startsWith(MONGODB_PREFIX)) {
            return url;
        }
        return MONGODB_PREFIX + URLEncoder.encode(username, StandardCharsets.UTF_8) + ":"
                + URLEncoder.encode(password == null ? "" : password, StandardCharsets.UTF_8) + "@"
                + url.substring(MONGODB_PREFIX.length());
    }

    public static String getSqlContent(String path) {
        try {
            // Files.readString decodes the whole file as UTF-8, and a malformed byte sequence also
            // fails with an IOException.
            return Files.readString(Paths.get(path));
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al leer el archivo " + path, e);
        }
    }

    /**
     * Normaliza la ruta de un archivo de entrada.
     */
    public static String sanitizedPath(String path) {
        // Normalization is purely lexical: "a/./b/../c.xml" becomes "a/c.xml", but the path is not
        // made absolute and links are not resolved.
        return Paths.get(path).normalize().toString();
    }

    /**
     * Lee la lista de ejecuciones de despliegue del archivo INPUT_FILE.
     */
    public static List<DeploymentExecutionDto> getDeploymentExecutions() {
        // Checking for existence first gives a clearer message than the IO error that readValue
        // would raise.
        File file = new File(ConfigValues.PATH_INPUT_FILE_EXECUTION);
        if (!file.exists()) {
            throw new LiquibaseProcessingException("No existe el archivo " + ConfigValues.PATH_INPUT_FILE_EXECUTION);
        }
        try {
            // The parsed list is copied into an ArrayList so callers get a mutable list.
            return new ArrayList<>(new ObjectMapper().readValue(file, new TypeReference<List<DeploymentExecutionDto>>() { }));
        } catch (IOException e) {
            throw new LiquibaseProcessingException("Error al leer las ejecuciones de despliegue de " + file, e);
        }
    }
}
