// Stand-in network printer: listens on a loopback address at port 9100, where PrintIp sends
// receipts, and keeps the bytes of each connection once the sender closes it.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetworkPrinter implements AutoCloseable {
    public static final int PORT = 9100;
    private final ServerSocket server;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    public NetworkPrinter(String address) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), PORT));
        Thread acceptor = new Thread(this::accept, "network-printer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> keep(socket));
                reader.setDaemon(true);
                reader.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void keep(Socket socket) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            in.transferTo(bytes);
        } catch (IOException e) {
            // keep what arrived before the connection broke
        }
        received.add(bytes.toByteArray());
    }

    /** The bytes of the next connection that closed, or null when none closes within timeoutMs. */
    public byte[] nextJob(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
