// Stand-in for Decimated's website (the maker's site, Decimated.SITE): only what this project calls.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a folder over HTTP on this machine: {@code GET /x} answers the folder's file {@code x} as it is (the query is
 * ignored), {@code GET /api/updates} answers the folder's {@code updates.json}; anything else is a 404. Each request
 * is printed as {@code [site] GET /path 200}. The site signs what it publishes: {@code GET /x.sig}, when the folder
 * has no {@code x.sig} of its own, answers the Ed25519 signature of {@code x} (base64) made with the site's key
 * ({@code site-private-key.txt} here; its public half is the class path's {@code /decimated-public-key.txt}).
 * Over HTTPS ({@code https} true) it answers with its own certificate for localhost, {@code site.p12} here (store
 * password {@code decimated}), which a client trusts through {@code -Djavax.net.ssl.trustStore}.
 */
public final class Site {
    private final Path folder;
    private final HttpServer server;

    public Site(Path folder, int port) throws IOException {
        this(folder, port, false);
    }

    public Site(Path folder, int port, boolean https) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        var address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (https) {
            var secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            server = secure;
        } else {
            server = HttpServer.create(address, 0);
        }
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
        Path signed = path.endsWith(".sig") && !Files.exists(file) ? file.resolveSibling(file.getFileName().toString().replaceFirst("\\.sig$", "")) : file;
        boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(folder) && Files.isRegularFile(signed);
        byte[] body = !found ? "{\"error\":\"not found\"}".getBytes() : signed == file ? Files.readAllBytes(file) : sign(Files.readAllBytes(signed));
        exchange.getResponseHeaders().set("Content-Type", found && !file.toString().endsWith(".json") ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        System.out.println("[site] " + exchange.getRequestMethod() + " " + path + " " + (found ? 200 : 404));
    }

    private static SSLContext tls() throws IOException {
        try (var store = Site.class.getResourceAsStream("site.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(store, "decimated".toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, "decimated".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] sign(byte[] data) throws IOException {
        try (var key = Site.class.getResourceAsStream("site-private-key.txt")) {
            PrivateKey privateKey = KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(new String(key.readAllBytes()).trim())));
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(privateKey);
            signature.update(data);
            return Base64.getEncoder().encode(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3 || args.length == 3 && !args[2].equals("https")) {
            System.err.println("usage: Site <folder> <port> [https]");
            System.exit(2);
        }
        boolean https = args.length == 3;
        Site site = new Site(Path.of(args[0]), Integer.parseInt(args[1]), https);
        System.out.println("[site] serving " + site.folder + " on " + (https ? "https" : "http") + "://localhost:" + site.port());
        Thread.currentThread().join();
    }
}
