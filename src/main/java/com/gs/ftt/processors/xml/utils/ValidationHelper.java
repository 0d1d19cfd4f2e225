/*
 * Shared checks; validateNotNull throws LiquibaseProcessingException naming the missing element
 * when the value is null.
 */
package com.gs.ftt.processors.xml.utils;

import com.gs.ftt.configuration.LiquibaseProcessingException;

/**
 * Validaciones comunes de los procesos.
 */
public final class ValidationHelper {

    private ValidationHelper() {
    }

    public static void validateNotNull(Object value, String name) {
        if (value == null) {
            throw new LiquibaseProcessingException("No se encontro el elemento " + name);
        }
    }
}
