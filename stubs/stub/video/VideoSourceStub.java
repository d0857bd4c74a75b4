/*
 * Stand-in for the video source that a DIRECT ("…-hosted") video config item names, for the tests:
 * an HTTP server on 127.0.0.1 (a free port) that makes, when it starts, a short WebM video (one
 * 320x240 VP8 track of blank key frames, which the device's decoder is to turn into pictures) and
 * serves it at /video.webm. Every other path answers 404.
 */
package stub.video;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class VideoSourceStub implements AutoCloseable {

    private static final int FRAME_BYTES = 1000;

    private final HttpServer server;
    private final byte[] video;

    /** A video of [frames] frames, [frameRate] a second. */
    public VideoSourceStub(int frameRate, int frames) throws IOException {
        video = webm(320, 240, frameRate, frames);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "video-source-stub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** The video's URL, e.g. http://127.0.0.1:40123/video.webm */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/video.webm";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/video.webm")) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "video/webm");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, video.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(video);
        }
    }

    private static byte[] webm(int width, int height, int frameRate, int frames) {
        ByteArrayOutputStream cluster = new ByteArrayOutputStream();
        write(cluster, element(0xE7, uint(0, 1)));
        for (int i = 0; i < frames; i++) {
            // A SimpleBlock: track 1, its time in the cluster and the key-frame flag, then the frame.
            ByteBuffer block = ByteBuffer.allocate(4 + FRAME_BYTES);
            block.put((byte) 0x81).putShort((short) (i * 1000 / frameRate)).put((byte) 0x80);
            write(cluster, element(0xA3, block.array()));
        }
        byte[] info = concat(element(0x2AD7B1, uint(1_000_000, 3)),
                element(0x4489, ByteBuffer.allocate(8).putDouble(frames * 1000.0 / frameRate).array()));
        byte[] track = concat(element(0xD7, uint(1, 1)), element(0x83, uint(1, 1)),
                element(0x86, "V_VP8".getBytes(StandardCharsets.US_ASCII)),
                element(0xE0, concat(element(0xB0, uint(width, 2)), element(0xBA, uint(height, 2)))));
        byte[] segment = concat(element(0x1549A966, info), element(0x1654AE6B, element(0xAE, track)),
                element(0x1F43B675, cluster.toByteArray()));
        return concat(element(0x1A45DFA3, element(0x4282, "webm".getBytes(StandardCharsets.US_ASCII))),
                element(0x18538067, segment));
    }

    /** An EBML element: its id as written, an eight-byte size and the body. */
    private static byte[] element(int id, byte[] body) {
        int idBytes = id > 0xFFFFFF ? 4 : id > 0xFFFF ? 3 : id > 0xFF ? 2 : 1;
        return concat(uint(id, idBytes), uint(0x0100_0000_0000_0000L | body.length, 8), body);
    }

    private static byte[] uint(long value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = bytes - 1; i >= 0; i--, value >>= 8) {
            out[i] = (byte) value;
        }
        return out;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            write(out, part);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
