package com.galvedex.printerlib.util;

public class BytesUtil {

    /**
     * Two uppercase hex digits per byte, each followed by a space: {0x1b, 0x40} gives "1B 40 ".
     */
    public static String byte2Hex(byte[] b) {
        StringBuilder hex = new StringBuilder();
        for (byte value : b) {
            hex.append(String.format("%02X ", value));
        }
        return hex.toString();
    }

    /**
     * Two uppercase hex digits per byte with nothing between: {0x1b, 0x40} gives "1B40".
     */
    public static String bytesToHex(byte[] b) {
        return byte2Hex(b).replace(" ", "");
    }
}
