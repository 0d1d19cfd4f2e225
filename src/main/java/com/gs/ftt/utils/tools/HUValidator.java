package com.gs.ftt.utils.tools;

import com.gs.ftt.configuration.BuildArgsConfig;
import com.gs.ftt.configuration.ConfigValues;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Clase encargada de validar si la HU (argumento TAG_HU) ya fue aplicada en la base de datos,
 * consultando con liquibase:tagExists si su tag existe.
 */
@Slf4j
@Component
public class HUValidator {

    private final CommandExecutor commandExecutor;
    private final BuildArgsConfig buildArgsConfig;

    public HUValidator(CommandExecutor commandExecutor, BuildArgsConfig buildArgsConfig) {
        this.commandExecutor = commandExecutor;
        this.buildArgsConfig = buildArgsConfig;
    }

    /**
     * Indica si el tag de la HU (ConfigValues.TAG) ya existe en la base de datos.
     *
     * @return true si el tag ya existe
     */
    public boolean tagExist() {
        String tag = ConfigValues.TAG;
        // If Maven fails, an exception propagates instead of false. False therefore means Maven
        // ran without reporting the tag.
        boolean exists = commandExecutor.runTagExist(buildArgsConfig.buildArgsParameter().toString(), tag);
        if (exists) {
            log.info("El tag [{}] ya existe en la base de datos, la HU ya fue procesada.", tag);
        } else {
            log.info("El tag [{}] no existe en la base de datos, la HU no ha sido procesada.", tag);
        }
        return exists;
    }
}
