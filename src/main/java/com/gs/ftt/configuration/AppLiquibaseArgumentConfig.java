package com.gs.ftt.configuration;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Traduce el perfil y los argumentos del programa a argumentos del plugin de liquibase para Maven.
 */
@Component
public class AppLiquibaseArgumentConfig {

    /**
     * Keys are profiles or argument names. Map.of is immutable, and getArgument returns this same
     * map.
     */
    private static final Map<String, String> ARGUMENT = Map.of(
            "DBA", "-P init",
            "SCH", "-P load-schema",
            "SCENARIO", "-D test-scenario",
            "ROLLBACK_TAG_HU", "-D liquibase.rollbackTag",
            "ROLLBACK_COUNT", "-D liquibase.rollbackCount");

    public Map<String, String> getArgument() {
        return ARGUMENT;
    }
}
