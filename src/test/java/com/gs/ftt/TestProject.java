package com.gs.ftt;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.stubs.StandInBackend;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import de.bwaldvogel.mongo.MongoServer;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Carpeta de proyecto en la que corren las pruebas (el directorio de trabajo de surefire): cada prueba
 * la deja como recien clonada, con las propiedades de liquibase apuntando a un sustituto de MongoDB nuevo.
 */
public final class TestProject {

    /**
     * A relative path, so it resolves against the working directory, not against the project being
     * copied.
     */
    public static final Path RESOURCES = Paths.get("src", "main", "resources");
    public static final String DB_NAME = "appdb";

    /**
     * Shared by every test in the JVM and replaced on each reset, so tests using it cannot run in
     * parallel.
     */
    private static MongoServer server;
    private static String url;

    private TestProject() {
    }

    /**
     * Copia el pom y src/main/resources del proyecto y arranca un sustituto de MongoDB vacio.
     */
    public static void reset() throws IOException {
        // Shuts down the previous server so its port and data do not carry into the next test.
        if (server != null) {
            server.shutdownNow();
        }
        server = new MongoServer(new StandInBackend());
        // bind() with no address picks a free port, so the URL is rebuilt on every reset.
        InetSocketAddress address = server.bind();
        url = "mongodb://127.0.0.1:" + address.getPort() + "/" + DB_NAME;

        // The project.pom system property must be set; without it Paths.get throws
        // NullPointerException.
        Path project = Paths.get(System.getProperty("project.pom")).getParent();
        // The whole working src is removed first, so files a test leaves behind never reach the
        // next one.
        delete(Paths.get("src"));
        copyTree(project.resolve(RESOURCES), RESOURCES);
        Files.copy(project.resolve("pom.xml"), Paths.get("pom.xml"), StandardCopyOption.REPLACE_EXISTING);
        // Both property files are rewritten to point at this reset's server, with empty
        // credentials.
        for (String name : List.of("liquibase-init.properties", "liquibase-schema.properties")) {
            Files.writeString(RESOURCES.resolve("db").resolve(name), "url=" + url + "\nusername=\npassword=\n"
                    + "driver=liquibase.ext.mongodb.database.MongoClientDriver\n");
        }
        ConfigValues.initializeReprocessingEnabled(true);
    }

    /**
     * Copia un archivo de src/test/resources a una carpeta de src/main/resources de la prueba.
     */
    public static void copyInput(String testResource, String folder) throws IOException {
        // A missing resource yields null, and Files.copy then throws NullPointerException. The
        // target folder must already exist.
        try (InputStream input = TestProject.class.getResourceAsStream("/" + testResource)) {
            Files.copy(input, RESOURCES.resolve(folder).resolve(Paths.get(testResource).getFileName()),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Corre el programa como lo hace main, sin terminar la JVM.
     */
    public static void run(String... args) {
        // The context is closed after every run. Unlike main, this does not exit the JVM.
        ConfigurableApplicationContext context = LiquibaseLauncherApplication.start(args);
        context.close();
    }

    /**
     * Corre el programa esperando que se detenga; devuelve el mensaje que main muestra.
     */
    public static String runFailing(String... args) {
        try {
            run(args);
        } catch (RuntimeException e) {
            // Returns the root cause's message, the same text main prints.
            return LiquibaseLauncherApplication.rootMessage(e);
        }
        // Reached only when the run completes, which fails the test.
        throw new AssertionError("El programa no se detuvo");
    }

    public static MongoClient client() {
        // Opens a new client on every call; callers close it with try-with-resources.
        return MongoClients.create(url);
    }

    public static String read(String resourcePath) throws IOException {
        return Files.readString(RESOURCES.resolve(resourcePath));
    }

    private static void copyTree(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            paths.forEach(path -> {
                try {
                    // Going through toString lets target resolve a path taken from the source
                    // tree.
                    Path destination = target.resolve(source.relativize(path).toString());
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(destination);
                    } else {
                        Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                // Reverse order deletes children before their folders. A failed delete is ignored
                // silently.
                paths.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }
}
