/*
 * Starts the Spring Boot application without Mongo auto-configuration, then picks one
 * IActionHandler bean by name from the ACTION and INPUT_TYPE arguments and runs it. main closes
 * the context when run returns. Any runtime failure is reduced to the message of its deepest
 * cause, logged, and ends the process with status 1.
 */
package com.gs.ftt;

import com.gs.ftt.processors.xml.constants.ConstantsParser;
import com.gs.ftt.service.IActionHandler;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Punto de entrada: ejecuta el IActionHandler que corresponde a los argumentos ACTION e INPUT_TYPE.
 * Ejemplo: --ACTION=SYNC_DB --INPUT_TYPE=JSON ejecuta el bean SyncDbJsonActionHandler.
 */
@Slf4j
@SpringBootApplication(exclude = MongoAutoConfiguration.class)
public class LiquibaseLauncherApplication implements CommandLineRunner {

    private final ApplicationContext context;
    private final AppArgs appArgs;

    public LiquibaseLauncherApplication(ApplicationContext context, AppArgs appArgs) {
        this.context = context;
        this.appArgs = appArgs;
    }

    public static void main(String[] args) {
        try {
            // Closing the context after the runner finishes shuts down its beans before main
            // returns.
            start(args).close();
        } catch (RuntimeException e) {
            // Spring Boot wraps a runner's exception in its own IllegalStateException, so the
            // message is taken from the deepest cause instead.
            log.error("Error: {}", rootMessage(e));
            System.exit(1);
        }
    }

    /**
     * Mensaje de la causa original de un error, el que se muestra al usuario.
     */
    public static String rootMessage(Throwable error) {
        // Follows getCause to the last link, which can be the error itself. The returned message
        // may be null.
        Throwable cause = error;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause.getMessage();
    }

    public static ConfigurableApplicationContext start(String... args) {
        return SpringApplication.run(LiquibaseLauncherApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        // Builds the bean name from the non-blank arguments: each is lower-cased, split on '_',
        // and each word is capitalized. For example, ACTION=SYNC_DB and INPUT_TYPE=JSON give Sync,
        // Db, Json, joined and followed by the CTX_ACTION_HANDLER suffix. A leading or doubled
        // underscore gives an empty word, on which charAt(0) throws.
        String handlerName = Arrays.stream(new String[] {appArgs.getArgValue("ACTION"), appArgs.getArgValue("INPUT_TYPE")})
                .filter(value -> value != null && !value.isBlank())
                .flatMap(value -> Arrays.stream(value.toLowerCase(Locale.ROOT).split("_")))
                .map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(Collectors.joining("", "", ConstantsParser.CTX_ACTION_HANDLER));
        IActionHandler handler;
        try {
            // Looks up the bean by both name and type. An unknown name becomes an error that
            // quotes the arguments as the user typed them.
            handler = context.getBean(handlerName, IActionHandler.class);
        } catch (NoSuchBeanDefinitionException e) {
            // INPUT_TYPE is added to the message only when it was given.
            throw new IllegalArgumentException("Accion no soportada: ACTION=" + appArgs.getArgValue("ACTION")
                    + Optional.ofNullable(appArgs.getArgValue("INPUT_TYPE")).map(type -> ", INPUT_TYPE=" + type).orElse(""));
        }
        log.info("Se ejecuta {}", handlerName);
        handler.exec();
    }
}
