/*
 * Stand-in for the IP echo service that tells the device its public address (api64.ipify.org in
 * the default config), for the tests: an HTTP server on 127.0.0.1 (a free port) whose every GET
 * answers, as plain text, the address the request came from.
 */
package stub.ipecho;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class IpEchoStub implements AutoCloseable {

    private final HttpServer server;

    public IpEchoStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::echo);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ip-echo-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** The lookup URL to put in the config, e.g. http://127.0.0.1:40123/?format=txt */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/?format=txt";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void echo(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
