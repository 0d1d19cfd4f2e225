package com.gs.ftt.utils.tools;

import com.gs.ftt.configuration.LiquibaseProcessingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Clase encargada de ejecutar procesos externos: los goals del plugin de Maven de Liquibase
 * (update, tagExists, rollback) en la carpeta del proyecto y los scripts generados por el snapshot.
 * La salida de cada proceso se muestra en el log linea por linea y se interpreta para obtener
 * los changesets aplicados o reversados y la existencia de un tag.
 */
@Slf4j
@Component
public class CommandExecutor {

    /**
     * These markers are matched as plain substrings of Maven output, so a change in Liquibase's
     * wording stops changesets from being detected.
     */
    private static final String RAN_SUCCESSFULLY = " ran successfully";
    private static final String CHANGESET = "ChangeSet ";
    private static final String ROLLING_BACK = "Rolling Back Changeset:";
    /**
     * Trailing output lines shown in a failure message when no error lines were found.
     */
    private static final int MAX_TAIL_LINES = 20;

    /**
     * Ejecuta {@code mvn liquibase:update} con los argumentos recibidos.
     *
     * @param args argumentos del comando, por ejemplo {@code -P load-schema -D test-scenario=HU1}
     * @return las lineas de la salida que reportan un changeset aplicado, en el orden en que se aplicaron
     * @throws LiquibaseProcessingException si Maven termina con un codigo de salida distinto de cero
     */
    public Set<String> runUpdateCatchErrors(String args) {
        List<String> lines = runMaven("liquibase:update", args);
        Set<String> changesets = changesetsRan(lines);
        log.info("Changesets aplicados por liquibase:update=[{}]", changesets.size());
        return changesets;
    }

    /**
     * Ejecuta {@code mvn liquibase:tagExists} para saber si el tag existe en la base de datos.
     *
     * @param args argumentos del comando, por ejemplo {@code -P load-schema -D test-scenario=schema}
     * @param tag  tag a buscar
     * @return true si el tag ya existe en la base de datos
     * @throws LiquibaseProcessingException si Maven termina con un codigo de salida distinto de cero
     */
    public boolean runTagExist(String args, String tag) {
        // The tag travels as one -D token. Because runMaven splits on whitespace, a tag containing
        // spaces would break into separate arguments.
        List<String> lines = runMaven("liquibase:tagExists", args + " -D liquibase.tag=" + tag);
        boolean exists = tagExists(lines, tag);
        log.info("Resultado de liquibase:tagExists para el tag [{}]: {}", tag, exists ? "existe" : "no existe");
        return exists;
    }

    /**
     * Ejecuta {@code mvn liquibase:rollback}; los argumentos ya incluyen {@code -D liquibase.rollbackTag=X}.
     *
     * @param args argumentos del comando
     * @return las lineas que reportan un changeset reversado, desde {@code Rolling Back Changeset:}
     * @throws LiquibaseProcessingException si Maven termina con un codigo de salida distinto de cero,
     *                                      por ejemplo cuando el tag no existe en la base de datos
     */
    public Set<String> runRollback(String args) {
        List<String> lines = runMaven("liquibase:rollback", args);
        Set<String> changesets = changesetsRolledBack(lines);
        log.info("Changesets reversados por liquibase:rollback=[{}]", changesets.size());
        return changesets;
    }

    /**
     * Ejecuta un script generado: {@code .sh} con bash y {@code .bat} con {@code cmd /c}.
     *
     * @param script ruta del script
     * @throws LiquibaseProcessingException si el script termina con un codigo de salida distinto de cero
     */
    public void runScript(Path script) {
        String scriptPath = script.toAbsolutePath().toString();
        // getFileName is null for a root path. The empty name then falls through to the OS default
        // below.
        String name = script.getFileName() == null ? "" : script.getFileName().toString().toLowerCase(Locale.ROOT);
        List<String> command;
        // .bat and .cmd always run through cmd and .sh always through bash. Any other extension
        // uses cmd on Windows and bash elsewhere.
        if (name.endsWith(".bat") || name.endsWith(".cmd") || (!name.endsWith(".sh") && isWindows())) {
            command = List.of("cmd", "/c", scriptPath);
        } else {
            command = List.of("bash", scriptPath);
        }
        ProcessResult result = run(command);
        if (result.exitCode() != 0) {
            throw new LiquibaseProcessingException(failureMessage(command, result));
        }
        log.info("El script {} termino correctamente.", scriptPath);
    }

