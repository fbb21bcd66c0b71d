package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the program's servers: every host the code names (stubs/server/hosts, given to
 * the JVM as -Djdk.net.hosts.file) points at 127.0.0.1, where this one server answers HTTP on
 * port 80 and HTTPS on port 443, and hands each request to the handler registered for its Host
 * header and the longest registered prefix of its path; 404 when none is registered.
 *
 * At its start it makes a self-signed certificate for all those hosts with keytool in the folder
 * -Dserver.dir, and puts it into the trust store named by -Djavax.net.ssl.trustStore, before
 * anything in the JVM uses SSL.
 *
 * Adding a handler: {@code Server.route("api.newsfeed.example", "/news/list", exchange -> ...)}.
 */
public final class Server {

    private static final String PASSWORD = "changeit";

    /**
     * Robolectric loads this class once per sandbox, while the ports exist once per JVM: the
     * routes are kept where every sandbox finds them, in the JVM's system properties.
     */
    private static final String ROUTES = "stubs.server.routes";

    private Server() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static void start() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.get(ROUTES) != null)
                return;
            Map<String, HttpHandler> routes = new ConcurrentHashMap<>();
            try {
                SSLContext ssl = makeCertificate();
                ExecutorService executor = Executors.newCachedThreadPool(r -> {
                    Thread thread = new Thread(r, "stub-server");
                    thread.setDaemon(true);
                    return thread;
                });
                HttpHandler router = exchange -> dispatch(routes, exchange);
                HttpServer http = bind(HttpServer.create(), 80);
                HttpsServer https = bind(HttpsServer.create(), 443);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                for (HttpServer server : new HttpServer[] {http, https}) {
                    server.createContext("/", router);
                    server.setExecutor(executor);
                    server.start();
                }
            } catch (Exception e) {
                throw new IllegalStateException("stub server did not start", e);
            }
            properties.put(ROUTES, routes);
        }
    }

    /** Hands requests to host (no port) whose path starts with path to handler; replaces an earlier one. */
    public static void route(String host, String path, HttpHandler handler) {
        start();
        routes().put(host.toLowerCase() + path, handler);
    }

    /** Sends a whole reply. */
    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads the whole request body. */
    public static byte[] read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpHandler> routes() {
        return (Map<String, HttpHandler>) System.getProperties().get(ROUTES);
    }

    private static void dispatch(Map<String, HttpHandler> routes, HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
        String target = host + exchange.getRequestURI().getPath();
        String best = null;
        for (String key : routes.keySet())
            if (key.startsWith(host + "/") && target.startsWith(key) && (best == null || key.length() > best.length()))
                best = key;
        try {
            if (best == null)
                send(exchange, 404, "text/plain", "no handler for " + target);
            else
                routes.get(best).handle(exchange);
        } catch (Throwable e) {
            System.err.println("stub server: " + exchange.getRequestMethod() + " " + target + " failed");
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // the reply had begun already
            }
        } finally {
            exchange.close();
        }
    }

    /** Binds 127.0.0.1:port, waiting while another JVM on this machine holds it. */
    private static <S extends HttpServer> S bind(S server, int port) throws IOException, InterruptedException {
        for (int waited = 0; ; waited++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", port), 0);
                return server;
            } catch (BindException e) {
                if (waited == 600)
                    throw e;
                if (waited == 0)
                    System.err.println("stub server: port " + port + " is busy, waiting up to 10 minutes");
                Thread.sleep(1000);
            }
        }
    }

    /** Makes the certificate for every host, writes the trust store, and returns the server side's SSL context. */
    private static SSLContext makeCertificate() throws Exception {
        File dir = new File(System.getProperty("server.dir", "target/server"));
        dir.mkdirs();
        File keyStore = new File(dir, "server.p12");
        File trustStore = new File(System.getProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath()));
        String trustPassword = System.getProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        keyStore.delete();
        StringBuilder names = new StringBuilder("ip:127.0.0.1");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/server/hosts")))) {
            String[] fields = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < fields.length; i++)
                names.append(",dns:").append(fields[i]);
        }
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        for (String word : new String[] {"-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=stub server", "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-keypass", PASSWORD, "-keystore", keyStore.getPath(), "-ext", "SAN=" + names})
            command.add(word);
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed: " + output);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("server", keys.getCertificate("server"));
        trustStore.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, trustPassword.toCharArray());
        }

        // The JVM's first provider: inside a Robolectric sandbox that is Conscrypt. Started before
        // the first test (StartListener) it is the JDK's own TLS (SunJSSE), whose static tables
        // fail to initialise once Robolectric has put Conscrypt first: making an engine now
        // initialises them while the JDK's providers still come first.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        return ssl;
    }
}
