/*
 * Loads the liquibase properties file chosen by the PROFILE argument into one Properties object,
 * then takes the database name from the url property's connection string. Because AppArgs is a
 * constructor dependency, the arguments are parsed before this runs. A missing file only logs a
 * warning, so every property lookup then returns null.
 */
package com.gs.ftt;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.processors.xml.constants.ConstantsParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import com.mongodb.ConnectionString;
import org.springframework.stereotype.Component;

/**
 * Lee el archivo de propiedades de liquibase del perfil: liquibase-init.properties (DBA)
 * o liquibase-schema.properties (SCH).
 */
@Slf4j
@Component
public class LiquibaseProperties {

    /**
     * A relative path, so it is resolved against the working directory of the process.
     */
    private static final Path PROPERTIES_DIR = Paths.get("src", "main", "resources", "db");

    private final Properties properties = new Properties();

    public LiquibaseProperties(AppArgs appArgs) {
        String profile = appArgs.getArgValue("PROFILE");
        // Only PROFILE=DBA, in any case, picks the init file. Any other value, or no PROFILE at
        // all, uses the schema file.
        Path file = PROPERTIES_DIR.resolve("DBA".equalsIgnoreCase(profile)
                ? "liquibase-init.properties" : "liquibase-schema.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new LiquibaseProcessingException("Error al leer " + file, e);
            }
            log.info("Propiedades de liquibase leidas de {}", file);
        } else {
            log.warn("No se encontro el archivo de propiedades de liquibase {}", file);
        }
        String url = getLiquibaseProperty(ConstantsParser.LIQUIBASE_URL_PROP);
        if (url != null) {
            ConfigValues.initializeDbName(new ConnectionString(url).getDatabase());
        }
    }

    public String getLiquibaseProperty(String key) {
        return properties.getProperty(key);
    }
}
