/*
 * Tests resolve a folder by writing their key=value settings, one per line, into a new temporary
 * config file. That file, with a fresh statistics map, goes to
 * DockerUtils.resolveDockerEntityDependencies. Fixture content comes from UTF-8 files, written
 * with their parent folders created, and from a loopback HTTP server whose base URL tests pass on
 * as a registry or download address.
 */
package org.lorlerix.agent.utils.docker;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.config.FSAConfigurationManager;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helpers: fixture files, and a folder resolved as Main resolves it.
 */
public final class Fixtures {

    private Fixtures() {
    }

    public static List<DependencyInfo> resolve(TemporaryFolder tmp, File folder, String... settings) throws IOException {
        // The statistics map is thrown away; a test that needs it calls DockerUtils itself.
        return DockerUtils.resolveDockerEntityDependencies(config(tmp, settings), folder, new HashMap<>());
    }

    public static FSAConfigurationManager config(TemporaryFolder tmp, String... settings) throws IOException {
        File file = tmp.newFile();
        // An empty path makes write() target the new file itself.
        write(file, "", String.join("\n", settings));
        return new FSAConfigurationManager(file.getPath());
    }

    /**
     * Starts a server on 127.0.0.1 answering each path with the responder's text, or 404 for null.
     */
    public static HttpServer serve(Function<String, String> responder) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 keeps the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = responder.apply(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends a 404 with no body, while a 200 declares the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Closing the body ends the exchange, even when zero bytes are written.
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    public static String address(HttpServer server) {
        // The port is read back from the bound address because it was chosen at bind time.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static DependencyInfo find(Collection<DependencyInfo> deps, String name) {
        // Returns the first dependency whose group id matches, or null when none does.
        return deps.stream().filter(d -> name.equals(d.getGroupId())).findFirst().orElse(null);
    }

    public static void write(File folder, String path, String text) throws IOException {
        File file = path.isEmpty() ? folder : new File(folder, path);
        // Parent folders are created as needed; if that fails, the error surfaces in the write
        // below.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
