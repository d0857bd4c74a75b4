/*
 * Stand-in for the UDP echo servers of the UDP job, for the tests: a socket on 127.0.0.1 (a free
 * port) that sends every packet back to its sender as many times as the packet's echo factor says
 * (bytes 12..15, big-endian; the UDP job writes its test id in bytes 0..7 and the sequence number
 * in bytes 8..11). Echoes are byte-for-byte copies.
 */
package stub.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class UdpEchoServerStub implements AutoCloseable {

    private final DatagramSocket socket;

    public UdpEchoServerStub() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        Thread thread = new Thread(this::serve, "udp-echo-stub");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[64 * 1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                int echoes = packet.getLength() >= 16 ? ByteBuffer.wrap(buffer, 12, 4).getInt() : 1;
                for (int i = 0; i < Math.max(1, echoes); i++) {
                    socket.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }
}
