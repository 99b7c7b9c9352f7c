// Replacement for the ESC/POS library's EscPosPrinter, which is not served here: turns formatted
// text ([L]/[C]/[R] line tags, <img> raster parts) into ESC/POS bytes on a connection.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.DeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EscPosPrinter {
    private static final byte[] INIT = {0x1B, 0x40};
    private static final byte[] CASH_DRAWER_KICK = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
    private final DeviceConnection connection;
    private final int printerDpi;
    private final float printerWidthMm;

    /**
     * printerNbrCharactersPerLine is ignored here; the library's EscPosPrinter uses it to lay text
     * out in columns of that many characters.
     */
    public EscPosPrinter(DeviceConnection connection, int printerDpi, float printerWidthMm,
                         int printerNbrCharactersPerLine) throws IOException {
        this.connection = connection;
        this.printerDpi = printerDpi;
        this.printerWidthMm = printerWidthMm;
        connection.connect();
    }

    /** The printable width in dots. */
    public int getPrinterWidthPx() {
        return Math.round(printerWidthMm * printerDpi / 25.4f);
    }

    public void printFormattedTextAndOpenCashBox(String text, int mmFeedPaper) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INIT);
        for (String line : text.split("\n")) {
            int align = 0;
            // Only the [L]/[C]/[R] line tags and <img> are handled; the library also parses tags
            // such as <b>, <u> and <font>, which here pass through as plain text.
            if (line.matches("^\\[[LCR]].*")) {
                align = "LCR".indexOf(line.charAt(1));
                line = line.substring(3);
            }
            out.write(new byte[]{0x1B, 0x61, (byte) align});
            int start;
            while ((start = line.indexOf("<img>")) >= 0) {
                int end = line.indexOf("</img>", start);
                out.write(line.substring(0, start).getBytes(StandardCharsets.ISO_8859_1));
                out.write(hexToBytes(line.substring(start + 5, end)));
                line = line.substring(end + 6);
            }
            out.write(line.getBytes(StandardCharsets.ISO_8859_1));
            out.write('\n');
        }
        // ESC J n feeds n dots, at most 255 at a time
        for (int dots = Math.round(mmFeedPaper * printerDpi / 25.4f); dots > 0; dots -= 255) {
            out.write(new byte[]{0x1B, 0x4A, (byte) Math.min(dots, 255)});
        }
        out.write(CASH_DRAWER_KICK);
        connection.write(out.toByteArray());
    }

    public void disconnectPrinter() throws IOException {
        connection.disconnect();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
