// Stand-in for Decimated's website (the maker's site, Decimated.SITE): only what this project calls.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves a folder over HTTP on this machine: {@code GET /x} answers the folder's file {@code x} as it is (the query is
 * ignored), {@code GET /api/updates} answers the folder's {@code updates.json}; anything else is a 404. Each request
 * is printed as {@code [site] GET /path 200}.
 */
public final class Site {
    private final Path folder;
    private final HttpServer server;

    public Site(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.equals("/api/updates") ? "updates.json" : path.substring(1)).normalize();
        boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(folder) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "{\"error\":\"not found\"}".getBytes();
        exchange.getResponseHeaders().set("Content-Type", found && !file.toString().endsWith(".json") ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("[site] " + exchange.getRequestMethod() + " " + path + " " + (found ? 200 : 404));
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Site <folder> <port>");
            System.exit(2);
        }
        Site site = new Site(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("[site] serving " + site.folder + " on http://localhost:" + site.port());
        Thread.currentThread().join();
    }
}
