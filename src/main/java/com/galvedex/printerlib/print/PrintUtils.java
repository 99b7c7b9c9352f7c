package com.galvedex.printerlib.print;

import com.galvedex.printerlib.util.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class PrintUtils {
    public static final String TAG = "IminPrintUtils_PrintUtils";
    // The SPI printer's device file
    public static String spiDevicePath = "/dev/spidev0.0";
    public static PrintUtils instance;

    public static synchronized PrintUtils getInstance() {
        if (instance == null) {
            instance = new PrintUtils();
        }
        return instance;
    }

    /**
     * Writes the bytes to the SPI printer's device file. A failure is only logged.
     */
    public void printSPISelfByte(byte[] data) {
        try (FileOutputStream out = new FileOutputStream(spiDevicePath, true)) {
            out.write(data);
            LogUtils.d(TAG, "printSPISelfByte ===》" + data.length);
        } catch (IOException e) {
            LogUtils.e(TAG, "printSPISelfByte ===》" + e.getMessage());
        }
    }
}
