package com.galvedex.printerlib;

import com.galvedex.print.model.PrintJob;
import com.galvedex.print.worker.OutputChannel;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds what PrintThread works on: the connect type, the queue of jobs to print, the jobs that
 * wait for a reply, and the Bluetooth channel. The queues are shared between PrintThread and the
 * code that queues jobs.
 */
public class IminPrintUtils {
    // LogUtils logs only when this is 1
    public static int isOpenLog = 0;
    public static IminPrintUtils instance;

    public volatile int connectType = PrintConnectType.USB.getValue();
    public ConcurrentLinkedQueue<PrintJob> printQueue = new ConcurrentLinkedQueue<>();
    public ConcurrentLinkedQueue<PrintJob> replyQueue = new ConcurrentLinkedQueue<>();
    public volatile OutputChannel bluetoothChannel;

    public static synchronized IminPrintUtils getInstance() {
        if (instance == null) {
            instance = new IminPrintUtils();
        }
        return instance;
    }

    public OutputChannel getBluetoothChannel() {
        return bluetoothChannel;
    }

    public enum PrintConnectType {
        USB(0), BLUETOOTH(1), SPI(2);

        private final int value;

        PrintConnectType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
