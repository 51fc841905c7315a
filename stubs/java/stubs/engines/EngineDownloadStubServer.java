/*
 * Stand-in for the engine download host (https://cdn.example/engines/, which
 * com.dorvinex.moves.engine.EngineInstallService reads <eid>/<abi>/<engine>.zip from): a small HTTP
 * server on this machine that answers GET /engines/<path> with the file <folder>/<path>, or 404.
 *
 * In-process: EngineDownloadStubServer server = EngineDownloadStubServer.start(folder, 0);
 *             System.setProperty("engine.base.url", server.getEnginesUrl()); ... server.stop();
 */
package stubs.engines;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves files from a folder on loopback HTTP; start binds the port (0 picks a free one) and
 * registers handle, which maps the path after /engines/ onto the folder, answering 200 with its
 * file or an empty 404.
 */
public class EngineDownloadStubServer {

    private final HttpServer server;
    private final File folder;

    private EngineDownloadStubServer(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    public static EngineDownloadStubServer start(File folder, int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final EngineDownloadStubServer stub = new EngineDownloadStubServer(httpServer, folder);
        httpServer.createContext("/engines/", stub::handle);
        httpServer.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL standing in for https://cdn.example/engines/ (ends with a slash). */
    public String getEnginesUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/engines/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/engines/".length());
        File file = new File(folder, path);
        boolean found = file.isFile();
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(found ? 200 : 404, found ? file.length() : -1);
        if (found) {
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
        exchange.close();
    }
}
