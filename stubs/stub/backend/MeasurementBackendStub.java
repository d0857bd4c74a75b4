/*
 * Stand-in for the SDK's measurement backend, for the tests: an HTTPS server on 127.0.0.1 (a free
 * port) with a certificate made for this run by the JDK's keytool. GET /config answers the config
 * JSON set with setConfig (404 while none is set); POST /results/... keeps the request and answers
 * 200. clientSocketFactory() trusts this server's certificate only, for HttpsURLConnection.
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class MeasurementBackendStub implements AutoCloseable {

    private static final char[] PASSWORD = "stub-backend".toCharArray();
    private static KeyStore keyStore;

    /** One request the server took: its path, headers (names in lower case) and body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final SSLContext clientContext;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile String config;

    public MeasurementBackendStub() throws IOException, GeneralSecurityException {
        KeyStore store = keyStore();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/config", this::config);
        server.createContext("/results", this::results);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Base URL of the server, e.g. https://127.0.0.1:40123 */
    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public SSLSocketFactory clientSocketFactory() {
        return clientContext.getSocketFactory();
    }

    public void setConfig(String json) {
        config = json;
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void config(HttpExchange exchange) throws IOException {
        record(exchange);
        String json = config;
        if (json == null) {
            answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, "");
        } else {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            answer(exchange, HttpURLConnection.HTTP_OK, json);
        }
    }

    private void results(HttpExchange exchange) throws IOException {
        record(exchange);
        answer(exchange, "POST".equals(exchange.getRequestMethod()) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_BAD_METHOD, "{\"status\":\"ok\"}");
    }

    private void record(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), String.join(",", values)));
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), headers, body));
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A key pair and self-signed certificate for 127.0.0.1, made once per run. */
    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore == null) {
            File file = File.createTempFile("backend-stub", ".p12");
            file.delete();
            file.deleteOnExit();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            try {
                if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                    throw new IOException("keytool failed: " + new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, PASSWORD);
            }
            keyStore = store;
        }
        return keyStore;
    }
}
