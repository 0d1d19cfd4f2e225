/*
 * Unchecked exception thrown for bad arguments, configuration and database errors; main reports
 * its deepest cause's message.
 */
package com.gs.ftt.configuration;

public class LiquibaseProcessingException extends RuntimeException {

    public LiquibaseProcessingException(String message) {
        super(message);
    }

    public LiquibaseProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public LiquibaseProcessingException(Throwable cause) {
        super(cause);
    }
}
