// Replacement for the ESC/POS library's connection base, which is not served here: a stream to a
// printer that EscPosPrinter connects, writes to and closes.
package com.dantsu.escposprinter.connection;

import java.io.IOException;
import java.io.OutputStream;

public abstract class DeviceConnection {
    protected OutputStream outputStream;

    /** Opens the stream to the printer; a failure throws. */
    public abstract void connect() throws IOException;

    public void write(byte[] bytes) throws IOException {
        outputStream.write(bytes);
        outputStream.flush();
    }

    public abstract void disconnect() throws IOException;
}
