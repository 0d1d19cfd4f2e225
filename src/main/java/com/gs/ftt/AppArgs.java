/*
 * Reads the program's --KEY=VALUE arguments into one map with upper-cased keys and checks that the
 * arguments an action needs are there. The constructor fills the map when Spring creates the bean,
 * and every later lookup, the from-model flags and validate read that same map. setArgValue
 * changes it in place, so a value set there counts for any later validate call.
 */
package com.gs.ftt;

import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.constants.ConstantValidation;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.stereotype.Component;

/**
 * Argumentos de ejecucion recibidos como --LLAVE=VALOR.
 */
@Slf4j
@Component
public class AppArgs {

    /**
     * Maps each action name to the argument keys it needs. validate looks up the upper-cased
     * ACTION value, so an entry is found only when its key is in that form. Map.of rejects
     * duplicate keys when the class loads and takes at most ten pairs, so an eleventh action needs
     * Map.ofEntries.
     */
    private static final Map<String, Set<String>> ARGS_REQUIRED_BY_ACTION = Map.of(
            ConstantValidation.ACTION_MAJOR, ConstantValidation.ARGS_REQUIRED_MAJOR_ACTION,
            ConstantValidation.ACTION_FULL_MAJOR, ConstantValidation.ARGS_REQUIRED_FULL_MAJOR_ACTION,
            ConstantValidation.ACTION_PATCH, ConstantValidation.ARGS_REQUIRED_PATCH_ACTION,
            ConstantValidation.ACTION_FULL_PATCH, ConstantValidation.ARGS_REQUIRED_FULL_PATCH_ACTION,
            ConstantValidation.ACTION_LOAD_DATA, ConstantValidation.ARGS_REQUIRED_LOAD_DATA_ACTION,
            ConstantValidation.ACTION_FULL_LOAD_DATA, ConstantValidation.ARGS_REQUIRED_FULL_LOAD_DATA_ACTION,
            ConstantValidation.ACTION_LB_UPDATE, ConstantValidation.ARGS_REQUIRED_ACTION_LB_UPDATE,
            ConstantValidation.ACTION_LB_ROLLBACK, ConstantValidation.ARGS_REQUIRED_ACTION_LB_ROLLBACK,
            ConstantValidation.ACTION_SYNC, ConstantValidation.ARGS_REQUIRED_ACTION_SYNC,
            ConstantValidation.ACTION_SNAPSHOT, ConstantValidation.ARGS_REQUIRED_ACTION_SNAPSHOT);

    /**
     * Insertion order is kept, so the log line and getArgsValues list arguments in command-line
     * order. A repeated key keeps its last value but its first position.
     */
    private final Map<String, String> args = new LinkedHashMap<>();

    public AppArgs(ApplicationArguments applicationArguments) {
        for (String arg : applicationArguments.getSourceArgs()) {
            // Only the first '=' separates key from value, so the value may itself hold '=':
            // --URL=a=b gives key URL and value a=b.
            int separator = arg.indexOf('=');
            if (!arg.startsWith("--") || separator < 0) {
                throw new LiquibaseProcessingException("Argumento invalido: " + arg + ". Se espera --LLAVE=VALOR");
            }
            // The key is upper-cased with Locale.ROOT so --input_type and --INPUT_TYPE reach the
            // same entry. The value is kept as typed: --input_type=json stores INPUT_TYPE -> json.
            args.put(arg.substring(2, separator).toUpperCase(Locale.ROOT), arg.substring(separator + 1));
        }
        log.info("Argumentos recibidos: {}", args.keySet());
    }

    /**
     * Returns the map's live key set, not a copy, so removing from it also removes the argument.
     */
    public Set<String> getArgsValues() {
        return args.keySet();
    }

    /**
     * The lookup is exact and stored keys are upper case, so a lower-case key returns null.
     */
    public String getArgValue(String key) {
        return args.get(key);
    }

    /**
     * The key is stored as given, without upper-casing, so it matches only lookups that use the
     * same case.
     */
    public void setArgValue(String key, String value) {
        args.put(key, value);
    }

    /**
     * The data, index and schema checks all read the same single flag.
     */
    public boolean isDataTbsFromModel() {
        return isFromModel();
    }

    public boolean isIndexTbsFromModel() {
        return isFromModel();
    }

    public boolean isSchemaFromModel() {
        return isFromModel();
    }

    private boolean isFromModel() {
        String value = getArgValue(ConstantValidation.ARG_TBS_FROM_MODEL);
        // A missing flag is false. Otherwise the upper-cased value must be one of the
        // CONFIRMATION_YES values.
        return value != null && ConstantValidation.CONFIRMATION_YES.contains(value.toUpperCase(Locale.ROOT));
    }

    /**
     * Valida que el arquetipo configurado sea uno de los permitidos.
     */
    public void validateArquetipo(String archetype) {
        // Null is rejected before the set is searched. The match is case-sensitive, unlike the
        // action checks.
        if (archetype == null || !ConstantValidation.ARGS_ARCHETYPES.contains(archetype)) {
            throw new LiquibaseProcessingException("Arquetipo no valido: " + archetype
                    + ". Los permitidos son " + ConstantValidation.ARGS_ARCHETYPES);
        }
    }

    /**
     * Valida que esten presentes los argumentos requeridos por la accion.
     */
    public void validate() {
        String action = getArgValue(ConstantValidation.ARG_ACTION);
        if (action == null) {
            throw new LiquibaseProcessingException("Falta el argumento requerido ACTION");
        }
        // An action with no entry needs nothing, so validate then passes as long as ACTION is
        // present.
        Set<String> required = ARGS_REQUIRED_BY_ACTION.getOrDefault(action.toUpperCase(Locale.ROOT), Set.of());
        // MAJOR with a JS input type swaps in its own required set instead of the MAJOR one.
        if (ConstantValidation.ACTION_MAJOR.equalsIgnoreCase(action)
                && ConstantValidation.JS_TYPE.equalsIgnoreCase(getArgValue(ConstantValidation.ARG_INPUT_TYPE))) {
            required = ConstantValidation.ARGS_REQUIRED_ACTION_JS_MAJOR;
        }
        // Copying into a TreeSet lists the missing keys sorted in the error message and leaves the
        // constant sets unchanged.
        Set<String> missing = new TreeSet<>(required);
        // A blank value counts as missing, just like an absent one.
        missing.removeIf(arg -> getArgValue(arg) != null && !getArgValue(arg).isBlank());
        if (!missing.isEmpty()) {
            throw new LiquibaseProcessingException("Faltan argumentos requeridos para la accion " + action + ": " + missing);
        }
    }
}
