/*
 * Stand-in launcher, not part of the app: starts on this machine every stand-in of stubs/ for the
 * outside servers that the app calls at fixed addresses. One HTTPS server (port 443, with the
 * certificate that stubs/certs makes for all the host names of stubs/hosts) and one plain HTTP
 * server (port 8080, for http playlists) hand each request to the stand-in of its Host header.
 * The app's JVM reaches them with -Djdk.net.hosts.file=stubs/hosts and trusts the certificate with
 * -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 (see README).
 *
 *   java -cp target/stubs/classes:<bcprov.jar> stubs.Stubs [data folder] [work folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Stubs {
    public static final int HTTPS_PORT = Integer.getInteger("stubs.https", 443);
    public static final int HTTP_PORT = Integer.getInteger("stubs.http", 8080);
    static final char[] PASSWORD = "changeit".toCharArray();

    private static final Map<String, HttpHandler> HOSTS = new LinkedHashMap<>();
    private static boolean started;

    /** Starts both servers once; data holds the stand-ins' data files, work their generated files. */
    public static synchronized void start(Path data, Path work) throws Exception {
        if (started) return;
        Files.createDirectories(work);
        register(data, work);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("keystore.p12"))) { ks.load(in, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 50);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/", Stubs::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        started = true;
    }

    /** Each stand-in with the host names it answers for. */
    private static void register(Path data, Path work) throws Exception {
        IptvProvider.register(data, work);
        AccountSite.register(data, work);
        Relay.register(data, work);
        Wikimedia.register(data, work);
        SubtitleService.register(data, work);
        SportsProxy.register(data, work);
    }

    static void host(HttpHandler handler, String... names) {
        for (String name : names) HOSTS.put(name, handler);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            HttpHandler handler = HOSTS.get(host);
            if (handler == null) send(ex, 404, "text/plain", "no stand-in for " + host);
            else handler.handle(ex);
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // Helpers shared by the stand-ins.

    public static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    public static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/data");
        Path work = Path.of(args.length > 1 ? args[1] : "target/stubs");
        start(data, work);
        System.out.println("stand-ins: https://127.0.0.1:" + HTTPS_PORT + " and http://127.0.0.1:" + HTTP_PORT
            + " for " + String.join(", ", HOSTS.keySet()));
    }
}
