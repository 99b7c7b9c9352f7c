// Replacement for the ESC/POS library's TcpConnection, which is not served here: a socket to a
// network printer.
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.connection.DeviceConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection extends DeviceConnection {
    private final String address;
    private final int port;
    private final int timeout;
    private Socket socket;

    public TcpConnection(String address, int port) {
        this(address, port, 30000);
    }

    public TcpConnection(String address, int port, int timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public void connect() throws IOException {
        // Opens a new socket on every call, whereas the library's TcpConnection.connect returns
        // early when it is already connected.
        socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), timeout);
        outputStream = socket.getOutputStream();
    }

    @Override
    public void disconnect() throws IOException {
        socket.close();
    }
}
