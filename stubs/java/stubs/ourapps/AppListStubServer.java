/*
 * Stand-in for the config host of the "our apps" list (https://assets.example/config/, which
 * com.dorvinex.common.ui.ourapps.EventFragment reads): a small HTTP server on this machine that
 * answers config/apps.json with an app list in the shape EventFragment parses (a JSON array of
 * {"name", "sub", "pkg", "act"}); the icons (config/<package>.png) answer 404, so rows show no icon.
 *
 * In-process: AppListStubServer server = AppListStubServer.start(0);
 *             System.setProperty("ourapps.config.root", server.getConfigRootUrl()); ... server.stop();
 */
package stubs.ourapps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves every request under /config/ from one handler bound to the loopback address: only the
 * exact path /config/apps.json returns the fixed list as JSON and bumps the request counter, while
 * any other path gets 404 with no body, sent with length -1.
 */
public class AppListStubServer {

    /** The list served: two apps of the same maker. */
    private static final String APPS = "["
            + "{\"name\":\"Chess Analysis\",\"sub\":\"Analyse your games\",\"pkg\":\"com.dorvinex.analysis\",\"act\":\"com.dorvinex.analysis.ui.MainActivity\"},"
            + "{\"name\":\"Chess Puzzles\",\"sub\":\"A puzzle every day\",\"pkg\":\"com.dorvinex.puzzles\",\"act\":\"com.dorvinex.puzzles.ui.MainActivity\"}"
            + "]";

    private final HttpServer server;
    private volatile int listRequests;

    private AppListStubServer(HttpServer server) {
        this.server = server;
    }

    public static AppListStubServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final AppListStubServer stub = new AppListStubServer(httpServer);
        httpServer.createContext("/config/", stub::handle);
        httpServer.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The URL standing in for https://assets.example/config/ (ends with a slash). */
    public String getConfigRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config/";
    }

    /** How many times apps.json was asked for. */
    public int getListRequests() {
        return listRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        int status = 200;
        if (path.equals("/config/apps.json")) {
            listRequests++;
            body = APPS.getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else {
            status = 404;
            body = new byte[0];
            type = "text/plain";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
