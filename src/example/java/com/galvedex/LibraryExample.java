/*
 * Runs the printer library end to end under Robolectric, with a simulated USB printer, an
 * in-memory Bluetooth stream and a temporary SPI device file. One PrintThread, submitted to the
 * shared pool, takes PrintJobs from IminPrintUtils.printQueue, and the example changes connectType
 * and the device state between jobs to steer it. Each step waits on the printer's bytes, on the
 * callbacks queue or on the queue emptying, because the worker runs on its own thread. stop must
 * come last: it ends the worker's loop, quits its Looper and shuts the pool down.
 */
package com.galvedex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.galvedex.print.device.DeviceConfig;
import com.galvedex.print.model.PrintJob;
import com.galvedex.print.status.PrinterStatusManager;
import com.galvedex.print.worker.ExecutorServiceManager;
import com.galvedex.print.worker.OutputChannel;
import com.galvedex.print.worker.PrintConfig;
import com.galvedex.print.worker.PrintThread;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The printer library as its user drives it, on Android under Robolectric: a print worker with
 * jobs for a USB, a Bluetooth and an SPI printer, the hex logs, and the printer status. Run it with
 * the README's library command.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Filled by callback on the worker's thread and drained by run with a 5 second poll, so each
     * read waits for the job behind it and prints null if no callback comes.
     */
    static final BlockingQueue<String> callbacks = new LinkedBlockingQueue<>();

    /**
     * Steps depend on their order: each one builds on the connect type, queues and device state
     * left by the one before.
     */
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout so the library's logging shows beside the
        // example's lines.
        ShadowLog.stream = System.out;
        IminPrintUtils.isOpenLog = 1;
        PrintConfig.saveLogFlag = 1;
        // The log folder also gets the SPI device file, so the log listing below filters on .log.
        File logs = Files.createTempDirectory("printer-logs").toFile();
        LogUtils.logDateFile = logs.getPath() + "/";
        IminPrintUtils iminPrintUtils = IminPrintUtils.getInstance();

        // addUsbPrinter must run first so UsbManager lists a printer-class device for open to
        // claim.
        System.out.println("== USB printer opened: " + DeviceConfig.getInstance().open(addUsbPrinter()));
        // Taken from the connection open just stored; readNBytes on it blocks until the worker's
        // bulk transfer arrives, so it also serves as the wait.
        InputStream usb = shadowOf(DeviceConfig.getInstance().connection).getOutgoingDataStream();
        // Submitted only after the printer is open; stop later finds this worker by its pool
        // thread's name.
        PrintThread worker = new PrintThread();
        ExecutorServiceManager.getInstance().submit(worker);

        // 25 bytes: the two bytes ESC @ and the 23 characters of the line, so the read below waits
        // for exactly 25.
        byte[] receipt = "\u001b@Table 4  2 x Tea  5.00\n".getBytes(StandardCharsets.US_ASCII);
        iminPrintUtils.printQueue.offer(new PrintJob(receipt, "usb receipt", true, LibraryExample::callback, null));
        System.out.println("== USB direct job, printer got: " + BytesUtil.bytesToHex(usb.readNBytes(receipt.length)));
        System.out.println("   callback: " + callbacks.poll(5, TimeUnit.SECONDS));

        Handler reply = new Handler(Looper.getMainLooper());
        byte[] first = {0x1b, 0x40, 'A', '\n'};
        byte[] second = {0x1b, 0x40, 'B', '\n'};
        // The first job carries a reply handler and the second queues right behind it, showing the
        // second held back while the first waits for its reply.
        iminPrintUtils.printQueue.offer(new PrintJob(first, "waits for a reply", false, LibraryExample::callback, reply));
        iminPrintUtils.printQueue.offer(new PrintJob(second, "after the reply", false, null, null));
        System.out.println("== USB job with a reply handler, printer got: " + BytesUtil.bytesToHex(usb.readNBytes(first.length)));
        // Gives the worker time to reach the second job, so the sizes printed next show it still
        // held back.
        Thread.sleep(300);
        System.out.println("   replyQueue " + iminPrintUtils.replyQueue.size() + ", printQueue " + iminPrintUtils.printQueue.size()
                + " held back, canPrint " + PrintThread.canPrint);
        // Emptying replyQueue and setting canPrint stand in for the printer's reply, after which
        // the held job reaches the printer.
        iminPrintUtils.replyQueue.clear();
        PrintThread.canPrint = true;
        System.out.println("   reply came, canPrint set again; printer got: " + BytesUtil.bytesToHex(usb.readNBytes(second.length)));

        // With no connection, DeviceConfig.write returns -1 without a transfer, and the callback
        // line shows what the worker reports for that job.
        DeviceConfig.getInstance().connection = null; // the printer is unplugged
        iminPrintUtils.printQueue.offer(new PrintJob(first, "no USB printer", false, LibraryExample::callback, null));
        System.out.println("== USB job with no printer open, callback: " + callbacks.poll(5, TimeUnit.SECONDS));

        ByteArrayOutputStream bluetooth = new ByteArrayOutputStream();
        // Jobs sent this way land in the ByteArrayOutputStream, read once the queue is empty.
        iminPrintUtils.bluetoothChannel = new OutputChannel(bluetooth, "GBK");
        iminPrintUtils.connectType = IminPrintUtils.PrintConnectType.BLUETOOTH.getValue();
        iminPrintUtils.printQueue.offer(new PrintJob(receipt, "bluetooth receipt", true, null, null));
        // This job has no callback, so the wait is the queue emptying, polled for up to about 5
        // seconds.
        waitForEmptyQueue(iminPrintUtils);
        System.out.println("== Bluetooth direct job, printer got: " + BytesUtil.bytesToHex(bluetooth.toByteArray()));

        File spi = new File(logs, "spi-printer");
        // printSPISelfByte opens this path in append mode, so the file is created by the first job
        // and the read below shows that job's bytes.
        PrintUtils.spiDevicePath = spi.getPath();
        iminPrintUtils.connectType = IminPrintUtils.PrintConnectType.SPI.getValue();
        iminPrintUtils.printQueue.offer(new PrintJob(receipt, "spi receipt", true, LibraryExample::callback, null));
        System.out.println("== SPI direct job, callback: " + callbacks.poll(5, TimeUnit.SECONDS)
                + ", device file holds: " + BytesUtil.bytesToHex(Files.readAllBytes(spi.toPath())));

        for (File log : logs.listFiles((dir, name) -> name.endsWith(".log"))) {
            System.out.println("== log file " + log.getName() + ": " + Files.readString(log.toPath()).trim());
        }

        System.out.println("== printer status (the status files are missing here)");
        // Each pair sets Build.PRODUCT and Build.MODEL through ShadowBuild before the status is
        // read.
        String[][] models = {{"P4", "D4-503"}, {"I24T01", "I24T01"}, {"I22M01", "M2-203"}};
        for (String[] model : models) {
            ShadowBuild.setProduct(model[0]);
            ShadowBuild.setModel(model[1]);
            String status = PrinterStatusManager.getPrinterStatus();
            System.out.println("   product " + model[0] + ", model " + model[1] + ": status \"" + status
                    + "\", code " + PrinterStatusManager.mapStatusCode(status) + ", available " + PrinterStatusManager.available);
        }
        System.out.println("   code of 001: " + PrinterStatusManager.mapStatusCode("001")
                + ", of 011: " + PrinterStatusManager.mapStatusCode("011") + ", of 101: " + PrinterStatusManager.mapStatusCode("101"));
        // The empty line checks the parser on input with nothing in it.
        for (String line : new String[]{"disconnect", "05 1a", ""}) {
            System.out.println("   parseTf2Status(\"" + line + "\") = \"" + PrinterStatusManager.parseTf2Status(line) + "\"");
        }

        // Runs last, since it stops the worker the steps above rely on.
        stop(worker);
        System.out.println("== pool shut down: " + ExecutorServiceManager.getInstance().isShutdown());
    }

    /**
     * Matches PrintResultCallback's signature, so LibraryExample::callback can be passed as a
     * job's callback.
     */
    static void callback(boolean success, String error) {
        callbacks.add("printResult(" + success + ", " + error + ")");
    }

    /** Adds a USB printer (one printer-class interface with a bulk OUT endpoint) and returns the context. */
    public static Context addUsbPrinter() {
        Context context = RuntimeEnvironment.getApplication();
        // The interface's class is printer, the one DeviceConfig.open searches for; its endpoints
        // follow.
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // 0x81 has the direction bit set and is an IN endpoint, so open skips it and keeps 0x01,
        // the bulk OUT one.
        printer.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0519, 0x2013, 0, 0, 0,
                "Printer maker", "Receipt printer", "1.0", new UsbConfiguration[]{configuration},
                "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true grants permission for the device, which openDevice needs.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return context;
    }

    public static void waitForEmptyQueue(IminPrintUtils iminPrintUtils) throws InterruptedException {
        // Up to 500 checks 10 ms apart, about 5 seconds; it returns quietly even if the queue is
        // still not empty.
        for (int i = 0; i < 500 && !iminPrintUtils.printQueue.isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    /** Ends the worker's loop, quits the Looper it then runs and shuts the pool down. */
    public static void stop(PrintThread worker) {
        // Clearing running ends the worker's loop; the worker then sits in Looper.loop, which this
        // method has to quit.
        worker.running = false;
        long end = System.currentTimeMillis() + 5000;
        // Spins for up to 5 seconds until a pool thread has a Looper; if none turns up, it returns
        // without shutting the pool down.
        while (System.currentTimeMillis() < end) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                Thread thread = looper.getThread();
                if (thread.isAlive() && thread.getName().startsWith("CustomPoolThread")) {
                    // A posted quit only runs once the Looper takes messages, so it works even if
                    // the worker has not yet entered loop.
                    new Handler(looper).post(looper::quit); // runs once the worker is in Looper.loop
                    ExecutorServiceManager.getInstance().shutdown();
                    return;
                }
            }
        }
    }
}
