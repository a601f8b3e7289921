package com.solritec.itemdatabase;

import com.solritec.itemdatabase.data.DatabaseManager;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The catalog web API for tests: on the address that itemdatabase.api names, it answers what a test
 * set for a path, or else serves the catalog stand-in's files (stubs/catalog).
 */
public final class CatalogServer {
    private static final Map<String, Object[]> ANSWERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        // Repeat calls keep the first server, so any test class may call start.
        if (server != null) return;
        URI api = URI.create(System.getProperty("itemdatabase.api"));
        Path catalog = Path.of(System.getProperty("catalog.dir"));
        // Binds only the loopback address and takes just the port from itemdatabase.api, so that
        // property must name one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Object[] answer = ANSWERS.get(path);
            Path file = catalog.resolve(path.substring(1)).normalize();
            // A set answer wins even over an existing file; a path with neither is a 404.
            int status = answer != null ? (int) answer[0] : Files.isRegularFile(file) ? 200 : 404;
            byte[] body = answer != null ? ((String) answer[1]).getBytes(StandardCharsets.UTF_8)
                    : status == 200 ? Files.readAllBytes(file) : new byte[0];
            // -1 tells HttpServer there is no body; 0 would mean a chunked one.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Answers the path with this status and body until reset. */
    public static void answer(String path, int status, String body) {
        ANSWERS.put(path, new Object[] {status, body});
    }

    /** Back to the catalog stand-in's files, loaded into DatabaseManager. */
    public static void loadCatalog() throws Exception {
        start();
        // Cleared before the preload so it reads the files, not a test's answers; a preload slower
        // than 15 seconds throws and fails the caller.
        ANSWERS.clear();
        DatabaseManager.preloadDatabase().get(15, TimeUnit.SECONDS);
    }

    private CatalogServer() {}
}
