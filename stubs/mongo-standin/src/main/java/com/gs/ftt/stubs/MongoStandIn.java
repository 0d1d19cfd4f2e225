// Stand-in for a MongoDB server used for local runs and tests (not a product part).
// Starts an in-memory MongoDB wire-protocol server (mongo-java-server) on 127.0.0.1 and keeps
// it running until the process is killed. Port: first argument, else -Dmongo.port, else 27017.
package com.gs.ftt.stubs;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import de.bwaldvogel.mongo.MongoServer;

public final class MongoStandIn {

    private MongoStandIn() {
    }

    public static void main(String[] args) throws InterruptedException {
        String host = System.getProperty("mongo.host", "127.0.0.1");
        // The port is a bare first argument, not mongod's --port option; a non-number throws.
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("mongo.port", "27017"));

        MongoServer server = new MongoServer(new StandInBackend());
        server.bind(host, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        say("Sustituto de MongoDB (en memoria) escuchando en mongodb://" + host + ":" + port);

        Thread.currentThread().join();
    }

    /**
     * Our own messages go straight to standard output: under exec:java the library's SLF4J
     * logging goes through Maven's logger, which -q silences.
     */
    static void say(String message) {
        System.out.println(LocalTime.now().truncatedTo(ChronoUnit.MILLIS) + " [mongo-standin] " + message);
        System.out.flush();
    }
}