    /**
     * Lineas de la salida de {@code liquibase:update} que reportan un changeset aplicado
     * ({@code [INFO] ChangeSet <archivo>::<id>::<autor> ran successfully in Nms}), sin repetir y en orden.
     *
     * @param lines lineas de la salida de Maven
     * @return lineas con la forma {@code [INFO] ChangeSet ... ran successfully ...}
     */
    static Set<String> changesetsRan(List<String> lines) {
        // Whatever precedes "ChangeSet " is dropped and "[INFO] " is re-added, so lines that
        // differ only in their prefix collapse in the set. The "in Nms" suffix stays, so the same
        // changeset with different timings is kept twice. Insertion order is preserved.
        return lines.stream()
                .filter(line -> line.contains(CHANGESET) && line.contains(RAN_SUCCESSFULLY))
                .map(line -> "[INFO] " + line.substring(line.indexOf(CHANGESET)).trim())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Indica si la salida de {@code liquibase:tagExists} reporta que el tag ya existe.
     *
     * @param lines lineas de la salida de Maven
     * @param tag   tag consultado
     * @return true si alguna linea contiene {@code The tag '<tag>' already exists}
     */
    static boolean tagExists(List<String> lines, String tag) {
        // Only this exact phrase counts. Any other output, including none at all, yields false.
        String message = "The tag '" + tag + "' already exists";
        return lines.stream().anyMatch(line -> line.contains(message));
    }

    /**
     * Lineas de la salida de {@code liquibase:rollback} que reportan un changeset reversado, sin repetir y en orden.
     *
     * @param lines lineas de la salida de Maven
     * @return lineas desde {@code Rolling Back Changeset: <archivo>::<id>::<autor>}
     */
    static Set<String> changesetsRolledBack(List<String> lines) {
        // Text before the marker is discarded, so duplicates are detected on the changeset id part
        // only.
        return lines.stream()
                .filter(line -> line.contains(ROLLING_BACK))
                .map(line -> line.substring(line.indexOf(ROLLING_BACK)).trim())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Lineas de error de la salida ({@code [ERROR]} o {@code ERROR:}).
     *
     * @param lines lineas de la salida
     * @return las lineas de error, en orden
     */
    static List<String> errorLines(List<String> lines) {
        // Substring match, so any line mentioning either marker anywhere is treated as an error.
        return lines.stream()
                .filter(line -> line.contains("[ERROR]") || line.contains("ERROR:"))
                .collect(Collectors.toList());
    }

    /**
     * Ejecuta un goal de Maven en modo batch y devuelve su salida; falla si el codigo de salida no es cero.
     */
    private List<String> runMaven(String goal, String args) {
        List<String> command = new ArrayList<>();
        command.add(isWindows() ? "mvn.cmd" : "mvn");
        // Batch mode keeps Maven non-interactive, so it cannot wait on a prompt.
        command.add("-B");
        command.add(goal);
        if (args != null && !args.isBlank()) {
            // Arguments are split on whitespace without any quoting, so no single value may
            // contain spaces.
            Arrays.stream(args.trim().split("\\s+")).forEach(command::add);
        }
        ProcessResult result = run(command);
        if (result.exitCode() != 0) {
            throw new LiquibaseProcessingException(failureMessage(command, result));
        }
        return result.lines();
    }

    /**
     * Ejecuta un proceso en la carpeta del proyecto, con la salida de error unida a la salida estandar,
     * mostrando cada linea en el log a medida que se lee.
     */
    private ProcessResult run(List<String> command) {
        String commandLine = String.join(" ", command);
        log.info("Ejecutando comando: {}", commandLine);
        // Maven runs in user.dir, so the project pom must be there. Merging stderr puts error text
        // into the parsed lines and into failure messages.
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(new File(System.getProperty("user.dir")))
                .redirectErrorStream(true);
        List<String> lines = new ArrayList<>();
        try {
            Process process = builder.start();
            // Closing stdin lets a child that reads input see EOF instead of blocking.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                // Output is drained fully before waitFor. Waiting first could block forever once
                // the pipe buffer fills. The whole output is kept in memory.
                while ((line = reader.readLine()) != null) {
                    log.info("{}", line);
                    lines.add(line);
                }
            }
            int exitCode = process.waitFor();
            log.info("El comando [{}] termino con codigo de salida {}", commandLine, exitCode);
            return new ProcessResult(exitCode, lines);
        } catch (IOException e) {
            throw new LiquibaseProcessingException("No fue posible ejecutar el comando [" + commandLine + "]. " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new LiquibaseProcessingException("Se interrumpio la ejecucion del comando [" + commandLine + "].", e);
        }
    }

    /**
     * Mensaje de error con las lineas de error vistas; si no hay, con las ultimas lineas de la salida.
     */
    private static String failureMessage(List<String> command, ProcessResult result) {
        List<String> errors = errorLines(result.lines());
        List<String> detail = errors.isEmpty()
                ? result.lines().subList(Math.max(0, result.lines().size() - MAX_TAIL_LINES), result.lines().size())
                : errors;
        return "El comando [" + String.join(" ", command) + "] termino con codigo de salida " + result.exitCode()
                + ". Errores:" + System.lineSeparator() + String.join(System.lineSeparator(), detail);
    }

    private static boolean isWindows() {
        // Any os.name containing "win" counts as Windows. A missing property counts as not
        // Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Resultado de un proceso: codigo de salida y lineas de su salida.
     */
    private record ProcessResult(int exitCode, List<String> lines) {
    }
}
