/*
 * Stand-in for a speed test server, for the start command and the tests: a small HTTP server on
 * 127.0.0.1 (a free port) with the three endpoints the app's probes use. GET /ping answers "pong";
 * GET /download?bytes=n streams n bytes; POST /upload reads and drops the body and answers the
 * byte count. Both transfers are paced to a fixed rate so a test gives finite, steady speeds.
 */
package stub.speedtest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class SpeedTestServerStub implements AutoCloseable {

    private static final int CHUNK = 16 * 1024;

    private final HttpServer server;
    private final long downloadBitsPerSecond;
    private final long uploadBitsPerSecond;

    public SpeedTestServerStub(long downloadBitsPerSecond, long uploadBitsPerSecond) throws IOException {
        this.downloadBitsPerSecond = downloadBitsPerSecond;
        this.uploadBitsPerSecond = uploadBitsPerSecond;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/ping", this::ping);
        server.createContext("/download", this::download);
        server.createContext("/upload", this::upload);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "speed-test-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Base URL of the server, e.g. http://127.0.0.1:40123 */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void ping(HttpExchange exchange) throws IOException {
        byte[] body = "pong".getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        long bytes = 1024 * 1024;
        String query = exchange.getRequestURI().getQuery();
        if (query != null && query.startsWith("bytes=")) {
            bytes = Long.parseLong(query.substring("bytes=".length()));
        }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes);
        byte[] chunk = new byte[CHUNK];
        long started = System.nanoTime();
        long sent = 0;
        try (OutputStream out = exchange.getResponseBody()) {
            while (sent < bytes) {
                int n = (int) Math.min(chunk.length, bytes - sent);
                out.write(chunk, 0, n);
                sent += n;
                pace(started, sent, downloadBitsPerSecond);
            }
        } catch (IOException closedByClient) {
            // the probe stops reading once its time is up
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] buffer = new byte[CHUNK];
        long started = System.nanoTime();
        long received = 0;
        try (InputStream in = exchange.getRequestBody()) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                received += n;
                pace(started, received, uploadBitsPerSecond);
            }
        }
        byte[] body = Long.toString(received).getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sleeps until moving this many bytes at the given rate would have taken as long. */
    private static void pace(long startedNanos, long bytes, long bitsPerSecond) {
        long dueNanos = startedNanos + bytes * 8L * 1_000_000_000L / bitsPerSecond;
        long wait = dueNanos - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
