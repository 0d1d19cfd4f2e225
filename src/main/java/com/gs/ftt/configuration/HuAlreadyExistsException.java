/*
 * Unchecked exception whose three constructors pass a message, a cause, or both straight to
 * RuntimeException, so throwers need not declare it.
 */
package com.gs.ftt.configuration;

public class HuAlreadyExistsException extends RuntimeException{

    public HuAlreadyExistsException(String message) {
        super(message);
    }

    public HuAlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    public HuAlreadyExistsException(Throwable cause) {
        super(cause);
    }
}
